/*
 * Holds the in-memory form of a task's reminder and repeat settings. ReminderData copies the
 * user's notification preferences into its cn fields when built. It answers each effective setting
 * from either those copies or the live preference. RepeatData keeps a seven-bit weekday mask.
 */
package com.galsanor.tasks.db;

import android.media.RingtoneManager;

import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;

public class DataHelper {
	public static class ReminderData {
        public long reminderDbId = -1;
		public long taskId = -1;
        public String taskServerId = "";
        public String listServerId = "";
        public int orderInTask = -1;
        public int taskDate = -1;
        /**
         * Defaults to the next whole hour; at 23:xx it wraps to 0.
         */
        public int hour = (Util.nowTime().hour + 1) % 24;
        public int minute = 0;
        public int dueDateOffset = 0;

        public boolean getCustomizeNotification() { return customizeNotification; }
        public boolean customizeNotification = false;
        /**
         * Each getEffective method returns the cn field when customizeNotification is set and the
         * current preference otherwise, so the cn copies matter only for customized reminders.
         */
        public boolean getEffectiveAutoSnooze() { return customizeNotification ? cnAutoSnooze : UserPrefs.getEnableSnooze(); }
        public boolean cnAutoSnooze = UserPrefs.getEnableSnooze();
        public int getEffectiveSnoozeMinutes() { return customizeNotification ? cnSnoozeMinutes : UserPrefs.getReminderSnooze(); }
        public int cnSnoozeMinutes = UserPrefs.getReminderSnooze();
        public boolean getEffectiveUseRingtone() { return customizeNotification ? cnUseRingtone : UserPrefs.getReminderRingtone(); }
        public boolean cnUseRingtone = UserPrefs.getReminderRingtone();
        /**
         * An empty custom path falls back to the preferred sound, with the system default
         * notification URI passed as that preference's fallback.
         */
        public String getEffectiveRingtonePath() { return customizeNotification && !Util.empty(cnRingtonePath) ? cnRingtonePath : UserPrefs.getRingtoneSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); }
        public String cnRingtonePath = "";
        public boolean getEffectiveVibrate() { return customizeNotification ? cnVibrate : UserPrefs.getReminderVibrate(); }
        public boolean cnVibrate = UserPrefs.getReminderVibrate();
        public boolean getEffectiveLed() { return customizeNotification ? cnLed : UserPrefs.getReminderLED(); }
        public boolean cnLed = UserPrefs.getReminderLED();

        /**
         * Shifts the due date back by dueDateOffset days; a due value of zero or less yields -1.
         */
        public long getMillis(int taskDue) {
			return taskDue <= 0 ? -1 : Util.timeToMillis(taskDue - dueDateOffset, hour, minute);
		}
		public String describe(boolean justTime) {
			String reminderText = Util.formatTime(hour, minute, true);
			
			// Positive offsets read as before and negative ones as after: offset 2 adds "2 days
			// before", and offset -1 adds "1 day after".
			if(!justTime && dueDateOffset != 0)
				reminderText += "\n" + Math.abs(dueDateOffset) + " day" + (Math.abs(dueDateOffset) == 1 ? " " : "s ") + (dueDateOffset > 0 ? "before" : "after");
			return reminderText;
		}
		public boolean isValid() {
			return hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59;
		}
		@Override
		public String toString() {
			return describe(false);
		}
	}

	public static class RepeatData {
		public long taskId = -1;
        public String taskServerId = "";
        public String listServerId = "";
        public int taskDate = -1;
        public boolean isComplete = false;
        public int repeatDays = -1;
        public boolean repeatFromComplete = false;
        /**
         * Bit n set allows weekday n; 127 sets all seven bits and means every day.
         */
        public int daysOfWeek = 127;
        public boolean rollover;
        public boolean rolloverCurrentDay;
		
		public RepeatData() {
            try {
                rollover = UserPrefs.getRolloverDefault();
                rolloverCurrentDay = UserPrefs.getRolloverCurrentDayDefault();
            } catch(Exception ignored) {
                // If reading preferences throws, both rollover flags default to false.
                rollover = false;
                rolloverCurrentDay = false;
            }
		}
		
		public void correctWeekDays() {
			if(daysOfWeek <= 0 || daysOfWeek > 127)
				daysOfWeek = 127;
		}
		/**
		 * Resets an out-of-range mask to 127 first, then tests one bit. With daysOfWeek 5 (bits 0
		 * and 2), weekDay 2 gives flag 4 and returns true, while weekDay 1 returns false.
		 */
		public boolean isWeekDayValid(int weekDay) {
			correctWeekDays();
			if(daysOfWeek == 127)
				return true;
			else {
				int flag = 1 << weekDay;
				return (daysOfWeek & flag) == flag;
			}
		}
	}
}
