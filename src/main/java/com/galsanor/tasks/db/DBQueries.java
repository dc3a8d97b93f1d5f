/*
 * Builds SQL over the task, list, account, deleted_task and debugging tables, runs it through
 * DBHolder.rawQuery, and returns cursors for task screens, list pickers, widgets, calendar push,
 * CSV export, search and a debug log. Task-list queries add a where piece from filteredTaskWhere
 * and an order by from taskOrderBy or widgetOrderBy, then pass the result to queryTasks.
 * queryTasks rebuilds the rows as a parent/child tree with an indent column and can insert heading
 * rows. matrixify copies a flat cursor into a MatrixCursor and adds heading rows without changing
 * row order. Heading text and colour come from toHeadingValue and toHeadingColor, which use the
 * same sort-order constants as getOrderByPiece. Preferences are read from UserPrefs or WidgetPrefs
 * on every call, and the class keeps no state between calls.
 */
package com.galsanor.tasks.db;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.text.format.Time;

import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;
import com.galsanor.tasks.adapter2.TaskListAdapter;
import com.galsanor.tasks.widget2.WidgetPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

/**
 * Only static methods. Each query is built fresh from the preferences current at call time, so a
 * changed setting takes effect on the next call without any reset.
 */
public class DBQueries {

    /**
     * Finds the position of the row with the given id and closes the cursor.
     *
     * @param cursor
     * @param rowId
     * @return position of the row, or -1 if not found
     */
    public static int findPositionOfId(Cursor cursor, long rowId) {
        // Column 0 is taken as the row id. The loop stops at the first match because result then
        // becomes a non-negative position.
        int result = -1;
        // Scanning starts from wherever the cursor currently sits, so rows already passed are
        // never checked; a fresh cursor starts before the first row.
        while(result < 0 && cursor.moveToNext()) {
            long currid = cursor.getLong(0);
            if(currid == rowId) {
                result = cursor.getPosition();
            }
        }
        // The cursor is closed on every path, whether or not the id is found, so the caller must
        // not use it afterwards.
        cursor.close();
        return result;
    }

    /**
     * Modifies a query and returns an expanded matrix cursor.
     *
     * @param queryPiece
     * @return
     */
    private static MatrixCursor queryTasks(String queryPiece, long listId, 
    		boolean headings, int sortOrder, boolean displayExpanders, boolean stayWithParents, boolean skipNotDueParentTasks) {
    	
    	// stringIndex is reused as the column counter in the copy loop below.
    	int stringIndex;
    	// The select order matters: _id must stay first because idindex is fixed at 0. child_count
    	// and uncompleted_child_count are per-row subqueries that drive expansion and the skip
    	// rule. Missing reminder times become -1. A listId of 0 or more limits the rows to that
    	// list; a negative listId keeps all non-deleted lists. queryPiece is appended after the
    	// join condition, so it must start with " and ..." or " order by ...".
    	String sql = " select  t._id,  t.name,  t.completed,  t.parent_task_id,  t.task_date,  t.notes,  "
                + " ifnull(t.reminder_hour, -1) reminder_hour,  ifnull(t.reminder_minute, -1) reminder_minute,  "
                + " t.repeat_days,  CAST(t.local_change_time AS INTEGER) local_change_time,  l.name list_name,  "
                + " (select count(*) from task c where c.parent_task_id = t._id ) child_count,  "
                + " (select count(*) from task c where c.parent_task_id = t._id and c.completed = 0 ) uncompleted_child_count,  "
                + " t.expanded,  t.color  "
                + " from task t, list l  "
                + " where l.deleted = 0 " 
                + (listId >= 0 ? " and l._id = " + listId : "")
                + " and t.list_id = l._id ";

        // No bind arguments are passed, so every value in queryPiece must already be written into
        // the SQL text.
        Cursor resultPart = DBHolder.rawQuery(sql + " " + queryPiece, null);

        // We know the columns, find them now
        int idindex = 0;
        // Column positions are looked up once by name so the row loop can read them by index.
        int completedIndex = resultPart.getColumnIndex("completed");
        int parentIndex = resultPart.getColumnIndex("parent_task_id");
        int childIndex = resultPart.getColumnIndex("child_count");
        int uncompletedChildIndex = resultPart.getColumnIndex("uncompleted_child_count");
        int expandedIndex = resultPart.getColumnIndex("expanded");
        
        // Add key columns and their names in our generated columns array
        ArrayList<String> a = new ArrayList<String>(Arrays.asList(resultPart.getColumnNames()));
        // indent is added for every call, with or without headings, and is filled in only when a
        // row is emitted during the tree walk.
        a.add("indent");
        int indentIndex = a.size() - 1; 
        int headingIndex = -1;
        int headingColorIndex = -1;
        int headingCountIndex = -1;
        // A col of -1 means no heading grouping. Any case that names a column missing from this
        // select also ends at -1, because getColumnIndex returns -1 for unknown names.
        int col = -1;
        
        // headingCount numbers the top-level rows under the current heading. lastHeading holds the
        // last emitted heading so that following rows with the same text, compared ignoring case,
        // share one heading row.
        int headingCount = 0;
        String lastHeading = "";

        // The heading columns come after indent, so a heading-less cursor has one column fewer
        // than a heading cursor.
        if (headings) {
            // Update columns
            a.add("heading");
            headingIndex = a.size() - 1; 
            a.add("heading_color");
            headingColorIndex = a.size() - 1; 
            a.add("heading_count");
            headingCountIndex = a.size() - 1; 

            // Pick the column the headings are based on
             switch (sortOrder) {
            	// Both due-date orders group on task_date, which holds a Julian day number that
            	// toHeadingValue turns into a label.
            	case UserPrefs.SORT_DUE_DATE_DESC:
            		col = resultPart.getColumnIndex("task_date");
            		break;
                case UserPrefs.SORT_DUE_DATE_ASC:
                	col = resultPart.getColumnIndex("task_date");
                	break;
                case UserPrefs.SORT_ALPHA_DESC:
                	// Fallthrough is intentional
            	case UserPrefs.SORT_ALPHA_ASC:
                    col = resultPart.getColumnIndex("name");
                    break;
                case UserPrefs.SORT_COMPLETED_DATE_ASC:
                	// Fallthrough is intentional 
                case UserPrefs.SORT_COMPLETED_DATE_DESC:
                    // completed_date is not in this select, so getColumnIndex gives -1 here and
                    // these sorts produce no headings in queryTasks.
                    col = resultPart.getColumnIndex("completed_date");
            		break;	                		
                case UserPrefs.SORT_COMPLETED:
                    col = resultPart.getColumnIndex("completed");
            		break;
                case UserPrefs.SORT_LAST_MODIFIED:
                    col = resultPart.getColumnIndex("local_change_time");
            		break;
                case UserPrefs.SORT_CREATE_DATE_ASC:
            		// Fallthrough is intentional 
                case UserPrefs.SORT_CREATE_DATE_DESC:
            		// Fallthrough is intentional 
                case UserPrefs.SORT_COLOR_ASC:
            		// Fallthrough is intentional 
                case UserPrefs.SORT_COLOR_DESC:
                	// Don't attempt to group in these cases
                	col = -1;
                	break;
            	// Any sort constant not listed above, including -1 from the widget callers, groups
            	// by list name.
            	default: // List name
            		col = resultPart.getColumnIndex("list_name");
                	break;
            }
        }

        // Load our modified queries column names into an array
        // as dynamic arrays cannot be used by a matrix cursor
        String[] columns = a.toArray(new String[0]);
        
        // Four lists run in parallel, indexed by the same row number. Index 0 holds the column
        // names or placeholders, so the data rows start at 1, matching the counter i.
        ArrayList<Object[]> rows = new ArrayList<Object[]>(); 
        ArrayList<Long> rowIds = new ArrayList<Long>();
        ArrayList<String> headingNames = new ArrayList<String>();
        ArrayList<Boolean> expandeds = new ArrayList<Boolean>();
        Object[] row;
        String nextHeading;

        // Put the column names in the array so we can construct a matrix cursor later
        rows.add(columns);
        // The -1 placeholder id at index 0 keeps rowIds aligned with rows; no tree lookup uses it.
        rowIds.add(Long.valueOf(-1));
        expandeds.add(true);
        headingNames.add(null);

        // Pump the data from the result part into our expanded array
        int columnCount = resultPart.getColumnCount();
        
        // This maps the parent_id to all child rows.
        HashMap<Long, Stack<Integer>> kids = new HashMap<Long, Stack<Integer>>();

        // i is incremented before each row is stored, so the first kept row gets 1 and equals its
        // index in rows, rowIds, expandeds and headingNames.
        int i=0;  // This is the count minus the header
        int rowSize = columns.length;
        Stack<Integer> kidStack;
        Long longParentId;
        long parentId;
        // The first pass copies every row and files its number under its parent id. The second
        // pass walks that map to emit rows in tree order.
        while (resultPart.moveToNext()) {
            longParentId = resultPart.getLong(parentIndex);
        	// In first-undone mode, a completed subtask with no uncompleted children of its own is
        	// dropped here, before i advances, so the parallel lists stay aligned.
        	if (skipNotDueParentTasks 
        			&& resultPart.getInt(completedIndex) > 0 
        				&& longParentId >= 0 
        				&& resultPart.getInt(uncompletedChildIndex) <= 0) {
        		continue;
        	}
            row = new Object[rowSize];
			i++;
            // Every non-null value is copied as a String regardless of its SQL type. Only the
            // added indent is stored as an Integer.
            for (stringIndex=0; stringIndex<columnCount; stringIndex++) {
            	if (resultPart.isNull(stringIndex)) {
            		row[stringIndex] = null;
            	} else {
            		row[stringIndex] = resultPart.getString(stringIndex);
            	}
            }
            
            // rowIds.get(n) later turns a row number back into a task id so that task's children
            // can be looked up.
            rowIds.add(resultPart.getLong(idindex));
            // True only when subtasks stay with parents, the task has children, and either
            // expanders are hidden or the task's own expanded flag is set. For example, with
            // stayWithParents true, displayExpanders true, expanded 0 and child_count 2, the flag
            // is false and the two children are never emitted.
            expandeds.add(stayWithParents && (!displayExpanders || resultPart.getInt(expandedIndex) > 0) && resultPart.getInt(childIndex) > 0);
            // headingNames only grows when headings is true; later reads of it are guarded by the
            // same flag.
            if (headings) {
            	// Save the heading based on where we sort
                if (col >= 0 && !resultPart.isNull(col)) {
                	headingNames.add(resultPart.getString(col));
                } else {
                	headingNames.add(null);
                }
            }

            // Add this row to the parent's mapping
            parentId = stayWithParents ? longParentId : -1;
            // When subtasks do not stay with parents, every row is filed under -1, so all rows
            // become top-level rows in SQL order. Otherwise only rows whose parent_task_id is -1
            // are top-level, and a row whose parent is never emitted is never output.
            if (!kids.containsKey(parentId)) {
            	kidStack = new Stack<Integer>();
            	kidStack.push(i);
            	kids.put(parentId, kidStack);
            } else {
            	kidStack = kids.get(parentId); 
            	kidStack.push(i);
            }
            // The row is stored at index i, matching the entries just added to rowIds and
            // expandeds.
            rows.add(row);
        }
        // All data is now in memory, so the source cursor can be closed before the tree walk.
        resultPart.close();

    	// Construct a matrix cursor
        MatrixCursor result = new MatrixCursor((String[]) rows.get(0));

    	// queue is a LIFO stack of row numbers waiting to be emitted, and indents holds their
    	// indent levels in step. Children are pushed after their parent is popped, so each subtree
    	// is emitted before the parent's next sibling.
    	Stack<Integer> queue = new Stack<Integer>();
    	Stack<Integer> indents = new Stack<Integer>();
    	// Starting with parent -1, indent -1 and expanded true loads the top-level rows first and
    	// gives them indent 0.
    	parentId = -1;
    	Integer nextIndent = -1;
    	Boolean nextExpanded = true;
    	boolean finished = false;
    	int nextRow;

    	// Each pass first pushes the children of the last emitted row, if it expands, and then
    	// pops the next row to emit.
    	do {
    		// Children are pushed only when the last emitted row expands. Popping empties its kid
    		// stack, so each parent's children are queued at most once.
    		if (nextExpanded) {
            	// This is what goes through the list, first add this parent's kids
            	kidStack = kids.get(Long.valueOf(parentId));
    		    // Popping the whole stack leaves lastId at the bottom entry, which is the first
    		    // child in query order. For example, a kid stack [7, 8, 9] queues only row 7.
    		    if (skipNotDueParentTasks && parentId >= 0) {
    		    	// Only keep the first undone subtask
    		    	int lastId = -1;
    		    	while (kidStack != null && !kidStack.empty()) {
	                   nextRow = kidStack.pop();
	                   lastId = nextRow;
	               }
    		    	if (lastId >= 0) {
		    		   queue.push(lastId);
	           		indents.push(nextIndent + 1);
    		    	}
    		    } else {
	               // The kid stack holds rows in query order with the last row on top. Moving them
	               // one by one onto queue reverses them again, so the first child is popped
	               // first. For example, roots [1, 2, 3] become queue top 1; if row 1 has children
	               // [4, 5], the output is 1, 4, 5, 2, 3.
	               while (kidStack != null && !kidStack.empty()) {
	                   queue.push(kidStack.pop());
	                   indents.push(nextIndent + 1);
	               }
    		    }
        	}
           
           // Get the next parent (this one's kids will be tacked on the end)
           if (queue.empty()) {
               finished = true;  // We've had everything there is to give.
           } else {
        	   // Each emitted row needs its id, indent and expand flag set here for the next pass.
        	   nextRow = queue.pop();
        	   parentId = rowIds.get(nextRow);
        	   nextIndent = indents.pop();
        	   nextExpanded = expandeds.get(nextRow);
	           row = rows.get(nextRow);
	           // indent is written into the stored row array before it is added to the cursor.
	           row[indentIndex] = Integer.valueOf(nextIndent);
        	   // Only top-level rows (indent 0) can start or be counted under a heading; subtasks
        	   // follow their parent with the heading columns left null.
        	   if (headings && (nextIndent == 0)) {
		        	// Normal rows carry empty heading fields, so a row holding a heading label can
		        	// be told apart from them.
		        	row[headingIndex] = "";
		        	row[headingColorIndex] = "";
                    if (col >= 0 && (headingNames.get(nextRow) != null)) {
        	           Object[] rowHeading;
        	           String rawHeading = headingNames.get(nextRow);
			           nextHeading = toHeadingValue(rawHeading, sortOrder);
			           // A heading row is a copy of the task row with the heading label and colour
			           // filled in. It is inserted just before the first task of its group, so
			           // both rows carry the same task data.
			           rowHeading = Util.copyArray(row);
			           // A new heading row is added only when the label is not empty according to
			           // Util.empty and differs, ignoring case, from the previous label. Repeated
			           // labels reuse the earlier heading.
			           if (!Util.empty(nextHeading) && !Util.equalNoCase(nextHeading, lastHeading)) {
			        	   rowHeading[headingIndex] = nextHeading;
					       // The colour is stored as an int in the otherwise string-valued row.
					       rowHeading[headingColorIndex] = toHeadingColor(rawHeading, sortOrder);
			        	   result.addRow(rowHeading);
			        	   // Resetting here makes the first task under a new heading get
			        	   // heading_count 0.
			        	   headingCount = 0;
			        	   lastHeading = nextHeading;
			           }
                    }
                   // heading_count is the row's position under its heading, stored as text. For
                   // example, a "Today" heading followed by three top-level tasks gives them 0, 1
                   // and 2.
                   row[headingCountIndex] = headingCount + "";
            	   headingCount++;
               }
               // The task row is added after any heading row, so each heading comes directly
               // before its first task.
               result.addRow(row);
           }

    	} while (!finished);

        return result;
    } 

    /**
     * Copies the cursor into a matrix cursor, adding heading rows if requested.
     *
     * @param resultPart
     * @param displayHeadings
     * @param sortOrder
     * @return MatrixCursor with proper headings
     */
    private static MatrixCursor matrixify(Cursor resultPart, boolean displayHeadings, int sortOrder) {
        // Unlike queryTasks, this keeps the input order and adds no indent column. Headings are
        // inserted inline wherever the label changes between consecutive rows.
        int stringIndex;
        int col = -1;
        // Add key columns and their names in our generated columns array
        ArrayList<String> a = new ArrayList<String>(Arrays.asList(resultPart.getColumnNames()));
        // The heading column indexes stay -1 when displayHeadings is false and are then never
        // used.
        int headingIndex = -1;
        int headingColorIndex = -1;
        int headingCountIndex = -1;
        
        int headingCount = 0;
        String nextHeading;
        String lastHeading = "";

        if (displayHeadings) {
            // Update columns
            a.add("heading");
            headingIndex = a.size() - 1; 
            a.add("heading_color");
            headingColorIndex = a.size() - 1; 
            a.add("heading_count");
        	headingCountIndex = a.size() - 1; 
        	
        	
        	 // This choice of grouping column must stay in step with queryTasks and
        	 // toHeadingValue. A column name missing from the input cursor gives -1, which turns
        	 // off heading rows.
        	 switch (sortOrder) {
        		case UserPrefs.SORT_DUE_DATE_DESC:
        			// Fallthrough is intentional
            		case UserPrefs.SORT_DUE_DATE_ASC:
                		col = resultPart.getColumnIndex("task_date");
                		break;
            		case UserPrefs.SORT_ALPHA_DESC:
            			// Fallthrough is intentional
                    case UserPrefs.SORT_ALPHA_ASC:
                		col = resultPart.getColumnIndex("name");
                        break;
                    case UserPrefs.SORT_COMPLETED_DATE_ASC:
                		// Fallthrough is intentional 
                    case UserPrefs.SORT_COMPLETED_DATE_DESC:
                        col = resultPart.getColumnIndex("completed_date");
                		break;                        
                    case UserPrefs.SORT_COMPLETED:
                        col = resultPart.getColumnIndex("completed");
                		break;
                    case UserPrefs.SORT_LAST_MODIFIED:
                        col = resultPart.getColumnIndex("local_change_time");
                		break;
                    case UserPrefs.SORT_CREATE_DATE_ASC:
                		// Fallthrough is intentional 
                    case UserPrefs.SORT_CREATE_DATE_DESC:
                		// Fallthrough is intentional 
                    case UserPrefs.SORT_COLOR_ASC:
                		// Fallthrough is intentional 
                    case UserPrefs.SORT_COLOR_DESC:
                    	// Don't attempt to group in these cases
                    	col = -1;
                    	break;
                    default: // List name
        			col = resultPart.getColumnIndex("list_name");
                	break;
                }
        }

        String[] columns = a.toArray(new String[0]);
        MatrixCursor result = new MatrixCursor(columns);

        int columnCount = resultPart.getColumnCount();
        int rowSize = columns.length;
        // Every row is copied column by column as a String, or null, into an array sized for the
        // added heading columns.
        while (resultPart.moveToNext()) {
        	Object[] row = new Object[rowSize];
            for (stringIndex=0; stringIndex<columnCount; stringIndex++) {
            	if (resultPart.isNull(stringIndex)) {
            		row[stringIndex] = null;
            	} else {
            		row[stringIndex] = resultPart.getString(stringIndex);
            	}
            }
            // Every row gets heading fields when headings are on, because there is no indent to
            // limit them to top-level rows.
            if (displayHeadings) {
            	// Save the heading based on where we sort
	            row[headingIndex] = "";
	        	row[headingColorIndex] = "";
                // A null grouping value adds no heading row, and the row stays under the previous
                // heading.
                if (col >= 0 && !resultPart.isNull(col)) {
                   Object[] rowHeading;
    	           String rawHeading = resultPart.getString(col);
		           nextHeading = toHeadingValue(rawHeading, sortOrder);
		           rowHeading = Util.copyArray(row);
		           if (!Util.empty(nextHeading) && !Util.equalNoCase(nextHeading, lastHeading)) {
		        	   rowHeading[headingIndex] = nextHeading;
				       rowHeading[headingColorIndex] = toHeadingColor(rawHeading, sortOrder);
		        	   result.addRow(rowHeading);
		        	   headingCount = 0;
		        	   lastHeading = nextHeading;
		           }
                }
               // heading_count restarts at 0 after each inserted heading row and is stored as
               // text.
               row[headingCountIndex] = headingCount + "";
        	   headingCount++;
            }
            result.addRow(row);
        }
        // The input cursor is consumed and closed, so callers must not read it after this call.
        resultPart.close();

        return result;
    }

    /**
     * Turns the raw grouping value of a row into heading text for the given sort order. The text
     * is compared between consecutive rows, so two rows belong to one group exactly when this
     * method returns the same string for them, ignoring case.
     */
    private static String toHeadingValue(String rawHeading, int sortOrder) {
		String headingName;
        switch (sortOrder) {
        	// The raw value is a Julian day number in text form. An empty value or "0" means no
        	// due date and yields an empty label.
        	case UserPrefs.SORT_DUE_DATE_ASC:
        		// Fallthrough is intentional
        	case UserPrefs.SORT_DUE_DATE_DESC:
        		if (Util.empty(rawHeading) || "0".equalsIgnoreCase(rawHeading)) {
        			headingName = "";
        		} else {
        			// Integer.valueOf throws NumberFormatException if task_date holds text that is
        			// not a whole number.
        			int dueJulian = Integer.valueOf(rawHeading).intValue();
			        int todayJulian = Util.todayJulian();
			        // A positive value means the task is due in the future. For example, a task
			        // due 20 days after today gives 20.
			        int daysFromToday = dueJulian - todayJulian;
        			if (UserPrefs.getHeadingsSmart()) {
        				if (daysFromToday < 0) {
        					headingName = "Overdue";
        				} else if (daysFromToday == 0) {
        					headingName = "Today";
        				} else if (daysFromToday == 1) {
        					headingName = "Tomorrow";
        				} else if (daysFromToday < 35) {
        					if (daysFromToday < 7) {
        						headingName = "";
    						} else {
    							headingName = ((int)Math.floor(daysFromToday / 7) + "") + "" + (daysFromToday >= 14 ? "" : "");
    						}
        				} else {
            				// From 35 days on, formatDate is called in one of two forms. Due days
            				// before Util.getNextYearSameMonthStart pass false as the third flag,
            				// and later days pass true.
            				if (dueJulian < Util.getNextYearSameMonthStart()) {
        						headingName = Util.formatDate(dueJulian, true, false, false, new char[]{});
            				} else {
        						headingName = Util.formatDate(dueJulian, true, true, false, new char[]{});
            				}
						}
					} else {
						// Without smart headings every distinct due day gets its own formatted
						// date label.
						headingName = Util.formatDate(dueJulian, true, true, true);
					}
        		}
        		break;
        	case UserPrefs.SORT_LAST_MODIFIED:
            case UserPrefs.SORT_COMPLETED_DATE_ASC:
            case UserPrefs.SORT_COMPLETED_DATE_DESC:
        	// These sorts treat the raw value as seconds: it is parsed as a float, truncated to a
        	// long, and multiplied by 1000 for Time.set, which takes milliseconds.
        	if (Util.empty(rawHeading) || "0".equalsIgnoreCase(rawHeading)) {
    			headingName = "";
    		} else {
    			long modifiedTime = Float.valueOf(rawHeading).longValue();
                Time modifiedDate = new Time();
                modifiedDate.set(1000L * modifiedTime);

            	// The day number is taken in local time by adding the default time zone's offset
            	// in seconds for that moment.
            	int modifiedJulian = Time.getJulianDay(modifiedDate.toMillis(false), (TimeZone.getDefault().getOffset(modifiedDate.toMillis(false)) / 1000));
                int todayJulian = Util.todayJulian();
                // The difference is today minus the modified day, so past values are positive, the
                // reverse of the due-date branch.
                int daysFromToday = todayJulian - modifiedJulian;
    			if (UserPrefs.getHeadingsSmart()) {
    				if (daysFromToday == 0) {
						headingName = "Today";
					} else if (daysFromToday == 1) {
						headingName = "Yesterday";
					} else if (daysFromToday < 7) {
						headingName = "";
					} else if (daysFromToday < 30) {
						// 7 to 29 days back share one label. From 30 days on, the label counts
						// whole 30-day months: 65 days gives 65 / 30 = 2, so "2 Month".
						headingName = "Last Month";
					} else {
    					int monthsFromToday = (int)Math.floor(daysFromToday / 30);
						headingName = monthsFromToday + " Month" + (monthsFromToday > 1 ? "" : "") + "";
					}
				} else {
					headingName = Util.formatDate(modifiedDate, true, true, true);
				}
    		}        		
    		break;
			// An empty value counts as 0. Any positive integer counts as completed, and parseInt
			// throws for text that is not an integer.
			case UserPrefs.SORT_COMPLETED:
				int completed = 0;
				if (!Util.empty(rawHeading)) {
					completed = Integer.parseInt(rawHeading);
				}
				if (completed > 0) {
					headingName = "Completed";
				} else {
					headingName = "Not Completed";
				}
				break;
			case UserPrefs.SORT_ALPHA_DESC:
				// Fallthrough is intentional
			case UserPrefs.SORT_ALPHA_ASC:
    			// Smart headings turn alphabetic grouping off. Otherwise the label is the first
    			// character, so "apple" and "Apple" share the heading because labels are compared
    			// ignoring case.
    			if (UserPrefs.getHeadingsSmart()) {
					headingName = "";
    			} else if (Util.empty(rawHeading)) {
    				headingName = "";
    			} else {
    				headingName = rawHeading.substring(0, 1);
    			}
    		    break;
			case UserPrefs.SORT_CREATE_DATE_ASC:
				// Fallthrough is intentional 
            case UserPrefs.SORT_CREATE_DATE_DESC:
				// Fallthrough is intentional 
			case UserPrefs.SORT_COLOR_ASC:
				// Fallthrough is intentional 
			case UserPrefs.SORT_COLOR_DESC:
				// Don't attempt to group in these cases
    			headingName = "";
            	break;
			default: // List name
				// For list-name grouping the raw list name is the label itself.
				headingName = rawHeading;
				break;
        }
    	return headingName;
    }
    
    /**
     * Only the due-date sorts produce a real colour. Every other sort returns Color.TRANSPARENT,
     * so a colour is set even where no heading is shown.
     */
    private static int toHeadingColor(String rawHeading, int sortOrder) {
    	int color=0;
        switch (sortOrder) {
			case UserPrefs.SORT_DUE_DATE_ASC:
				// Fallthrough is intentional
	        	case UserPrefs.SORT_DUE_DATE_DESC:
	        		// Undated tasks, empty or "0", are grey. Dated ones compare their Julian day
	        		// with today: red when earlier, green when equal, yellow when later.
	        		if (Util.empty(rawHeading) || "0".equalsIgnoreCase(rawHeading)) {
	        			color=Color.LTGRAY;
	        		} else {
	        			int dueJulian = Integer.valueOf(rawHeading).intValue();
				        int todayJulian = Util.todayJulian();
		        		if (dueJulian < todayJulian) {
		        			// Overdue
		        			color=Color.RED;
		        		} else if (dueJulian == todayJulian) {
		        			// Due today
		        			color=Color.GREEN;
		        		} else {
		        			// Future due date
		        			color=Color.YELLOW;
		        		}
	        		}
	        		break;
	        	default:
	        		color = Color.TRANSPARENT;
	        		break;
	        }
    	return color;
    }

    /**
     * Queries the account information.
     *
     * @return
     */
    static public Cursor getAccountsQuery() {
        // Emails are lowercased in SQL, so callers compare them case-insensitively without further
        // work.
        Cursor c = DBHolder.rawQuery(" select a._id, lower(a.email) email, automatic from account a order by a._id ",
        null);

        return c;
    }

    /**
     * Queries the list information
     *
     * @return
     */
    static public Cursor getAllListsQuery() {
        // name_email joins list name and lowercased email for display. Rows are sorted
        // case-insensitively by name, then email, with _id as the final tie-break.
        Cursor c = DBHolder.rawQuery(" select l._id, l.name, a._id account_id, lower(a.email) email, "
                + " l.name || ' - ' || lower(a.email) name_email "
                + " from list l, account a "
                + " where l.account_id = ifnull(a._id, l.account_id) "
                + " and l.deleted = 0 " 
                + " order by name collate nocase, email collate nocase, l._id ",
        null);
        return c;
    }

    /**
     * Gets a list of all non deleted list for use in the list select drop down.
     *
     * @param needAllLists
     * @return
     */
    static public Cursor getListSelectQuery(boolean needAllLists) {
        // With headings false, matrixify only copies the rows, so the sort order it receives does
        // not matter.
        boolean headings = false;
        String allListSql = "";
        // The "All Lists" row with id -1 is added only when the caller asks for it and the user's
        // preference also allows it.
        if (needAllLists && UserPrefs.getShowAllLists()) {
            // This row must have the same columns in the same order as the list select it is
            // joined to by union all. is_first 1 sorts it above every real list, which have
            // is_first 0.
            allListSql = " select -1 _id, 'All Lists' name, -1 account_id, '' email, "
                    + " 'All Lists' name_email, 1 is_first "
                    + " union all ";
        }

        Cursor c = DBHolder.rawQuery(
                allListSql
                + " select l._id, l.name, a._id account_id, lower(a.email) email, "
                + " l.name || ' - ' || lower(a.email) name_email, 0 is_first "
                + " from list l, account a "
                + " where l.account_id = ifnull(a._id, l.account_id) "
                + " and l.deleted = 0 "
                + (UserPrefs.getShowOfflineLists() ? "" : " and ifnull(lower(a.email), 'null') != 'offline tasks' ")
                + " order by "
                + " is_first desc, "
                + " name collate nocase, "
                + " email collate nocase, "
                + " l._id ",
                null);

        return matrixify(c, headings, -1);
    }

    /**
     * Gets a list of lists with all their details including task count.
     *
     * @return
     */
    static public Cursor getCollapsibleListDetailQuery(boolean deleted) {
        // For deleted views task_summary is the count of deleted_task rows for the list. Otherwise
        // it is "completed/total"; for example, 3 done of 5 tasks gives "3/5", and a list with no
        // tasks gives "0/0" through ifnull.
        Cursor c = DBHolder.rawQuery(
                " select l._id, l.name, l.expanded, a._id account_id, lower(a.email) email, "
                + (deleted ? 
                	" (select ifnull(count(*), '0') " 
                	+ " from deleted_task dt "
                	+ " where dt.list_id = l._id) task_summary " :
	                " (select ifnull(sum(t.completed), '0') || '/' || ifnull(count(*), '0') "
	                + " from task t "
	                + " where t.list_id = l._id) task_summary ") 
                + " from list l, account a "
                + " where l.account_id = ifnull(a._id, l.account_id) "
                + " and l.deleted = 0 "
                + (UserPrefs.getShowOfflineLists() ? "" : " and ifnull(lower(a.email), 'null') != 'offline tasks' ") 
                + " order by "
                + " l.name collate nocase, "
                + " lower(a.email) collate nocase, "
                + " l._id ",
                null);
        return c;
    }
    /**
     * Gets a list of non deleted list for use in selected a list for a widget.
     *
     * @param prefs	Preferences (for All Lists toggle and Show/Hide expanded toggle)
     * @return
     */
    static public Cursor getAllListsForWidgetQuery(WidgetPrefs prefs) {
        // The widget picker only needs id and name, plus is_first to keep the "All Lists" row on
        // top.
        String allListSql = "";
        if (prefs.getShowAllLists()) {
            allListSql = " select -1 _id, 'All Lists' name, 1 is_first "
                    + " union all ";
        }

        Cursor c = DBHolder.rawQuery(
        		allListSql
                + " select l._id, l.name, 0 is_first "
                + " from list l, account a "
                + " where l.account_id = ifnull(a._id, l.account_id) "
                + " and l.deleted = 0 "
                + (UserPrefs.getShowOfflineLists() ? "" : " and ifnull(lower(a.email), 'null') != 'offline tasks' ")
                + (prefs.getShowHideLists() == WidgetPrefs.LISTS_MATCH_APP ? " and ifnull(l.expanded, 1) = 1 " : "")
                + " order by "
                + " is_first desc, "
                + " l.name collate nocase, "
                + " l._id ",
                null);

        return c;
    }
    
    /**
     * Gets a list of deleted lists.
     *
     * @return
     */
    static public Cursor getDeletedListsQuery() {
        // Same shape as getAllListsQuery, but it returns only lists marked deleted.
        Cursor c = DBHolder.rawQuery(
                " select l._id, l.name, a._id account_id, lower(a.email) email, "
                + " l.name || ' - ' || lower(a.email) name_email "
                + " from list l, account a "
                + " where l.account_id = ifnull(a._id, l.account_id) "
                + " and l.deleted = 1 "
                + " order by "
                + " name collate nocase, "
                + " email collate nocase, "
                + " l._id ",
                null);
        return c;
    }

    /**
     * Queries the list information
     *
     * @return
     */
    static public Cursor getListDetailQuery(long listId) {
        // listId is passed as a bound string argument instead of being written into the SQL text.
        Cursor c = DBHolder.rawQuery(
                 " select l._id, l.name, l.server_list_id "
                +" from list l"
                +" where l._id = ? ",
                new String[]{listId + ""});

        return c;
    }

    /**
     * Builds the where pieces that hide distant and/or completed tasks.
     *
     * @param listId	list whose distant days setting is used
     * @param checkDistance true to hide tasks due too far in the future
     * @param hideCompleted true to hide completed tasks
     * @return
     */
    static private String filteredTaskWhere(long listId, boolean checkDistance, boolean hideCompleted) {
	        // Undated tasks (null or 0 or less) always pass the distance filter. A dated task
	        // passes when its days until due are at most the list's distant days, so overdue tasks
	        // always pass. For example, with 7 distant days, a task due in 7 days is kept and one
	        // due in 8 is hidden. Today is taken when the SQL is built.
	        String whereDueOnly = checkDistance ?
	                " and ( ifnull(t.task_date, 0) <= "
	                + "0 or (t.task_date - " + Util.todayJulian() + ") <= "
	                + UserPrefs.getDistantDays(listId) + " ) "
	                : "";
	        // Each piece starts with " and " so the result can be appended directly after an
	        // existing where clause; with both flags false the result adds no condition.
	        String whereCompletedOnly = hideCompleted ?
	              " and t.completed = 0 "
	              : "";
        return whereDueOnly + whereCompletedOnly;
    }

    /**
     * Get the order by query piece without the order by keyword.
     *
     * @return
     */
    static private String getOrderByPiece(int order, boolean isSecondary) {
        // A primary piece orders only the coarse grouping key. isSecondary adds the finer keys and
        // tie-breaks after the primary key.
        String orderPiece;
        switch (order) {
			case UserPrefs.SORT_DUE_DATE_ASC:
		        // The case expression gives undated tasks 0 and dated tasks 1. Ascending, which
		        // the undated-first preference chooses, puts undated tasks first; " desc " puts
		        // dated tasks first.
		        orderPiece =
		                " (case when t.task_date is null or t.task_date <= 0 then 0 else 1 end) "
	                        + (UserPrefs.getUndatedFirst() ? "" : " desc ")
	                        + ", "
	                        + " t.task_date asc "
	                        + (isSecondary ? 
	                                "" : "");
	        	break;
			case UserPrefs.SORT_DUE_DATE_DESC:
		        orderPiece =
		                " (case when t.task_date is null or t.task_date <= 0 then 0 else 1 end) "
	                        + (UserPrefs.getUndatedFirst() ? "" : " desc ")
	                        + ", "
	                        + " t.task_date desc "
	                        + (isSecondary ? 
	                                ", ifnull(t.reminder_hour, -1) desc, "
	                                    + " ifnull(t.reminder_minute, -1) desc, "
	                                    + " t.list_id desc, "
	                                    + " t._id desc " : "");
	        	break;
			case UserPrefs.SORT_LAST_MODIFIED:
				// Dividing local_change_time by 86400 seconds groups edits by day, newest day
				// first. As a secondary order, exact change time and ids break ties.
				orderPiece = " cast(((t.local_change_time / 86400) + 2440587) as integer) desc "
                        + (isSecondary ? ", t.local_change_time desc, t.list_id desc, "
                                    + " t._id desc " : "");
	        	break;
			case UserPrefs.SORT_COMPLETED:
				 // Ascending on completed puts open tasks (0) before completed ones. As a
				 // secondary order, due date ascending follows.
				 orderPiece= " t.completed "
	                        + (isSecondary ? ", " + getOrderByPiece(UserPrefs.SORT_DUE_DATE_ASC, true) : "");
	        	 break;
        	case UserPrefs.SORT_ALPHA_ASC:
		        // Only the first letter is used as the primary key, so a secondary order can still
		        // sort tasks within each letter group.
		        orderPiece =
			                " substr(t.name,1,1) collate nocase asc "
		                        + (isSecondary ? ", t.name collate nocase asc, "
		                        + "t.list_id asc, "
		                        + " t._id asc " : "");
	        	break;
			case UserPrefs.SORT_ALPHA_DESC:
		        orderPiece =
			                " substr(t.name,1,1) collate nocase desc "
		                        + (isSecondary ? ", t.name collate nocase desc, "
		                        + "t.list_id desc, "
		                        + " t._id desc " : "");
	        	break;
			case UserPrefs.SORT_CREATE_DATE_ASC:
	    		// _id grows as tasks are inserted, so it serves as creation order.
	    		orderPiece = " t._id asc ";
	    		break;
			case UserPrefs.SORT_CREATE_DATE_DESC:
	    		orderPiece = " t._id desc ";
        	 	break;
        case UserPrefs.SORT_COLOR_ASC:
            orderPiece =
            		" (case when t.color = 0 then 1 else 0 end) asc, "
            		+ "t.color desc "
                        + (isSecondary ? ", " + getOrderByPiece(UserPrefs.SORT_CUSTOM_ORDER, true) : "");
        	break;
			case UserPrefs.SORT_COLOR_DESC:
	                orderPiece =
	                		" (case when t.color = 0 then 1 else 0 end) asc, "
	                		+ "t.color asc " + (isSecondary ? ", " + getOrderByPiece(UserPrefs.SORT_CUSTOM_ORDER, true) : "");
	        	break;
			case UserPrefs.SORT_COMPLETED_DATE_ASC:
	            // Tasks with a completion date come before those without one. As a secondary
	            // order, completed state and then due date break ties.
	            orderPiece = " (case when t.completed_date is null or t.completed_date <= 0 then 0 else 1 end) desc, "
	            		+ " t.completed_date asc "
                        + (isSecondary ? ", t.completed desc, " + getOrderByPiece(UserPrefs.SORT_DUE_DATE_ASC, true) : "");
				break;
			case UserPrefs.SORT_COMPLETED_DATE_DESC:
	            orderPiece = " (case when t.completed_date is null or t.completed_date <= 0 then 0 else 1 end) desc, "
	            		+ " t.completed_date desc "
                        + (isSecondary ? ", t.completed desc, " + getOrderByPiece(UserPrefs.SORT_DUE_DATE_DESC, true) : "");
				break;
	        default: // List name + position
			           // list_name is the alias defined in the queryTasks select, so this piece
			           // works only in queries that provide that alias. Position, then server
			           // order, then id give the order within each list.
			           orderPiece =
		                " list_name collate nocase asc, t.list_id asc "
	                        + (isSecondary ? ", t.position asc, "
	                        + "t.server_order asc, "
	                        + " t._id asc " : "");
    			break;
    	}
        return orderPiece;

    }

    /**
     * Gets the order by piece for this query.
     *
     * @return
     */
    static private String taskOrderBy(long listId, boolean getSorted) {
        // Joins a primary piece for sort A with a secondary piece for sort B. For example, A =
        // SORT_ALPHA_ASC and B = SORT_DUE_DATE_DESC give the first letter, then the dated/undated
        // split, task_date desc, reminder time, list and id.
        String orderBy = " order by ";
        int a = UserPrefs.getSortOrderA(listId);
        int b = UserPrefs.getSortOrderB(listId);
        if (getSorted) {
        	// Override everything and load by the user's custom sort order
        	a = UserPrefs.SORT_CUSTOM_ORDER;
        	b = UserPrefs.SORT_CUSTOM_ORDER;
        }
        orderBy += 
        	getOrderByPiece(a, false) + " , " + getOrderByPiece(b, true);
        return orderBy;
    }

    /**
     * Gets the task order by piece for the widget.
     *
     * @return
     */
    static private String widgetOrderBy(WidgetPrefs prefs) {
        String orderBy = " order by ";
        int a = prefs.getSortOrderA();
        int b = prefs.getSortOrderB();
        // If either widget sort slot is SORT_FROM_GTO, the widget uses its list's own settings.
        // taskOrderBy already includes " order by ", which is why orderBy is replaced instead of
        // appended to.
        if (a == WidgetPrefs.SORT_FROM_GTO || b == WidgetPrefs.SORT_FROM_GTO) {
        	// Use the list's own sort order
        	orderBy = taskOrderBy(prefs.getListId(), false);
        } else {
	        orderBy += 
	        	getOrderByPiece(a, false) + " , " + getOrderByPiece(b, true);
        }
        return orderBy;
    }

    /**
     * Get all tasks over all lists.
     *
     * @param mode
     * @param displayExpanders
     * @return
     */
    static public Cursor getAllTasksQuery(int mode, boolean displayExpanders) {
    	// -1 both means all lists to queryTasks and selects the All Lists preference set in
    	// UserPrefs.
    	long listId = -1;
        boolean needHeadings = true;
 		int sort = UserPrefs.getSortOrderA(listId);
        // Subtasks are kept under their parents whenever custom order is used in either slot, as
        // well as when the preference asks for it.
        boolean stayWithParents = UserPrefs.getSubtasksStayWithParents(listId) || UserPrefs.getSortOrderA(listId) == UserPrefs.SORT_CUSTOM_ORDER || UserPrefs.getSortOrderB(listId) == UserPrefs.SORT_CUSTOM_ORDER;
        boolean skipNotDueParentTasks = false;
        // Move-task mode turns off the distant and completed filters and forces custom order, so
        // every task can be shown as a target.
        return queryTasks(filteredTaskWhere(listId, UserPrefs.getHideDistant(listId) && mode != TaskListAdapter.LISTMODE_MOVE_TASK, UserPrefs.getHideDoneTask(listId) && mode != TaskListAdapter.LISTMODE_MOVE_TASK)
                + (UserPrefs.getShowOfflineLists() ? "" : " and l.account_id != " + DBLocalUtils.getAccountId("Offline Tasks"))
        		+ taskOrderBy(listId, mode == TaskListAdapter.LISTMODE_MOVE_TASK), listId, needHeadings, sort, displayExpanders, stayWithParents, skipNotDueParentTasks);
    }
    
    /**
     * Get the tasks of one list.
     *
     * @param listIdSorted
     * @param mode
     * @param displayExpanders
     * @param needAllLists true to use the All Lists settings
     * @return
     */
    static public Cursor getTasksByListIdQuery(long listIdSorted, int mode, boolean displayExpanders, boolean needAllLists) {

    	// listIdSorted selects the tasks, listIdWhere selects the settings used for filtering and sorting
        boolean thisNeedHeadings;
    	// listIdSorted chooses which list's tasks are loaded. listIdWhere chooses whose settings
    	// filter and sort them, which is -1 (the All Lists settings) when needAllLists is true.
    	long listIdWhere = listIdSorted;
    	if (needAllLists) {
    		// Headings are off whenever the primary sort is custom order, because custom order has
    		// no grouping key.
    		thisNeedHeadings = UserPrefs.getSortOrderA(-1) != UserPrefs.SORT_CUSTOM_ORDER;
    		listIdWhere = -1;
    	} else {
    		// Get settings based on current displayed list (single list)
	        thisNeedHeadings = UserPrefs.getSortOrderA(listIdWhere) != UserPrefs.SORT_CUSTOM_ORDER;
    	}
 		int sort = UserPrefs.getSortOrderA(listIdWhere);
        boolean stayWithParents = UserPrefs.getSubtasksStayWithParents(listIdWhere) || UserPrefs.getSortOrderA(listIdWhere) == UserPrefs.SORT_CUSTOM_ORDER || UserPrefs.getSortOrderB(listIdWhere) == UserPrefs.SORT_CUSTOM_ORDER;
        boolean skipNotDueParentTasks = false;
        // listIdSorted, not listIdWhere, is passed as the list restriction, so only the chosen
        // list's tasks come back even when All Lists settings apply.
        return queryTasks(filteredTaskWhere(listIdWhere, UserPrefs.getHideDistant(listIdWhere) && mode != TaskListAdapter.LISTMODE_MOVE_TASK, UserPrefs.getHideDoneTask(listIdWhere) && mode != TaskListAdapter.LISTMODE_MOVE_TASK)
                + taskOrderBy(listIdWhere, mode == TaskListAdapter.LISTMODE_MOVE_TASK), listIdSorted, thisNeedHeadings, sort, displayExpanders, stayWithParents, skipNotDueParentTasks);
    }

    /**
     * Get the tasks to push to the calendar for an account.
     *
     * @param accountId
     * @return
     */
    static public Cursor getTasksForCalendarPushQuery(long accountId) {

    	boolean headings = false;
        // Only tasks in lists flagged push_gcal = 1, not deleted, and owned by the given account
        // are selected. The distance filter is off, and completed tasks are hidden unless the
        // push-done-tasks preference is set.
        String migrationQuery =
                " select t._id,  "
                + " t.name,  "
                + " t.completed,  "
                + " t.parent_task_id,  "
                + " t.task_date, "
                + " ifnull(t.reminder_hour, -1) reminder_hour,  "
                + " ifnull(t.reminder_minute, -1) reminder_minute,  "
                + " t.notes,  "
                + " t.repeat_days,  "
                + " l.name list_name  "
                + " from task t, list l  "
                + " where t.list_id = l._id  "
                + " and l.push_gcal = 1  "
                + " and l.deleted = 0 "
                + " and l.account_id = ? "
                + filteredTaskWhere(-1, false, !UserPrefs.getPushDoneTasks())
                + (UserPrefs.getPushPastTasks() ? " and t.task_date > 0 " : " and t.task_date >= " + Util.todayJulian());
        
        Cursor c = DBHolder.rawQuery(migrationQuery, new String[]{accountId + ""});
        // The rows are copied into a MatrixCursor without headings, and the query cursor is
        // closed.
        return matrixify(c, headings, -1);
    }

    /**
     * Gets all tasks for the widget based on the preferences.
     *
     * @param prefs
     * @return
     */
    static public Cursor getAllTasksForWidgetQuery(WidgetPrefs prefs) {

        long listId = -1;
        // bullet is passed as displayExpanders, so each task's expanded flag is honoured only in
        // SUBTASK_MATCH_APP mode. Otherwise all children of a parent are shown.
        boolean bullet =(prefs.getSubtaskDisplay() == WidgetPrefs.SUBTASK_MATCH_APP);
        boolean stayWithParents = prefs.getSubtasksStayWithParents() || prefs.getSortOrderA() == UserPrefs.SORT_CUSTOM_ORDER || prefs.getSortOrderB() == UserPrefs.SORT_CUSTOM_ORDER;
        // hideCompleted here means first-undone-subtask mode and is passed as
        // skipNotDueParentTasks. In that mode the SQL filter for completed tasks is turned off,
        // and queryTasks itself drops completed subtasks and keeps only one child per parent.
        boolean hideCompleted = (prefs.getSubtaskDisplay() == WidgetPrefs.SUBTASK_ONLY_FIRST_UNDONE);
        boolean needHeadings = false;
        // The distant filter uses the All Lists setting for listId -1. The widget adds the
        // offline-list and app-expanded-list filters, and passes -1 as the sort so any queryTasks
        // grouping would fall back to list name.
        return queryTasks(filteredTaskWhere(listId, UserPrefs.getHideDistant(listId), !prefs.getShowCompleted() && !hideCompleted)
                + (UserPrefs.getShowOfflineLists() ? "" : " and l.account_id != " + DBLocalUtils.getAccountId("Offline Tasks"))
                + (prefs.getShowHideLists() == WidgetPrefs.LISTS_MATCH_APP ? " and ifnull(l.expanded, 1) = 1 " : "")
                + widgetOrderBy(prefs), listId, needHeadings, -1, bullet, stayWithParents, hideCompleted
                );
    }

    /**
     * Gets the tasks of a list for the widget based on the preferences.
     *
     * @param listId
     * @param prefs
     * @return
     */
    static public Cursor getTasksForWidgetQuery(long listId, WidgetPrefs prefs) {
        boolean bullet = (prefs.getSubtaskDisplay() == WidgetPrefs.SUBTASK_MATCH_APP);
        boolean stayWithParents = prefs.getSubtasksStayWithParents() || prefs.getSortOrderA() == UserPrefs.SORT_CUSTOM_ORDER || prefs.getSortOrderB() == UserPrefs.SORT_CUSTOM_ORDER;
        boolean hideCompleted = (prefs.getSubtaskDisplay() == WidgetPrefs.SUBTASK_ONLY_FIRST_UNDONE);
        boolean needHeadings = false;
        // The same as the all-lists widget query, but restricted to one list, which also supplies
        // the distant setting; no offline or expanded-list filter is added.
        return queryTasks(filteredTaskWhere(listId, UserPrefs.getHideDistant(listId), !prefs.getShowCompleted() && !hideCompleted)
                + widgetOrderBy(prefs),
                listId,
                needHeadings,
                -1,
                bullet,
                stayWithParents,
                hideCompleted);
    }
    

    /**
     * Gets every task record formatted so it can be dumped to a file.
     *
     * @return
     */
    static public Cursor getTasksForCSVExportQuery() {
        // Each text field is wrapped in double quotes with inner quotes doubled. For example, He
        // said "hi" becomes "He said ""hi""". A null name or notes stays null, because replace and
        // || return null for a null input.
        Cursor c = DBHolder.rawQuery(
                " select t._id,  "
                // Text is quoted, with its own quotes doubled, so commas and line breaks stay
                // inside the value.
                + " '\"'||replace(l.name,'\"','\"\"')||'\"' list_name,  "
                + " '\"'||replace(t.name,'\"','\"\"')||'\"' task_name,  "
                + " '\"'||replace(t.notes,'\"','\"\"')||'\"' notes,  "
                + " t.completed,  "
                + " case when t.task_date <= 0 then '' else date(t.task_date) end due_date,  "
                + " t.reminder_hour,  "
                + " t.reminder_minute,  "
                + " t.repeat_days,  "
                + " t.repeat_from_complete  "
                + " from task t, list l  "
                + " where l._id = t.list_id and l.deleted = 0  "
                + " order by l.name collate nocase asc, "
                + " t.task_date ",
        null);

        return c;
    }

    /**
     * Searches task names and notes for the given text.
     *
     * @param constraint
     * @return
     */
    static public Cursor getSearchTasksQuery(String constraint) {

        Cursor resultPart;
        boolean foundKey = false;

        // Find out if any character is outside the ASCII range, which SQL lower/like folds
        char carr[] = constraint.toCharArray();
        // The loop stops at the first character above 127, setting foundKey to true. An all-ASCII
        // constraint leaves it false.
        for (int c = 0; !foundKey && c < carr.length; c++) {
            if (!foundKey && (carr[c] <= (char)127)) {
                foundKey = false;
            } else {
                // Unicode text is matched in code instead of with SQL lower/like
                foundKey = true;
            }
        }
        if (foundKey) {
            // For non-ASCII text every non-deleted task is loaded and matched in Java, because SQL
            // lower() and like only fold ASCII case.
            resultPart = DBHolder.rawQuery(
                    " select t._id, t.name suggest_text_1, t.notes suggest_text_2, "
                    + " t._id suggest_intent_data_id "
                    + " from task t, list l "
                    + " where t.list_id = l._id and l.deleted = 0 "
                    + " order by t.name collate nocase asc, t.list_id asc, t.position asc, t.server_order asc ",
                    null
            );
            MatrixCursor result = new MatrixCursor(resultPart.getColumnNames());
            // The constraint and each name-plus-notes string are both lowercased with Locale.US,
            // so the contains test ignores case.
            constraint = constraint.toLowerCase(Locale.US);
            String name, notes;
            String sig;
            Object[] row;
            while (resultPart.moveToNext()) {
                name = resultPart.getString(1);
                notes = resultPart.getString(2);
                sig = name + " " + notes;
                if (sig.toLowerCase(Locale.US).contains(constraint)) {
                    // The copied positions 0 to 3 match the four selected columns: id, the two
                    // suggest texts and the intent id.
                    row = new Object[resultPart.getColumnCount()];
                    row[0] = resultPart.getLong(0);
                    row[1] = resultPart.getString(1);
                    row[2] = resultPart.getString(2);
                    row[3] = resultPart.getLong(3);
                    result.addRow(row);
                }
            }
            resultPart.close();
            return result;
        } else {
            // The constraint is bound as a parameter and wrapped in % wildcards, so it matches
            // anywhere in name followed by notes. lower() on both sides makes the match
            // case-insensitive for ASCII, and ifnull keeps tasks with a null name or notes
            // searchable.
            resultPart = DBHolder.rawQuery(
                    " select t._id, t.name suggest_text_1, t.notes suggest_text_2, "
                    + " t._id suggest_intent_data_id "
                    + " from task t, list l "
                    + " where lower(ifnull(t.name,'')||' '||ifnull(t.notes,'')) like lower('%'||?||'%') escape '\\' "
                    + " and t.list_id = l._id and l.deleted = 0 "
                    + " order by t.name collate nocase asc, t.list_id asc, t.position asc, t.server_order asc ",
                    new String[]{constraint}
            );
        }
        // Both paths return the same four columns; the non-ASCII path has already returned its own
        // MatrixCursor.
        return resultPart;
    }


    /**
     * Selects a tasks detailed record.
     *
     * @param taskId
     * @return
     */
    static public Cursor getTaskDetailQuery(long taskId) {
        // deleted is the constant 0 so this live-task record carries the same flag callers read
        // from other detail queries. A null completed_date becomes 0.
        Cursor c = DBHolder.rawQuery(
                " select t._id, t.name, t.completed, t.parent_task_id, "
                + " t.task_date,  "
                + " t.notes,  "
                + " t.list_id,  "
                + " ifnull(t.reminder_hour, -1) reminder_hour,  "
                + " ifnull(t.reminder_minute, -1) reminder_minute,  "
                + " t.repeat_days,  "
                + " t.repeat_from_complete,  "
                + " ifnull(t.completed_date, 0) completed_date,  "
                + " 0 deleted, "
                + " t.server_task_id,  "
                + " t.local_change_time,  "
                + " t.color  "
                + " from task t  "
                + " where t._id = ? ",
                new String[]{taskId + ""});

        return c;
    }

    /**
     * Selects a deleted tasks detailed record.
     *
     * @param taskDbId
     * @return
     */
    static public Cursor getDeletedTaskDetailQuery(long taskDbId) {
        // The lookup uses task_db_id, the id the task had before deletion, not the deleted_task
        // row's own _id.
        Cursor c = DBHolder.rawQuery(
        		" select dt.task_db_id,  "
                + " dt.name,  "
                + " dt.completed,  "
                + " dt.task_date,  "
                + " dt.notes,  "
                + " dt.list_id,  "
                + " ifnull(dt.reminder_hour, -1) reminder_hour,  "
                + " ifnull(dt.reminder_minute, -1) reminder_minute,  "
                + " dt.repeat_days,  "
                + " dt.repeat_from_complete,  "
                + " ifnull(dt.completed_date, 0) completed_date,  "
                + " dt.server_task_id,  "
                + " dt.local_change_time, "
                + " dt.color  "
                + " from deleted_task dt  "
                + " where dt.task_db_id = ? ",
                new String[]{taskDbId + ""});

        return c;
    }

    /**
     * Gets all deleted tasks from the list.
     *
     * @param listId	Use -1 for all
     * @return
     */
    static public Cursor getDeletedTasksByListIdQuery(long listId) {
        // Headings are shown only when all lists are listed (listId below 0).
        boolean headingIndex = listId < 0;
        
        // The constant indent, parent_task_id and show_undelete_button columns let deleted rows
        // use the same column names as task-list rows. Only rows with both ids set, in non-deleted
        // lists, are returned, newest change first within each list.
        String deleteTaskQuery =
                " select dt._id,  "
                + " dt.name,  "
                + " dt.completed,  "
                + " dt.task_date,  "
                + " dt.notes,  "
                + " ifnull(dt.reminder_hour, -1) reminder_hour, "
                + " ifnull(dt.reminder_minute, -1) reminder_minute,  "
                + " dt.repeat_days, "
                + " CAST(dt.local_change_time AS INTEGER) local_change_time, "
                + " 0 indent, "
                + " -1 parent_task_id, "
                + " 1 show_undelete_button, "
                + " l.name list_name, "
                + " dt.color  "
                + " from deleted_task dt, list l "
                + " where dt._id is not null "
                + " and dt.task_db_id is not null "
                + " and l._id = dt.list_id "
                + " and l.deleted = 0 "
                + (listId >= 0 ? " and l._id = " + listId : "")
                + " order by "
                + " l.name collate nocase asc, "
                + " dt.local_change_time desc, "
                + " dt._id desc ";
        
        Cursor c = DBHolder.rawQuery(deleteTaskQuery, null);
        // Sort order 0 picks the heading rule of whichever sort constant equals 0, or list name if
        // none does.
        return matrixify(c, headingIndex, 0);
    }

    /**
     * Load debugging report.
     *
     * @return
     */
    static public Cursor getDebugQuery() {
        // Messages starting with "ERR" fill the err columns and leave the log columns empty; all
        // others do the opposite. The short columns keep the first 70 characters, and rows come
        // newest first by _id.
        Cursor c = DBHolder.rawQuery(
                " select d._id, d.date_time,  "
                + " case when substr(d.message, 1, 3) = 'ERR' then substr(d.message, 1, 70) else '' end err_msg_short,  "
                + " case when substr(d.message, 1, 3) = 'ERR' then d.message else '' end err_msg,  "
                + " case when substr(d.message, 1, 3) = 'ERR' then '' else substr(d.message, 1, 70) end log_msg_short,  "
                + " case when substr(d.message, 1, 3) = 'ERR' then '' else d.message end log_msg  "
                + " from debugging d  "
                + " order by d._id desc ",
                null);
        return c;
    }

}
