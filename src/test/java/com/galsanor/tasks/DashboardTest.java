/*
 * Drives the main task screen under Robolectric by clicking its views, pressing dialog buttons and
 * sending touch events, then checks the outcome mostly through DBLocalUtils. setUp turns on the
 * previous/next list buttons before the dashboard is created, dismisses the dialog the dashboard
 * shows on start, shows offline lists and keeps the quick-add list as the one the helpers read.
 * Actions are followed by ShadowLooper.idleMainLooper() so posted work runs before any assert.
 * taskNamed and names read the list's tasks in stored order, so they see the database and not the
 * current sort or filter.
 */
package com.galsanor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** The main screen's jobs, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	private DashboardActivity dashboard;
	private long list;

	@Before
	public void setUp() {
		// The previous and next list buttons show when this setting is on.
		RuntimeEnvironment.getApplication().getSharedPreferences(UserPrefs.getSharedPrefsFileName(), 0).edit().putBoolean("pref_list_nav_buttons", true).commit();
		dashboard = TestApp.startDashboard();
		// startDashboard leaves a dialog showing; it is dismissed so each test starts on the bare
		// screen.
		ShadowDialog.getLatestDialog().dismiss();
		UserPrefs.setShowOfflineLists(true);
		// Tasks made through the new-task dialog land in this list, and taskNamed and names read
		// from it.
		list = UserPrefs.getQuickAddListId();
	}

	private ListView showList(String name) {
		return TestApp.chooseList(dashboard, name);
	}

	private void click(int id) {
		dashboard.findViewById(id).performClick();
		// Runs the work the click posted to the main looper before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	private long createTask(String name) {
		TestApp.newTaskDialog(dashboard, name).findViewById(R.id.NewTaskCreate).performClick();
		ShadowLooper.idleMainLooper();
		return taskNamed(name);
	}

	/**
	 * Returns -1 when no task in the list has the name; with duplicate names, the first in stored
	 * order wins.
	 */
	private long taskNamed(String name) {
		for (long id : DBLocalUtils.getOrderedTasks(list))
			if (name.equals(DBLocalUtils.getTaskName(id)))
				return id;
		return -1;
	}

	private ArrayList<String> names() {
		ArrayList<String> names = new ArrayList<String>();
		for (long id : DBLocalUtils.getOrderedTasks(list))
			names.add(DBLocalUtils.getTaskName(id));
		return names;
	}

	/** Taps the task's row, which selects it. */
	private void select(ListView rows, String name) {
		// populateItems lays out the ListView's rows so withText can find the row by its text.
		shadowOf(rows).populateItems();
		TestApp.withText(rows, name).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void newTaskDialogStoresDateRepeatNotesColorAndSubtask() {
		showList("Offline List");
		Dialog dialog = TestApp.newTaskDialog(dashboard, "Water plants");
		// Each sub-dialog opens over the new-task dialog, so getLatestDialog returns the
		// sub-dialog while the new-task dialog stays open underneath.
		dialog.findViewById(R.id.NewTaskNotes).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.TaskNotes)).setText("the fern too");
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		dialog.findViewById(R.id.NewTaskDate).performClick();
		ShadowLooper.idleMainLooper();
		// Accepting the calendar without a pick keeps today, which the due-date assert expects.
		ShadowDialog.getLatestDialog().findViewById(R.id.CalendarOK).performClick();
		dialog.findViewById(R.id.NewTaskRepeat).performClick();
		ShadowLooper.idleMainLooper();
		// Weekly is stored as 7 repeat days.
		ShadowDialog.getLatestDialog().findViewById(R.id.RepeatWeekly).performClick();
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		dialog.findViewById(R.id.NewTaskColor).performClick();
		ShadowLooper.idleMainLooper();
		Dialog picker = ShadowDialog.getLatestDialog();
		TestApp.withText(picker.findViewById(R.id.TaskColorGrid), "None").performClick();
		dialog.findViewById(R.id.NewTaskCreate).performClick();
		ShadowLooper.idleMainLooper();

		long task = taskNamed("Water plants");
		assertEquals("the fern too", DBLocalUtils.getTaskNotes(task));
		assertEquals(Util.todayJulian(), DBLocalUtils.getTaskDueDate(task));
		assertEquals(7, DBLocalUtils.getTaskRepeatDays(task));
		ListView rows = dashboard.findViewById(R.id.MainList);
		// Selecting the new task makes the subtask button act on it, so the task created from that
		// dialog gets it as parent.
		select(rows, "Water plants");
		click(R.id.NewSubtaskButton);
		Dialog subtask = ShadowDialog.getLatestDialog();
		((EditText) subtask.findViewById(R.id.NewTaskName)).setText("Fern");
		subtask.findViewById(R.id.NewTaskCreate).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(task, DBLocalUtils.getTaskParentId(taskNamed("Fern")));
	}

	@Test
	public void completingARepeatingTaskMovesItToItsNextDate() {
		ListView rows = showList("Offline List");
		long task = createTask("Daily");
		// Repeats every 1 day and is due today: completing it must move the due date to today + 1
		// and leave it not completed.
		DataHelper.RepeatData repeat = new DataHelper.RepeatData();
		repeat.taskId = task;
		repeat.repeatDays = 1;
		DBLocalUtils.setRepeatData(repeat, true);
		DBLocalUtils.setTaskDueDate(task, Util.todayJulian());
		// The repeat and date were set straight in the database, so the rows are requeried before
		// the checkbox is clicked.
		dashboard.requeryTaskList();
		shadowOf(rows).populateItems();
		((CheckBox) ((android.view.View) TestApp.withText(rows, "Daily").getParent().getParent()).findViewById(R.id.TaskCompletedCheckbox)).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Util.todayJulian() + 1, DBLocalUtils.getTaskDueDate(task));
		assertFalse(DBLocalUtils.isTaskCompleted(task));
	}

	@Test
	public void deleteAsksFirstAndTheDeletedTasksViewUndeletes() {
		ListView rows = showList("Offline List");
		createTask("Old");
		select(rows, "Old");
		click(R.id.DeleteTaskButton);
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(-1, taskNamed("Old"));

		// Set before a new dashboard is built, so that dashboard lists deleted tasks.
		DashboardActivity.displayDeletedTasks = true;
		dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().visible().get();
		// The menu, first opened here, offers nothing.
		org.robolectric.fakes.RoboMenu options = new org.robolectric.fakes.RoboMenu(dashboard);
		assertTrue(dashboard.onCreateOptionsMenu(options) && dashboard.onPrepareOptionsMenu(options));
		assertEquals(0, options.size());
		rows = dashboard.findViewById(R.id.MainList);
		shadowOf(rows).populateItems();
		((android.view.View) TestApp.withText(rows, "Old").getParent().getParent()).findViewById(R.id.TaskUndelete).performClick();
		ShadowLooper.idleMainLooper();
		// Checked with >= 0 because taskNamed gives -1 for a missing task.
		assertTrue(taskNamed("Old") >= 0);
	}

	/** Move mode on the task, then the lower "Move Here" bar of the target's row. */
	private void moveBelow(ListView rows, String task, String target) {
		select(rows, task);
		click(R.id.MoveUpDownButton);
		shadowOf(rows).populateItems();
		// The Move Here bars sit on the row layout four parents above the name view.
		android.view.View row = (android.view.View) TestApp.withText(rows, target).getParent().getParent().getParent().getParent();
		row.findViewById(R.id.TaskMoveHereButtonBottom).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void indentUnindentAndMoveMode() {
		ListView rows = showList("Offline List");
		// New tasks go on top, so creating them in reverse leaves the list as First, Second,
		// Third.
		createTask("Third");
		createTask("Second");
		createTask("First");
		select(rows, "Second");
		click(R.id.IndentButton);
		// Indent makes the task above, First, the parent.
		assertEquals(taskNamed("First"), DBLocalUtils.getTaskParentId(taskNamed("Second")));
		click(R.id.UnindentButton);
		assertEquals(-1, DBLocalUtils.getTaskParentId(taskNamed("Second")));

		// Turned on before moveBelow clicks MoveUpDownButton.
		UserPrefs.getSharedPrefs(dashboard).edit().putBoolean("pref_show_move_tasks_button", true).commit();
		// In move mode every row offers "Move Here"; the last row's lower bar moves it to the end.
		moveBelow(rows, "First", "Third");
		assertEquals("[Second, Third, First]", names().toString());

		// Below an expanded task with a subtask, the moved task becomes its first subtask.
		select(rows, "Third");
		// Third becomes Second's subtask, so moving First below Second makes First Second's first
		// subtask, ahead of Third: [Second, First, Third].
		click(R.id.IndentButton);
		moveBelow(rows, "First", "Second");
		assertEquals("[Second, First, Third]", names().toString());
		assertEquals(taskNamed("Second"), DBLocalUtils.getTaskParentId(taskNamed("First")));
	}

	@Test
	public void longClickOpensTheEditPopupWithItsArrowAtTheTask() {
		ListView rows = showList("Offline List");
		createTask("Pop");
		android.view.View anchor = TestApp.withText(rows, "Pop");
		anchor.performLongClick();
		ShadowLooper.idleMainLooper();
		// Climbs from the name view to the row layout, which is the view the popup is anchored to.
		while (anchor.getId() != R.id.TaskRowLayout)
			anchor = (android.view.View) anchor.getParent();
		int[] at = new int[2];
		anchor.getLocationOnScreen(at);
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		android.view.View arrow = popup.getContentView().findViewById(R.id.arrow_up);
		int popupX = ((android.view.WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).x;
		int arrowX = ((android.view.ViewGroup.MarginLayoutParams) arrow.getLayoutParams()).leftMargin + arrow.getMeasuredWidth() / 2;
		// The arrow's centre on screen (popup x plus arrow left margin plus half its width) must
		// equal the row's centre, e.g. a row at x 0 and 480 wide gives 240.
		assertEquals(at[0] + anchor.getWidth() / 2, popupX + arrowX);
	}

	private void menu(int id) {
		// Calls the handler directly with a fake item, so the menu need not be open.
		dashboard.onOptionsItemSelected(new RoboMenuItem(id));
		ShadowLooper.idleMainLooper();
	}

	/** Edit Lists, then the named list's row: the list opens in edit mode. */
	private void editList(String name) {
		menu(R.id.menuEditLists);
		AlertDialog lists = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the adapter is the list cursor itself; it is walked until the name column
		// matches, and its position is the item clicked. The loop has no end check, so the name
		// must be in the list.
		Cursor rows = (Cursor) lists.getListView().getAdapter().getItem(0);
		for (rows.moveToFirst(); !name.equals(rows.getString(rows.getColumnIndex("name"))); rows.moveToNext())
			;
		shadowOf(lists).clickOnItem(rows.getPosition());
		ShadowLooper.idleMainLooper();
	}

	private String listButton() {
		return ((TextView) dashboard.findViewById(R.id.ListSelectButton)).getText().toString();
	}

	@Test
	public void listsAreMadeRenamedNavigatedAndDeleted() {
		menu(R.id.menuEditLists);
		// Positive on the Edit Lists dialog opens the new-list name dialog.
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		AlertDialog newList = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) TestApp.ofType(newList.getWindow().getDecorView(), EditText.class)).setText("Groceries");
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		// The new list is shown, with the new-task dialog open on it.
		ShadowDialog.getLatestDialog().findViewById(R.id.NewTaskCancel).performClick();
		assertEquals("Groceries", listButton());

		editList("Groceries");
		((EditText) dashboard.findViewById(R.id.EditListName)).setText("Food");
		// Leaving edit mode with CancelModeButton keeps the typed name, as the Food assert shows.
		click(R.id.CancelModeButton);
		assertEquals("Food", listButton());

		// Lists go by name, after All Lists.
		click(R.id.NextListButton);
		assertEquals("Offline List", listButton());
		click(R.id.PrevListButton);
		assertEquals("Food", listButton());

		editList("Food");
		click(R.id.DeleteListButton);
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		// Deleting the shown list falls back to All Lists.
		assertEquals("All Lists", listButton());
		editList("Offline List");
		click(R.id.DeleteListButton);
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		// Deleting the quick-add list is refused with a Cannot Delete alert, and the list stays
		// active.
		assertEquals("Cannot Delete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(DBLocalUtils.isListActive(list));
	}

	@Test
	public void sortFilterAndClearCompleted() {
		ListView rows = showList("Offline List");
		createTask("b");
		createTask("c");
		createTask("a");
		click(R.id.SortOrderButton);
		((android.view.View) TestApp.withText(ShadowDialog.getLatestDialog().findViewById(R.id.SortChoicesSimple), "Alphabetical Asc").getParent()).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[a, b, c]", TestApp.shownNames(rows).toString());
		click(R.id.SortOrderButton);
		((android.view.View) TestApp.withText(ShadowDialog.getLatestDialog().findViewById(R.id.SortChoicesSimple), "Time Created Asc").getParent()).performClick();
		ShadowLooper.idleMainLooper();
		// Time Created Asc gives creation order: b, c, a.
		assertEquals("[b, c, a]", TestApp.shownNames(rows).toString());

		// Completed directly in the database: the filter hides it from the rows, while names()
		// still sees it until Clear Completed removes it.
		DBLocalUtils.setTaskCompleted(taskNamed("b"), true, dashboard);
		menu(R.id.menuFilter);
		Dialog filter = ShadowDialog.getLatestDialog();
		((CheckBox) filter.findViewById(R.id.FilterHideCompleted)).setChecked(true);
		filter.findViewById(R.id.DialogOK).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[c, a]", TestApp.shownNames(rows).toString());

		menu(R.id.menuClearCompleted);
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(-1, taskNamed("b"));
		assertEquals(2, names().size());
	}

	@Test
	public void shareEmailHelpAndSearch() {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Shared").putExtra(Intent.EXTRA_TEXT, "a link");
		// A shared text starts the dashboard with the new-task dialog filled from the subject, and
		// the text becomes the task's notes.
		dashboard = Robolectric.buildActivity(DashboardActivity.class, share).setup().visible().get();
		Dialog newTask = ShadowDialog.getLatestDialog();
		assertEquals("Shared", ((EditText) newTask.findViewById(R.id.NewTaskName)).getText().toString());
		newTask.findViewById(R.id.NewTaskCreate).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("a link", DBLocalUtils.getTaskNotes(taskNamed("Shared")));

		showList("Offline List");
		menu(R.id.menuEmail);
		Intent email = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Offline List", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The email body holds the task as name - notes.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Shared - a link"));
		menu(R.id.menuHelp);
		assertEquals("http://help.example", shadowOf(dashboard).getNextStartedActivity().getDataString());

		// The lower-case query must still find the task Shared and open it in the editor.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "shar");
		TaskEditActivity editor = Robolectric.buildActivity(TaskEditActivity.class, search).setup().get();
		assertEquals("Shared", ((EditText) editor.findViewById(R.id.DetailTaskName)).getText().toString());
	}

	private static android.view.MotionEvent touch(int action, float x, float y, long time) {
		// Builds a single-pointer event with down time 0 and meta state 0; time sets the event
		// time in ms.
		return android.view.MotionEvent.obtain(0, time, action, x, y, 0);
	}

	@Test
	public void swipeSwitchesListsAndAllListsGroupsCollapse() {
		ListView rows = showList("Offline List");
		createTask("Swiped");
		// A quick swipe to the left over a task shows the next list.
		android.view.View name = TestApp.withText(rows, "Swiped");
		// From x 300 to 20 in 20 ms at the same y: a fast, purely horizontal move to the left.
		name.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, 300, 10, 0));
		name.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, 200, 10, 10));
		name.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, 20, 10, 20));
		ShadowLooper.idleMainLooper();
		// Here the list after Offline List is All Lists.
		assertEquals("All Lists", listButton());

		// All Lists shows each list as a group that collapses and expands.
		android.widget.ExpandableListView groups = dashboard.findViewById(R.id.MainList);
		shadowOf(groups).populateItems();
		assertTrue(TestApp.withText(groups, "Swiped") != null);
		menu(R.id.menuCollapseAll);
		// The collapsed state is stored per list, so the menu items and collapseGroup(0) all show
		// up in getListExpanded.
		assertFalse(DBLocalUtils.getListExpanded(list));
		menu(R.id.menuExpandAll);
		assertTrue(DBLocalUtils.getListExpanded(list));
		groups.collapseGroup(0);
		assertFalse(DBLocalUtils.getListExpanded(list));
	}

	@Test
	public void editedListMovesToAnotherAccount() {
		long other = DBLocalUtils.addAccount("other@example.com", false);
		long moving = DBLocalUtils.addList("Moving", DBLocalUtils.getListAccountId(list));
		DBLocalUtils.addTask("Carried", moving, -1, true);
		editList("Moving");
		android.widget.Spinner accounts = dashboard.findViewById(R.id.EditListAccountSpinner);
		// The spinner is set to the other account's position in the accounts query.
		accounts.setSelection(DBLocalUtils.getAccountPosition(com.galsanor.tasks.db.DBQueries.getAccountsQuery(), other));
		click(R.id.CancelModeButton);
		// The move finishes in the background: the looper is idled up to 100 times until the old
		// list is no longer active, and the dashboard then shows the moved list.
		for (int i = 0; i < 100 && DBLocalUtils.isListActive(moving); i++)
			ShadowLooper.idleMainLooper();
		long moved = dashboard.getDisplayListId();
		assertEquals(other, DBLocalUtils.getListAccountId(moved));
		assertEquals("Carried", DBLocalUtils.getTaskName(DBLocalUtils.getOrderedTasks(moved).get(0)));
	}

	@Test
	public void dragHandleMovesTheTask() {
		// Handles show on every task with this setting.
		UserPrefs.getSharedPrefs(dashboard).edit().putString("pref_dragndrop", "2").commit();
		ListView rows = showList("Offline List");
		createTask("Third");
		createTask("Second");
		createTask("First");
		shadowOf(rows).populateItems();
		int[] origin = new int[2];
		rows.getLocationOnScreen(origin);
		android.view.View first = rows.getChildAt(0);
		android.view.View last = rows.getChildAt(2);
		// Screen y of the first row's centre; origin adds the ListView's own offset on screen to
		// the row's coordinates.
		float from = origin[1] + first.getTop() + first.getHeight() / 2f;
		// Below the last task, which drops it at the end.
		float to = origin[1] + last.getBottom() + 10;
		// The down goes to the handle to start the drag; the move and the up go to the ListView,
		// which follows the drag and drops the task.
		first.findViewById(R.id.TaskDragHandle).dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, 5, from, 0));
		rows.onTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, 5, to, 10));
		rows.onTouchEvent(touch(android.view.MotionEvent.ACTION_UP, 5, to, 20));
		ShadowLooper.idleMainLooper();
		// Dropped below Third, so First moves to the end.
		assertEquals("[Second, Third, First]", names().toString());
	}
}
