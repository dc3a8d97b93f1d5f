/*
 * Drives the Preferences activity under Robolectric: settings change either through a preference's
 * change listener or by clicking the preference and pressing its dialog buttons. Results are read
 * back from UserPrefs, DBLocalUtils, started intents, scheduled alarms, toasts and files. setUp
 * marks external storage as mounted, since backups are written under GTO_Backup there, then opens
 * the dashboard and a PrefsActivity. Work that runs on other threads is awaited by polling the
 * database with short sleeps and a bounded count. LiteEdition serves a snapshot of this app's own
 * extras as the other edition's provider.
 */
package com.galsanor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.widget.ListView;
import android.widget.TextView;

import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DBQueries;
import com.galsanor.tasks.db.DataHelper;
import com.galsanor.tasks.db.ExtrasProvider;
import com.galsanor.tasks.sync2.ServerSync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The Preferences screen's jobs: settings, backups, the debug log. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
	private android.app.Application app;
	private DashboardActivity dashboard;
	private long list;
	private PrefsActivity prefs;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		dashboard = TestApp.startDashboard();
		list = UserPrefs.getQuickAddListId();
		prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
	}

	@SuppressWarnings("deprecation")
	private void change(String key, Object value) {
		// Calls the change listener as the framework would; a ListPreference keeps the value only
		// when the listener returns true, and other preference types get no setValue here.
		android.preference.Preference preference = prefs.findPreference(key);
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value) && preference instanceof ListPreference)
			((ListPreference) preference).setValue((String) value);
		ShadowLooper.idleMainLooper();
	}

	private File backup(String name) {
		// Path under GTO_Backup on external storage; backup("") gives the folder itself.
		return new File(new File(Environment.getExternalStorageDirectory(), "GTO_Backup"), name);
	}

	@Test
	public void themeReloadsTheAppAndSyncFrequencyReschedules() {
		change("pref_theme", "1");
		assertEquals(1, UserPrefs.getTheme());
		// A changed theme must start an intent with reloadApp set.
		Intent reload = shadowOf(prefs).getNextStartedActivity();
		assertTrue(reload.getBooleanExtra("reloadApp", false));

		// The frequency is in minutes: 120 becomes an alarm interval of 120 × 60000 = 7,200,000
		// ms.
		change("pref_sync_frequency", "120");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm sync = null;
		// Keeps the last alarm whose PendingIntent targets ServerSync; if none does, sync stays
		// null and the assert throws.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (ServerSync.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				sync = alarm;
		assertEquals(120 * 60000L, sync.getIntervalMs());
	}

	@Test
	public void ringtoneChoiceIsStored() {
		TestApp.clickPreference(prefs, "pref_choose_ringtone");
		Intent picker = shadowOf(prefs).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// Feeds back the picker's result as if the user chose the tone; its string must be stored
		// under pref_ringtone_sound.
		shadowOf(prefs).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), UserPrefs.getSharedPrefs(app).getString("pref_ringtone_sound", null));
	}

	@Test
	public void repeatDefaultsPushListsAndCleanupDialogs() throws InterruptedException {
		long task = DBLocalUtils.addTask("Weekly", list, -1, true);
		DataHelper.RepeatData repeat = new DataHelper.RepeatData();
		repeat.taskId = task;
		repeat.repeatDays = 7;
		DBLocalUtils.setRepeatData(repeat, true);
		((android.preference.CheckBoxPreference) prefs.findPreference("pref_rollover_default")).setChecked(true);
		TestApp.clickPreference(prefs, "pref_repeat_modify_existing");
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(DBLocalUtils.getRepeatData(task).rollover);
		((android.preference.CheckBoxPreference) prefs.findPreference("pref_rollover_default")).setChecked(false);
		TestApp.clickPreference(prefs, "pref_repeat_modify_existing");
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(DBLocalUtils.getRepeatData(task).rollover);

		// The push dialog lists this list first and checked; clicking item 0 unchecks it, so after
		// OK the first push entry has this id at [0] and false at [2].
		long pushed = DBLocalUtils.addList("Pushed", DBLocalUtils.addAccount(TestApp.EMAIL, true));
		TestApp.clickPreference(prefs, "pref_push_lists");
		AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(push.getListView().isItemChecked(0));
		shadowOf(push).clickOnItem(0);
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(pushed, DBLocalUtils.getAllListPushInfo().get(0)[0]);
		assertFalse((Boolean) DBLocalUtils.getAllListPushInfo().get(0)[2]);

		// An empty-named task sits in the list for the whole loop; after each cleanup only one
		// task must be left.
		DBLocalUtils.addTask("", list, -1, true);
		// Each opening finds the duplicate made just before it.
		for (int opening = 0; opening < 2; opening++) {
			DBLocalUtils.addTask("Weekly", list, -1, true);
			TestApp.clickPreference(prefs, "pref_cleanup_tasks");
			TestApp.press(AlertDialog.BUTTON_POSITIVE);
			// Cleanup runs in the background, so this waits up to 100 × 20 ms, about 2 s.
			for (int i = 0; i < 100 && DBLocalUtils.getOrderedTasks(list).size() > 1; i++)
				Thread.sleep(20);
			assertEquals(1, DBLocalUtils.getOrderedTasks(list).size());
		}
	}

	@SuppressWarnings("deprecation")
	@Test
	public void reminderOffsetRefusesTextThatIsNoNumber() {
		android.preference.EditTextPreference offset = (android.preference.EditTextPreference) prefs.findPreference("pref_reminder_default_offset");
		// Types 2, then an empty text; the stored offset must stay 2 with the summary 2 days
		// ahead.
		for (String typed : new String[] { "2", "" }) {
			offset.performClick(prefs.getPreferenceScreen());
			offset.getEditText().setText(typed);
			TestApp.press(AlertDialog.BUTTON_POSITIVE);
		}
		assertEquals(2, UserPrefs.getReminderDefaultOffset());
		assertEquals("2 days ahead", offset.getSummary().toString());
	}

	@Test
	public void deletedListsUndeleteAndListScreensHandBackToTheDashboard() {
		long other = DBLocalUtils.addList("Old List", DBLocalUtils.getListAccountId(list));
		DBLocalUtils.deleteList(other);
		// A new PrefsActivity is built after the delete, so its deleted-lists preference holds
		// that one list.
		ActivityController<PrefsActivity> controller = Robolectric.buildActivity(PrefsActivity.class).setup();
		prefs = controller.get();
		ListPreference deleted = (ListPreference) prefs.findPreference("pref_deleted_lists");
		assertEquals(1, deleted.getEntries().length);
		// Choosing the entry's value undeletes that list.
		change("pref_deleted_lists", deleted.getEntryValues()[0].toString());
		assertTrue(DBLocalUtils.isListActive(other));

		TestApp.clickPreference(prefs, "pref_edit_lists");
		// Edit Lists finishes the preferences screen, and the next dashboard opens the Edit Lists
		// dialog.
		assertTrue(prefs.isFinishing());
		dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		assertEquals("Edit Lists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void shortcutAboutAndLicenceCheck() {
		// The install request goes to the home screen app.
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		android.content.pm.ResolveInfo launcher = new android.content.pm.ResolveInfo();
		launcher.activityInfo = new android.content.pm.ActivityInfo();
		launcher.activityInfo.packageName = "com.example.launcher";
		launcher.activityInfo.name = "com.example.launcher.Home";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
		TestApp.clickPreference(prefs, "pref_shortcut_new_task");
		// The last broadcast is the install request, whose EXTRA_SHORTCUT_INTENT must open
		// NewTaskActivity.
		Intent install = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(NewTaskActivity.class.getName(), shortcut.getComponent().getClassName());

		// After dialog 9's negative button, the latest alert's message must begin with the licence
		// agreement.
		prefs.showDialog(9);
		ShadowLooper.idleMainLooper();
		TestApp.press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("End User License Agreement"));

		// The licence server's stand-in refuses: the edition stays as it was and the refusal is logged.
		TestApp.clickPreference(prefs, "pref_license_check");
		assertTrue(UserPrefs.isFull());
		// The edition must stay full after the refused check, and also once a new PrefsActivity is
		// created.
		prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		assertTrue(UserPrefs.isFull());
	}

	@Test
	public void databaseIsSavedRestoredAndExported() throws Exception {
		DBLocalUtils.addTask("Keep me", list, -1, true);
		// Save copies the database to task_data.db; after the task is deleted, loading the file
		// with OK brings the task back.
		TestApp.clickPreference(prefs, "pref_backup_save_data");
		assertTrue(backup("task_data.db").exists());
		DBLocalUtils.deleteTask(DBLocalUtils.getOrderedTasks(list).get(0));
		assertTrue(DBLocalUtils.getOrderedTasks(list).isEmpty());

		TestApp.clickPreference(prefs, "pref_backup_load_data");
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Keep me", DBLocalUtils.getTaskName(DBLocalUtils.getOrderedTasks(list).get(0)));

		DBLocalUtils.setNotes(DBLocalUtils.addTask("Milk, eggs", list, -1, true), "say \"fresh\"");
		TestApp.clickPreference(prefs, "pref_backup_export_data");
		String csv = new String(Files.readAllBytes(backup("task_export.csv").toPath()), StandardCharsets.UTF_8);
		assertTrue(csv.contains("Keep me"));
		// Export quotes fields that hold a comma or quote and doubles inner quotes: say "fresh"
		// becomes "say ""fresh""". The csv message prints the file if the check fails.
		assertTrue(csv, csv.contains("\"Milk, eggs\",\"say \"\"fresh\"\"\""));
	}

	@Test
	public void aFullCardIsReportedWhenSavingOrExporting() throws Exception {
		DBLocalUtils.addTask("Saved", list, -1, true);
		// Both backup names become symbolic links to /dev/full, where every write fails with a
		// no-space error, so save and export must show their failure toasts.
		backup("").mkdirs();
		for (String name : new String[] { "task_data.db", "task_export.csv" })
			Files.createSymbolicLink(backup(name).toPath(), new File("/dev/full").toPath());
		TestApp.clickPreference(prefs, "pref_backup_save_data");
		assertEquals("Could not save database file.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		TestApp.clickPreference(prefs, "pref_backup_export_data");
		assertEquals("Could not export.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newInstallOffersTheSavedSettings() throws Exception {
		UserPrefs.getSharedPrefs(app).edit().putString("pref_snooze", "25").commit();
		// Snooze 25 is autosaved, then every preference is cleared as on a fresh install.
		LocalPrefsBackup.autosavePreferences(app);
		UserPrefs.getSharedPrefs(app).edit().clear().commit();
		dashboard = TestApp.startDashboard();
		AlertDialog restore = null;
		// Several dialogs can be shown at start; the one still showing with the title Restore
		// Settings is picked.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown.isShowing() && "Restore Settings".equals(shadowOf((AlertDialog) shown).getTitle().toString()))
				restore = (AlertDialog) shown;
		restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(25, UserPrefs.getReminderSnooze());
	}

	/**
	 * The Lite edition installed beside this one: its provider serves the extras it held, row by
	 * row as this app's own provider gives them.
	 */
	public static class LiteEdition extends ExtrasProvider {
		/**
		 * Snapshot of this app's extras, taken on the first query after it is set to null;
		 * extrasAreImportedFromTheLiteEdition resets it before registering the provider.
		 */
		static MatrixCursor extras;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Copies every row, as strings, into a MatrixCursor, so later changes to this app's
			// database do not change what this provider serves.
			if (extras == null) {
				Cursor own = super.query(uri, projection, selection, selectionArgs, sortOrder);
				extras = new MatrixCursor(own.getColumnNames());
				while (own.moveToNext()) {
					Object[] row = new Object[own.getColumnCount()];
					for (int i = 0; i < row.length; i++)
						row[i] = own.getString(i);
					extras.addRow(row);
				}
			}
			// Rewinds the shared cursor on every query, so each caller reads from the first row
			// even after an earlier caller moved it.
			extras.moveToPosition(-1);
			return extras;
		}
	}

	@Test
	public void extrasAreImportedFromTheLiteEdition() throws InterruptedException {
		long task = DBLocalUtils.addTask("Lite task", list, -1, true);
		DBLocalUtils.setTaskServerId(task, "server-1");
		DBLocalUtils.setListServerId(list, "list-1");
		DataHelper.RepeatData repeat = new DataHelper.RepeatData();
		repeat.taskId = task;
		repeat.repeatDays = 3;
		repeat.repeatFromComplete = true;
		DBLocalUtils.setRepeatData(repeat, true);
		DataHelper.ReminderData reminder = new DataHelper.ReminderData();
		reminder.customizeNotification = true;
		reminder.cnAutoSnooze = true;
		DBLocalUtils.setReminders(app, task, new DataHelper.ReminderData[] { reminder }, false);
		LiteEdition.extras = null;
		// Registered under the other edition's authority, so the import reads from this provider.
		Robolectric.setupContentProvider(LiteEdition.class, "com.galsanor.tasks_trial.extrasprovider");
		// This first query takes the snapshot, with repeat 3 from completion and the auto-snooze
		// reminder; both are then cleared, so only the import can restore them.
		app.getContentResolver().query(ExtrasProvider.CONTENT_URI, null, null, null, null);
		repeat.repeatDays = 0;
		repeat.repeatFromComplete = false;
		DBLocalUtils.setRepeatData(repeat, true);
		DBLocalUtils.setReminders(app, task, null, false);

		TestApp.clickPreference(prefs, "pref_pull_extras_from_lite");
		// The import runs on a thread of its own, reminders before repeats.
		for (int i = 0; i < 100 && DBLocalUtils.getTaskRepeatDays(task) != 3; i++)
			Thread.sleep(20);
		assertEquals(3, DBLocalUtils.getTaskRepeatDays(task));
		assertTrue(DBLocalUtils.getTaskRepeatFromComplete(task));
		assertTrue(DBLocalUtils.getFirstTaskReminder(task).cnAutoSnooze);
	}

	@Test
	public void debugLogListsShowsErasesAndEmails() {
		// One known entry, which the debug screen must list, show, email and erase.
		Dbg.log("PrefsTest", "first entry");
		TestApp.clickPreference(prefs, "pref_debug_logs");
		assertEquals(DebuggerActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
		DebuggerActivity debugger = Robolectric.buildActivity(DebuggerActivity.class).setup().get();
		ListView logs = debugger.getListView();
		shadowOf(logs).populateItems();
		assertTrue(logs.getCount() >= 1);
		shadowOf(logs).performItemClick(0);
		// After the click, the first row's message view holds the entry's text.
		assertTrue(((TextView) logs.getChildAt(0).findViewById(R.id.DbgLogMessage)).getText().toString().contains("first entry"));

		debugger.findViewById(R.id.DebugEmail).performClick();
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		Intent email = shadowOf(debugger).getNextStartedActivity();
		assertEquals("GTO Debug Logs", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("first entry"));

		debugger.findViewById(R.id.DebugEraseLogs).performClick();
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		// Erasing empties the rows that getDebugQuery reads.
		assertEquals(0, DBQueries.getDebugQuery().getCount());
	}
}
