/*
 * Drives reminders, the daily rollover, boot handling and the content provider through a
 * Robolectric app whose Dashboard is started fresh before each test. Tests find the app's alarms
 * by reading the shadow alarm manager and matching each pending intent's target class. They then
 * fire the receivers by hand with the saved intents, so no real time has to pass. Tasks go in the
 * quick-add list read during setup, and preferences are written before the code that reads them
 * runs.
 */
package com.galsanor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;

import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DataHelper;
import com.galsanor.tasks.db.TaskProvider;
import com.galsanor.tasks.reminder.ReminderReceiver;
import com.galsanor.tasks.sync2.ServerSync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Reminders, the daily rollover, the boot receiver and the task provider. */
@RunWith(RobolectricTestRunner.class)
public class ReminderRolloverTest {
	/**
	 * The Robolectric application context, used here for system services, preferences and
	 * receivers.
	 */
	private Context app;
	private DashboardActivity dashboard;
	/**
	 * Database ID of the quick-add list; every task these tests create goes there.
	 */
	private long list;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		dashboard = TestApp.startDashboard();
		// Startup leaves a dialog open on the Dashboard, and it is closed before each test begins.
		ShadowDialog.getLatestDialog().dismiss();
		list = UserPrefs.getQuickAddListId();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The alarms that would start this receiver, as their intents. */
	private List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(Class<?> receiver) {
		// Matches on the full class name of the component in each pending intent's saved intent,
		// so alarms that start other receivers are skipped.
		List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
			if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				found.add(alarm);
		return found;
	}

	/**
	 * Makes a task due tomorrow with one reminder at hour:30 and returns the task's ID; for
	 * example, hour 8 gives 8:30 on tomorrow's date.
	 */
	private long taskWithReminderTomorrow(String name, int hour) {
		long task = DBLocalUtils.addTask(name, list, -1, true);
		DBLocalUtils.setTaskDueDate(task, Util.todayJulian() + 1);
		DataHelper.ReminderData reminder = new DataHelper.ReminderData();
		reminder.taskId = task;
		reminder.hour = hour;
		reminder.minute = 30;
		DBLocalUtils.setReminders(app, task, new DataHelper.ReminderData[] { reminder }, true);
		return task;
	}

	@Test
	public void reminderFromTheNewTaskDialogAlarmsNotifiesAndOpensTheTask() {
		// Without the calendar picker the date dialog offers Tomorrow.
		UserPrefs.getSharedPrefs(app).edit().putBoolean("pref_calendar_picker", false).commit();
		// Opens the new-task dialog with the name typed in; the date button then opens the date
		// dialog once the looper runs.
		Dialog newTask = TestApp.newTaskDialog(dashboard, "Call the bank");
		newTask.findViewById(R.id.NewTaskDate).performClick();
		ShadowLooper.idleMainLooper();
		TestApp.press(AlertDialog.BUTTON_NEUTRAL);
		newTask.findViewById(R.id.NewTaskReminder).performClick();
		ShadowLooper.idleMainLooper();
		Dialog reminder = ShadowDialog.getLatestDialog();
		// Accepts the reminder dialog's default time, whatever it is; the expected trigger below
		// reads that time back from the database rather than assuming it.
		reminder.findViewById(R.id.DialogOK).performClick();
		newTask.findViewById(R.id.NewTaskCreate).performClick();
		ShadowLooper.idleMainLooper();

		// The new task is the first in the quick-add list's order.
		long task = DBLocalUtils.getOrderedTasks(list).get(0);
		DataHelper.ReminderData stored = DBLocalUtils.getAllTaskReminders(task)[0];
		// Rebuilds the expected trigger from tomorrow's Julian day with the stored hour and
		// minute, normalized with DST ignored, then converted to milliseconds in local time.
		Time expected = new Time();
		expected.setJulianDay(Util.todayJulian() + 1);
		expected.hour = stored.hour;
		expected.minute = stored.minute;
		expected.normalize(true);
		List<ShadowAlarmManager.ScheduledAlarm> set = alarmsFor(ReminderReceiver.class);
		// Exactly one alarm must target the reminder receiver.
		assertEquals(1, set.size());
		assertEquals(expected.toMillis(false), set.get(0).getTriggerAtMs());

		// Fires the receiver with the alarm's own saved intent, as the alarm manager would.
		new ReminderReceiver().onReceive(app, shadowOf(set.get(0).operation).getSavedIntent());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the task ID cast to int, so the lookup uses the same
		// value.
		Notification shown = shadowOf(notifications).getNotification((int) task);
		assertEquals("Call the bank", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The lights flag must be set on the posted notification.
		assertTrue((shown.flags & Notification.FLAG_SHOW_LIGHTS) != 0);

		// Tapping it opens the task in the editor.
		Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
		// Starting a Dashboard with the notification's content intent makes it start the editor
		// for that task, which is read back as the next started activity.
		DashboardActivity opened = Robolectric.buildActivity(DashboardActivity.class, tapped).setup().get();
		Intent editor = shadowOf(opened).getNextStartedActivity();
		assertEquals(TaskEditActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(task, editor.getLongExtra("taskId", -1));

		// Completing the task must cancel its reminder alarm, leaving none for the receiver.
		DBLocalUtils.setTaskCompleted(task, true, app);
		assertTrue(alarmsFor(ReminderReceiver.class).isEmpty());
	}

	@Test
	public void combinedRemindersShareOneNotificationThatOpensEachTask() {
		// With combining on, the two reminders that fire must make one notification rather than
		// one for each task.
		UserPrefs.getSharedPrefs(app).edit().putBoolean("pref_combine_reminders", true).commit();
		long first = taskWithReminderTomorrow("First", 8);
		long second = taskWithReminderTomorrow("Second", 9);
		for (long task : new long[] { first, second }) {
			// The receiver gets only the reminder's database ID as its extra.
			Intent fired = new Intent(app, ReminderReceiver.class).putExtra("reminderId", DBLocalUtils.getAllTaskReminders(task)[0].reminderDbId);
			new ReminderReceiver().onReceive(app, fired);
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		// The combined notification is looked up under ID 0, not under a task ID.
		Notification shown = shadowOf(notifications).getNotification(0);
		assertEquals("2 reminders. Select to view tasks.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Opening the combined notification must start an editor for each task.
		DashboardActivity opened = Robolectric.buildActivity(DashboardActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
		long opened1 = shadowOf(opened).getNextStartedActivity().getLongExtra("taskId", -1);
		long opened2 = shadowOf(opened).getNextStartedActivity().getLongExtra("taskId", -1);
		// Two distinct IDs that add up to the sum of the two tasks' IDs let either start order
		// pass.
		assertEquals(first + second, opened1 + opened2);
		assertTrue(opened1 != opened2);
	}

	@Test
	public void dailyRolloverMovesOverdueRepeatingTasksOnce() {
		long task = DBLocalUtils.addTask("Water", list, -1, true);
		// The task is due three days ago and repeats every 7 days with rollover on, so one
		// rollover moves it to today - 3 + 7 = today + 4.
		DBLocalUtils.setTaskDueDate(task, Util.todayJulian() - 3);
		DataHelper.RepeatData repeat = new DataHelper.RepeatData();
		repeat.taskId = task;
		repeat.repeatDays = 7;
		repeat.rollover = true;
		DBLocalUtils.setRepeatData(repeat, true);
		// The rollover already ran today when the app started; this is the next day's alarm.
		UserPrefs.getSharedPrefs(app).edit().putInt("pref_last_rollover", Util.todayJulian() - 1).commit();
		// The daily rollover alarm was armed by app startup and repeats once a day.
		ShadowAlarmManager.ScheduledAlarm daily = alarmsFor(RolloverManager.class).get(0);
		assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());

		new RolloverManager().onReceive(app, shadowOf(daily.operation).getSavedIntent());
		assertEquals(Util.todayJulian() + 4, DBLocalUtils.getTaskDueDate(task));
		// The date is set back again to see whether a second run on the same day moves it.
		DBLocalUtils.setTaskDueDate(task, Util.todayJulian() - 3);
		new RolloverManager().onReceive(app, shadowOf(daily.operation).getSavedIntent());
		// The second run on the same day must leave the date where it is.
		assertEquals(Util.todayJulian() - 3, DBLocalUtils.getTaskDueDate(task));
	}

	@Test
	public void bootRearmsRemindersRolloverAndSync() throws InterruptedException {
		// Yesterday's reminder fired while it auto-snoozed; auto-snooze is off now.
		UserPrefs.getSharedPrefs(app).edit().putBoolean("pref_enable_snooze", false).commit();
		// This task's reminder was yesterday and is marked as snoozing; with snooze off, boot must
		// not arm it.
		long past = taskWithReminderTomorrow("Yesterday", 9);
		DBLocalUtils.setTaskDueDate(past, Util.todayJulian() - 1);
		DBLocalUtils.setReminderSnoozing(DBLocalUtils.getAllTaskReminders(past)[0].reminderDbId, true);
		// After boot, only this reminder, tomorrow at 10:30, should be armed.
		taskWithReminderTomorrow("Later", 10);
		// Clears any alarms already set, so the counts below see only the ones boot sets.
		alarms().getScheduledAlarms().clear();
		new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// The reminders are re-armed on a thread of their own.
		for (int i = 0; i < 100 && alarmsFor(ReminderReceiver.class).isEmpty(); i++)
			Thread.sleep(20);
		// The poll above waits up to 100 × 20 ms = 2 s; after it, exactly one reminder alarm must
		// exist, the one for the later task.
		assertEquals(1, alarmsFor(ReminderReceiver.class).size());
		// Boot also re-arms exactly one rollover alarm.
		assertEquals(1, alarmsFor(RolloverManager.class).size());
		ShadowAlarmManager.ScheduledAlarm sync = alarmsFor(ServerSync.class).get(0);
		// The sync alarm repeats at the configured frequency in milliseconds; for example, 15
		// minutes gives 15 × 60000 = 900000 ms.
		assertEquals(UserPrefs.getSyncFrequencyMinutes() * 60000L, sync.getIntervalMs());
	}

	@Test
	public void taskProviderServesListsAndTasks() {
		long task = DBLocalUtils.addTask("Provided", list, -1, true);
		DBLocalUtils.setTaskDueDate(task, Util.todayJulian());
		// The lists path returns the offline account's list as its first row.
		Cursor lists = app.getContentResolver().query(Uri.withAppendedPath(TaskProvider.CONTENT_URI, "lists"), null, null, null, null);
		assertTrue(lists.moveToFirst());
		assertEquals("Offline List", lists.getString(lists.getColumnIndex("name")));
		// A task is fetched by its ID appended under tasks/, and its row carries the name and the
		// owning list's ID.
		Cursor byId = app.getContentResolver().query(Uri.withAppendedPath(TaskProvider.CONTENT_URI, "tasks/" + task), null, null, null, null);
		assertTrue(byId.moveToFirst());
		assertEquals("Provided", byId.getString(byId.getColumnIndex("name")));
		assertEquals(list, byId.getLong(byId.getColumnIndex("list_id")));
		// The base URI reports the directory form of the MIME type.
		assertEquals("vnd.android.cursor.dir/vnd.galsanor.tasks", app.getContentResolver().getType(TaskProvider.CONTENT_URI));
	}
}
