/*
 * Runs syncs against a stub Google server that accepts the device account's tokens; the server is
 * started before each test and stopped after it. Tests seed the server through its tasks service,
 * start a Dashboard, trigger a full or send-only sync and wait for it. They then compare the
 * server's live tasks with the local database by mapping server IDs to local ones.
 */
package com.galsanor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;

import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.sync2.ServerSync;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import googlestub.GoogleServer;
import googlestub.TasksService;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private GoogleServer server;
	/**
	 * The tasks service for the test account on the stub server.
	 */
	private TasksService tasks;

	@Before
	public void setUp() throws Exception {
		server = TestApp.startServerWithDeviceAccount();
		tasks = server.tasks(TestApp.EMAIL);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Finds a server list's ID by its title; a title that is not found fails the test with an
	 * AssertionError.
	 */
	private String serverListId(String title) {
		for (TaskList list : tasks.lists())
			if (list.getTitle().equals(title))
				return list.getId();
		throw new AssertionError("no list " + title);
	}

	@Test
	public void syncNowSendsLocalTasksAndBringsBackServerTasks() throws Exception {
		String serverList = tasks.addList("Server List");
		tasks.addTask(serverList, "Made on the server", "its notes", null);
		DashboardActivity dashboard = TestApp.startDashboard();
		long account = DBLocalUtils.getAccountId(TestApp.EMAIL);
		long localList = DBLocalUtils.addList("Local List", account);
		// A local task in a local list, both unknown to the server until the sync.
		DBLocalUtils.addTask("Made here", localList, -1, true);

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits while the sync is busy, then checks that it completed and that data went both
		// ways.
		TestApp.waitForSync();

		assertEquals(ServerSync.SyncStatus.COMPLETE, ServerSync.getStatus());
		// The local list now exists on the server with the task in it.
		assertEquals("Made here", tasks.liveTasks(serverListId("Local List")).get(0).getTitle());
		long pulledList = DBLocalUtils.getListDbId(serverList);
		// The pulled task is found locally by its server ID within the local copy of the server
		// list.
		long pulled = DBLocalUtils.getTaskDbId(tasks.liveTasks(serverList).get(0).getId(), pulledList);
		assertEquals("Made on the server", DBLocalUtils.getTaskName(pulled));
		assertTrue(dashboard.getTitle().toString().startsWith("All Lists"));
	}

	@Test
	public void sendOnlySyncCarriesEditDeleteAndMove() throws Exception {
		String serverList = tasks.addList("List");
		Task a = tasks.addTask(serverList, "A", null, null);
		Task b = tasks.addTask(serverList, "B", null, null);
		Task c = tasks.addTask(serverList, "C", null, null);
		DashboardActivity dashboard = TestApp.startDashboard();
		// A full sync runs first, so the three server tasks exist locally with server IDs to look
		// them up by.
		ServerSync.syncAccount(-1, ServerSync.SyncType.FULL_MANUAL, dashboard, dashboard, dashboard.syncStatusHandler);
		TestApp.waitForSync();
		long list = DBLocalUtils.getListDbId(serverList);

		// The server lists C, B, A: A goes under B, B is renamed and C deleted.
		DBLocalUtils.indent(DBLocalUtils.getTaskDbId(a.getId(), list));
		DBLocalUtils.renameTask(DBLocalUtils.getTaskDbId(b.getId(), list), "B renamed");
		DBLocalUtils.deleteTask(DBLocalUtils.getTaskDbId(c.getId(), list));
		// Reporting the change to the Dashboard starts a sync, and its status shows it sends
		// changes without a full pull.
		dashboard.onTaskChanged(DBLocalUtils.getTaskDbId(b.getId(), list), list);
		TestApp.waitForSync();

		assertEquals(ServerSync.SyncStatus.COMPLETE_SEND_ONLY, ServerSync.getStatus());
		// With C deleted, two live tasks remain: B renamed, and A, now a child of B.
		assertEquals(2, tasks.liveTasks(serverList).size());
		for (Task task : tasks.liveTasks(serverList)) {
			if (task.getId().equals(b.getId()))
				assertEquals("B renamed", task.getTitle());
			else
				assertEquals(b.getId(), task.getParent());
		}

		// Tasks made at the top of the list stand in the server's order without a full sync.
		TestApp.chooseList(dashboard, "List");
		// Each task is made with the top box checked, so the newest is on top: making Gamma, then
		// Beta, then Alpha gives the order Alpha, Beta, Gamma.
		for (String name : new String[] { "Gamma", "Beta", "Alpha" }) {
			Dialog newTask = TestApp.newTaskDialog(dashboard, name);
			((CheckBox) newTask.findViewById(R.id.NewTaskTop)).setChecked(true);
			newTask.findViewById(R.id.NewTaskCreate).performClick();
			// Each creation starts its own send, which is awaited before the next task is made.
			TestApp.waitForSync();
		}
		ArrayList<String> onServer = new ArrayList<String>();
		// Single-letter titles are dropped, which leaves out A, the child of B.
		for (Task task : tasks.liveTasks(serverList))
			if (task.getTitle().length() > 1)
				onServer.add(task.getTitle());
		assertEquals("[Alpha, Beta, Gamma, B renamed]", onServer.toString());
		// Locally, A shows under B at the end of the list.
		assertEquals("[Alpha, Beta, Gamma, B renamed, A]", TestApp.shownNames(TestApp.chooseList(dashboard, "List")).toString());
	}

	@Test
	public void refusedTokenEndsInErrorWithLoginPrompt() throws Exception {
		// The tasks token is revoked before the Dashboard starts, so the server refuses it.
		server.revokeToken(TestApp.TOKEN);
		DashboardActivity dashboard = TestApp.startDashboard();
		// Set to -1 before the sync; the same value is expected after the error.
		DashboardActivity.accountNeedingUserLogin = -1;
		ServerSync.syncAccount(-1, ServerSync.SyncType.FULL_MANUAL, dashboard, dashboard, dashboard.syncStatusHandler);
		TestApp.waitForSync();

		assertEquals(ServerSync.SyncStatus.ERROR, ServerSync.getStatus());
		assertTrue(dashboard.getTitle().toString().contains("Sync error"));
		// The Dashboard took the login request and asks the user to log in again.
		assertEquals(-1, DashboardActivity.accountNeedingUserLogin);
		// The login prompt is the latest alert dialog, titled with the account's address.
		assertEquals("Login " + TestApp.EMAIL, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void taskCompletedOnTheServerArrivesAsItIs() throws Exception {
		String serverList = tasks.addList("Done List");
		// The server task is marked completed, with a completion time, before any sync runs.
		tasks.addTask(serverList, "Done there", null, null).setStatus("completed").setCompleted(new com.google.api.client.util.DateTime(System.currentTimeMillis()));
		DashboardActivity dashboard = TestApp.startDashboard();
		// Delete-completed is on, yet the task must stay.
		UserPrefs.getSharedPrefs(dashboard).edit().putBoolean("pref_delete_completed", true).commit();
		// Two syncs run, so a second pass must neither remove the task nor reopen it.
		TestApp.syncNow(dashboard);
		TestApp.syncNow(dashboard);
		long pulled = DBLocalUtils.getTaskDbId(tasks.liveTasks(serverList).get(0).getId(), DBLocalUtils.getListDbId(serverList));
		assertTrue(DBLocalUtils.isTaskActive(pulled));
		assertTrue(DBLocalUtils.isTaskCompleted(pulled));
	}
}
