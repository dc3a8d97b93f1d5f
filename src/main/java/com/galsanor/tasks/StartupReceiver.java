/*
 * On any broadcast it receives, refreshes reminders asynchronously, runs a due roll-over and sets
 * its alarm, and schedules the next server sync.
 */
package com.galsanor.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galsanor.tasks.reminder.ReminderManager;
import com.galsanor.tasks.sync2.ServerSync;

public class StartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ReminderManager.refreshRemindersAsync(context, true);
		RolloverManager.refreshRolloverAlarm(context);
		ServerSync.scheduleNextRun(context);
	}

}
