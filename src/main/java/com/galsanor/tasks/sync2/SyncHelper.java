/*
 * Synchronises the local list, task and reminder tables for one account with the remote Tasks
 * service through the client library's Tasks object. doSync first drains the per-account
 * action_cache queue through sendChanges, which pushes each queued local edit to the server. For
 * full sync types it then pulls every list with getAll. For other types it re-fetches only the
 * lists whose tasks were changed by those sends. Either way the queue is drained again afterwards.
 * Pulled lists and tasks are written locally by mergeList and mergeTask, which leave rows alone
 * when their local_change_time is not older than the server's updated time. Per-run state lives in
 * static fields that doSync resets first, so concurrent runs would share it.
 */
package com.galsanor.tasks.sync2;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;

import com.google.api.client.http.HttpResponseException;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.galsanor.tasks.Dbg;
import com.galsanor.tasks.ExtrasUtil;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;
import com.galsanor.tasks.db.ActionCacheItem;
import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DBQueries;
import com.galsanor.tasks.db.DataHelper;
import com.galsanor.tasks.db.ExtrasProvider;
import com.galsanor.tasks.reminder.ReminderManager;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SyncHelper {
    /**
     * Length of the shortest non-empty server position string seen so far. It is loaded from
     * UserPrefs at the start of getAll and getChangedLists, and mergeTask lowers it and stores it
     * back.
     */
    private static int shortestPosition;
    /**
     * RFC 3339 watermark for the list being fetched. It starts at the list's stored last sync
     * time, is raised by the list's own updated time and by each fetched task's updated time, and
     * is saved as the list's new last sync time once that list is done.
     */
    private static String lastServerTaskChangeTime;
    /**
     * Local list ids whose tasks received a new server position or change time during sends in
     * this run. addChangedListByTask keeps duplicates out, and getChangedLists walks this list on
     * incremental syncs.
     */
    private static ArrayList<Long> changedLists = new ArrayList<>();
    /**
     * Cached sync-extras preference. mergeTask switches both this field and the stored preference
     * on when it meets the first task whose notes carry extras.
     */
    private static boolean syncExtrasPref;
    /**
     * Context of the current doSync run, used for reminder handling and for the one-time extras
     * pull.
     */
    private static Context context;

    /**
     * The order is send, then pull, then send again, so that local edits reach the server before
     * server data can overwrite them. A 401 from the first send sets ok to false, which skips the
     * pull. The finally block runs the full pull whenever the first send did not end in a 401.
     * That includes other failures, whose exception then propagates after the pull, unless the
     * pull throws first.
     */
    protected static void doSync(Tasks tasks, long accountId, ServerSync.SyncType syncType,
    							 SyncCallback syncCallback, Context context) throws IOException {
    	
    	SyncHelper.context = context;
        // The raw value is read once per run, so mergeTask can switch it on mid-run without
        // reading preferences for every task.
        syncExtrasPref = UserPrefs.getSyncExtrasRawValue();
        // The list is static, so without this clear it would still hold list ids from the previous
        // run.
        changedLists.clear();
    	
        // Only these three types count as full. Every other SyncType takes the incremental path
        // below.
        boolean fullSync = (syncType == ServerSync.SyncType.FULL_AUTO_BG
                || syncType == ServerSync.SyncType.FULL_AUTO_FG
                || syncType == ServerSync.SyncType.FULL_MANUAL);
        
        // Stays true unless the first send fails with HTTP 401. In that case no further server
        // call is made in this run.
        boolean ok = true;

        try {
        	// local changes are sent before anything is fetched from the server
        	sendChanges(tasks, accountId, syncCallback);
		} catch (HttpResponseException e) {
			ok = e.getStatusCode() != 401;
			throw e;
		} finally {
		    if(fullSync && ok) {
		        getAll(tasks, accountId, syncCallback, syncType);
		        // The second send drains whatever the queue holds once the pull has finished.
		        sendChanges(tasks, accountId, syncCallback);
		    }
		}

        // Incremental path. When no send changed a list, changedLists is empty and nothing is
        // fetched.
        if(ok && !fullSync && changedLists.size() > 0) {
            try {
                getChangedLists(tasks, accountId, syncCallback, syncType);
                sendChanges(tasks, accountId, syncCallback);
            } catch (HttpResponseException e) {
                if(e.getStatusCode() == 401) {
                }
                throw e;
            }
        }

		// The flag is set before the call, so this pull is not attempted again on later syncs even
		// if the call throws.
		if(!UserPrefs.getPulledExtrasFromLite()) {
			UserPrefs.setPulledExtrasFromLite();
			ExtrasProvider.getExtrasFromLite(SyncHelper.context);
		}
    }

    /**
     * The queue is re-counted and its first row (by cache_order, then _id) re-read on every pass.
     * An item kept after a failure is therefore retried at once, until its attempts counter runs
     * out. Example: an item with 3 attempts that keeps getting 503 goes 3→2 and 2→1, is retried
     * both times, then goes 1→0 and is deleted by the finally block. An item already at 0 rethrows
     * on its first failure and is deleted too.
     */
    private static void sendChanges(Tasks tasks, long accountId, SyncCallback syncCallback) throws IOException {

        while(getActionCacheCount(accountId) > 0) {
            SyncActionCacheItem cacheItem = getFirstActionCache(accountId);
            // Stays true when an action completes or its failure counts as handled, so the finally
            // block removes the item. Only retryable failures set it to false.
            boolean deleteItem = true;
            
			syncCallback.update("changes");
            
            try {
                // These locals are declared once and reused across the switch cases.
                Task task; Tasks.TasksOperations.Insert insert; Task inserted; TaskList taskList; Tasks.TasksOperations.Move move; Task moved;
                switch (cacheItem.action_type) {
                
                // Deleted tasks are sent to the list recorded in their deleted_task row, and live
                // tasks to their current list. After a successful update the server's position and
                // updated time are copied back, but only for live tasks.
                case ActionCacheItem.ACTION_UPDATE_TASK_FIELDS: 
                    try {
                        // buildTask returns null when the task is in neither table. Nothing is
                        // then sent, and the item is removed as handled.
                        task = buildTask(cacheItem.task_db_id);
                        if(task != null)
                            task = tasks.tasks().update((cacheItem.taskIsDeleted ? getDeletedTaskListServerId(cacheItem.task_db_id) : getTaskListServerId(cacheItem.task_db_id)), nullify(task.getId()), task).execute();
                        if(!cacheItem.taskIsDeleted && task != null)
                        {
                            DBLocalUtils.setTaskPosition(cacheItem.task_db_id, task.getPosition());
                            addChangedListByTask(cacheItem.task_db_id);
                            // Setting local_change_time to the server's updated seconds makes
                            // mergeTask's "local_change_time < ?" check skip this same version
                            // when it comes back in the next pull.
                            DBLocalUtils.setTaskLocalChangeTime(cacheItem.task_db_id, Util.datetimeToSeconds(task.getUpdated()));
                        }
                    } catch (NullPointerException e) {
                        // a failed update is treated as handled and not retried
                    }
                    break;
                // The insert runs only when the task has no server id yet. A second add or insert
                // for a task that was already uploaded is therefore dropped without a server call.
                case ActionCacheItem.ACTION_ADD_TASK:
                case ActionCacheItem.ACTION_INSERT_TASK:
                    task = buildTask(cacheItem.task_db_id);
                    if(task != null && nullify(task.getId()) == null) {
                        insert = tasks.tasks().insert((cacheItem.taskIsDeleted ? getDeletedTaskListServerId(cacheItem.task_db_id) : getTaskListServerId(cacheItem.task_db_id)), task);
                        if(!cacheItem.taskIsDeleted) {
                            // The string concatenation turns a null id into "null", and nullify
                            // turns that, or an empty result, back into null. A task with no
                            // parent or no prior sibling is therefore inserted at the top level or
                            // first position.
                            insert.setParent(nullify("" + getTaskParentServerId(cacheItem.task_db_id)));
                            insert.setPrevious(nullify("" + getTaskPriorSiblingServerId(cacheItem.task_db_id)));
                        } else {
                            insert.setParent(null);
                            insert.setPrevious(null);
                        }

                        // Up to three executions are made while the failure message contains
                        // "unexpected end of stream". Any other IOException, or a third such
                        // failure, propagates to the outer handlers below.
                        try {
                            inserted = insert.execute();
                        } catch (IOException e) {
                            if(e.getMessage() != null && e.getMessage().indexOf("unexpected end of stream") >= 0) {
                                try {
                                    inserted = insert.execute();
                                } catch (IOException f) {
                                    if(f.getMessage() != null && f.getMessage().indexOf("unexpected end of stream") >= 0) {
                                        try {
                                            inserted = insert.execute();
                                        } catch (IOException g) {
                                            throw g;
                                        }
                                    } else throw f;
                                }
                            } else throw e;
                        }

                        // A live task stores the new server id, position and change time. A
                        // deleted task only records the new id in deleted_task.
                        if(!cacheItem.taskIsDeleted) {
                            DBLocalUtils.setTaskServerId(cacheItem.task_db_id, nullify(inserted.getId()));
                            DBLocalUtils.setTaskPosition(cacheItem.task_db_id, inserted.getPosition());
                            addChangedListByTask(cacheItem.task_db_id);
                            DBLocalUtils.setTaskLocalChangeTime(cacheItem.task_db_id, Util.datetimeToSeconds(inserted.getUpdated()));
                        } else DBLocalUtils.setDeletedTaskServerId(cacheItem.task_db_id, nullify(inserted.getId()));
                    }
                    break;
                // A task that never got a server id needs no delete call. A 404 means it is
                // already gone on the server, so the item is removed as done.
                case ActionCacheItem.ACTION_DELETE_TASK:
                    try {
                        if(!Util.empty(nullify(cacheItem.task_id)))
                            tasks.tasks().delete(cacheItem.list_id, cacheItem.task_id).execute();
                    } catch (HttpResponseException e) {
                        if(e.getStatusCode() != 404) throw e;
                        Dbg.log("SyncHelper.sendChanges", "Task " + cacheItem.task_id + " was already deleted.");
                    }
                    break;
                // The source list and the destination parent and prior sibling arrive as server
                // ids resolved by getFirstActionCache. Deleted tasks and tasks never uploaded are
                // skipped, and the item is removed.
                case ActionCacheItem.ACTION_MOVE_TASK_POS:
                    if(!cacheItem.taskIsDeleted && !Util.empty(nullify(cacheItem.task_id))) {
                        move = tasks.tasks().move(cacheItem.source_list, cacheItem.task_id);
                        move.setParent(nullify("" + cacheItem.dest_parent));
                        move.setPrevious(nullify("" + cacheItem.prior_sibling_id));
                        moved = move.execute();
                        DBLocalUtils.setTaskPosition(cacheItem.task_db_id, moved.getPosition());
                        addChangedListByTask(cacheItem.task_db_id);
                        DBLocalUtils.setTaskLocalChangeTime(cacheItem.task_db_id, Util.datetimeToSeconds(moved.getUpdated()));
                    }
                    break;
                case ActionCacheItem.ACTION_ADD_LIST:
                case ActionCacheItem.ACTION_UNDELETE_LIST:
                    taskList = buildList(cacheItem.list_db_id);
                    // Example: an add for a list that already has a server id is skipped. An
                    // undelete always inserts a new list on the server and replaces the stored
                    // server id with the one returned.
                    if(taskList != null && (cacheItem.action_type != ActionCacheItem.ACTION_ADD_LIST || nullify(taskList.getId()) == null)) {
                        taskList = tasks.tasklists().insert(taskList).execute();
                        DBLocalUtils.setListServerId(cacheItem.list_db_id, nullify(taskList.getId()));
                    }
                    break;
                case ActionCacheItem.ACTION_RENAME_LIST:
                    taskList = buildList(cacheItem.list_db_id);
                    if(taskList != null)
                        taskList = tasks.tasklists().update(nullify(taskList.getId()), taskList).execute();
                    break;
                case ActionCacheItem.ACTION_DELETE_LIST: 
                    try {
                        tasks.tasklists().delete(cacheItem.list_id).execute();
                    } catch (HttpResponseException e) {
                        if(e.getStatusCode() == 400) {
                        	// A 400 here is taken to mean the list cannot be deleted. The user is
                        	// told, and the local row with that server id is marked undeleted
                        	// again. Both this and a 404 end with the item removed.
                        	syncCallback.displayDialog("Message From Server", DBLocalUtils.getListName(cacheItem.list_db_id, "") + ":\nThis happens to be your default list, so you cannot delete it.");
                            DBHolder.execSQL(" update list set deleted = 0 where server_list_id = ? ", new String[] { cacheItem.list_id + "" }, DBHolder.LIST);
                        } 
                        else if(e.getStatusCode() == 404)
                            Dbg.log("SyncHelper.sendChanges", "List " + cacheItem.list_id + " was already deleted.");
                        else throw e; // Any other code
                    }
                    break;
                // Sent as is; any failure goes to the outer handlers below.
                case ActionCacheItem.ACTION_CLEAR_LIST: 
                    tasks.tasks().clear(cacheItem.list_id).execute();
                    break;
                // Unknown action types are removed from the queue without a server call.
                default:
                    break;
            }
            
            } catch (HttpResponseException e) {

                // For 400 and 404, the task, its list and the list named by the item are exported
                // again when they lack a usable server id. The item is then kept with one attempt
                // fewer. Once its attempts are used up, the failure is logged and rethrown, and
                // finally removes the item.
                if(e.getStatusCode() == 400) {
                    if(cacheItem.attempts <= 0) {
                        Dbg.log("SyncHelper.sendChanges", e.getClass().getName() + ", action arguments: " + cacheItem.action_type + ", " + cacheItem.list_id + ", " + cacheItem.task_id);
                        throw e;
                    }
                    exportTaskIfNeeded(cacheItem.task_db_id, accountId);
                    exportListIfNeeded(cacheItem.list_db_id, accountId);
                    // The task's own list is checked as well, since for task actions list_db_id
                    // may not name the task's list.
                    exportListIfNeeded(DBLocalUtils.getTaskListId(cacheItem.task_db_id), accountId);
                    deleteItem = false;
                    cacheItem.attempts = subtractAttempt(cacheItem.db_id);
                } else if(e.getStatusCode() == 401) {
                	if(true) {
                		deleteItem = false;
                	}
                    throw e;
                } else if(e.getStatusCode() == 404) {
                    if(cacheItem.attempts <= 0) {
                        Dbg.log("SyncHelper.sendChanges", e.getClass().getName() + ", action arguments: " + cacheItem.action_type + ", " + cacheItem.list_id + ", " + cacheItem.task_id);
                        throw e;
                    }
                    exportTaskIfNeeded(cacheItem.task_db_id, accountId);
                    exportListIfNeeded(cacheItem.list_db_id, accountId);
                    exportListIfNeeded(DBLocalUtils.getTaskListId(cacheItem.task_db_id), accountId);
                    deleteItem = false;
                    cacheItem.attempts = subtractAttempt(cacheItem.db_id);
                } else if(e.getStatusCode() == 503) {
                	if(cacheItem.attempts <= 0) {
                        throw e;
                    }
                    deleteItem = false;
                    cacheItem.attempts = subtractAttempt(cacheItem.db_id);
                }
                else throw e; // Any other code
            } catch (IllegalArgumentException e) {
                // raised by the client library's preconditions when a required path parameter is missing
                if(e.getStackTrace()[0].getClassName().indexOf("Preconditions") >= 0
                    && e.getMessage().indexOf("missing required path parameter") >= 0) {
                    Dbg.log("SyncHelper.sendChanges", e.getClass().getName() + ", action arguments: " + cacheItem.action_type + ", " + cacheItem.list_id + ", " + cacheItem.task_id);
                    // Only a task or list whose server id is empty and whose local id is valid
                    // gets exported. When neither applies, the exception propagates and finally
                    // removes the item.
                    boolean exported = false;
                    if(cacheItem.attempts > 0 && Util.empty(cacheItem.task_id) && cacheItem.task_db_id >= 0) {
                        DBLocalUtils.exportTask(cacheItem.task_db_id, DBLocalUtils.getTaskListId(cacheItem.task_db_id), accountId, true);
                        exported = true;
                    }
                    if(cacheItem.attempts > 0 && Util.empty(cacheItem.list_id) && cacheItem.list_db_id >= 0) {
                        DBLocalUtils.exportList(cacheItem.list_db_id, accountId, true);
                        exported = true;
                    }
                    if(!exported)
                        throw e;
                    deleteItem = false;
                    cacheItem.attempts = subtractAttempt(cacheItem.db_id);
                } else {
                    // Any other IllegalArgumentException is logged and rethrown, and the item is
                    // removed.
                    Dbg.log("SyncHelper.sendChanges", e.getClass().getName() + ", action arguments: " + cacheItem.action_type + ", " + cacheItem.list_id + ", " + cacheItem.task_id);
                    throw e;
                }
            } catch (NullPointerException e) {
                if(cacheItem.attempts <= 0) {
                    throw e;
                }
                deleteItem = false;
                cacheItem.attempts = subtractAttempt(cacheItem.db_id);
            } catch (UnknownHostException e) {
            	if(cacheItem.attempts <= 0) {
            		throw e;
                }
                deleteItem = false;
                cacheItem.attempts = subtractAttempt(cacheItem.db_id);
            } catch (ConnectException e) {
            	if(cacheItem.attempts <= 0) {
            		throw e;
                }
                deleteItem = false;
                cacheItem.attempts = subtractAttempt(cacheItem.db_id);
            } catch (EOFException e) {
            	if(cacheItem.attempts <= 0) {
            		throw e;
                }
                deleteItem = false;
                cacheItem.attempts = subtractAttempt(cacheItem.db_id);
            } catch (IOException e) {
            	if(cacheItem.attempts <= 0) {
            		throw e;
                }
                deleteItem = false;
                cacheItem.attempts = subtractAttempt(cacheItem.db_id);
            }
            finally {
                // The stored counter is checked here as well, so an item whose retries reach zero
                // is removed even when deleteItem is false.
                if(deleteItem || cacheItem.attempts <= 0)
                    deleteActionCacheItem(cacheItem.db_id);
            }
        }
    }

    /**
     * Pages through the server lists 100 at a time and merges each one locally. It fetches a
     * list's tasks only when the list changed since its last sync or has tasks without a server
     * position. The whole pass is retried up to three times on a socket timeout or
     * NullPointerException, and each retry starts again from the first page.
     */
    private static void getAll(Tasks tasks, long accountId, SyncCallback syncCallback, ServerSync.SyncType syncType) throws IOException {
        shortestPosition = UserPrefs.getShortestPosition();
        
        int attempts = 3;
        while(attempts > 0){
	        try {
	            TaskList currentList; TaskLists taskLists = null;
	            // Collects every server list id across all pages. deleteInvalidLists then receives
	            // the complete set.
	            ArrayList<String> lists = new ArrayList<>();
	            long listDbId;
	            // Cleared when any task fetch hit an HTTP error, so lists are not pruned after a
	            // failed fetch.
	            boolean cleanupInvalidLists = true;
	            
	            do {
	                Tasks.Tasklists.List getLists = tasks.tasklists().list();
	                getLists.setMaxResults(100L);
	                getLists.setPageToken(taskLists == null ? null : taskLists.getNextPageToken());
	                
	                taskLists = getLists.execute();
	                if(taskLists != null) {
	                    for(Iterator<TaskList> i=taskLists.getItems().iterator(); i.hasNext(); ) {
	                        currentList = i.next();
	                        lists.add(nullify(currentList.getId()));
	                        listDbId = mergeList(currentList, accountId);
	                        // lastSyncTime keeps the stored time for the change test and for
	                        // updatedMin. The watermark starts from the same stored value and
	                        // moves up to the list's updated time when the stored value sorts
	                        // before it.
	                        String lastSyncTime = DBLocalUtils.getListLastSyncTime(listDbId);
	                        lastServerTaskChangeTime = DBLocalUtils.getListLastSyncTime(listDbId);
	                        if(lastServerTaskChangeTime == null || lastServerTaskChangeTime.compareToIgnoreCase(currentList.getUpdated().toStringRfc3339()) < 0)
	                            lastServerTaskChangeTime = currentList.getUpdated().toStringRfc3339();
	                        // A list with tasks still lacking a server position is fetched in
	                        // full, without updatedMin, even when the list itself is unchanged.
	                        boolean positionCheck = DBLocalUtils.checkTasksNeedServerPosition(listDbId);
	                        boolean updated = wasListUpdated(currentList, lastSyncTime);
	                        if(updated || positionCheck) {
	                            
	                            syncCallback.update(currentList.getTitle());
	                            
	                            // A 404 ends the retries without failing, since the list may be
	                            // gone. A 503 or a timeout is retried up to three times. Setting
	                            // the counter to -1 ends the loop after success.
	                            int subAttempts = 3;
	                            while(subAttempts > 0)
	                            {
	                                try
	                                {
		                                getTasks(nullify(currentList.getId()), listDbId, tasks, syncType, lastSyncTime, positionCheck); 
		                                // Runs only after the list's tasks have been merged.
		                                DBLocalUtils.cleanupOrphanTasks(listDbId); 
	                                    subAttempts = -1;
	                                    
	                                    syncCallback.listSynced(listDbId); 
	                                } 
	                                catch (HttpResponseException e) {
									cleanupInvalidLists = false;
	    	                            if(e.getStatusCode() == 404) {
	    	                                Dbg.log("SyncHelper.getAll", "The server couldn't find a list. It may have been deleted outside GTO.");
	    	                                subAttempts = -1;
	    	                            } else if(e.getStatusCode() == 503) {
	    	                                if(--subAttempts <= 0)
	    	                                    throw e;
	    	                            } else throw e;
	    	                        } 
	    	                        catch (SocketTimeoutException e) {
	    	                            if(--subAttempts <= 0)
	    	                                throw e;
	    	                        }
	                            }
	                        }
	                        // The watermark is saved even when the fetch was skipped or the list
	                        // was not found.
	                        DBLocalUtils.setListLastSyncTime(listDbId, lastServerTaskChangeTime);
	                    }
	                    // Lists are pruned once the last page has been collected.
	                    if(cleanupInvalidLists && taskLists.getNextPageToken() == null) DBLocalUtils.deleteInvalidLists(accountId, lists);
	                }
	
	                // A null response or the last page ends the paging loop.
	                if(taskLists == null || taskLists.getNextPageToken() == null)
	                    break;
	            } while (true);
	            
	            // Setting -1 ends the outer retry loop after a complete pass.
	            attempts = -1;
	        } 
	        catch (SocketTimeoutException e) {
	        	if(--attempts <= 0) {
		        	throw e;
		        }
	        }
	        catch (NullPointerException e) {
	        	if(--attempts <= 0) {
		        	throw e;
		        }
	        }  
        }
    }

    /**
     * On incremental syncs, re-fetches only the tasks changed since each listed list's last sync
     * time, without a position check. Retries follow getAll's rules, and each list's watermark is
     * saved once its fetch ends.
     */
    private static void getChangedLists(Tasks tasks, long accountId, SyncCallback syncCallback, ServerSync.SyncType syncType) throws IOException {
    	shortestPosition = UserPrefs.getShortestPosition();
    	for(long listId : changedLists) {
    	    String lastSyncTime = DBLocalUtils.getListLastSyncTime(listId);
	        lastServerTaskChangeTime = DBLocalUtils.getListLastSyncTime(listId);
	        int attempts = 3;
	        while(attempts > 0)
	        {
	            try
	            {
	            	getTasks(nullify(getListServerId(listId)), listId, tasks, syncType, lastSyncTime, false);

		            syncCallback.listSynced(listId);

	                attempts = -1;
	            } catch (HttpResponseException e) {
	                if(e.getStatusCode() == 404) {
	                    Dbg.log("SyncHelper.getAll", "The server couldn't find a list. It may have been deleted outside GTO.");
	                    attempts = -1;
	                } else if(e.getStatusCode() == 503) {
	                    if(--attempts <= 0)
	                        throw e;
	                } else throw e;
	            } 
	            catch (SocketTimeoutException e) {
	                if(--attempts <= 0)
	                    throw e;
	            }
	        }
	        DBLocalUtils.setListLastSyncTime(listId, lastServerTaskChangeTime);
        }
    }

    /**
     * A list counts as updated when either time converts to zero or less, or when the server time
     * is newer. Example: server 5000 ms against stored 4000 ms gives true, and equal times give
     * false.
     */
    private static boolean wasListUpdated(TaskList taskList, String lastSync) {
        long updatedInDb = Util.rfc3339ToMillis(lastSync);
        long lastUpdatedOnServer = taskList.getUpdated().getValue();
        boolean updatedOnServer = updatedInDb <= 0 || lastUpdatedOnServer <= 0 || lastUpdatedOnServer > updatedInDb;
        return updatedOnServer;
    }

    /**
     * Fetches one list's tasks 1000 per page and merges them in order. Deleted and hidden tasks
     * are requested only when an earlier sync time exists, so that removals since then can be
     * applied. serverOrder counts only merged tasks across all pages, starting at 1.
     */
    private static void getTasks(String listServerId, long listDbId, Tasks tasks, ServerSync.SyncType syncType,
    							 String lastSyncTime, boolean positionCheck) throws IOException {
        
        Task currentTask;
        
        int serverOrder = 1;
        List<Task> taskItems = null;
        com.google.api.services.tasks.model.Tasks tasksList = null; 
        
        boolean getUpdated = (Util.rfc3339ToMillis(lastSyncTime) > 0);
        do
        {
            Tasks.TasksOperations.List getTasks = tasks.tasks().list(listServerId);
            getTasks.setMaxResults(1000L);
            getTasks.setShowCompleted(true); getTasks.setShowDeleted(getUpdated); getTasks.setShowHidden(getUpdated);
            
            // updatedMin limits the fetch to tasks changed since the last sync, except during a
            // position check, which needs every task.
            if(!positionCheck && !Util.empty(lastSyncTime)) {
            	getTasks.setUpdatedMin(lastSyncTime);
            }
            
            getTasks.setPageToken(tasksList == null ? null : tasksList.getNextPageToken());
            
            tasksList = executeTasksQuery(getTasks);
            taskItems = tasksList.getItems();
            if(taskItems != null)
                for(Iterator<Task> i=taskItems.iterator(); i.hasNext(); ) {
                    currentTask = i.next();
                    // track the most recent change time seen on the server
                    if(lastServerTaskChangeTime == null || lastServerTaskChangeTime.compareToIgnoreCase(currentTask.getUpdated().toStringRfc3339()) < 0)
                        lastServerTaskChangeTime = currentTask.getUpdated().toStringRfc3339();
                    // A deleted or hidden task is removed locally. Each statement below affects
                    // only a row whose local_change_time is not later than the server's updated
                    // seconds, so a newer local edit survives. The reminder cancel call carries no
                    // such time condition.
                    boolean deletedOrHidden = (currentTask.getDeleted() != null && currentTask.getDeleted()) || (currentTask.getHidden() != null && currentTask.getHidden());
                    if(!deletedOrHidden)
                        mergeTask(currentTask, listDbId, serverOrder++);
                    else {
                        ReminderManager.cancelAllTaskReminders(SyncHelper.context, DBLocalUtils.getTaskDbId(nullify(currentTask.getId()), listDbId));
                        // Reminder rows go first, because their subquery still needs the task row.
                        DBHolder.execSQL(" DELETE from reminder " +
                                " where task_id in ( " +
                                " select _id from task where server_task_id = ? and list_id = ? and local_change_time <= ? " +
                                " ) ", new String[] { nullify(currentTask.getId()) + "", listDbId + "", Util.datetimeToSeconds(currentTask.getUpdated()) + "" }, DBHolder.REMINDER);
                        // The row is copied into deleted_task before it is deleted from task.
                        DBHolder.execSQL(" INSERT into deleted_task (task_db_id, server_task_id,  name, notes, list_id,  completed, task_date, completed_date,  local_change_time,  repeat_days, repeat_from_complete) " +
                                " select _id, server_task_id, name, notes, list_id, completed, task_date, completed_date,  local_change_time, repeat_days,  repeat_from_complete " +
                                " from task where server_task_id = ? and list_id = ? and local_change_time <= ? ", new String[] { nullify(currentTask.getId()) + "", listDbId + "", Util.datetimeToSeconds(currentTask.getUpdated()) + "" }, DBHolder.DELETED_TASK);
                        DBHolder.execSQL(" DELETE from task " +
                                " where server_task_id = ? and list_id = ? and local_change_time <= ? ", new String[] { nullify(currentTask.getId()) + "", listDbId + "", Util.datetimeToSeconds(currentTask.getUpdated()) + "" }, DBHolder.TASK);
                    }
                }
        } while (tasksList != null && tasksList.getNextPageToken() != null);
        // If a full position fetch still leaves tasks without a position, DBLocalUtils cleans them
        // up.
        if(positionCheck && DBLocalUtils.checkTasksNeedServerPosition(listDbId))
            DBLocalUtils.cleanupTasksWithoutPosition(listDbId);
    }

    /**
     * When execute throws IllegalArgumentException, an explicit field selection is set and execute
     * runs once more. A second failure propagates to the caller.
     */
    private static com.google.api.services.tasks.model.Tasks executeTasksQuery(Tasks.TasksOperations.List getTasks) throws IOException {
        try {
            return getTasks.execute();
        } catch(IllegalArgumentException e) {
            // retry once with an explicit field selection
            getTasks.setFields("etag,items(deleted,due,etag,hidden,id,kind,links,notes,parent,position,selfLink,status,title,updated),kind,nextPageToken");
            return getTasks.execute();
        }
    }

    /**
     * A list with an unknown server id is inserted as not deleted, expanded and with push_gcal
     * set. A known one gets its name and account refreshed and is undeleted. The local id is
     * returned by looking the list up again by its server id.
     */
    private static long mergeList(TaskList list, long accountId) {
        if(!DBLocalUtils.serverListIdExists(nullify(list.getId()))) {
            DBHolder.execSQL(" insert into list (server_list_id, name, account_id, deleted, expanded, push_gcal) " +
                    "values (  ?, ?, ?, 0, 1, 1 ) ", new String[] { nullify(list.getId()) + "",
            		list.getTitle() + "", accountId + "" }, DBHolder.LIST);
            // Until the quick-add list has been synced, the quick-add list is pointed at the
            // highest undeleted list id after each insert.
            if(!UserPrefs.isQuickAddListSynced()) {
	        	UserPrefs.setQuickAddListId(DBLocalUtils.getMaxUndeletedListId());
	        }
        } else {
            DBHolder.execSQL(" update list set name = ?, " +
                    " account_id = ?, deleted = 0 " +
                    " where server_list_id = ? ", new String[] { list.getTitle() + "", accountId + "", 
            		nullify(list.getId()) + "" }, DBHolder.LIST);
        }
        return DBLocalUtils.getListDbId(nullify(list.getId()));
    }

    /**
     * Maps one server task onto its task row and then applies extras such as repeat data,
     * reminders and color. It also handles a completion that arrived from the server.
     */
    private static void mergeTask(Task task, long listDbId, int order) {
    	long existingTaskId = DBLocalUtils.getTaskDbId(nullify(task.getId()), listDbId);
    	
	    // Dates are stored as Julian day numbers. A missing server completed date keeps the stored
	    // one.
	    int due = Util.datetimeToJulian(task.getDue());
	    int completed = Util.datetimeToJulian(task.getCompleted());
	    if(completed <= 0) completed = DBLocalUtils.getTaskCompletedDate(existingTaskId);
	    boolean wasCompleted = DBLocalUtils.isTaskCompleted(existingTaskId);
	    boolean isCompleted = Util.equalNoCase(task.getStatus(), "completed");
	    
		// The notes are split into plain notes and an encoded extras part, and only the plain part
		// is stored in the notes column.
		String extras = ExtrasUtil.getExtrasString(task.getNotes());
		String notes = ExtrasUtil.getNotesWithoutExtras(task.getNotes());
		
		boolean hasExtras = !Util.empty(extras);
		
		// The first task carrying extras switches sync-extras on for good. Extras containing "RM"
		// or "RP" also switch short extras on.
		if(hasExtras && !syncExtrasPref) {
			syncExtrasPref = true;
			UserPrefs.setSyncExtras(true);
			if(!Util.empty(extras) && (extras.contains("RM") || extras.contains("RP")))
	    	{
				UserPrefs.setShortExtras(true);
	    	}
		}
		
		DataHelper.ReminderData[] reminders = ExtrasUtil.decodeReminders(extras);
		DataHelper.RepeatData repeat = ExtrasUtil.decodeRepeatData(extras);
		// The color is decoded from the extras, with the task's current color as the fallback.
		String color = "" + ExtrasUtil.decodeTaskColor(extras, DBLocalUtils.getTaskColor(existingTaskId));

		String taskServerId = ("" + nullify(task.getId()));
		
		// The order is the 1-based sequence number that getTasks assigns across pages.
		String serverTaskOrder = ("" + order);
	    String position = task.getPosition();
	    if(!Util.empty(position) && position.length() < shortestPosition) {
	        shortestPosition = position.length();
	        UserPrefs.setShortestPosition(shortestPosition);
	    }

	    String localChangeTime = ("" + Util.datetimeToSeconds(task.getUpdated()));
	    // A parent the server names but that is missing locally is stored as -2. Example: an
	    // unknown parent id gives a lookup result below 0, so parentTaskId becomes "-2".
	    long parentTaskDbId = DBLocalUtils.getTaskDbId(task.getParent(), listDbId);
	    String parentTaskId = (parentTaskDbId + "");
	    if(parentTaskDbId < 0 && !Util.empty(nullify(task.getParent())))
	    	parentTaskId = "-2";
	    
	    String name = ("" + task.getTitle());
	    
	    String taskNotes = (notes + "");
	    String deleted = ("0");
	    String list = (listDbId + "");
	    String statusCompleted = (isCompleted ? "1" : "0");
	    String taskDate = (due + "");
	    String completedDate = (completed + "");
	    
	    boolean taskExists = DBLocalUtils.serverTaskIdExists(nullify(task.getId()), listDbId);
	    
	    // The content update applies only when the stored local_change_time is older than the
	    // server's updated seconds, so local edits that are as new or newer are kept.
	    String updateStatement = 
	    		" update task set " + 
	        		" local_change_time = ?, " + 
	        		" parent_task_id = ?, " + 
	        		" name = ?, " + 
	        		" notes = ?, " + 
	        		" deleted = ?, " + 
	        		" completed = ?, " + 
	        		" task_date = ?, " + 
	        		" completed_date = ?, " + 
	        		" color = ? ";
	    String updateWhereClause =
	    		" where list_id = ? and server_task_id = ?  " + 
	    		" and local_change_time < ? ";
	    int type = DBHolder.TASK;
	    if(taskExists) {
	    	DBHolder.execSQL(
	                updateStatement +
	                updateWhereClause, new String [] { localChangeTime + "", parentTaskId + "", 
	            		name + "", taskNotes + "", deleted + "", statusCompleted + "", 
	            		taskDate + "", completedDate + "", color + "", list, taskServerId, 
	            		localChangeTime + "" }, type);
	        
	    	// Server order and position are always written, because they come only from the
	    	// server.
	    	DBHolder.execSQL(
	                " update task set " +
	                " server_order = ?, " +
	                " position = ? " +
	                " where list_id = ? and server_task_id = ? ", new String[] { serverTaskOrder, position,
	                list, taskServerId }, type);
	    } else {
		    DBHolder.execSQL(
	                " insert into task (server_task_id, list_id,  local_change_time, parent_task_id,  name, notes, deleted,  completed, task_date, completed_date, color,  expanded, server_order, position ) " +
	                " values ( ?, ?,  ?, ?,  ?, ?, ?,  ?, ?, ?, ?,  1, ?, ?) ", new String[] { taskServerId, list, localChangeTime, 
	            		parentTaskId, name, taskNotes, deleted, statusCompleted, taskDate, 
	            		completedDate, color, serverTaskOrder, position }, type);
	    }

	    // The id is read back, since an insert has just assigned it.
	    long taskDbId = DBLocalUtils.getTaskDbId(nullify(task.getId()), listDbId);
	    
    	if(hasExtras)
    	{
    		repeat.taskId = taskDbId;
        	DBLocalUtils.setRepeatData(repeat, false);
    	}
    		
    	int reminderCount = DBLocalUtils.getReminderCount(taskDbId);
    	// Reminders on a task with no due date are cleared when the preference requires due dates.
    	// Otherwise, extras replace the reminders, and a due date is ensured when any reminder
    	// exists.
    	if(reminderCount > 0 && due <= 0 && UserPrefs.getRemindersRequireDueDate())
    	{
    		DBLocalUtils.setReminders(context, taskDbId, null, false);
    	} else if(hasExtras) {
	    	DBLocalUtils.setReminders(context, taskDbId, reminders, false);
	    	if(reminders.length > 0)
	    		DBLocalUtils.assertDueDateSet(taskDbId);
    	}
	    // A repeating task also gets a due date ensured when it has none.
	    if(hasExtras && repeat.repeatDays > 0 && due <= 0)
	    	DBLocalUtils.assertDueDateSet(taskDbId);
	    
	    // Only the change from not completed to completed triggers repeat or auto-delete, so
	    // re-merging a completed task, or merging one that arrives completed, does nothing.
	    if(taskExists && !wasCompleted && isCompleted) {
	        // A repeating task is repeated. A non-repeating one is deleted only when the
	        // delete-completed preference is on.
	        if(DBLocalUtils.getTaskRepeatDays(taskDbId) > 0) {
	            DBLocalUtils.repeatSingleTask(context, taskDbId);
	        } else if(UserPrefs.getDeleteCompleted()) {
	            DBLocalUtils.deleteTask(taskDbId);
	        }
	    }
    }
    
    /**
     * Looks up the server id of the task's current list. Returns "" when there is no matching row.
     */
    private synchronized static String getTaskListServerId(long taskId) {
    	Cursor cursor = DBHolder.rawQuery(
    			" select l.server_list_id from list l where l._id =  " +
                " (select t.list_id from task t where t._id = ?) ", new String[] { taskId + "" });
    	cursor.moveToFirst();
    	String result =  (cursor.isAfterLast() ? "" : cursor.getString(0));
    	cursor.close();
    	return result;
    }
    
    /**
     * Same lookup through the deleted_task copy, for tasks already removed from the task table.
     */
    private synchronized static String getDeletedTaskListServerId(long taskId) {
    	Cursor cursor = DBHolder.rawQuery(
    			" select l.server_list_id from list l where l._id =  " +
                " (select dt.list_id from deleted_task dt where dt.task_db_id = ?) ", new String[] { taskId + "" });
    	cursor.moveToFirst();
    	String result =  (cursor.isAfterLast() ? "" : cursor.getString(0));
    	cursor.close();
    	return result;
    }
    
    /**
     * Reads the row from task, or from deleted_task when task has none. When both are empty, the
     * first getInt throws CursorIndexOutOfBoundsException and null is returned. The completed date
     * is sent only with status "completed". The updated time is local_change_time seconds times
     * 1000: 120 becomes 120000 ms.
     */
    private static Task buildTask(long taskDbId) {
    	Task result = new Task(); Cursor cursor = null;
    	try {
    		cursor = DBQueries.getTaskDetailQuery(taskDbId);
            if(cursor.getCount() <= 0) { cursor.close(); cursor = DBQueries.getDeletedTaskDetailQuery(taskDbId); }
            cursor.moveToFirst();
            result.setCompleted(Util.julianToDatetime(cursor.getInt(cursor.getColumnIndex("completed_date"))));
            result.setDeleted(null);
            result.setDue(Util.julianToDatetime(cursor.getInt(cursor.getColumnIndex("task_date"))));
            result.setHidden(null);
            result.setId(nullify(cursor.getString(cursor.getColumnIndex("server_task_id"))));
            result.setNotes(UserPrefs.getSyncExtras() ? getNotesWithExtras(taskDbId) : cursor.getString(cursor.getColumnIndex("notes")));
            if(cursor.getInt(cursor.getColumnIndex("completed")) > 0) {
                result.setStatus("completed");
            } else {
                result.setStatus("needsAction");
                result.setCompleted(null);
            }
            result.setTitle(cursor.getString(cursor.getColumnIndex("name")));
            result.setUpdated(Util.millisToDatetime(1000 * cursor.getLong(cursor.getColumnIndex("local_change_time"))));
    	}
        catch(CursorIndexOutOfBoundsException e)
        {
            Dbg.log("SyncHelper.buildTask", "Trying to get details for task " + taskDbId + ", but it does not exist.");
            result = null;
        }
        finally
        {
            if(cursor != null) cursor.close();
        }
        return result;
    }
    
    /**
     * Builds a list body with only the server id and name. Returns null when the list row does not
     * exist.
     */
    private static TaskList buildList(long listDbId) {
    	TaskList result = new TaskList(); Cursor cursor = null;
    	try {
    		cursor = DBQueries.getListDetailQuery(listDbId);
            cursor.moveToFirst();
            result.setId(nullify(cursor.getString(cursor.getColumnIndex("server_list_id"))));
            result.setTitle(nullify(cursor.getString(cursor.getColumnIndex("name"))));
    	}
        catch(CursorIndexOutOfBoundsException e)
        {
            Dbg.log("SyncHelper.buildList", "Trying to get details for list " + listDbId + ", but it does not exist.");
            result = null;
        }
        finally
        {
            if(cursor != null) cursor.close();
        }
        return result;
    }
    
    /**
     * The extras are appended after a newline only when the encoding is non-empty. Otherwise the
     * plain notes are sent unchanged.
     */
    private synchronized static String getNotesWithExtras(long taskDbId) {
    	String notes = DBLocalUtils.getTaskNotes(taskDbId);
    	String extras = ExtrasUtil.encodeExtras(DBLocalUtils.getAllTaskReminders(taskDbId), DBLocalUtils.getRepeatData(taskDbId), DBLocalUtils.getTaskColor(taskDbId));
    	String result = notes + (Util.empty(extras) ? "" : "\n" + extras);
    	return result;
    }
    
    /**
     * Queue length for this account, re-read on every pass of the send loop.
     */
    private synchronized static int getActionCacheCount(long accountId) {
    	Cursor cursor = DBHolder.rawQuery(" select count(*) from action_cache where account_id = ? ", new String[] { accountId + "" });
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }
    /**
     * Returns the oldest queued action for the account, or null when there is none. Each local id
     * is resolved to a server id from both task and deleted_task, and account_id holds the
     * lowercased account email.
     */
    private synchronized static SyncActionCacheItem getFirstActionCache(long accountId) {
    	SyncActionCacheItem result = null;
    	Cursor cursor = DBHolder.rawQuery(
    			" select _id,  action_type,  " +
                " (select 1 from task t where t._id = c.task_id) is_in_task_table,  " +
                " (select 1 from deleted_task dt where dt.task_db_id = c.task_id) is_in_deleted_task_table,  " +
                " (select t.server_task_id from task t where t._id = c.task_id) task_id,  " +
                " (select dt.server_task_id from deleted_task dt where dt.task_db_id = c.task_id) deleted_task_id,  " +
                " (select t.server_task_id from task t where t._id = c.parent_id) parent_id,  " +
                " (select dt.server_task_id from deleted_task dt where dt.task_db_id = c.parent_id) deleted_parent_id,  " +
                " (select t.server_task_id from task t where t._id = c.prior_sibling_id) prior_sibling_id,  " +
                " (select dt.server_task_id from deleted_task dt where dt.task_db_id = c.prior_sibling_id) deleted_prior_sibling_id,  " +
                " (select t.server_task_id from task t where t._id = c.dest_parent) dest_parent,  " +
                " (select dt.server_task_id from deleted_task dt where dt.task_db_id = c.dest_parent) deleted_dest_parent,  " +
                " (select lower(a.email) email from account a where a._id = c.account_id) account_id,  " +
                " (select l.server_list_id from list l where l._id = c.list_id) list_id,  " +
                " action_index,  " +
                " (select l.server_list_id from list l where l._id = c.current_list_id) current_list_id,  " +
                " (select l.server_list_id from list l where l._id = c.source_list) source_list,  " +
                " task_date,  " +
                " (select l.server_list_id from list l where l._id = c.dest_list) dest_list,  " +
                " notes,  " +
                " name,  " +
                " c.task_id task_db_id,  " +
                " c.list_id list_db_id,  " +
                " c.parent_id parent_db_id,  " +
                " c.prior_sibling_id prior_sibling_db_id, " +
                " attempts " +
                " from action_cache c " + 
                " where c.account_id = ? " +
                " order by c.cache_order, c._id ", new String[] { accountId + "" });
    	if(cursor.moveToFirst())
    		result = buildActionCacheItem(cursor);
    	cursor.close();
    	return result;
    }
    
    /**
     * taskIsDeleted is true only when the task exists in deleted_task and not in task. A task
     * present in both tables counts as live. Each server id falls back to its deleted_task value
     * when the task value is empty or "null".
     */
    private synchronized static SyncActionCacheItem buildActionCacheItem(Cursor cursor) {
    	SyncActionCacheItem result = new SyncActionCacheItem();
		result.db_id = cursor.getLong(cursor.getColumnIndex("_id"));
		result.action_type = cursor.getInt(cursor.getColumnIndex("action_type"));
		result.account_id = cursor.getString(cursor.getColumnIndex("account_id"));
		result.list_id = cursor.getString(cursor.getColumnIndex("list_id"));
		result.index = cursor.getInt(cursor.getColumnIndex("action_index"));
		result.source_list = cursor.getString(cursor.getColumnIndex("source_list"));
		result.task_date = cursor.getInt(cursor.getColumnIndex("task_date"));
		result.dest_list = cursor.getString(cursor.getColumnIndex("dest_list"));
		result.notes = cursor.getString(cursor.getColumnIndex("notes"));
		result.name = cursor.getString(cursor.getColumnIndex("name"));
		result.task_db_id = cursor.getLong(cursor.getColumnIndex("task_db_id"));
		result.list_db_id = cursor.getLong(cursor.getColumnIndex("list_db_id"));
		result.parent_db_id = cursor.getString(cursor.getColumnIndex("parent_db_id"));
		result.prior_sibling_db_id = cursor.getString(cursor.getColumnIndex("prior_sibling_db_id"));
		result.attempts = cursor.getInt(cursor.getColumnIndex("attempts"));
		
		int isInTaskTable = cursor.getInt(cursor.getColumnIndex("is_in_task_table"));
		int isInDeletedTaskTable = cursor.getInt(cursor.getColumnIndex("is_in_deleted_task_table"));
		
		result.taskIsDeleted = isInDeletedTaskTable == 1 && isInTaskTable != 1;
		
		result.task_id = cursor.getString(cursor.getColumnIndex("task_id"));
		if(Util.empty(nullify(result.task_id))) 
			result.task_id = cursor.getString(cursor.getColumnIndex("deleted_task_id"));
		result.parent_id = cursor.getString(cursor.getColumnIndex("parent_id"));
		if(Util.empty(nullify(result.parent_id))) 
			result.parent_id = cursor.getString(cursor.getColumnIndex("deleted_parent_id"));
		result.prior_sibling_id = cursor.getString(cursor.getColumnIndex("prior_sibling_id"));
		if(Util.empty(nullify(result.prior_sibling_id))) 
			result.prior_sibling_id = cursor.getString(cursor.getColumnIndex("deleted_prior_sibling_id"));
		result.dest_parent = cursor.getString(cursor.getColumnIndex("dest_parent"));
		if(Util.empty(nullify(result.dest_parent))) 
			result.dest_parent = cursor.getString(cursor.getColumnIndex("deleted_dest_parent"));
		return result;
    }
    
    /**
     * Decrements the stored counter and returns the new value, or -1 when the row no longer
     * exists.
     */
    private synchronized static int subtractAttempt(long actionCacheId) {
    	DBHolder.execSQL(" update action_cache set attempts = attempts - 1 " +
                " where _id = ? ", new String[] { actionCacheId + "" }, DBHolder.ACTION_CACHE);
    	
    	return getAttempts(actionCacheId);
    }
    
    private synchronized static int getAttempts(long actionCacheId) {
    	Cursor cursor = DBHolder.rawQuery(" select c.attempts from action_cache c where c._id = ? ", new String[] {
                actionCacheId + ""});
    	cursor.moveToFirst();
    	int attempts = (cursor.isAfterLast() ? -1 : cursor.getInt(0));
    	cursor.close();
    	return attempts;
    }
    
    /**
     * Returns "" when the task does not exist.
     */
    public synchronized static String getTaskServerId(long taskDbId) {
    	Cursor cursor = DBHolder.rawQuery(" select t.server_task_id from task t where t._id = ? ", new String[] { taskDbId + "" });
    	cursor.moveToFirst();
    	String result =  (cursor.isAfterLast() ? "" : cursor.getString(0));
    	cursor.close();
    	return result;
    }
    
    private synchronized static String getListServerId(long listDbId) {
    	Cursor cursor = DBHolder.rawQuery(" select l.server_list_id from list l where l._id = ? ", new String[] { listDbId + "" });
        cursor.moveToFirst();
        String result = (cursor.isAfterLast() ? "" : cursor.getString(0));
        cursor.close();
        return result;
    }
    
    /**
     * Returns "" when the task or its parent has no matching row.
     */
    public synchronized static String getTaskParentServerId(long taskDbId) {
    	Cursor cursor = DBHolder.rawQuery(" select t.server_task_id from task t where t._id in " +
                " (select t.parent_task_id from task t where t._id = ?) ", new String[] { taskDbId + "" });
    	cursor.moveToFirst();
    	String result =  (cursor.isAfterLast() ? "" : cursor.getString(0));
		cursor.close();
		return result;
    }
    
    /**
     * The prior sibling's local id is resolved to its server id through getTaskServerId.
     */
    public synchronized static String getTaskPriorSiblingServerId(long taskDbId) {
    	return getTaskServerId(DBLocalUtils.getPriorSibling(taskDbId));
    }
    
    private static void deleteActionCacheItem(long actionCacheId) {
    	DBHolder.execSQL(" DELETE FROM action_cache " +
                " where _id = ? ", new String[] { actionCacheId + "" }, DBHolder.ACTION_CACHE);
    }
    
    /**
     * Empty strings and "null" in any letter case become null, so values built by concatenating a
     * null with "" read as missing. Example: "NULL" becomes null, and "abc" is returned unchanged.
     */
    protected static String nullify(String item)
    {
    	if(Util.empty(item)) item = null;
    	else if(Util.equalNoCase(item, "null")) item = null;
    	return item;
    }
    
    /**
     * Exports a task with a valid local id when its server id is missing or at most one character
     * long.
     */
    private static void exportTaskIfNeeded(long task, long accountToExport)
    {
        String serverId = nullify(getTaskServerId(task));
        if(task >= 0 && (serverId == null || serverId.length() <= 1)) DBLocalUtils.exportTask(task, DBLocalUtils.getTaskListId(task), accountToExport, true);
    }
    /**
     * The same rule applies to lists.
     */
    private static void exportListIfNeeded(long list, long accountToExport)
    {
        String serverId = nullify(getListServerId(list));
        if(list >= 0 && (serverId == null || serverId.length() <= 1)) DBLocalUtils.exportList(list, accountToExport, true);
    }
    
    /**
     * Records the task's list for the incremental re-fetch. Negative list ids are ignored.
     */
    private static void addChangedListByTask(long taskId)
    {
        long listDbId = DBLocalUtils.getTaskListId(taskId);
        if(listDbId >= 0 && !changedLists.contains(listDbId))
            changedLists.add(listDbId);
    }

	/**
	 * update receives progress text (a list title or "changes"), listSynced is called after each
	 * list's tasks are merged, and displayDialog shows server messages to the user.
	 */
	protected static interface SyncCallback {
		void update(String listTitle);
		void listSynced(long listDbId);
		void displayDialog(String title, String message);
	}
}
