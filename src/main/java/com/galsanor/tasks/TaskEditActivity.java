/*
 * Edits one stored task on a single screen. onCreate finds the task id from an extra, a search
 * query or a view URI, loads the row into fields, fills the widgets and wires their listeners, and
 * then sets isInitialized so those listeners start to act. Each edit writes through DBLocalUtils
 * at once and then redraws its widget from the fields, while name and notes are saved only on
 * pause or on a list move. Dialogs are built on demand by id in onCreateDialog and removed on
 * dismiss, so each opening rebuilds them from the current fields. On stop, syncDuringCleanup
 * decides whether the task's account is sent to the server and the widgets refreshed.
 */
package com.galsanor.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.galsanor.tasks.CalendarDialog.OnDateChosenListener;
import com.galsanor.tasks.ReminderDialog.OnRingtoneChosenCallback;
import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DBQueries;
import com.galsanor.tasks.db.DataHelper;
import com.galsanor.tasks.db.DataHelper.ReminderData;
import com.galsanor.tasks.db.TaskProvider;
import com.galsanor.tasks.reminder.ReminderManager;
import com.galsanor.tasks.sync2.ServerSync;
import com.galsanor.tasks.widget2.WidgetService;

import java.util.Locale;
import java.util.TimeZone;

/**
 * As OnClickListener it handles only the delete and exit buttons; the two date interfaces are
 * shared by the due-date and completed-date pickers and routed by showingCompletedDateDialog.
 */
public class TaskEditActivity extends Activity implements OnClickListener, OnDateSetListener, OnDateChosenListener {

	/**
	 * Ids passed to showDialog; onCreateDialog maps each to a builder method and removes the
	 * dialog by the same id when it is dismissed.
	 */
	private static final int DIALOG_TARGET_DATE = 1;
	private static final int DIALOG_CONFIRM_REMOVE = 2;
	private static final int DIALOG_REMINDER = 3;
	private static final int DIALOG_REPEAT = 4;
	private static final int DIALOG_LIST = 5;
	private static final int DIALOG_REMINDER_LIST = 6;
	private static final int DIALOG_REPEAT_WEEKDAYS = 7;
	private static final int DIALOG_EDIT_COLOR = 8;
	private static final int DIALOG_COMPLETED_DATE = 9;
	/**
	 * Request code for the ringtone picker started from the reminder dialog, matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 101;
	/* tells the shared date callbacks whether the completed date or the due date is being edited */
	private boolean showingCompletedDateDialog = false; 
	/**
	 * Starts as -1 when the intent has no extra; after a list move it is replaced by the id that
	 * moveTaskNear returns.
	 */
	private long taskId;
	private long listId;
	private String taskName;
	private String taskNotes;
	/**
	 * Julian day numbers; 0 or less means no date, which the refresh methods show as placeholder
	 * text.
	 */
	private int dueDateJulian;
	private int completedDateJulian;
	/**
	 * 0 means the task has no color, and refreshColorButton then shows the text button instead of
	 * the swatch.
	 */
	private int color;
	private DataHelper.RepeatData repeat;
	/**
	 * Starts as an empty array, so the loop in onStart has nothing to iterate when onCreate
	 * returned before loading reminders.
	 */
	private DataHelper.ReminderData[] reminders = new DataHelper.ReminderData[0]; 
	private boolean completed;
	/**
	 * Every listener and setter checks this flag: nothing is written until setup has finished,
	 * onPause skips saving when setup failed, and dialogList clears it so no later events act
	 * while the screen closes.
	 */
	private boolean isInitialized;
	/**
	 * The reminder handed to ReminderDialog; orderInTask -1 marks a new reminder, and 0 or more
	 * gives its position in reminders.
	 */
	private DataHelper.ReminderData selectedReminder;
	/**
	 * True by default; cleared when the screen ends without a usable task, or after dialogList has
	 * already synced both accounts.
	 */
	private boolean syncDuringCleanup;
	/**
	 * Set when the reminder dialog asks for a ringtone, and called back from onActivityResult once
	 * the picker returns.
	 */
	private OnRingtoneChosenCallback ringtoneChosenCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			isInitialized = false;
			syncDuringCleanup = true;
			showingCompletedDateDialog = false;
			DBHolder.initialize(this);
			UserPrefs.init(this);
			int theme = UserPrefs.applyTheme(this);
			boolean isHolo = UserPrefs.isThemeHolo(theme);
			super.onCreate(savedInstanceState);

			setContentView(R.layout.task_detail);
			if(isHolo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				HoloHelper.setupActionBar(this, true);

			Intent intent = getIntent();
			// -1 marks a missing extra; the intent action then decides: a search takes the first
			// matching row, and a view intent parses the id from the URI.
			taskId = intent.getLongExtra("taskId", -1L);

			if(taskId == -1L) {
				if(Util.equalNoCase(Intent.ACTION_SEARCH, intent.getAction())) {
					Cursor c = null;
					boolean endNow;
					try {
						String query = intent.getStringExtra(SearchManager.QUERY);
						c = DBQueries.getSearchTasksQuery(query);
						manageCursor(c);
						// The first column of the first row is used as the task id; an empty
						// result, an id of 0 or less, or any exception ends the screen.
						if(c.moveToFirst()) {
							long firstRowId = c.getLong(0);
							if(firstRowId > 0) {
								taskId = firstRowId;
								endNow = false;
							} else {
								endNow = true;
							}
						} else {
							endNow = true;
						}
					} catch(Exception e) {
						Dbg.log(getClass().getName() + ".onCreate", e);
						endNow = true;
					} finally {
						if(c != null)
							c.close();
					}
					if(endNow) {
						// Sync is turned off so the stop handler does not send anything for a task
						// that was never loaded.
						syncDuringCleanup = false;
						finish();
						return;
					}
				} else if(Util.equalNoCase(Intent.ACTION_VIEW, intent.getAction())) {
					Uri data = intent.getData();
					// For example a data URI ending in /42 gives task 42; a segment that is not a
					// number throws, the outer catch logs it, and the screen stays with
					// isInitialized false.
					String selectedTask = data.getLastPathSegment().toLowerCase(Locale.US);
					taskId = Long.valueOf(selectedTask);
				}
			}

			// A task the database does not report as active closes the screen, again without
			// syncing.
			if(!DBLocalUtils.isTaskActive(taskId)) {
				syncDuringCleanup = false;
				finish();
				return;
			}

			Cursor c = DBQueries.getTaskDetailQuery(taskId);
			
			// Values are read by column name from the first row; this cursor is closed here
			// directly rather than handed to manageCursor.
			c.moveToFirst();
			taskName = c.getString(c.getColumnIndex("name"));
			dueDateJulian = c.getInt(c.getColumnIndex("task_date"));
			completedDateJulian = c.getInt(c.getColumnIndex("completed_date"));
			repeat = DBLocalUtils.getRepeatData(taskId);
			listId = c.getLong(c.getColumnIndex("list_id"));
			completed = c.getInt(c.getColumnIndex("completed")) > 0;
			taskNotes = c.getString(c.getColumnIndex("notes"));
			color = c.getInt(c.getColumnIndex("color"));
			c.close();
			
			final EditText nameView = (EditText)findViewById(R.id.DetailTaskName);
			View dueDateOverlayView = findViewById(R.id.DetailTargetDateOverlay);
			ImageButton dueDateDeleteView = (ImageButton)findViewById(R.id.DetailTargetDateDelete);
			View completedDateOverlayView = findViewById(R.id.DetailCompletedDateOverlay);
			ImageButton completedDateDeleteView = (ImageButton)findViewById(R.id.DetailCompletedDateDelete);
			Button repeatView = (Button)findViewById(R.id.DetailRepeat);
			CheckBox completedView = (CheckBox)findViewById(R.id.DetailCompleteCheckbox);
			Button listView = (Button)findViewById(R.id.DetailTaskList);
			final EditText notesView = (EditText)findViewById(R.id.DetailNotesEditText);
			ImageButton deleteView = (ImageButton)findViewById(R.id.DetailDeleteTask);
			Button exitView = (Button)findViewById(R.id.DetailExit);

			nameView.setText(taskName);
			notesView.setText(taskNotes);

			// Puts focus in the name with the caret at its end; a failure here, including in
			// showKeyboard, is logged and setup continues.
			try {
			nameView.requestFocus();
			nameView.setSelection(nameView.getText().length());
			if(UserPrefs.getEditTaskKeyboard())
				showKeyboard(notesView);
			} catch(Exception e) {
				Dbg.log("TaskEditActivity.OnCreate", e);
			}

			refreshDueDateWidget();
			refreshCompletedDateWidget();
			refreshReminderList();
			refreshRepeatWidget();
			refreshColorButton();

			String listName = DBLocalUtils.getListName(listId, "List");
			listView.setText(listName);
			
			completedView.setChecked(completed);
			// The checkbox label follows the task: Repeat Now for a repeating task, Delete when
			// completing deletes tasks, and Complete otherwise.
			if(repeat.repeatDays > 0)
				completedView.setText("Repeat Now");
			else if(UserPrefs.getDeleteCompleted())
				completedView.setText("Delete");
			else
				completedView.setText("Complete");
			
			c = DBQueries.getAllListsQuery();
			manageCursor(c);
			c.close();

			nameView.setOnEditorActionListener(new OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
					// The editor action in the name field moves focus to notes once set up;
					// returning true consumes the action in every case.
					if(isInitialized)
						notesView.requestFocus();

					return true;
				}
			});

			dueDateOverlayView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showDialog(DIALOG_TARGET_DATE);
				}
			});

			dueDateDeleteView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					removeDueDate();
				}
			});
			
			// The completed-date views get listeners only while the preference shows them;
			// refreshCompletedDateWidget hides them otherwise.
			if(UserPrefs.getShowCompletedDate()) {
				completedDateOverlayView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showDialog(DIALOG_COMPLETED_DATE);
					}
				});

				completedDateDeleteView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						removeCompletedDate();
					}
				});
			}

			repeatView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(isInitialized)
						showDialog(DIALOG_REPEAT);
				}
			});

			listView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showDialog(DIALOG_LIST);
				}
			});

			completedView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
					// Checking a non-repeating task while completed tasks are deleted removes it,
					// after a confirmation dialog if that preference is set; any other change
					// stores the completed state.
					if(isInitialized) {
						if (UserPrefs.getDeleteCompleted() && isChecked && DBLocalUtils.getTaskRepeatDays(taskId) <= 0) {
							// first preference: confirm deletion
							if (UserPrefs.getConfirmTaskDelete()) {
								showDialog(DIALOG_CONFIRM_REMOVE);
							} else {
								//delete without confirmation
								removeTaskConfirmed();
							}
						} else {
							completed = isChecked;
							DBLocalUtils.setTaskCompleted(taskId, isChecked, TaskEditActivity.this);
							// The row is read again after storing completion, and the stored due
							// date, completed flag and completed date replace the fields, so the
							// database values, not the box, are the result.
							Cursor c = DBQueries.getTaskDetailQuery(taskId);
							manageCursor(c);
							
							c.moveToFirst();
							dueDateJulian = c.getInt(c.getColumnIndex("task_date"));
							completed = c.getInt(c.getColumnIndex("completed")) > 0;
							completedDateJulian = c.getInt(c.getColumnIndex("completed_date"));
							c.close();
							refreshDueDateWidget();
							refreshCompletedDateWidget();
							// If the stored flag differs from the box, setChecked puts the box
							// back, and that calls this listener again with the stored value.
							if(completed != isChecked)
								cb.setChecked(completed);
						}
					}
				}
			});

			deleteView.setOnClickListener(this);
			exitView.setOnClickListener(this);

			// Set last, so a failure anywhere above leaves every guarded listener and setter
			// inert.
			isInitialized = true;
		} catch(Exception e) {
			Dbg.log(getClass().getName() + ".onCreate", e);
		}
	}

	/**
	 * Formats the due date from its Julian day, for example as a date string from Util.formatDate,
	 * or shows Due Date when the value is 0 or less.
	 */
	private void refreshDueDateWidget() {
		EditText targetDateWidget = (EditText)findViewById(R.id.DetailTargetDate);
		if (dueDateJulian > 0) {
			Time targetDate = new Time();
			targetDate.setJulianDay(dueDateJulian);
			String displayDate = Util.formatDate(targetDate, false, true, false);
			targetDateWidget.setText(displayDate);
		} else {
			targetDateWidget.setText("Due Date");
		}
	}

	/**
	 * The three completed-date views are shown or hidden by the preference on each call; the text
	 * is set only while they are shown.
	 */
	private void refreshCompletedDateWidget() {
		int visibility = View.GONE;
		if(UserPrefs.getShowCompletedDate()) {
			visibility = View.VISIBLE;
			EditText completedDateWidget = (EditText)findViewById(R.id.DetailCompletedDate);
			if (completedDateJulian > 0) {
				Time targetDate = new Time();
				targetDate.setJulianDay(completedDateJulian);
				String displayDate = Util.formatDate(targetDate, false, true, false);
				completedDateWidget.setText(displayDate);
			} else {
				completedDateWidget.setText("Completed Date");
			}
		}
		findViewById(R.id.DetailCompletedDate).setVisibility(visibility);
		findViewById(R.id.DetailCompletedDateOverlay).setVisibility(visibility);
		findViewById(R.id.DetailCompletedDateDelete).setVisibility(visibility);
	}

	/**
	 * Reloads reminders from the database and maps the count onto two buttons: 0 hides both, 1
	 * shows the first, 2 shows both, and more than 2 turns the first into Edit Reminders and hides
	 * the second. Listeners are set again on each call.
	 */
	private void refreshReminderList() {
		reminders = DBLocalUtils.getAllTaskReminders(taskId);
		Button addReminderButton = (Button)findViewById(R.id.DetailAddReminder);
		Button reminder0Button = (Button)findViewById(R.id.DetailReminder0);
		Button reminder1Button = (Button)findViewById(R.id.DetailReminder1);

		addReminderButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// A new reminder gets orderInTask -1, which onDeleteReminder treats as nothing to
				// delete.
				selectedReminder = new DataHelper.ReminderData();
				selectedReminder.orderInTask = -1;
				selectedReminder.taskId = taskId;
				showDialog(DIALOG_REMINDER);
			}

		});
		if(reminders.length == 1 || reminders.length == 2) {
			reminder0Button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// The listener reads the reminders field when clicked, so it uses the array
					// from the latest refresh.
					selectedReminder = reminders[0];
					selectedReminder.orderInTask = 0;
					selectedReminder.taskId = taskId;
					showDialog(DIALOG_REMINDER);
				}

			});
			reminder0Button.setText(reminders[0].describe(true));
			reminder0Button.setVisibility(View.VISIBLE);
		} else {
			reminder0Button.setVisibility(View.GONE);
		}
		if(reminders.length == 2) {
			reminder1Button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedReminder = reminders[1];
					selectedReminder.orderInTask = 1;
					selectedReminder.taskId = taskId;
					showDialog(DIALOG_REMINDER);
				}

			});
			reminder1Button.setText(reminders[1].describe(true));
			reminder1Button.setVisibility(View.VISIBLE);
		} else if(reminders.length > 2) {
			// With 3 or more reminders the first button opens the list dialog instead of a single
			// reminder.
			reminder0Button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					showDialog(DIALOG_REMINDER_LIST);
				}

			});
			reminder0Button.setText("Edit Reminders");
			reminder0Button.setVisibility(View.VISIBLE);
			reminder1Button.setVisibility(View.GONE);
		} else {
			reminder1Button.setVisibility(View.GONE);
		}
	}

	private void refreshRepeatWidget() {
		final Button repeatButton = (Button)findViewById(R.id.DetailRepeat);
		// The monthly and yearly codes show as Monthly and Yearly; other positive counts show as
		// days, for example "1 day" or "14 days".
		if(repeat.repeatDays > 0) {
			if(repeat.repeatDays == Util.REPEAT_MONTHLY_CODE)
				repeatButton.setText("Monthly");
			else if(repeat.repeatDays == Util.REPEAT_YEARLY_CODE)
				repeatButton.setText("Yearly");
			else
				repeatButton.setText(repeat.repeatDays + " day" + (repeat.repeatDays == 1 ? "" : "s"));
		}
		else
			repeatButton.setText("Repeat");
	}

	/**
	 * A non-zero color shows the swatch layout and hides the text button, 0 does the reverse; both
	 * buttons share one listener that opens the color dialog.
	 */
	private void refreshColorButton() {
		final RelativeLayout colorLayout = (RelativeLayout)findViewById(R.id.ColorOptionLayout);
		final Button colorButton = (Button)findViewById(R.id.ColorOptionButton);
		final ImageView colorImage = (ImageView)findViewById(R.id.ColorOptionImage);
		final Button textButton = (Button)findViewById(R.id.DetailColorText);
		boolean showColor = color != 0;
		colorLayout.setVisibility(showColor ? View.VISIBLE : View.GONE);
		textButton.setVisibility(showColor ? View.GONE : View.VISIBLE);
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog(DIALOG_EDIT_COLOR);
			}
		};
		colorButton.setOnClickListener(listener);
		textButton.setOnClickListener(listener);
		if(showColor)
			colorImage.setBackgroundColor(color);
	}

	@Override
	public void onClick(View view) {
		// Delete shows the confirmation dialog when that preference is set and deletes at once
		// otherwise; Exit only finishes.
		if(view.getId() == R.id.DetailDeleteTask) {
			if(UserPrefs.getConfirmTaskDelete())
				showDialog(DIALOG_CONFIRM_REMOVE);
			else
				removeTaskConfirmed();
		} else if(view.getId() == R.id.DetailExit) {
			finish();
		}
	}

	/**
	 * Does nothing until setup has finished; syncDuringCleanup stays set, so onStop still runs the
	 * send-only sync for this task id after the delete.
	 */
	private void removeTaskConfirmed() {
		if(isInitialized) {
			DBLocalUtils.deleteTask(taskId);
			finish();
		}
	}

	/**
	 * Builds the repeat editor from the current repeat data; the presets only fill the count
	 * field, and OK parses that field back into repeat.
	 */
	private Dialog dialogRepeat() {
		View v = getLayoutInflater().inflate(R.layout.repeat_dialog, null);
		LinearLayout presetLayout = (LinearLayout)v.findViewById(R.id.RepeatPresetLayout);
		EditText repeatText = (EditText)v.findViewById(R.id.RepeatDays); //receives data
		CheckBox repeatFromCompleteCb = (CheckBox)v.findViewById(R.id.RepeatFromCompleteDate);
		CheckBox rolloverCb = (CheckBox)v.findViewById(R.id.RepeatRollover);
		CheckBox rolloverCurrentDayCb = (CheckBox)v.findViewById(R.id.RepeatRolloverCurrentDay);
		// The count is shown as a number, then replaced by Monthly or Yearly for the monthly and
		// yearly codes. No repeat leaves the field empty.
		repeatText.setText(repeat.repeatDays > 0 ? repeat.repeatDays + "" : "");
		if (repeat.repeatDays == Util.REPEAT_MONTHLY_CODE)
			repeatText.setText("Monthly");
		else if (repeat.repeatDays == Util.REPEAT_YEARLY_CODE)
			repeatText.setText("Yearly");
		repeatFromCompleteCb.setChecked(repeat.repeatFromComplete);
		rolloverCb.setChecked(repeat.rollover);
		// The current-day option is shown only while rollover is checked, and the rollover
		// listener below keeps this in step.
		rolloverCurrentDayCb.setVisibility(repeat.rollover ? View.VISIBLE : View.GONE);
		rolloverCurrentDayCb.setChecked(repeat.rolloverCurrentDay);

		v.findViewById(R.id.RepeatPresets).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (presetLayout.getVisibility() == View.VISIBLE)
					presetLayout.setVisibility(View.GONE);
				else
					presetLayout.setVisibility(View.VISIBLE);
			}
		});
		v.findViewById(R.id.RepeatWeekDays).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the weekday chooser on top of this dialog; it edits repeat.daysOfWeek
				// directly.
				showDialog(DIALOG_REPEAT_WEEKDAYS);
			}
		});
		v.findViewById(R.id.RepeatDaily).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				repeatText.setText("1");
				presetLayout.setVisibility(View.GONE);
			}
		});
		v.findViewById(R.id.RepeatWeekly).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				repeatText.setText("7");
				presetLayout.setVisibility(View.GONE);
			}
		});
		v.findViewById(R.id.RepeatMonthly).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				repeatText.setText("Monthly");
				presetLayout.setVisibility(View.GONE);
			}
		});
		v.findViewById(R.id.RepeatYearly).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				repeatText.setText("Yearly");
				presetLayout.setVisibility(View.GONE);
			}
		});

		rolloverCb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
				rolloverCurrentDayCb.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Task Repeat")
		.setView(v)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The text is normalised before parsing: an empty field becomes -1, and text
				// containing MONTH or YEAR in any case becomes a fixed code. For example 14 gives
				// 14, monthly gives the month code, and abc fails to parse and leaves -1.
				String days = repeatText.getText().toString();
				if(Util.empty(days))
					days = "-1";
				else if (days.toUpperCase(Locale.US).contains("MONTH"))
					days = "5301";
				else if (days.toUpperCase(Locale.US).contains("YEAR"))
					days = "5302";
				
				int dayNumber = -1;
				try {
					dayNumber = Integer.valueOf(days);
				} catch(Exception e) {
				}
				// A positive repeat needs a due date, so a task without one gets today's Julian
				// day stored first.
				if (dayNumber > 0 && DBLocalUtils.getTaskDueDate(taskId) <= 0) {
					dueDateJulian = Util.todayJulian();
					DBLocalUtils.setTaskDueDate(taskId, dueDateJulian);
					refreshDueDateWidget();
				}
				// Counts of 0 or less are stored as they are, for example -1 for an empty field,
				// and refreshRepeatWidget then shows Repeat.
				repeat.repeatDays = dayNumber;
				repeat.repeatFromComplete = repeatFromCompleteCb.isChecked();
				repeat.rollover = rolloverCb.isChecked();
				repeat.rolloverCurrentDay = rolloverCurrentDayCb.isChecked();
				DBLocalUtils.setRepeatData(repeat, true);
				refreshRepeatWidget();
			}
		})
		.setNegativeButton("No Repeat", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// No Repeat replaces the data with a new RepeatData bound to this task id and
				// stores it.
				repeat = new DataHelper.RepeatData();
				repeat.taskId = taskId;
				DBLocalUtils.setRepeatData(repeat, true);
				refreshRepeatWidget();
			}
		}).setCancelable(false);

		// setCancelable(false) above means Back does not close the dialog; the user must pick one
		// of the two buttons.
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Bit x of daysOfWeek belongs to the day DateUtils names for x + 1, so bit 0 is Sunday; for
	 * example x = 2 tests mask 4. The toggles change only the in-memory repeat, which is stored
	 * when the repeat dialog's OK saves the same object.
	 */
	private Dialog dialogRepeatWeekDays() {
		final String[] weekDayList = new String[7];
		final boolean weekDaySelections[] = new boolean[7];
		for(int x = 0; x < 7; x++) {
			weekDayList[x] = DateUtils.getDayOfWeekString(x + 1, DateUtils.LENGTH_LONG);
			int currentBit = 1 << x;
			weekDaySelections[x] = (repeat.daysOfWeek & currentBit) == currentBit; 
		}
		OnMultiChoiceClickListener listener = new OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if(isChecked)
					repeat.daysOfWeek |= (1 << which);
				else
					repeat.daysOfWeek &= ~(1 << which);
			}
        };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Week Days")
            .setCancelable(true)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        // OK only closes the dialog, because each toggle has already updated the mask.
		        public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();
		        }
		    });

        builder.setMultiChoiceItems(weekDayList, weekDaySelections, listener);
    	AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(false);
        return alert;
	}

	/**
	 * Clears the completed-date flag first so the shared callbacks set the due date; the picker
	 * opens on the current due date, or on today when there is none, and the preference chooses
	 * between the calendar picker and the platform picker.
	 */
	private Dialog dialogTargetDate() {
		showingCompletedDateDialog = false;
		Time targDate = new Time();
		targDate.setToNow();
		if (dueDateJulian > 0)
			targDate.setJulianDay(dueDateJulian);

		if(UserPrefs.getCalendarDatePicker())
			return new CalendarDialog(this, this, targDate.year, targDate.month, targDate.monthDay);

		/* else */
		DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, targDate.year, targDate.month, targDate.monthDay);
		datePickerDialog.setCancelable(true);
		// The shortcut buttons store today plus 1 or plus 7 directly, so a today of 2460000 gives
		// 2460001 or 2460007; they skip the isInitialized check and the reminder refresh that
		// setDueDate does.
		datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, "Tomorrow", new DatePickerDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				dueDateJulian = Util.todayJulian();
				dueDateJulian++;
				refreshDueDateWidget();
				DBLocalUtils.setTaskDueDate(taskId, dueDateJulian);
			}
		});
		datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "1 Week", new DatePickerDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				dueDateJulian = Util.todayJulian();
				dueDateJulian += 7;
				refreshDueDateWidget();
				DBLocalUtils.setTaskDueDate(taskId, dueDateJulian);
			}
		});
		return datePickerDialog;
	}
	
	/**
	 * Sets the flag so the shared callbacks write the completed date; the picker opens on the
	 * stored completed date or on today.
	 */
	private Dialog dialogCompletedDate() {
		showingCompletedDateDialog = true;
		Time compDate = new Time();
		compDate.setToNow();
		if (completedDateJulian > 0)
			compDate.setJulianDay(completedDateJulian);
	
		if(UserPrefs.getCalendarDatePicker())
			return new CalendarDialog(this, this, compDate.year, compDate.month, compDate.monthDay);

		/* else */
		DatePickerDialog dialog = new DatePickerDialog(this, this, compDate.year, compDate.month, compDate.monthDay);
		dialog.setCancelable(true);
		// Today stores today's Julian day as the completed date, without passing through
		// setCompletedDate.
		dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "Today", new DatePickerDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				completedDateJulian = Util.todayJulian();
				refreshCompletedDateWidget();
				DBLocalUtils.setTaskCompletedDate(taskId, completedDateJulian);
			}
		});
		return dialog;
	}

	private Dialog dialogConfirmRemove() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Names the task by taskName, the last saved name, so edits not yet saved in the name
		// field are not shown here.
		builder.setMessage("Are you sure you want to delete '" + taskName + "'?\n\nThis warning can be disabled in the Settings menu.")
			.setIcon(R.drawable.warning)
			.setTitle("Confirm Delete")
			.setCancelable(true)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeTaskConfirmed();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Saving upserts the reminder and then makes sure a due date exists, because getMillis
	 * computes a reminder's time from the due date.
	 */
	private Dialog dialogReminderDetail() {
		ReminderDialog.OnReminderUpdateListener listener = new ReminderDialog.OnReminderUpdateListener() {
			
			@Override
			public void onSaveReminder(ReminderDialog dialog, ReminderData reminder) {
				DBLocalUtils.upsertReminder(reminder.reminderDbId, reminder, true);
				assertDueDateSet();
				refreshReminderList();
			}

			@Override
			public void onDeleteReminder(ReminderDialog dialog, ReminderData reminder) {
				// A reminder with orderInTask below 0 was never saved, so Delete does nothing for
				// it.
				if(reminder.orderInTask >= 0) {
					DBLocalUtils.deleteReminder(TaskEditActivity.this, reminder.reminderDbId);
					refreshReminderList();
				}
			}

			@Override
			public void onRequestRingtoneActivity(Intent intent, OnRingtoneChosenCallback rcc) {
				// The callback is kept in a field because the picker's result arrives later, in
				// onActivityResult.
				ringtoneChosenCallback = rcc;
				startActivityForResult(intent, REQUEST_SET_RINGTONE);
			}
		};
		ReminderDialog dialog = new ReminderDialog(this, listener, selectedReminder);
    	return dialog;
	}
	
	private Dialog dialogReminderList() {
		// One row per reminder plus a last Add Reminder row; for example 3 reminders give 4 rows,
		// and index 3 creates a new reminder.
		String descriptions[] = new String[reminders.length + 1];
		for (int i = 0; i < reminders.length; i++) {
			descriptions[i] = reminders[i].describe(false);
		}
		final int newReminderIndex = descriptions.length - 1;
		descriptions[newReminderIndex] = "Add Reminder...";
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this,
				UserPrefs.isThemeDark() ? R.layout.general_spinner_row_dark : R.layout.general_spinner_row,
				R.id.RowText,
				descriptions);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which >= newReminderIndex) {
					selectedReminder = new DataHelper.ReminderData();
					selectedReminder.orderInTask = -1;
				} else {
					selectedReminder = reminders[which];
					selectedReminder.orderInTask = which;
				}
				selectedReminder.taskId = taskId;
				// The chosen reminder opens in the reminder dialog over this list.
				showDialog(DIALOG_REMINDER);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
		.setTitle("Reminders")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Redraws the two buttons, because reminders added or deleted from this list can
				// change which layout of buttons applies.
				refreshReminderList();
				dialog.cancel();
			}
		})
		.setAdapter(adapter, clickListener)
		;
		
    	AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(true);
        return alert;
	}
	
	private Dialog dialogList() {
    	Cursor lists = DBQueries.getListSelectQuery(false);
    	// Preselects the task's list by its position in the query; -1 falls back to the first row.
    	int listPos = DBQueries.findPositionOfId(lists, listId);
    	if(listPos < 0) // -1 error or not found
    		listPos = 0; // list unknown - default to first list if exists
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Move to List")
            .setCancelable(true)
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();
		        }
		    })
		    .setSingleChoiceItems(DBQueries.getListSelectQuery(false), listPos, (UserPrefs.getShowAccountName() ? "name_email" : "name"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Cursor lists = DBQueries.getListSelectQuery(false);
		    		lists.moveToPosition(which);
		    		long id = lists.getLong(0);
		    		lists.close();
		    		// Acts only when a different list is picked; isInitialized is cleared before
		    		// anything is written, so no other listener acts during the move.
		    		if(isInitialized && id != listId) {
		    			isInitialized = false; // prevents handling other events on this form
						EditText nameWidget = (EditText)findViewById(R.id.DetailTaskName);
						// Unsaved name and notes are stored first, because the task is moved next
						// and the screen closes without reaching onPause with isInitialized set.
						if(!Util.equal(nameWidget.getText().toString(), taskName)) {
							taskName = nameWidget.getText().toString();
							DBLocalUtils.renameTask(taskId, taskName);
						}
						EditText notesWidget = (EditText)findViewById(R.id.DetailNotesEditText);
						if(!Util.equal(notesWidget.getText().toString(), taskNotes)) {
							taskNotes = notesWidget.getText().toString();
							DBLocalUtils.setNotes(taskId, taskNotes);
						}
						listId = id;
						// The task is moved next to the target list's top task; an empty list gets
						// a blank placeholder task to move next to, which is deleted afterwards.
						long targetTaskId = DBLocalUtils.getTopTask(listId);
						boolean removeTargetTask = false;
						if(targetTaskId < 0) {
							targetTaskId = DBLocalUtils.addTask("", listId, -1L, true); // need a dest task to be over
							removeTargetTask = true;
						}
						// The move returns the task's id after the move, which is used for the
						// account lookup and then stored in taskId for highlighting.
						long newTaskId = DBLocalUtils.moveTaskNear(taskId, targetTaskId, true, false, TaskEditActivity.this);
						if(removeTargetTask)
							DBLocalUtils.deleteTask(targetTaskId);
						TaskProvider.notifyChange(TaskEditActivity.this);
						WidgetService.refreshAllWidgets(TaskEditActivity.this);
						// oldAccount is read with the id from before the move; the target account
						// is synced too only when it differs.
						long oldAccount = DBLocalUtils.getTaskAccountId(taskId);
						long newAccount = DBLocalUtils.getTaskAccountId(newTaskId);
						ServerSync.syncAccount(oldAccount, ServerSync.SyncType.SEND_ONLY, TaskEditActivity.this);
						if(oldAccount != newAccount)
							ServerSync.syncAccount(newAccount, ServerSync.SyncType.SEND_ONLY, TaskEditActivity.this); // sync target account too (if changed):
						taskId = newTaskId;
						syncDuringCleanup = false; // turn off sync&cleanup, already done above
						highlightTaskAndList();
						finish();
		    		}
	        		dialog.cancel();
				}
			});
    	AlertDialog alert = builder.create();
        return alert;
	}

	private Dialog dialogEditColor() {
		ColorPickerDialog.OnColorChangedListener listener = new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int color) {
				// The chosen color is stored at once and the button redrawn; the field is reached
				// through the outer instance because the parameter has the same name.
				TaskEditActivity.this.color = color;
				DBLocalUtils.setTaskColor(taskId, TaskEditActivity.this.color);
				refreshColorButton();
			} 
		};
		ColorPickerDialog dialog = new ColorPickerDialog(this, listener, color);
		return dialog;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids not listed here return null, and no dismiss listener is attached.
		Dialog result = null;
		if(id == DIALOG_TARGET_DATE) {
			result = dialogTargetDate();
		} else if(id == DIALOG_CONFIRM_REMOVE) {
			result = dialogConfirmRemove();
		} else if (id == DIALOG_REMINDER) {
			result = dialogReminderDetail();
		} else if(id == DIALOG_REPEAT) {
			result = dialogRepeat();
		} else if(id == DIALOG_REPEAT_WEEKDAYS) {
			result = dialogRepeatWeekDays();
		} else if(id == DIALOG_LIST) {
			result = dialogList();
		} else if(id == DIALOG_REMINDER_LIST) {
			result = dialogReminderList();
		} else if(id == DIALOG_EDIT_COLOR) {
			result = dialogEditColor();
		} else if(id == DIALOG_COMPLETED_DATE) {
			result = dialogCompletedDate();
		}
		
		if(result != null) {
			// Removing the dialog on dismiss makes the next showDialog with that id call this
			// method again, so each dialog is rebuilt from the current fields instead of being
			// reused.
			result.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					removeDialog(id);
				}
			});
		}
		return result;
	}

	/**
	 * Called from onPostCreate, which runs after saved state is restored, so dialogs the activity
	 * re-created from saved state are dropped before the user sees them; failures are only logged.
	 */
	private void removeAllDialogs() {
		try {
			removeDialog(DIALOG_TARGET_DATE);
			removeDialog(DIALOG_CONFIRM_REMOVE);
			removeDialog(DIALOG_REMINDER);
			removeDialog(DIALOG_REPEAT);
			removeDialog(DIALOG_LIST);
			removeDialog(DIALOG_REMINDER_LIST);
			removeDialog(DIALOG_COMPLETED_DATE);
		} catch(Exception e) {
			Dbg.log("TaskEditActivity.removeAllDialogs", e);
		}
	}
	
	@Override
	public void onDateSet(DatePicker dp, int year, int monthOfYear, int dayOfMonth) {
		// The flag is set when a date dialog is built, so it follows whichever date dialog was
		// created last.
		if(showingCompletedDateDialog)
			setCompletedDate(year, monthOfYear, dayOfMonth);
		else
			setDueDate(year, monthOfYear, dayOfMonth);
	}
	
	@Override
	public void onDateChosen(CalendarDialog dialog, int year, int monthOfYear,
			int dayOfMonth) {
		if(showingCompletedDateDialog)
			setCompletedDate(year, monthOfYear, dayOfMonth);
		else
			setDueDate(year, monthOfYear, dayOfMonth);
	}
	
	@Override
	public void onDateRemoved(CalendarDialog calendar) {
		// Clearing from the calendar picker follows the same flag; clearing the due date also
		// drops the repeat.
		if(showingCompletedDateDialog)
			removeCompletedDate();
		else
			removeDueDate();
	}
	
	/**
	 * Turns the picked date into a Julian day in the default time zone: the fields are set,
	 * normalised, and converted using the zone's offset at that instant in seconds. Months start
	 * at 0, so month 0 with day 32 normalises to February 1. Reminders are redrawn only when the
	 * default-reminder preference is on.
	 */
	private void setDueDate(int year, int monthOfYear, int dayOfMonth) {
		if(isInitialized) {
			Time targDate = new Time();
			targDate.set(dayOfMonth, monthOfYear, year);
			targDate.normalize(false);
			dueDateJulian = Time.getJulianDay(targDate.toMillis(false),
					TimeZone.getDefault().getOffset(targDate.toMillis(false))
							/ DateUtils.SECOND_IN_MILLIS);
			refreshDueDateWidget();
			DBLocalUtils.setTaskDueDate(taskId, dueDateJulian);
			if (UserPrefs.getReminderDefault())
				refreshReminderList();
		}
	}
	
	/**
	 * Sets the due date to 0 and resets repeat to an empty RepeatData for this task, matching
	 * dialogRepeat, which gives every repeating task a due date.
	 */
	private void removeDueDate() {
		if(isInitialized) {
			dueDateJulian = 0;
			refreshDueDateWidget();
			DBLocalUtils.setTaskDueDate(taskId, dueDateJulian);
			repeat = new DataHelper.RepeatData();
			repeat.taskId = taskId;
			DBLocalUtils.setRepeatData(repeat, true);
			refreshRepeatWidget();
		}
	}

	private void setCompletedDate(int year, int month, int day) {
		if(isInitialized) {
			Time targDate = new Time();
			targDate.set(day, month, year);
			targDate.normalize(false);
			completedDateJulian = Time.getJulianDay(targDate.toMillis(false), 
					TimeZone.getDefault().getOffset(targDate.toMillis(false)) / DateUtils.SECOND_IN_MILLIS);
			refreshCompletedDateWidget();
			DBLocalUtils.setTaskCompletedDate(taskId, completedDateJulian);
		}
	}

	private void removeCompletedDate() {
		//only remove when not completed
		//if completed, you must uncomplete task first
		if(isInitialized && !completed) {
			completedDateJulian = 0;
			refreshCompletedDateWidget();
			DBLocalUtils.setTaskCompletedDate(taskId, completedDateJulian);
		}
	}
	
	/**
	 * When no due date is set, today's date goes through onDateSet with no picker, so it takes the
	 * same path as a picked date: conversion, storage and refresh.
	 */
	private void assertDueDateSet() {
		if(dueDateJulian <= 0) {
			Time today = new Time();
			today.setToNow();
			today.normalize(false);
			onDateSet(null, today.year, today.month, today.monthDay);
		}
	}
	
	@Override
	protected void onPause() {
		// Name and notes are written only when they differ from the last saved value, and not at
		// all when setup failed.
		if(isInitialized) {
			EditText nameWidget = (EditText)findViewById(R.id.DetailTaskName);
			if(!Util.equal(nameWidget.getText().toString(), taskName)) {
				taskName = nameWidget.getText().toString();
				DBLocalUtils.renameTask(taskId, taskName);
			}
			EditText notesWidget = (EditText)findViewById(R.id.DetailNotesEditText);
			if(!Util.equal(notesWidget.getText().toString(), taskNotes)) {
				taskNotes = notesWidget.getText().toString();
				DBLocalUtils.setNotes(taskId, taskNotes);
			}
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Sends this task's account and refreshes the content provider and the widgets, unless a
		// list move already did so or the screen ended without a task.
		if(syncDuringCleanup) {
			//send data over network
			ServerSync.syncAccount(DBLocalUtils.getTaskAccountId(taskId), ServerSync.SyncType.SEND_ONLY, this);
			TaskProvider.notifyChange(TaskEditActivity.this);
			WidgetService.refreshAllWidgets(this);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		try {
			// Closes the database holder initialized in onCreate; exceptions here are swallowed.
			DBHolder.closeDB();
			super.onDestroy();
		} catch(Exception e) {
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Clears snoozing on all of the task's reminders, then cancels the alarm of each reminder
		// whose time, computed from the due date, is now or already past.
		DBLocalUtils.setRemindersAllSnoozing(taskId, false);
		for(ReminderData reminder : reminders) {
			if(reminder.getMillis(dueDateJulian) <= System.currentTimeMillis())
				ReminderManager.cancelReminder(this, reminder.reminderDbId, taskId);
		}
		highlightTaskAndList();
		Util.refreshAdView(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Clears the task ids stored in preferences each time the screen comes to the front.
		UserPrefs.clearStoredTaskIds();
	}
	
	private void manageCursor(Cursor c) {
		// Cursors are handed to the activity only before Gingerbread; on later releases each
		// caller closes its cursor itself.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			startManagingCursor(c);
	}

	/**
	 * Records the task, and its list when a list is displayed, in shared preferences; a
	 * displayListId of -1 means no list is shown and leaves it unchanged. commit writes
	 * synchronously.
	 */
	private void highlightTaskAndList() {
		SharedPreferences prefs = UserPrefs.getSharedPrefs(this);
		SharedPreferences.Editor editor = prefs.edit();
		// only change the highlighted list if a list is being displayed:
		if(prefs.getLong("displayListId", -1L) != -1L)
			editor.putLong("displayListId", listId);
		editor.putLong("selectedTaskId", taskId);
		editor.commit();
	}

	/**
	 * Runs only when the new-task keyboard preference is set; the toggle, the showSoftInput call
	 * and the window mode each ask for the keyboard by a different route, and any exception leaves
	 * the screen without it.
	 */
	public void showKeyboard(View target) {
		if(UserPrefs.getNewTaskKeyboard()) {
			try {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				hideKeyboard(imm, target, false); // close first so the toggle below opens it
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_FORCED);
				imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
				getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			} catch (Exception e) {
				//degrade gracefully
			}
		}
	}

	/**
	 * Public entry that gets the input method service and delegates; any failure in the lookup is
	 * ignored.
	 */
	public void hideKeyboard(View target, boolean forceClose) {
		try {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			hideKeyboard(imm, target, forceClose);
		} catch (Exception e) {
			//degrade gracefully
		}
	}

	private void hideKeyboard(InputMethodManager imm, View target, boolean forceClose) {
		if(UserPrefs.getNewTaskKeyboard()) {
			try {
				// When the normal hide reports failure and forceClose is set, the thrown exception
				// routes to the fallback below, which sets the window's input mode to always
				// hidden.
				boolean result = imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
				if(!result && forceClose)
					throw new Exception("Primary method of hiding failed."); // force it closed
			} catch (Exception e) {
				getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // if defaults hide&show did not work
				getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.task_detail_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = true;
		// On Honeycomb and later the action bar's home item closes the screen; the help item opens
		// a web page; other items return false so the platform handles them.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && HoloHelper.isOptionsHomeItem(item))
			finish();
		else {
			switch (item.getItemId()) {
			case R.id.menuHelp:
				Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/editing-tasks"));
				startActivity(helpIntent);
				break;
			default:
				done = false;
			}
		}
		return done;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case REQUEST_SET_RINGTONE:
			// Only an OK result from the ringtone picker reaches the stored callback; a cancelled
			// pick is ignored.
			if(resultCode == RESULT_OK) {
				if(ringtoneChosenCallback != null)
					ringtoneChosenCallback.onRingtoneChosen(data);
			}
			break;
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Dialogs restored with the saved state are dropped here, after restore has finished.
		removeAllDialogs();
	}
}
