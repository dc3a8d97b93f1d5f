/*
 * Runs the main task-list screen. It restores the shown list and the selected task from shared
 * preferences, then turns incoming intents into dialogs or task-editor launches. Intents can be
 * task-provider URIs, shared text, widget extras or reminder task ids. It builds the expandable
 * task list from a TaskListAdapter subclass picked by listMode. The fields displayListId,
 * selectedTaskId and listMode, together with the static displayDeletedTasks, decide which cursor
 * and adapter are used and which bars are visible. Most UI actions change one of them and then
 * call onListChanged, requeryTaskList or createTaskList. Sync progress arrives on
 * syncStatusHandler, and every dialog comes from DialogHelper through onCreateDialog, which reads
 * dialogArgs.
 */
package com.galsanor.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.tasks.adapter2.CollapsibleListAdapter;
import com.galsanor.tasks.adapter2.MoveTaskAdapter;
import com.galsanor.tasks.adapter2.TaskListAdapter;
import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DBQueries;
import com.galsanor.tasks.db.DataHelper;
import com.galsanor.tasks.db.TaskProvider;
import com.galsanor.tasks.quick_action.TaskEditPopup;
import com.galsanor.tasks.reminder.ReminderManager;
import com.galsanor.tasks.reminder.ReminderReceiver;
import com.galsanor.tasks.sync2.ServerSync;
import com.galsanor.tasks.widget2.WidgetService;

import java.util.ArrayList;

public class DashboardActivity extends Activity implements TaskListContainer, View.OnClickListener {

	/**
	 * Set true by onCreate only when no positive appLoadDate preference exists. onStart then shows
	 * the introduction dialog instead of starting an automatic sync, and clears the flag so later
	 * starts behave normally.
	 */
	private boolean firstLoad = false;
	/**
	 * One of TaskListAdapter's LISTMODE_ values: the normal list, move mode, edit-list mode, or All
	 * Lists shown as collapsible lists.
	 */
	public int listMode = TaskListAdapter.LISTMODE_NORMAL;
	/**
	 * A value of -1 means All Lists, and values of 0 or more are list ids. It is persisted under
	 * "displayListId" by saveDisplayList and read back in every onStart. Read it through
	 * getDisplayListId, which reports -1 while deleted tasks are shown whatever this field holds.
	 */
	private long displayListId = -1;
	/**
	 * A value of -1 means no task is selected. It is persisted under "selectedTaskId" and restored
	 * in onStart. It decides whether the task action bar is visible, and in move mode it is the
	 * task being moved.
	 */
	public long selectedTaskId = -1;
	public DataHelper.ReminderData selectedReminder = null;
	/**
	 * Holds the task id between deleteTask and removeTaskConfirmed, so the confirmation dialog
	 * path and the direct path delete the same task. removeTaskConfirmed resets it to -1.
	 */
	public long taskToDelete = -1;
	/**
	 * True from onStart to onStop. syncStatusHandler drops every message while it is false, so
	 * sync callbacks never touch the UI of a stopped screen.
	 */
	private boolean isStarted = false;
	public long accountToDeleteId = -1;
	private TaskEditPopup quickEditPopup = null;
	/**
	 * Time of the last list-switching fling. onTaskLongClick ignores long presses within
	 * FLING_WAIT_MILLIS of it, so a swipe that changes lists does not also open the quick-edit
	 * popup.
	 */
	private long lastFlingTime = 0;
	private static final long FLING_WAIT_MILLIS = 500L;
	public static final String FULL_VERSION_STRING = "Thank you for using GTO Lite!\n\nThe full version features:\n\n-Calendar-style date picker.\n-Collapsible subtasks.\n-Removes ads.\n-Multi-level sorting.\n-Enable drag and drop handle on all tasks.\n-Push tasks to your Android Calendar.\n-Integration with Pure Calendar Widget & Agenda Widget from Everybody all the Time.\n-Full widget customization.\n-Hide tasks in distant future.\n-Light and dark display themes.\n";
	private static final String FULL_VERSION_FEATURES = "-Calendar-style date picker.\n-Collapsible subtasks.\n-Removes ads.\n-Multi-level sorting.\n-Enable drag and drop handle on all tasks.\n-Push tasks to your Android Calendar.\n-Integration with Pure Calendar Widget & Agenda Widget from Everybody all the Time.\n-Full widget customization.\n-Hide tasks in distant future.\n-Light and dark display themes.\n";
	public static final String UPDATE_DETAILS = "3.2. 8.1\nFixing Play Store compatibility issues with some devices.\n\n3.2.8\nNote: The first full sync after installing this update might be slower than usual. Sync speed should improve after the first sync.\n\nNEW - View and change a task's Completed Date. (Enable in Settings > Tasks > Show Completed Date)\nNEW - Sort by Completed Date.\nFIXED - 'Tomorrow' and '1 Week' buttons on non-calendar date picker dialog.\nFIXED - Bug causing tasks to lose their color after server sync.\nFIXED - Issue causing tasks to occasionally show a blank due date on the main list screen.\nFIXED - Searching for tasks using international/non-Latin characters.\nFIXED - Tasks being created in or moved to 'All Lists'.\nFIXED - Issues with refreshing scrollable widgets on some homescreens.\nFIXED - Daily repeating tasks now rollover properly.\nFIXED - Task color appearing as transparent in color dialog.\nFIXED - Tasks are now highlighted properly in the main list after searching or opening a reminder notification.\nIMPROVED - Increased speed when moving large numbers of tasks at once.\nIMPROVED - Increased speed when moving tasks to other lists.\nIMPROVED - Widget setting 'Show/Hide Subtasks' now has option to only show the first subtask of each parent task.\nIMPROVED - Changes made outside of GTO are synced much more often than before.\nIMPROVED - Calendar push speed is increased.\n";
	public static final String currentYear = "2013";
	public static final int REQUEST_SET_RINGTONE = 101;
	/**
	 * Static reference to the live activity. It is set in onCreate, onStart and onResume and
	 * cleared in onDestroy.
	 */
	private static DashboardActivity instance = null;
	/**
	 * Static, so it survives a restart of the activity while the process lives. onStop and
	 * finishDeletedTasks reset it to false, and while it is true getDisplayListId reports All
	 * Lists.
	 */
	public static boolean displayDeletedTasks = false;
	/**
	 * onResume shows dialog dialogOnResume once when this flag is set, but only if the intent has
	 * neither a "taskId" nor a "storedTaskIds" extra. The flag is cleared before the dialog is
	 * shown, and an id below 0 shows nothing.
	 */
	public static boolean showDialogOnResume = false;
	public static int dialogOnResume = -1;

	/**
	 * Id of an account whose login has expired, or -1 for none. checkAccountNeedsLogin shows the
	 * login dialogs for it and then resets it to -1, so each request is shown once.
	 */
	public static long accountNeedingUserLogin = -1;
	/**
	 * Receives the ringtone picker result in onActivityResult, only for REQUEST_SET_RINGTONE with
	 * RESULT_OK.
	 */
	public ReminderDialog.OnRingtoneChosenCallback ringtoneChosenCallback;
	/**
	 * Arguments handed to DialogHelper.createDialog. The platform calls onCreateDialog only when a
	 * dialog id is first shown or after removeDialog, so this must be set before showDialog for
	 * the arguments to take effect.
	 */
	private Bundle dialogArgs;

	private CountDownTimer refreshTitleTimer = null;

	/**
	 * Message codes handled by syncStatusHandler. ASYNC_REFRESH_TITLE is posted only by the title
	 * timer, and the public codes let other classes ask for a generic dialog, a non-system-account
	 * dialog or a list requery.
	 */
	private static final int ASYNC_REFRESH_TITLE = 1401;
	public static final int DIALOG_GENERIC_MESSAGE = 1402;
	public static final int DIALOG_NON_SYSTEM_ACCOUNT = 1403;
	public static final int REQUERY_LIST_REQUEST = 1404;

	/**
	 * Runs the one-time migrations for every version-code threshold the previous install was
	 * below. Each threshold is checked on its own, so an upgrade from 180 runs the blocks for
	 * below 184, 205, 231, 235, 240 and 249 but skips the one for below 178. onCreate calls it
	 * after storing the new version code.
	 */
	private void onNewAppVersion(int previousVersion)
	{
		Dbg.log("DashboardActivity.onNewAppVersion", "Updated from version " + previousVersion);

		// Full-version installs only: the Lite build keeps its defaults for the calendar picker
		// and collapsible tasks.
		if ((previousVersion < 178) && !UserPrefs.isLite())
		{
			UserPrefs.enableCalendarDatePicker();
			UserPrefs.enableAcceptCalendarDayOnClick();
			UserPrefs.enableCollapseTasks();
		}

		// Clears the recorded time of the last full sync attempt, which also changes the "Tried
		// ..." part of refreshTitle.
		if (previousVersion < 184)
			ServerSync.setLastFullSyncAttemptTimeNever(this);

		if (previousVersion < 205)
			UserPrefs.updateFilteringFromPreviousVersion();

		// Marks every account row as automatic, with no WHERE clause. The later threshold for 240
		// then turns this off again for the offline account.
		if (previousVersion < 231)
			DBHolder.execSQL(" UPDATE account set automatic = 1 ", DBHolder.ACCOUNT);

		// Drops any pending login prompt carried over from the older install.
		if (previousVersion < 235)
			accountNeedingUserLogin = -1;

		// Turn off automatic sync for the offline account
		if (previousVersion < 240)
			DBLocalUtils.setAccountAutomatic(DBLocalUtils.getAccountId(getString(R.string.offline_task_account_email)), false);

		// Only the dark and light themes are remapped, to their Holo forms; any other value is
		// written back unchanged.
		if (previousVersion < 249 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int prefTheme = UserPrefs.getTheme();
			// Map older theme values to their newer counterparts
			if (prefTheme == UserPrefs.THEME_LIGHT)
				prefTheme = UserPrefs.THEME_HOLO_LIGHT;
			else if (prefTheme == UserPrefs.THEME_DARK)
				prefTheme = UserPrefs.THEME_HOLO_DARK;
			// setTheme takes a string, so the int is concatenated onto an empty string.
			UserPrefs.setTheme("" + prefTheme);
		}
	}

	/**
	 * The order of steps matters here. The database and preferences are set up first, the theme is
	 * applied before super.onCreate and setContentView so the layout inflates with it, and only
	 * then are the preferences read. Any exception is logged and the activity continues with
	 * whatever had been set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			DBHolder.initialize(this);
			UserPrefs.init(this);
			final int theme = UserPrefs.applyTheme(this);
			final boolean isHolo = UserPrefs.isThemeHolo(theme);
			super.onCreate(savedInstanceState);
			instance = this;
			// Holo and non-Holo themes use separate layouts, and the task row layouts chosen in
			// createTaskList follow the same split.
			setContentView(isHolo ? R.layout.dashboard : R.layout.dashboard_noholo);
			if (isHolo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				HoloHelper.setupActionBar(this, false);
			final SharedPreferences prefs = UserPrefs.getSharedPrefs(this);
			// Today's Julian day is stored as appLoadDate on first run. A missing value reads as
			// -1, so a value of 0 or less means the app was never loaded or its preferences were
			// reset.
			final int nowJulian = Util.todayJulian();
			final int appLoadDate = prefs.getInt("appLoadDate", -1);
			if (appLoadDate <= 0)
			{
				// We have never loaded the application before or we've reset
				// preferences
				firstLoad = true;
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("appLoadDate", nowJulian);
				// Makes the next onStart look for a preferences backup file to offer for loading.
				editor.putBoolean("needToCheckForPrefBackup", true);
				// Storing the current version code here keeps a fresh install from running the
				// onNewAppVersion migrations on its next launch.
				editor.putInt("appPreviousVersion", Util.getVersionCode(this));
				editor.commit();

                // Each device account of type com.google is added to the local account table on
                // first run.
                Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
                for (Account account: accounts)
                    DBLocalUtils.addAccount(account.name, true);

			}
			else if (appLoadDate > 0)
			{
				// On later runs the stored version code is compared with the installed one, and a
				// missing value reads as 0, which runs every migration.
				final int previousVersion = prefs.getInt("appPreviousVersion", 0);
				if (previousVersion != Util.getVersionCode(this))
				{
					// The new version is committed before the migrations run. If a migration
					// throws, the outer catch logs it and the migrations are not attempted again
					// on the next launch.
					prefs.edit().putInt("appPreviousVersion", Util.getVersionCode(this)).commit();
					onNewAppVersion(previousVersion);
					if (UserPrefs.getShowUpdateDetails())
						showDialog(DialogHelper.UPDATE_DETAILS);
				}
			}
			// Runs on every create, after the first-run or upgrade handling.
			RolloverManager.refreshRolloverAlarm(this);
		}
		catch (Exception e)
		{
			Dbg.log(this.getClass().getName() + ".onCreate3", e);
		}
	}

	/**
	 * Resets to the normal list mode and restores the shown list and the selection from
	 * preferences. It then applies the intent and checks that the list and task are still valid.
	 * Finally it saves both, builds the buttons and the list, and starts either the introduction
	 * or an automatic sync.
	 */
	@Override
	protected void onStart()
	{
		try
		{
			super.onStart();
			instance = this;
			isStarted = true;
			listMode = TaskListAdapter.LISTMODE_NORMAL;
			SharedPreferences prefs = null;
			// Restore any state saved from shutdown
			prefs = UserPrefs.getSharedPrefs(this);
			displayListId = prefs.getLong("displayListId", -1);
			selectedTaskId = prefs.getLong("selectedTaskId", -1);
			// If coming from an intent
			Intent intent = getIntent();
			boolean reloadApp = intent.getBooleanExtra("reloadApp", false);
			// The extra is cleared on the intent before reloadApp finishes and restarts the
			// activity, and the rest of onStart is skipped.
			if (reloadApp)
			{
				intent.putExtra("reloadApp", false);
				reloadApp();
			}
			else
			{
				if (intent != null)
				{
					final String action = intent.getAction();
					// Handles task-provider URIs. ACTION_INSERT opens the new-task dialog.
					// ACTION_VIEW treats the last path segment as a task id and opens the editor
					// if the task is active, or cancels its notification if not. A segment that is
					// not a number throws NumberFormatException, which is caught and logged here.
					if (intent.getData() != null && intent.getData().getAuthority() != null && intent.getData().getAuthority().contains("taskprovider"))
					{
						String lastSegment = intent.getData().getLastPathSegment();
						try
						{
							if (Util.equalNoCase(action, Intent.ACTION_INSERT))
							{
								// Create a task
								showDialog(DialogHelper.NEW_TASK);
							}
							else if (Util.equalNoCase(action, Intent.ACTION_VIEW))
							{
								// Edit a task
								long taskId = Long.parseLong(lastSegment);
								if (DBLocalUtils.isTaskActive(taskId))
								{
									Intent taskIntent = new Intent(this, TaskEditActivity.class);
									taskIntent.putExtra("taskId", taskId);
									startActivity(taskIntent);
								}
								else
									ReminderReceiver.cancelTaskNotification(this, taskId);
							}
						}
						catch (Exception e)
						{
							Dbg.log(this.getClass().getName() + "onStart1", e);
						}
					}
					else if (Util.equalNoCase(action, Intent.ACTION_SEND))
					{
						// From another app (such as browser or gmail)
						try
						{
							Bundle extras = intent.getExtras();
							if (extras != null && extras.size() > 0)
							{
								if (extras.containsKey(Intent.EXTRA_SUBJECT))
									DialogHelper.setNewTaskName(extras.getString(Intent.EXTRA_SUBJECT));
								if (extras.containsKey(Intent.EXTRA_TEXT))
									DialogHelper.setNewTaskNotes(extras.getString(Intent.EXTRA_TEXT));
							}
						}
						catch (Exception e)
						{
							Dbg.log(this.getClass().getName() + "onStart2", e);
						}
						showDialog(DialogHelper.NEW_TASK);
					}
				}
				// -100 marks the extra as absent, since -1 is a real value meaning All Lists. For
				// example, with widgetListId 5, widgetTaskId -1 and list 3 shown, the selection is
				// cleared and list 5 is shown. With widgetTaskId 42, task 42 becomes selected
				// instead.
				long listId = intent.getLongExtra("widgetListId", -100);
				if (listId != -100)
				{
					long newTaskId = intent.getLongExtra("widgetTaskId", -1);
					// New list selected from widget - reset selected task
					if (newTaskId < 0 && displayListId != listId)
						selectedTaskId = -1;
					// New task was selected from the widget
					else if (newTaskId >= 0)
						selectedTaskId = newTaskId;
					displayListId = listId;
					saveDisplayList();
				}
				boolean createTask = intent.getBooleanExtra("newTask", false);
				if (createTask)
					showDialog(DialogHelper.NEW_TASK);
				// A saved list that is no longer active falls back to All Lists with nothing
				// selected.
				if (displayListId >= 0 && !DBLocalUtils.isListActive(displayListId))
				{
					// The list that was being displayed is no longer active - reset
					// display list to All Lists
					displayListId = -1;
					selectedTaskId = -1;
					saveDisplayList();
				}
				else if (displayListId == -1 && !UserPrefs.getShowAllLists())
				{
					// When All Lists is hidden by preference, -1 is replaced with the list that
					// getNextList returns after -1 in the list-select query.
					displayListId = DBLocalUtils.getNextList(DBQueries.getListSelectQuery(true), displayListId);
					selectedTaskId = -1;
					saveDisplayList();
				}
				// The selection is dropped if the task is deleted, or if a specific list is shown
				// and the task belongs to another list. With All Lists shown, a task from any list
				// stays selected.
				if (DBLocalUtils.isTaskDeleted(selectedTaskId) || selectedTaskId >= 0 && getDisplayListId() >= 0 && getDisplayListId() != DBLocalUtils.getTaskListId(selectedTaskId))
					selectedTaskId = -1;
				// When showing deleted tasks, start with no selection and the
				// normal list mode
				if (displayDeletedTasks)
				{
					selectedTaskId = -1;
					listMode = TaskListAdapter.LISTMODE_NORMAL;
				}
				// Expands the parents of the selected task so that it is visible as a subtask.
				// With -1 there is nothing to expand.
				DBLocalUtils.expandParents(selectedTaskId);
				saveDisplayList();
				saveSelectedTask();
				// Listeners and bar visibility are set up before createTaskList builds the
				// adapter, which itself refreshes the list action buttons again.
				initializeActionButtons();
				createTaskList();
				// May show the load-backup dialog on a first run when a backup file exists on
				// external storage.
				checkForPrefsBackup();

				// User is running the app for the first time
				if (firstLoad)
				{
					showDialog(DialogHelper.INTRODUCTION);
				}
				else
					ServerSync.syncAccount(-1, ServerSync.SyncType.FULL_AUTO_FG, this, this, syncStatusHandler);
				firstLoad = false;
			}
		}
		catch (Exception e)
		{
			Dbg.log(this.getClass().getName() + ".onStart", e);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		// Removes every managed dialog after restoration, so half-filled entry dialogs saved with
		// the instance state do not reappear.
		super.onPostCreate(savedInstanceState);
		// We don't want entry dialogs to restore
		DialogHelper.removeAllDialogs(this);
	}

	/**
	 * Handles one-shot intent extras, then resets the intent, scrolls to the selection, refreshes
	 * the title, restarts the title timer and checks for a pending login.
	 */
	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();
			instance = this;
			Intent intent = getIntent();
			// A single task id from a reminder opens the task editor if the task is active.
			// Otherwise the task's notification is cancelled.
			if (intent != null && intent.hasExtra("taskId"))
			{
				long taskId = intent.getLongExtra("taskId", -1);
				if (DBLocalUtils.isTaskActive(taskId))
				{
					Intent taskIntent = new Intent(this, TaskEditActivity.class);
					taskIntent.putExtra("taskId", taskId);
					startActivity(taskIntent);
				}
				else
					ReminderReceiver.cancelTaskNotification(this, taskId);
			}
			else if (intent != null && intent.hasExtra("storedTaskIds"))
			{
				// Starts one editor activity for each active stored id, so several tasks stack
				// editors on top of each other. The stored ids are then cleared so they are not
				// opened again.
				ArrayList<Long> storedTaskIds = UserPrefs.getStoredTaskIds();
				for (long taskId: storedTaskIds)
				{
					if (DBLocalUtils.isTaskActive(taskId))
					{
						Intent taskIntent = new Intent(this, TaskEditActivity.class);
						taskIntent.putExtra("taskId", taskId);
						startActivity(taskIntent);
					}
					else
						ReminderReceiver.cancelTaskNotification(this, taskId);
				}
				UserPrefs.clearStoredTaskIds();
			}
			else if (showDialogOnResume)
			{
				showDialogOnResume = false;
				if (dialogOnResume >= 0)
					showDialog(dialogOnResume);
			}
			UserPrefs.getSyncExtras();
			// Replacing the intent with an empty one keeps the same extras from being handled
			// again on the next resume or start.
			setIntent(new Intent());
			scrollToSelected(true);
			refreshTitle();
			restartTitleTimer();
			checkAccountNeedsLogin();
		}
		catch (Exception e)
		{
			Dbg.log(this.getClass().getName() + ".onResume", e);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try
		{
			if (outState == null)
				outState = new Bundle();
			super.onSaveInstanceState(outState);
		}
		catch (Exception e)
		{
			Dbg.log(this.getClass().getName() + ".onSaveInstanceState", e);
		}
	}

	@Override
	protected void onPause()
	{
		try
		{
			// The popup is dismissed and any drag in progress is cancelled before leaving, so
			// neither outlives the visible screen.
			hideQuickEditPopup();
			DnDListView listView = getListView();
			if (listView != null)
				listView.cancelDrag();
			super.onPause();
		}
		catch (Exception e)
		{
			Dbg.log(this.getClass().getName() + ".onPause", e);
		}
	}

	@Override
	protected void onStop()
	{
		try
		{
			// Leaving move, edit-list and deleted-tasks views here means the next onStart always
			// begins in the normal view.
			listMode = TaskListAdapter.LISTMODE_NORMAL;
			displayDeletedTasks = false;
			// Widgets and reminders are refreshed on every stop so they reflect the edits made on
			// this screen.
			WidgetService.refreshAllWidgets(this);
			ReminderManager.refreshRemindersAsync(this, false);
			isStarted = false;
			// Preferences are auto-saved only when external storage is writable and no backup file
			// exists yet, so an existing backup is never overwritten here.
			if (LocalPrefsBackup.isExternalStorageWriteable() && !LocalPrefsBackup.prefSaveFileExists())
				LocalPrefsBackup.autosavePreferences(this);
			super.onStop();
		}
		catch (Exception e)
		{
			Dbg.log(this.getClass().getName() + ".onStop", e);
		}
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// Releases the preference state and closes the shared database, then clears the static
			// instance.
			UserPrefs.onDestroy();
			DBHolder.closeDB();
			instance = null;

			super.onDestroy();
		}
		catch (Exception e)
		{
			Dbg.log(this.getClass().getName() + ".onDestroy", e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		try
		{
			super.onNewIntent(intent);
			// Stores the new intent so that the following onResume, and onStart after a restart,
			// read its extras instead of the old ones.
			setIntent(intent);
		}
		catch (Exception e)
		{
			Dbg.log(this.getClass().getName() + ".onNewIntent", e);
		}
	}

	/**
	 * Back leaves the innermost mode first: the deleted-tasks view, then move mode, then edit-list
	 * mode. After that it deselects the task if the preference asks for it, and otherwise falls
	 * through to the default back behaviour.
	 */
	@Override
	public void onBackPressed()
	{
		if (displayDeletedTasks)
			finishDeletedTasks();
		else if (listMode == TaskListAdapter.LISTMODE_MOVE_TASK)
		{
			// Move mode can end with the task in another list, so that list is shown and persisted
			// before the move mode ends.
			displayListId = DBLocalUtils.getTaskListId(selectedTaskId);
			onListChanged();
			finishMove();
		}
		else if (listMode == TaskListAdapter.LISTMODE_EDIT_LIST)
			finishEditList();
		else if (selectedTaskId >= 0 && UserPrefs.getBackDeselects())
			setSelectedTask(-1);
		else
			super.onBackPressed();
	}

	/**
	 * Refreshes the sort and list button texts, shows the new-task button on the side chosen by
	 * preference, and registers the click listeners. In edit-list mode it also fills the account
	 * spinner and shows or hides the previous/next list buttons.
	 */
	private void updateListActionButtons()
	{
		updateSortOrderButton();
		updateListButton();

		if (UserPrefs.getCreateTaskButtonLeft())
		{
			findViewById(R.id.NewTaskButtonLeft).setVisibility(View.VISIBLE);
			findViewById(R.id.NewTaskButtonRight).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.NewTaskButtonLeft).setVisibility(View.GONE);
			findViewById(R.id.NewTaskButtonRight).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.NewTaskButtonLeft).setOnClickListener(this);
		findViewById(R.id.NewTaskButtonRight).setOnClickListener(this);
		findViewById(R.id.DeleteListButton).setOnClickListener(this);
		if (listMode == TaskListAdapter.LISTMODE_EDIT_LIST)
		{
			// The account adapter is built only once, from the accounts query showing the "email"
			// column. Later calls only move the selection.
			Spinner accountSpinner = findViewById(R.id.EditListAccountSpinner);
			final SimpleCursorAdapter accountAdapter = (SimpleCursorAdapter) accountSpinner.getAdapter();
			if (accountAdapter == null)
			{
				final Cursor query = DBQueries.getAccountsQuery();
				manageCursor(query);
				accountSpinner.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, query, new String[] { "email" }, new int[] { android.R.id.text1 }));
				((SimpleCursorAdapter) accountSpinner.getAdapter()).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			}
			// Selects the spinner row whose id equals the account id of the shown list, searching
			// a fresh accounts query.
			accountSpinner.setSelection(DBQueries.findPositionOfId(DBQueries.getAccountsQuery(), DBLocalUtils.getListAccountId(getDisplayListId())));
		}
		if (UserPrefs.getListNavButtons())
		{
			findViewById(R.id.PrevListButton).setVisibility(View.VISIBLE);
			findViewById(R.id.NextListButton).setVisibility(View.VISIBLE);
			findViewById(R.id.PrevListButton).setOnClickListener(this);
			findViewById(R.id.NextListButton).setOnClickListener(this);
		}
		else
		{
			findViewById(R.id.PrevListButton).setVisibility(View.GONE);
			findViewById(R.id.NextListButton).setVisibility(View.GONE);
		}
	}

	/**
	 * With both sort levels equal, the full name is shown, for example "Due Date Asc". With
	 * different levels, both short names are joined, for example custom then due date ascending
	 * gives "Custom, Date".
	 */
	private void updateSortOrderButton()
	{
		Button b = findViewById(R.id.SortOrderButton);
		int sortOrderA = UserPrefs.getSortOrderA(getDisplayListId());
		int sortOrderB = UserPrefs.getSortOrderB(getDisplayListId());
		String text = "";
		if (sortOrderA == sortOrderB)
		{
			text = getSortOrderDescription(sortOrderA, false);
		}
		else
		{
			text = getSortOrderDescription(sortOrderA, true);
			text += ", ";
			text += getSortOrderDescription(sortOrderB, true);
		}
		b.setText(text);
	}

	/**
	 * Maps a sort constant to button text. Ascending and descending share one short name, and an
	 * unknown constant yields "Sort Order".
	 */
	private static String getSortOrderDescription(int sortOrder, boolean abbrev)
	{
		String result = "Sort Order";
		switch (sortOrder)
		{
			case UserPrefs.SORT_CUSTOM_ORDER:
				result = abbrev ? "Custom" : "Custom Order";
				break;
			case UserPrefs.SORT_DUE_DATE_ASC:
				result = abbrev ? "Date" : "Due Date Asc";
				break;
			case UserPrefs.SORT_DUE_DATE_DESC:
				result = abbrev ? "Date" : "Due Date Desc";
				break;
			case UserPrefs.SORT_LAST_MODIFIED:
				result = abbrev ? "Mod" : "Last Modified";
				break;
			case UserPrefs.SORT_COMPLETED:
				result = abbrev ? "Comp" : "Completion";
				break;
			case UserPrefs.SORT_ALPHA_ASC:
				result = abbrev ? "Alpha" : "Alphabetical Asc";
				break;
			case UserPrefs.SORT_ALPHA_DESC:
				result = abbrev ? "Alpha" : "Alphabetical Desc";
				break;
			case UserPrefs.SORT_CREATE_DATE_ASC:
				result = abbrev ? "Created" : "Time Created Asc";
				break;
			case UserPrefs.SORT_CREATE_DATE_DESC:
				result = abbrev ? "Created" : "Time Created Desc";
				break;
			case UserPrefs.SORT_COLOR_ASC:
				result = abbrev ? "Color" : "Color Asc";
				break;
			case UserPrefs.SORT_COLOR_DESC:
				result = abbrev ? "Color" : "Color Desc";
				break;
			case UserPrefs.SORT_COMPLETED_DATE_ASC:
				result = abbrev ? "Comp Dt" : "Completed Date Asc";
				break;
			case UserPrefs.SORT_COMPLETED_DATE_DESC:
				result = abbrev ? "Comp Dt" : "Completed Date Desc";
				break;
		}
		return result;
	}

	/**
	 * A new sort order can enable or disable the custom-order buttons, so their state is refreshed
	 * before the requery and the scroll.
	 */
	public void onSortOrderSelected()
	{
		updateSortOrderButton();
		updateTaskActionBarVisibility();
		requeryTaskList();
		scrollToSelected(true);
	}

	/**
	 * Shows "All Lists" for -1 and otherwise the list name, with "List" used as a default. With
	 * the show-account preference on, " - " and the account email are appended. The title is
	 * refreshed too, because it starts with the same list name.
	 */
	public void updateListButton()
	{
		String listName;
		if (getDisplayListId() < 0)
			listName = "All Lists";
		else
			listName = DBLocalUtils.getListName(getDisplayListId(), "List");
		if (getDisplayListId() >= 0 && UserPrefs.getShowAccountName())
		{
			long accountId = DBLocalUtils.getListAccountId(getDisplayListId());
			String offlineAccount = DBLocalUtils.getAccountEmail(accountId);
			listName += " - " + offlineAccount;
		}
		Button b = findViewById(R.id.ListSelectButton);
		b.setText(listName);
		refreshTitle();
	}

	/**
	 * Call after changing displayListId. It saves the id and clears the selection except in move
	 * mode, where the selected task is the one being moved. It then requeries and scrolls, to the
	 * moved task in move mode or to the top otherwise.
	 */
	public void onListChanged()
	{
		saveDisplayList();
		if (listMode != TaskListAdapter.LISTMODE_MOVE_TASK)
			setSelectedTask(-1);
		updateTaskActionBarVisibility();
		updateListButton();
		requeryTaskList();
		if (listMode == TaskListAdapter.LISTMODE_MOVE_TASK)
			scrollToSelected(true);
		else
			scrollToTop();
	}

	public void saveDisplayList()
	{
		SharedPreferences prefs = UserPrefs.getSharedPrefs(this);
		// commit writes synchronously, so the id is on disk before any later code reads the
		// preferences.
		prefs.edit().putLong("displayListId", displayListId).commit();
	}

	private void initializeActionButtons()
	{
		findViewById(R.id.MoveUpDownButton).setVisibility(UserPrefs.getShowMoveTasksButton() ? View.VISIBLE : View.GONE);
		findViewById(R.id.MoveUpDownButton).setOnClickListener(this);
		findViewById(R.id.UnindentButton).setOnClickListener(this);
		findViewById(R.id.IndentButton).setOnClickListener(this);
		findViewById(R.id.NewSubtaskButton).setOnClickListener(this);
		findViewById(R.id.DeleteTaskButton).setOnClickListener(this);
		findViewById(R.id.EditTaskButton).setOnClickListener(this);
		findViewById(R.id.ListSelectButton).setOnClickListener(this);
		findViewById(R.id.SortOrderButton).setOnClickListener(this);
		findViewById(R.id.CancelModeButton).setOnClickListener(this);
		updateTaskActionBarVisibility();
		updateListActionButtons();
		// The mode status bar is needed for the deleted-tasks view, move mode and edit-list mode.
		// The normal and collapsible-lists modes hide it.
		if (displayDeletedTasks || listMode != TaskListAdapter.LISTMODE_NORMAL && listMode != TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS)
			showListModeStatusBar();
		else
			hideListModeStatusBar();
	}

	/**
	 * The move, indent and unindent buttons are usable only when the primary sort is the custom
	 * order. Holo themes disable them, while non-Holo themes only swap the background, so the
	 * buttons stay clickable and onClick shows the requires-custom-order dialog. In both themes
	 * the alpha changes between 255 for full and 96 for dimmed.
	 */
	private void updateTaskActionBarVisibility()
	{
		ImageButton moveUpDown = findViewById(R.id.MoveUpDownButton);
		ImageButton unindent = findViewById(R.id.UnindentButton);
		ImageButton indent = findViewById(R.id.IndentButton);
		if (UserPrefs.getSortOrderA(getDisplayListId()) == UserPrefs.SORT_CUSTOM_ORDER)
		{
			if (UserPrefs.isThemeHolo())
			{
				moveUpDown.setEnabled(true);
				unindent.setEnabled(true);
				indent.setEnabled(true);
			}
			else
			{
				moveUpDown.setBackgroundResource(R.drawable.button_indicator);
				unindent.setBackgroundResource(R.drawable.button_indicator);
				indent.setBackgroundResource(R.drawable.button_indicator);
			}
			moveUpDown.setAlpha(255);
			unindent.setAlpha(255);
			indent.setAlpha(255);
		}
		else
		{
			if (UserPrefs.isThemeHolo())
			{
				moveUpDown.setEnabled(false);
				unindent.setEnabled(false);
				indent.setEnabled(false);
			}
			else
			{
				moveUpDown.setBackgroundResource(R.drawable.button_disabled);
				unindent.setBackgroundResource(R.drawable.button_disabled);
				indent.setBackgroundResource(R.drawable.button_disabled);
			}
			moveUpDown.setAlpha(96);
			unindent.setAlpha(96);
			indent.setAlpha(96);
		}
		LinearLayout taskActionBar = findViewById(R.id.TaskActionBar);
		// The task action bar shows only in the normal or collapsible view, with a task selected
		// and deleted tasks not shown.
		if (displayDeletedTasks || (listMode != TaskListAdapter.LISTMODE_NORMAL && listMode != TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS) || selectedTaskId < 0)
			taskActionBar.setVisibility(View.GONE);
		else
			taskActionBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the task action bar and shows the mode status bar, set up for the active mode. The
	 * views hidden here are made visible again by hideListModeStatusBar.
	 */
	public void showListModeStatusBar()
	{
		findViewById(R.id.TaskActionBar).setVisibility(View.GONE);
		findViewById(R.id.StatusBars).setVisibility(View.VISIBLE);
		findViewById(R.id.ModeStatusBar).setVisibility(View.VISIBLE);
		// Deleted tasks mode
		if (displayDeletedTasks)
		{
			findViewById(R.id.ListActionBar).setVisibility(View.GONE);
			findViewById(R.id.DeleteListButton).setVisibility(View.GONE);
			((TextView) findViewById(R.id.StatusDescription)).setText("Deleted Tasks");
			((Button) findViewById(R.id.CancelModeButton)).setText("Done");
		}
		// Move mode
		else if (listMode == TaskListAdapter.LISTMODE_MOVE_TASK)
		{
			findViewById(R.id.SortOrderButton).setVisibility(View.GONE);
			findViewById(R.id.NewTaskButtonLeft).setVisibility(View.GONE);
			findViewById(R.id.NewTaskButtonRight).setVisibility(View.GONE);
			// In move mode the status text names the task being moved, and the cancel button reads
			// "Done".
			findViewById(R.id.DeleteListButton).setVisibility(View.GONE);
			((TextView) findViewById(R.id.StatusDescription)).setText("Moving \"" + DBLocalUtils.getTaskName(selectedTaskId) + "\"");
			((Button) findViewById(R.id.CancelModeButton)).setText("Done");
		}
		// Edit mode
		else if (listMode == TaskListAdapter.LISTMODE_EDIT_LIST)
		{
			String listName = DBLocalUtils.getListName(getDisplayListId(), "");
			// In edit-list mode the list action bar is swapped for the edit bar, which holds the
			// name field and the account spinner. The cancel button reads "Save" because
			// finishEditList applies the edits.
			findViewById(R.id.DeleteListButton).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.StatusDescription)).setText("Editing \"" + listName + "\"");
			((EditText) findViewById(R.id.EditListName)).setText(listName);
			findViewById(R.id.ListActionBar).setVisibility(View.GONE);
			((Button) findViewById(R.id.CancelModeButton)).setText("Save");
			findViewById(R.id.EditListActionBar).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns to the normal bars and shows the new-task button on the preferred side. It then
	 * recomputes the task action bar for the current selection.
	 */
	private void hideListModeStatusBar()
	{
		findViewById(R.id.StatusBars).setVisibility(View.GONE);
		findViewById(R.id.ModeStatusBar).setVisibility(View.GONE);
		findViewById(R.id.EditListActionBar).setVisibility(View.GONE);
		findViewById(R.id.ListActionBar).setVisibility(View.VISIBLE);
		findViewById(R.id.SortOrderButton).setVisibility(View.VISIBLE);
		if (UserPrefs.getCreateTaskButtonLeft())
		{
			findViewById(R.id.NewTaskButtonLeft).setVisibility(View.VISIBLE);
			findViewById(R.id.NewTaskButtonRight).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.NewTaskButtonLeft).setVisibility(View.GONE);
			findViewById(R.id.NewTaskButtonRight).setVisibility(View.VISIBLE);
		}
		updateTaskActionBarVisibility();
	}

	/**
	 * Returns true only when switching between the normal and the collapsible-lists mode, since
	 * those use different adapter classes and need a full rebuild. Collapsible lists are kept only
	 * while All Lists is shown and collapsible lists are enabled. The deleted-tasks fallback
	 * changes the mode without reporting a rebuild.
	 */
	private boolean fixListMode()
	{
		boolean result = false;
		if (listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS && (getDisplayListId() >= 0 || !UserPrefs.getCollapseLists()))
		{
			listMode = TaskListAdapter.LISTMODE_NORMAL;
			result = true;
		}
		else if (listMode == TaskListAdapter.LISTMODE_NORMAL && getDisplayListId() < 0 && UserPrefs.getCollapseLists())
		{
			listMode = TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS;
			result = true;
		}
		else if (displayDeletedTasks && (listMode == TaskListAdapter.LISTMODE_EDIT_LIST || listMode == TaskListAdapter.LISTMODE_MOVE_TASK))
			listMode = getDisplayListId() >= 0 || !UserPrefs.getCollapseLists() ? TaskListAdapter.LISTMODE_NORMAL : TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS;
		return result;
	}

	@Override
	public void requeryTaskList()
	{
		// When fixListMode reports a switch of adapter class, the list is rebuilt. Otherwise the
		// existing adapter requeries its cursor in place: the collapsible adapter without a list
		// id, and any other adapter for the shown list.
		boolean shouldCreate = fixListMode();
		if (shouldCreate)
			createTaskList();
		else
		{
			updateListActionButtons();
			DnDListView mainList = getListView();
			if (mainList != null)
			{
				TaskListAdapter adapter = (TaskListAdapter) mainList.getExpandableListAdapter();
				if (adapter != null)
					if (listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS && CollapsibleListAdapter.class.isInstance(adapter))
						((CollapsibleListAdapter) adapter).requeryCursor();
					else
						adapter.requeryCursor(getDisplayListId());
			}
		}
		// The expansion state of the view is reapplied from the cursor after each requery, and the
		// drag drop indicator is redrawn to match the new rows.
		expandAndCollapseLists();
		getListView().requestDropIndicatorRedraw();
	}

	/**
	 * Builds a new adapter for the current mode. The previous adapter's cursor is closed first,
	 * and the task cursor comes from TaskListAdapter.chooseCursor. Move mode uses MoveTaskAdapter
	 * with the moved task. Collapsible lists use a group cursor of lists with task rows as
	 * children. Any other mode uses TaskListAdapter with the same row layout for groups and
	 * children.
	 */
	@SuppressWarnings("deprecation")
	public void createTaskList()
	{
		updateListActionButtons();
		fixListMode();

		DnDListView mainListView = getListView();
		TaskListAdapter tla = (TaskListAdapter) mainListView.getExpandableListAdapter();
		if (tla != null)
		{
			// Closing the old cursor here stops replaced adapters from leaving their cursors open
			// on versions where manageCursor does nothing.
			Cursor cursor = tla.getCursor();
			if (cursor != null)
				cursor.close();
		}

		Cursor taskQuery = TaskListAdapter.chooseCursor(listMode, getDisplayListId(), selectedTaskId, displayDeletedTasks);
		manageCursor(taskQuery);
		TaskListAdapter taskAdapter;

		if (listMode == TaskListAdapter.LISTMODE_MOVE_TASK)
			taskAdapter = new MoveTaskAdapter(this, this, taskQuery, UserPrefs.isThemeHolo() ? R.layout.task_row : R.layout.task_row_noholo, new String[] { "name", "notes" }, new int[] { R.id.TaskNameText, R.id.TaskNotesText }, selectedTaskId);
		else if (listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS)
		{
			Cursor listQuery = CollapsibleListAdapter.chooseListCursor(listMode, getDisplayListId(), selectedTaskId, displayDeletedTasks);
			manageCursor(listQuery);
			taskAdapter = new CollapsibleListAdapter(this, this, listQuery, R.layout.list_name_row, new String[] { "name", "email", "task_summary" }, new int[] { R.id.ListNameText, R.id.ListEmailText, R.id.ListTaskSummaryText }, UserPrefs.isThemeHolo() ? R.layout.task_row : R.layout.task_row_noholo, new String[] { "name", "notes", "notes" }, new int[] { R.id.TaskNameText, R.id.TaskNotesText, R.id.TaskNotesExpandedText }, listMode, displayDeletedTasks);
		}
		else
			taskAdapter = new TaskListAdapter(this, this, taskQuery, UserPrefs.isThemeHolo() ? R.layout.task_row : R.layout.task_row_noholo, new String[] { "name", "notes", "notes" }, new int[] { R.id.TaskNameText, R.id.TaskNotesText, R.id.TaskNotesExpandedText }, UserPrefs.isThemeHolo() ? R.layout.task_row : R.layout.task_row_noholo, new String[] { "name", "notes", "notes" }, new int[] { R.id.TaskNameText, R.id.TaskNotesText, R.id.TaskNotesExpandedText }, listMode, displayDeletedTasks);
		if (mainListView != null)
		{
			mainListView.setAdapter(taskAdapter);
			mainListView.setListContainer(this);
			mainListView.setGroupIndicator(null);
			mainListView.setChildIndicator(null);
		}
		// Restores the stored expanded and collapsed state of each list group in the new adapter.
		expandAndCollapseLists();
	}

	public void scrollToTop()
	{
		try
		{
			getListView().setSelection(0);
		}
		catch (Exception e)
		{
			Dbg.log(this.getClass().getName() + ".scrollToTop", e);
		}
	}

	/**
	 * Scrolls so the selected task sits one row below the top of the view. In collapsible mode it
	 * finds the task's list group and child index, and otherwise it finds the task's row in the
	 * flat cursor. If the task is not found, the selection is cleared (except in move mode) and
	 * the view goes to the top. Any exception also ends at the top.
	 */
	private void scrollToSelected(boolean setSelectionAtTopIfNoneFound)
	{
		try
		{
			DnDListView mainListView = getListView();
			if (selectedTaskId >= 0)
			{
				TaskListAdapter adapter = (TaskListAdapter) mainListView.getExpandableListAdapter();
				// Find list and task group/child position
				if (listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS && CollapsibleListAdapter.class.isInstance(adapter))
				{
					long listId = DBLocalUtils.getTaskListId(selectedTaskId);
					if (listId >= 0)
					{
						boolean found = false;
						Cursor groupCursor = adapter.getCursor();
						// Searches the group cursor for the row whose first column equals the
						// task's list id, and reads whether that list is stored as expanded. A
						// null "expanded" value counts as collapsed.
						int colExpanded = groupCursor.getColumnIndex("expanded");
						int origPos = groupCursor.getPosition();
						int listPos = -1, i = -1;
						boolean expanded = false;
						found = false;
						groupCursor.moveToFirst();
						if (!groupCursor.isAfterLast())
							do
							{
								if (groupCursor.getLong(0) == listId)
								{
									listPos = groupCursor.getPosition();
									expanded = !groupCursor.isNull(colExpanded) && groupCursor.getInt(colExpanded) > 0;
									found = true;
								}
							}
							while (!found && groupCursor.moveToNext());
						// The adapter reads this cursor, so its original position is restored
						// after the search.
						groupCursor.moveToPosition(origPos);
						int taskPos = -1;
						if (listPos >= 0)
						{
							int count = adapter.getChildrenCount(listPos);
							i = 0;
							// Walks the children of that group by id until it reaches the selected
							// task, leaving taskPos at -1 when the task is not among them.
							while (i < count && adapter.getChildId(listPos, i) != selectedTaskId)
								i++;
							if (i < count)
								taskPos = i;
						}
						if (listPos >= 0 && taskPos >= 0)
						{
							// Steps one row up for context. A collapsed list is expanded both in
							// the database and in the view first. For example, child index 3
							// selects child 2, while child index 0 or 1 selects the group header.
							taskPos--;
							if (!expanded)
							{
								DBLocalUtils.expandList(listId);
								mainListView.expandGroup(listPos);
							}
							if (taskPos <= 0)
								mainListView.setSelectedGroup(listPos);
							else
								mainListView.setSelectedChild(listPos, taskPos, true);
						}
						else
						{
							setSelectedTask(-1);
							mainListView.setSelectedGroup(0);
						}
					}
					else
					{
						setSelectedTask(-1);
						mainListView.setSelectedGroup(0);
					}
				}
				else
				{
					Cursor cursor = adapter.getCursor();
					int origPos = cursor.getPosition();
					int pos = -1;
					boolean found = false;
					cursor.moveToFirst();
					if (!cursor.isAfterLast())
						do
						{
							// The first column of the task cursor is the task id. For example, a
							// task found at row 5 gives setSelection(4), and a task at row 0 stays
							// at 0.
							if (cursor.getLong(0) == selectedTaskId)
							{
								pos = cursor.getPosition();
								found = true;
							}
						}
						while (!found && cursor.moveToNext());
					cursor.moveToPosition(origPos);
					if (found)
					{
						pos--;
						if (pos < 0)
							pos = 0;
						mainListView.setSelection(pos);
					}
					else
					{
						if (listMode != TaskListAdapter.LISTMODE_MOVE_TASK)
							setSelectedTask(-1);
						mainListView.setSelection(0);
					}
				}
			}
			else if (setSelectionAtTopIfNoneFound)
				scrollToTop();
		}
		catch (Exception e)
		{
			Dbg.log(this.getClass().getName() + ".scrollToSelected", e);
			scrollToTop();
		}
	}

	private void expandAndCollapseLists()
	{
		// Preserve the current value of lastExpandedListId across the
		// expanding and collapsing below
		long tempLastExpandedListId = getLastExpandedListId();
		DnDListView mainListView = getListView();
		if (mainListView != null)
		{
			// Only the collapsible-lists adapter has list groups to expand. Each group is expanded
			// or collapsed to match its row's "expanded" column, with null counting as collapsed.
			if (CollapsibleListAdapter.class.isInstance(mainListView.getExpandableListAdapter()))
			{
				TaskListAdapter taskAdapter = (TaskListAdapter) mainListView.getExpandableListAdapter();
				Cursor cursor = taskAdapter.getCursor();
				int origPos = cursor.getPosition();
				cursor.moveToFirst();
				int colExpanded = cursor.getColumnIndex("expanded");
				if (!cursor.isAfterLast())
					do
					{
						int expanded = cursor.isNull(colExpanded) ? 0 : cursor.getInt(colExpanded);
						if (expanded > 0)
							mainListView.expandGroup(cursor.getPosition());
						else
							mainListView.collapseGroup(cursor.getPosition());
					}
					while (cursor.moveToNext());
				cursor.moveToPosition(origPos);
			}
		}
		setLastExpandedListId(tempLastExpandedListId);
	}

	/**
	 * Called after any task edit. If a specific list is shown and the hint names a different list,
	 * for example a task moved to list 7 while list 3 is shown, the view switches to list 7. Hints
	 * of -100 or -1 and All Lists never switch. It then requeries, sends the change for the task's
	 * account, and notifies content observers.
	 */
	@Override
	public void onTaskChanged(long taskId, long listIdHint)
	{
		if (displayListId != listIdHint && displayListId >= 0 && listIdHint >= 0)
		{
			displayListId = listIdHint;
			onListChanged();
		}
		requeryTaskList();
		ServerSync.syncAccount(DBLocalUtils.getTaskAccountId(taskId), ServerSync.SyncType.SEND_ONLY, this, this, syncStatusHandler);
		TaskProvider.notifyChange(this);
	}

	@Override
	public void onExpandOrCollapse()
	{
		requeryTaskList();
	}

	/**
	 * Reports a change to the selected task, with the shown list as the hint so the view stays on
	 * that list.
	 */
	public void onSelectedTaskChange()
	{
		onTaskChanged(selectedTaskId, displayListId);
	}

	private void restartTitleTimer()
	{
		if (refreshTitleTimer != null)
			refreshTitleTimer.cancel();
		// A ten-minute countdown that ticks every minute. Each tick posts ASYNC_REFRESH_TITLE, so
		// "Synced N mins ago" stays current. onFinish does nothing, so the updates stop after ten
		// minutes unless onResume or a finished sync restarts the timer.
		refreshTitleTimer = new CountDownTimer(10 * 60 * 1000, 1000 * 60)
		{
			@Override
			public void onFinish()
			{
			}

			@Override
			public void onTick(long millisUntilFinished)
			{
				syncStatusHandler.sendEmptyMessage(ASYNC_REFRESH_TITLE);
			}
		};
		refreshTitleTimer.start();
	}

	/**
	 * Builds the title from one status, checked in order: sync error, sync in progress (sending,
	 * calendar or syncing with the list name), time since the last successful sync if that
	 * preference is on, and otherwise the app name.
	 */
	private void refreshTitle()
	{
		String syncListName = ServerSync.getSyncDescription();
		if (ServerSync.getStatus() == ServerSync.SyncStatus.ERROR)
			setTitle(titlePrefix() + " - Sync error. Please try again.");
		else if (ServerSync.isBusy())
			setTitle(titlePrefix() + (ServerSync.getStatus() == ServerSync.SyncStatus.SENDING ? " - Sending " : ServerSync.getStatus() == ServerSync.SyncStatus.CALENDAR ? " - Calendar " : " - Syncing ") + syncListName + "...");
		else if (UserPrefs.getShowSyncTime())
		{
			long lastUpdate = ServerSync.getLastSuccessfulSyncTime(this);
			long now = System.currentTimeMillis();
			// Whole minutes since the last successful sync. Integer division floors each unit: 45
			// minutes reads "45 mins", 130 gives 2 and "2 hrs", 61 gives "1 hr", and 3000 gives 2
			// and "2 days".
			int elapsed = (int) ((now - lastUpdate) / 1000 / 60);
			String lastSyncDesc = "Synced ";
			if (elapsed >= 1440)
			{
				elapsed = elapsed / 1440;
				lastSyncDesc += elapsed + " day";
			}
			else if (elapsed >= 60)
			{
				elapsed = elapsed / 60;
				lastSyncDesc += elapsed + " hr";
			}
			else
				lastSyncDesc += elapsed + " min";
			// The plural is chosen from the number after division into hours or days, so 1 of any
			// unit has no "s".
			lastSyncDesc += (elapsed == 1 ? "" : "s") + " ago";
			// When the last full sync attempt failed, the age of that attempt is appended in the
			// same units, for example "Synced 2 days ago (Tried 5 mins ago)".
			if (!ServerSync.wasLastFullSyncAttemptSuccessful(this))
			{
				lastSyncDesc += " (Tried ";
				lastUpdate = ServerSync.getLastFullSyncAttemptTime(this);
				elapsed = (int) ((now - lastUpdate) / 1000 / 60);
				if (elapsed >= 1440)
				{
					elapsed = elapsed / 1440;
					lastSyncDesc += elapsed + " day";
				}
				else if (elapsed >= 60)
				{
					elapsed = elapsed / 60;
					lastSyncDesc += elapsed + " hr";
				}
				else
					lastSyncDesc += elapsed + " min";
				lastSyncDesc += (elapsed == 1 ? "" : "s") + " ago)";
			}
			setTitle(titlePrefix() + " - " + lastSyncDesc);
		}
		else
			setTitle(titlePrefix() + (UserPrefs.isLite() ? " - GTO Lite" : " - GTO"));
	}

	/**
	 * The prefix is "Deleted Tasks" in that view, "All Lists" for -1, and the list name otherwise.
	 * A name longer than 32 characters is cut to its first 31.
	 */
	private String titlePrefix()
	{
		String titlePrefix;
		if (displayDeletedTasks)
			titlePrefix = "Deleted Tasks";
		else if (getDisplayListId() < 0)
			titlePrefix = "All Lists";
		else
			titlePrefix = DBLocalUtils.getListName(getDisplayListId(), "");
		if (titlePrefix.length() > 32)
			titlePrefix = titlePrefix.substring(0, 31);
		return titlePrefix;
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches clicks by view id. The NewTask* field ids are not registered in this class,
		// but their clicks land here when those views use this activity as their listener.
		switch (v.getId())
		{
			case R.id.NewTaskReminder:
				showDialog(DialogHelper.REMINDER_CHOOSE_NEW_TASK);
				break;
			case R.id.NewTaskNotes:
				showDialog(DialogHelper.NEW_TASK_NOTES);
				break;
			case R.id.DeleteListButton:
				showDialog(DialogHelper.CONFIRM_LIST_DELETE);
				break;
			// Behaves like the back key for the three special modes, and does nothing in the
			// normal view.
			case R.id.CancelModeButton:
				if (displayDeletedTasks)
					finishDeletedTasks();
				else if (listMode == TaskListAdapter.LISTMODE_MOVE_TASK)
				{
					displayListId = DBLocalUtils.getTaskListId(selectedTaskId);
					onListChanged();
					finishMove();
				}
				else if (listMode == TaskListAdapter.LISTMODE_EDIT_LIST)
					finishEditList();
				break;
			// Move mode needs a custom primary sort and a selected task. The list is rebuilt with
			// MoveTaskAdapter and scrolled to the task being moved.
			case R.id.MoveUpDownButton:
				if (UserPrefs.getSortOrderA(getDisplayListId()) == UserPrefs.SORT_CUSTOM_ORDER)
				{
					if (selectedTaskId > -1)
					{
						listMode = TaskListAdapter.LISTMODE_MOVE_TASK;
						showListModeStatusBar();
						createTaskList();
						scrollToSelected(true);
					}
				}
				else
					showDialog(DialogHelper.REQUIRES_CUSTOM_ORDER);
				break;
			case R.id.UnindentButton:
				if (UserPrefs.getSortOrderA(getDisplayListId()) == UserPrefs.SORT_CUSTOM_ORDER)
				{
					// indent and unindent return true only when the task changed. Only then is the
					// list requeried and the change sent to the server.
					if (selectedTaskId > -1)
						if (DBLocalUtils.unindent(selectedTaskId))
							onSelectedTaskChange();
				}
				else
					showDialog(DialogHelper.REQUIRES_CUSTOM_ORDER);
				break;
			case R.id.IndentButton:
				if (UserPrefs.getSortOrderA(getDisplayListId()) == UserPrefs.SORT_CUSTOM_ORDER)
				{
					if (selectedTaskId > -1)
						if (DBLocalUtils.indent(selectedTaskId))
							onSelectedTaskChange();
				}
				else
					showDialog(DialogHelper.REQUIRES_CUSTOM_ORDER);
				break;
			case R.id.NewSubtaskButton:
				if (selectedTaskId > -1)
					showDialog(DialogHelper.NEW_SUBTASK);
				break;
			case R.id.DeleteTaskButton:
				if (selectedTaskId > -1)
					deleteTask(selectedTaskId);
				break;
			case R.id.EditTaskButton:
				if (selectedTaskId > -1)
				{
					Intent intent = new Intent();
					intent.setClass(this, TaskEditActivity.class);
					intent.putExtra("taskId", selectedTaskId);
					startActivity(intent);
				}
				break;
			case R.id.NewTaskButtonLeft:
			case R.id.NewTaskButtonRight:
				showDialog(DialogHelper.NEW_TASK);
				break;
			case R.id.PrevListButton:
				selectPrevList();
				break;
			case R.id.ListSelectButton:
				showDialog(DialogHelper.CHOOSE_LIST);
				break;
			case R.id.NextListButton:
				selectNextList();
				break;
			case R.id.SortOrderButton:
				showDialog(DialogHelper.CHOOSE_SORT_ORDER);
				break;
			case R.id.NewTaskDate:
				showDialog(DialogHelper.NEW_TASK_DUE_DATE);
				break;
			case R.id.NewTaskRepeat:
				// Built afresh each time, so it shows the draft's repeat.
				removeDialog(DialogHelper.NEW_TASK_REPEAT);
				showDialog(DialogHelper.NEW_TASK_REPEAT);
				break;
			case R.id.NewTaskColor:
				showDialog(DialogHelper.NEW_TASK_COLOR);
				break;
		}
	}

	/**
	 * Dispatches the quick-edit popup items by the string tag of the clicked view. "Edit" opens
	 * the full editor for the selected task, and the other tags open quick-edit dialogs. An
	 * unknown tag only hides the popup, which is hidden after every click.
	 */
	private View.OnClickListener quickEditListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			String event = view.getTag().toString();
			if (Util.equal(event, "Edit"))
			{
				Intent intent = new Intent(DashboardActivity.this, TaskEditActivity.class);
				intent.putExtra("taskId", selectedTaskId);
				startActivity(intent);
			}
			else if (Util.equal(event, "Name"))
				showDialog(DialogHelper.QUICK_EDIT_NAME);
			else if (Util.equal(event, "Notes"))
				showDialog(DialogHelper.QUICK_EDIT_NOTES);
			else if (Util.equal(event, "Color"))
				showDialog(DialogHelper.QUICK_EDIT_COLOR);
			else if (Util.equal(event, "Date"))
				showDialog(DialogHelper.QUICK_EDIT_DUE_DATE);
			else if (Util.equal(event, "Repeat"))
				showDialog(DialogHelper.QUICK_EDIT_REPEAT);
			else if (Util.equal(event, "Reminders"))
				showDialog(DialogHelper.REMINDER_CHOOSE_SELECTED_TASK);
			hideQuickEditPopup();
		}
	};

	private void hideQuickEditPopup()
	{
		if (quickEditPopup != null)
		{
			// isShown is cleared before dismiss because flingLeft and flingRight check it to
			// decide whether a swipe may switch lists.
			quickEditPopup.isShown = false;
			quickEditPopup.dismiss();
			quickEditPopup = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		return DialogHelper.createDialog(id, dialogArgs, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// While deleted tasks are shown, the menu is left empty.
		if (!displayDeletedTasks)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.dashboard_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The Lite build removes expand all and collapse all. In the full build the null check
		// skips a menu that has no items.
		if (UserPrefs.isLite())
		{
			menu.removeItem(R.id.menuCollapseAll);
			menu.removeItem(R.id.menuExpandAll);
		}
		else if (menu.findItem(R.id.menuCollapseAll) != null)
		{
			// Expand/collapse is enabled for collapsible lists in their mode, or for collapsible tasks
			// in custom order. A menu first built while deleted tasks showed has no items.
			boolean enabled = listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS && UserPrefs.getCollapseLists() || UserPrefs.getCollapseTasks() && UserPrefs.getSortOrderA(getDisplayListId()) == UserPrefs.SORT_CUSTOM_ORDER;
			menu.findItem(R.id.menuCollapseAll).setEnabled(enabled);
			menu.findItem(R.id.menuExpandAll).setEnabled(enabled);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		// On Honeycomb and later, the action bar home item is consumed without any further action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && HoloHelper.isOptionsHomeItem(item))
			handled = true;
		else
			switch (item.getItemId())
			{
				case R.id.menuExpandAll:
					// Expands every list in collapsible mode, then expands every task of the shown
					// list.
					if (listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS)
						DBLocalUtils.expandAllLists();
					DBLocalUtils.expandAllTasks(getDisplayListId());
					requeryTaskList();
					handled = true;
					break;
				case R.id.menuCollapseAll:
					if (listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS)
					{
						// In collapsible mode the selection is cleared before every list
						// collapses.
						setSelectedTask(-1);
						DBLocalUtils.collapseAllLists();
					}
					DBLocalUtils.collapseAllTasks(getDisplayListId());
					requeryTaskList();
					handled = true;
					break;
				case R.id.menuSyncNow:
					ServerSync.syncAccount(-1, ServerSync.SyncType.FULL_MANUAL, this, this, syncStatusHandler);
					handled = true;
					break;
				case R.id.menuPreferences:
					// Preferences open only when no load-backup dialog was shown instead.
					if (!checkForPrefsBackup())
					{
						Intent intent = new Intent(this, PrefsActivity.class);
						startActivity(intent);
					}
					handled = true;
					break;
				case R.id.menuClearCompleted:
					// Clears completed tasks in every list for All Lists, or in the shown list
					// only.
					if (getDisplayListId() < 0)
						showDialog(DialogHelper.CONFIRM_CLEAR_ALL_COMPLETED);
					else
						showDialog(DialogHelper.CONFIRM_CLEAR_LIST_COMPLETED);
					handled = true;
					break;
				case R.id.menuEmail:
					// Shares the tasks as plain text with the list name or "Task Lists" as the
					// subject. If no app accepts the intent, a toast is shown.
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					String email_title;
					if (getDisplayListId() < 0)
						email_title = "Task Lists";
					else
						email_title = DBLocalUtils.getListName(getDisplayListId(), "Task List");
					String email_text = createEmailBody();
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, email_title);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, email_text);
					try
					{
						startActivity(emailIntent);
					}
					catch (Exception ex)
					{
						try
						{
							Toast.makeText(this, "Could not find email app.", Toast.LENGTH_LONG).show();
						}
						catch (Exception e1)
						{
						}
					}
					handled = true;
					break;
				case R.id.menuSearch:
					onSearchRequested();
					handled = true;
					break;
				case R.id.menuEditLists:
					showDialog(DialogHelper.CHOOSE_EDIT_LIST);
					handled = true;
					break;
				case R.id.menuFilter:
					showDialog(DialogHelper.FILTERING);
					handled = true;
					break;
				case R.id.menuHelp:
					Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example"));
					startActivity(helpIntent);
					handled = true;
					break;
				default:
					handled = false;
			}
		return handled;
	}

	/**
	 * Builds plain text for every list when All Lists is shown, or for the shown list only. Each
	 * list adds its name and a dashed line. Each task that is not a heading and not completed adds
	 * two spaces per indent level, then its due date unless the name already starts with it, then
	 * its name and " - notes".
	 */
	private String createEmailBody()
	{
		String tasks = "";
		ArrayList<Long> listIds = new ArrayList<Long>();
		if (getDisplayListId() == -1)
			listIds = DBLocalUtils.getAllListIds();
		else
		{
			listIds.clear();
			listIds.add(getDisplayListId());
		}
		for (long listId: listIds)
		{
			Cursor taskQuery = DBQueries.getTasksByListIdQuery(listId, TaskListAdapter.LISTMODE_NORMAL, false, false);
			if (taskQuery != null && taskQuery.getCount() > 0)
			{
				// Get a unique integer for the various columns for the query
				int colTaskName = taskQuery.getColumnIndex("name");
				int colTaskNotes = taskQuery.getColumnIndex("notes");
				int colDate = taskQuery.getColumnIndex("task_date");
				int colIndent = taskQuery.getColumnIndex("indent");
				int colCompleted = taskQuery.getColumnIndex("completed");
				int colHeading = taskQuery.getColumnIndex("heading");

				char[] dateOrder = UserPrefs.getDateFormatOrder();

				String indent = "  ";
				String list_name = DBLocalUtils.getListName(listId, "Task List");
				tasks += "\n\n" + list_name + "\n--------\n";
				while (taskQuery.moveToNext())
				{
					// A task counts as a heading when its "heading" column is not empty. Headings
					// and completed tasks are left out.
					boolean heading = colHeading >= 0 && !Util.empty(taskQuery.getString(colHeading));
					boolean completed = false;
					if (colCompleted >= 0)
					{
						if (taskQuery.getInt(colCompleted) > 0)
							completed = true;
						else
							completed = false;
					}
					if (!heading && !completed)
					{
						String name = "";
						if (!taskQuery.isNull(colTaskName))
							name = taskQuery.getString(colTaskName);
						if (colIndent >= 0 && !taskQuery.isNull(colIndent))
						{
							int indentLevel = taskQuery.getInt(colIndent);
							for (int i = 0; i < indentLevel; i++)
								tasks += indent;
						}
						int dueDate = -1;
						// The due date is stored as text holding a Julian day. A missing or empty
						// value, or a value of 0 or less, means the task has no date.
						if (!taskQuery.isNull(colDate) && !Util.empty(taskQuery.getString(colDate)))
							dueDate = Integer.parseInt(taskQuery.getString(colDate));
						if (dueDate > 0)
						{
							Time taskDate = new Time();
							taskDate.setJulianDay(dueDate);
							String taskDateStr = Util.formatDate(taskDate, false, false, false, dateOrder);
							// For example, a task named with its own date at the start does not
							// get the date written twice.
							if (!name.trim().startsWith(taskDateStr))
								tasks += taskDateStr + indent;
						}
						tasks += name;
						if (!taskQuery.isNull(colTaskNotes))
						{
							String notes = taskQuery.getString(colTaskNotes);
							if (!Util.empty(notes))
								tasks += " - " + notes;
						}
						// trim runs on the whole text built so far. This also removes the blank
						// lines before the first list header and any indentation left when a task
						// has no name or notes.
						tasks = tasks.trim();
						tasks += "\n";
					}
				}
				taskQuery.close();
			}
			else if (taskQuery != null)
				taskQuery.close();
		}
		// A fixed footer ends the text.
		return tasks += "\n\n\nTask list exported from Google Tasks Organizer on Android.";
	}

	/**
	 * Deletes the account, then refreshes the list buttons and the rows, since the lists and tasks
	 * of that account may be among those shown.
	 */
	public void removeAccountConfirmed(long accountId)
	{
		deleteAccount(accountId);
		updateListActionButtons();
		requeryTaskList();
	}

	/**
	 * Acts only when the new-task keyboard preference is on. The keyboard is hidden first, then
	 * forced open, then shown for the field, and the dialog window is set to start with it
	 * visible. Any exception is ignored.
	 */
	public void showKeyboard(Dialog dialog, View editText)
	{
		if (UserPrefs.getNewTaskKeyboard())
			try
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				// Hide first so the keyboard state is reset before forcing it open
				hideKeyboard(imm, dialog, editText, false);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			catch (Exception e)
			{
			}
	}

	/**
	 * Looks up the input method service and hides the keyboard. Any exception is ignored.
	 */
	public void hideKeyboard(Dialog dialog, View editText, boolean useContainerViewIfFailed)
	{
		try
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			hideKeyboard(imm, dialog, editText, useContainerViewIfFailed);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * First tries to hide through the field's window token. When that returns false and the
	 * fallback is requested, it throws to reach the catch, which sets both the activity window and
	 * the dialog window to always hidden. Any other exception, such as a missing window, reaches
	 * the same fallback.
	 */
	private void hideKeyboard(InputMethodManager imm, Dialog dialog, View editText, boolean useContainerViewIfFailed)
	{
		if (UserPrefs.getNewTaskKeyboard())
			try
			{
				boolean done = imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				if (!done && useContainerViewIfFailed)
					throw new Exception("Primary method of hiding failed.");
			}
			catch (Exception e)
			{
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
	}

	@Override
	public void setTaskComplete(long taskID, boolean complete)
	{
		// With delete-completed on, completing a task that does not repeat (repeat days 0 or less)
		// deletes it, through confirmation if that is enabled. Repeating tasks, and un-completing,
		// only set the flag. The -100 hint never switches the shown list.
		if (UserPrefs.getDeleteCompleted() && complete && DBLocalUtils.getTaskRepeatDays(taskID) <= 0)
			deleteTask(taskID);
		else
		{
			DBLocalUtils.setTaskCompleted(taskID, complete, this);
			onTaskChanged(taskID, -100);
		}
	}

	public void deleteTask(long taskID)
	{
		taskToDelete = taskID;
		// The id is stored first because the confirm dialog later calls removeTaskConfirmed
		// without an argument.
		if (UserPrefs.getConfirmTaskDelete())
			showDialog(DialogHelper.CONFIRM_TASK_DELETE);
		else
			removeTaskConfirmed();
	}

	public void removeTaskConfirmed()
	{
		// The selection is cleared before the delete, so the action bar hides and the deleted id
		// is not saved as selected.
		setSelectedTask(-1);
		DBLocalUtils.deleteTask(taskToDelete);
		onTaskChanged(taskToDelete, -100);
		taskToDelete = -1;
	}

	@Override
	public boolean onTaskLongClick(long taskId, View v)
	{
		boolean result;
		// A long press opens the quick-edit popup only in the normal or collapsible view, with
		// deleted tasks not shown, no drag in progress, and more than FLING_WAIT_MILLIS since a
		// fling. For example, a press 300 ms after a fling returns false. A press on another task
		// selects it and requeries first.
		if (!displayDeletedTasks && (listMode == TaskListAdapter.LISTMODE_NORMAL || listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS) && System.currentTimeMillis() - lastFlingTime > FLING_WAIT_MILLIS && !DnDListView.dragInProgress)
		{
			if (taskId != selectedTaskId)
			{
				setSelectedTask(taskId);
				requeryTaskList();
			}
			quickEditPopup = new TaskEditPopup(v, taskId, quickEditListener);
			quickEditPopup.show();
			result = true;
		}
		else
			result = false;
		return result;
	}

	@Override
	public void onTouchTaskDragHandle(long taskId, MotionEvent event, int top)
	{
		// Dragging is only allowed when both sort orders are the custom order
		if (UserPrefs.getSortOrderA(getDisplayListId()) == UserPrefs.SORT_CUSTOM_ORDER && UserPrefs.getSortOrderB(getDisplayListId()) == UserPrefs.SORT_CUSTOM_ORDER)
			getListView().onTouchDragHandle(event, taskId, top);
		else
			showDialog(DialogHelper.REQUIRES_CUSTOM_ORDER);
	}

	@Override
	public void flingLeft()
	{
		// Flings switch lists only outside edit-list mode and the deleted view, and only when no
		// quick-edit popup is showing.
		if (!displayDeletedTasks && (listMode != TaskListAdapter.LISTMODE_EDIT_LIST) && (quickEditPopup == null || !quickEditPopup.isShown))
		{
			lastFlingTime = System.currentTimeMillis();
			hideQuickEditPopup();
			selectNextList();
			// The time is stamped again after the switch, so the long-press window counts from
			// when the requery finished.
			lastFlingTime = System.currentTimeMillis();
		}
	}

	@Override
	public void flingRight()
	{
		if (!displayDeletedTasks && (listMode != TaskListAdapter.LISTMODE_EDIT_LIST) && (quickEditPopup == null || !quickEditPopup.isShown))
		{
			lastFlingTime = System.currentTimeMillis();
			hideQuickEditPopup();
			selectPrevList();
			lastFlingTime = System.currentTimeMillis();
		}
	}

	@Override
	public void setSelectedTask(long taskId)
	{
		// Persists the new selection and updates the task action bar. It does not requery or
		// scroll.
		selectedTaskId = taskId;
		saveSelectedTask();
		updateTaskActionBarVisibility();
	}

	private void saveSelectedTask()
	{
		SharedPreferences prefs = UserPrefs.getSharedPrefs(this);
		prefs.edit().putLong("selectedTaskId", selectedTaskId).commit();
	}

	@Override
	public long getSelectedTask()
	{
		return selectedTaskId;
	}

	@Override
	public long getLastExpandedListId()
	{
		// Kept in preferences rather than a field, so it persists across restarts.
		return UserPrefs.getSharedPrefs(this).getLong("lastExpandedListId", -1);
	}

	@Override
	public void setLastExpandedListId(long listId)
	{
		UserPrefs.getSharedPrefs(this).edit().putLong("lastExpandedListId", listId).commit();
	}

	@Override
	public void finishMove()
	{
		// Leaving move mode rebuilds the list with the normal adapter and scrolls to the task that
		// was moved.
		listMode = TaskListAdapter.LISTMODE_NORMAL;
		hideListModeStatusBar();
		createTaskList();
		scrollToSelected(true);
	}

	@Override
	public long getDisplayListId()
	{
		// While deleted tasks are shown, every caller sees All Lists, whatever list was last
		// chosen.
		return displayDeletedTasks ? -1 : displayListId;
	}

	@Override
	public boolean isShowingDeletedTasks()
	{
		return displayDeletedTasks;
	}

	/**
	 * Sets the field only. Callers must also call onListChanged or the list will not be saved or
	 * refreshed.
	 */
	public void setDisplayListId(long id)
	{
		displayListId = id;
	}

	private void finishDeletedTasks()
	{
		// Returns to the normal view with nothing selected, and rebuilds the list so the
		// deleted-task cursor is replaced.
		displayDeletedTasks = false;
		listMode = TaskListAdapter.LISTMODE_NORMAL;
		selectedTaskId = -1;
		hideListModeStatusBar();
		createTaskList();
	}

	public void finishEditList()
	{
		// Renames the list only when the new name is not empty and differs from the old one.
		if (getDisplayListId() >= 0)
		{
			String oldName = DBLocalUtils.getListName(getDisplayListId(), "");
			EditText listNameText = findViewById(R.id.EditListName);
			String newListName = listNameText.getText().toString();
			if (getDisplayListId() >= 0 && !Util.empty(newListName) && !Util.equal(oldName, newListName))
				DBLocalUtils.renameList(getDisplayListId(), newListName);
			Spinner accountSpinner = findViewById(R.id.EditListAccountSpinner);
			final long oldAccountId = DBLocalUtils.getListAccountId(displayListId);
			final long newAccountId = accountSpinner.getSelectedItemId();
			// When another account is picked, the list is moved there and the id returned by
			// moveListToAccount becomes the shown list. Picking the offline account turns on
			// showing offline lists so the moved list stays visible. The change is then sent to
			// the server.
			if (newAccountId != Spinner.INVALID_ROW_ID && oldAccountId != newAccountId)
			{
				if (Util.equalNoCase(DBLocalUtils.getAccountEmail(newAccountId), getString(R.string.offline_task_account_email)))
					UserPrefs.setShowOfflineLists(true);
				displayListId = DBLocalUtils.moveListToAccount(displayListId, newAccountId, this, syncStatusHandler);
				onListChanged();
				ServerSync.syncAccount(-1, ServerSync.SyncType.SEND_ONLY, this, this, syncStatusHandler);
			}
		}
		// Every path, saved or not, returns to the normal view and rebuilds the list.
		listMode = TaskListAdapter.LISTMODE_NORMAL;
		hideListModeStatusBar();
		createTaskList();
		updateListButton();
		scrollToSelected(true);
	}

	private void selectPrevList()
	{
		// Steps to the list before the current one in the list-select query, where -1 is the All
		// Lists position, then refreshes through onListChanged.
		displayListId = DBLocalUtils.getPrevList(DBQueries.getListSelectQuery(true), displayListId);
		onListChanged();
	}

	private void selectNextList()
	{
		// Steps to the list after the current one in the same query.
		displayListId = DBLocalUtils.getNextList(DBQueries.getListSelectQuery(true), displayListId);
		onListChanged();
	}

	private DnDListView getListView()
	{
		return findViewById(R.id.MainList);
	}

	@SuppressWarnings("deprecation")
	public void manageCursor(Cursor cursor)
	{
		// Only before Honeycomb does the activity take over the cursor's lifecycle. On later
		// versions createTaskList closes replaced cursors itself.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			startManagingCursor(cursor);
	}

	// Deletes the account and reassigns the quick add account if necessary
	public void deleteAccount(long accountId)
	{
		// The quick-add list's account is read before the delete. If it was the deleted account,
		// the quick-add list becomes the highest undeleted list id.
		long quickAddListId = UserPrefs.getQuickAddListId();
		long quickAddAccountId = DBLocalUtils.getListAccountId(quickAddListId);
		DBLocalUtils.deleteAccount(accountId);
		if (quickAddAccountId == accountId)
			UserPrefs.setQuickAddListId(DBLocalUtils.getMaxUndeletedListId());
	}

	private void reloadApp()
	{
		// Restarts this activity without transition animations. The extra is set to false so the
		// new instance does not reload again.
		Intent reload = new Intent(this, DashboardActivity.class);
		this.overridePendingTransition(0, 0);
		reload.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		reload.putExtra("reloadApp", false);
		this.finish();
		this.overridePendingTransition(0, 0);
		startActivity(reload);
	}

	/**
	 * Checks only while the first-run flag is set and external storage is readable. If a backup
	 * file exists, it shows the load dialog, leaves the flag set and returns true. Otherwise it
	 * clears the flag for good and returns false.
	 */
	public boolean checkForPrefsBackup()
	{
		boolean result = false;
		final SharedPreferences prefs = UserPrefs.getSharedPrefs(this);
		final boolean needToCheck = prefs.getBoolean("needToCheckForPrefBackup", false);
		if (needToCheck && LocalPrefsBackup.isExternalStorageReadable())
		{
			if (LocalPrefsBackup.prefSaveFileExists())
			{
				showDialog(DialogHelper.LOAD_PREFS_BACKUP);
				result = true;
			}
			else
				UserPrefs.getSharedPrefs(this).edit().putBoolean("needToCheckForPrefBackup", false).commit();
		}
		return result;
	}

	public void checkAccountNeedsLogin()
	{
		if (accountNeedingUserLogin >= 0)
		{
			// The login web dialog is shown first, and the explaining message afterwards.
			showDialog(DialogHelper.ACCOUNT_WEBVIEW);
			String email = DBLocalUtils.getAccountEmail(DashboardActivity.accountNeedingUserLogin);
			// The arguments are set before GENERIC_MESSAGE is shown, because onCreateDialog reads
			// dialogArgs when building it.
			dialogArgs = new Bundle();
			dialogArgs.putString("title", "Login " + email);
			dialogArgs.putString("message", "The account " + email + " requires authentication. This occurs when the previous login has expired.\nYou can disable accounts through GTO Settings > Edit Accounts.");
			showDialog(DialogHelper.GENERIC_MESSAGE);
			// Resetting the static id ensures the prompt appears once per request.
			DashboardActivity.accountNeedingUserLogin = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Forwards the chosen ringtone only for this request code, a successful result and a
		// registered callback. Other results are ignored.
		if (requestCode == REQUEST_SET_RINGTONE && resultCode == RESULT_OK && ringtoneChosenCallback != null)
			ringtoneChosenCallback.onRingtoneChosen(data);
	}

	// Sync operations that touch the UI should occur here
	public Handler syncStatusHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				if (isStarted)
				{
					switch (msg.what)
					{
						case ServerSync.MSG_STATUS:
							// The title is refreshed for every status. A finished full sync
							// requeries the list and restarts the timer, and a finished send-only
							// sync only restarts the timer. Calendar and error statuses requery,
							// and an error shows a dialog if sync errors are enabled.
							refreshTitle();
							if (ServerSync.getStatus() == ServerSync.SyncStatus.COMPLETE_SEND_ONLY)
								restartTitleTimer();
							if (ServerSync.getStatus() == ServerSync.SyncStatus.COMPLETE)
							{
								requeryTaskList();
								restartTitleTimer();
							}
							else if (ServerSync.getStatus() == ServerSync.SyncStatus.CALENDAR)
								requeryTaskList();
							else if (ServerSync.getStatus() == ServerSync.SyncStatus.ERROR)
							{
								requeryTaskList();
								if (UserPrefs.getShowSyncErrors())
									showDialog(DialogHelper.SYNC_ERROR);
							}
							break;
						case ServerSync.MSG_LIST_SYNCED:
							// -100 marks the list id as absent. The rows are requeried only when
							// All Lists is shown or the synced list is the one shown.
							long listId = -100;
							Bundle b = msg.getData();
							if (b != null)
							{
								listId = b.getLong("listId", -100);
								if (listId != -100)
									if (displayListId == -1 || listId == displayListId)
										requeryTaskList();
							}
							break;
						case DIALOG_GENERIC_MESSAGE:
							// The message data becomes dialogArgs before showDialog, since
							// onCreateDialog reads it when the dialog is built.
							dialogArgs = msg.getData();
							showDialog(DialogHelper.GENERIC_MESSAGE);
							break;
						case DIALOG_NON_SYSTEM_ACCOUNT:
							dialogArgs = msg.getData();
							showDialog(DialogHelper.NON_SYSTEM_ACCOUNT);
							break;
						case REQUERY_LIST_REQUEST:
							requeryTaskList();
							break;
						case ASYNC_REFRESH_TITLE:
							refreshTitle();
							break;
					}
					checkAccountNeedsLogin();
				}
			}
			catch (Exception e)
			{
				Dbg.log(this.getClass().getName() + ".handleMessage", e);
			}
		}
	};
}
