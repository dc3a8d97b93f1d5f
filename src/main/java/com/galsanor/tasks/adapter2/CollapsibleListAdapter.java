/*
 * Shows task lists as expandable groups: each group row is a list, and its children are that
 * list's tasks, queried per group through DBQueries. Group rows get only the column mapping plus
 * theme colours, while child rows get the base binding plus a second helper bind. requeryCursor
 * refreshes the helper's cached prefs, closes the current group cursor, recomputes isCollapsible
 * and installs a fresh list-detail cursor. Collapsing or expanding a group stores that state
 * through DBLocalUtils and updates the helper's selection or last-expanded list.
 */
package com.galsanor.tasks.adapter2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsanor.tasks.R;
import com.galsanor.tasks.TaskListContainer;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DBQueries;

public class CollapsibleListAdapter extends TaskListAdapter {

    public CollapsibleListAdapter(TaskListContainer tlc, Context context, Cursor c, int groupLayout, String[] from1, int[] to1, int childLayout,
                                  String[] from2, int[] to2, int mode, boolean deletedTasks) {
        super(tlc, context, c, groupLayout, from1, to1, childLayout, from2, to2, mode, deletedTasks);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Column 0 of the group row is read as the list id; in deleted-task mode listMode and
        // isCollapsible play no part in the query.
        long listId = groupCursor.getLong(0);
        Cursor cursor;
        if (displayDeletedTasks) {
            cursor = DBQueries.getDeletedTasksByListIdQuery(listId);
        } else {
            // The last argument is true here, whereas TaskListAdapter.chooseCursor passes false
            // for its single-list query.
            cursor = DBQueries.getTasksByListIdQuery(listId, listMode, isCollapsible, true);
        }
        return cursor;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        super.bindChildView(view, context, cursor, isLastChild);
        // super.bindChildView already runs helper.bindTaskView inside a try, so each child is
        // bound by the helper twice, and this second call has no try around it.
        helper.bindTaskView(view, cursor, listMode, isCollapsible);
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        // Binds the mapped columns only and skips helper.bindTaskView, since a group row here is a
        // list rather than a task.
        super.bindGroupWithoutHelper(view, context, cursor, isExpanded);

        RelativeLayout listName = (RelativeLayout) view.findViewById(R.id.ListNameLayout);
        TextView listNameLabel = (TextView) view.findViewById(R.id.ListNameText);
        TextView listEmailLabel = (TextView) view.findViewById(R.id.ListEmailText);
        TextView summaryText = (TextView) view.findViewById(R.id.ListTaskSummaryText);

        int mainColor = 0;
        int subColor = 0;
        // Dark theme: name text is white (255) and the email and summary are light grey (224);
        // light theme: black (0) and dark grey (32).
        if (UserPrefs.isThemeDark()) {
            listName.setBackgroundResource(R.drawable.list_row_indicator);
            mainColor = 255;
            subColor = 224;
        } else {
            listName.setBackgroundResource(R.drawable.list_row_indicator_light);
            mainColor = 0;
            subColor = 32;
        }
        listNameLabel.setTextColor(Color.rgb(mainColor, mainColor, mainColor));
        listEmailLabel.setTextColor(Color.rgb(subColor, subColor, subColor));
        summaryText.setTextColor(Color.rgb(subColor, subColor, subColor));

        // GONE rather than INVISIBLE, so a hidden email line takes no space in the row.
        listEmailLabel.setVisibility(UserPrefs.getShowAccountName() ? View.VISIBLE : View.GONE);
    }

    public void requeryCursor() {
        if (helper != null) {
            helper.cachePrefs();
        }

        Cursor oldCursor = getCursor();
        if (oldCursor != null) {
            oldCursor.close();
        }

        // -1 stands for all lists
        isCollapsible = ((listMode == TaskListAdapter.LISTMODE_NORMAL
                || listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS)
                && UserPrefs.getCollapseTasks() && UserPrefs.getSortOrderA(-1L) == UserPrefs.SORT_CUSTOM_ORDER);

        Cursor cursor = DBQueries.getCollapsibleListDetailQuery(displayDeletedTasks);
        setGroupCursor(cursor);
    }

    /**
     * Only deletedTasks affects the result; the other parameters mirror
     * TaskListAdapter.chooseCursor.
     */
    public static Cursor chooseListCursor(int listMode, long listId, long selTask, boolean deletedTasks) {
        return DBQueries.getCollapsibleListDetailQuery(deletedTasks);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        long groupId = getGroupId(groupPosition);
        DBLocalUtils.collapseList(groupId);
        // If the selected task belongs to the list being collapsed, the selection is cleared to -1
        // so no hidden task stays selected.
        if (DBLocalUtils.getTaskListId(helper.getSelectedTask()) == groupId) {
            helper.setSelectedTask(-1L);
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        long groupId = getGroupId(groupPosition);
        DBLocalUtils.expandList(groupId);
        // Remembers this list as the one most recently opened.
        helper.setLastExpandedListId(groupId);
    }
}
