/*
 * Contract for whatever hosts a task list: task changes, requery, drag moves, long clicks,
 * completion, flings, expand or collapse, and the selected, displayed and last expanded list ids.
 */
package com.galsanor.tasks;

import android.view.MotionEvent;
import android.view.View;

public interface TaskListContainer {
	void onTaskChanged(long taskId, long position);
	void requeryTaskList();
	void onTouchTaskDragHandle(long taskId, MotionEvent event, int position);
	void finishMove();
	boolean onTaskLongClick(long id, View v);
	void setTaskComplete(long id, boolean complete);
	void flingRight();
	void flingLeft();
	void onExpandOrCollapse();
	void setSelectedTask(long taskId);
	long getSelectedTask();
	long getDisplayListId();
	long getLastExpandedListId();
	void setLastExpandedListId(long listId);
	boolean isShowingDeletedTasks();
}
