// Stand-in for one user's data in Google's Calendar API v3 (see GoogleServer): calendars and
// their events in memory, with private extended properties, for the calls of the app's calendar
// push, including the batch endpoint that carries event inserts, updates and deletes.
package googlestub;

import com.google.api.services.calendar.model.Calendar;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;
import com.google.api.services.calendar.model.Setting;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CalendarService {
	static final String BOUNDARY = "batch_stub_boundary";

	private final GoogleServer server;
	private final Map<String, Calendar> calendars = new LinkedHashMap<String, Calendar>();
	private final Map<String, Map<String, Event>> events = new LinkedHashMap<String, Map<String, Event>>();
	private final Map<String, String> settings = new LinkedHashMap<String, String>();

	CalendarService(GoogleServer server) {
		this.server = server;
	}

	/** One of the user's settings, such as "timezone", as the user sets it. */
	public synchronized void setSetting(String id, String value) {
		settings.put(id, value);
	}

	/** A calendar that the user makes, as the calendar's web page makes one. */
	public synchronized String addCalendar(String summary) {
		Calendar calendar = new Calendar().setSummary(summary).setId(UUID.randomUUID() + "@group.calendar.stub");
		calendars.put(calendar.getId(), calendar);
		events.put(calendar.getId(), new LinkedHashMap<String, Event>());
		return calendar.getId();
	}

	public synchronized List<Calendar> calendars() {
		return new ArrayList<Calendar>(calendars.values());
	}

	public synchronized List<Event> events(String calendarId) {
		return new ArrayList<Event>(eventsOf(calendarId).values());
	}

	String handle(String method, String[] path, Map<String, String> query, String body) throws IOException {
		for (int i = 0; i < path.length; i++)
			path[i] = URLDecoder.decode(path[i], "UTF-8");
		if (path.length == 3 && path[0].equals("users") && path[2].equals("calendarList"))
			return calendarList(query);
		if (path.length == 4 && path[0].equals("users") && path[2].equals("settings")) {
			if (!settings.containsKey(path[3]))
				throw new GoogleServer.Failure(404, "Not Found");
			return json(new Setting().setKind("calendar#setting").setId(path[3]).setValue(settings.get(path[3])));
		}
		if (path.length == 1 && path[0].equals("calendars") && method.equals("POST")) {
			Calendar calendar = GoogleServer.JSON.fromString(body, Calendar.class);
			String id = addCalendar(calendar.getSummary());
			calendars.put(id, calendar.setId(id));
			return json(calendar);
		}
		if (path.length >= 2 && path[0].equals("calendars")) {
			Calendar calendar = calendar(path[1]);
			if (path.length == 2 && method.equals("GET"))
				return json(calendar);
			if (path.length == 2 && method.equals("PUT")) {
				// Only the summary of a PUT is kept here; the real Calendar API's update also
				// takes the calendar's other writable fields, such as description and timeZone.
				calendar.setSummary(GoogleServer.JSON.fromString(body, Calendar.class).getSummary());
				return json(calendar);
			}
			if (path.length >= 3 && path[2].equals("events"))
				return events(method, calendar.getId(), path.length > 3 ? path[3] : null, query, body);
		}
		throw new GoogleServer.Failure(404, "Not Found");
	}

	private String calendarList(Map<String, String> query) throws IOException {
		List<CalendarListEntry> entries = new ArrayList<CalendarListEntry>();
		// Entries carry only id and summary, and a user has no calendars until one is added; in
		// the real API the list holds the user's primary calendar and entries carry more fields,
		// such as accessRole.
		for (Calendar calendar : calendars.values())
			entries.add(new CalendarListEntry().setId(calendar.getId()).setSummary(calendar.getSummary()));
		return json(page(entries, query, new CalendarList()));
	}

	private String events(String method, String calendarId, String eventId, Map<String, String> query, String body) throws IOException {
		Map<String, Event> all = eventsOf(calendarId);
		if (eventId == null && method.equals("GET"))
			return json(page(new ArrayList<Event>(all.values()), query, new Events()));
		if (eventId == null && method.equals("POST")) {
			Event event = GoogleServer.JSON.fromString(body, Event.class);
			event.setId(UUID.randomUUID().toString().replace("-", ""));
			event.setUpdated(server.now());
			all.put(event.getId(), event);
			return json(event);
		}
		if (!all.containsKey(eventId))
			throw new GoogleServer.Failure(404, "Not Found");
		if (method.equals("PUT")) {
			Event event = GoogleServer.JSON.fromString(body, Event.class);
			event.setId(eventId);
			event.setUpdated(server.now());
			all.put(eventId, event);
			return json(event);
		}
		if (method.equals("DELETE")) {
			all.remove(eventId);
			return "";
		}
		return json(all.get(eventId));
	}

	/** Pages of maxResults, with the offset of the next page as its token. */
	@SuppressWarnings("unchecked")
	private static <T> Object page(List<T> items, Map<String, String> query, com.google.api.client.json.GenericJson answer) {
		int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
		int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 250;
		int end = Math.min(items.size(), start + max);
		answer.set("items", new ArrayList<T>(items.subList(start, end)));
		if (end < items.size())
			answer.set("nextPageToken", "" + end);
		return answer;
	}

	/**
	 * A multipart/mixed batch: each part is an HTTP request of its own, with its own
	 * authorization, answered in a part of the reply in the same order.
	 */
	static String batch(GoogleServer server, String contentType, String body) throws IOException {
		String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
		StringBuilder reply = new StringBuilder();
		int index = 0;
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int request = part.indexOf("\r\n\r\n");
			if (request < 0)
				continue;
			String http = part.substring(request + 4);
			int headerEnd = http.indexOf("\r\n\r\n");
			String[] requestLine = http.substring(0, http.indexOf("\r\n")).split(" ");
			String authorization = null;
			for (String header : http.substring(0, Math.max(headerEnd, 0)).split("\r\n"))
				if (header.toLowerCase().startsWith("authorization:"))
					authorization = header.substring("authorization:".length()).trim();
			String partBody = headerEnd < 0 ? "" : http.substring(headerEnd + 4).replaceFirst("\r\n$", "");
			String url = requestLine[1].replaceFirst("^https?://[^/]+", "");
			int q = url.indexOf('?');
			int status = 200;
			String answer;
			try {
				answer = server.route(requestLine[0], q < 0 ? url : url.substring(0, q), GoogleServer.query(q < 0 ? null : url.substring(q + 1)), authorization, null, partBody);
				if (answer.isEmpty())
					status = 204;
			} catch (GoogleServer.Failure f) {
				status = f.status;
				answer = "{\"error\":{\"code\":" + f.status + ",\"message\":\"" + f.getMessage() + "\"}}";
			}
			// Replies are numbered from 1 in part order; Google's batch replies instead echo each
			// request part's own Content-ID after "response-".
			reply.append("--").append(BOUNDARY).append("\r\nContent-Type: application/http\r\nContent-ID: <response-").append(++index).append(">\r\n\r\n")
					.append("HTTP/1.1 ").append(status).append(status == 204 ? " No Content" : status == 200 ? " OK" : " Error").append("\r\n");
			if (status == 204)
				reply.append("\r\n");
			else
				reply.append("Content-Type: application/json; charset=UTF-8\r\n\r\n").append(answer).append("\r\n");
		}
		return reply.append("--").append(BOUNDARY).append("--\r\n").toString();
	}

	private Calendar calendar(String id) {
		Calendar calendar = calendars.get(id);
		if (calendar == null)
			throw new GoogleServer.Failure(404, "Not Found");
		return calendar;
	}

	private Map<String, Event> eventsOf(String calendarId) {
		calendar(calendarId);
		return events.get(calendarId);
	}

	private static String json(Object value) throws IOException {
		return GoogleServer.JSON.toString(value);
	}
}
