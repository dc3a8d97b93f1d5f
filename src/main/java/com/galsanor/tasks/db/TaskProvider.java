/*
 * Serves read-only queries over the tasks database. query picks the list reader or the task reader
 * from the URI path. Each reader queries its SQLite table and copies every row into an in-memory
 * MatrixCursor shaped by the caller's projection. Projection names are resolved through the static
 * TASK_COLUMNS and LIST_COLUMNS maps, which are filled on the first query; they map aliases to
 * stored columns and decide how each value is read. The task reader also computes two columns that
 * are not stored, an indent depth and a reminder timestamp, and notifyChange lets other code alert
 * observers of CONTENT_URI.
 */
package com.galsanor.tasks.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.Time;

import com.galsanor.tasks.Util;

import java.util.HashMap;
import java.util.Locale;

public class TaskProvider extends ContentProvider {
	/**
	 * Maps each projection name a task query understands, aliases included, to its stored column
	 * and read type; it stays empty until initColumnInfo runs.
	 */
	private static final HashMap<String,DBColumnInfo> TASK_COLUMNS = new HashMap<String,DBColumnInfo>();
	private static final HashMap<String,DBColumnInfo> LIST_COLUMNS = new HashMap<String,DBColumnInfo>();
	/**
	 * Used when a task query passes a null or empty projection, so the computed indent and
	 * reminder columns come back only when a caller names them.
	 */
	public static final String[] DEFAULT_TASK_PROJECTION = new String[] {
		"_id", 
		"name", 
		"task_date",
		"completed",
		"list_id",
		"parent_task_id"
	};
	/**
	 * Alerts observers registered on the provider's base URI; the null observer argument means no
	 * observer is skipped.
	 */
	public static void notifyChange(Context ctx) {
		ctx.getContentResolver().notifyChange(CONTENT_URI, null);
	}

	// maps projection column names (including aliases) to table columns and their value types
	private static void initColumnInfo() {
		TASK_COLUMNS.put("_id", new DBColumnInfo("_id", DBColumnInfo.TYPE_INTEGER));
		// "id" and "parent_id" are aliases that point at the same stored column as "_id" and
		// "parent_task_id", so a projection may use either name.
		TASK_COLUMNS.put("id", new DBColumnInfo("_id", DBColumnInfo.TYPE_INTEGER));
		TASK_COLUMNS.put("name", new DBColumnInfo("name", DBColumnInfo.TYPE_TEXT));
		// The date type marks columns holding Julian day numbers, which the readers turn into
		// epoch milliseconds.
		TASK_COLUMNS.put("task_date", new DBColumnInfo("task_date", DBColumnInfo.TYPE_DATE));
		TASK_COLUMNS.put("completed", new DBColumnInfo("completed", DBColumnInfo.TYPE_INTEGER));
		TASK_COLUMNS.put("list_id", new DBColumnInfo("list_id", DBColumnInfo.TYPE_INTEGER));
		TASK_COLUMNS.put("parent_task_id", new DBColumnInfo("parent_task_id", DBColumnInfo.TYPE_INTEGER));
		TASK_COLUMNS.put("parent_id", new DBColumnInfo("parent_task_id", DBColumnInfo.TYPE_INTEGER));
		TASK_COLUMNS.put("reminder_hour", new DBColumnInfo("reminder_hour", DBColumnInfo.TYPE_INTEGER));
		TASK_COLUMNS.put("reminder_minute", new DBColumnInfo("reminder_minute", DBColumnInfo.TYPE_INTEGER));
		
		// Lists have the same alias scheme; any other name in a list projection comes back as
		// null.
		LIST_COLUMNS.put("_id", new DBColumnInfo("_id", DBColumnInfo.TYPE_INTEGER));
		LIST_COLUMNS.put("id", new DBColumnInfo("_id", DBColumnInfo.TYPE_INTEGER));
		LIST_COLUMNS.put("name", new DBColumnInfo("name", DBColumnInfo.TYPE_TEXT));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports the same directory MIME type, including URIs that end in a single row
		// id.
		return "vnd.android.cursor.dir/vnd.galsanor.tasks";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// No database is opened here; each query builds, uses and closes its own helper.
		return true;
	}

	private Cursor queryTasks(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Both maps are filled inside this lock, so concurrent first queries cannot run
		// initColumnInfo together.
		synchronized (TASK_COLUMNS) {
			if (TASK_COLUMNS.size() <= 0)
				initColumnInfo();
		}
		if (projection == null || projection.length <= 0) {
			projection = DEFAULT_TASK_PROJECTION;
		}

		TasksDBHelper dbHelper = new TasksDBHelper(getContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// The always-true "_id is not null" lets a caller's selection be appended after " and "
		// without handling an empty where clause separately.
		String where = " _id is not null " + 
				(Util.empty(selection) ? "" : " and " + selection);

		// undated tasks last, then by date, list name, position
		String ordering = (Util.empty(sortOrder) ? "" : sortOrder + ", ") +
				(" (case when task_date <= 0 then 1 else 0 end) asc, " +
						"task_date asc, " + 
						" (select name from list where list._id = task.list_id) collate nocase asc, " + 
						" position asc, " + 
						"server_order asc, " + 
						"name collate nocase asc, " +
						"_id asc ");

		// Passing null for the columns reads every task column, so any mapped or computed
		// projection name can be served from c.
		Cursor c = db.query("task", null, where, selectionArgs, "", "", ordering);

		// Values are copied into a MatrixCursor so the query cursor, database and helper can all
		// be closed before the result is returned.
		MatrixCursor result = new MatrixCursor(projection);
		// Holds the indent of each task id already emitted in this result; a child's indent
		// depends on its parent appearing earlier in the ordering.
		HashMap<Long, Integer> taskIndent = new HashMap<Long, Integer>();

		while (c.moveToNext()) {
			Object[] rowValues = new Object[projection.length];

			for (int i=0; i < projection.length; i++) {
				String prjColName = projection[i];

				// A name that is neither mapped nor one of the computed names leaves its slot
				// null.
				if (TASK_COLUMNS.containsKey(prjColName)) {
					DBColumnInfo columnInfo = TASK_COLUMNS.get(prjColName);

					if (columnInfo.type == DBColumnInfo.TYPE_INTEGER) {
						rowValues[i] = c.getInt(c.getColumnIndex(columnInfo.name));
					} else if (columnInfo.type == DBColumnInfo.TYPE_TEXT) {
						rowValues[i] = c.getString(c.getColumnIndex(columnInfo.name));
					} else if (columnInfo.type == DBColumnInfo.TYPE_DATE) {
						// task_date holds a Julian day number, and 0 or less means the task has no
						// date.
						Integer julianDate = c.getInt(c.getColumnIndex(columnInfo.name));
						Time time = new Time();
						time.setJulianDay(julianDate);
						time.normalize(false);
						Long date_millis = time.toMillis(false);
						date_millis = julianDate > 0 ? date_millis : 0; 
						rowValues[i] = date_millis;						
					}
				} else if (Util.equalNoCase(prjColName, "indent")) {
					Long parentId = c.getLong(c.getColumnIndex("parent_task_id"));
					Long taskId = c.getLong(c.getColumnIndex("_id"));
					int indent = 0;
					
					// For example, a top-level task gets 0, its child listed after it gets 0 + 1 =
					// 1, and a grandchild gets 2. If the parent has not appeared earlier in this
					// result, parentIndent stays -1 and the child gets 0, like a top-level task.
					if (parentId > 0) {
						int parentIndent = -1;
						
						if (taskIndent.containsKey(parentId)) {
							parentIndent = taskIndent.get(parentId);
						}
						indent = parentIndent + 1;
					}
					
					// Recording this task's indent lets children that come later in the result
					// build on it.
					taskIndent.put(taskId, indent);
					rowValues[i] = indent;
				} else if (Util.equalNoCase(prjColName, "reminder")) {
					int dueDateJulian = c.getInt(c.getColumnIndex("task_date"));
					int remHour = c.getInt(c.getColumnIndex("reminder_hour"));
					int remMinute = c.getInt(c.getColumnIndex("reminder_minute"));
					
					long remTime = 0;
					// A reminder time is produced only when the task has a date and both reminder
					// fields are non-negative; the upgrade code stores -1 for tasks without a
					// reminder, so those rows get 0.
					if (dueDateJulian > 0 && remHour >= 0 && remMinute >= 0) {
						remTime = Util.timeToMillis(dueDateJulian, remHour, remMinute);
					}
					rowValues[i] = remTime;
				}
			}
			result.addRow(rowValues);
		}

		// Closing here is possible because the MatrixCursor already holds its own copy of every
		// value.
		c.close();
		db.close();
		dbHelper.close();

		return result;
	}
	
	/**
	 * Builds list results the same way queryTasks builds task results, reading the list table
	 * through LIST_COLUMNS.
	 */
	private Cursor queryLists(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Takes the same lock as queryTasks because initColumnInfo fills both maps in one call.
		synchronized (TASK_COLUMNS) {
			if (LIST_COLUMNS.size() <= 0)
				initColumnInfo();
		}
		if (projection == null || projection.length <= 0) {
			projection = new String[] { "_id", "name" };
		}

		TasksDBHelper dbHelper = new TasksDBHelper(getContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Deleted lists are hidden unless the caller's selection mentions "deleted", in which case
		// the caller controls that filter; for example, the selection "deleted = 1" returns only
		// deleted lists.
		boolean addDeleted = true;
		if (selection != null && selection.contains("deleted")) {
			addDeleted = false;
		}
		
		String where = 
			(" _id is not null " + 
			(addDeleted ? " and deleted = 0 " : "") +
			(Util.empty(selection) ? "" : " and " + selection));

		// The caller's sort order comes first; list name (ignoring case) and then id break ties.
		String ordering = (Util.empty(sortOrder) ? "" : sortOrder + ", ") +
				(	" name collate nocase asc, " +
					"_id asc ");

		Cursor c = db.query("list", null, where, selectionArgs, "", "", ordering);

		MatrixCursor result = new MatrixCursor(projection);

		while (c.moveToNext()) {
			Object[] rowValues = new Object[projection.length];

			for (int i=0; i < projection.length; i++) {
				String prjColName = projection[i];

				if (LIST_COLUMNS.containsKey(prjColName)) {
					DBColumnInfo columnInfo = LIST_COLUMNS.get(prjColName);

					if (columnInfo.type == DBColumnInfo.TYPE_INTEGER) {
						rowValues[i] = c.getInt(c.getColumnIndex(columnInfo.name));
					} else if (columnInfo.type == DBColumnInfo.TYPE_TEXT) {
						rowValues[i] = c.getString(c.getColumnIndex(columnInfo.name));
					} else if (columnInfo.type == DBColumnInfo.TYPE_DATE) {
						Integer julianDate = c.getInt(c.getColumnIndex(columnInfo.name));
						Time time = new Time();
						time.setJulianDay(julianDate);
						time.normalize(false);
						Long date_millis = time.toMillis(false);
						date_millis = julianDate > 0 ? date_millis : 0; 
						rowValues[i] = date_millis;						
					}
				} 
			}
			result.addRow(rowValues);
		}

		c.close();
		db.close();
		dbHelper.close();

		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		
		// an id in the uri path selects a single row
		if (Util.empty(selection) && uri.getPathSegments().size() >= 2) {
			selection = " _id = ? ";
			selectionArgs = new String[] {uri.getLastPathSegment()};
		}
		
		// Any path containing "lists", in any letter case, goes to the list reader; every other
		// path, including the bare authority, reads tasks.
		if (path != null && path.toLowerCase(Locale.US).contains("lists")) {
			return queryLists(uri, projection, selection, selectionArgs, sortOrder);
		} else {
			return queryTasks(uri, projection, selection, selectionArgs, sortOrder);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Pairs a stored column name with a read type that picks which cursor getter and conversion
	 * the readers use.
	 */
	private static class DBColumnInfo {
		private static final int TYPE_INTEGER = 1;
		private static final int TYPE_TEXT = 2;
		private static final int TYPE_DATE = 3;
		
		String name;
		int type;
		
		private DBColumnInfo(String name, int type) {
			this.name = name;
			this.type = type;
		}
	}

    /**
     * Base URI that notifyChange signals.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.galsanor.tasks.taskprovider");
}
