package com.galsanor.tasks.reminder;

import android.annotation.TargetApi;
import android.app.Notification;

/**
 * Holds the API 16 call in its own class so it is only reached after the SDK_INT check.
 */
@TargetApi(16)
public class ReminderHelperGate16 {

	public static Notification buildNotification(Notification.Builder builder){
		return builder.build();
	}
}
