/*
 * Public-field record for one queued sync action: its own row id, action type and attempt count,
 * plus the task, list, parent and sibling ids, both as remote strings and as local database ids.
 */
package com.galsanor.tasks.sync2;

public class SyncActionCacheItem{
	public long db_id;
	public int index;
	public String account_id;
	public int action_type;
	public String source_list;
	public String task_id;
	public String name;
	public String notes;
	public int task_date;
	public String dest_list;
	public String dest_parent;
	public String prior_sibling_id;
	public String list_id;
	public String parent_id;
	public long task_db_id;
	public String parent_db_id;
	public String prior_sibling_db_id;
	public long list_db_id;
	public int attempts;
	public boolean taskIsDeleted = false;
}
