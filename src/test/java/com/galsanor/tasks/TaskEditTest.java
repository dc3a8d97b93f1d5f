/*
 * Exercises the task editor on a task named Draft in the quick-add list, opened fresh in each test
 * by passing its ID as the taskId extra. Tests click the editor's views, answer the dialogs those
 * clicks open and read the results back from the database. The controller is kept so the editor
 * can be paused to save its edits and then resumed.
 */
package com.galsanor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;

import com.galsanor.tasks.db.DBLocalUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The task editor's jobs. */
@RunWith(RobolectricTestRunner.class)
public class TaskEditTest {
	private long list;
	private long task;
	/**
	 * Kept to pause and resume the editor; in the first test, pausing is when the edits reach the
	 * database.
	 */
	private ActivityController<TaskEditActivity> controller;
	private TaskEditActivity editor;

	@Before
	public void setUp() {
		TestApp.startDashboard();
		UserPrefs.setShowOfflineLists(true);
		list = UserPrefs.getQuickAddListId();
		task = DBLocalUtils.addTask("Draft", list, -1, true);
		controller = Robolectric.buildActivity(TaskEditActivity.class, new Intent().putExtra("taskId", task)).setup();
		editor = controller.get();
	}

	/**
	 * Clicks a view and runs the main looper, so any dialog the click posts is showing before the
	 * next step.
	 */
	private void click(int id) {
		editor.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void editsNameNotesDateRepeatColorAndCompletion() {
		((EditText) editor.findViewById(R.id.DetailTaskName)).setText("Final");
		((EditText) editor.findViewById(R.id.DetailNotesEditText)).setText("details");
		click(R.id.DetailTargetDateOverlay);
		// OK with the calendar's initial choice sets today as the due date.
		ShadowDialog.getLatestDialog().findViewById(R.id.CalendarOK).performClick();
		click(R.id.DetailRepeat);
		// A daily repeat is stored as 1 repeat day.
		ShadowDialog.getLatestDialog().findViewById(R.id.RepeatDaily).performClick();
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		click(R.id.DetailColorText);
		android.view.ViewGroup firstRow = (android.view.ViewGroup) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.TaskColorGrid)).getChildAt(0);
		// The fifth cell of the first colour row.
		firstRow.getChildAt(4).findViewById(R.id.ColorOptionButton).performClick();
		// Pausing writes the typed name and notes, which are checked just below.
		controller.pause();

		assertEquals("Final", DBLocalUtils.getTaskName(task));
		assertEquals("details", DBLocalUtils.getTaskNotes(task));
		assertEquals(Util.todayJulian(), DBLocalUtils.getTaskDueDate(task));
		assertEquals(1, DBLocalUtils.getTaskRepeatDays(task));
		assertEquals(Color.rgb(0, 153, 0), DBLocalUtils.getTaskColor(task));
		controller.resume();
		// A repeating task's box repeats it: it moves to its next date and stays open.
		click(R.id.DetailCompleteCheckbox);
		// A daily repeat moves the date one day on: today becomes today + 1.
		assertEquals(Util.todayJulian() + 1, DBLocalUtils.getTaskDueDate(task));
		assertFalse(DBLocalUtils.isTaskCompleted(task));
	}

	@Test
	public void movesToAnotherListAndDeletes() {
		long other = DBLocalUtils.addList("Other", DBLocalUtils.getListAccountId(list));
		click(R.id.DetailTaskList);
		AlertDialog lists = (AlertDialog) ShadowDialog.getLatestDialog();
		// The list dialog's adapter is backed by a cursor, and scanning its column 0 finds the row
		// for the other list.
		android.database.Cursor rows = (android.database.Cursor) lists.getListView().getAdapter().getItem(0);
		for (rows.moveToFirst(); rows.getLong(0) != other; rows.moveToNext())
			;
		// Choosing the list moves the task and closes the editor.
		shadowOf(lists).clickOnItem(rows.getPosition());
		ShadowLooper.idleMainLooper();
		long moved = DBLocalUtils.getOrderedTasks(other).get(0);
		assertEquals("Draft", DBLocalUtils.getTaskName(moved));
		assertTrue(editor.isFinishing());

		// A new editor is opened for the moved task, since the first one is finishing.
		editor = Robolectric.buildActivity(TaskEditActivity.class, new Intent().putExtra("taskId", moved)).setup().get();
		click(R.id.DetailDeleteTask);
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(DBLocalUtils.isTaskActive(moved));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void remindersAreAddedAndDeleted() {
		click(R.id.DetailAddReminder);
		com.kankan.wheel.widget.WheelView hours = ShadowDialog.getLatestDialog().findViewById(R.id.ReminderHourWheel);
		// The hour wheel's initial item, expected as the stored reminder hour.
		int hour = hours.getCurrentItem();
		// The advanced section holds the due-date offset field.
		ShadowDialog.getLatestDialog().findViewById(R.id.ReminderShowAdvanced).performClick();
		// Typed as a soft keyboard types, with no key events.
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ReminderDueDateOffset)).setText("1");
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogOK).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, DBLocalUtils.getAllTaskReminders(task).length);
		assertEquals(hour, DBLocalUtils.getAllTaskReminders(task)[0].hour);
		assertEquals(1, DBLocalUtils.getAllTaskReminders(task)[0].dueDateOffset);
		// A reminder needs a due date: today's is set.
		assertEquals(Util.todayJulian(), DBLocalUtils.getTaskDueDate(task));
		// The first reminder row becomes visible once a reminder exists.
		assertEquals(android.view.View.VISIBLE, editor.findViewById(R.id.DetailReminder0).getVisibility());

		click(R.id.DetailReminder0);
		// Deleting from the reminder's own dialog leaves the task with no reminders.
		ShadowDialog.getLatestDialog().findViewById(R.id.ReminderDelete).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, DBLocalUtils.getAllTaskReminders(task).length);
	}

	@Test
	public void repeatOnAnUndatedTaskShowsTodayAsItsDate() {
		click(R.id.DetailRepeat);
		ShadowDialog.getLatestDialog().findViewById(R.id.RepeatWeekly).performClick();
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		// The undated task gets today's date, and the date field shows it in the editor's format.
		assertEquals(Util.todayJulian(), DBLocalUtils.getTaskDueDate(task));
		assertEquals(Util.formatDate(Util.todayJulian(), false, true, false), ((EditText) editor.findViewById(R.id.DetailTargetDate)).getText().toString());
	}
}
