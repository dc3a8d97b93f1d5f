/*
 * Binds task rows from a database cursor into list item views and handles the clicks, long clicks,
 * swipes and drag-handle touches on those rows. The constructor caches user preferences into
 * fields so that per-row binding reads fields instead of preferences. bindTaskView runs once per
 * row: it shows either a heading or a task row, and it stores the task id and color as view tags.
 * The shared listeners later read those tags back and forward actions to the TaskListContainer.
 * Selection is kept as the container's selected task id plus the last highlighted row view here,
 * and highlightSelection and unhighlight swap background, line limits, notes visibility, links and
 * drag-handle visibility between the two states.
 */
package com.galsanor.tasks.adapter2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.format.Time;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsanor.tasks.Dbg;
import com.galsanor.tasks.HoloHelper;
import com.galsanor.tasks.ListFlingDetector;
import com.galsanor.tasks.R;
import com.galsanor.tasks.TaskListContainer;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;
import com.galsanor.tasks.db.DBLocalUtils;

/**
 * Holds one container and context for its whole life, plus the preference snapshot that every
 * bound row shares.
 */
public class AdapterHelper {

	/**
	 * Stays null unless swipe was enabled when the constructor ran; touchListener checks for null
	 * before use.
	 */
	private GestureDetector gestureDetector = null;
	private TaskListContainer listContainer;
	/**
	 * Last row view given the selection highlight, so the next selection can first remove it.
	 */
	private View highlightedView = null;
	private int dropIndicatorColor;

	/**
	 * Set in cachePrefs' finally block, so a call that failed partway still counts as cached and
	 * bindTaskView will not call it again.
	 */
	private boolean prefsCached = false; 
	private Context context;

	// Cached values of preferences
	private int prefTheme;
	private boolean prefIsThemeHolo;
	private boolean prefIsThemeDark;
	private boolean prefSwipeEnable;
	private boolean prefColorHeadings;
	private int prefFontSize;
	private boolean prefShowHeadings;
	private int prefSortOrderA;
	private boolean prefBoldTopTasks;
	private boolean prefShowDayOfWeek;
	private int prefDragNDrop;
	private int prefMaxLinesNotes;
	private boolean prefCheckboxPadding;
	private boolean prefSmallCheckbox;
	private boolean prefExpandSelected;
	private int prefMaxLinesName; 
	/**
	 * Month-day-year order is used until cachePrefs replaces it.
	 */
	private char[] prefDateFormatOrder = {'M','d','y'};
	/**
	 * Pixel padding in left, top, right, bottom order, built by cachePrefs and applied to the
	 * checkbox in Holo themes.
	 */
	private int[] checkboxPadding = null;

	private int highlightColor;
	private int nameTextColor;
	private int notesTextColor;
	private int completedColor;
	/**
	 * Static, so every instance shares it; it holds the per-level indent in pixels and starts at
	 * 20 until cachePrefs sets it from 16dp.
	 */
	private static int tabPadding =20;

	/**
	 * The swipe preference is read once here, so the gesture detector exists only if swipe was on
	 * at construction.
	 */
	public AdapterHelper(TaskListContainer listContainer, Context context) {
		prefsCached = false;
		this.listContainer = listContainer;
		this.context = context;
		cachePrefs();
		if (prefSwipeEnable) {
			this.gestureDetector = new GestureDetector(context, new ListFlingDetector(listContainer));
		}
	}


	/**
	 * Reads every preference into fields, initializing UserPrefs first if needed. Any exception is
	 * logged, and the fields not yet reached keep their earlier or default values.
	 */
	public void cachePrefs(){
		try{
			if(!UserPrefs.isInitialized()){UserPrefs.init(context);}
			// Cache prefs...
			prefTheme = UserPrefs.getTheme();
			prefIsThemeHolo =UserPrefs.isThemeHolo(prefTheme);
			prefIsThemeDark = UserPrefs.isThemeDark(prefTheme);
			prefSwipeEnable = UserPrefs.getSwipeEnable();
			prefColorHeadings = UserPrefs.getColorHeadings();
			prefFontSize = UserPrefs.getFontSize();
			prefShowHeadings = UserPrefs.getShowHeadings();
			prefSortOrderA = UserPrefs.getSortOrderA(-1);
			prefBoldTopTasks = UserPrefs.getBoldTopTasks();
			prefShowDayOfWeek = UserPrefs.getShowDayOfWeek();
			prefDragNDrop = UserPrefs.getDragNDrop();
			prefFontSize = UserPrefs.getFontSize();
			prefMaxLinesNotes = UserPrefs.getMaxLinesNotes();
			prefCheckboxPadding = UserPrefs.getCheckboxPadding();
			prefSmallCheckbox = UserPrefs.getSmallCheckbox();
			prefExpandSelected = UserPrefs.getExpandSelected();
			prefMaxLinesName = UserPrefs.getMaxLinesName();
			prefDragNDrop = UserPrefs.getDragNDrop();
			prefMaxLinesName = UserPrefs.getMaxLinesName();
			prefDateFormatOrder = UserPrefs.getDateFormatOrder();
			// Falls back when the stored order has fewer than three letters: it reads the
			// preference again, then tries the system date format, and finally uses
			// month-day-year.
			if(prefDateFormatOrder.length < 3 ){
				prefDateFormatOrder = UserPrefs.getDateFormatOrder();
				if(prefDateFormatOrder.length < 3){
					prefDateFormatOrder = Util.getSystemDateFormat(context);	
					if(prefDateFormatOrder.length < 3){
						prefDateFormatOrder = new char[] {'M','d','y'};
					}
				}
			}

			// Highlight and drop-indicator colors mirror each other outside Holo: on dark,
			// highlight is red and the indicator yellow; on light, the reverse.
			highlightColor = (prefIsThemeHolo ? HoloHelper.selectionColor(context,prefIsThemeDark) : (prefIsThemeDark ? Color.RED : Color.YELLOW));

			dropIndicatorColor = (prefIsThemeHolo ? HoloHelper.attentionColor(context,prefIsThemeDark) : (prefIsThemeDark ? Color.YELLOW : Color.RED));
			// These text colors are set only for Holo themes; the non-Holo branch of bindTaskView
			// picks its colors inline.
			if(prefIsThemeHolo){
				nameTextColor = context.getResources().getColor(prefIsThemeDark ? android.R.color.primary_text_dark : android.R.color.primary_text_light);
				notesTextColor = context.getResources().getColor(prefIsThemeDark ? android.R.color.secondary_text_dark : android.R.color.secondary_text_light);
				ColorStateList colors = context.getResources().getColorStateList(prefIsThemeDark ? android.R.color.primary_text_dark : android.R.color.primary_text_light);
				// Takes the primary text list's color for the empty state set, with nameTextColor
				// as the fallback.
				completedColor = colors.getColorForState(new int[0], nameTextColor);
			}

			// Base padding is 12dp above and below; with prefCheckboxPadding each side gets
			// another 12dp, for example 24px + 24px = 48px at density 2.
			checkboxPadding = new int[] {
					Util.dpToPixels(0,context), // left
					Util.dpToPixels(12,context), // top
					Util.dpToPixels(0,context), // right
					Util.dpToPixels(12,context) // bottom 
			};
			if( prefCheckboxPadding ){
				int paddingTopBottom = Util.dpToPixels(12,context);
				checkboxPadding[1] += paddingTopBottom;
				checkboxPadding[3] += paddingTopBottom;
			}
			// One indent level equals 16dp converted to pixels.
			tabPadding = Util.dpToPixels(16,context);
		}catch (Exception e) {
			Dbg.log("AdapterHelper.cachePrefs",e);
			return;
		}finally{
			prefsCached =true;
		}
	}
	

	/**
	 * Expects the view to contain the task row ids and the cursor to sit on the row to bind, with
	 * the task id in column 0. Heading columns are optional, but the color, completed, task_date,
	 * reminder, repeat_days and notes columns are read without checks for task rows.
	 */
	public void bindTaskView(View view, Cursor cursor, int displayMode, boolean showExpandCollapse) {
		if(!prefsCached){cachePrefs();}
		
		LinearLayout taskRowLayout = (LinearLayout) view.findViewById(R.id.TaskRowLayout);
		View dropIndicatorTop = view.findViewById(R.id.TaskDropIndicatorTop);
		View dropIndicatorBottom = view.findViewById(R.id.TaskDropIndicatorBottom);
		TextView taskHeading = (TextView) view.findViewById(R.id.TaskHeading);
		// Is it a heading?
		boolean isHeading = false;
		// Test for heading, but only if the column is present
		int headingColIndex = cursor.getColumnIndex("heading");
		int headingColorColIndex = cursor.getColumnIndex("heading_color");
		// A row is a heading only when both heading columns exist and the heading text is non-null
		// and non-empty.
		if (headingColIndex >= 0 && headingColorColIndex >= 0
				&& !cursor.isNull(headingColIndex)) {
			String headingText = cursor.getString(headingColIndex);
			if (!Util.empty(headingText)) {
				isHeading = true;
				int headingColor = cursor.getInt(headingColorColIndex);
				// Suppress heading color if not using
				if (!prefColorHeadings) {
					headingColor = Color.TRANSPARENT;
				}
				taskHeading.setText(headingText);
				taskHeading.setTextSize(prefFontSize);
				// A transparent color, or any color once heading colors are turned off, gives a
				// light gray background; only a pure red heading gets white text.
				taskHeading.setBackgroundColor(headingColor == Color.TRANSPARENT ? Color.LTGRAY : headingColor);
				if(headingColor == Color.RED){
					taskHeading.setTextColor(Color.WHITE);
				}else{
					taskHeading.setTextColor(Color.BLACK);
				}
			}
		}
		if (isHeading) {
			// Headings show when the preference is on, or when the display list id is -1 and
			// prefSortOrderA is 0; otherwise the entire item collapses to nothing.
			if(prefShowHeadings || (listContainer.getDisplayListId() == -1 && prefSortOrderA == 0)){
				taskHeading.setVisibility(View.VISIBLE);
				taskRowLayout.setVisibility(View.GONE);
				dropIndicatorTop.setVisibility(View.GONE);
				dropIndicatorBottom.setVisibility(View.GONE);
			}else{
				taskHeading.setVisibility(View.GONE);
				taskRowLayout.setVisibility(View.GONE);
				dropIndicatorTop.setVisibility(View.GONE);
				dropIndicatorBottom.setVisibility(View.GONE);
			}
		} else {
			taskRowLayout.setVisibility(View.VISIBLE);
			taskHeading.setVisibility(View.GONE);

			// addGradient reads this tag later to tint the row.
			taskRowLayout.setTag(R.id.tag_task_color, Integer.valueOf(cursor.getInt(cursor.getColumnIndex("color"))));
			
			View taskNameTextLayout = view.findViewById(R.id.TaskNameLayout);
			TextView taskName = (TextView) view.findViewById(R.id.TaskNameText);
			TextView taskNotes = (TextView) view.findViewById(R.id.TaskNotesText);
			TextView taskNotesFull = (TextView) view.findViewById(R.id.TaskNotesExpandedText);
			CheckBox taskCheckBox = (CheckBox) view.findViewById(R.id.TaskCompletedCheckbox);
			ImageView taskRepeat = (ImageView) view.findViewById(R.id.TaskRepeatImage);
			ImageButton taskCollapseExpand = (ImageButton) view.findViewById(R.id.TaskCollapseExpand);
			ImageView taskDragHandle = (ImageView) view.findViewById(R.id.TaskDragHandle);
			ImageButton taskUndelete= (ImageButton) view.findViewById(R.id.TaskUndelete);

			// Captured by the expand/collapse and drag-handle listeners created below.
			Long taskId = cursor.getLong(0); // Used for tags
			boolean isCompleted = cursor.getInt(cursor.getColumnIndex("completed")) >= 1;



			// Each bind both sets and clears the strike-through flag and colors, so values from an
			// earlier binding of the same view don't carry over.
			if(prefIsThemeHolo){
				if(isCompleted){
					taskName.setTextColor(completedColor);
					taskNotes.setTextColor(completedColor);
					taskNotesFull.setTextColor(completedColor);
					taskName.setPaintFlags(taskName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}else {
					taskName.setTextColor(nameTextColor);
					taskNotes.setTextColor(notesTextColor);
					taskNotesFull.setTextColor(notesTextColor);
					taskName.setPaintFlags(taskName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				}
			}else{
				int textColor = isCompleted? Color.GRAY : (prefIsThemeDark ? Color.WHITE : Color.BLACK);
				if (isCompleted) {
					taskName.setPaintFlags(taskName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					taskName.setPaintFlags(taskName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				}
				taskName.setTextColor(textColor);
				taskNotes.setTextColor(textColor);
				taskNotesFull.setTextColor(textColor);
			}

			// Bold top level tasks
			if (prefBoldTopTasks) {
				// A negative parent id marks a top-level task; when the preference is off, the
				// typeface is left unchanged.
				if (cursor.getLong(cursor.getColumnIndex("parent_task_id")) < 0) {
					taskName.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					taskName.setTypeface(Typeface.DEFAULT);
				}
			}
			// Checkbox can be used in either mode
			taskCheckBox.setTag(R.id.tag_task_id, Long.valueOf(taskId));
			taskCheckBox.setOnClickListener(taskRowListener);
			taskCheckBox.setChecked(isCompleted);
			
			// Task due date
			String taskDateCol = cursor.getString(cursor.getColumnIndex("task_date"));
			String tDueText = "";
			// An empty value or "0" means no due date; any other value is parsed as a Julian day
			// number.
			if (Util.empty(taskDateCol) || "0".equalsIgnoreCase(taskDateCol)) {
				tDueText = "";
			} else {
				Time tDueTime = new Time();
				int julianDay = Integer.valueOf(taskDateCol);
				tDueTime.setJulianDay(julianDay);
				Time today = new Time();
				today.setToNow();
				today.normalize(false); // For comparison of years
				// True when the due date falls in the current year, and passed negated, so the
				// year appears only for other years: a date in the next year gives false, and the
				// year is shown.
				boolean show_date_year = tDueTime.year == today.year;
				tDueText = Util.formatDate(tDueTime, true, !show_date_year, prefShowDayOfWeek, prefDateFormatOrder);
			}
			// Collapses double spaces that the date formatting may leave.
			tDueText = tDueText.replaceAll("  "," ");
			int rHour = cursor.getInt(cursor.getColumnIndex("reminder_hour"));
			int rMinute = cursor.getInt(cursor.getColumnIndex("reminder_minute"));
			String reminderText = Util.formatTime(rHour,rMinute, true);

			int repeatDays = cursor.getInt(cursor.getColumnIndex("repeat_days"));
			if( repeatDays > 0){
				taskRepeat.setVisibility(View.VISIBLE);
				if(prefIsThemeDark){
					taskRepeat.setImageResource(R.drawable.repeat_white);
				}else{
					taskRepeat.setImageResource(R.drawable.repeat);			
				}
			}else{
				taskRepeat.setVisibility(View.GONE);
			}


			// Builds date, reminder and notes into one string: with date D, reminder R and notes N
			// the result is "D @ R  N"; with no reminder it is "D  N"; with no date it is "R  N".
			String notesText ="";
			notesText += Util.empty(tDueText) ? "" : tDueText ;
			notesText += Util.empty(tDueText) ? "" : Util.empty(reminderText) ? "" :" @ ";
			notesText += Util.empty(tDueText) ? "" : Util.empty(reminderText) ? "  " : "";
			notesText += Util.empty(reminderText) ? "" :reminderText +"  ";
			notesText += cursor.getString(cursor.getColumnIndex("notes"));
			// The collapsed notes view gets a single-line version, and the expanded view keeps the
			// newlines.
			String notesTextCondensed = notesText.replaceAll("\n", " ");
			taskNotes.setText(notesTextCondensed);
			taskNotesFull.setText(notesText);
			// Tag expand collapse button
			if(showExpandCollapse){
				int expandedColIndex = cursor.getColumnIndex("child_count");
				if(expandedColIndex >= 0){
					boolean hasChildren = (cursor.getInt(expandedColIndex) > 0);
					if(hasChildren){
						taskCollapseExpand.setVisibility(View.VISIBLE);
					}else{
						taskCollapseExpand.setVisibility(View.GONE);
					}
					boolean isExpanded = cursor.getInt(cursor.getColumnIndex("expanded")) >= 1;
					if(isExpanded){
						taskCollapseExpand.setImageResource(R.drawable.subtask_collapse);
					}else{
						taskCollapseExpand.setImageResource(R.drawable.subtask_expand);
					}
					// Clicking clears the selection, flips the task's stored expanded flag, and
					// lets the container refresh the list.
					taskCollapseExpand.setOnClickListener( new View.OnClickListener() {
						public void onClick(View v) {
							clearSelection();
							DBLocalUtils.toggleTaskExpanded(taskId);
							listContainer.onExpandOrCollapse();
						}
					});					
				}
			}else{
				taskCollapseExpand.setVisibility(View.GONE);
			}

			// Click and long-click handling is attached only in normal and collapsible-lists
			// modes; the touch listener for swipes is attached in every mode.
			if(displayMode == TaskListAdapter.LISTMODE_NORMAL || displayMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS){
				taskRowLayout.setTag(R.id.tag_task_id, Long.valueOf(taskId));
				taskRowLayout.setOnClickListener(taskRowListener);
				taskRowLayout.setOnLongClickListener( longClickListener);
				taskName.setTag(R.id.tag_task_id, Long.valueOf(taskId));
				taskName.setOnClickListener(taskRowListener);
				taskName.setOnLongClickListener( longClickListener);
				taskNotes.setTag(R.id.tag_task_id, Long.valueOf(taskId));
				taskNotes.setOnClickListener(taskRowListener);
				taskNotes.setOnLongClickListener( longClickListener);
				taskNotesFull.setTag(R.id.tag_task_id, Long.valueOf(taskId));
				taskNotesFull.setOnClickListener(taskRowListener);
				taskNotesFull.setOnLongClickListener( longClickListener);				
			}
			taskRowLayout.setOnTouchListener(touchListener);
			taskName.setOnTouchListener(touchListener);
			taskNotes.setOnTouchListener(touchListener);
			taskNotesFull.setOnTouchListener(touchListener);

			// Touch event for drag handle 
			if(!listContainer.isShowingDeletedTasks() && displayMode != TaskListAdapter.LISTMODE_MOVE_TASK){
				taskDragHandle.setOnTouchListener( new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							listContainer.onTouchTaskDragHandle(taskId, event, taskDragHandle.getTop());	
						}
						return false;
					}
				});
				// DRAG_ALWAYS always shows the handle; DRAG_SELECTED shows it only while the row
				// is selected.
				if(prefDragNDrop == UserPrefs.DRAG_ALWAYS){
					taskDragHandle.setVisibility(View.VISIBLE);				
				}else{
					taskDragHandle.setVisibility(View.GONE);
				}
			}

			// notesText includes the date and reminder, so the notes views are hidden only when
			// all three parts are empty.
			if(Util.empty(notesText)){
				taskNotes.setVisibility(View.GONE);
				taskNotesFull.setVisibility(View.GONE);
			}else{
				taskNotes.setVisibility(View.VISIBLE);
				taskNotesFull.setVisibility(View.VISIBLE);
			}

			int textSize = prefFontSize;
			taskName.setTextSize(textSize);
			// Notes slightly smaller, but at least 10
			textSize = textSize -3;
			if(textSize < 10)textSize =10;
			taskNotes.setTextSize(textSize);
			taskNotesFull.setTextSize(textSize);
			taskNotes.setMaxLines(prefMaxLinesNotes);
			// The expanded notes view allows up to 250 lines.
			taskNotesFull.setMaxLines(250);
			// Indent child tasks
			int taskIndentMargin = 0;
			// Holo themes indent by moving the checkbox's left margin; other themes pad the name
			// layout. For example, indent 2 with a 32px tab gives 64px.
			if(cursor.getColumnIndex("indent") >= 0){
				int indent = cursor.getInt(cursor.getColumnIndex("indent"));
				if(prefIsThemeHolo ){
					taskIndentMargin = tabPadding  * indent;
				}else{
					if( indent > 0){
						taskNameTextLayout.setPadding(tabPadding * indent, 0, 0, 0);
					}else{
						taskNameTextLayout.setPadding(0, 0, 0, 0);
					}
				}
			}
			if(prefIsThemeHolo ){
				// In non-Holo themes with checkbox padding, the 16 top and bottom margins below
				// are raw pixels, not dp.
				taskCheckBox.setPadding(checkboxPadding[0],checkboxPadding[1],checkboxPadding[2],checkboxPadding[3]);
				((LinearLayout.LayoutParams) taskCheckBox.getLayoutParams()).leftMargin = taskIndentMargin;
			}else if( prefCheckboxPadding ){
				((LinearLayout.LayoutParams)taskCheckBox.getLayoutParams()).bottomMargin = 16;
				((LinearLayout.LayoutParams)taskCheckBox.getLayoutParams()).topMargin = 16;
			}
			
			// Small checkbox drawable only if old theme.
			if(!prefIsThemeHolo){		
				// The small or normal checkbox drawable applies only outside Holo, but the 33dp
				// height for a small checkbox applies in every theme.
				if(prefSmallCheckbox){
					taskCheckBox.setButtonDrawable(R.drawable.btn_check_sml);
				}else{
					taskCheckBox.setButtonDrawable(R.drawable.btn_check);
				}
			}

			if(prefSmallCheckbox){
				taskCheckBox.getLayoutParams().height = Util.dpToPixels(33,context);
			}else{
				taskCheckBox.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
			}


			// Selection is re-applied on every bind from the container's selected id, so a view
			// bound to a different task loses the highlight.
			if( taskId == listContainer.getSelectedTask()){
				highlightSelection(taskRowLayout);
			}else{
				unhighlight(taskRowLayout);
			}

			// Store task id in drop indicators
			if(dropIndicatorTop != null){
				// The drop indicators carry the task id so drag-and-drop code can tell which row a
				// drop targets.
				dropIndicatorTop.setTag(R.id.tag_task_id, taskId);
				dropIndicatorTop.setBackgroundColor(dropIndicatorColor);
			}	
			if(dropIndicatorBottom!= null){
				dropIndicatorBottom.setTag(R.id.tag_task_id, taskId);
				dropIndicatorBottom.setBackgroundColor(dropIndicatorColor);
			}
			// Hide checkbox for deleted tasks - show undelete button
			taskCheckBox.setVisibility(listContainer.isShowingDeletedTasks() ? View.GONE : View.VISIBLE);
			taskUndelete.setVisibility(listContainer.isShowingDeletedTasks() ? View.VISIBLE : View.GONE);
			taskUndelete.setTag(R.id.tag_task_id, taskId);
			taskUndelete.setOnClickListener(taskRowListener);
		}

	}

	/**
	 * Dispatches by clicked view id. The checkbox passes its new checked state, and undelete
	 * restores the task before notifying the container. A click on the row or its texts toggles
	 * selection: clicking the already selected task clears it.
	 */
	View.OnClickListener taskRowListener = new View.OnClickListener() {
		// Listener for checkbox, undelete button and row selection
		public void onClick(View v) {
			if (v.getId() == R.id.TaskCompletedCheckbox) {
				long taskId = (Long)v.getTag(R.id.tag_task_id);
				boolean completed = ((CheckBox) v).isChecked();
				listContainer.setTaskComplete(taskId, completed);
			} else if (v.getId() == R.id.TaskUndelete) {
				long taskId = (Long)v.getTag(R.id.tag_task_id);
				DBLocalUtils.undeleteTask(taskId);
				listContainer.onTaskChanged(taskId, -100);
			} else if (v.getId() == R.id.TaskRowLayout 
					|| v.getId() == R.id.TaskNotesText
					|| v.getId() == R.id.TaskNotesExpandedText
					|| v.getId() == R.id.TaskNameText ) {
				View parent = v;
				// The tag is read from the TaskRowLayout ancestor, so clicks on child text views
				// resolve to the same task id.
				while(parent.getId() != R.id.TaskRowLayout ){
					parent = (View)parent.getParent();
				}
				long taskId = (Long)parent.getTag(R.id.tag_task_id);
				long oldId = listContainer.getSelectedTask();
				if (taskId != oldId) {
					highlightSelection(parent);
					listContainer.setSelectedTask(taskId);
				}else{
					clearSelection();
				}
			}
		}
	};


	/**
	 * Feeds touches to the swipe detector only while swipe is enabled. If the detector throws, it
	 * is rebuilt once and the event retried, and both exceptions are logged if the retry also
	 * fails. Returning false otherwise lets the click and long-click listeners still fire.
	 */
	final View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (gestureDetector != null && prefSwipeEnable) {
				try{
					if (gestureDetector.onTouchEvent(event)) {
						return true;
					}
				}catch(Exception e1){
					gestureDetector =  new GestureDetector(context, new ListFlingDetector( listContainer));
					try {
						if (gestureDetector.onTouchEvent(event)) {
							return true;
						}						
					} catch (Exception e) {
						Dbg.log("AdapterHelper.onTouch_A",e1);
						Dbg.log("AdapterHelper.onTouch_B",e);
					}

				}
			}
			return false;
		}
	};

	/**
	 * Resolves the task id from the row layout ancestor; the container's return value decides
	 * whether the long click is consumed.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View view) {
			View parent = view;
			while(parent.getId() != R.id.TaskRowLayout ){
				parent = (View)parent.getParent();
			}
			long taskId = (Long)parent.getTag(R.id.tag_task_id);
			return listContainer.onTaskLongClick(taskId, parent);
		}
	};

	/**
	 * Removes the highlight from the previous row first, so only one row looks selected. With
	 * prefExpandSelected the name gets up to 1000 lines and the full notes replace the condensed
	 * ones. Links are added only while a row is selected.
	 */
	private void highlightSelection(View view) {
		if (highlightedView != null) {
			unhighlight(highlightedView);
		}
		highlight(view);
		highlightedView = view;

		TextView nameTV = (TextView) view.findViewById(R.id.TaskNameText);
		TextView notesTV = (TextView) view.findViewById(R.id.TaskNotesText);
		TextView notesFullTV = (TextView) view.findViewById(R.id.TaskNotesExpandedText);

		// When selected expand name & notes if needed.
		if(prefExpandSelected) {
			nameTV.setMaxLines(1000);
			notesTV.setVisibility(View.GONE);
			notesFullTV.setVisibility( Util.empty(notesFullTV.getText()) ? View.GONE : View.VISIBLE);
		}else{
			nameTV.setMaxLines(prefMaxLinesName);
			notesTV.setVisibility( Util.empty(notesTV.getText()) ? View.GONE : View.VISIBLE);
			notesFullTV.setVisibility(View.GONE);
		}

		// When selected make the links blue, so can identify
		Linkify.addLinks(nameTV, Linkify.ALL);
		Linkify.addLinks(notesTV,Linkify.ALL);
		Linkify.addLinks(notesFullTV,Linkify.ALL);
		
		// Shows the handle unless the list shows deleted tasks or dragging is off; unhighlight
		// hides it again unless it is always shown.
		if( !listContainer.isShowingDeletedTasks() && prefDragNDrop != UserPrefs.DRAG_NEVER){
			ImageView dragHandle = (ImageView) view.findViewById(R.id.TaskDragHandle);
			dragHandle.setVisibility(View.VISIBLE);				
		}
	}

	/**
	 * Selection id -1 means no task is selected; highlightedView still points at the old row
	 * afterward.
	 */
	private void clearSelection() {
		if (highlightedView != null) {
			unhighlight(highlightedView);
		}
		listContainer.setSelectedTask(-1);

	}

	private void highlight(View view) {
		addGradient(view,highlightColor);
	}

	/**
	 * Restores the unselected state that highlightSelection changed: the background, the name line
	 * limit, the condensed notes and the drag handle.
	 */
	private void unhighlight(View view) {
		addGradient(view,0);
		TextView nameTV = (TextView) view.findViewById(R.id.TaskNameText);
		TextView notesTV = (TextView) view.findViewById(R.id.TaskNotesText);
		TextView notesFullTV = (TextView) view.findViewById(R.id.TaskNotesExpandedText);
		nameTV.setMaxLines(prefMaxLinesName);
		notesTV.setVisibility( Util.empty(notesTV.getText()) ? View.GONE : View.VISIBLE);
		notesFullTV.setVisibility( View.GONE);
		
		// Setting the text back as a plain String drops the link spans that Linkify added.
		nameTV.setText(nameTV.getText().toString()); // Stop being blue
		notesTV.setText(notesTV.getText().toString()); // Stop being blue
		notesFullTV.setText(notesFullTV.getText().toString()); // Stop being blue
		// DRAG_ALWAYS keeps the handle always visible, so it is hidden only for other values.
		if( prefDragNDrop != UserPrefs.DRAG_ALWAYS){
			ImageView dragHandle = (ImageView) view.findViewById(R.id.TaskDragHandle);
			dragHandle.setVisibility(View.GONE);				
		}
	}

	/**
	 * Without a task color tag (or a tag of 0), the row gets a flat bgColor, which is 0
	 * (transparent) when unhighlighting. Otherwise it builds a left-to-right gradient of seven
	 * bgColor stops and then the task color at alpha 96. With eight evenly spaced stops, the tint
	 * fades in only over the last seventh of the width.
	 */
	private void addGradient( View view, int bgColor){
		Object tag = view.getTag(R.id.tag_task_color);
		int tagColor = 0;
		if(tag != null){
			tagColor = (Integer) tag;
		}
		if(tagColor == 0){
			view.setBackgroundColor(bgColor);
		}else{

			int red = Color.red(tagColor);
			int green = Color.green(tagColor);
			int blue = Color.blue(tagColor);
			int alpha= 96;
			int startColor = bgColor;
			int endColor = Color.argb(alpha,red,green,blue);
			// A transparent start is replaced by the task color at zero alpha, so the fade
			// interpolates within the task's hue instead of from transparent black.
			if(bgColor == Color.TRANSPARENT){
				startColor = Color.argb(0,red,green,blue);
			}
			int[] colors = new int[]{           
					startColor,
					startColor,
					startColor,
					startColor,
					startColor, 
					startColor,
					startColor,
					endColor};

			GradientDrawable colorBG = new GradientDrawable( GradientDrawable.Orientation.LEFT_RIGHT, colors);
			colorBG.setDither(true);
			view.setBackgroundDrawable(colorBG);
		}

	}

	/**
	 * This method and the ones below only delegate to the container, which owns the selection,
	 * expanded-list and move state.
	 */
	protected long getSelectedTask() {
		return listContainer.getSelectedTask();
	}

	protected void setSelectedTask(long id) {
		listContainer.setSelectedTask(id);
	}
	
	protected void setLastExpandedListId(long id) {
		listContainer.setLastExpandedListId(id);
	}
	
	public void finishMove(){
		listContainer.finishMove();
	}

	


}
