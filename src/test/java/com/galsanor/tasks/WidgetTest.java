/*
 * Drives the app's home-screen widgets under Robolectric and checks what they draw and what they
 * store. setUp puts two tasks in the quick-add list, whose id the tests keep in list. Each test
 * then creates widgets through the shadow AppWidgetManager, or sends the intents that buttons,
 * rows and launchers send. Most of these steps only start services, so runStartedServices must
 * follow them: it runs each WidgetService intent, waits for its worker and drains the main looper.
 * The results are read back from WidgetPrefs and from shown, which flattens a widget's visible
 * texts into one string.
 */
package com.galsanor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.widget2.ScrollProvider;
import com.galsanor.tasks.widget2.TaskWidget;
import com.galsanor.tasks.widget2.TaskWidget4x4;
import com.galsanor.tasks.widget2.URIForwardActivity;
import com.galsanor.tasks.widget2.WidgetConfigure4x4;
import com.galsanor.tasks.widget2.WidgetHelper;
import com.galsanor.tasks.widget2.WidgetPrefs;
import com.galsanor.tasks.widget2.WidgetService;
import com.galsanor.tasks.widget2.nativescroll.NativeScrollService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import googlestub.GoogleServer;
import googlestub.TasksService;

/** The home-screen widgets, driven as a launcher drives them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private Application app;
	/**
	 * Shadow of the app's AppWidgetManager: it creates the widgets and holds the views they last
	 * drew, which shown and syncButton read.
	 */
	private ShadowAppWidgetManager widgets;
	/**
	 * Id of the quick-add list that holds Alpha and Beta. Tests use it as the list a widget is
	 * expected to show.
	 */
	private long list;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		DashboardActivity dashboard = TestApp.startDashboard();
		UserPrefs.setShowOfflineLists(true);
		list = UserPrefs.getQuickAddListId();
		DBLocalUtils.addTask("Beta", list, -1, true);
		DBLocalUtils.addTask("Alpha", list, -1, true);
		dashboard.finish();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	/** Runs the services that the app has started, as Android would, until none is left. */
	private void runStartedServices() throws InterruptedException {
		// getNextStartedService takes the intents off the queue in the order they were started, so
		// services started while one runs are picked up by the same loop. Intents for any other
		// service are taken off and dropped.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			String service = started.getComponent().getClassName();
			if (service.equals(WidgetService.class.getName())) {
				// Flags 0 and start id 1 are passed as a first, plain start of the service.
				WidgetService running = Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1).get();
				// Each command runs on a thread of its own, which stops the service at its end.
				for (int i = 0; i < 500 && !shadowOf(running).isStoppedBySelf(); i++)
					Thread.sleep(10);
				// Runs what is queued on the main looper, so work handed back to the main thread
				// is done before the next intent or the test's checks.
				ShadowLooper.idleMainLooper();
			}
		}
	}

	/**
	 * Gives the widget's visible texts in depth-first order, each followed by '|'. For example, a
	 * title "T" above rows "A" and "B" gives "T|A|B|", so contains checks match within one view's
	 * text.
	 */
	private String shown(int widgetId) {
		StringBuilder texts = new StringBuilder();
		collect(widgets.getViewFor(widgetId), texts);
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		// Only the view's own visibility is checked, so a visible TextView inside a hidden group
		// is still collected.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			texts.append(((TextView) view).getText()).append('|');
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				collect(((android.view.ViewGroup) view).getChildAt(i), texts);
	}

	private int addWidget(Class<? extends TaskWidget> provider) throws InterruptedException {
		// The services that the provider starts for the new widget are run before returning, so
		// the caller gets an id whose widget is already drawn.
		int id = widgets.createWidget(provider, R.layout.widget2_layout);
		runStartedServices();
		return id;
	}

	@Test
	public void newWidgetShowsItsListsTasks() throws Exception {
		int id = addWidget(TaskWidget.class);
		// shown(id) is the failure message, so a failing run prints what the widget showed.
		assertTrue(shown(id), shown(id).contains("Alpha"));
		assertTrue(shown(id).contains("Beta"));
		// The stored size depends on the provider class: 101 for TaskWidget, 103 for
		// TaskWidget4x4.
		assertEquals(101, new WidgetPrefs(app, id).getWidgetSize());
		int large = addWidget(TaskWidget4x4.class);
		assertEquals(103, new WidgetPrefs(app, large).getWidgetSize());
	}

	@Test
	public void configureScreenSavesAndRedraws() throws Exception {
		int id = addWidget(TaskWidget4x4.class);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		WidgetConfigure4x4 screen = Robolectric.buildActivity(WidgetConfigure4x4.class, configure).setup().get();
		// These prefs are written straight to the widget's preferences, in place of the screen's
		// fields. The save must then store list_id as the widget's list.
		new WidgetPrefs(app, id).getPrefs().edit().putString("text_size", "20").putString("list_id", "" + list).commit();
		TestApp.clickPreference(screen, "pref_save");
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		runStartedServices();
		assertEquals(list, new WidgetPrefs(app, id).getListId());
		assertTrue(shown(id), shown(id).contains("Offline List"));
		TextView alpha = (TextView) TestApp.withText(widgets.getViewFor(id), "Alpha");
		// "20" is in sp and the TextView reports pixels, so it is converted with the display
		// metrics; at a scaled density of 1.5 the row's text must be 30 px.
		assertEquals(android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, 20, app.getResources().getDisplayMetrics()), alpha.getTextSize(), 0.01);
	}

	@Test
	public void buttonsChangeListAndPageAndOpenTheApp() throws Exception {
		// Four more tasks make six in the list, giving the page-down button a second page to show.
		for (String name : new String[] { "Task 3", "Task 4", "Task 5", "Task 6" })
			DBLocalUtils.addTask(name, list, -1, false);
		// A second list in the same account as list, so next_list has another list to move to.
		DBLocalUtils.addList("Second", DBLocalUtils.getListAccountId(list));
		int id = addWidget(TaskWidget.class);
		assertTrue(shown(id).contains("Alpha"));
		// A button press reaches WidgetService as the widget id plus the button's view id. Pages
		// count from 0, so page 1 is shown as "Pg 2".
		app.startService(new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(WidgetHelper.EXTRA_BUTTON_CODE, R.id.widget_button_page_down));
		runStartedServices();
		assertEquals(1, new WidgetPrefs(app, id).getPage());
		assertTrue(shown(id), shown(id).contains("Pg 2 - Offline List"));

		long shownList = new WidgetPrefs(app, id).getListId();
		app.startService(new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(WidgetHelper.EXTRA_BUTTON_CODE, R.id.widget_button_next_list));
		runStartedServices();
		// This only checks that the list changed; the title check below pins it to Second.
		assertTrue(shownList != new WidgetPrefs(app, id).getListId());
		assertTrue(shown(id), shown(id).contains("Second"));

		app.startService(new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(WidgetHelper.EXTRA_BUTTON_CODE, R.id.widget_button_list_item));
		runStartedServices();
		// The list-name button opens the app at DashboardActivity.
		assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rowActionsCompleteAndOpenTasks() throws Exception {
		int id = addWidget(TaskWidget.class);
		long alpha = DBLocalUtils.getOrderedTasks(list).get(0);
		// The row's action is the path segment before the task id ("complete" or "open").
		// URIForwardActivity passes it on, and the services it starts are run next.
		Robolectric.buildActivity(URIForwardActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("gto://galsanor_widget/task/complete/" + alpha))).setup();
		runStartedServices();
		assertTrue(DBLocalUtils.isTaskCompleted(alpha));

		Robolectric.buildActivity(URIForwardActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("gto://galsanor_widget/task/open/" + alpha))).setup();
		runStartedServices();
		Intent open = shadowOf(app).getNextStartedActivity();
		// The defaults differ from any real id, so a missing extra fails the check.
		assertEquals(list, open.getLongExtra("widgetListId", -100));
		assertEquals(alpha, open.getLongExtra("widgetTaskId", -1));
		assertNotNull(shown(id));
	}

	@Test
	public void scrollingWidgetGetsItsRowsFromTheScrollProvider() throws Exception {
		int id = addWidget(TaskWidget.class);
		WidgetPrefs prefs = new WidgetPrefs(app, id);
		// Scrolling is switched on by writing the prefs directly. The provider is then queried at
		// its content URI with the widget id appended.
		prefs.getPrefs().edit().putBoolean("scrollable", true).putString("list_id", "" + list).commit();
		Cursor rows = app.getContentResolver().query(Uri.parse(ScrollProvider.CONTENT_URI + "/" + id), null, null, null, null);
		assertEquals(3, rows.getCount());

		Intent adapter = new Intent(app, NativeScrollService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(NativeScrollService.class).create().get().onGetViewFactory(adapter);
		// onCreate and then onDataSetChanged must come before getCount, in the order the
		// framework's adapter calls them.
		factory.onCreate();
		factory.onDataSetChanged();
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < factory.getCount(); i++) {
			RemoteViews row = factory.getViewAt(i);
			// With a null parent, apply inflates each row on its own.
			collect(row.apply(app, null), texts);
		}
		assertTrue(texts.toString(), texts.toString().contains("Alpha"));

		// A launcher with its own scrolling says so with the hpp protocol.
		app.sendBroadcast(new Intent("mobi.intuitit.android.hpp.ACTION_READY").setClass(app, TaskWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		ShadowLooper.idleMainLooper();
		assertTrue(new WidgetPrefs(app, id).getHppScroll());
	}

	/** The footer's sync button as it shows now: the one visible button in its place. */
	private View syncButton(int widgetId) {
		// The child at WidgetFooterPos3 is a group of alternative buttons. The loop returns the
		// first visible one.
		ViewGroup place = (ViewGroup) ((ViewGroup) widgets.getViewFor(widgetId).findViewById(R.id.WidgetFooterPos3)).getChildAt(0);
		for (int i = 0;; i++)
			if (place.getChildAt(i).getVisibility() == View.VISIBLE)
				return place.getChildAt(i);
	}

	@Test
	public void syncButtonPullsTasksAndComesBackAfterEachSync() throws Exception {
		GoogleServer server = TestApp.startServerWithDeviceAccount();
		try {
			TasksService tasks = server.tasks(TestApp.EMAIL);
			String serverList = tasks.addList("Server List");
			DashboardActivity dashboard = TestApp.startDashboard();
			// Puts the device account into the local database, so the sync has an account to pull
			// for.
			DBLocalUtils.addAccount(TestApp.EMAIL, true);
			dashboard.finish();
			int id = addWidget(TaskWidget.class);
			for (String pulled : new String[] { "First pull", "Second pull" }) {
				tasks.addTask(serverList, pulled, null, null);
				// The server answers only once the widget has been drawn.
				synchronized (server) {
					syncButton(id).performClick();
					runStartedServices();
					assertFalse(syncButton(id).hasOnClickListeners());
				}
				// After the sync ends, its services are run so the widget is redrawn before the
				// button is checked again.
				TestApp.waitForSync();
				runStartedServices();
				assertTrue(syncButton(id).hasOnClickListeners());
				// The widget shows the list that the first sync brought down.
				new WidgetPrefs(app, id).getPrefs().edit().putString("list_id", "" + DBLocalUtils.getListDbId(serverList)).commit();
			}
			assertTrue(shown(id), shown(id).contains("Second pull"));
		} finally {
			// Stopped even when an assertion fails, so the HTTP server doesn't outlive the test.
			server.stop();
		}
	}

	@Test
	public void editsInTheAppRefreshTheWidgets() throws Exception {
		int id = addWidget(TaskWidget.class);
		// Gamma goes straight into the database, which triggers no redraw by itself. Only pausing
		// and stopping the dashboard below can start the services that bring it onto the widget.
		DBLocalUtils.addTask("Gamma", list, -1, true);
		Robolectric.buildActivity(DashboardActivity.class).setup().pause().stop();
		runStartedServices();
		assertTrue(shown(id), shown(id).contains("Gamma"));
	}
}
