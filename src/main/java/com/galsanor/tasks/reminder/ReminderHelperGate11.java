/*
 * Builds a reminder notification with Notification.Builder on Honeycomb and later. It applies the
 * reminder's sound, vibration and LED settings. Sound and vibration are rate-limited through the
 * timestamp kept in ReminderReceiver, which that class's older notification path also uses.
 */
package com.galsanor.tasks.reminder;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;
import com.galsanor.tasks.db.DataHelper;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ReminderHelperGate11 {
	
	public static Notification buildNotification(Context context, String taskName,
			DataHelper.ReminderData reminder){
		android.app.Notification.Builder builder = new Notification.Builder(context)
			.setAutoCancel(true);

		builder = builder.setSmallIcon(UserPrefs.iconResource())
			.setTicker(taskName);

		builder = builder.setWhen(System.currentTimeMillis());

		
		//Alert only once unless the reminder auto-snoozes
		builder = builder.setOnlyAlertOnce(!reminder.getEffectiveAutoSnooze());

		int defaults = 0;
		// Both this path and ReminderReceiver's older path lock the shared timestamp. Sound or
		// vibration is allowed only when more than 10 seconds have passed since the last one; the
		// first reminder always passes because the timestamp starts at -1.
		synchronized (ReminderReceiver.lastSoundOrVibrateTime) {
			boolean allowSoundAndVibrate = Math.abs(System.currentTimeMillis()
					- ReminderReceiver.lastSoundOrVibrateTime) > 10000;

			if (reminder.getEffectiveUseRingtone() && allowSoundAndVibrate) {
				ReminderReceiver.lastSoundOrVibrateTime = System.currentTimeMillis();
				if (UserPrefs.isLite()) {
					// lite version always uses the default sound
					defaults |= Notification.DEFAULT_SOUND;
				}
				else {
					boolean doDefault = true;

					String ringtonePath = reminder.getEffectiveRingtonePath();
					// A custom ringtone is used only if it resolves to a ringtone with a title
					// other than "Unknown ringtone". An empty path, a null ringtone or any
					// exception falls back to the default sound.
					if (!Util.empty(ringtonePath)) {
						try {
							Ringtone ring = RingtoneManager.getRingtone(context, Uri.parse(ringtonePath));
							if (ring != null) {
								String title = ring.getTitle(context);

								// check the ringtone actually exists
								if (!Util.empty(title) && !Util.equalNoCase(title, "Unknown ringtone")) {
									builder.setSound(Uri.parse(ringtonePath));
									doDefault = false;
								}
							}
						}
						catch (Exception e) {
						}
					}
					if (doDefault) {
						defaults |= Notification.DEFAULT_SOUND;
					}
				}
			}

			if (reminder.getEffectiveVibrate() && allowSoundAndVibrate) {
				ReminderReceiver.lastSoundOrVibrateTime = System.currentTimeMillis();
				defaults |= Notification.DEFAULT_VIBRATE;
			}

			if (reminder.getEffectiveLed()) {
				// The LED blinks 1000 ms on and 2000 ms off, and is not rate-limited.
				builder = builder.setLights(0xFF00FF00, 1000, 2000);
			}
		}

		builder = builder.setDefaults(defaults);
		
		
		// build() is reached through the API 16 class; older releases use getNotification.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			return ReminderHelperGate16.buildNotification(builder);
		} else {
			return builder.getNotification();
		}
	}

}
