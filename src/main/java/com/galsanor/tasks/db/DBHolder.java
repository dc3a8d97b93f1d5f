/*
 * Shares one TasksDBHelper across callers by counting initialize calls against closeDB calls, and
 * serializes statement execution per table. Callers pair each initialize with a closeDB, and the
 * helper is closed only when the count returns to zero. execSQL picks a lock object from the table
 * code, so writes to one table run one at a time without blocking writes to other tables. rawQuery
 * reads without locking.
 */
package com.galsanor.tasks.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

public class DBHolder {
	private static TasksDBHelper dbHelper = null;
	/**
	 * Number of initialize calls not yet matched by closeDB.
	 */
	private static int initCount = 0;

	public static final int ACCOUNT = 1;
	public static final int LIST = 2;
	public static final int TASK = 3;
	public static final int ACTION_CACHE = 4;
	public static final int DELETED_TASK = 5;
	public static final int DEBUGGING = 6;
	public static final int REMINDER = 7;

	private static final Integer SEM_ACCOUNT = 1;
	private static final Integer SEM_LIST = 2;
	private static final Integer SEM_TASK = 3;
	private static final Integer SEM_ACTION_CACHE = 4;
	private static final Integer SEM_DELETED_TASK = 5;
	private static final Integer SEM_DEBUGGING = 6;
	private static final Integer SEM_REMINDER = 7;

	public static synchronized void initialize(Context context) {
		if (dbHelper == null)
			dbHelper = new TasksDBHelper(context);
		initCount++;
	}

	public static Context getContext() {
		return (dbHelper == null) ? null : dbHelper.context;
	}

	/**
	 * Requires a prior initialize so that dbHelper is set.
	 */
	private static SQLiteDatabase getDB() {
		return dbHelper.getWritableDatabase();
	}
	
	public static String getDbPath() {
		return getDB().getPath();
	}

	public static synchronized void closeDB() {
		initCount--;
		// Extra closeDB calls clamp the count at zero instead of letting it go negative.
		if (initCount <= 0) {
			initCount = 0;
			int maxTryTimes = 2;
			int tryCount = 0;
			boolean success = false;
			// Makes at most two close attempts, pausing 3000 ms after each failure; if both fail,
			// dbHelper is kept and the count stays zero.
			while (tryCount < maxTryTimes && !success) {
				tryCount++;
				try {
					dbHelper.close();
					dbHelper = null;
					success = true;
				} catch (Exception ex) {
				}
				if(!success)
					SystemClock.sleep(3000);
			}
		}
		// Whenever no helper exists the count is zero, so the next initialize starts counting from
		// one.
		if (dbHelper == null)
			initCount = 0;
	}


	/**
	 * Table codes are the constants above; any other value falls to the default branch and locks
	 * on the helper itself.
	 */
	public static void execSQL(String sql, int table) {
		switch (table) {
		case ACCOUNT:
			synchronized (SEM_ACCOUNT) {
				getDB().execSQL(sql);
			}
			break;
		case TASK:
			synchronized (SEM_TASK) {
				getDB().execSQL(sql);
			}
			break;
		case LIST:
			synchronized (SEM_LIST) {
				getDB().execSQL(sql);
			}
			break;
		case ACTION_CACHE:
			synchronized (SEM_ACTION_CACHE) {
				getDB().execSQL(sql);
			}
			break;
		case DELETED_TASK:
			synchronized (SEM_DELETED_TASK) {
				getDB().execSQL(sql);
			}
			break;
		case DEBUGGING:
			synchronized (SEM_DEBUGGING) {
				getDB().execSQL(sql);
			}
			break;
		case REMINDER:
			synchronized (SEM_REMINDER) {
				getDB().execSQL(sql);
			}
			break;
		default:
			synchronized (dbHelper) {
				getDB().execSQL(sql);
			}
			break;
		}
	}

	public static void execSQL(String sql, Object[] bindArgs, int table) {
		switch (table) {
		case ACCOUNT:
			synchronized (SEM_ACCOUNT) {
				getDB().execSQL(sql, bindArgs);
			}
			break;
		case TASK:
			synchronized (SEM_TASK) {
				getDB().execSQL(sql, bindArgs);
			}
			break;
		case LIST:
			synchronized (SEM_LIST) {
				getDB().execSQL(sql, bindArgs);
			}
			break;
		case ACTION_CACHE:
			synchronized (SEM_ACTION_CACHE) {
				getDB().execSQL(sql, bindArgs);
			}
			break;
		case DELETED_TASK:
			synchronized (SEM_DELETED_TASK) {
				getDB().execSQL(sql, bindArgs);
			}
			break;
		case DEBUGGING:
			synchronized (SEM_DEBUGGING) {
				getDB().execSQL(sql, bindArgs);
			}
			break;
		case REMINDER:
			synchronized (SEM_REMINDER) {
				getDB().execSQL(sql, bindArgs);
			}
			break;
		default:
			synchronized (dbHelper) {
				getDB().execSQL(sql, bindArgs);
			}
			break;
		}
	}

	/**
	 * Takes no lock; the returned cursor belongs to the caller, who must close it.
	 */
	public static Cursor rawQuery(String sql, String[] selectionArgs) {
		return getDB().rawQuery(sql, selectionArgs);
	}
}
