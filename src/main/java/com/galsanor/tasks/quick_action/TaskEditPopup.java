/*
 * Fixes a QuickAction to seven edit options that all share one click listener, which can tell them
 * apart by the button tag holding the label. It animates automatically by anchor position, without
 * the row animation. isShown is set in show and cleared when the window is dismissed.
 */
package com.galsanor.tasks.quick_action;

import android.view.View;
import android.widget.PopupWindow;

public class TaskEditPopup extends QuickAction {
	public static final String LABEL_NAME = "Name";
	public static final String LABEL_NOTES = "Notes";
	public static final String LABEL_COLOR = "Color";
	public static final String LABEL_DUE_DATE = "Date";
	public static final String LABEL_REPEAT = "Repeat";
	public static final String LABEL_REMINDER = "Reminders";
	public static final String LABEL_EDIT = "Edit";

	public boolean isShown;
	
	public TaskEditPopup(View anchor, long taskId, View.OnClickListener listener){
		super(anchor);
		// The seven items split into two rows: Edit to Color in the first row, and the last three
		// in the second.
		addItem(LABEL_EDIT, listener);
		addItem(LABEL_NAME, listener);
		addItem(LABEL_NOTES, listener);
		addItem(LABEL_COLOR, listener);
		addItem(LABEL_DUE_DATE, listener);
		addItem(LABEL_REPEAT, listener);
		addItem(LABEL_REMINDER, listener);

		setAnimStyle(QuickAction.ANIM_AUTO);
		
		animateTrack(false);
		
		setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				isShown = false;
		    }
		});
	}

	private void addItem(String label, View.OnClickListener listener){
		ActionItem item = new ActionItem();
		item.setLabel(label);
		item.setOnClickListener(listener);
		addActionItem(item);		
	}
	
	@Override
	public void show(){
		isShown = true;
		super.show();
	}
}
