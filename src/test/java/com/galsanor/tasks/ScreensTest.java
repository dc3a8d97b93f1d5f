/*
 * Reaches dialogs and helper screens through the screens that open them: the colour picker from a
 * long-press popup, settings backup and restore, widget defaults, the reminder-time wheels and the
 * new-task shortcut. Each test starts a fresh Dashboard with external storage reported as mounted
 * and offline lists shown, so that the offline account's list can be chosen.
 */
package com.galsanor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.widget2.WidgetConfigure;
import com.galsanor.tasks.widget2.WidgetPrefs;
import com.kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The classes that the screens were missing, each through the screen that reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private DashboardActivity dashboard;
	private long list;

	@Before
	public void setUp() {
		// The storage state is set before the Dashboard starts, so any check of it during startup
		// sees it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dashboard = TestApp.startDashboard();
		list = UserPrefs.getQuickAddListId();
		// The offline account's list shows once the setting that shows offline lists is on.
		UserPrefs.setShowOfflineLists(true);
	}

	@Test
	public void longPressColorPicksTheTaskColor() {
		// This is the only task in the list, so it is the first row once the list is laid out.
		long task = DBLocalUtils.addTask("Paint me", list, -1, true);
		ListView tasks = TestApp.chooseList(dashboard, "Offline List");
		// Long-pressing the name opens a popup window, which is found as the application's latest
		// popup.
		tasks.getChildAt(0).findViewById(R.id.TaskNameText).performLongClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Each label must appear somewhere under the popup; the label itself is the failure
		// message.
		for (String label : new String[] { "Edit", "Name", "Notes", "Color", "Date", "Repeat", "Reminders" })
			assertTrue(label, TestApp.withText(popup.getContentView(), label) != null);
		TestApp.withText(popup.getContentView(), "Color").performClick();
		ShadowLooper.idleMainLooper();

		// Choosing Color must open the colour picker dialog.
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPickerDialog);
		// The grid's first child is a row, and the button in its second cell sets the task's
		// colour.
		android.view.ViewGroup firstRow = (android.view.ViewGroup) ((android.view.ViewGroup) picker.findViewById(R.id.TaskColorGrid)).getChildAt(0);
		firstRow.getChildAt(1).findViewById(R.id.ColorOptionButton).performClick();
		assertEquals(Color.rgb(204, 0, 0), DBLocalUtils.getTaskColor(task));
	}

	@Test
	public void savedSettingsComeBackOnRestore() throws Exception {
		// Stores true; pausing and stopping the settings screen then starts a save, and the loop
		// polls for up to 2 s until the save file exists.
		UserPrefs.getSharedPrefs(dashboard).edit().putBoolean("pref_delete_completed", true).commit();
		ActivityController<PrefsActivity> prefs = Robolectric.buildActivity(PrefsActivity.class).setup();
		prefs.pause().stop();
		for (int i = 0; i < 100 && !LocalPrefsBackup.prefSaveFileExists(); i++)
			Thread.sleep(20);
		// The value is changed after the save, so only a restore can bring true back.
		UserPrefs.getSharedPrefs(dashboard).edit().putBoolean("pref_delete_completed", false).commit();

		PrefsActivity screen = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		// Loading the saved settings asks for confirmation, which the next line gives.
		TestApp.clickPreference(screen, "pref_backup_load_settings");
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(UserPrefs.getSharedPrefs(dashboard).getBoolean("pref_delete_completed", false));
	}

	@Test
	public void widgetDefaultsSavedFromOneWidgetLoadIntoAnother() {
		Intent first = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
		// The widget ID arrives as the AppWidgetManager extra, so each configure screen edits its
		// own widget's preferences.
		WidgetConfigure configure = Robolectric.buildActivity(WidgetConfigure.class, first).setup().get();
		// The text size is stored as the string 20 and read back later as the int 20.
		new WidgetPrefs(configure, 1).getPrefs().edit().putString("text_size", "20").commit();
		// Saves widget 1's settings as the defaults once the dialog is confirmed.
		TestApp.clickPreference(configure, "save_default");
		TestApp.press(AlertDialog.BUTTON_POSITIVE);

		Intent second = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 2);
		configure = Robolectric.buildActivity(WidgetConfigure.class, second).setup().get();
		// Widget 2 loads the saved defaults, so its text size becomes 20.
		TestApp.clickPreference(configure, "load_default");
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(20, new WidgetPrefs(configure, 2).getTextSize());
	}

	@Test
	public void reminderTimePickedOnTheWheelsIsStored() {
		PrefsActivity screen = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		TestApp.clickPreference(screen, "pref_reminder_default_time");
		Dialog dialog = ShadowDialog.getLatestDialog();
		WheelView hours = dialog.findViewById(R.id.HourWheel);
		WheelView minutes = dialog.findViewById(R.id.MinuteWheel);
		// The hour before the click, so the expected value is one step on with wrap-around; for
		// example, 23 becomes 0.
		int hour = hours.getCurrentItem();
		// The item under the current one steps the wheel forward.
		hours.getChildAt(2).performClick();
		// The minute wheel's top child steps it back; the test expects 59 afterwards.
		minutes.getChildAt(0).performClick();
		dialog.findViewById(R.id.DialogOK).performClick();
		assertEquals((hour + 1) % 24, UserPrefs.getReminderDefaultHour());
		assertEquals(59, UserPrefs.getReminderDefaultMinute());
	}

	@Test
	public void newTaskShortcutCreatesTheTaskInTheWidgetsList() {
		// A second list in the same account, so a task landing there shows that the shortcut's
		// list was used instead of the quick-add list.
		long other = DBLocalUtils.addList("Other", DBLocalUtils.getListAccountId(list));
		NewTaskActivity shortcut = Robolectric.buildActivity(NewTaskActivity.class, new Intent().putExtra("widgetListId", other)).setup().get();
		// The shortcut forwards to the Dashboard, and starting a Dashboard with that intent opens
		// the new-task dialog.
		Intent forwarded = shadowOf(shortcut).getNextStartedActivity();
		dashboard = Robolectric.buildActivity(DashboardActivity.class, forwarded).setup().visible().get();
		Dialog newTask = ShadowDialog.getLatestDialog();
		((EditText) newTask.findViewById(R.id.NewTaskName)).setText("From the widget");
		newTask.findViewById(R.id.NewTaskCreate).performClick();
		ShadowLooper.idleMainLooper();
		// The new task is the first in the widget's list.
		assertEquals("From the widget", DBLocalUtils.getTaskName(DBLocalUtils.getOrderedTasks(other).get(0)));
	}
}
