/*
 * Rolls repeating tasks over, skipped while UserPrefs.wasLatestRolloverToday() is true.
 * refreshRolloverAlarm runs it at once and schedules a repeating alarm whose broadcasts reach
 * onReceive.
 */
package com.galsanor.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.db.DBLocalUtils;

public class RolloverManager extends BroadcastReceiver {
	
	public static void refreshRolloverAlarm(Context context) {
		//This is how we indicate that the current task state is correct, and avoid unneeded roll-over processing.
		doRollover(context);
		
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, RolloverManager.class);
		// The same request code and intent are used each time, so FLAG_UPDATE_CURRENT reuses one
		// PendingIntent and setRepeating replaces the earlier alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		int alarmType = AlarmManager.RTC_WAKEUP;
		
		// The first alarm is 00:05 tomorrow, repeating daily; normalize carries the overflow, so
		// on 31 January monthDay 32 becomes 1 February.
		Time alarmTime = new Time();
		alarmTime.setToNow();
		alarmTime.hour = 0;
		alarmTime.minute = 5;
		alarmTime.monthDay++;
		alarmTime.normalize(true);
		long realTime = alarmTime.toMillis(false);
		long interval = AlarmManager.INTERVAL_DAY;
		mgr.setRepeating(alarmType, realTime, interval, sender);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		doRollover(context);
	}
	
	static void doRollover(Context context) {
		UserPrefs.init(context);
		if(!UserPrefs.wasLatestRolloverToday()) {
			// The database is opened only when a roll-over is due, and closed afterwards.
			DBHolder.initialize(context);
			DBLocalUtils.rolloverRepeatingTasks(context);
			UserPrefs.setLatestRolloverToday();
			DBHolder.closeDB();
		}
	}

}
