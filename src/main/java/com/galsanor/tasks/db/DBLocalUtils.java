/*
 * Reads and changes the app's local SQLite tables (account, list, task, reminder, deleted_task,
 * debugging and action_cache) through DBHolder, and the public methods are static and synchronized
 * on the class, so calls from different threads run one at a time. Most write methods follow one
 * pattern: change the local row first, then queue an ActionCacheItem in action_cache, ordered by
 * cache_order, for later upload to the server. addActionCache drops duplicate add and update
 * entries, so a task still waiting to be added gets no separate field update while no sync is
 * running. Tasks form a tree inside each list through parent_task_id, with -1 at the top level,
 * and through position strings that Util.positionBetween places between neighbours. Moving a task
 * to another list copies it under a new id and deletes the original, while due-date, completion
 * and reminder changes reschedule alarms through ReminderManager.
 */
package com.galsanor.tasks.db;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.format.Time;
import android.widget.Toast;

import com.galsanor.tasks.DashboardActivity;
import com.galsanor.tasks.Dbg;
import com.galsanor.tasks.ExtrasUtil;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;
import com.galsanor.tasks.db.DataHelper.ReminderData;
import com.galsanor.tasks.db.DataHelper.RepeatData;
import com.galsanor.tasks.reminder.ReminderManager;
import com.galsanor.tasks.sync2.ServerSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

/**
 * Holds no fields; all state lives in the database, so the class lock is what keeps a
 * read-then-write sequence, such as addActionCache's count check followed by its insert, from
 * interleaving with another thread's.
 */
public class DBLocalUtils {
	// -----------------------------------------------------------
	private synchronized static void addActionCache(ActionCacheItem item) {
		addActionCache(item, false);
	}
	/**
	 * Queues one action unless an equivalent one is pending. Add and insert task entries are
	 * unique per task, and add and undelete list entries unique per list; with toFrontOfCache set,
	 * the pending entry is instead given a cache_order below every other, so it comes first. Field
	 * updates are dropped when the task already has an update, add or insert queued, but only
	 * while no sync is running.
	 */
	private synchronized static void addActionCache(ActionCacheItem item, boolean toFrontOfCache) {
		if (item.action_type == ActionCacheItem.ACTION_ADD_TASK ||
				item.action_type == ActionCacheItem.ACTION_INSERT_TASK) {
			// Counts add and insert entries for this task together, so an insert never sits beside
			// a pending add for the same task and the reverse.
			Cursor c = DBHolder.rawQuery(" select count(*) from action_cache a where a.task_id = ? and "
					+ " (a.action_type = ? or a.action_type = ?) ", new String[]{
					item.task_id + "",
					ActionCacheItem.ACTION_ADD_TASK + "",
					ActionCacheItem.ACTION_INSERT_TASK + ""});
			c.moveToFirst();
			// count(*) returns one row even when nothing matches, so this yields 0 when no entry
			// is pending.
			int record_count = c.isAfterLast() ? 0 : c.getInt(0);
			c.close();
			if (record_count > 0) {
				// Without toFrontOfCache the pending entry keeps its cache_order and the new item
				// is discarded.
				if (!toFrontOfCache) return;
				// Example: orders run from 5 to 9 and the pending add sits at 7; it is moved to 4,
				// ahead of everything. If both an add and an insert exist for the task, both get
				// the same new order.
				int nextIndex = getNextCacheOrder(toFrontOfCache);
				DBHolder.execSQL(
						" update action_cache set cache_order = ? where task_id = ? "
						+ " and (action_type = ? or action_type = ?) ",
						new String[]{nextIndex + "", item.task_id + "",
								ActionCacheItem.ACTION_ADD_TASK + "",
								ActionCacheItem.ACTION_INSERT_TASK + ""}, DBHolder.ACTION_CACHE);
				return;
			}
		} else if (item.action_type == ActionCacheItem.ACTION_ADD_LIST ||
				item.action_type == ActionCacheItem.ACTION_UNDELETE_LIST) {
			// Same duplicate rule for lists: an add and an undelete for one list are treated as
			// the same pending upload.
			Cursor c = DBHolder.rawQuery(
					" select count(*) from action_cache a where a.list_id = ? and "
					+ " (a.action_type = ? or a.action_type = ?) ", new String[]{
							item.list_id + "",
							ActionCacheItem.ACTION_ADD_LIST + "",
							ActionCacheItem.ACTION_UNDELETE_LIST + ""
			});
			c.moveToFirst();
			int record_count = c.isAfterLast() ? 0 : c.getInt(0);
			c.close();
			if (record_count > 0) {
				if (!toFrontOfCache) return;
				int nextIndex = getNextCacheOrder(toFrontOfCache);
				DBHolder.execSQL(
						" update action_cache set cache_order = ? where list_id = ? "
						+ " and (action_type = ? or action_type = ?) ",
						new String[] { nextIndex + "", item.list_id + "",
								ActionCacheItem.ACTION_ADD_LIST + "", ActionCacheItem.ACTION_UNDELETE_LIST + "" }, 
								DBHolder.ACTION_CACHE);
				return;
			}
		}
		
		// While ServerSync reports busy this check is skipped, so an update made during a sync
		// always gets its own entry.
		if (!ServerSync.isBusy() && item.action_type == ActionCacheItem.ACTION_UPDATE_TASK_FIELDS) {
			// skip the update if one is already queued or the task is still waiting to be created
			Cursor c = DBHolder.rawQuery(
					" select count(*) from action_cache a where a.task_id = ? and "
					+ " (a.action_type = ? or a.action_type = ? or a.action_type = ?) ", new String[]{
							item.task_id + "",
							ActionCacheItem.ACTION_UPDATE_TASK_FIELDS + "",
							ActionCacheItem.ACTION_ADD_TASK + "",
							ActionCacheItem.ACTION_INSERT_TASK + ""
			});
			c.moveToFirst();
			int record_count = c.isAfterLast() ? 0 : c.getInt(0);
			c.close();
			if (record_count > 0) return;
		}
		
		// Front inserts take one below the lowest current order and back inserts one above the
		// highest; see getNextCacheOrder.
		int nextIndex = getNextCacheOrder(toFrontOfCache);
		
		// Every new entry starts with attempts set to 3. All other columns go in as bound
		// arguments: numbers are turned into strings by concatenation, while name and notes are
		// passed as the item holds them.
		DBHolder.execSQL(" INSERT INTO action_cache (action_type, account_id, "
				+ " list_id, action_index,  parent_id, prior_sibling_id, "
				+ " source_list, dest_parent,  task_date, dest_list, notes, "
				+ " name, task_id, cache_order, attempts) values "
				+ " (?, ?, "
				+ " ?, ?,  ?, ?,  "
				+ " ?, ?,  ?, ?, ?, "
				+ " ?, ?, ?, 3) ",
				new String[] {
			item.action_type + "",
			item.account_id + "",

			item.list_id + "",
			item.index + "",

			item.parent_id + "",
			item.prior_sibling_id + "",

			item.source_list + "",
			item.dest_parent + "",

			item.task_date + "",
			item.dest_list + "",
			item.notes,

			item.name,
			item.task_id + "",
			nextIndex + ""}, DBHolder.ACTION_CACHE);
	}

	/**
	 * Returns an order just outside the current range. Example: with cache_order values 4 to 9 a
	 * front insert gets 3 and a back insert gets 10. Repeated front inserts push orders below
	 * zero, which the ordering still handles as plain integers.
	 */
	private synchronized static int getNextCacheOrder(boolean toFrontOfCache) {
		int nextIndex = 0;
		Cursor c;
		if (toFrontOfCache) {
			c = DBHolder.rawQuery(" select (min(c.cache_order) - 1) from action_cache c ", null);
		} else {
			c = DBHolder.rawQuery(" select (max(c.cache_order) + 1) from action_cache c ", null);
		}
		c.moveToFirst();
		nextIndex = c.isAfterLast() ? 0 : c.getInt(0);
		c.close();
		return nextIndex;
	}
	
	/**
	 * Tasks of the list whose parent_task_id is -2 are removed one by one with deleteTask, which
	 * queues a server delete for each and lifts any children of the removed task to its level.
	 */
	public synchronized static void cleanupOrphanTasks(long list_id) {
		Cursor c = DBHolder.rawQuery(" select _id from task where list_id = ? and parent_task_id = -2 ", new String[]{"" + list_id});
		// Ids are collected and the cursor closed before deleting, since deleteTask runs its own
		// queries and writes against the same task table.
		ArrayList<Long> tasks = new ArrayList<Long>();
		while (c.moveToNext()) {
			tasks.add(c.getLong(0));
		}
		c.close();
		for (int t_index = 0; t_index < tasks.size(); t_index++) {
			deleteTask(tasks.get(t_index));
		}
	}
	
	/** cancel and remove reminders for deleted tasks */
	public synchronized static void cleanupReminders() {
		// Alarms are cancelled for every reminder whose task id appears in deleted_task, passing
		// both the reminder id and the task id to ReminderManager.
		Cursor c = DBHolder.rawQuery(
				" select _id, task_id from reminder where task_id in ( "
				+ " select task_db_id from deleted_task "
				+ " ) ", new String[]{ });
		while (c.moveToNext()) {
			ReminderManager.cancelReminder(DBHolder.getContext(), c.getLong(0), c.getLong(1));
		}
		c.close();
		// The row delete checks against the task table, not deleted_task, so it also removes
		// reminders of tasks removed without a deleted_task copy, such as those dropped by
		// deleteAccount.
		DBHolder.execSQL(" DELETE from reminder "
				+ " where task_id not in ( "
				+ " select _id from task "
				+ " ) ", DBHolder.REMINDER);
	}

	/** clear all cached actions for specified account that we're in offline mode for */
	public synchronized static void deleteOfflineActionCacheItems(String offline_account) {
		// The account is matched by lower-cased email, so the argument's case doesn't matter. If
		// no account matches, the subquery yields NULL, the comparison is never true, and no row
		// is deleted.
		DBHolder.execSQL(" DELETE FROM action_cache "
				+ " where account_id = "
				+ " (select a._id from account a where lower(email) = ?) ",
				new String[] { offline_account.toLowerCase(Locale.US) }, DBHolder.ACTION_CACHE);
	}

	/**
	 * Replaces NULLs with fixed defaults in columns that other queries read as numbers or flags,
	 * one column per statement. Rows that already hold a value are untouched, so running it again
	 * changes nothing once no NULLs remain.
	 */
	public synchronized static void fixUnexpectedNulls() {
		fixNullsLike(DBHolder.TASK, "completed", "0");
		fixNullsLike(DBHolder.TASK, "expanded", "0");
		fixNullsLike(DBHolder.TASK, "repeat_days", "-1");
		fixNullsLike(DBHolder.TASK, "repeat_from_complete", "0");
		
		fixNullsLike(DBHolder.LIST, "deleted", "0");
		fixNullsLike(DBHolder.LIST, "expanded", "0");
		
		fixNullsLike(DBHolder.REMINDER, "due_date_offset", "0");
		fixNullsLike(DBHolder.REMINDER, "hour", "-1");
		fixNullsLike(DBHolder.REMINDER, "minute", "-1");
		
		fixNullsLike(DBHolder.REMINDER, "customized_notification", "0");
		fixNullsLike(DBHolder.REMINDER, "cn_auto_snooze", "0");
		fixNullsLike(DBHolder.REMINDER, "cn_snooze_minutes", "10");
		fixNullsLike(DBHolder.REMINDER, "cn_use_ringtone", "0");
		fixNullsLike(DBHolder.REMINDER, "cn_vibrate", "0");
		fixNullsLike(DBHolder.REMINDER, "cn_led", "0");
		
		fixNullsLike(DBHolder.ACCOUNT, "automatic", "0");
	}
	/**
	 * The field name and value are pasted into the SQL text, so callers must pass fixed column
	 * names and literal values only. The table is one of DBHolder's table ids, as passed to
	 * DBHolder.execSQL. An unknown id is logged and nothing runs.
	 */
	private synchronized static void fixNullsLike(int tableId, String fieldName, String newValue) {
		String tableName = null;
		// DBHolder.DELETED_TASK and any other id not listed here leave tableName null.
		switch(tableId) {
		case DBHolder.ACCOUNT:
			tableName = "account"; break;
		case DBHolder.DEBUGGING:
			tableName = "debugging"; break;
		case DBHolder.LIST:
			tableName = "list"; break;
		case DBHolder.TASK:
			tableName = "task"; break;
		case DBHolder.REMINDER:
			tableName = "reminder"; break;
		case DBHolder.ACTION_CACHE:
			tableName = "action_cache"; break;
		}
		if (tableName == null) {
			Dbg.log("DBLocalUtils", "Invalid table " + tableId);
			return;
		}
		// Example: (TASK, "completed", "0") builds update task set completed = 0 where completed
		// is null.
		DBHolder.execSQL(
			" update " + tableName + " set " + fieldName + " = " + newValue
			+ " where " + fieldName + " is null ", tableId);
	}
	
	/** clean up lists and add them to be uploaded to the server */
	public synchronized static void cleanupListsWithNoServerId(long account_id) {
		// A list counts as lacking a server id when the id is NULL or at most one character long.
		// Deleted lists, lists of other accounts and lists already queued with action type 2 or 8
		// are skipped.
		Cursor c = DBHolder.rawQuery(" select distinct _id from list "
				+ " where deleted = 0 "
				+ " and (server_list_id is null or length(server_list_id) <= 1) "
				+ " and _id not in (select list_id from action_cache where action_type = ? or action_type = ?) "
				+ " and account_id = ? ", new String[] { "2", "8",
						account_id + "" });
		while (c.moveToNext()) {
			// exportList with toCache true places each add entry at the front of the queue, ahead
			// of actions queued earlier.
			exportList(c.getLong(c.getColumnIndex("_id")), account_id, true);
		}
		c.close();
	}
	/** clean up tasks and add them to be uploaded to the server */
	public synchronized static void cleanupTasksWithNoServerId(long account_id) {
		// A task counts as lacking a server id when it is NULL or at most one character long;
		// tasks already queued with action type 1 or 7 are skipped. Unlike the list cleanup, tasks
		// in lists marked deleted are not excluded.
		Cursor c = DBHolder.rawQuery(" select distinct _id from task where "
				+ "(server_task_id is null or length(server_task_id) <= 1) "
				+ " and _id not in (select task_id from action_cache where action_type = ? or action_type = ?) "
				+ " and list_id in (select _id from list where account_id = ?) ", new String[] { "1",
						"7", account_id + "" });
		
		while (c.moveToNext()) {
			long task_id = c.getLong(c.getColumnIndex("_id"));
			// The list is looked up per task; exportTask also records the task's parent and prior
			// sibling, and toCache true puts the add at the front of the queue.
			exportTask(task_id, getTaskListId(task_id), account_id, true);
		}
		c.close();
	}

	/** change multiple accounts with the same email into one account */
	public synchronized static void cleanupMultipleAccounts(long account_id) {
		// Both sides are lower-cased in SQL, so accounts whose emails differ only in case count as
		// duplicates.
		String account_email = getAccountEmail(account_id);
		Cursor c = DBHolder.rawQuery(" select _id from account where lower(email) = lower(?) "
				+ " and _id <> ? ", new String[] { account_email, account_id + "" });
		// Each duplicate's lists and queued actions are moved to account_id before the duplicate
		// account row is deleted; tasks follow through their lists, since they hold a list id
		// rather than an account id.
		while (c.moveToNext()) {
			long delete_id = c.getLong(0);
			DBHolder.execSQL(" update list set account_id = ? where account_id = ? ", 
					new String[] { account_id + "", delete_id + "" }, DBHolder.LIST);
			DBHolder.execSQL(" update action_cache set account_id = ? where account_id = ? ",
					new String[] { account_id + "", delete_id + "" }, DBHolder.ACTION_CACHE);
			DBHolder.execSQL(" delete from account where _id = ? ", 
					new String[] { delete_id + "" }, DBHolder.ACTION_CACHE);
		}
		c.close();
	}
	
	
	// -----------------------------------------------------------
	/** repeat all tasks that need to be */
	public synchronized static void rolloverRepeatingTasks(Context context) {
		// Loads only tasks with rollover on and a positive repeat code; of those, each with a due
		// date before today is advanced, whether it is complete or not.
		RepeatData rdata[] = getRolloverRepeats();
		int today = Util.todayJulian();
		for (RepeatData rd : rdata) {
			// A task dated 0, as addTask creates them, also counts as before today.
			if (rd.taskDate < today) repeatSingleTask(context, rd, true);
		}
	}
	
	/** repeat the specified task regardless of rollover */
	public synchronized static void repeatSingleTask(Context context, long task_id) {
		// Used for user completion: the rollover flag is false, so the task only moves if its row
		// is currently marked complete.
		repeatSingleTask(context, getRepeatData(task_id), false);
	}
	
	/**
	 * Advances a repeating task's due date and clears its completed flag. Nothing happens for a
	 * missing task or a repeat code of 0 or less, or, outside a rollover, for a task not marked
	 * complete. The base date is the stored due date, or today when completion-based repeat is on
	 * and this is not a rollover; a rollover with the current-day flag jumps straight to today.
	 */
	private synchronized static void repeatSingleTask(Context context, RepeatData rd, boolean is_rollover) {
		if (rd == null) return;
		if (rd.repeatDays <= 0) return;
		if (is_rollover || rd.isComplete) {
			int today = Util.todayJulian();
			int starting_due = rd.taskDate;
			if (!is_rollover && rd.repeatFromComplete) {
				starting_due = today;
			}
			int nextDate = starting_due;
			if (is_rollover && rd.rolloverCurrentDay) {
				nextDate = today;
			} else {
				nextDate = calculateRepeatNextDate(starting_due, today, rd, is_rollover);
			}

			// When the computed date equals the base date nothing is written, nothing is queued
			// and reminders stay as they are.
			if (nextDate != starting_due) {
				DBHolder.execSQL(" update task set completed = ?, task_date = ? "
						+ " where _id = ? ",
						new String[] { "0", nextDate + "", rd.taskId + "" }, 
						DBHolder.TASK);
				// The toast only appears for user-driven repeats; any exception while showing it
				// is swallowed so the date change still completes.
				if (!is_rollover) {
					try {
						Toast.makeText(context, "Repeating due date.", 
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) { }
				}
				// Two field updates are queued, completion then date; while no sync is running
				// addActionCache keeps at most the first, since the second finds an update already
				// pending.
				updateTaskCompleted(rd.taskId);
				updateTaskDate(rd.taskId);
				// Alarms are rescheduled against the new due date.
				ReminderManager.scheduleRemindersForTask(context, rd.taskId);
			}
		}
	}
	
	/** computes the next due date of a repeating task */
	private static int calculateRepeatNextDate(int starting_due, int today, RepeatData rd, boolean is_rollover) {
		int nextDate = starting_due;
		Time origDate = new Time();
		origDate.setJulianDay(starting_due);
		origDate.normalize(false);
		// originalDate and startTime are aliases of origDate and startSearch, not copies, so later
		// changes to startTime change startSearch too.
		Time originalDate = origDate;
		Time startSearch = new Time();
		// The calendar search starts from whichever is later, the base date or today.
		startSearch.setJulianDay(Math.max(starting_due, today));
		startSearch.normalize(false);
		Time startTime = startSearch;

		if (rd.repeatDays == Util.REPEAT_MONTHLY_CODE) { // monthly
			// Example: base date on the 20th of an earlier month and today the 10th: today's day
			// is before the 20th, so the month is kept and the result is this month's 20th. If
			// today were the 25th, the search moves on to next month's 20th. When the base date is
			// today or later, the month always advances.
			boolean pastRepeatDate =
					today > starting_due && startTime.monthDay < originalDate.monthDay;
			// move on to the following month unless this month's repeat day is still ahead
			if (!pastRepeatDate) {
				startTime.month++;
			}
			// find next repeat day
			int maxMonths = startTime.month + 12;
			// maxMonths holds the intended month before normalize, which can be 12 after the
			// increment; modulo 12 it is the month, 0 to 11, that a valid day keeps. Example:
			// December becomes month 12, maxMonths is 24, and 24 % 12 = 0 matches January after
			// normalize carries the year.
			startTime.monthDay = originalDate.monthDay;
			startTime.normalize(true); // adjust months, years taken care of
									   // automatically
			if (startTime.month != maxMonths % 12) { // originalDay not valid in
													 // some month, use last day
													 // of month instead.
				startTime.month--; // step back into the intended month
				// Example: repeat day 31 aimed at a 30-day month rolls over to the 1st of the
				// following month, the month check fails, and the code has just stepped back a
				// month. Day 2 exists in every month, so normalize settles there before
				// getActualMaximum reads the month's length and the date becomes the 30th.
				startTime.monthDay = 2;
				startTime.normalize(false);
				int lastDayOfMonth = startTime.getActualMaximum(Time.MONTH_DAY);
				startTime.monthDay = lastDayOfMonth;
				startTime.normalize(false);
			}
		} else if (rd.repeatDays == Util.REPEAT_YEARLY_CODE) { // yearly
			// Yearly adds one year to the base date's year and ignores today, so a base date more
			// than a year past still moves by only one year. A day missing in the new year is
			// carried into the next month by normalize.
			startTime.year = originalDate.year + 1;
			startTime.month = originalDate.month;
			startTime.monthDay = originalDate.monthDay;
			startTime.normalize(false);
		} else {
			// Example with a 3-day repeat, base day 100 and today 106: a rollover stops at 106,
			// since its loop only leaves dates before today; a completion repeat uses a do-while
			// with <= and stops at 109, after today.
			if (is_rollover) {
				while (nextDate < today) {
					nextDate += rd.repeatDays;
				}
			} else {
				// The do-while always adds at least one interval, even when the base date already
				// lies after today.
				do {
					nextDate += rd.repeatDays;
				} while (nextDate <= today);
			}
			startTime.setJulianDay(nextDate);
			startTime.normalize(false);
		}
		// Copy of the candidate date so it can be restored if no allowed weekday turns up.
		Time copyTime = new Time(startTime); // Keep the date close
		// The loop checks the candidate day and the next seven days; with any weekday allowed it
		// stops within a week. If none is allowed, weekDayLoops ends at -1.
		int weekDayLoops = 7; // In case no days set
		while (weekDayLoops >= 0 && 
				!rd.isWeekDayValid(startTime.weekDay)) {
			weekDayLoops--;
			startTime.monthDay++;
			startTime.normalize(true);
		}
		// Falls back to the unadjusted candidate date.
		if (weekDayLoops < 0) { // Start date did not hit due date pattern
			startTime = new Time(copyTime);
		}
		// Converts back to a Julian day, passing the default time zone's offset at that instant in
		// seconds, as Time.getJulianDay expects.
		nextDate = Time.getJulianDay(startTime.toMillis(false), TimeZone.getDefault().getOffset(startTime.toMillis(false)) / 1000);
		return nextDate;
	}
	
	// -----------------------------------------------------------
	/** Add account return new id */
	public synchronized static long addAccount(String account_ID, boolean automatic) {
		// The email is stored lower-cased with Locale.US; the new id is read back as the largest
		// account id, so the inserted row is assumed to have the highest _id.
		DBHolder.execSQL(" INSERT INTO account (email, automatic) values (?, ?) ", new String[] { account_ID.toLowerCase(Locale.US), (automatic ? "1" : "0") },
				DBHolder.ACCOUNT);
		return DBLocalUtils.getMaxAccountId();
	}
	/** Get account that owns list */
	public synchronized static long getListAccountId(long list_id) {
		Cursor c = DBHolder.rawQuery(" select l.account_id from list l where l._id = ? ",
				new String[] { list_id + "" });
		c.moveToFirst();
		// -1 when the list row doesn't exist.
		long account_id = (c.isAfterLast() ? -1 : c.getLong(0));
		c.close();
		return account_id;
	}
	/** Get account that owns task */
	public synchronized static long getTaskAccountId(long task_id) {
		// Joins the task to its list; a task whose list row is gone gives -1, the same as a
		// missing task.
		Cursor c = DBHolder.rawQuery(" select l.account_id from list l, task t "
				+ " where l._id = t.list_id and t._id = ? ",
				new String[] { task_id + "" });
		c.moveToFirst();
		long account_id = (c.isAfterLast() ? -1 : c.getLong(0));
		c.close();
		return account_id;
	}
	/** Get list that owns task */
	public synchronized static long getTaskListId(long task_id) {
		Cursor c = DBHolder.rawQuery(" select t.list_id from task t where t._id = ? ",
				new String[] { task_id + "" });
		c.moveToFirst();
		long list_id = (c.isAfterLast() ? -1 : c.getLong(0));
		c.close();
		return list_id;
	}
	
	/** Get most recently added account, or -1 on error */
	public synchronized static long getMaxAccountId() {
		// ifnull turns the empty-table NULL into -1, so an empty table gives -1 rather than a NULL
		// read.
		Cursor c = DBHolder.rawQuery(" select ifnull(max(a._id), -1) from account a ", null);
		c.moveToFirst();
		long max_id = c.isAfterLast() ? -1 : c.getLong(0);
		c.close();
		return max_id;
	}

	/** Get most recently added list, or -1 on error */
	public synchronized static long getMaxUndeletedListId() {
		// Deleted lists are left out, so this is the highest id among lists still shown.
		Cursor c = DBHolder.rawQuery(" select ifnull(max(l._id), -1) from list l "
				+ " where deleted = 0 ", null);
		c.moveToFirst();
		long max_id = c.isAfterLast() ? -1 : c.getLong(0);
		c.close();
		return max_id;		
	}
	/** Get most recently added list under the specified account, or -1 on error */
	public synchronized static long getMaxUndeletedListId(long account_id) {
		// addList reads the new list's id through this, limited to the account it just inserted
		// into.
		Cursor c = DBHolder.rawQuery(" select ifnull(max(l._id), -1) from list l "
				+ " where l.account_id = ? "
				+ " and l.deleted = 0 ", new String[] { account_id + "" });
		c.moveToFirst();
		long max_id = c.isAfterLast() ? -1 : c.getLong(0);
		c.close();
		return max_id;
	}

	/** Get most recently added task, or -1 on error */
	public synchronized static long getMaxTaskId() {
		Cursor c = DBHolder.rawQuery(" select ifnull(max(t._id), -1) from task t ", null);
		c.moveToFirst();
		long max_id = c.isAfterLast() ? -1 : c.getLong(0);
		c.close();
		return max_id;
	}
	
	/** get number of not deleted lists */
	public synchronized static int getActiveListCount(long account_id) {
		// Lists whose deleted flag is NULL count as active here.
		Cursor c = DBHolder.rawQuery(
				" select count(*) from list l where l.account_id = ? and ifnull(l.deleted, 0) = 0 ",
				new String[] { account_id + "" });
		c.moveToFirst();
		int list_count = c.isAfterLast() ? -1 : c.getInt(0);
		c.close();
		return list_count;
	}
	
	/** Retrieves list name or the provided message if list can't be found. */
	public synchronized static String getListName(long list_id, String default_message) {
		Cursor c = DBHolder.rawQuery(" select l.name from list l where l._id = ? ",
				new String[] { list_id + "" });
		c.moveToFirst();
		String listName = (c.isAfterLast() ? "" : c.getString(0));
		c.close();
		// A missing list and a list with an empty name both give default_message.
		return (Util.empty(listName) ? default_message : listName);
	}
	/** Retrieves list's expanded status, defaulting to true. */
	public synchronized static boolean getListExpanded(long list_id) {
		int result = 1;
		// A missing list reads as expanded through the fallback 1, but an existing list whose
		// expanded column is NULL reads as collapsed through ifnull(..., 0).
		Cursor c = DBHolder.rawQuery(" select ifnull(l.expanded, 0) from list l where l._id = ? ",
				new String[] { list_id + "" });
		c.moveToFirst();
		result = (c.isAfterLast() ? 1 : c.getInt(0));
		c.close();
		return (result > 0);
	}
	/** Retrieves task name or empty if can't find task. */
	public synchronized static String getTaskName(long task_id) {
		Cursor c = DBHolder.rawQuery(" select t.name from task t where t._id = ? ",
				new String[] { task_id + "" });
		c.moveToFirst();
		// '' for a missing task.
		String taskName = (c.isAfterLast() ? "" : c.getString(0));
		c.close();
		return taskName;		
	}
	/** Retrieves task due date in Julian format or -1 if no due date assigned */
	public synchronized static int getTaskDueDate(long task_id) {
		// NULL dates and missing tasks both give -1. Tasks created by addTask start at 0, which
		// assertDueDateSet also treats as no due date.
		Cursor c = DBHolder.rawQuery(" select ifnull(t.task_date, -1) from task t where t._id = ? ",
				new String[] { task_id + "" });
		c.moveToFirst();
		int taskDate = (c.isAfterLast() ? -1 : c.getInt(0));
		c.close();
		return taskDate;		
	}
	/** Retrieves task completion date in Julian format or -1 if not completed */
	public synchronized static int getTaskCompletedDate(long task_id) {
		Cursor c = DBHolder.rawQuery(" select ifnull(t.completed_date, -1) from task t where t._id = ? ",
				new String[] { task_id + "" });
		c.moveToFirst();
		int completedDate = (c.isAfterLast() ? -1 : c.getInt(0));
		c.close();
		return completedDate;		
	}
	/** Retrieves repeat days or -1 if not repeating */
	public synchronized static int getTaskRepeatDays(long task_id) {
		Cursor c = DBHolder.rawQuery(" select ifnull(t.repeat_days, -1) "
				+ " from task t "
				+ " where t._id = ? ",
				new String[] { task_id + "" });
		c.moveToFirst();
		// A NULL repeat_days and a missing task both give -1.
		int repeat_days = (c.isAfterLast() ? -1 : c.getInt(0));
		c.close();
		return repeat_days;
	}
	/** Retrieve whether repeat from completion is set or false if not repeating */
	public synchronized static boolean getTaskRepeatFromComplete(long task_id) {
		Cursor c = DBHolder.rawQuery(" select ifnull(t.repeat_from_complete, 0) "
				+ " from task t "
				+ " where t._id = ? ",
				new String[] { task_id + "" });
		c.moveToFirst();
		// Any stored value of 1 or more counts as set; NULL and missing rows give false.
		boolean repeat_from_complete = (c.isAfterLast() ? false : (c.getInt(0) >= 1));
		c.close();
		return repeat_from_complete;
	}
	/** update repeat data */
	public synchronized static void setRepeatData(RepeatData rd, boolean syncChanges) {
		// Negative task ids are ignored. correctWeekDays runs before the write, so the stored
		// days-of-week value is the corrected one.
		if (rd.taskId < 0) return;
		rd.correctWeekDays();
		DBHolder.execSQL(" update task set "
				+ " repeat_days = ?, "
				+ " repeat_from_complete = ?, "
				+ " repeat_days_of_week = ?, "
				+ " repeat_rollover = ?, "
				+ " repeat_ro_current_day = ? "
				+ " where _id = ? ",
				new String[] { rd.repeatDays + "",
						(rd.repeatFromComplete ? "1" : "0"),
						rd.daysOfWeek + "",
						(rd.rollover ? "1" : "0"),
						(rd.rolloverCurrentDay ? "1" : "0"),
						rd.taskId + "" },
				DBHolder.TASK);
		// The change time is stamped even when syncChanges is false; the extras entry, which
		// encodes repeat data into the notes sent to the server, is queued only when it is true.
		setTaskLocalChangeTimeNow(rd.taskId);
		if (syncChanges) addExtrasActionCache(rd.taskId);
	}
	/** get repeat data for single task */
	public synchronized static RepeatData getRepeatData(long task_id) {
		// ifnull supplies defaults for the repeat columns only. The inner join with list means a
		// task whose list row is gone gives null, just like a missing task.
		String query = " select t._id, "
				+ " t.server_task_id, "
				+ " t.task_date, "
				+ " t.completed, "
				+ " ifnull(t.repeat_days, -1), "
				+ " ifnull(t.repeat_from_complete, 0), "
				+ " ifnull(t.repeat_days_of_week, 127), "
				+ " ifnull(t.repeat_rollover, 0), "
				+ " ifnull(t.repeat_ro_current_day, 0), "
				+ " l.server_list_id "
				+ " from task t, list l "
				+ " where t._id = ? "
				+ " and t.list_id = l._id ";
		Cursor c = DBHolder.rawQuery(query, new String[] { task_id + "" });
		RepeatData rd = null;
		c.moveToFirst();
		if (!c.isAfterLast()) {
			rd = new RepeatData();
			rd.taskId = c.getLong(0);
			rd.taskServerId = c.getString(1);
			rd.taskDate = c.getInt(2);
			rd.isComplete = (c.getInt(3) > 0);
			rd.repeatDays = c.getInt(4);
			rd.repeatFromComplete = (c.getInt(5) > 0);
			rd.daysOfWeek = c.getInt(6);
			rd.rollover = (c.getInt(7) > 0);
			rd.rolloverCurrentDay = (c.getInt(8) > 0);
			rd.listServerId = c.getString(9);
			// Applied after loading so callers always see a corrected days-of-week value.
			rd.correctWeekDays();
		}
		c.close();
		return rd;
	}
	/** get repeats that need rolling over */
	public synchronized static RepeatData[] getRolloverRepeats() {
		// Tasks with NULL repeat_rollover or repeat_days drop out of the where clause, since
		// comparisons with NULL are never true.
		String query = " select t._id, "
				+ " t.server_task_id, "
				+ " t.task_date, "
				+ " t.completed, "
				+ " ifnull(t.repeat_days, -1), "
				+ " ifnull(t.repeat_from_complete, 0), "
				+ " ifnull(t.repeat_days_of_week, 127), "
				+ " ifnull(t.repeat_rollover, 0), "
				+ " ifnull(t.repeat_ro_current_day, 0), "
				+ " l.server_list_id "
				+ " from task t, list l "
				+ " where t.repeat_rollover > 0 "
				+ " and t.repeat_days > 0 "
				+ " and t.list_id = l._id ";
		Cursor c = DBHolder.rawQuery(query, null);
		// The array is sized from the row count before reading, and the loop stops at whichever
		// ends first, the array or the cursor.
		RepeatData[] repeats = new RepeatData[c.getCount()];
		c.moveToFirst();
		for (int index = 0; index < repeats.length && 
				!c.isAfterLast(); index++) {
			repeats[index] = new RepeatData();
			repeats[index].taskId = c.getLong(0);
			repeats[index].taskServerId = c.getString(1);
			repeats[index].taskDate = c.getInt(2);
			repeats[index].isComplete = (c.getInt(3) > 0);
			repeats[index].repeatDays = c.getInt(4);
			repeats[index].repeatFromComplete = (c.getInt(5) > 0);
			repeats[index].daysOfWeek = c.getInt(6);
			repeats[index].rollover = (c.getInt(7) > 0);
			repeats[index].rolloverCurrentDay = (c.getInt(8) > 0);
			repeats[index].listServerId = c.getString(9);
			repeats[index].correctWeekDays();
			c.moveToNext();
		}
		c.close();
		return repeats;
	}
	/** get all repeats that need server ids */
	public synchronized static RepeatData[] getAllRepeatsWithServerId() {
		// No row is filtered on server ids: every task with a positive repeat code is returned,
		// sorted by server list id and then server task id. task_date and completed are not
		// selected, so taskDate and isComplete are not set here.
		String query = " select t._id, "
				+ " t.server_task_id, "
				+ " ifnull(t.repeat_days, -1), "
				+ " ifnull(t.repeat_from_complete, 0), "
				+ " ifnull(t.repeat_days_of_week, 127), "
				+ " ifnull(t.repeat_rollover, 0), "
				+ " ifnull(t.repeat_ro_current_day, 0), "
				+ " l.server_list_id "
				+ " from task t, list l "
				+ " where ifnull(t.repeat_days, -1) > 0 "
				+ " and t.list_id = l._id "
				+ " order by l.server_list_id, t.server_task_id ";
		Cursor c = DBHolder.rawQuery(query, null);
		RepeatData[] repeats = new RepeatData[c.getCount()];
		c.moveToFirst();
		for (int index = 0; index < repeats.length && 
				!c.isAfterLast(); index++) {
			repeats[index] = new RepeatData();
			repeats[index].taskId = c.getLong(0);
			repeats[index].taskServerId = c.getString(1);
			repeats[index].repeatDays = c.getInt(2);
			repeats[index].repeatFromComplete = (c.getInt(3) > 0);
			repeats[index].daysOfWeek = c.getInt(4);
			repeats[index].rollover = (c.getInt(5) > 0);
			repeats[index].rolloverCurrentDay = (c.getInt(6) > 0);
			repeats[index].listServerId = c.getString(7);
			repeats[index].correctWeekDays();
			c.moveToNext();
		}
		c.close();
		return repeats;
	}
	
	/** Retrieve number of reminders for a task or 0 if none */
	public synchronized static int getReminderCount(long task_id) {
		// count(*) gives 0 for a task with no reminders or no row at all.
		Cursor c = DBHolder.rawQuery(
				" select count(*) "
				+ " from reminder "
				+ " where task_id = ? ",
				new String[] { task_id + "" });
		c.moveToFirst();
		int count =  (c.isAfterLast() ? 0 : c.getInt(0));
		c.close();
		return count;
	}
	/** Retrieve single reminder entry */
	public synchronized static ReminderData getReminderData(long reminder_id) {
		ReminderData rd = null;
		// Reads one reminder by its own id; snoozing is not loaded, so use isReminderSnoozing for
		// that.
		Cursor c = DBHolder.rawQuery(" select _id, "
				+ " task_id, "
				+ " due_date_offset, "
				+ " hour, "
				+ " minute, "
				+ " customized_notification, "
				+ " cn_auto_snooze, "
				+ " cn_snooze_minutes, "
				+ " cn_use_ringtone, "
				+ " cn_ringtone_path, "
				+ " cn_vibrate, "
				+ " cn_led "
				+ " from reminder where _id = ? ",
				new String[] { reminder_id + "" });
		c.moveToFirst();
		if (!c.isAfterLast()) {
			rd = new ReminderData();
			rd.reminderDbId = c.getLong(0);
			rd.taskId = c.getLong(1);
			rd.dueDateOffset = c.getInt(2);
			rd.hour = c.getInt(3);
			rd.minute = c.getInt(4);
			rd.customizeNotification = (c.getInt(5) > 0);
			rd.cnAutoSnooze = (c.getInt(6) > 0);
			rd.cnSnoozeMinutes = c.getInt(7);
			rd.cnUseRingtone = (c.getInt(8) > 0);
			rd.cnRingtonePath = c.getString(9);
			rd.cnVibrate = (c.getInt(10) > 0);
			rd.cnLed = (c.getInt(11) > 0);
		}
		c.close();
		return rd;
	}
	/** Retrieve all reminders for the specified task, or all tasks if task_id less than 0 */
	public synchronized static ReminderData[] getAllTaskReminders(long task_id) {
		// A negative task_id drops the task filter and returns every reminder; the join still
		// leaves out reminders whose task row is gone. The ordering, latest due-date offset first
		// and then hour, minute and id, defines which reminder counts as first.
		String reminderSQL = " select r._id, "
				+ " r.task_id, "
				+ " r.due_date_offset, "
				+ " r.hour, "
				+ " r.minute, "
				+ " r.customized_notification, "
				+ " r.cn_auto_snooze, "
				+ " r.cn_snooze_minutes, "
				+ " r.cn_use_ringtone, "
				+ " r.cn_ringtone_path, "
				+ " r.cn_vibrate, "
				+ " r.cn_led, "
				+ " t.task_date ";
		reminderSQL += " from reminder r, task t "
				+ " where r.task_id = t._id ";
		String[] selectionArgs = null;
		if (task_id >= 0) {
			reminderSQL += " and r.task_id = ? ";
			selectionArgs = new String[] { task_id + "" };
		}
		reminderSQL += " order by r.due_date_offset desc, r.hour, r.minute, r._id ";
		Cursor c = DBHolder.rawQuery(reminderSQL, selectionArgs);
		// The array is sized from the row count; an empty result gives a zero-length array, never
		// null.
		ReminderData[] reminders = new ReminderData[c.getCount()];
		c.moveToFirst();
		for (int index = 0; index < reminders.length && !c.isAfterLast(); index++) {
			reminders[index] = new ReminderData();
			reminders[index].reminderDbId = c.getLong(0);
			reminders[index].taskId = c.getLong(1);
			reminders[index].dueDateOffset = c.getInt(2);
			reminders[index].hour = c.getInt(3);
			reminders[index].minute = c.getInt(4);
			reminders[index].customizeNotification = (c.getInt(5) > 0);
			reminders[index].cnAutoSnooze = (c.getInt(6) > 0);
			reminders[index].cnSnoozeMinutes = c.getInt(7);
			reminders[index].cnUseRingtone = (c.getInt(8) > 0);
			reminders[index].cnRingtonePath = c.getString(9);
			reminders[index].cnVibrate = (c.getInt(10) > 0);
			reminders[index].cnLed = (c.getInt(11) > 0);
			reminders[index].taskDate = c.getInt(12);
			c.moveToNext();
		}
		c.close();
		return reminders;
	}
	
	/** retrieve first task reminder if any */
	public synchronized static ReminderData getFirstTaskReminder(long task_id) {
		ReminderData rd = null;
		// Same ordering as getAllTaskReminders, so this row matches element 0 of that array, but
		// taskDate is not filled in and no join is made.
		Cursor c = DBHolder.rawQuery(" select _id, "
				+ " task_id, "
				+ " due_date_offset, "
				+ " hour, "
				+ " minute, "
				+ " customized_notification, "
				+ " cn_auto_snooze, "
				+ " cn_snooze_minutes, "
				+ " cn_use_ringtone, "
				+ " cn_ringtone_path, "
				+ " cn_vibrate, "
				+ " cn_led "
				+ " from reminder where task_id = ? "
				+ " order by due_date_offset desc, hour, minute, _id ",
				new String[] { task_id + "" });
		c.moveToFirst();
		if (!c.isAfterLast()) {
			rd = new ReminderData();
			rd.reminderDbId = c.getLong(0);
			rd.taskId = c.getLong(1);
			rd.dueDateOffset = c.getInt(2);
			rd.hour = c.getInt(3);
			rd.minute = c.getInt(4);
			rd.customizeNotification = (c.getInt(5) > 0);
			rd.cnAutoSnooze = (c.getInt(6) > 0);
			rd.cnSnoozeMinutes = c.getInt(7);
			rd.cnUseRingtone = (c.getInt(8) > 0);
			rd.cnRingtonePath = c.getString(9);
			rd.cnVibrate = (c.getInt(10) > 0);
			rd.cnLed = (c.getInt(11) > 0);
		}
		c.close();
		return rd;
	}
	
	/** retrieve all reminders with servers ids defined for tasks and lists */
	public synchronized static ReminderData[] getAllRemindersWithServerId() {
		// Fills taskServerId and listServerId instead of taskId, for tasks in every list including
		// deleted ones, ordered so each task's reminders come out next to each other.
		String reminderSQL = " select r._id, "
				+ " t.server_task_id, "
				+ " r.due_date_offset, "
				+ " r.hour, "
				+ " r.minute, "
				+ " r.customized_notification, "
				+ " r.cn_auto_snooze, "
				+ " r.cn_snooze_minutes, "
				+ " r.cn_use_ringtone, "
				+ " r.cn_ringtone_path, "
				+ " r.cn_vibrate, "
				+ " r.cn_led, "
				+ " t.task_date, "
				+ " l.server_list_id ";
		reminderSQL += " from reminder r, task t, list l "
				+ " where r.task_id = t._id "
				+ " and t.list_id = l._id "
				+ " order by l.server_list_id, t.server_task_id, r._id ";
		Cursor c = DBHolder.rawQuery(reminderSQL, null);
		ReminderData[] reminders = new ReminderData[c.getCount()];
		c.moveToFirst();
		for (int index = 0; index < reminders.length && !c.isAfterLast(); index++) {
			reminders[index] = new ReminderData();
			reminders[index].reminderDbId = c.getLong(0);
			reminders[index].taskServerId = c.getString(1);
			reminders[index].dueDateOffset = c.getInt(2);
			reminders[index].hour = c.getInt(3);
			reminders[index].minute = c.getInt(4);
			reminders[index].customizeNotification = (c.getInt(5) > 0);
			reminders[index].cnAutoSnooze = (c.getInt(6) > 0);
			reminders[index].cnSnoozeMinutes = c.getInt(7);
			reminders[index].cnUseRingtone = (c.getInt(8) > 0);
			reminders[index].cnRingtonePath = c.getString(9);
			reminders[index].cnVibrate = (c.getInt(10) > 0);
			reminders[index].cnLed = (c.getInt(11) > 0);
			reminders[index].taskDate = c.getInt(12);
			reminders[index].listServerId = c.getString(13);
			c.moveToNext();
		}
		c.close();
		return reminders;
	}

	
	/** Retrieves task notes or empty if can't find task. */
	public synchronized static String getTaskNotes(long task_id) {
		Cursor c = DBHolder.rawQuery(" select t.notes from task t where t._id = ? ",
				new String[] { task_id + "" });
		c.moveToFirst();
		// '' for a missing task; a NULL notes column comes back as null.
		String taskNotes = (c.isAfterLast() ? "" : c.getString(0));
		c.close();
		return taskNotes;		
	}
		
	/** Move through lists in order and find next value.  Point forward to find the id for next list rather than current list. */
	public synchronized static long getNextList(Cursor listCursor, long from_id) {
		// The cursor must sit before its first row, since the walk starts with moveToNext, and it
		// is closed on return. If from_id is found, the next row's id is returned, or -1 when
		// from_id is last; if it is never found, the first row's id is returned. Example with ids
		// 3, 5, 9: from 5 gives 9, from 9 gives -1, from 4 gives 3.
		long nextList = -1;
		while (listCursor.moveToNext()) {
			if (listCursor.getLong(0) == from_id) {
				if (listCursor.moveToNext()) {
					nextList = listCursor.getLong(0);
				}
				break;
			} else if (listCursor.getPosition() == 0) {
				nextList = listCursor.getLong(0);
			}
		}
		listCursor.close();
		return nextList;		
	}
	
	/** Move through lists in order and find the list just before the current one, or the first list. */
	public synchronized static long getPrevList(Cursor listCursor, long from_id) {
		long prevList = -1;
		// The cursor needs at least one row. Example with ids 3, 5, 9: from 5 gives 3 and from 9
		// gives 5; from 3, which is never compared because the walk begins at the second row, the
		// loop runs to the end and gives 9, and a missing id also gives the last id.
		listCursor.moveToPosition(0);
		prevList = listCursor.getLong(0);
		while (listCursor.moveToNext()) {
			if (listCursor.getLong(0) == from_id) {
				break;
			} else {
				prevList = listCursor.getLong(0);
			}
		}
		listCursor.close();
		return prevList;		
	}
	
	/** Get account ids */
	public synchronized static ArrayList<Long> getAllAccountIds() {
		// All accounts in table order, with no filter on the automatic flag.
		ArrayList<Long> accounts = new ArrayList<Long>();
		// Account list only
		Cursor tmpCursor = DBHolder.rawQuery(" select a._id from account a ", null);
		while (tmpCursor.moveToNext()) {
			accounts.add(tmpCursor.getLong(0));
		}
		tmpCursor.close();
		return accounts;
	}
	
	/** Get list all IDs */
	public synchronized static ArrayList<Long> getAllListIds() {
		ArrayList<Long> lists = new ArrayList<Long>();
		// The list starts with -1, which isListActive treats as active and clearCompletedTasks
		// skips; real ids follow, sorted by name ignoring case.
		lists.add(-1L);
		Cursor tmpCursor = DBHolder.rawQuery(" select l._id from list l "
				+ " where ifnull(l.deleted, 0) = 0 "
				+ " order by l.name collate nocase ", null);
		while (tmpCursor.moveToNext()) {
			lists.add(tmpCursor.getLong(0));
		}
		tmpCursor.close();
		return lists;
	}
	
	/** Get all used lists with email added on for showing in task screen */
	public synchronized static ArrayList<Object[]> getAllListPushInfo() {
		// Only undeleted lists of automatic accounts are included. Each entry holds the list id as
		// a Long, a label "name - email", and the push_gcal flag as a Boolean.
		ArrayList<Object[]> lists = new ArrayList<Object[]>();
		Cursor tmpCursor = DBHolder.rawQuery(" select l._id, l.name, a.email, l.push_gcal "
				+ " from list l, account a "
				+ " where ifnull(l.deleted, 0) = 0 and l.account_id = a._id "
				+ " and a.automatic = 1 "
				+ " order by l.name collate nocase ", null);
		while (tmpCursor.moveToNext()) {
			Object[] entry = new Object[3];
			entry[0] = tmpCursor.getLong(0);
			entry[1] = tmpCursor.getString(1) + " - " + tmpCursor.getString(2);
			entry[2] = (tmpCursor.getInt(3) > 0);
			lists.add(entry);
		}
		tmpCursor.close();
		return lists;
	}

	/** Get account Id using selection position */
	public synchronized static long getAccountIdByPosition(Cursor mListCursor, int position) {
		// Reads column 0 at the given position and closes the cursor, so the caller can't reuse it
		// afterwards.
		mListCursor.moveToPosition(position);
		long listId = mListCursor.getLong(0);
		mListCursor.close();
		return listId;
	}
	/** Get account position using their Ids */
	public synchronized static int getAccountPosition(Cursor accounts, long account_id) {
		// Walks the whole cursor; with repeated ids the last match's position wins, and -1 means
		// not found. The cursor is closed on return.
		int position = -1;
		int tmpposition = 0;
		while(accounts.moveToNext()) {
			if (account_id == accounts.getLong(0)) {
				position = tmpposition;
			}
			tmpposition++;
		}
		accounts.close();
		return position;
	}

	/** Get list Id using selection position */
	public synchronized static long getListIdByPosition(Cursor mListCursor, int pos) {
		mListCursor.moveToPosition(pos);
		long listId = mListCursor.getLong(0);
		mListCursor.close();
		return listId;
	}
	
	/** Verify account is currently in account cursor */
	public synchronized static boolean isAccountActive(long account_id) {
		Cursor c = DBHolder.rawQuery(" select count(*) from account a "
				+ " where a._id = ? ", 
				new String[] { account_id + "" });
		c.moveToFirst();
		// count(*) always gives one row, so this is 0 for an unknown id and the result is false.
		long active_count = c.isAfterLast() ? -1 : c.getLong(0);
		c.close();
		return (active_count > 0);
	}
	/** Verify list is currently in list cursor */
	public synchronized static boolean isListActive(long list_id) {
		// verify list not deleted (NULL counts as false)
		if (list_id == -1L) return true;
		// -1, the leading entry of getAllListIds, returns true before any query runs; every other
		// id needs a row with deleted exactly 0.
		Cursor c = DBHolder.rawQuery(" select count(*) from list l "
				+ " where l._id = ? "
				+ " and l.deleted = 0 ", 
				new String[] { list_id + "" });
		c.moveToFirst();
		long active_count = c.isAfterLast() ? -1 : c.getLong(0);
		c.close();
		return (active_count > 0);
	}
	
	/** Checks attribute automatic */
	public synchronized static boolean isAccountAutomatic(long account_id) {
		Cursor c = DBHolder.rawQuery(" select automatic from account a "
				+ " where a._id = ? ",
				new String[] { account_id + "" });
		c.moveToFirst();
		// A NULL automatic flag or a missing account gives false.
		long autoNum = ((c.isAfterLast() || c.isNull(0)) ? -1 : c.getInt(0));
		c.close();
		return (autoNum > 0);
	}
	/** Get account email or empty string on error */
	public synchronized static String getAccountEmail(long account_id) {
		Cursor c = DBHolder.rawQuery(" select lower(a.email) email from account a where a._id = ? ",
				new String[] { account_id + "" });
		c.moveToFirst();
		// '' for a missing account; the result is lower-cased again in Java with Locale.US.
		String email = c.isAfterLast() ? "" : c.getString(0);
		c.close();
		return email.toLowerCase(Locale.US);
	}
	/** Get account db id or -1 on error */
	public synchronized static long getAccountId(String account_email) {
		// The argument is lower-cased with Locale.US and compared with the lower-cased stored
		// email; if several rows match, the first one returned is used.
		Cursor c = DBHolder.rawQuery(" select a._id from account a where lower(a.email) = ? ",
				new String[] { account_email.toLowerCase(Locale.US) });
		c.moveToFirst();
		long id = c.isAfterLast() ? -1 : c.getLong(0);
		c.close();
		return id;
	}
	/** Retrieve all account emails */
	public synchronized static ArrayList<String> getAllAccountEmails() {
		ArrayList<String> emails = new ArrayList<String>();
		Cursor c = DBHolder.rawQuery(" select lower(a.email) email from account a ", null);
		while (c.moveToNext()) {
			emails.add(c.getString(0).toLowerCase(Locale.US));
		}
		c.close();
		return emails;
	}

	
	/** Checks whether a task is expanded */
	public synchronized static boolean isTaskExpanded(long task_id) {
		Cursor taskCursor = DBHolder.rawQuery(" select t.expanded "
				+ " from task t where t._id = ? ",
				new String[] { task_id + "" });
		taskCursor.moveToFirst();
		// Any stored value of 1 or more counts as expanded; a missing task gives false.
		boolean is_expanded = (taskCursor.isAfterLast() ? false : taskCursor.getInt(0) >= 1) ;
		taskCursor.close();
		return is_expanded;
	}
	
	/** Checks whether a task is complete */
	public synchronized static boolean isTaskCompleted(long task_id) {
		Cursor taskCursor = DBHolder.rawQuery(" select t.completed "
				+ " from task t where t._id = ? ",
				new String[] { task_id + "" });
		taskCursor.moveToFirst();
		boolean is_expanded = (taskCursor.isAfterLast() ? false : taskCursor.getInt(0) >= 1) ;
		taskCursor.close();
		return is_expanded;
	}
	
	/** Checks if a task is deleted */
	public synchronized static boolean isTaskDeleted(long task_id) {
		// True for any id without a task row, including ids that were never used.
		return !isTaskActive(task_id);
	}
	/** Checks if a task is still in task table */
	public synchronized static boolean isTaskActive(long task_id) {
		Cursor taskCursor = DBHolder.rawQuery(" select 1 from "
				+ " task t where "
				+ " t._id = ? ", new String[] { task_id + "" });
		taskCursor.moveToFirst();
		boolean exists = !taskCursor.isAfterLast();
		taskCursor.close();
		return exists;
	}

	
	// ------------------------------------------------------------------------------------------------------------------
	// UPDATE / DELETE
	
	/** update account automatic sync */
	public synchronized static void setAccountAutomatic(long account_id, boolean automatic) {
		// Stored as 1 or 0; nothing is queued for the server.
		DBHolder.execSQL(" update account set automatic = ? where _id = ? ", 
				new String[] { (automatic ? "1" : "0"), account_id + "" }, DBHolder.ACCOUNT);
	}

	/** Delete an account and lower objects. */
	public synchronized static void deleteAccount(long account_id) {
		// delete dependent records
		DBHolder.execSQL(" delete from action_cache where account_id = ? ", 
				new String[] { account_id + "" }, DBHolder.ACTION_CACHE);
		// Tasks go before lists because this subquery finds them through the account's list rows.
		// Nothing is queued for the server, no deleted_task copies are made, and reminders stay
		// until cleanupReminders removes rows whose task is gone.
		DBHolder.execSQL(" delete from task where list_id in "
				+ " ( select _id from list l where l.account_id = ?) ",
				new String[] { account_id + "" }, DBHolder.TASK);
		DBHolder.execSQL(" delete from list where account_id = ? ",
				new String[] { account_id + "" }, DBHolder.LIST);
		// delete the account itself
		DBHolder.execSQL(" delete from account where _id = ? ",
				new String[] { account_id + "" }, DBHolder.ACCOUNT);
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	// INSERT

	/** Add task return new id */
	public synchronized static long addTask(String name, long list_id, long parent_id, boolean at_top) {
		// The position is computed before the insert, so the new row is not counted among its
		// future siblings. at_top places it before the first sibling, otherwise after the last
		// one.
		String defaultPosition = at_top ? getPositionForNewTopChild(list_id, parent_id) : getPositionForNewBottomChild(list_id, parent_id);
		// The new task starts undated (task_date 0), not completed and expanded, with
		// local_change_time set to the current Unix time in seconds from SQLite.
		DBHolder.execSQL(" insert into task (name, task_date, deleted, list_id, completed, local_change_time, parent_task_id, server_order, "
				+ " server_flag, repeat_from_complete, expanded, position) values "
				+ " ( ?, 0, 0, ?, 0, strftime('%s','now'), ?, 0, 1, 0, 1, ? ) ", 
				new String[] { name, list_id + "", parent_id + "", defaultPosition }, DBHolder.TASK);
		// export record
		ActionCacheItem aci = new ActionCacheItem((parent_id >= 0 ? ActionCacheItem.ACTION_INSERT_TASK : ActionCacheItem.ACTION_ADD_TASK),
				getListAccountId(list_id));
		// Subtasks are queued as inserts and top-level tasks as adds; the new row's id is read
		// back as the largest task id.
		aci.task_id = getMaxTaskId();
		long return_id = aci.task_id;
		aci.list_id = list_id;
		aci.index = 0;
		aci.name = name;
		// Any negative parent is stored as -1 in the queued item.
		aci.parent_id = (parent_id < 0 ? -1 : parent_id); 
		addActionCache(aci);
		return return_id;
	}
	/** create a task's export, use if the task has been changed but not exported yet. */
	public synchronized static void exportTask(long task_id, long list_id, long account_id, boolean toCache) {
		// Queues an add for an existing task, carrying its parent and prior sibling. With toCache
		// true, an add or insert already queued for the task is moved to the front instead of
		// duplicated; with false, a pending entry makes this a no-op.
		ActionCacheItem aci = new ActionCacheItem(ActionCacheItem.ACTION_ADD_TASK, account_id);
		aci.task_id = task_id;
		aci.list_id = list_id;
		long parent_id = getTaskParentId(task_id);
		aci.parent_id = (parent_id < 0 ? -1 : parent_id);
		aci.prior_sibling_id = getPriorSibling(task_id);
		addActionCache(aci, toCache);
	}
	
	/** add list return new id */
	public synchronized static long addList(String listName, long account_id) {
		// Every new list starts undeleted with push_gcal set to 1.
		DBHolder.execSQL(" insert into list (name, account_id, deleted, server_flag, push_gcal) values "
				+ " ( ?, ?, 0, 1, 1 ) ", 
				new String[] { listName, account_id + "" }, DBHolder.LIST);
		// export new list
		ActionCacheItem aci = new ActionCacheItem(ActionCacheItem.ACTION_ADD_LIST, account_id);
		aci.index = 0;
		aci.name = listName;
		// The new list's id is read back as the largest undeleted list id in that account.
		aci.list_id = getMaxUndeletedListId(account_id);
		long return_id = aci.list_id;
		addActionCache(aci);
		return return_id;
	}
	/** make sure export exists, use if the list has been changed but not exported yet. */
	public synchronized static void exportList(long list_id, long account_id, boolean toCache) {
		ActionCacheItem aci = new ActionCacheItem(ActionCacheItem.ACTION_ADD_LIST, account_id);
		aci.list_id = list_id;
		// Only the list id and account go into the entry; any pending add or undelete for the list
		// blocks a second one.
		addActionCache(aci, toCache);
	}

	/** update task's local change time */
	public synchronized static void setTaskLocalChangeTime(long task_id, long time) {
		// time is written as given, in the same seconds-since-epoch form strftime('%s') produces
		// elsewhere.
		DBHolder.execSQL(" update task set local_change_time = ? where _id = ? ",
				new String[] { time + "", task_id + "" }, DBHolder.TASK);
	}
	/** update task's local change time (to current time - dependent on phone's clock) */
	public synchronized static void setTaskLocalChangeTimeNow(long task_id) {
		// Uses the database's notion of now, which follows the phone's clock.
		DBHolder.execSQL(" update task set local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { task_id + "" }, DBHolder.TASK);		
	}
	/** Tasks need to know server id after creating them. */
	public synchronized static void setTaskServerId(long task_id, String server_id) {
		DBHolder.execSQL(" update task set server_task_id = ? "
				+ " where _id = ? ", 
				new String[] { server_id, task_id + "" }, DBHolder.TASK);
	}
	/** Tasks need to know server id after creating them. */
	public synchronized static void setDeletedTaskServerId(long task_id, String server_id) {
		// Updates the deleted_task copy, matched on the original task id kept in task_db_id.
		DBHolder.execSQL(" update deleted_task set server_task_id = ? "
				+ " where task_db_id = ? ", 
				new String[] { server_id, task_id + "" }, DBHolder.DELETED_TASK);
	}
	/** Lists need to know server id after creating them. */
	public synchronized static void setListServerId(long list_id, String server_id) {
		// Matched by local id; nothing is queued.
		DBHolder.execSQL(" update list set server_list_id = ? where _id = ? ",
				new String[] { server_id, list_id + "" }, DBHolder.LIST);
	}
	/** turn on or off pushing list to gcal */
	public synchronized static void setListPushGCal(long list_id, boolean push_gcal) {
		DBHolder.execSQL(" update list set push_gcal = ? where _id = ? ",
				new String[] { push_gcal ? "1" : "0", list_id + "" }, DBHolder.LIST);
	}
	/** local list position, do not add export to action table! */
	public synchronized static void setTaskPosition(long task_id, String new_position) {
		// Only the local column changes: no move is queued and the change time is not touched.
		DBHolder.execSQL(" update task set position = ? where _id = ? ",
				new String[] { new_position + "", task_id + "" }, DBHolder.TASK);
	}

	/** edit the task's title */
	public synchronized static void renameTask(long task_id, String new_title) {
		// The change time is stamped in the same statement as the rename.
		DBHolder.execSQL(" update task set name = ?, local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { new_title, task_id + "" }, DBHolder.TASK);
		// The queued update carries the new name; while no sync is running it is dropped if the
		// task already has an update, add or insert pending.
		ActionCacheItem aci = new ActionCacheItem(ActionCacheItem.ACTION_UPDATE_TASK_FIELDS, getTaskAccountId(task_id));
		aci.task_id = task_id;
		aci.name = new_title;
		addActionCache(aci);
	}
	/** edit list's name */
	public synchronized static void renameList(long list_id, String new_title) {
		// Rename entries are not deduplicated, so each rename queues its own; no change time is
		// kept for lists.
		DBHolder.execSQL(" update list set name = ? where _id = ? ",
				new String[] { new_title, list_id + "" }, DBHolder.LIST);
		ActionCacheItem aci = new ActionCacheItem(ActionCacheItem.ACTION_RENAME_LIST, getListAccountId(list_id));
		aci.list_id = list_id;
		aci.name = new_title;
		addActionCache(aci);
	}
	/** Delete task server-side (action cache) and client-side (task table) */
	public synchronized static void deleteTask(long task_id) {
		deleteTask(task_id, false);
	}
	/**
	 * Lifts the task's children to its level, queues a delete unless multiDelete is set, cancels
	 * alarms, keeps a copy in deleted_task and then removes the task row and its reminders. With
	 * multiDelete, callers such as clearCompletedTasks queue one clear action for the whole list
	 * instead.
	 */
	public synchronized static void deleteTask(long task_id, boolean multiDelete) {
		// move children up to the task's level, between it and its next sibling
		ArrayList<Long> childTasks = getDirectChildren(task_id);
		String startPos = getPosition(task_id);
		// With no next sibling getNextSibling gives -1 and getPosition(-1) gives '', so there is
		// no upper bound for the lifted children.
		String endPos = getPosition(getNextSibling(task_id));
		long prevID = task_id;
		long newParentId;
		long listId = getTaskListId(task_id);
		long accountId = getListAccountId(listId);
		// Example: task at position a, next sibling at c, children X then Y: X goes between a and
		// c, and Y between X's new position and c. Each goes under the task's parent with the
		// previous one as prior sibling, so they keep their order in the task's old place.
		for (int index = 0; index < childTasks.size(); index++) {
			long currentID = childTasks.get(index);
			String newPos = Util.positionBetween(startPos, endPos);
			// Gives the same value each pass, the deleted task's own parent.
			newParentId = getTaskParentId(task_id);
			moveTask(currentID, newParentId, prevID, newPos, accountId, listId);
			prevID = currentID;
			startPos = newPos;
		}
		// delete task in db
		if (!multiDelete) {
			// Queued after the children's moves, so those moves come earlier in cache_order.
			ActionCacheItem aci;
			aci = new ActionCacheItem(ActionCacheItem.ACTION_DELETE_TASK, getTaskAccountId(task_id));
			aci.list_id = getTaskListId(task_id);
			aci.task_id = task_id;
			addActionCache(aci);
		}
		
		// first ensure reminders are disabled
		ReminderManager.cancelAllTaskReminders(DBHolder.getContext(), task_id);
		
		// The copy must be taken before the DELETE below, since it selects from the live task row;
		// reminder_hour and reminder_minute are stored as -1.
		DBHolder.execSQL(" INSERT into deleted_task (task_db_id, server_task_id, "
				+ " name, notes, list_id, "
				+ " completed, task_date, completed_date, "
				+ " local_change_time, "
				+ " repeat_days, repeat_from_complete, reminder_hour, reminder_minute, color ) "
				+ " select _id, server_task_id, name, notes, list_id, completed, task_date, completed_date, "
				+ " local_change_time, repeat_days, "
				+ " repeat_from_complete, "
				+ " -1, -1, color "
				+ " from task where _id = ? ", new String[] { task_id + "" }, DBHolder.DELETED_TASK);		
		DBHolder.execSQL(" DELETE from task where _id = ? ", new String[] { task_id + "" }, DBHolder.TASK);
		
		// Reminder rows go last; their alarms were already cancelled above.
		DBHolder.execSQL(" DELETE from reminder where task_id = ? ", new String[] { task_id + "" }, DBHolder.REMINDER);
	}

	/** delete multiple top tasks */
	public synchronized static void deleteTasks(ArrayList<Long> tasks) {
		// Each task is deleted on its own with its own queued delete. Thread.yield sits between
		// tasks, but this thread keeps the class lock throughout, so other DBLocalUtils callers
		// still wait.
		Iterator<Long> it = tasks.iterator();
		while (it.hasNext()) {
			deleteTask(it.next());
			Thread.yield();
		}
	}
	
	/** undelete task */
	public synchronized static void undeleteTask(long deleted_task_id) {
		// Restores the row under a new id as an undeleted, expanded top-level task with parent -1,
		// server_order -1 and an empty position. server_task_id is not copied, so the task is
		// uploaded as new; reminders are not restored.
		DBHolder.execSQL(" insert into task (name, notes, task_date, deleted, list_id, "
				+ " completed, local_change_time, parent_task_id, server_order, server_flag, "
				+ " repeat_days, repeat_from_complete, expanded, completed_date, color, position) "
				+ " select name, notes, task_date, 0, list_id, completed, local_change_time, -1, -1, 1, "
				+ " repeat_days, repeat_from_complete, 1, completed_date, color, '' "
				+ " from deleted_task where _id = ? ",
				new String[] { deleted_task_id + "" }, DBHolder.TASK);
		// get task and account db ids
		long task_id = getMaxTaskId();
		// The new id came from the largest task id; list and account are found through a join,
		// which returns no row if the stored list no longer exists.
		Cursor c = DBHolder.rawQuery(" select t.list_id, l.account_id "
				+ " from task t, list l "
				+ " where t._id = ? "
				+ " and t.list_id = l._id ", new String[] { task_id + "" });
		c.moveToFirst();
		long list_id = c.isAfterLast() ? -1 : c.getLong(0);
		long account_id = c.isAfterLast() ? -1 : c.getLong(1);
		c.close();
		// On this path the restored task row stays, nothing is queued, and the deleted_task copy
		// is kept.
		if (list_id < 0 || account_id < 0) {
			// couldn't get list or account id
			Dbg.log("DBLocalUtils.undeleteTask", "Could not export task after undeleting. TaskID = " + task_id);
			return;
		}
		// export
		exportTask(task_id, list_id, account_id, false);
		// delete from deleted_task
		DBHolder.execSQL(" delete from deleted_task where _id = ? ",
				new String[] { deleted_task_id + "" }, DBHolder.DELETED_TASK);
	}
	
	/** mark list as deleted and store change in action cache */
	public synchronized static void deleteList(long list_id) {
		// Soft delete: the row stays with deleted = 1, which the list queries in this class filter
		// out.
		DBHolder.execSQL(" update list set deleted = 1 where _id = ? ", new String[] { list_id + "" }, DBHolder.LIST);
		ActionCacheItem aci = new ActionCacheItem(ActionCacheItem.ACTION_DELETE_LIST, getListAccountId(list_id));
		aci.list_id = list_id;
		addActionCache(aci);
	}
	/** undelete list and export the change */
	public synchronized static void undeleteList(long list_id) {
		DBHolder.execSQL(" update list set deleted = 0 where _id = ? ", new String[] { list_id + "" }, DBHolder.LIST);
		// An undelete shares its duplicate check with add entries for the list, so a list still
		// waiting to be added gets no second entry.
		ActionCacheItem aci = new ActionCacheItem(ActionCacheItem.ACTION_UNDELETE_LIST, getListAccountId(list_id));
		aci.list_id = list_id;
		addActionCache(aci);
	}

	/** mark task as complete, use with UI */
	public synchronized static void toggleTaskCompleted(long task_id, Context context) {
		// Reads the flag and writes its opposite; a missing task reads as not complete.
		boolean complete = isTaskCompleted(task_id);
		setTaskCompleted(task_id, !complete, context);
	}
	/** set task completed, use with other stuff */
	public synchronized static void setTaskCompleted(long task_id, boolean complete, Context context) {
		// completed_date is written on both completion and un-completion; strftime('%J') gives a
		// fractional Julian day that the cast truncates to an integer.
		DBHolder.execSQL(" update task set completed = ?, "
				+ " completed_date = cast(strftime('%J','now') as INTEGER), "
				+ " local_change_time = strftime('%s','now') "
				+ " where _id = ? ",
				new String[] { complete ? "1" : "0", task_id + "" }, DBHolder.TASK);
		// Export change
		updateTaskCompleted(task_id);
		// repeat if safe
		if (complete) {
			// repeatSingleTask may clear the completed flag again and move the due date.
			repeatSingleTask(context, task_id);
		}
		// check reminders
		if (isTaskCompleted(task_id)) {
			// The flag is read back instead of using complete, because a repeat may have just
			// cleared it; a repeated task keeps its alarms, scheduled for the new date.
			ReminderManager.cancelAllTaskReminders(context, task_id);
		} else {
			ReminderManager.scheduleRemindersForTask(context, task_id);
		}
	}
	/**
	 * Queues a bare field update with no name, date or notes; the same duplicate rule as other
	 * updates applies.
	 */
	private synchronized static void updateTaskCompleted(long task_id) {
		ActionCacheItem aci = new ActionCacheItem(ActionCacheItem.ACTION_UPDATE_TASK_FIELDS, getTaskAccountId(task_id));
		aci.task_id = task_id;
		addActionCache(aci);
	}
	/** set completed date */
	public synchronized static void setTaskCompletedDate(long task_id, int date) {
		// Local only: no action is queued.
		DBHolder.execSQL(" update task set completed_date = ?, local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { date + "", task_id + "" }, DBHolder.TASK);
	}
	
	/** set due date and enable reminders */
	public synchronized static void setTaskDueDate(long task_id, int date) {
		// A date of 0 or less means no due date.
		DBHolder.execSQL(" update task set task_date = ?, local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { date + "", task_id + "" }, DBHolder.TASK);
		// Queued before any reminder change; setReminders may then queue an extras update, which
		// the duplicate check drops while no sync runs and this update is pending.
		ActionCacheItem aci = new ActionCacheItem(ActionCacheItem.ACTION_UPDATE_TASK_FIELDS, getTaskAccountId(task_id));
		aci.task_id = task_id;
		aci.task_date = date;
		addActionCache(aci);
		// set an initial reminder if set in preferences and the task has none yet
		if (date > 0 && UserPrefs.getReminderDefault() &&
				DBLocalUtils.getFirstTaskReminder(task_id) == null) {
			// The default reminder takes offset, hour and minute from preferences and is only
			// added when the task has no reminder yet.
			ReminderData rd = new ReminderData();
			rd.dueDateOffset = UserPrefs.getReminderDefaultOffset();
			rd.hour = UserPrefs.getReminderDefaultHour();
			rd.minute = UserPrefs.getReminderDefaultMinute();
			setReminders(DBHolder.getContext(), task_id, 
					new ReminderData[] { rd }, true);
		// remove all reminders if the task no longer has a due date (optional)
		} else if (date <= 0 && UserPrefs.getRemindersRequireDueDate()) {
			// A null array makes setReminders delete every reminder of the task.
			setReminders(DBHolder.getContext(), task_id, null, true);
		}
		// Runs in every case, so alarms follow the new date or go away with the reminders.
		ReminderManager.scheduleRemindersForTask(DBHolder.getContext(), task_id);
	}
	private synchronized static void updateTaskDate(long task_id) {
		// Re-reads the stored date so the queued update carries what was just written, such as a
		// repeat's new date; a missing task gives -1.
		Cursor c = DBHolder.rawQuery(" select t.task_date "
				+ " from task t "
				+ " where t._id = ? ",
				new String[] { task_id + "" });
		c.moveToFirst();
		int due_date = (c.isAfterLast() ? -1 : c.getInt(0));
		c.close();
		ActionCacheItem aci = new ActionCacheItem(ActionCacheItem.ACTION_UPDATE_TASK_FIELDS, getTaskAccountId(task_id));
		aci.task_id = task_id;
		aci.task_date = due_date;
		addActionCache(aci);
	}

	/** create or update reminder */
	public synchronized static void upsertReminder(long reminder_id, ReminderData rd, boolean syncChanges) {
		// A negative reminder_id inserts a new row; otherwise the row with that id is overwritten,
		// its task_id included.
		if (reminder_id < 0) {
			// Insert
			DBHolder.execSQL(" insert into reminder ( task_id, due_date_offset,  hour, minute, customized_notification,  "
					+ " cn_auto_snooze, cn_snooze_minutes, cn_use_ringtone,  cn_ringtone_path, cn_vibrate, cn_led ) "
					+ " values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ",
					new String[] { rd.taskId + "", rd.dueDateOffset + "",
							rd.hour + "", rd.minute + "",
							(rd.customizeNotification ? "1" : "0"),
							(rd.cnAutoSnooze ? "1" : "0"),
							rd.cnSnoozeMinutes + "",
							(rd.cnUseRingtone ? "1" : "0"),
							rd.cnRingtonePath + "",
							(rd.cnVibrate ? "1" : "0"),
							(rd.cnLed ? "1" : "0")}
					, DBHolder.REMINDER);
		} else {
			// Update
			DBHolder.execSQL(" update reminder set "
					+ " task_id = ?, "
					+ " due_date_offset = ?, "
					+ " hour = ?, "
					+ " minute = ?, "
					+ " customized_notification = ?, "
					+ " cn_auto_snooze = ?, "
					+ " cn_snooze_minutes = ?, "
					+ " cn_use_ringtone = ?, "
					+ " cn_vibrate = ?, "
					+ " cn_led = ? "
					+ " where _id = ? ", 
					new String[] { rd.taskId + "", rd.dueDateOffset + "", 
							rd.hour + "", rd.minute + "",
							(rd.customizeNotification ? "1" : "0"),
							(rd.cnAutoSnooze ? "1" : "0"),
							rd.cnSnoozeMinutes + "",
							(rd.cnUseRingtone ? "1" : "0"),
							(rd.cnVibrate ? "1" : "0"),
							(rd.cnLed ? "1" : "0"),
							reminder_id + "" }
					, DBHolder.REMINDER);
			// the ringtone path is only overwritten when a new one is given
			if (!Util.empty(rd.cnRingtonePath)) {
				// A separate statement so an empty path from the caller leaves the stored ringtone
				// path as it was.
				DBHolder.execSQL(" update reminder set "
						+ " cn_ringtone_path = ? "
						+ " where _id = ? ",
						new String[] { rd.cnRingtonePath + "",
								reminder_id + "" }
						, DBHolder.REMINDER);
			}
		}
		// Runs after either branch, stamping the task's change time from rd.taskId.
		setTaskLocalChangeTimeNow(rd.taskId);
		if (syncChanges) {
			addExtrasActionCache(rd.taskId);
		}
		// refresh task fields for showing in list
		refreshTaskReminderFields(rd.taskId, getFirstTaskReminder(rd.taskId));
	}
	/** save list of reminders for one task */
	public synchronized static void setReminders(Context context, long task_id, ReminderData[] rd_list, boolean syncChanges) {
		// null means no reminders, so every existing one is deleted below.
		if (rd_list == null) rd_list = new ReminderData[0];
		// Stored reminders are paired with the given ones by index in sorted order. Example: 3
		// stored and 1 given: the first stored row is overwritten and the other two deleted; 1
		// stored and 3 given: one overwrite and two inserts.
		ReminderData[] currRList = getAllTaskReminders(task_id);
		int index;
		for (index = 0; index < currRList.length && index < rd_list.length; index++) {
			// Each given ReminderData is changed in place to point at task_id.
			rd_list[index].taskId = task_id;
			// Passed false so a single extras update is queued at the end rather than one per
			// reminder.
			upsertReminder(currRList[index].reminderDbId, rd_list[index], false);
		}
		for (index = currRList.length; index < rd_list.length; index++) {
			rd_list[index].taskId = task_id;
			upsertReminder(-1, rd_list[index], false);
		}
		for (index = rd_list.length; index < currRList.length; index++) {
			// deleteReminder also cancels the alarm and queues an extras update on its own,
			// whatever syncChanges is.
			deleteReminder(context, currRList[index].reminderDbId);
		}
		setTaskLocalChangeTimeNow(task_id);
		if (syncChanges) {
			addExtrasActionCache(task_id);
		}
		// Uses the first element of the given array, not the first reminder in stored order.
		refreshTaskReminderFields(task_id, 
				(rd_list.length >= 1 ? rd_list[0] : null));		
	}
	/** moves reminders from old task to new task */
	public synchronized static void changeRemindersTaskId(long old_task_id, long new_task_id) {
		// All reminder rows move in one statement, and the first one's time is then copied onto
		// the new task's reminder fields.
		DBHolder.execSQL(" update reminder set task_id = ? where task_id = ? ",
				new String[] { new_task_id + "", old_task_id + "" }, DBHolder.REMINDER);
		refreshTaskReminderFields(new_task_id, getFirstTaskReminder(new_task_id));
	}
	/** delete reminder from db and disable on android */
	public synchronized static void deleteReminder(Context context, long reminder_id) {
		// Read before the delete so the owning task is still known.
		ReminderData rd = getReminderData(reminder_id);
		long task_id = -1;
		if (rd != null) task_id = rd.taskId;
		DBHolder.execSQL(" delete from reminder where _id = ? ", new String[] { reminder_id + "" }, DBHolder.REMINDER);
		// With an unknown reminder id task_id stays -1: this update matches no row and no extras
		// update is queued.
		setTaskLocalChangeTimeNow(task_id);
		if (task_id >= 0) {
			addExtrasActionCache(task_id);
		}
		ReminderManager.cancelReminder(context, reminder_id, task_id);
		// refresh task fields for showing in list
		refreshTaskReminderFields(task_id, getFirstTaskReminder(task_id));
	}
	/** save times to task table after modifying reminders */
	private synchronized static void refreshTaskReminderFields(long task_id, ReminderData rd) {
		// -1 for both hour and minute marks a task with no reminder.
		int hour = -1;
		int minute = -1;
		if (rd != null) {
			hour = rd.hour;
			minute = rd.minute;
		}
		DBHolder.execSQL(" update task set reminder_hour = ?, reminder_minute = ? where _id = ? ", 
				new String[] { hour + "", minute + "", task_id + "" }, DBHolder.TASK);
	}
	/** checks if task has one or more reminders */
	public synchronized static boolean hasReminder(long task_id) {
		Cursor c = DBHolder.rawQuery(" select _id from reminder where task_id = ? ", 
				new String[] { task_id + "" });
		c.moveToFirst();
		// Existence test only: an empty cursor gives -1, meaning none.
		long reminder_id = c.isAfterLast() ? -1 : c.getLong(0);
		c.close();
		return (reminder_id >= 0);
	}
	
	/** update repeat days for task */
	public synchronized static void setTaskRepeatDays(long task_id, int repeat_days, boolean repeat_from_complete) {
		DBHolder.execSQL(" update task set repeat_days = ?, repeat_from_complete = ?, "
				+ " local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { repeat_days + "", (repeat_from_complete ? "1" : "0"), task_id + "" }, DBHolder.TASK);
		// Queues an extras update so the repeat reaches the server through the encoded notes.
		addExtrasActionCache(task_id);
	}
	/** set repeat days for specific server id and list db id */
	public synchronized static void setTaskRepeatDays(String server_id, long list_id, int repeat_days, boolean repeat_from_complete) {
		// Matched by server id within one list; unlike the other overloads, nothing is queued.
		DBHolder.execSQL(" update task set repeat_days = ?, repeat_from_complete = ?, "
				+ " local_change_time = strftime('%s','now') "
				+ " where server_task_id = ? and list_id = ? ",
				new String[] { repeat_days + "", (repeat_from_complete ? "1" : "0"), server_id, list_id + "" }, DBHolder.TASK);		
	}
	/** update repeating days for task */
	public synchronized static void setTaskRepeatDays(long task_id, int repeat_days) {
		DBHolder.execSQL(" update task set repeat_days = ?, local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { repeat_days + "", task_id + "" }, DBHolder.TASK);
		addExtrasActionCache(task_id);
	}
	/** update repeat from complete */
	public synchronized static void setTaskRepeatFromComplete(long task_id, boolean repeat_from_complete) {
		DBHolder.execSQL(" update task set repeat_from_complete = ?, local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { (repeat_from_complete ? "1" : "0"), task_id + "" }, DBHolder.TASK);
		addExtrasActionCache(task_id);
	}
	public synchronized static void setNotes(long task_id, String notes) {
		// The queued entry carries these notes plus any encoded extras, so saving notes also
		// resends reminders, repeat and color.
		DBHolder.execSQL(" update task set notes = ?, local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { notes, task_id + "" }, DBHolder.TASK);
		addExtrasActionCache(task_id);
	}
	
	/** Get task above sibling */
	public synchronized static long getPriorSibling(long task_id) {
		// Siblings share the task's list and parent, NULL parents counting as -1, ordered by
		// position and then id. Returns the id just before the task, or -1 when it is first or
		// missing. Example: siblings 4, 7, 2 in that order: for 7 it gives 4, for 4 it gives -1.
		long newSiblingId = -1;
		// Need ordered tasks
		Cursor c = DBHolder.rawQuery(" select p._id from task p, task t "
				+ " where ifnull(p.parent_task_id, -1) = ifnull(t.parent_task_id, -1) "
				+ " and p.list_id = t.list_id "
				+ " and t._id = ? "
				+ " order by p.position asc, p._id asc ",
				new String[] { task_id + "" });
		long priorSiblingId = -1;
		while (c.moveToNext()) {
			if (c.getLong(0) == task_id) {
				// Stop at target and return prior sibling
				newSiblingId = priorSiblingId;
				break;
			}
			priorSiblingId = c.getLong(0);
		}
		
		c.close();
		return newSiblingId;
	}
	/** Find next sibling id or -1 */
	public synchronized static long getNextSibling(long task_id) {
		// Same sibling set and order as getPriorSibling; -1 when the task is last or missing.
		long nextSiblingId = -1;
		// Need ordered tasks
		Cursor c = DBHolder.rawQuery(" select p._id from task p, task t "
				+ " where ifnull(p.parent_task_id, -1) = ifnull(t.parent_task_id, -1) "
				+ " and p.list_id = t.list_id "
				+ " and t._id = ? "
				+ " order by p.position asc, p._id asc ",
				new String[] { task_id + "" });
		
		while (c.moveToNext()) {
			long currentTaskId = c.getLong(0);
			if (currentTaskId == task_id) {
				// Stop at target and return next
				if (c.moveToNext()) {
					nextSiblingId = c.getLong(0);
				}
				break;
			}
		}
		
		c.close();
		return nextSiblingId;
	}
	/** Get task's direct children */
	public synchronized static ArrayList<Long> getDirectChildren(long task_id) {
		// Passing -1 returns top-level tasks of every list, as the query has no list filter.
		ArrayList<Long> childIds = new ArrayList<Long>();
		Cursor c = DBHolder.rawQuery(" select t._id from task t "
				+ " where t.parent_task_id = ? "
				+ " order by t.position asc, t._id asc ",
				new String[] { task_id + "" });
		while (c.moveToNext()) {
			childIds.add(c.getLong(0));
		}
		c.close();
		return childIds;
	}
	/** Get all tasks with father as an ancestor */
	public synchronized static ArrayList<Long> getOrderedDescendants(long list_id, long father_id) {
		// Returns the subtree below father_id in depth-first order, each task before its children
		// and siblings by position, without father_id itself. An id with no children gives an
		// empty list.
		ArrayList<Long> orderedItems = new ArrayList<Long>();
		Cursor c = DBHolder.rawQuery(" select _id, parent_task_id "
				+ " from task "
				+ " where list_id = ? "
				+ " order by position asc, _id asc ",
				new String[] { list_id + "" });
		// Load hashmap (parent-task list map)
		HashMap<Long, Stack<Long>> childIds = new HashMap<Long, Stack<Long>>();
		// Children are pushed in ascending position, so each stack's top is the last child.
		while (c.moveToNext()) {
			long task_id = c.getLong(0);
			long parent_id = c.getLong(1);
			if (!childIds.containsKey(parent_id)) {
				Stack<Long> childTasks = new Stack<Long>();
				childTasks.push(task_id);
				childIds.put(parent_id, childTasks);
			} else {
				Stack<Long> childTasks = childIds.get(parent_id);
				childTasks.push(task_id);
			}
		}
		c.close();
		// Descend from parent
		Stack<Long> tasks = new Stack<Long>();
		long currentParent = father_id;
		boolean finished = false;
		while (!finished) {
			Stack<Long> childTasks = childIds.get(currentParent);
			// Moving a child stack onto tasks reverses it, leaving the first child on top. Each
			// child stack is emptied as it is used, so every parent is expanded once.
			while (childTasks != null && !childTasks.empty()) {
				Long currentChild = childTasks.pop();
				tasks.push(currentChild);
			}
			if (tasks.empty()) {
				// Nothing left to pop
				finished = true;
			} else {
				// Put child in list and find its descendents
				Long currentChild = tasks.pop();
				// Example: F has children A then B, and A has child A1. tasks becomes [B, A]; A is
				// output and A1 is pushed over B; then A1 and finally B are output, giving A, A1,
				// B.
				orderedItems.add(currentChild);
				currentParent = currentChild;
			}
		}
		return orderedItems;
	}
	/** returns all descendants of a task in tree order */
	public synchronized static ArrayList<Long> getOrderedDescendants(long task_id) {
		long list_id = getTaskListId(task_id);
		return getOrderedDescendants(list_id, task_id);
	}
	/** returns tasks for a specified list */
	public synchronized static ArrayList<Long> getOrderedTasks(long list_id) {
		// -1 as the father starts from the list's top-level tasks, giving the whole list in tree
		// order.
		return getOrderedDescendants(list_id, -1L);
	}
	public synchronized static long getTaskParentId(long task_id) {
		long parent_id = -1;
		Cursor c = DBHolder.rawQuery(" select t.parent_task_id from task t "
				+ " where t._id = ? ", 
				new String[] { task_id + "" });
		c.moveToFirst();
		// -1 for a missing task.
		parent_id = (c.isAfterLast() ? -1 : c.getLong(0));
		c.close();
		return parent_id;
	}
	/** indent a single task's position in the task tree if it has a prior sibling */
	public synchronized static boolean indent(long task_id) {
		// The prior sibling becomes the new parent; a first child or a missing task can't be
		// indented.
		long newParentId = getPriorSibling(task_id);
		if (newParentId < 0 || newParentId == task_id) return false;
		long newSiblingId = -1;
		String maxPosition = Util.positionDefault();
		// The task goes after the new parent's last child, or at the default position when it has
		// none.
		ArrayList<Long> newList = getDirectChildren(newParentId);
		if (!newList.isEmpty()) {
			newSiblingId = newList.get(newList.size() - 1);
			maxPosition = getPositionAfter(newSiblingId);
		}
		// Expanding the new parent keeps the moved task visible.
		expandTask(newParentId);
		return moveTask(task_id, newParentId, newSiblingId, maxPosition, getTaskAccountId(task_id), getTaskListId(task_id));
	}
	/** unindent a single task's position in the task tree */
	public synchronized static boolean unindent(long task_id) {
		// Holds the task's current parent id.
		long grandparentId = getTaskParentId(task_id);
		long newNeighbor = grandparentId;
		if (newNeighbor < 0) {
			newNeighbor = getPriorSibling(grandparentId);
		}
		long newParente = getTaskParentId(grandparentId);
		// Example: T under P, with P at the top level: the neighbor is P and the new parent is -1,
		// so T becomes a top-level task right after P. For a top-level T both lookups run on id
		// -1, find nothing, and the method returns false.
		if (newNeighbor < 0 && newParente < 0) return false;
		String insertPosition = Util.positionDefault();
		if (newNeighbor >= 0) {
			// Places the task after its old parent among the old parent's siblings.
			insertPosition = getPositionAfter(newNeighbor);
		} else {
			long nextRelative = getNextSibling(grandparentId);
			if (nextRelative < 0) {
				nextRelative = getNextSibling(grandparentId);
			}
			if (nextRelative >= 0) {
				insertPosition = getPositionBefore(nextRelative);
			} else {
				insertPosition = getPosition(task_id);
			}
		}
		return moveTask(task_id, newParente, newNeighbor, insertPosition, getTaskAccountId(task_id), getTaskListId(task_id));
	}
	
	public synchronized static String getPosition(long task_id) {
		Cursor c = DBHolder.rawQuery(" select t.position from task t where t._id = ? ",
				new String[] { task_id + "" });
		c.moveToFirst();
		// '' for a missing task, for example id -1.
		String task_position = c.isAfterLast() ? "" : c.getString(0);
		c.close();
		return task_position;
	}
	private synchronized static String getListFirstPosition(long list_id) {
		// Smallest position over every task in the list, children included, not only top-level
		// ones.
		Cursor c = DBHolder.rawQuery(" select min(t.position) from task t where t.list_id = ? ",
				new String[] { list_id + "" });
		c.moveToFirst();
		String task_position = c.isAfterLast() ? "" : c.getString(0);
		c.close();
		return task_position;
	}
	public synchronized static String getListLastPosition(long list_id) {
		Cursor c = DBHolder.rawQuery(" select max(t.position) from task t where t.list_id = ? ",
				new String[] { list_id + "" });
		c.moveToFirst();
		String task_position = c.isAfterLast() ? "" : c.getString(0);
		c.close();
		return task_position;
	}
	/**
	 * Siblings come from the same list and parent. Returns a position between the task and its
	 * next sibling, with '' as the upper bound when the task is last or missing.
	 */
	private synchronized static String getPositionAfter(long task_id) {
		// get sibling list and find new relative position
		Cursor c = DBHolder.rawQuery(" select t._id, t.position "
				+ " from task t "
				+ " where t.list_id = (select list_id from task where _id = ?) "
				+ " and t.parent_task_id = (select parent_task_id from task where _id = ?) "
				+ " order by t.position asc, t._id asc ", 
				new String[] { task_id + "", task_id + "" });
		String position0 = "";
		String position1 = "";
		while (c.moveToNext()) {
			long current_id = c.getLong(0);
			if (current_id == task_id) {
				position0 = c.getString(1);
				if (c.moveToNext()) position1 = c.getString(1);
				break;
			}
		}
		c.close();
		return Util.positionBetween(position0, position1);
	}
	/**
	 * With the task first among its siblings the lower bound stays ''.
	 */
	private synchronized static String getPositionBefore(long task_id) {
		// get sibling list and find new relative position
		Cursor c = DBHolder.rawQuery(" select t._id, t.position "
				+ " from task t "
				+ " where t.list_id = (select list_id from task where _id = ?) "
				+ " and t.parent_task_id = (select parent_task_id from task where _id = ?) "
				+ " order by t.position asc, t._id asc ", 
				new String[] { task_id + "", task_id + "" });
		String position0 = "";
		String position1 = "";
		while (c.moveToNext()) {
			long current_id = c.getLong(0);
			if (current_id == task_id) {
				position1 = c.getString(1);
				break;
			}
			position0 = c.getString(1);
		}
		c.close();
		// position1 is actually the target and position0 is the position before
		return Util.positionBetween(position0, position1);		
	}
	/**
	 * Top-level inserts go before the smallest position in the whole list; child inserts go before
	 * the parent's first child.
	 */
	private synchronized static String getPositionForNewTopChild(long list_id, long parent_id) {
		String newPosition;
		if (parent_id < 0) {
			// must be top-level task, get first top-level task in list
			String firstListPosition = getListFirstPosition(list_id);
			// default if list is empty
			if (Util.empty(firstListPosition)) {
				newPosition = Util.positionDefault();
			} else {
				newPosition = Util.positionBetween(null, firstListPosition);
			}				
		} else {
			// get parent's first child and insert before its position
			ArrayList<Long> tasks = getDirectChildren(parent_id);
			// default if parent childless
			if (tasks.isEmpty()) {
				newPosition = Util.positionDefault();
			} else {
				newPosition = Util.positionBetween(null, 
						getPosition(tasks.get(0).longValue()));
			}
		}
		return newPosition;
	}
	/**
	 * Top-level inserts go after the largest position in the whole list; child inserts go after
	 * the parent's last child.
	 */
	private synchronized static String getPositionForNewBottomChild(long list_id, long parent_id) {
		String newPosition;
		if (parent_id < 0) {
			// must be top-level task, get last top-level task in list
			String lastListPosition = getListLastPosition(list_id);
			// default if list is empty
			if (Util.empty(lastListPosition)) {
				newPosition = Util.positionDefault();
			} else {
				newPosition = Util.positionBetween(lastListPosition, null);
			}				
		} else {
			// get parent's last child and insert after position
			ArrayList<Long> tasks = getDirectChildren(parent_id);
			// default if insert into parent childless
			if (tasks.isEmpty()) {
				newPosition = Util.positionDefault();
			} else {
				newPosition = Util.positionBetween(
						getPosition(tasks.get(tasks.size() - 1).longValue())
						, null);
			}
		}
		return newPosition;
	}
	/**
	 * Uses the flattened tree order of the whole list, so the task just before may be the parent
	 * or the previous sibling's last descendant. -1 for the first task or an id not found in the
	 * list.
	 */
	public synchronized static long getTaskJustBefore(long task_id) {
		long just_before = -1;
		long list_id = getTaskListId(task_id);
		ArrayList<Long> tasks = getOrderedTasks(list_id);
		int index = tasks.indexOf(task_id);
		if (index > 0) {
			just_before = tasks.get(index - 1);
		}
		return just_before;
	}
	/**
	 * The task just after may be the task's first child; -1 for the last task or an id not found.
	 */
	public synchronized static long getTaskJustAfter(long task_id) {
		long just_after = -1;
		long list_id = getTaskListId(task_id);
		ArrayList<Long> tasks = getOrderedTasks(list_id);
		int index = tasks.indexOf(task_id);
		if (index >= 0 && index < tasks.size() - 1) {
			just_after = tasks.get(index + 1);
		}
		return just_after;
	}
	/**
	 * Writes the new parent and position, stamps the change time and queues a position move with
	 * the source list, destination parent and, when given, the prior sibling. Always returns true.
	 */
	private synchronized static boolean moveTask(long task_id, long new_parent, long new_sibling,
			String new_position, long account_id, long list_id) {
		DBHolder.execSQL(" update task set parent_task_id = ?, "
				+ " position = ?, "
				+ " local_change_time = strftime('%s','now') "
				+ " where _id = ? ",
				new String[] { new_parent + "", new_position + "", task_id + "" }, DBHolder.TASK);
		// export
		ActionCacheItem aci = new ActionCacheItem(ActionCacheItem.ACTION_MOVE_TASK_POS, account_id);
		aci.task_id = task_id;
		aci.source_list = list_id;
		aci.dest_parent = new_parent;
		// With no sibling (-1) prior_sibling_id is not assigned here.
		if (new_sibling > -1) {
			aci.prior_sibling_id = new_sibling;
		}
		addActionCache(aci);
		return true;
	}
	/** attempt to move task above another task.  Check to see if they're in the same list.
	 * Return new task ID after move. */
	public synchronized static long moveTaskNear(long task_to_move_id, long target_id, boolean above_target, boolean move_by_indicator, Context context) {
		// Returns the id unchanged for a move onto itself or for negative ids.
		if (task_to_move_id == target_id ||
				task_to_move_id < 0 || target_id < 0) {
			return task_to_move_id;
		}
		long new_parent_id = -1;
		long new_neighbor_id = -1;
		// In indicator mode, dropping above the target means dropping right after the task before
		// it in tree order.
		if (move_by_indicator) {
			long implied_target_id = target_id;
			if (above_target) {
				implied_target_id = getTaskJustBefore(target_id);
			}
			if (implied_target_id ==  task_to_move_id) return task_to_move_id;
			// implied target is on same parent with moving task
			// target is not on same parent with implied target, do not move inside target
			if (getTaskParentId(task_to_move_id) == getTaskParentId(implied_target_id) &&
					getTaskParentId(target_id) != implied_target_id) {
				// Example: siblings A, B, C under P, and C is dropped above B: the implied target
				// is A; C and A share P, and B's parent P is not A, so C goes under P right after
				// A.
				new_parent_id = getTaskParentId(task_to_move_id);
				new_neighbor_id = implied_target_id;
			}
		}
		// Subtree of the moving task; a target inside it stops the move, as the task would become
		// its own descendant.
		ArrayList<Long> task_to_move_descendants = getOrderedDescendants(task_to_move_id);
		// target can't be inside the subtree being moved
		if (task_to_move_descendants.contains(target_id)) {
			return task_to_move_id;
		}
		// moving list?
		long src_list_id = getTaskListId(task_to_move_id);
		long new_list_id = getTaskListId(target_id);
		HashMap<Long, Long> parent_map = new HashMap<Long, Long>();
		// Parents are recorded before any copy because deleteTask, run inside moveTaskToList,
		// lifts the old task's children one level and so changes what getTaskParentId returns
		// later.
		if (src_list_id != new_list_id) {
			// remember each descendant's parent so the tree can be rebuilt in the new list
			for (int index = 0; index < task_to_move_descendants.size(); index++) {
				long task_id = task_to_move_descendants.get(index);
				long parent_task_id = getTaskParentId(task_id);
				parent_map.put(task_id, parent_task_id);
			}
		}
		// update target to move parent if we can move inside target and there can be no parent-giving implied target
		if (new_neighbor_id == -1 && new_parent_id == -1) {
			// Above the target: same parent as the target, after its prior sibling.
			if (above_target) {
				new_parent_id = getTaskParentId(target_id);
				new_neighbor_id = getPriorSibling(target_id);
			} else {
				ArrayList<Long> targetChildren = getDirectChildren(target_id);
				// Below an expanded target that has children: the task becomes its first child.
				// Otherwise it becomes the sibling right after the target.
				if (!targetChildren.isEmpty() && isTaskExpanded(target_id)) {
					new_parent_id = target_id;
					new_neighbor_id = -1; // at top
				} else {
					new_parent_id = getTaskParentId(target_id);
					new_neighbor_id = target_id; // just below target
				}
			}
		}
		// After the neighbor when there is one; with none, above_target means the target is first
		// among its siblings, so the position goes before it; otherwise the task becomes the
		// target's first child.
		String new_position;
		// find position
		if (new_neighbor_id >= 0) {
			new_position = getPositionAfter(new_neighbor_id);
		} else if (above_target) {
			new_position = getPositionBefore(target_id);
		} else {
			// first child of target
			new_position = getPositionForNewTopChild(new_list_id, target_id);
		}
		long new_task_id = task_to_move_id;
		if (src_list_id != new_list_id) {
			// A cross-list move copies the task under a new id and deletes the original; moveTask
			// below then places the copy.
			new_task_id = moveTaskToList(task_to_move_id, new_list_id, context);
		}
		// Positions and the queued move use the target list and its account.
		moveTask(new_task_id, new_parent_id, new_neighbor_id, new_position,
				getListAccountId(new_list_id), new_list_id);
		// open target parent
		expandTask(new_parent_id);
		// Within one list descendants follow automatically through their parent ids. Across lists
		// each one is copied in tree order, so its parent's copy already exists when it is copied;
		// a parent missing from the map falls back to the moved task's new id.
		if (src_list_id != new_list_id && !task_to_move_descendants.isEmpty()) {
			HashMap<Long, Long> parent_old_new_map = new HashMap<Long, Long>();
			parent_old_new_map.put(task_to_move_id, new_task_id);
			for (int index = 0; index < task_to_move_descendants.size(); index++) {
				long task_id = task_to_move_descendants.get(index);
				// recreate each descendant under the new copy of its parent
				long parent_task_id = parent_map.get(task_id);
				long grandparent_task_id = new_task_id;
				if (parent_old_new_map.containsKey(parent_task_id)) {
					grandparent_task_id = parent_old_new_map.get(parent_task_id);
				}
				// Each copy's new id is recorded so its own children find their new parent.
				long new_subtask_id = moveTaskToList(task_id, new_list_id, grandparent_task_id, context);
				parent_old_new_map.put(task_id, new_subtask_id);
			}
		}
		return new_task_id;
	}
	/** move task to list, return new database task ID */
	public synchronized static long moveTaskToList(long task_id, long new_list_id, Context context) {
		// The copy becomes a top-level task in the new list.
		return moveTaskToList(task_id, new_list_id, -1, context);
	}
	/** move task to list with the new parent id, return new database task ID */
	public synchronized static long moveTaskToList(long task_id, long new_list_id, long new_parent_id, Context context) {
		// Copies the task row into new_list_id under a new id, queues its upload, moves its
		// reminders to the copy and deletes the original with deleteTask, which queues a server
		// delete and lifts the original's children.
		String new_position;
		if (new_parent_id < 0) {
			// Top-level copies get a fixed literal position; child copies keep the source row's
			// position, since 'position' is pasted into the select as a column name.
			new_position = "'00000000'";
		} else {
			new_position = "position";
		}
		// The copy starts with an empty server id, last_modified 0, server_order 0, the current
		// change time, expanded and not deleted; other columns are copied as they are.
		DBHolder.execSQL(" insert into task ( "
				+ " server_task_id, "
				+ " last_modified, "
				+ " parent_task_id, "
				+ " name, "
				+ " notes, "
				+ " deleted, "
				+ " list_id, "
				+ " completed, "
				+ " task_date, "
				+ " completed_date, "
				+ " local_change_time, "
				+ " server_order, "
				+ " reminder_hour, "
				+ " reminder_minute, "
				+ " repeat_days, "
				+ " server_flag, "
				+ " repeat_from_complete, "
				+ " expanded, "
				+ " position, "
				+ " repeat_days_of_week, "
				+ " repeat_rollover, "
				+ " repeat_ro_current_day, "
				+ " color "
				+ " ) select "
				+ " '', "
				+ " 0, "
				+ " ?, "
				+ " name, "
				+ " notes, "
				+ " 0, "
				+ " ?, "
				+ " completed, "
				+ " task_date, "
				+ " completed_date, "
				+ " strftime('%s','now'), "
				+ " 0, "
				+ " reminder_hour, "
				+ " reminder_minute, "
				+ " repeat_days, "
				+ " server_flag, "
				+ " repeat_from_complete, "
				+ " 1, "
				+ " " + new_position + ", "
				+ " repeat_days_of_week, "
				+ " repeat_rollover, "
				+ " repeat_ro_current_day, "
				+ " color "
				+ " from task "
				+ " where _id = ? ",
				new String[] { new_parent_id + "", new_list_id + "", task_id + "" }, DBHolder.TASK);
		// The copy's id is read back as the largest task id.
		long new_task_id = getMaxTaskId();
		// export the new copy
		ActionCacheItem aci = new ActionCacheItem((new_parent_id >= 0 ? ActionCacheItem.ACTION_INSERT_TASK : ActionCacheItem.ACTION_ADD_TASK),
				getListAccountId(new_list_id));
		aci.task_id = new_task_id;
		aci.list_id = new_list_id;
		aci.index = 0;
		aci.parent_id = (new_parent_id < 0 ? -1 : new_parent_id);
		// Reminders move to the copy right after this, before deleteTask, which would otherwise
		// cancel and delete them under the old id.
		addActionCache(aci);
		// move reminders to new task
		changeRemindersTaskId(task_id, new_task_id);
		// delete old task and add delete to action cache
		deleteTask(task_id);
		return new_task_id;
	}
	/** return first top-level task of the list, or -1 */
	public synchronized static long getTopTask(long list_id) {
		long task_id = -1;
		Cursor c = DBHolder.rawQuery(" select t._id "
				+ " from task t "
				+ " where t.list_id = ? "
				+ " and t.parent_task_id = -1 "
				+ " order by t.position asc, t._id asc ", 
				new String[] { list_id + "" });
		// moveToFirst is false on an empty cursor, leaving -1.
		if (c.moveToFirst()) {
			task_id = c.isAfterLast() ? -1 : c.getLong(0);
		}
		c.close();
		return task_id;
	}
	/** Delete all completed tasks for specified list. */
	public synchronized static void clearCompletedTasks(long listId) {
		// Tasks are deleted with multiDelete, so no per-task delete is queued and a single clear
		// action for the list follows. Children of completed tasks that are not completed
		// themselves are lifted, not deleted.
		ArrayList<Long> list = new ArrayList<Long>();
		Cursor tasks = DBHolder.rawQuery(" select t._id from task t "
				+ " where t.list_id = ? "
				+ " and t.completed >= 1 ",
				new String[] { listId + "" });
		while (tasks.moveToNext()) {
			list.add(tasks.getLong(0));
		}
		tasks.close();
		for (Long task_id : list) {
			deleteTask(task_id, true);
		}
		ActionCacheItem aci = new ActionCacheItem(ActionCacheItem.ACTION_CLEAR_LIST,
				getListAccountId(listId));
		aci.list_id = listId;
		addActionCache(aci);
	}
	/** Delete all completed tasks in database. */
	public synchronized static void clearCompletedTasks() {
		ArrayList<Long> list = new ArrayList<Long>();
		// Covers every list, deleted ones included.
		Cursor tasks = DBHolder.rawQuery(" select t._id from task t "
				+ " where t.completed >= 1 ",
				null);
		while (tasks.moveToNext()) {
			list.add(tasks.getLong(0));
		}
		tasks.close();
		for (Long task_id : list) {
			deleteTask(task_id, true);
		}
		// queue a clear for each list; the leading -1 stands for All Lists
		for (Long list_id : getAllListIds()) {
			if (list_id < 0) continue;
			ActionCacheItem aci = new ActionCacheItem(ActionCacheItem.ACTION_CLEAR_LIST,
					getListAccountId(list_id));
			aci.list_id = list_id;
			addActionCache(aci);
		}
	}
	/** Add entry to debug database with the current date and time */
	public synchronized static void addDebugMessage(String debug_message) {
		// Local time, written as year-month-day hours:minutes:seconds.
		Time curTime = new Time();
		curTime.setToNow();
		String curDateTime = curTime.format("%Y-%m-%d %H:%M:%S");
		DBHolder.execSQL(" INSERT INTO debugging (date_time, message) values (?, ?) ", 
				new String[] { curDateTime, debug_message }, DBHolder.DEBUGGING);
	}
	/** Clear all debug records */
	public synchronized static void clearDebugMessages() {
		DBHolder.execSQL(" delete from debugging ", DBHolder.DEBUGGING);
	}
	/** return description for one debug entry, concatenate date_time and message. */
	public synchronized static String getDebugDescription(long debug_id) {
		Cursor c = DBHolder.rawQuery(" select d.date_time || ' ' || d.message "
				+ " from debugging d "
				+ " where d._id = ? ",
				new String[] { debug_id + "" });
		c.moveToFirst();
		// '' for a missing entry.
		String debug_message = c.isAfterLast() ? "" : c.getString(0);
		c.close();
		return debug_message;
	}
	/** get about 10000 characters of all descriptions */
	public synchronized static String getAllDebugDescriptions() {
		// Newest entries first. The length check runs before each append, so the text can pass
		// 10000 by one entry: at 9990 characters a 50-character line still goes in, giving 10041,
		// and then the loop stops. A row that throws while being read is skipped.
		Cursor c = DBHolder.rawQuery(" select d.date_time || ' ' || d.message "
				+ " from debugging d "
				+ " order by d._id desc ",
				null);
		String description = "";
		while (c.moveToNext()) {
			if (description.length() >= 10000) break;
			try {
				description += c.getString(0) + "\n";
			} catch (Exception e) { }
		}
		c.close();
		return description;
	}

	/** Flip tasks expanded flag */
	public synchronized static void toggleTaskExpanded(long task_id) {
		// 0 becomes 1 and 1 becomes 0; a NULL stays NULL, since SQL arithmetic on NULL gives NULL.
		DBHolder.execSQL(" update task set expanded = (expanded + 1) % 2 where _id = ? ",
				new String[] { task_id + "" }, DBHolder.TASK);
	}
	
	/** Expands task. */
	public synchronized static void expandTask(long task_id) {
		// Only this task's flag changes; ancestors are left alone, see expandParents.
		DBHolder.execSQL(" update task set expanded = ? where _id = ? ",
				new String[] { "1", task_id + "" }, DBHolder.TASK);
	}
	
	/** make sure parents are expanded */
	public synchronized static void expandParents(long task_id) {
		// load parent map and collapsed tasks for the list
		Cursor c = DBHolder.rawQuery(" select _id, parent_task_id, expanded "
				+ " from task "
				+ " where list_id = ? ",
				new String[] { getTaskListId(task_id) + "" });
		// One query loads parent links and collapsed flags for the whole list, then the walk
		// upward runs in memory and only collapsed ancestors get an update. A task not in the map
		// gives parent -1, so nothing changes.
		HashMap<Long, Long> parents = new HashMap<Long, Long>();
		HashSet<Long> collapsed = new HashSet<Long>();
		while (c.moveToNext()) {
			parents.put(c.getLong(0), c.getLong(1));
			// An expanded value of 0 or less counts as collapsed.
			if (c.getInt(2) <= 0) {
				collapsed.add(c.getLong(0));
			}
		}
		c.close();
		// find parents of task
		long parent_id = parents.containsKey(task_id) ?
				parents.get(task_id) : -1;
		// cascade parent expanded flag
		while (parent_id >= 0) {
			if (collapsed.contains(parent_id)) {
				expandTask(parent_id);
			}
			parent_id = (parents.containsKey(parent_id) ?
					parents.get(parent_id) : -1);
		}
	}

	public synchronized static void collapseAllTasks(long list_id) {
		// A negative list id applies to every task in every list.
		if (list_id < 0) {
			DBHolder.execSQL(" update task set expanded = 0 ", DBHolder.TASK);
		} else {
			DBHolder.execSQL(" update task set expanded = ? "
					+ " where list_id = ? ",
					new String[] { "0", list_id + "" }, DBHolder.TASK);			
		}
	}
	public synchronized static void expandAllTasks(long list_id) {
		if (list_id < 0) {
			DBHolder.execSQL(" update task set expanded = 1 ", DBHolder.TASK);
		} else {
			DBHolder.execSQL(" update task set expanded = ? "
					+ " where list_id = ? ",
					new String[] { "1", list_id + "" }, DBHolder.TASK);			
		}
	}
	/**
	 * Queues a field update whose notes hold the task's notes plus, when ExtrasUtil encodes
	 * anything for reminders, repeat data and color, a newline and that encoding. With the
	 * sync-extras preference off the plain notes go instead. While no sync is running the entry is
	 * dropped if the task already has an update, add or insert queued.
	 */
	private synchronized static void addExtrasActionCache(long task_id) {
		String notes = getTaskNotes(task_id);
		String extras = ExtrasUtil.encodeExtras(getAllTaskReminders(task_id), 
				getRepeatData(task_id),
				getTaskColor(task_id));
		if (!Util.empty(extras)) {
			notes = (notes == null ? "" : notes) + "\n" + extras;
		}
		ActionCacheItem aci = new ActionCacheItem(ActionCacheItem.ACTION_UPDATE_TASK_FIELDS, getTaskAccountId(task_id));
		aci.task_id = task_id;
		aci.notes = notes;
		if (!UserPrefs.getSyncExtras()) {
			aci.notes = getTaskNotes(task_id);
		}
		addActionCache(aci);
	}
	public synchronized static void extrasPushAll() {
		// Picks tasks in undeleted lists that have a reminder or a positive repeat code.
		String taskSQL = " select t._id from task t, list l "
				+ " where l.deleted = 0 and t.list_id = l._id "
				+ " and ((select count(*) from reminder r where r.task_id = t._id) > 0 "
				+ " or t.repeat_days > 0) ";
		ArrayList<Long> rTaskIds = new ArrayList<Long>();
		Cursor c = DBHolder.rawQuery(taskSQL, new String[] { });
		while (c.moveToNext()) {
			rTaskIds.add(c.getLong(0));
		}
		c.close();
		for (Long task_id : rTaskIds) {
			addExtrasActionCache(task_id);
		}
	}
	
	/** collapse specified list */
	public synchronized static void collapseList(long list_id) {
		// Local only, like the other list expand and collapse setters: nothing is queued.
		DBHolder.execSQL(" update list set expanded = ? where _id = ? ", 
				new String[] { "0", list_id + "" }, DBHolder.LIST);
	}
	public synchronized static void expandList(long list_id) {
		DBHolder.execSQL(" update list set expanded = ? where _id = ? ", 
				new String[] { "1", list_id + "" }, DBHolder.LIST);		
	}

	public synchronized static void collapseAllLists() {
		DBHolder.execSQL(" update list set expanded = 0 ", DBHolder.LIST);
	}
	public synchronized static void expandAllLists() {
		DBHolder.execSQL(" update list set expanded = 1 ", DBHolder.LIST);		
	}

	/** if the task has no due date assigned, use today */
	public synchronized static boolean assertDueDateSet(long task_id) {
		boolean toggled = false;
		// A missing task and a task dated 0 both count as undated; setTaskDueDate may then add the
		// default reminder.
		if (getTaskDueDate(task_id) <= 0) {
			// if none assigned, push today's date onto task
			setTaskDueDate(task_id, Util.todayJulian());
			toggled = true;
		}
		return toggled;
	}

	/** set the last sync time for the specified list */
	public synchronized static void setListLastSyncTime(long list_id, String lastSyncTime) {
		// Stores the value as a string; nothing is queued.
		DBHolder.execSQL(" update list set last_sync_time = ? "
				+ " where _id = ? ",
				new String[] { lastSyncTime + "", list_id + "" }, DBHolder.LIST);
	}
	/** get the last sync time for the specific list if it was set */
	public synchronized static String getListLastSyncTime(long list_id) {
		Cursor r = DBHolder.rawQuery(" select l.last_sync_time "
				+ " from list l where l._id = ? ", 
				new String[] { list_id + "" });
		r.moveToFirst();
		// '' for a missing list; a NULL column comes back as null.
		String lastDate = (r.isAfterLast() ? "" : r.getString(0));
		r.close();
		return lastDate;
	}
	public synchronized static void deleteListByServerId(String server_id) {
		// Only sets the local flag; nothing is queued for the server.
		if (Util.empty(server_id)) return;
		DBHolder.execSQL(" update list set deleted = ? where server_list_id = ? ", 
				new String[] { "1", server_id }, DBHolder.LIST);
	}
	
	/** get all server list ids of not deleted lists for the specified account */
	public synchronized static ArrayList<String> getAllListServerIds(long account_id) {
		ArrayList<String> serverIds = new ArrayList<String>();
		// Deleted lists are left out; lists without a server id contribute a NULL entry.
		Cursor r =  DBHolder.rawQuery(" select l.server_list_id "
				+ " from list l where ifnull(l.deleted, 0) = 0 and l.account_id = ? ",
				new String[] { account_id + "" });
		while (r.moveToNext()) {
			serverIds.add(r.getString(0));
		}
		r.close();
		return serverIds;		
	}
	/** get all db list ids of not deleted lists for the specified account */
	public synchronized static ArrayList<Long> getListIds(long account_id) {
		ArrayList<Long> list_ids = new ArrayList<Long>();
		Cursor r =  DBHolder.rawQuery(" select l._id "
				+ " from list l where ifnull(l.deleted, 0) = 0 and l.account_id = ? ",
				new String[] { account_id + "" });
		while (r.moveToNext()) {
			list_ids.add(r.getLong(0));
		}
		r.close();
		return list_ids;		
	}
	/** get db list id from server list id */
	public synchronized static long getListDbId(String server_list_id) {
		Cursor c = DBHolder.rawQuery(" select l._id from list l where l.server_list_id = ? ", 
				new String[] { server_list_id + "" });
		c.moveToFirst();
		long db_id = c.isAfterLast() ? -1 : c.getLong(0);
		c.close();
		return db_id;
	}
	
	/** get db task id from task and list ids */
	public synchronized static long getTaskDbId(String server_task_id, long list_id) {
		// Server task ids are looked up within one list, so the same id in two lists does not
		// collide.
		Cursor c = DBHolder.rawQuery(" select t._id from task t where t.server_task_id = ? and t.list_id = ? ", 
				new String[] { server_task_id + "", list_id + "" });
		c.moveToFirst();
		long db_id = c.isAfterLast() ? -1 : c.getLong(0);
		c.close();
		return db_id;
	}
	
	/** if the list is not in the array, mark deleted */
	public synchronized static void deleteInvalidLists(long account_id, ArrayList<String> validServerListIds) {
		// get all ids not validated
		ArrayList<String> missingIds = getAllListServerIds(account_id);
		// removeAll drops each local id equal to one the server still reports, leaving the ones it
		// no longer has; each of those is then soft-deleted.
		missingIds.removeAll(validServerListIds);
		for (int index = 0; index < missingIds.size(); index++) {
			deleteListByServerId(missingIds.get(index));
		}
	}
	/** check whether list server id exists in the db or not */
	public synchronized static boolean serverListIdExists(String server_list_id) {
		Cursor c = DBHolder.rawQuery(" select count(*) from list l where l.server_list_id = ? ", 
				new String[] { server_list_id });
		c.moveToFirst();
		// count(*) gives one row, so a missing id reads as 0 and the result is false.
		int count =  (c.isAfterLast() ? 0 : c.getInt(0));
		c.close();
		return (count > 0);
	}
	public synchronized static boolean serverTaskIdExists(String server_task_id, long list_id) {
		Cursor c = DBHolder.rawQuery(" select count(*) from task t where t.server_task_id = ? "
				+ " and t.list_id = ? ", 
				new String[] { server_task_id, list_id + "" });
		c.moveToFirst();
		int count =  (c.isAfterLast() ? 0 : c.getInt(0));
		c.close();
		return (count > 0);
	}
	
	/** create a list in the specified account and move all tasks
	 *  return new list ID */
	public synchronized static long moveListToAccount(final long list_id, final long new_account_id, final Context context, final Handler tasksChangedHandler) {
		// create in new account, move tasks, delete original list
		final String list_name = getListName(list_id, "New List");
		// The new list is created and queued on the calling thread, so its id is returned before
		// any task moves.
		final long newListId = DBLocalUtils.addList(list_name, new_account_id);
		// The thread calls DBLocalUtils method by method, taking the class lock for each call, so
		// other callers can run between task moves.
		Thread t = new Thread() {
			@Override
			public void run() {
				int updateCount = 0;
				// Ids are read once, in tree order. Each task is copied with the three-argument
				// moveTaskToList, so every copy becomes a top-level task in the new list and the
				// original is deleted.
				ArrayList<Long> tasks = DBLocalUtils.getOrderedTasks(list_id);
				Iterator<Long> it = tasks.iterator();
				while (it.hasNext()) {
					DBLocalUtils.moveTaskToList(it.next(), newListId, context);
					// refresh
					updateCount++;
					// The handler gets a requery request after every 5 moved tasks and once more at
					// the end.
					if (updateCount >= 5) {
						updateCount = 0;
						tasksChangedHandler.sendEmptyMessage(DashboardActivity.REQUERY_LIST_REQUEST);
					}
					Thread.yield();
				}
				// After the last task one more requery goes out, then the original list is
				// soft-deleted, which queues its delete.
				tasksChangedHandler.sendEmptyMessage(DashboardActivity.REQUERY_LIST_REQUEST);
				DBLocalUtils.deleteList(list_id);				
			}
		};
		t.start();
		return newListId;		
	}
	
	/** tasks contain a local_change_time field they get exported to the server */
	public synchronized static int getTaskLastModified(long task_id) {
		// Seconds since the epoch as written by strftime('%s'), read as an int; -1 for a missing
		// task.
		Cursor c = DBHolder.rawQuery(" select t.local_change_time from task t where t._id = ? ",
				new String[] { task_id + "" });
		c.moveToFirst();
		int change_time = (c.isAfterLast() ? -1 : c.getInt(0));
		c.close();
		return change_time;
	}
	
	/** list tasks that have an empty name and empty notes */
	public synchronized static ArrayList<Long> getEmptyTasks() {
		// trim of NULL is NULL, so both NULL and whitespace-only values count as empty.
		Cursor c = DBHolder.rawQuery(" select t._id from task t "
				+ " where "
				+ "(trim(t.name) is null or trim(t.name) = '') "
				+ "and (trim(t.notes) is null or trim(t.notes) = '') ",
				null);
		ArrayList<Long> tasks = new ArrayList<Long>();
		while (c.moveToNext()) {
			tasks.add(c.getLong(0));
		}
		c.close();
		return tasks;
	}
	
	/** list tasks that have the same list, title, and notes. */
	public synchronized static ArrayList<Long> getDuplicateTasks() {
		// for each group of duplicates, return the latest task
		Cursor c = DBHolder.rawQuery(" select max(t._id) from task t "
				+ " group by t.list_id, t.name, t.notes "
				+ " having count(*) > 1 ",
				null);
		// One id per group, whatever its size: ids 10, 12 and 15 with the same list, name and
		// notes give only 15. SQL grouping treats NULL notes as equal to each other.
		ArrayList<Long> tasks = new ArrayList<Long>();
		while (c.moveToNext()) {
			tasks.add(c.getLong(0));
		}
		c.close();
		return tasks;
	}
	
	/** check if snoozing */
	public synchronized static boolean isReminderSnoozing(long reminder_id) {
		Cursor c = DBHolder.rawQuery(" select snoozing from reminder where _id = ? ",
				new String[] { reminder_id + "" });
		c.moveToFirst();
		// A missing reminder reads as not snoozing.
		int snoozing = (c.isAfterLast() ? 0 : c.getInt(0));
		c.close();
		return (snoozing > 0);
	}
	/** set snoozing */
	public synchronized static void setReminderSnoozing(long reminder_id, boolean snoozing) {
		// Writes 1 or 0 on one reminder; nothing is queued.
		DBHolder.execSQL(" update reminder set snoozing = ? where _id = ? ",
				new String[] { (snoozing ? "1" : "0"), reminder_id + "" },
				DBHolder.REMINDER);
	}
	/** set all task reminders to snoozing */
	public synchronized static void setRemindersAllSnoozing(long task_id, boolean snoozing) {
		// Applies the flag to every reminder of the task in one statement.
		DBHolder.execSQL(" update reminder set snoozing = ? where task_id = ? ",
				new String[] { (snoozing ? "1" : "0"), task_id + "" },
				DBHolder.REMINDER);		
	}

	/** checks whether tasks of the list have duplicate or too short positions */
	public synchronized static boolean checkTasksNeedServerPosition(long list_id) {
		// Only tasks with a non-empty server id are checked. The first query finds two or more of
		// them sharing a position and parent; the second, run only when none share, finds any
		// position shorter than the preferred minimum length. Either gives true.
		boolean needToOrder = false;
		// list_id is a long, so concatenating it into the SQL yields a plain number.
		Cursor c1 = DBHolder.rawQuery(" select count(*), position, parent_task_id "
				+ " from task "
				+ " where server_task_id is not null and length(server_task_id) > 0 "
				+ " and list_id = " + list_id
				+ " group by position, parent_task_id "
				+ " having count(*) > 1 ",
				null);
		c1.moveToFirst();
		if (!c1.isAfterLast() && c1.getInt(0) > 0) {
			needToOrder = true;
		}
		c1.close();
		if (!needToOrder) {
			Cursor c2 = DBHolder.rawQuery(" select count(*) "
					+ " from task "
					+ " where server_task_id is not null and length(server_task_id) > 0 "
					+ " and length(position) < " + UserPrefs.getShortestPosition()
					+ "  and list_id = " + list_id,
					null);
			c2.moveToFirst();
			if (!c2.isAfterLast() && c2.getInt(0) > 0) {
				needToOrder = true;
			}
			c2.close();
		}
		return needToOrder;
	}

	/** deletes tasks whose positions are shorter than expected.
	 * Use list_id < 0 to clean up all badly positioned tasks regardless of list. */
	public synchronized static void cleanupTasksWithoutPosition(long list_id) {
		// Uses the same short-position test as checkTasksNeedServerPosition; each match is removed
		// with deleteTask, which queues a server delete and lifts its children.
		Cursor c = DBHolder.rawQuery(" select _id "
				+ " from task "
				+ " where server_task_id is not null and length(server_task_id) > 0 "
				+ " and length(position) < " + UserPrefs.getShortestPosition() + " "
				+ (list_id >= 0 ? " and list_id = " + list_id : ""),
				null);
		ArrayList<Long> tasks = new ArrayList<Long>();
		while (c.moveToNext()) {
			tasks.add(c.getLong(0));
		}
		c.close();
		Iterator<Long> it = tasks.iterator();
		while (it.hasNext()) {
			long task_id = it.next();
			deleteTask(task_id);
		}
		if (tasks.size() > 0) {
			Dbg.log("DBLocalUtils", "Cleaned up " + tasks.size() + " tasks missing positions in list " + list_id);
		}
	}
	
	/** get total repeats */
	public synchronized static int countRepeats() {
		// NULL repeat_days counts as not repeating.
		Cursor c = DBHolder.rawQuery(" select count(*) "
				+ " from task "
				+ " where ifnull(repeat_days, 0) > 0 ", null);
		c.moveToFirst();
		int count = (!c.isAfterLast() ? c.getInt(0) : 0);
		c.close();
		return count;
	}
	/** update all repeats for specified repeat data */
	public synchronized static void updateAllRepeats(boolean rollover_enabled,
			boolean rollover_today_enabled) {
		// Applies both flags to every repeating task at once; nothing is queued and change times
		// are left as they were.
		DBHolder.execSQL(" update task set "
				+ "repeat_rollover = ?, "
				+ "repeat_ro_current_day = ? "
				+ "where ifnull(repeat_days, 0) > 0 ", 
				new String[] { rollover_enabled ? "1" : "0",
					rollover_today_enabled ? "1" : "0"}, DBHolder.TASK);
	}
	
	//-----------------------------------------
	/** get color for specified task or 0 if using default */
	public synchronized static int getTaskColor(long task_id) {
		Cursor c = DBHolder.rawQuery(" select t.color "
				+ " from task t where t._id = ? ", 
				new String[] { task_id + "" });
		c.moveToFirst();
		// 0 for a missing task.
		int color = (!c.isAfterLast() ? c.getInt(0) : 0);
		c.close();
		return color;
	}
	/** set color for task */
	public synchronized static void setTaskColor(long task_id, int color) {
		// Color is part of the encoded extras, but this setter only writes the column and queues
		// nothing; the next extras update for the task reads the new value.
		DBHolder.execSQL(" update task set color = ? where _id = ? ",
				new String[] { color + "", task_id + "" },
				DBHolder.TASK);
	}
	
}
