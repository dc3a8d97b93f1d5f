/*
 * Merges task lists and tasks fetched from the Tasks API into the local list and task tables, and
 * exports local rows not yet linked to the server. A local row counts as unmerged when it is not
 * deleted and its server id is an empty string; the merge methods first try to adopt such a row by
 * case-insensitive name and insert a new row only when none matches. Once adopted, a row holds a
 * server id, so later name lookups skip it. The public lookup, clearing and export methods all
 * lock on the ConversionHelper class.
 */
package com.galsanor.tasks.sync2;

import android.database.Cursor;

import com.google.api.services.tasks.v1.model.Task;
import com.google.api.services.tasks.v1.model.TaskList;
import com.galsanor.tasks.ExtrasUtil;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;
import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.reminder.ReminderManager;

import java.util.ArrayList;

/**
 * Functions for converting from APIv1 to APIv2, merging local lists and tasks
 * with the ones from the server.
 */
public class ConversionHelper {

    /**
     * Links server list l to a local list in account accountId and returns the local _id that
     * SyncHelper resolves for l.id afterwards; which write runs depends on how many unmerged local
     * lists share the title, ignoring case.
     */
    protected static long mergeListConvertAPI(TaskList l, long accountId) {
        // Only undeleted lists whose server_list_id is an empty string are counted; a NULL
        // server_list_id does not count, because SQLite's length(NULL) is NULL and fails the
        // comparison.
        int count = countListNameOccurrences(l.title);
        // No unmerged match: insert a fresh row, not deleted and expanded, carrying the server id
        // and title; concatenating with an empty string turns each value, a null included, into
        // text.
        if (count <= 0) { 
            DBHolder.execSQL(
                    " insert into list (server_list_id, name, "
                    + "account_id, deleted, expanded"
                    + ") values ( "
                    + " ?, ?, ?, 0, 1 "
                    + ") "
                    , new String[] {   
                            l.id + "",
                            l.title + "",
                            accountId + "",
                    }, DBHolder.LIST);
            // After a new list appears, a quick-add list that is not synced is replaced by the
            // highest undeleted list id that DBLocalUtils reports.
            if (!UserPrefs.isQuickAddListSynced()) { // fallback: if old quick add list is not synced, set the last undeleted one
                UserPrefs.setQuickAddListId(DBLocalUtils.getMaxUndeletedListId());
            }
        } else if (count == 1) {
            // Exactly one match: the same name filter used for counting picks out that single row,
            // so it is updated in place without first fetching its _id.
            DBHolder.execSQL(
                    " update list set "
                    + "server_list_id = ?" 
                    + ", name = ?"
                    + ", account_id = ? "
                    + ", deleted = 0 "
                    + " where lower(name) = lower(?) "
                    + " and ifnull(deleted, 0) = 0 "
                    + " and length(server_list_id) = 0 "
                    , new String[] {  
                            l.id + "",
                            l.title + "",
                            accountId + "",
                            l.title + "",
                    }, DBHolder.LIST);
        } else {
            // Several matches, for example local lists named Work and WORK: one _id is taken from
            // the first row the lookup returns and only that row is adopted; the others stay
            // unmerged for a later server list of the same name or for export.
            long listId = getListByName(l.title);
            DBHolder.execSQL(
                    " update list set "
                    + "server_list_id = ?" 
                    + ", name = ?"
                    + ", account_id = ? "
                    + ", deleted = 0 "
                    + " where _id = ? "
                    , new String[] {  
                            l.id + "",
                            l.title + "",
                            accountId + "",
                            listId + "",
                    }, DBHolder.LIST);
        }
        // Looked up by server id rather than taken from the write, so all three branches report
        // the local id the same way.
        return SyncHelper.getListDbId(l.id);
    }

    /**
     * Writes server task t into local list listDbId, adopting an unmerged local task of the same
     * name when one exists, then stores serverOrder and applies the follow-up effects of due
     * dates, completion, repeats and reminders.
     */
    protected static void mergeTaskConvertAPI(Task t, long listDbId, int serverOrder) {
        // Due and completed times arrive as RFC 3339 strings and are stored as Julian day numbers
        // computed by Util.
        int task_date = Util.rfc3339ToJulian(t.due);
        int completed_date = Util.rfc3339ToJulian(t.completed);
        long taskDbId = SyncHelper.getTaskDbId(t.id);
        // Completion state and reminder time are read before any write so the steps after the
        // write can detect a change to either.
        boolean wasComplete = DBLocalUtils.isTaskCompleted(taskDbId);
        long originalReminderMillis = DBLocalUtils.getTaskReminderMillis(taskDbId);

        // The notes may carry an embedded extras block; it is split off so only the plain text is
        // stored in notes, and hasExtras later decides whether the reminder and repeat columns are
        // overwritten on update.
        String extrasString = ExtrasUtil.getExtrasString(t.notes);
        String notesNoExtras = ExtrasUtil.getNotesWithoutExtras(t.notes);
        boolean hasExtras = !Util.empty(extrasString);
        
        int reminderHour = ExtrasUtil.decodeReminderHours(extrasString);
        int reminderMinute = ExtrasUtil.decodeReminderMinutes(extrasString);
        int repeatDays = ExtrasUtil.decodeRepeatDays(extrasString);
        boolean repeatFromComplete = ExtrasUtil.decodeRepeatFromComplete(extrasString);
        
        // Every value is bound as text; concatenation with an empty string converts numbers and
        // nulls alike.
        String server_task_id = t.id + "";
        String local_change_time = Util.rfc3339ToSeconds(t.updated) + "";
        // The parent is stored as its local _id, found through the parent's server id.
        String parent_task_id = SyncHelper.getTaskDbId(t.parent) + "";
        String name = t.title + "";
        String notes = notesNoExtras + "";
        // A task is stored as deleted when its parent is deleted locally or the server flags it
        // deleted or hidden; the null checks keep an absent Boolean from being unboxed.
        String deleted; 
        if (DBLocalUtils.isTaskDeleted(SyncHelper.getTaskDbId(t.parent))) {
            deleted = "1";
        } else if ((t.deleted != null && t.deleted) || (t.hidden != null && t.hidden)) {
            deleted = "1";
        } else {
            deleted = "0";
        }
        String list_id = listDbId + "";
        String completed; 
        // Completion comes from the status text compared without regard to case; any other status
        // stores 0.
        if (Util.equalNoCase(t.status, "completed")) {
            completed = "1";
        } else {
            completed = "0";
        }
        String task_date_str = task_date + "";
        String completed_date_str = completed_date + "";
        String reminder_hour = reminderHour + "";
        String reminder_minute = reminderMinute + "";
        String repeat_days = repeatDays + "";
        String repeat_from_complete = repeatFromComplete ? "1" : "0";
        
        // The name count spans all local tasks, not just those in listDbId, with the same unmerged
        // filter used for lists.
        int count = countTaskNameOccurrences(t.title);
        // No unmerged match: the insert binds fourteen values, always including the decoded
        // reminder and repeat fields, and fixes expanded at 1.
        if (count <= 0) {
            DBHolder.execSQL(
                    " insert into task ("
                    + "server_task_id, "
                    + "local_change_time, " 
                    + "parent_task_id, " 
                    + "name, "
                    + "notes, "
                    + "deleted, " 
                    + "list_id, "
                    
                    + "completed, "
                    + "task_date, "
                    + "completed_date, "
                    
                    + "reminder_hour, " 
                    + "reminder_minute, "
                    + "repeat_days, " 
                    + "repeat_from_complete, " 
                    + "expanded"
                    + ") values ( "
                    + " ?, "
                    + " ?, ?, "
                    + " ?, ?, ?, ?, "
                    + " ?, ?, ?, "
                    + " ?, ?, ?, ?, 1) " +
                    "" 
                    , new String[] {  
                            server_task_id, local_change_time, parent_task_id, 
                            name, notes, deleted, list_id, 
                            completed, task_date_str, completed_date_str, 
                            reminder_hour, reminder_minute, repeat_days, repeat_from_complete
                    }, DBHolder.TASK);
        } else {
            // One match: the trailing name argument binds the lower(?) in the where clause, so the
            // update lands on that single unmerged row.
            if (count == 1) {
                // Without extras the reminder and repeat columns are left out of the update,
                // keeping whatever the local row already holds; with extras four more placeholders
                // are added.
                String extras = hasExtras ? 
                        (", reminder_hour = ?, " 
                        + "reminder_minute = ?, " 
                        + "repeat_days = ?, "
                        + "repeat_from_complete = ? ") 
                        : "";
                // Argument order must follow the placeholders: ten column values, then the four
                // extras when present, then the name for the where clause, giving fifteen or
                // eleven values.
                String[] args = hasExtras ? 
                        new String[] {   
                            server_task_id,  local_change_time, parent_task_id, 
                            name, notes, deleted, list_id,  completed, 
                            task_date_str, completed_date_str,  reminder_hour, reminder_minute, 
                            repeat_days, repeat_from_complete, name
                        } : new String[] {   
                            server_task_id,  local_change_time, parent_task_id, 
                            name, notes, deleted, list_id,  completed, 
                            task_date_str, completed_date_str, name
                        };
                DBHolder.execSQL(
                        new StringBuilder(" update task set ").
                        append("server_task_id = ? ").
                        append(", local_change_time = ? ").
                        append(", parent_task_id = ? ").
                        append(", name = ?").
                        append(", notes = ?").
                        append(", deleted = ? ").
                        append(", list_id = ? ").
                        append(", completed = ?").
                        append(", task_date = ?").
                        append(", completed_date = ?").
                        append(extras).
                        append(" where lower(name) = lower(?) ").  
                        append(" and ifnull(deleted, 0) = 0 "). 
                        append(" and length(server_task_id) = 0 ").
                        toString()
                        , args, DBHolder.TASK);
            } else {
                // Several matches: one _id is taken from the first row returned and bound as the
                // final argument in place of the name, so only that row is adopted.
                long taskId = getTaskByName(t.title);
                String extras = hasExtras ? 
                        (", reminder_hour = ?, " 
                        + "reminder_minute = ?, " 
                        + "repeat_days = ?, "
                        + "repeat_from_complete = ? ") 
                        : "";
                // Same layout as the single-match case, with the _id as text in the last slot for
                // the where clause.
                String[] args = hasExtras ? 
                        new String[] {   
                            server_task_id,  local_change_time, parent_task_id, 
                            name, notes, deleted, list_id,  completed, 
                            task_date_str, completed_date_str,  reminder_hour, reminder_minute, 
                            repeat_days, repeat_from_complete, taskId + ""
                        } : new String[] {   
                            server_task_id,  local_change_time, parent_task_id, 
                            name, notes, deleted, list_id,  completed, 
                            task_date_str, completed_date_str, taskId + ""
                        };
                DBHolder.execSQL(
                        new StringBuilder(" update task set ").
                        append("server_task_id = ? ").
                        append(", local_change_time = ? ").
                        append(", parent_task_id = ? ").
                        append(", name = ?").
                        append(", notes = ?").
                        append(", deleted = ? ").
                        append(", list_id = ? ").
                        append(", completed = ?").
                        append(", task_date = ?").
                        append(", completed_date = ?").
                        append(extras).
                        append(" where _id = ? ").
                        toString()
                        , args, DBHolder.TASK);
            
            }
        }
        
        // The id is resolved again after the write, since the row may have just been inserted.
        long dbId = SyncHelper.getTaskDbId(t.id);
        DBLocalUtils.setTaskServerOrder(dbId, serverOrder);
        // reminders and repeats need a due date
        if (DBLocalUtils.isTaskReminderSet(dbId) || DBLocalUtils.getTaskRepeatDays(dbId) > 0) {
            DBLocalUtils.assertDueDateSet(dbId);
        }
        // Only a change from incomplete to complete during this merge triggers follow-up: a
        // repeating task is repeated through DBLocalUtils, otherwise it is deleted when the
        // delete-completed preference is on; a task already complete beforehand is left alone.
        if (!wasComplete && DBLocalUtils.isTaskCompleted(dbId)) {
            if (DBLocalUtils.getTaskRepeatDays(dbId) > 0) {
                DBLocalUtils.repeatSingleTask(DBHolder.getContext(), dbId);
            } else if (UserPrefs.getDeleteCompleted()) {
                DBLocalUtils.deleteTask(dbId); 
            }
        }
        // Read after the repeat and delete steps, so the comparison sees whatever they changed; a
        // reminder is rescheduled only when the value differs from the one captured at the start.
        long newReminderMillis = DBLocalUtils.getTaskReminderMillis(dbId);
        if (originalReminderMillis != newReminderMillis) {
            ReminderManager.scheduleReminder(DBHolder.getContext(), 
                    DBLocalUtils.getTaskReminderMillis(dbId), dbId);
        }
    }

    /** Retrieves count of lists matching this name on the client side, but only lists that are not merged up. */
    public static synchronized int countListNameOccurrences(String name) {
        // count(*) yields one row even when nothing matches, and the isAfterLast guard returns 0
        // if the cursor has no row; the cursor is closed before returning. Like every static
        // synchronized method here, this shares one monitor with the block in
        // clearActionCacheAndDebugging.
        Cursor c = DBHolder.rawQuery(
                " select count(*) from list l" +
                " where lower(name) = lower(?) " +
                " and ifnull(deleted, 0) = 0 " +
                " and length(server_list_id) = 0 " +
                "" 
                , new String[] { name }
        );
        c.moveToFirst();
        int ret = c.isAfterLast() ? 0 : c.getInt(0);
        c.close();
        
        return ret;
    }

    /** Retrieves count of tasks matching this name on the client side, but only tasks that are not merged up. */
    public static synchronized int countTaskNameOccurrences(String name) {
        // Same filter as for lists: case-insensitive name, undeleted, and an empty-string
        // server_task_id.
        Cursor c = DBHolder.rawQuery(
                " select count(*) from task t" +
                " where lower(t.name) = lower(?) " +
                " and ifnull(t.deleted, 0) = 0 " +
                " and length(t.server_task_id) = 0 " +
                "" 
                , new String[] { name }
        );
        c.moveToFirst();
        int ret = c.isAfterLast() ? 0 : c.getInt(0);
        c.close();
        
        return ret;
    }

    /** Retrieves a client side list id matching this name but only lists that are not merged up */
    public static synchronized long getListByName(String name) {
        // With several matches the first row SQLite returns is used, since the query has no ORDER
        // BY; -1 means no unmerged list has this name.
        Cursor c = DBHolder.rawQuery(
                " select l._id" +
                " from list l" +
                " where lower(l.name) = lower(?) " +
                " and ifnull(l.deleted, 0) = 0 " +
                " and length(l.server_list_id) = 0 " +
                "" 
                , new String[] { name + "" }
        );
        c.moveToFirst();
        long ret = c.isAfterLast() ? -1 : c.getLong(0);
        c.close();
        
        return ret;
    }

    /** Retrieves a client side task id matching this name but only tasks that are not merged up */
    public static synchronized long getTaskByName(String name) {
        // Mirrors getListByName for tasks and returns -1 when nothing matches.
        Cursor c = DBHolder.rawQuery(
                " select t._id" +
                " from task t" +
                " where lower(t.name) = lower(?) " +
                " and ifnull(t.deleted, 0) = 0 " +
                " and length(t.server_task_id) = 0 " +
                "" 
                , new String[] { name + "" }
        );
        c.moveToFirst();
        long ret = c.isAfterLast() ? -1 : c.getLong(0);
        c.close();
        
        return ret;
    }

    /** True if there are any lists with a server list id */
    public static synchronized boolean hasConvertedAPI() {
        // Counts lists of every account, deleted ones included, whose server_list_id is non-empty;
        // a single such list makes the result true.
        Cursor c = DBHolder.rawQuery(
                " select count(*)" +
                " from list l" +
                " where length(l.server_list_id) > 0 " +  
                "" 
                , null
        );
        c.moveToFirst();
        int ret = c.isAfterLast() ? 0 : c.getInt(0);
        c.close();
        
        return ret > 0;
    }

    /** Deletes the action cache and debug tables */
    public static void clearActionCacheAndDebugging() {
        // Locks the same class monitor as the static synchronized methods, so neither table is
        // cleared while one of them runs; the deletes have no where clause and bind an empty
        // array, removing every row.
        synchronized (ConversionHelper.class) {
            DBHolder.execSQL(
                    " delete from action_cache " +
                    "", new String[] {
                    }, DBHolder.ACTION_CACHE);
            DBHolder.execSQL(
                    " delete from debugging " +
                    "", new String[] {
                    }, DBHolder.DEBUGGING);
        }    
    }

    /** Exports all lists and tasks that are not yet merged up. */
    public static synchronized void exportUnaddedListsAndTasks(long accountId) {
        // First pass exports each undeleted list of this account that has no server id yet.
        Cursor c = DBHolder.rawQuery(
                " select l._id" + 
                " from list l" +
                " where l.account_id = ? " +
                " and ifnull(l.deleted, 0) = 0 " +
                " and length(l.server_list_id) = 0 " +
                "" 
                , new String[] { accountId + "" }
        );
        while (c.moveToNext()) {
            long listId = c.getLong(0);
            DBLocalUtils.exportList(listId, accountId);
        }
        c.close();
        
        // Second pass walks every list id DBLocalUtils returns for the account and exports its
        // unmerged tasks, so lists go through exportList before the tasks that belong to them.
        ArrayList<Long> listIds = DBLocalUtils.getListIds(accountId);
        for (int i = 0; i < listIds.size(); i++) {
            exportUnaddedTasks(listIds.get(i), accountId);
        }
    }

    /** Helper function for {@link #exportUnaddedListsAndTasks(long)}*/
    private static synchronized void exportUnaddedTasks(long listId, long accountId) {
        // Runs while the caller already holds the class lock; Java monitors are reentrant, so the
        // nested synchronized call does not block. Each undeleted task of this list with an empty
        // server_task_id is exported together with its list and account.
        Cursor c = DBHolder.rawQuery(
                " select t._id" +
                " from task t" +
                " where t.list_id = ? " +
                " and ifnull(t.deleted, 0) = 0 " +
                " and length(t.server_task_id) = 0 " +
                "" 
                , new String[] { listId + "" }
        );
        while (c.moveToNext()) {
            long taskId = c.getLong(0);
            DBLocalUtils.exportTask(taskId, listId, accountId);
        }
        c.close();
    }
}
