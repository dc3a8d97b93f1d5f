/*
 * Tests the Google Calendar push against a local fake Google server: each test adds lists and
 * dated tasks to the local database, runs a sync from the dashboard, then reads the events the
 * server holds. setUp starts the server with a device account, opens the dashboard, turns the
 * global push setting on and looks up the account the lists are added under. tearDown stops the
 * server after every test. pushedEvents expects the pushed calendar to be the first one the server
 * lists.
 */
package com.galsanor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsanor.tasks.db.DBLocalUtils;
import com.google.api.services.calendar.model.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import googlestub.CalendarService;
import googlestub.GoogleServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarPushTest {
	private GoogleServer server;
	private DashboardActivity dashboard;
	private long account;

	@Before
	public void setUp() throws Exception {
		server = TestApp.startServerWithDeviceAccount();
		dashboard = TestApp.startDashboard();
		UserPrefs.setPushGCal(true);
		account = DBLocalUtils.getAccountId(TestApp.EMAIL);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Adds a task with no parent (-1) and gives it a due date as a Julian day number, e.g.
	 * todayJulian() + 1 is tomorrow.
	 */
	private long datedTask(long list, String name, int julian) {
		long task = DBLocalUtils.addTask(name, list, -1, true);
		DBLocalUtils.setTaskDueDate(task, julian);
		return task;
	}

	private List<Event> pushedEvents() {
		CalendarService calendar = server.calendar(TestApp.EMAIL);
		// Fails at once if the first calendar does not carry the name from
		// UserPrefs.getGCalName(), so the events read back belong to the pushed calendar.
		assertEquals(UserPrefs.getGCalName(), calendar.calendars().get(0).getSummary());
		return calendar.events(calendar.calendars().get(0).getId());
	}

	@Test
	public void datedTasksOfPushedListsBecomeEventsThatFollowTheirTasks() throws Exception {
		long list = DBLocalUtils.addList("Pushed", account);
		DBLocalUtils.setListPushGCal(list, true);
		long first = datedTask(list, "First", Util.todayJulian() + 1);
		long second = datedTask(list, "Second", Util.todayJulian() + 2);
		// The undated task must not become an event, which is why the count below is 2 and not 3.
		DBLocalUtils.addTask("Undated", list, -1, true);
		TestApp.syncNow(dashboard);
		assertEquals(2, pushedEvents().size());

		// On the next sync, the moved date must update First's event and the completion must
		// remove Second's.
		DBLocalUtils.setTaskDueDate(first, Util.todayJulian() + 5);
		DBLocalUtils.setTaskCompleted(second, true, dashboard);
		TestApp.syncNow(dashboard);

		List<Event> events = pushedEvents();
		assertEquals(1, events.size());
		assertEquals("First", events.get(0).getSummary());
		// The task id, as a string in the private extended property GTO_ID, ties the event back to
		// its task.
		assertEquals("" + first, events.get(0).getExtendedProperties().getPrivate().get("GTO_ID"));
		// The expected date comes from the same Julian day in UTC, formatted yyyy-mm-dd to match
		// the all-day start date's RFC 3339 text.
		android.text.format.Time due = new android.text.format.Time("UTC");
		due.setJulianDay(Util.todayJulian() + 5);
		assertEquals(due.format("%Y-%m-%d"), events.get(0).getStart().getDate().toStringRfc3339());
	}

	@Test
	public void listThatDoesNotPushAddsNoEvents() throws Exception {
		long list = DBLocalUtils.addList("Not pushed", account);
		// New lists push; the Preferences' push-lists dialog turns this one off.
		DBLocalUtils.setListPushGCal(list, false);
		datedTask(list, "Dated", Util.todayJulian() + 1);
		TestApp.syncNow(dashboard);
		assertTrue(pushedEvents().isEmpty());
	}

	@Test
	public void theCalendarTakesTheUsersTimeZoneAndKeepsItsIdOverAnotherOfItsName() throws Exception {
		CalendarService calendar = server.calendar(TestApp.EMAIL);
		calendar.setSetting("timezone", "Europe/Lisbon");
		// This calendar exists before the first sync, so the pushed calendar is created after it
		// and sits at index 1.
		String other = calendar.addCalendar("Other");
		long list = DBLocalUtils.addList("Pushed", account);
		DBLocalUtils.setListPushGCal(list, true);
		datedTask(list, "First", Util.todayJulian() + 1);
		TestApp.syncNow(dashboard);
		com.google.api.services.calendar.model.Calendar pushed = calendar.calendars().get(1);
		assertEquals("Europe/Lisbon", pushed.getTimeZone());

		// The other calendar, listed first, now has the same name: events stay where they were.
		calendar.calendars().get(0).setSummary(UserPrefs.getGCalName());
		datedTask(list, "Second", Util.todayJulian() + 2);
		TestApp.syncNow(dashboard);
		// Both events sit in the calendar the first sync made, found by id, and none in the
		// same-named one listed first.
		assertEquals(2, calendar.events(pushed.getId()).size());
		assertTrue(calendar.events(other).isEmpty());
	}
}
