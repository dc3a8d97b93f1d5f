/*
 * Shows a month-grid date picker that reports the chosen date, or the Remove action, to an
 * OnDateChosenListener and then closes. It keeps two pieces of state: the selected date in
 * dateSelected, and the month being browsed in monthDisplayed and yearDisplayed. The two can
 * differ while the user pages through months. Every change ends in refreshTitle, which updates the
 * header, and refreshWeeks, which rebuilds the month label, weekday headers and six-row grid with
 * their text, styles and click handlers.
 */
package com.galsanor.tasks;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;

public class CalendarDialog extends Dialog {

	/**
	 * Months are zero-based, straight from Time; each caller closes the dialog right after
	 * notifying.
	 */
	public interface OnDateChosenListener {
		public void onDateChosen(CalendarDialog dialog, int year, int monthOfYear, int dayOfMonth);
		public void onDateRemoved(CalendarDialog dialog);
	}

	private OnDateChosenListener listener;
	
	/**
	 * Mutated in place; null only until the constructor's selectDay call, and later reads never
	 * check it.
	 */
	private Time dateSelected;
	private int monthDisplayed;
	private int yearDisplayed;
	
	/**
	 * Moves both the selection and the displayed month to the picked date, so the grid jumps there
	 * with the day highlighted.
	 */
	private DatePickerDialog.OnDateSetListener goToDialogListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			dateSelected.year = year;
			dateSelected.month = monthOfYear;
			dateSelected.monthDay = dayOfMonth;
			refreshTitle();
			
			monthDisplayed = monthOfYear;
			yearDisplayed = year;
			refreshWeeks();
		}
	};

	public CalendarDialog(Context context, OnDateChosenListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calendar_dialog);
		
		// Make sure panel fills width of window if we're in landscape mode
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			getWindow().setAttributes(params);
		}
		
		listener = callBack;

		// Must be set before selectDay, which builds the selection from the displayed month and
		// year.
		this.yearDisplayed = year;
		this.monthDisplayed = monthOfYear;
		selectDay(dayOfMonth);
		
		setButtonListeners();
	}
	
	/**
	 * A new object on each call, so selectToday can keep it as the selection without sharing it.
	 */
	private Time today() {
		Time today = new Time();
		today.setToNow();
		today.normalize(false);
		return today;
	}
	
	private void setDisplayToCurrentMonth() {
		Time today = today();
		monthDisplayed = today.month;
		yearDisplayed = today.year;
	}
	
	/**
	 * Changes only the view, not the selection. For example, month 11 plus 1 gives 12, which the
	 * second loop turns into 0 of the next year; 0 minus 1 becomes 11 of the previous year.
	 */
	private void addDisplayMonth(int num) {
		monthDisplayed = monthDisplayed + num;
		while (monthDisplayed < 0) {
			monthDisplayed += 12;
			yearDisplayed -= 1;
		}
		while (monthDisplayed > 11) {
			monthDisplayed -= 12;
			yearDisplayed += 1;
		}
		refreshWeeks();
	}
	
	private void selectToday() {
		dateSelected = today();
		setDisplayToCurrentMonth();
		refreshTitle();
		refreshWeeks();
	}
	
	/**
	 * normalize rolls an out-of-range day forward, so month 3 with day 31 becomes May 1.
	 */
	private void selectDay(int dayOfMonth) {
		if (dateSelected == null)
			dateSelected = today();
		dateSelected.month = monthDisplayed;
		dateSelected.year = yearDisplayed;
		dateSelected.monthDay = dayOfMonth;
		dateSelected.normalize(false);
		refreshTitle();
		refreshWeeks();
	}

	private void refreshTitle() {
		TextView title = (TextView) findViewById(R.id.CalendarTitle);
		title.setText(Util.formatDate(dateSelected, true, true, true));
	}
	
	private void setButtonListeners() {
		findViewById(R.id.CalendarMonthPrev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addDisplayMonth(-1);
			}
		});
		
		findViewById(R.id.CalendarMonthNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addDisplayMonth(1);
			}
		});
		
		findViewById(R.id.CalendarGoTo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog d = new DatePickerDialog(getContext(), goToDialogListener, dateSelected.year, dateSelected.month, dateSelected.monthDay);
				d.show();
			}
		});
		
		findViewById(R.id.CalendarToday).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Time today = today();
				
				// The Today button works in two steps: the first press selects today and shows its
				// month, and a press while today is already selected confirms it and closes.
				if (dateSelected.year == today.year && dateSelected.month == today.month && dateSelected.monthDay == today.monthDay) {
					listener.onDateChosen(CalendarDialog.this, dateSelected.year, dateSelected.month, dateSelected.monthDay);
					cancel();
				} else {
					// Today is not selected yet, so select it first
					setDisplayToCurrentMonth();
					selectToday();
					refreshWeeks();
				}
			}
		});
		
		findViewById(R.id.CalendarOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDateChosen(CalendarDialog.this, dateSelected.year, dateSelected.month, dateSelected.monthDay);
				cancel();
			}
		});		
		
		findViewById(R.id.CalendarRemove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDateRemoved(CalendarDialog.this);
				cancel();
			}
		});		
	}
	
	private void refreshWeekdayTitles() {
		// Slot 0 stays empty so that indexes 1..7 match the DateUtils day-of-week values, from
		// Sunday through Saturday.
		String[] titles = new String[8];
		for (int i=1; i<titles.length; i++) {
			titles[i] = DateUtils.getDayOfWeekString(i, DateUtils.LENGTH_SHORTER);
		}
		
		int firstDay = UserPrefs.getFirstDayOfWeek();
		
		View titlesLayout = findViewById(R.id.CalendarWeekdayTitles);
		for (int i=0; i<7; i++) {
			TextView titleView = (TextView) titlesLayout.findViewWithTag(""+i);
			// Header cell i shows day firstDay + i, wrapped once into 1..7. For example, firstDay
			// 2 and i 6 give 8, which wraps to 1.
			int index = i + firstDay;
			if (index > 7)
				index -= 7;
			else if (index < 1)
				index += 7;
			titleView.setText(titles[index]);
		}
	}
	
	private void refreshWeeks() {
		refreshWeekdayTitles();
		
		TextView monthText = (TextView) findViewById(R.id.CalendarMonthText);
		monthText.setText(DateUtils.getMonthString(monthDisplayed, DateUtils.LENGTH_MEDIUM)+" "+yearDisplayed);
				
		MonthDisplayHelper helper = new MonthDisplayHelper(yearDisplayed, monthDisplayed, UserPrefs.getFirstDayOfWeek());
		int[] weeks = new int[]{R.id.CalendarWeek0, R.id.CalendarWeek1, R.id.CalendarWeek2, R.id.CalendarWeek3, R.id.CalendarWeek4, R.id.CalendarWeek5}; 
		
		Time today = today();
		// -1 never equals a day number, so the today and selected styles appear only when that
		// date lies in the displayed month.
		int todayNum = -1;
		if (today.year == yearDisplayed && today.month == monthDisplayed)
			todayNum = today.monthDay;

		int selectedNum = -1;
		if (dateSelected.year == yearDisplayed && dateSelected.month == monthDisplayed)
			selectedNum = dateSelected.monthDay;

		
		// Tracks which month the current cell belongs to (previous, displayed or next)
		int curMonth = monthDisplayed - 1;
		for (int w=0; w<6; w++) {
			View weekLayout = findViewById(weeks[w]);
			int[] digits = helper.getDigitsForRow(w);
			for (int d=0; d<7; d++) {
				final int dayNum = digits[d]; 
				
				// The checks run in this order so that each day-1 cell advances curMonth one step:
				// previous to displayed at the first 1, then displayed to next at the second.
				// Reversed, the first 1 would jump straight to next. The values -1 and 12 are only
				// compared here, so they need no wrap.
				if (curMonth == monthDisplayed && dayNum == 1)
					curMonth = monthDisplayed + 1;
				
				if (curMonth < monthDisplayed && dayNum == 1)
					curMonth = monthDisplayed;
				
				TextView dayView = (TextView) weekLayout.findViewWithTag(""+d);
				dayView.setText(""+dayNum);
				// Matching uses the day number alone, so a spillover cell may get a style, but
				// such cells are hidden below.
				if (todayNum == dayNum) {
					dayView.setTypeface(dayView.getTypeface(), Typeface.ITALIC);
					dayView.setTextColor(Color.argb(255, 168, 168, 168));
				}
				else {
					dayView.setTypeface(dayView.getTypeface(), Typeface.NORMAL);
					dayView.setTextColor(Color.argb(255, 255, 255, 255));
				}
				if (selectedNum == dayNum) {
					dayView.setBackgroundColor(Color.argb(128, 0, 255, 0));
				}
				else {
					dayView.setBackgroundColor(Color.argb(0, 0, 0, 0));
				}
				if (curMonth == monthDisplayed) {
					// The handler captures this cell's final dayNum. With accept-on-click enabled,
					// one tap selects the day and closes.
					dayView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectDay(dayNum);
							if (UserPrefs.getAcceptCalendarDayOnClick()) {
								listener.onDateChosen(CalendarDialog.this, dateSelected.year, dateSelected.month, dateSelected.monthDay);
								cancel();
							}
						}
					});
					dayView.setVisibility(View.VISIBLE);
				}
				else {
					// The views are reused on every refresh, so this no-op replaces any select
					// handler the cell kept from an earlier month.
					dayView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					dayView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Without accept-on-click, going back keeps the selected date
		if (!UserPrefs.getAcceptCalendarDayOnClick())
			listener.onDateChosen(CalendarDialog.this, dateSelected.year, dateSelected.month, dateSelected.monthDay);

		cancel();
	}
	
}
