// Stand-in for one user's data in Google's Tasks API v1 (see GoogleServer): task lists and their
// tasks in memory, with ids, parents, sibling order, status, due and completed dates, deleted and
// hidden flags and change times, for the calls that the app's sync makes.
package googlestub;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.google.api.services.tasks.model.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TasksService {
	private static class ListData {
		final TaskList meta = new TaskList();
		/** Every task of the list; siblings keep their order here. */
		final List<Task> tasks = new ArrayList<Task>();
	}

	private final GoogleServer server;
	private final Map<String, ListData> lists = new LinkedHashMap<String, ListData>();

	TasksService(GoogleServer server) {
		this.server = server;
	}

	// ---- what a test or run reads and changes directly, as another client of the account would

	public synchronized String addList(String title) {
		ListData list = new ListData();
		list.meta.setId(UUID.randomUUID().toString());
		list.meta.setTitle(title);
		list.meta.setUpdated(server.now());
		lists.put(list.meta.getId(), list);
		return list.meta.getId();
	}

	public synchronized Task addTask(String listId, String title, String notes, DateTime due) {
		Task task = new Task().setTitle(title).setNotes(notes).setDue(due);
		return insert(list(listId), task, null, null);
	}

	public synchronized List<TaskList> lists() {
		List<TaskList> result = new ArrayList<TaskList>();
		for (ListData list : lists.values())
			result.add(list.meta);
		return result;
	}

	/** The list's tasks that are neither deleted nor hidden, siblings in the order of their positions. */
	public synchronized List<Task> liveTasks(String listId) {
		List<Task> result = new ArrayList<Task>();
		for (Task task : list(listId).tasks)
			if (!isTrue(task.getDeleted()) && !isTrue(task.getHidden()))
				result.add(task);
		return result;
	}

	// ---- the API

	String handle(String method, String[] path, Map<String, String> query, String body) throws IOException {
		if (path.length >= 3 && path[0].equals("users") && path[2].equals("lists"))
			return taskLists(method, path.length > 3 ? path[3] : null, body);
		if (path.length >= 3 && path[0].equals("lists")) {
			ListData list = list(path[1]);
			if (path[2].equals("clear") && method.equals("POST")) {
				for (Task task : list.tasks)
					if ("completed".equals(task.getStatus()) && !isTrue(task.getHidden()))
						touch(list, task.setHidden(true));
				return "";
			}
			if (path.length == 3 && method.equals("GET"))
				return listTasks(list, query);
			if (path.length == 3 && method.equals("POST"))
				return json(insert(list, GoogleServer.JSON.fromString(body, Task.class), query.get("parent"), query.get("previous")));
			Task task = task(list, path[3]);
			if (path.length == 5 && path[4].equals("move")) {
				place(list, task, query.get("parent"), query.get("previous"));
				return json(touch(list, task));
			}
			if (method.equals("GET"))
				return json(task);
			if (method.equals("PUT") || method.equals("PATCH"))
				return json(update(list, task, GoogleServer.JSON.fromString(body, Task.class)));
			if (method.equals("DELETE")) {
				delete(list, task);
				return "";
			}
		}
		throw new GoogleServer.Failure(404, "Not Found");
	}

	private String taskLists(String method, String listId, String body) throws IOException {
		if (listId == null && method.equals("GET")) {
			TaskLists answer = new TaskLists().setItems(lists()).setKind("tasks#taskLists");
			return json(answer);
		}
		if (listId == null && method.equals("POST")) {
			String id = addList(GoogleServer.JSON.fromString(body, TaskList.class).getTitle());
			return json(lists.get(id).meta);
		}
		ListData list = list(listId);
		if (method.equals("GET"))
			return json(list.meta);
		if (method.equals("PUT") || method.equals("PATCH")) {
			list.meta.setTitle(GoogleServer.JSON.fromString(body, TaskList.class).getTitle());
			list.meta.setUpdated(server.now());
			return json(list.meta);
		}
		if (method.equals("DELETE")) {
			lists.remove(listId);
			return "";
		}
		throw new GoogleServer.Failure(404, "Not Found");
	}

	/**
	 * Filters as the API does: completed tasks unless showCompleted is false, deleted and hidden
	 * ones only when asked for, changes at or after updatedMin; pages of maxResults.
	 */
	private String listTasks(ListData list, Map<String, String> query) throws IOException {
		boolean showCompleted = !"false".equals(query.get("showCompleted"));
		boolean showDeleted = "true".equals(query.get("showDeleted"));
		boolean showHidden = "true".equals(query.get("showHidden"));
		long updatedMin = query.containsKey("updatedMin") ? DateTime.parseRfc3339(query.get("updatedMin")).getValue() : Long.MIN_VALUE;
		List<Task> matching = new ArrayList<Task>();
		for (Task task : list.tasks) {
			if (!showCompleted && "completed".equals(task.getStatus()))
				continue;
			if (!showDeleted && isTrue(task.getDeleted()))
				continue;
			if (!showHidden && isTrue(task.getHidden()))
				continue;
			if (task.getUpdated().getValue() < updatedMin)
				continue;
			matching.add(task);
		}
		int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
		int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 20;
		int end = Math.min(matching.size(), start + max);
		Tasks answer = new Tasks().setKind("tasks#tasks").setItems(new ArrayList<Task>(matching.subList(start, end)));
		if (end < matching.size())
			answer.setNextPageToken("" + end);
		return json(answer);
	}

	private Task insert(ListData list, Task task, String parent, String previous) {
		task.setId(UUID.randomUUID().toString());
		task.setKind("tasks#task");
		if (task.getStatus() == null)
			task.setStatus("needsAction");
		task.setDeleted(null);
		task.setHidden(null);
		list.tasks.add(0, task);
		place(list, task, parent, previous);
		return touch(list, task);
	}

	private Task update(ListData list, Task task, Task changes) {
		task.setTitle(changes.getTitle());
		task.setNotes(changes.getNotes());
		task.setDue(changes.getDue());
		task.setStatus(changes.getStatus() == null ? "needsAction" : changes.getStatus());
		if ("completed".equals(task.getStatus()))
			task.setCompleted(changes.getCompleted() != null ? changes.getCompleted() : server.now());
		else
			task.setCompleted(null);
		if (changes.getDeleted() != null)
			task.setDeleted(changes.getDeleted());
		return touch(list, task);
	}

	/** A deleted task takes its subtasks with it. */
	private void delete(ListData list, Task task) {
		touch(list, task.setDeleted(true));
		for (Task child : list.tasks)
			if (task.getId().equals(child.getParent()) && !isTrue(child.getDeleted()))
				delete(list, child);
	}

	/**
	 * Puts the task under parent (top level when null), right after previous, or first among its
	 * siblings without one. Its position lies halfway between its new neighbours', which keep theirs.
	 */
	private void place(ListData list, Task task, String parent, String previous) {
		if (parent != null)
			task(list, parent);
		list.tasks.remove(task);
		task.setParent(parent);
		int index = 0;
		if (previous != null)
			index = list.tasks.indexOf(task(list, previous)) + 1;
		else
			for (int i = 0; i < list.tasks.size(); i++)
				if (sameParent(list.tasks.get(i), parent)) {
					index = i;
					break;
				}
		list.tasks.add(index, task);
		long before = neighbour(list, index, -1, parent, 0), after = neighbour(list, index, 1, parent, Long.MAX_VALUE);
		// Zero-padded, so that positions sort as text.
		task.setPosition(String.format("%020d", before + (after - before) / 2));
	}

	/** The position of the nearest sibling in that direction, or the given end when there is none. */
	private static long neighbour(ListData list, int index, int step, String parent, long end) {
		for (int i = index + step; i >= 0 && i < list.tasks.size(); i += step)
			if (sameParent(list.tasks.get(i), parent))
				return Long.parseLong(list.tasks.get(i).getPosition());
		return end;
	}

	private Task touch(ListData list, Task task) {
		task.setUpdated(server.now());
		list.meta.setUpdated(task.getUpdated());
		return task;
	}

	private ListData list(String id) {
		ListData list = lists.get(id);
		if (list == null)
			throw new GoogleServer.Failure(404, "Not Found");
		return list;
	}

	private static Task task(ListData list, String id) {
		for (Task task : list.tasks)
			if (task.getId().equals(id))
				return task;
		throw new GoogleServer.Failure(404, "Not Found");
	}

	private static boolean sameParent(Task task, String parent) {
		return parent == null ? task.getParent() == null : parent.equals(task.getParent());
	}

	private static boolean isTrue(Boolean value) {
		return value != null && value;
	}

	private static String json(Object value) throws IOException {
		return GoogleServer.JSON.toString(value);
	}
}
