package com.galsanor.tasks.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DataHelper;

public class ReminderManager {
	
	private static Boolean isRefreshing = false;
	
	/**
	 * Starts at most one background rescan. Calls made while one is running are dropped, not
	 * queued.
	 */
	public static void refreshRemindersAsync(final Context context, final boolean doSnoozed){
		boolean shouldRefresh = false;
		synchronized (isRefreshing) {
			if(!isRefreshing){
				isRefreshing = true;
				shouldRefresh = true;
			}
		}
		if(shouldRefresh){
			new Thread(){
				public void run(){
					scheduleAllReminders(context, doSnoozed);
					isRefreshing = false;
				}
			}.start();
		}
	}
	
	private static void scheduleAllReminders(Context context, boolean doSnoozed){
		DBHolder.initialize(context);
		UserPrefs.init(context);
		
		// Here -1 fetches the reminders of every task.
		DataHelper.ReminderData[] reminders = DBLocalUtils.getAllTaskReminders(-1);
		
		for(DataHelper.ReminderData rd: reminders){
			// Only dated tasks get alarms. The reminder day is the due day minus the offset, so an
			// offset of 1 fires the day before.
			if(rd.taskDate > 0){
				scheduleReminder(context, rd.reminderDbId, rd.taskId,
						rd.taskDate - rd.dueDateOffset, rd.hour, rd.minute, 
						rd.getEffectiveAutoSnooze()?rd.getEffectiveSnoozeMinutes() : -1, 
						doSnoozed);
			}
		}
		
		// Closes the database opened by initialize() above.
		DBHolder.closeDB();
	}
	
	
	/**
	 * Negative task ids are ignored. A reminder whose computed day is 0 or less is cancelled
	 * rather than scheduled.
	 */
	public static void scheduleRemindersForTask(Context context, long taskId){
		if(taskId >= 0){
			int taskDate = DBLocalUtils.getTaskDueDate(taskId);
			DataHelper.ReminderData[] reminders = DBLocalUtils.getAllTaskReminders(taskId);
			
			for(DataHelper.ReminderData rd: reminders){
				scheduleReminder(context, rd.reminderDbId, taskId, 
						
						//Reminder date minus days offset
						taskDate - rd.dueDateOffset, 
						rd.hour,
						rd.minute,
						
						//Auto-snooze?
						rd.getEffectiveAutoSnooze()? 
								rd.getEffectiveSnoozeMinutes() : -1, 
						false);
			}
		}
	}
	
	/**
	 * A snoozeMins of -1 means a one-shot alarm. doSnoozed lets a past reminder that is still
	 * snoozing move forward.
	 */
	private static void scheduleReminder(Context context,
			long reminderId, long taskId, int reminderDate, int reminderHour, 
			int reminderMinute, int snoozeMins, boolean doSnoozed){
		if(reminderId < 0) return;
		//reminder time on the given Julian day
		Time reminderTime = new Time();
		// setJulianDay() replaces the date and zeroes the time of day, so hour and minute must be
		// set after it.
		reminderTime.setToNow();
		reminderTime.setJulianDay(reminderDate);
		reminderTime.hour = reminderHour;
		reminderTime.minute = reminderMinute;
		reminderTime.second = 0;
		
		// Passing true ignores the DST flag and recomputes it for the new date.
		reminderTime.normalize(true);

		long realTime = reminderTime.toMillis(false);
		// A missing date or time cancels any existing alarm for this reminder.
		if(reminderDate <= 0 || reminderHour < 0 || reminderMinute < 0){
			cancelReminder(context, reminderId, taskId);
			return;
		}
		
		long interval = snoozeMins*60*1000;

		 
		// Moves forward by whole snooze intervals past now. With a 9:00 reminder, a 15 minute
		// interval and the time now 9:40, it goes to 9:45. A one-shot reminder has no interval to
		// move by.
		if(doSnoozed && interval > 0 && realTime < System.currentTimeMillis() && DBLocalUtils.isReminderSnoozing(reminderId)){
			long now = System.currentTimeMillis();
			while(realTime <= now){
				realTime += interval;
			}
		}
		
		// Times already past get no alarm.
		if(realTime >= System.currentTimeMillis()){	
			
			UserPrefs.init(context);

			// Get the AlarmManager Service
			AlarmManager mgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
	
			// Create an Intent to broadcast to the ReminderReceiver
			Intent reminderIntent = new Intent(context,
					ReminderReceiver.class);
	
			// Attach extras to that intent (for later retrieval)
			reminderIntent.putExtra("reminderId", reminderId);
	
			// Create a PendingIntent that holds the reminder Intent
			PendingIntent sender = PendingIntent.getBroadcast(context, (int)reminderId,
					reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			//wake up the device
			int alarmType = AlarmManager.RTC_WAKEUP;
			
			// The PendingIntent's request code is the reminder id, so the cancel methods rebuild a
			// matching one.
			if (snoozeMins > 0) {
				mgr.setRepeating(alarmType, realTime, interval, sender);				
			} else {
				mgr.set(alarmType, realTime, sender);
			}
		}
	}


	/**
	 * The alarm matches by request code and target class, and extras do not matter. The task's
	 * notification is removed as well.
	 */
	public static void cancelAllTaskReminders(Context context, long taskId){
		if(taskId < 0){
			return;
		}
		DataHelper.ReminderData[] reminders = DBLocalUtils.getAllTaskReminders(taskId);
		for(DataHelper.ReminderData reminder : reminders){		
			// Get the AlarmManager Service
			AlarmManager mgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
	
			// Create an Intent to broadcast to the ReminderReceiver
			Intent reminderIntent = new Intent(context,
					ReminderReceiver.class);
	
			// Attach extras to that intent (for later retrieval)
			reminderIntent.putExtra("reminderId", reminder.reminderDbId);
	
			// Create a PendingIntent that holds the reminder Intent
			PendingIntent sender = PendingIntent.getBroadcast(context,
					(int) reminder.reminderDbId, reminderIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Cancel the timed alarm
			mgr.cancel(sender);
		}

		ReminderReceiver.cancelTaskNotification(context, taskId);
	}
	
	
	/**
	 * A negative reminderId skips the alarm, and a negative taskId skips the notification.
	 */
	public static void cancelReminder(Context context,
			long reminderId, long taskId){
		if(reminderId >= 0){
			// Get the AlarmManager Service
			AlarmManager mgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
	
			// Create an Intent to broadcast to the ReminderReceiver
			Intent reminderIntent = new Intent(context,
					ReminderReceiver.class);
	
			// Attach extras to that intent (for later retrieval)
			reminderIntent.putExtra("reminderId", reminderId);
	
			// Create a PendingIntent that holds the reminder Intent
			PendingIntent sender = PendingIntent.getBroadcast(context,
					(int) reminderId, reminderIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Cancel the timed alarm
			mgr.cancel(sender);
		}
		
		if(taskId >= 0){
			ReminderReceiver.cancelTaskNotification(context, taskId);
		}
	}
}
