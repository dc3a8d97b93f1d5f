/*
 * Calls Notification.Builder.build from a class marked for Jelly Bean, reached only on API 16 and
 * later.
 */
package com.galsanor.tasks.reminder;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ReminderHelperGate16 {

	public static Notification buildNotification(Notification.Builder builder){
		return builder.build();
	}
}
