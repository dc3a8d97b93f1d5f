/*
 * Receives the alarm broadcast for one reminder and posts its notification. The reminder id comes
 * from the intent's reminderId extra. The reminder is skipped if it is missing or invalid, or if
 * its task is deleted or completed. The notification is built through ReminderHelperGate11 on
 * Honeycomb and later, or by filling Notification fields before that, both under the same
 * 10-second sound and vibration limit. Depending on a user preference, fired reminders are merged
 * into one notification or posted one per task, keyed by task id so cancelTaskNotification can
 * remove them.
 */
package com.galsanor.tasks.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.galsanor.tasks.DashboardActivity;
import com.galsanor.tasks.R;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;
import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DataHelper;

public class ReminderReceiver extends BroadcastReceiver {
	/**
	 * Holds the time of the last sound or vibration, shared with ReminderHelperGate11 and read
	 * under a lock on this field; the starting value of -1 lets the first reminder always alert.
	 */
	protected static Long lastSoundOrVibrateTime = -1L;

	@Override
	public void onReceive(Context context, Intent inte) {
		//Init db if needed
		DBHolder.initialize(context);
		UserPrefs.init(context);
		
		//Get reminder by Id
		long reminderId = inte.getLongExtra("reminderId", -1);
		DataHelper.ReminderData reminder = DBLocalUtils.getReminderData(reminderId);

		//Skip invalid reminders and deleted or completed tasks
		if(reminder == null || reminder.reminderDbId < 0 || reminder.taskId < 0 || !reminder.isValid() 
				|| DBLocalUtils.isTaskDeleted(reminder.taskId) || DBLocalUtils.isTaskCompleted(reminder.taskId)) {
			return;
		}
		
		//Auto-snoozing reminders keep repeating
		if(reminder.getEffectiveAutoSnooze()){
			// Marking the reminder as snoozing lets a later reschedule with doSnoozed move it
			// forward by whole snooze intervals instead of dropping it as past.
			DBLocalUtils.setReminderSnoozing(reminderId, true);
		}

		//Get task name
		String taskName = DBLocalUtils.getTaskName(reminder.taskId);
		String taskNotes = DBLocalUtils.getTaskNotes(reminder.taskId);
		
		String fullTaskInfo = "";
		fullTaskInfo += taskNotes;

		NotificationManager mNotificationManager;
		Notification n;
		mNotificationManager = (NotificationManager) context
		        .getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			n = ReminderHelperGate11.buildNotification(context, taskName, reminder);
		} else {
			n = new Notification(UserPrefs.iconResource(),
			        taskName, System.currentTimeMillis());
			
			// This older path mirrors ReminderHelperGate11 through public fields: auto-cancel on
			// tap, the same ringtone check, the same 10-second limit and the same LED timing.
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			
			//Alert only once unless the reminder auto-snoozes
			if(!reminder.getEffectiveAutoSnooze()){
				n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			}


			
			synchronized (lastSoundOrVibrateTime) {
				boolean allowSoundAndVibrate = 
						Math.abs(System.currentTimeMillis() - lastSoundOrVibrateTime) > 10000;
				
				if (reminder.getEffectiveUseRingtone()
						&& allowSoundAndVibrate) {
					lastSoundOrVibrateTime = System.currentTimeMillis();
					if (UserPrefs.isLite()) {
						// lite version always uses the default sound
						n.defaults |= Notification.DEFAULT_SOUND;
					}
					else {
						boolean doDefault = true;
	
						String ringtonePath = reminder.getEffectiveRingtonePath();
						if (!Util.empty(ringtonePath)) {
							try {
								Ringtone ring = RingtoneManager.getRingtone(context, Uri.parse(ringtonePath));
								if (ring != null) {
									String title = ring.getTitle(context);
	
									// check the ringtone actually exists
									if (!Util.empty(title) && !Util.equalNoCase(title, "Unknown ringtone")) {
										n.sound = Uri.parse(ringtonePath);
										doDefault = false;
									}
								}
							}
							catch (Exception e) {
							}
						}
						if (doDefault) {
							n.defaults |= Notification.DEFAULT_SOUND;
						}
					}
				}
	
				if (reminder.getEffectiveVibrate()
						&& allowSoundAndVibrate) {
					lastSoundOrVibrateTime = System.currentTimeMillis();
					n.defaults |= Notification.DEFAULT_VIBRATE;
				}
	
				if (reminder.getEffectiveLed()) {
					n.flags |= Notification.FLAG_SHOW_LIGHTS;
					n.ledARGB = 0xFF00FF00;
					n.ledOnMS = 1000;
					n.ledOffMS = 2000;
				}
			}
		}

		
		//Combine reminders into a single notification
		if(UserPrefs.getReminderCombine()){
			// Combined mode adds the task id to the stored list and always uses notification id 0
			// and request code 0, so each reminder replaces that one notification. With three
			// stored ids it reads "3 reminders. Select to view tasks." and shows the count 3.
			Intent notificationIntent = new Intent(context, DashboardActivity.class);
			notificationIntent.putExtra("storedTaskIds", true);
			UserPrefs.addStoredTaskId(reminder.taskId);

			PendingIntent contentIntent = PendingIntent.getActivity(
					context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			setLatestEventInfo(n, context, context.getString(R.string.app_name), 
					UserPrefs.getStoredTaskIds().size() + " reminders. Select to view tasks.", 
					contentIntent);
			n.number = UserPrefs.getStoredTaskIds().size();
			mNotificationManager.notify(0, n);
			
		} else {
			Intent notificationIntent = new Intent(context, DashboardActivity.class);
			notificationIntent.putExtra("taskId", reminder.taskId);

			// Using the task id as the request code keeps each task's PendingIntent separate; with
			// a shared code, FLAG_UPDATE_CURRENT would overwrite the other tasks' taskId extra.
			PendingIntent contentIntent = PendingIntent.getActivity(
					context, (int)reminder.taskId, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			setLatestEventInfo(n, context, taskName, fullTaskInfo, contentIntent);

			// The notification id is the task id cast to int, the same value
			// cancelTaskNotification cancels.
			mNotificationManager.notify((int)reminder.taskId, n);
		}
		
		DBHolder.closeDB();
	}
	
	public static void cancelTaskNotification(Context c, long taskId){
		NotificationManager mgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel((int)taskId);
	}

	/**
	 * Notification.setLatestEventInfo is gone from the SDK: the title, text and tap action go
	 * into the notification's fields as that method put them.
	 */
	private static void setLatestEventInfo(Notification n, Context context, CharSequence title, CharSequence text, PendingIntent contentIntent) {
		n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		n.contentIntent = contentIntent;
	}
}
