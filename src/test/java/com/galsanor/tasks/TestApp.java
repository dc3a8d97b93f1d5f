package com.galsanor.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.sync2.ServerSync;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.function.Predicate;

import googlestub.GoogleServer;

/**
 * Test helpers: the Google replacement on 127.0.0.1 with a device account whose token it
 * accepts, the app started from its launcher intent, and waiting for syncs.
 */
class TestApp {
	static final String EMAIL = "user@example.com";
	static final String TOKEN = "device-token";
	static final String CALENDAR_TOKEN = "device-calendar-token";

	/** Robolectric keeps the app's static state between tests: the database is closed for good. */
	static void reset() {
		while (DBHolder.getContext() != null)
			DBHolder.closeDB();
		DashboardActivity.displayDeletedTasks = false;
		// The app's clock starts at today's date, as a device's does.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	static GoogleServer startServerWithDeviceAccount() throws Exception {
		reset();
		GoogleServer server = new GoogleServer();
		System.setProperty("gto.server", server.url());
		Account account = new Account(EMAIL, "com.google");
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
		AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, "Manage your tasks", TOKEN);
		server.allowToken(TOKEN, EMAIL);
		AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, "Manage your calendars", CALENDAR_TOKEN);
		server.allowToken(CALENDAR_TOKEN, EMAIL);
		return server;
	}

	/** A full sync as the menu's Sync Now starts it. */
	static void syncNow(DashboardActivity dashboard) throws InterruptedException {
		ServerSync.syncAccount(-1, ServerSync.SyncType.FULL_MANUAL, dashboard, dashboard, dashboard.syncStatusHandler);
		waitForSync();
	}

	static DashboardActivity startDashboard() {
		reset();
		return Robolectric.buildActivity(DashboardActivity.class, new Intent(Intent.ACTION_MAIN)).setup().visible().get();
	}

	/** Shows the list as the list button's Choose List dialog does, and lays out its rows. */
	static ListView chooseList(DashboardActivity dashboard, String name) {
		dashboard.findViewById(R.id.ListSelectButton).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
		Cursor lists = (Cursor) choose.getListView().getAdapter().getItem(0);
		for (lists.moveToFirst(); !name.equals(lists.getString(lists.getColumnIndex("name"))); lists.moveToNext())
			;
		shadowOf(choose).clickOnItem(lists.getPosition());
		ShadowLooper.idleMainLooper();
		ListView tasks = dashboard.findViewById(R.id.MainList);
		shadowOf(tasks).populateItems();
		return tasks;
	}

	/** The new-task dialog, opened by the Dashboard's new-task button, with the name typed in. */
	static Dialog newTaskDialog(DashboardActivity dashboard, String name) {
		dashboard.findViewById(UserPrefs.getCreateTaskButtonLeft() ? R.id.NewTaskButtonLeft : R.id.NewTaskButtonRight).performClick();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.NewTaskName)).setText(name);
		return dialog;
	}

	/** The names that the task rows show, top to bottom. */
	static ArrayList<String> shownNames(ListView rows) {
		shadowOf(rows).populateItems();
		ArrayList<String> shown = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView name = rows.getChildAt(i).findViewById(R.id.TaskNameText);
			if (name != null)
				shown.add(name.getText().toString());
		}
		return shown;
	}

	/** The dialog on top, with its button pressed and the result handled. */
	static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The first view under root that shows this text. */
	static View withText(View root, String text) {
		return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	/** The first view under root of this type. */
	static View ofType(View root, Class<?> type) {
		return find(root, type::isInstance);
	}

	private static View find(View root, Predicate<View> wanted) {
		if (wanted.test(root))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), wanted);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Clicks a preference as the screen does. */
	@SuppressWarnings("deprecation")
	static void clickPreference(PreferenceActivity screen, String key) {
		Preference preference = screen.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		ShadowLooper.idleMainLooper();
	}

	static void waitForSync() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 600 && ServerSync.isBusy(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}
}
