/*
 * Base adapter that shows task rows in an expandable list built from a group cursor, with an
 * AdapterHelper binding each row according to the list mode. In the flat case every task is a
 * group row and the children cursor is empty. isCollapsible depends on the mode, the
 * collapse-tasks preference and whether the list uses custom sort order; it is set in the
 * constructor and recomputed on each requery. chooseCursor picks the query: deleted tasks across
 * all lists, every task when the list id is -1, or one list's tasks.
 */
package com.galsanor.tasks.adapter2;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.SimpleCursorTreeAdapter;

import com.galsanor.tasks.Dbg;
import com.galsanor.tasks.TaskListContainer;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.db.DBQueries;

public class TaskListAdapter extends SimpleCursorTreeAdapter {
    /**
     * Holds per-adapter state used across binds, such as the selected task and cached preferences.
     */
    protected AdapterHelper helper;
    protected int listMode;
    protected boolean isCollapsible = false;
    protected boolean displayDeletedTasks;
    public static final int LISTMODE_NORMAL = 0;
    public static final int LISTMODE_MOVE_TASK = 1;
    public static final int LISTMODE_EDIT_LIST = 2;
    public static final int LISTMODE_COLLAPSIBLE_LISTS = 3;

    public TaskListAdapter(TaskListContainer tlc, Context context, Cursor c, int groupLayout, String[] from1, int[] to1, int childLayout,
                           String[] from2, int[] to2, int mode, boolean deletedTasks) {
        super(context, c, groupLayout, from1, to1, childLayout, from2, to2);
        helper = new AdapterHelper(tlc, context);
        listMode = mode;
        // Example: LISTMODE_NORMAL, collapse preference on and custom order for the displayed list
        // gives true; LISTMODE_MOVE_TASK or LISTMODE_EDIT_LIST always gives false.
        isCollapsible = ((listMode == LISTMODE_NORMAL || listMode == LISTMODE_COLLAPSIBLE_LISTS)
                && UserPrefs.getCollapseTasks() && UserPrefs.getSortOrderA(tlc.getDisplayListId()) == UserPrefs.SORT_CUSTOM_ORDER);
        displayDeletedTasks = deletedTasks;
    }

    // The flat task list has no children: return an empty cursor with the task columns
    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // The empty cursor still names the task columns, so looking up the child mapping's column
        // names by name finds them even with no rows.
        String[] projection = {"_id", "name", "completed",
                "parent_task_id", "task_date", "notes", "reminder_hour",
                "reminder_minute", "repeat_days", "local_change_time",
                "list_name", "child_count", "expanded"};
        return new MatrixCursor(projection);
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        // Each step has its own try, so a failure in the column mapping still lets the helper
        // bind; exceptions are logged only in beta builds and are otherwise dropped.
        try {
            super.bindChildView(view, context, cursor, isLastChild);
        } catch (Exception ex) {
            if (UserPrefs.isBeta()) {
                Dbg.log(this.getClass().getName() + ".bindChildView1", ex);
            }
        }

        try {
            helper.bindTaskView(view, cursor, listMode, isCollapsible);
        } catch (Exception ex) {
            if (UserPrefs.isBeta()) {
                Dbg.log(this.getClass().getName() + ".bindChildView2", ex);
            }
        }
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        super.bindGroupView(view, context, cursor, isExpanded);
        helper.bindTaskView(view, cursor, listMode, isCollapsible);
    }

    /**
     * Gives subclasses the plain column-mapping bind without this class's helper call;
     * CollapsibleListAdapter uses it for list rows.
     */
    protected void bindGroupWithoutHelper(View view, Context context, Cursor cursor, boolean isExpanded) {
        super.bindGroupView(view, context, cursor, isExpanded);
    }

    /**
     * Steps run in order: refresh cached prefs, close the old group cursor, recompute
     * isCollapsible for list_id, then build the new cursor with the helper's current selected
     * task.
     */
    public void requeryCursor(long list_id) {
        if (helper != null) {
            helper.cachePrefs();
        }

        Cursor oldCursor = getCursor();
        if (oldCursor != null) {
            oldCursor.close();
        }

        isCollapsible = ((listMode == TaskListAdapter.LISTMODE_NORMAL
                || listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS)
                && UserPrefs.getCollapseTasks() && UserPrefs.getSortOrderA(list_id) == UserPrefs.SORT_CUSTOM_ORDER);

        Cursor cursor = chooseCursor(listMode, list_id, helper.getSelectedTask(), displayDeletedTasks);
        setGroupCursor(cursor);
    }

    public static Cursor chooseCursor(int listMode, long list_id, long selTask, boolean deletedTasks) {
        // Unlike the isCollapsible field, this local value is also false whenever deleted tasks
        // are shown.
        boolean isCollapsible = (!deletedTasks && (listMode == TaskListAdapter.LISTMODE_NORMAL
                || listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS)
                && UserPrefs.getCollapseTasks() && UserPrefs.getSortOrderA(list_id) == UserPrefs.SORT_CUSTOM_ORDER);
        Cursor cursor = null;

        // A list id of -1 stands for all lists
        if (deletedTasks) {
            // The deleted-task view ignores list_id and always covers all lists.
            cursor = DBQueries.getDeletedTasksByListIdQuery(-1L);
        } else if (list_id == -1L) {
            cursor = DBQueries.getAllTasksQuery(listMode, isCollapsible);
        } else {
            cursor = DBQueries.getTasksByListIdQuery(list_id, listMode, isCollapsible, false);
        }
        return cursor;
    }

    public void setSelectedTask(long taskId) {
        // Passes through to the helper, which owns the selection.
        helper.setSelectedTask(taskId);
    }
}
