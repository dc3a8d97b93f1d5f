/*
 * Creates and migrates the app's SQLite schema. onCreate builds all seven tables at the latest
 * layout for a new database. onUpgrade runs every block whose version threshold is above the
 * stored version, top to bottom, so a database several versions behind runs each missing step in
 * order. The steps add columns and fill them with defaults, or move rows between tables, and the
 * context field lets onUpgrade record in shared preferences that a migration happened. A new
 * column therefore needs both an entry in onCreate and a gated step in onUpgrade.
 */
package com.galsanor.tasks.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galsanor.tasks.Dbg;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;

import java.util.ArrayList;
import java.util.Locale;

public class TasksDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "TINJA_TASKS";
	/**
	 * SQLiteOpenHelper compares this with the stored version and calls onUpgrade when the stored
	 * one is lower; raising it requires a matching "oldVersion < N" block.
	 */
	private static final int DB_VERSION = 24;
	/**
	 * Kept so onUpgrade can reach shared preferences.
	 */
	public Context context;

	public TasksDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet, so it creates the final schema
		// directly and no upgrade blocks run for a new install.
		db.execSQL(" CREATE TABLE account (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				" email TEXT UNIQUE, " +
				" domain TEXT, " + 
				" color TEXT, " + 
				" automatic INTEGER, " +
				" last_sync_time TEXT" + 
		") ");

		db.execSQL(" CREATE TABLE list (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				" server_list_id TEXT, " + 
				" last_modified INTEGER, " + 
				" name TEXT, " + 
				" account_id INTEGER, " +				
				" deleted INTEGER, " + 				
				" server_flag INTEGER, " + 				
				" calendar_push INTEGER, " + 				
				" expanded INTEGER, " + 
				" push_gcal INTEGER, " + 
				" last_sync_time TEXT " + 
		") ");

		// position is TEXT, so its values are zero-padded (see step 20) to make text order match
		// numeric order; reminder_hour and reminder_minute use -1 for no reminder.
		db.execSQL(" CREATE TABLE task (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				" server_task_id TEXT, " + 
				" last_modified INTEGER, " + 
				" parent_task_id INTEGER, " + 
				" name TEXT, " +				
				" notes TEXT, " + 				
				" deleted INTEGER, " + 				
				" list_id INTEGER, " + 				
				" completed INTEGER, " + 			
				" task_date INTEGER, " + 			
				" completed_date INTEGER, " + 
				" local_change_time REAL, " + 
				" server_order REAL, " + 
				" reminder_hour INTEGER, " +
				" reminder_minute INTEGER, " + 
				" repeat_days INTEGER, " + 
				" server_flag INTEGER, " + 
				" repeat_from_complete INTEGER, " + 				
				" expanded INTEGER, " + 				
				" position TEXT, " + 				
				" repeat_days_of_week INTEGER, " + 				
				" repeat_rollover INTEGER, " + 				
				" repeat_ro_current_day INTEGER, " + 
				"color INTEGER " + 			
		") ");
		
		db.execSQL(" CREATE TABLE reminder (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				" task_id INTEGER, " + 
				"due_date_offset INTEGER, " + 
				" hour INTEGER, " +
				" minute INTEGER, " +
				" snoozing INTEGER, " + 
				" customized_notification INTEGER, " + 
				" cn_auto_snooze INTEGER, " + 
				" cn_snooze_minutes INTEGER, " + 
				" cn_use_ringtone INTEGER, " + 
				" cn_ringtone_path TEXT, " + 
				" cn_vibrate INTEGER, " + 
				" cn_led INTEGER " + 
		") ");

		// Holds copies of removed tasks; task_db_id keeps the task's original _id because this
		// table assigns its own.
		db.execSQL(" CREATE TABLE deleted_task (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				" task_db_id INTEGER, " + 
				" server_task_id TEXT, " + 
				" name TEXT, " +				
				" notes TEXT, " + 				
				" list_id INTEGER, " + 				
				" completed INTEGER, " + 			
				" task_date INTEGER, " + 			
				" completed_date INTEGER, " + 
				" local_change_time REAL, " + 
				" reminder_hour INTEGER, " +
				" reminder_minute INTEGER, " + 
				" repeat_days INTEGER, " + 
				" repeat_from_complete INTEGER, " +
				" color INTEGER " +
		") ");
		
		db.execSQL(" CREATE TABLE action_cache (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				" account_id INTEGER, " + 
				" action_type INTEGER, " + 
				" list_id INTEGER, " + 
				" action_index INTEGER, " + 
				" parent_id INTEGER, " + 
				" dest_parent_type TEXT, " + 
				" prior_sibling_id INTEGER, " + 
				" current_list_id INTEGER, " + 
				" source_list INTEGER, " + 
				" dest_parent INTEGER, " +
				" task_date TEXT, " + 			
				" dest_list INTEGER, " + 
				" notes TEXT, " + 
				" name TEXT, " + 								
				" task_id INTEGER, " + 
				" cache_order INTEGER, " + 
				" attempts INTEGER" + 
		") ");
		
		db.execSQL(" CREATE TABLE debugging (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				" date_time TEXT, " +				
				" message TEXT" +
		") ");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Records in preferences that an upgrade happened and from which version, so other
			// code can react after the migration.
			if (oldVersion < 24) {
				SharedPreferences prefs = UserPrefs.getSharedPrefs(context);
				prefs.edit().putBoolean("database_updated", true).commit();
				prefs.edit().putInt("database_old_version", oldVersion).commit();
			}
			
			// Each block's test means the stored version predates that change. The blocks are
			// cumulative, so a version-1 database runs them all in sequence.
			if (oldVersion < 2) {
				// ALTER TABLE ADD leaves existing rows null, so each added column is followed by
				// an update that gives every row a default.
				db.execSQL(" alter table account add " + 
						"automatic INTEGER ");
				db.execSQL(" update account set " + 
						"automatic = 0 ");
			}
			
			if (oldVersion < 3) {
				db.execSQL(" CREATE TABLE debugging (" + 
						"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
						" date_time TEXT, " +				
						"message TEXT" +
				") ");				
			}
			
			if (oldVersion < 4) {
				db.execSQL(" alter table task add " + 
						"reminder_hour INTEGER ");
				// -1 marks no reminder; queryTasks and step 18 both test for values >= 0, so
				// existing tasks start without one.
				db.execSQL(" update task set " + 
						"reminder_hour = -1 ");

				db.execSQL(" alter table task add " + 
						"reminder_minute INTEGER ");
				db.execSQL(" update task set " + 
						"reminder_minute = -1 ");
			}
			
			if (oldVersion < 5) {
				db.execSQL(" alter table task add " + 
						"repeat_days INTEGER ");
				db.execSQL(" update task set " + 
						"repeat_days = -1 ");
			}
			
			if (oldVersion < 6) {
				db.execSQL(" alter table list add " + 
						"server_flag INTEGER ");
				db.execSQL(" update list set " + 
						"server_flag = 1 ");
				
				db.execSQL(" alter table task add " + 
						"server_flag INTEGER ");
				db.execSQL(" update task set " + 
						"server_flag = 1 ");
			}
			
			if (oldVersion < 7) {
				db.execSQL(" alter table task add " + 
						"repeat_from_complete INTEGER ");
				db.execSQL(" update task set " + 
						"repeat_from_complete = 0 ");
			}
			
			if (oldVersion < 8) {
				db.execSQL(" alter table list add " + 
						"calendar_push INTEGER ");
				db.execSQL(" update list set " + 
						"calendar_push = 0 ");

				db.execSQL(" alter table task add " + 
						"expanded INTEGER ");
				db.execSQL(" update task set " + 
						"expanded = 1 ");				
			}
			
			if (oldVersion < 10) {
				db.execSQL(" alter table list add " + 
						"expanded INTEGER ");
				db.execSQL(" update list set " + 
						"expanded = 1 ");				
			}
			
			if (oldVersion < 11) {
				// Replaces only null values, so lists that already hold an explicit expanded value
				// keep it.
				db.execSQL(" update list set " + 
						"expanded = 1 where " +
						"expanded is null ");				
			}
			
			if (oldVersion < 12) {
				db.execSQL(" alter table account add " + 
						"last_sync_time TEXT ");
				db.execSQL(" update account set " + 
						"last_sync_time = '' ");
				
				db.execSQL(" alter table list add " + 
						"server_list_id TEXT ");
				db.execSQL(" update list set " + 
						"server_list_id = '' ");

				db.execSQL(" alter table task add " + 
						"server_task_id TEXT ");
				db.execSQL(" update task set " + 
						"server_task_id = '' ");
			}
			
			if (oldVersion < 13) {
				db.execSQL(" update task set " + 
						"local_change_time = 0 ");
			}
			
			if (oldVersion < 14) {
				db.execSQL(" alter table action_cache add " + 
						"cache_order INTEGER ");
				db.execSQL(" update action_cache set " + 
						"cache_order = 0 ");
			}
			
			if (oldVersion < 15) {
				db.execSQL(" alter table action_cache add " + 
						"attempts INTEGER ");
				db.execSQL(" update action_cache set " + 
						"attempts = 5 ");
			}
			
			if (oldVersion < 17) {
				// Rebuilds deleted_task, copies every task flagged deleted = 1 into it, then
				// removes those tasks from task; the insert must run before the delete or those
				// rows would be lost. The rebuilt table has no color column until step 22 adds it.
				db.execSQL(" drop table if exists deleted_task ");
				db.execSQL(" CREATE TABLE deleted_task (" + 
						"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
						" task_db_id INTEGER, " + 
						"server_task_id TEXT, " + 
						"name TEXT, " +				
						" notes TEXT, " + 				
						"list_id INTEGER, " + 				
						"completed INTEGER, " + 			
						"task_date INTEGER, " + 			
						" completed_date INTEGER, " + 
						"local_change_time REAL, " + 
						"reminder_hour INTEGER, " +
						" reminder_minute INTEGER, " + 
						"repeat_days INTEGER, " + 
						"repeat_from_complete INTEGER " + 
				") ");
				
				// The task's _id goes into task_db_id so the copy can still be matched to its
				// original row.
				db.execSQL(" INSERT into deleted_task" + 
						" (task_db_id, " +
						"server_task_id, " +
						" name, " +
						"notes, " +
						"list_id, " +
						" completed, " +
						"task_date, " +
						"completed_date, " +
						" local_change_time, " +
						"reminder_hour, " +
						"reminder_minute, " +
						" repeat_days, " +
						"repeat_from_complete) " + 
						" select " +
						"_id, " +
						"server_task_id, " +
						"name, " +
						"notes, " +
						"list_id, " +
						"completed, " +
						"task_date, " +
						"completed_date, " +
						" local_change_time, " +
						"reminder_hour, " +
						"reminder_minute, " +
						"repeat_days, " +
						"repeat_from_complete " +
						" from task" + 
						" where " + 
						"deleted is not null and " +
						"deleted = 1 ");
				
				db.execSQL(" DELETE from task" + 
						" where " + 
						"deleted is not null and " +
						"deleted = 1 ");
			}
			
			if (oldVersion < 18) {
				// Only non-deleted tasks whose reminder hour and minute are both >= 0 get a
				// reminder row; the reminder columns on task are left in place.
				db.execSQL(" CREATE TABLE reminder (" + 
						"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
						" task_id INTEGER, " + 
						"due_date_offset INTEGER, " + 
						" hour INTEGER, " +
						" minute INTEGER, " +
						" snoozing INTEGER, " + 
						" customized_notification INTEGER, " + 
						" cn_auto_snooze INTEGER, " + 
						" cn_snooze_minutes INTEGER, " + 
						" cn_use_ringtone INTEGER, " + 
						" cn_ringtone_path TEXT, " + 
						" cn_vibrate INTEGER, " + 
						" cn_led INTEGER " + 
				") ");
				
				// move existing task reminders into the reminder table
				db.execSQL(" INSERT into reminder ( " +
						"task_id, " +
						"due_date_offset, " + 
						" hour, " +
						"minute, " +
						"snoozing, " +
						"customized_notification, " +
						" cn_auto_snooze, " +
						"cn_snooze_minutes, " +
						"cn_use_ringtone, " +
						" cn_ringtone_path, " +
						"cn_vibrate, " +
						"cn_led" + 
						" ) " +
						" select " +
						"_id, " +
						"0, " +
						" reminder_hour, " +
						"reminder_minute, " +
						"0, " + // snoozing
						"0, " + // generic notification
						" -1, " + // auto snooze
						"-1, " + // snooze minutes
						"-1, " + // use ring tone
						" '', " + // ring tone path
						"-1, " + // vibrate
						"-1 " +  // led					
						" from task" + 
						" where " + 
						"ifnull(deleted, 0) = 0 " + 
						" and reminder_hour >= 0" +
						" and reminder_minute >= 0 " 
						);
			}
			
			if (oldVersion < 19) {
				db.execSQL(" alter table task add " + 
						"position TEXT ");
				// Gives every task a placeholder position; step 20 then renumbers the tasks in
				// non-deleted lists.
				db.execSQL(" update task set " + 
						"position = '0' ");
			}
			
			if (oldVersion < 20) {
				// Positions are assigned per list in server_order order; for example, three tasks
				// become "00000000", "00000001" and "00000002". The eight-digit padding keeps text
				// order the same as numeric order.
				ArrayList<Long> lists = new ArrayList<Long>();
				// compute default ordering
				// load all list ids
				Cursor listCursor = db.rawQuery(" select l._id" +
						" from list l" + 
						" where ifnull(l.deleted, 0) = 0 ", null);
				// All list ids are read and the cursor is closed before any update runs, so no
				// cursor stays open across the writes.
				while (listCursor.moveToNext()) {
					lists.add(listCursor.getLong(0));
				}
				listCursor.close();
				
				// Tasks in deleted lists are not renumbered here.
				for (Long listId : lists) {
					ArrayList<Long> tasks = new ArrayList<Long>();
					
					// load tasks for a list
					Cursor taskCursor = db.rawQuery(" select _id" +
							" from task" + 
							" where list_id = ? " +
							"order by server_order ", 
							new String[] {"" + listId});
					while (taskCursor.moveToNext()) {
						tasks.add(taskCursor.getLong(0));
					}
					taskCursor.close();
					
					for (int i=0; i < tasks.size(); i++) {
						String position = String.format(Locale.US, "%08d", i);
						db.execSQL(" update task" + 
								" set position = ? " +
								" where _id = ? ", 
								new String[] {position, "" + tasks.get(i)});
					}
				}			
				
				// set the accounts' sync time to 1 ms after the epoch
				db.execSQL(" update account" + 
						" set last_sync_time = ? ", 
						new String[] {Util.millisToRFC3339(1)});
			}
			
			if (oldVersion < 21) {
				db.execSQL(" alter table task add " + 
						"repeat_days_of_week INTEGER ");
				db.execSQL(" update task set " + 
						"repeat_days_of_week = 127 ");
				
				db.execSQL(" alter table task add " + 
						"repeat_rollover INTEGER ");
				db.execSQL(" update task set " + 
						"repeat_rollover = 0 ");
				
				db.execSQL(" alter table task add " + 
						"repeat_ro_current_day INTEGER ");
				db.execSQL(" update task set " + 
						"repeat_ro_current_day = 0 ");
			}
			
			if (oldVersion < 22) {
				db.execSQL(" alter table task add " + 
						"color INTEGER ");
				db.execSQL(" update task set " + 
						"color = 0");

                // deleted_task needs the column too, because step 17 rebuilt it without one and
                // onCreate includes it.
                db.execSQL(" alter table deleted_task add " + 
                        "color INTEGER ");
                db.execSQL(" update deleted_task set " + 
                        "color = 0");
			}
			
            if (oldVersion < 23) {
            	db.execSQL(" alter table list add push_gcal INTEGER ");
                // Existing lists get push_gcal = 1.
                db.execSQL(" update list set push_gcal = 1 ");
            }

            if (oldVersion < 24) {
                db.execSQL(" alter table list add last_sync_time TEXT ");
                db.execSQL(" update list set last_sync_time = '' ");
            }			
		} catch (Exception e) {
			// A failure stops the remaining blocks but is only logged. SQLiteOpenHelper still
			// records the new version and commits the steps that ran, so blocks after the failing
			// one do not run again on a later open.
			Dbg.log("TasksDBHelper.onUpdate", e);
		}
	}
}
