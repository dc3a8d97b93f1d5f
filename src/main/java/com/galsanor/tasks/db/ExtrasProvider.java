/*
 * Serves all locally stored reminders and repeat settings as rows of one in-memory cursor, and
 * imports such rows back into the local database. query loads everything through
 * AllReminderRepeats, builds the cursor and closes the database again; the write operations do
 * nothing. getExtrasFromLite reads that cursor through the content resolver and groups reminders
 * by list and task server ids. It then resolves those ids to local ones, stores the settings and
 * returns a status message.
 */
package com.galsanor.tasks.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.galsanor.tasks.Dbg;
import com.galsanor.tasks.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Exposes stored reminders and repeat settings as rows that getExtrasFromLite can import.
 */
public class ExtrasProvider extends ContentProvider {
	/**
	 * The authority that getExtrasFromLite queries through the resolver.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.galsanor.tasks_trial.extrasprovider");

	/**
	 * Rows cannot be changed through this provider: delete and update report zero rows, and insert
	 * returns null.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.galsanor.tasks_trial_extra";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	public static final int EXTRA_TYPE_REMINDER = 1, EXTRA_TYPE_REPEAT = 2;
	/**
	 * Column order is positional. Columns 0 to 2 are shared, 3 to 12 belong to reminder rows and
	 * 13 to 17 to repeat rows. The row builders and the import loop use these indexes directly, so
	 * reordering breaks both.
	 */
	public static final String[] TASK_PROJECTION = new String[] { "extra_type", "task_server_id", "list_server_id", "hour", "minute", "due_date_offset",
		"customize_notification", "cn_auto_snooze", "cn_snooze_minutes", "cn_use_ringtone", "cn_ringtone_path", "cn_vibrate", "cn_led", "repeat_days",
		"repeat_from_complete", "repeat_days_of_week", "repeat_rollover", "repeat_ro_current_day"
		};
	
	/**
	 * Projection, selection and sort order are ignored; every call returns every reminder and
	 * repeat.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		AllReminderRepeats ar = new AllReminderRepeats(TASK_PROJECTION);
		ar.addRows();
		MatrixCursor reminders = ar.getMatrixCursor();
		// Balances the initialize done in the AllReminderRepeats constructor; the MatrixCursor
		// keeps its rows in memory, so it stays readable after the close.
		DBHolder.closeDB();
		return reminders;
	}
	
	class AllReminderRepeats {
		private DataHelper.ReminderData[] reminders;
		private DataHelper.RepeatData[] repeats;
		private String[] columns;
		private MatrixCursor reminderCursor;
		
		/**
		 * Loads all reminders and repeats up front. The cursor takes the columns passed in.
		 */
		public AllReminderRepeats(String[] columns) {
			// ReminderData and RepeatData read UserPrefs in their field defaults, so preferences
			// are set up along with the database before loading.
			DBHolder.initialize(getContext());
			UserPrefs.init(getContext());
			this.reminders = DBLocalUtils.getAllRemindersWithServerId();
			this.repeats = DBLocalUtils.getAllRepeatsWithServerId();

			this.columns = columns;
			this.reminderCursor = new MatrixCursor(this.columns);
		}
		
		private void addReminderRow(DataHelper.ReminderData reminder) {
			// Sized to the full column list; the slots that belong to the other row type stay
			// null.
			Object extras[] = new Object[columns.length];
			extras[0] = EXTRA_TYPE_REMINDER;
			extras[1] = reminder.taskServerId;
			extras[2] = reminder.listServerId;
			extras[3] = reminder.hour;
			extras[4] = reminder.minute;
			extras[5] = reminder.dueDateOffset;
			extras[6] = reminder.customizeNotification ? 1 : 0;
			extras[7] = reminder.cnAutoSnooze ? 1 : 0;
			extras[8] = reminder.cnSnoozeMinutes;
			extras[9] = reminder.cnUseRingtone ? 1 : 0;
			extras[10] = reminder.cnRingtonePath;
			extras[11] = reminder.cnVibrate ? 1 : 0;
			extras[12] = reminder.cnLed ? 1 : 0;
			this.reminderCursor.addRow(extras);
		}
		
		private void addRepeatRow(DataHelper.RepeatData repeat) {
			Object extras[] = new Object[columns.length];
			extras[0] = EXTRA_TYPE_REPEAT;
			extras[1] = repeat.taskServerId;
			extras[2] = repeat.listServerId;
			extras[13] = repeat.repeatDays;
			extras[14] = repeat.repeatFromComplete ? 1 : 0;
			extras[15] = repeat.daysOfWeek;
			extras[16] = repeat.rollover ? 1 : 0;
			extras[17] = repeat.rolloverCurrentDay ? 1 : 0;
			this.reminderCursor.addRow(extras);
		}
		
		/**
		 * All reminder rows come before all repeat rows.
		 */
		public void addRows() {
			for(DataHelper.ReminderData r : reminders)
				addReminderRow(r);
			for(DataHelper.RepeatData r : repeats)
				addRepeatRow(r);
		}
		
		public MatrixCursor getMatrixCursor() {
			return this.reminderCursor;
		}
	}
	
	public static String getExtrasFromLite(Context context) {
		String returnResult = "";
		try {
			boolean syncExtras = UserPrefs.getSyncExtrasRawValue();

			if(syncExtras)
				returnResult = "Please disable the 'Sync Extra Fields' option.";
			else if(context.getPackageName().contains("trial"))
				returnResult = "This cannot be done in GTO Lite.";
			else {
				ContentResolver cr = context.getContentResolver();
				Cursor results = cr.query(Uri.parse(ExtrasProvider.CONTENT_URI.toString()), null, null, null, null);
				// Only a non-empty cursor is imported; a null or empty one gives "No extras
				// found."
				if(results != null && results.getCount() > 0 && !results.isAfterLast()) {
					HashMap<String /*list_server_id:task_server_id*/, ArrayList<DataHelper.ReminderData>> reminders = new HashMap<String, ArrayList<DataHelper.ReminderData>>();
					ArrayList<DataHelper.RepeatData> repeats = new ArrayList<DataHelper.RepeatData>();
					DataHelper.ReminderData rd = null;
					DataHelper.RepeatData rpd = null;
					while(results.moveToNext()) {
						int extraType = results.getInt(0);
						// Rows whose type is neither reminder nor repeat match no case and are
						// skipped.
						switch(extraType) {
						case EXTRA_TYPE_REMINDER:
							rd = new DataHelper.ReminderData();
							rd.taskServerId = results.getString(1);
							rd.listServerId = results.getString(2);
							rd.hour = results.getInt(3);
							rd.minute = results.getInt(4);
							rd.dueDateOffset = results.getInt(5);
							rd.customizeNotification = results.getInt(6) > 0;
							rd.cnAutoSnooze = results.getInt(7) > 0;
							rd.cnSnoozeMinutes = results.getInt(8);
							rd.cnUseRingtone = results.getInt(9) > 0;
							rd.cnRingtonePath = results.getString(10);
							rd.cnVibrate = results.getInt(11) > 0;
							rd.cnLed = results.getInt(12) > 0;

							// Groups reminders per task. List "L1" and task "T7" give key "L1:T7",
							// so two reminder rows for that task end up in one list and are stored
							// in one setReminders call.
							String reminderKey = rd.listServerId + ":" + rd.taskServerId;

							if(reminders.containsKey(reminderKey)) {
								reminders.get(reminderKey).add(rd);
							} else {
								ArrayList<DataHelper.ReminderData> thisReminders = new ArrayList<DataHelper.ReminderData>();
								thisReminders.add(rd);
								reminders.put(reminderKey, thisReminders);
							}
							break;
						case EXTRA_TYPE_REPEAT:
							rpd = new DataHelper.RepeatData();
							rpd.taskServerId = results.getString(1);
							rpd.listServerId = results.getString(2);
							rpd.repeatDays = results.getInt(13);
							rpd.repeatFromComplete = results.getInt(14) > 0;
							rpd.daysOfWeek = results.getInt(15);
							rpd.rollover = results.getInt(16) > 0;
							rpd.rolloverCurrentDay = results.getInt(17) > 0;
							repeats.add(rpd);
							break;
						}
					}
					results.close();

					long listId, taskId;
					// Caches each list server id's local id for both loops below, so each list is
					// looked up once.
					HashMap<String, Long> listIds = new HashMap<String, Long>();

					for(ArrayList<DataHelper.ReminderData> reminderList : reminders.values()) {
						if(reminderList.size() > 0) {
							rd = reminderList.get(0);
							if(!listIds.containsKey(rd.listServerId)) {
								listId = DBLocalUtils.getListDbId(rd.listServerId);
								listIds.put(rd.listServerId, listId);
							} else
								listId = listIds.get(rd.listServerId);

							// The task is resolved within its list using the server ids of the
							// first reminder, which every reminder in the group shares.
							taskId = DBLocalUtils.getTaskDbId(rd.taskServerId, listId);
							DBLocalUtils.setReminders(context, taskId,
									reminderList.toArray(new DataHelper.ReminderData[0]), false);
						}
					}

					for(DataHelper.RepeatData repeat : repeats) {
						if(!listIds.containsKey(repeat.listServerId)) {
							listId = DBLocalUtils.getListDbId(repeat.listServerId);
							listIds.put(repeat.listServerId, listId);
						} else
							listId = listIds.get(repeat.listServerId);

						// Repeat settings are stored by task server id within the resolved list.
						DBLocalUtils.setTaskRepeatDays(repeat.taskServerId, listId, repeat.repeatDays, repeat.repeatFromComplete);
					}

					returnResult = "Successfully imported extras.";
				} else {
					if(results != null)
						results.close();
					returnResult = "No extras found.";
				}
			}
		} catch(Exception ex) {
			// Any failure is logged and returns an error message; writes made before the failure
			// are not undone here.
			Dbg.log("ExtrasProvider.getExtrasFromLite", ex);
			returnResult = "Error while importing extras.";
		}

		return returnResult;
	}
}
