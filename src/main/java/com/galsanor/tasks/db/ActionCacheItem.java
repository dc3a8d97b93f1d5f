/*
 * Plain record of one queued change: action_type holds one of the ACTION_ codes below, and the
 * public fields carry whatever that change needs.
 */
package com.galsanor.tasks.db;

public class ActionCacheItem {
    public long account_id;
    public long list_id;
    public int action_type;
    public long parent_id;
    public long prior_sibling_id;
    public int index;
    public String name;
    public String notes;
    public long task_id;
    public int task_date;

    public long source_list;
    public long dest_list;
    public long dest_parent;

    public static final int ACTION_ADD_TASK = 1;
    public static final int ACTION_ADD_LIST = 2;
    public static final int ACTION_RENAME_LIST = 3;
    public static final int ACTION_DELETE_TASK = 4;
    public static final int ACTION_DELETE_LIST = 5;
    public static final int ACTION_MOVE_TASK_POS = 6;
    public static final int ACTION_INSERT_TASK = 7;
    public static final int ACTION_UNDELETE_LIST = 8;
    public static final int ACTION_UPDATE_TASK_FIELDS = 9;
    public static final int ACTION_CLEAR_LIST = 10;

    /**
     * Sets only the action type and account; every other field keeps its default of zero or null
     * until the caller fills it.
     */
    public ActionCacheItem(int actionType, long accountId) {
        action_type = actionType;
        account_id = accountId;
    }
}
