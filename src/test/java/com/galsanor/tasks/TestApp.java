package com.galsanor.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.sync2.ServerSync;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
		return Robolectric.buildActivity(DashboardActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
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
