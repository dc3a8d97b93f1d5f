/*
 * Lets the user choose where a task goes: each row of a flat task list can show a move bar above
 * and below it, and tapping one moves the task next to that row. The constructor records the task
 * being moved, its ordered descendants plus itself (rows that may not be targets), and the task
 * directly before it. moveTask moves it in the database, syncs the affected accounts send-only,
 * updates the selection, notifies observers of the change and ends the move through the helper.
 */
package com.galsanor.tasks.adapter2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;

import com.galsanor.tasks.R;
import com.galsanor.tasks.TaskListContainer;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.TaskProvider;
import com.galsanor.tasks.sync2.ServerSync;

import java.util.ArrayList;

public class MoveTaskAdapter extends TaskListAdapter {
    private long taskToMoveId = -1L;
    private long taskJustBefore = -1L;
    private ArrayList<Long> descendants = new ArrayList<Long>();

    public MoveTaskAdapter(TaskListContainer tlc, Context context, Cursor c, int layout, String[] from, int[] to, long taskToMoveId) {
        // One layout and one column mapping serve both group and child rows; the mode is fixed to
        // LISTMODE_MOVE_TASK and deleted tasks are never shown.
        super(tlc, context, c, layout, from, to, layout, from, to, LISTMODE_MOVE_TASK, false);
        isCollapsible = false;
        this.taskToMoveId = taskToMoveId;
        descendants = DBLocalUtils.getOrderedDescendants(taskToMoveId);
        // The moved task joins its own descendants, so it cannot be a target either and its row is
        // highlighted with them.
        descendants.add(taskToMoveId);
        // Dropping the task just below its current predecessor would leave it in place, so that
        // row's bottom bar is hidden.
        taskJustBefore = DBLocalUtils.getTaskJustBefore(taskToMoveId);
    }

    @Override
    protected void bindGroupView(View view, final Context context, Cursor cursor, boolean isExpanded) {
        super.bindGroupView(view, context, cursor, isExpanded);

        final long targetTaskId = cursor.getLong(0);

        // A row counts as top of the list when it is the cursor's first row or its heading_count
        // parses to 0; for example, a row at position 5 with heading_count "0" still gets a top
        // bar. A missing column, null, empty or unparsable value leaves the position test alone.
        boolean isTopOfList = cursor.getPosition() == 0;
        int headingCountIdx = cursor.getColumnIndex("heading_count");
        if (headingCountIdx >= 0 && !cursor.isNull(headingCountIdx)) {
            String headingCountString = cursor.getString(headingCountIdx);
            if (!Util.empty(headingCountString)) {
                try {
                    int headingCountValue = Integer.parseInt(headingCountString);
                    if (headingCountValue == 0) {
                        isTopOfList = true;
                    }
                } catch (Exception e) {
                }
            }
        }

        if (!descendants.contains(targetTaskId)) {
            if (isTopOfList) {
                view.findViewById(R.id.TaskMoveBarTop).setVisibility(View.VISIBLE);
                // The top bar places the task above the target (above = true); the bottom bar
                // below places it below.
                view.findViewById(R.id.TaskMoveHereButtonTop).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        moveTask(targetTaskId, true, context);
                    }
                });
            } else {
                view.findViewById(R.id.TaskMoveBarTop).setVisibility(View.GONE);
            }

            if (targetTaskId == taskJustBefore) {
                view.findViewById(R.id.TaskMoveBarBottom).setVisibility(View.GONE);
                view.setBackgroundColor(Color.TRANSPARENT);
            } else {
                view.findViewById(R.id.TaskMoveBarBottom).setVisibility(View.VISIBLE);
                view.findViewById(R.id.TaskMoveHereButtonBottom).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        moveTask(targetTaskId, false, context);
                    }
                });
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            // The task being moved and its descendants cannot be move targets
            view.findViewById(R.id.TaskMoveBarTop).setVisibility(View.GONE);
            view.findViewById(R.id.TaskMoveBarBottom).setVisibility(View.GONE);
            // Non-target rows are marked red on the dark theme and yellow on the light one.
            view.setBackgroundColor(UserPrefs.isThemeDark() ? Color.RED : Color.YELLOW);
        }
    }

    private void moveTask(long targetTaskId, boolean above, Context context) {
        // moveTaskNear returns the id of the task that ended up moved, which may differ from
        // taskToMoveId; when it does, that id becomes the selection below.
        long moved = DBLocalUtils.moveTaskNear(taskToMoveId, targetTaskId, above, false, context);
        // Both account ids are read after the move, one from the original id and one from the
        // returned id; if they differ, each account is synced.
        long oldAcctId = DBLocalUtils.getTaskAccountId(taskToMoveId);
        long newAcctId = DBLocalUtils.getTaskAccountId(moved);
        ServerSync.syncAccountSendOnly(oldAcctId, context);
        if (oldAcctId != newAcctId) {
            ServerSync.syncAccountSendOnly(newAcctId, context);
        }

        if (moved != taskToMoveId) {
            helper.setSelectedTask(moved);
        }
        // Observers are notified before the helper ends move mode.
        TaskProvider.notifyChange(context);
        helper.finishMove();
    }
}
