/*
 * Pushes local tasks to a calendar in the account's Google Calendar through the feed-based client.
 * setup must run first. It builds the HTTP stack, then fetches an auth token, then finds or
 * creates the target calendar. Per-account shared preferences hold the calendar id, the session id
 * and a creation counter. doFullReplace then batch-deletes the calendar's events and re-inserts
 * the pushable tasks. Request callbacks read and change the shared authToken and gsessionid
 * fields, so a redirect or a 401 affects all later requests.
 */
package com.galsanor.tasks.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Time;

import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.googleapis.MethodOverride;
import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.galsanor.tasks.Dbg;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;
import com.galsanor.tasks.calendar.model.CalendarClient;
import com.galsanor.tasks.calendar.model.CalendarUrl;
import com.galsanor.tasks.calendar.model.Link;
import com.galsanor.tasks.calendar.model.entry.BatchEntry;
import com.galsanor.tasks.calendar.model.entry.CalendarEntry;
import com.galsanor.tasks.calendar.model.entry.EventEntry;
import com.galsanor.tasks.calendar.model.entry.SettingsEntry;
import com.galsanor.tasks.calendar.model.feed.BatchFeed;
import com.galsanor.tasks.calendar.model.feed.CalendarFeed;
import com.galsanor.tasks.calendar.model.feed.EventFeed;
import com.galsanor.tasks.calendar.model.feed.SettingsFeed;
import com.galsanor.tasks.calendar.model.tag.CategoryTag;
import com.galsanor.tasks.calendar.model.tag.WhenTag;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DBQueries;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CalendarSyncHelper2 {
    
    /**
     * The preferences file name is this prefix plus the account name, so each account keeps its
     * own calendar id, session id and counter.
     */
    private static final String PREFS_NAME_BASE = "GCAL_INFO_";
    private static final String PREF_GCAL_ID = "gcalId";
    private static final String PREF_AUTH_TOKEN = "authToken";
    private static final String PREF_GSESSIONID = "gsessionid";
    
    private Context context;
    private String accountName;
    private Activity callingActivity;
    
    /**
     * This is assigned near the end of setup. The request initializer only uses it when a request
     * is built, which happens after the assignment.
     */
    private CalendarClient client;
    private HttpTransport transport;
    
    /**
     * Stays null until a calendar is matched or created. deleteAllEvents, addAllTasks and
     * calendarExists all check it first.
     */
    private CalendarEntry calendarEntry;
    
    // Auth information
    private String authToken;
    /**
     * Restored from preferences in setup and replaced whenever a 302 reply carries a new value.
     */
    private String gsessionid;

    private static final String AUTH_TOKEN_TYPE = "cl";
    
    public CalendarSyncHelper2 (Context context, String accountName, Activity callingActivity) {
	this.context = context;
	this.accountName = accountName;
	this.callingActivity = callingActivity;
	
    }
    
    /**
     * Every other instance method needs client, which stays null until this runs. Passing true
     * zeroes the creation counter before the calendar lookup, so a new calendar can be created
     * again.
     */
    public void setup(boolean resetCreationCount) {
	if(!UserPrefs.isInitialized()) {
	    UserPrefs.init(context);
	}
	transport = AndroidHttp.newCompatibleTransport();
	Logger.getLogger("com.google.api.client").setLevel(
		Level.OFF);
	if (resetCreationCount) {
	    resetCreationCount();
	}
	gsessionid = getPrefs().getString(PREF_GSESSIONID, null);
	final MethodOverride override = new MethodOverride();

	final HttpExecuteInterceptor httpExecuteInterceptor = new HttpExecuteInterceptor() {

		public void intercept(HttpRequest request) throws IOException {
			GoogleHeaders headers = (GoogleHeaders) request.headers;
			headers.setGoogleLogin(authToken);
			// This may be null before any redirect has supplied a session id.
			request.url.set("gsessionid", gsessionid);
			// This interceptor is the one attached to the request, so MethodOverride's rewriting
			// is invoked here explicitly.
			override.intercept(request);
		}
	};

	final HttpUnsuccessfulResponseHandler httpUnsuccessfulResponseHandler = new HttpUnsuccessfulResponseHandler() {

	        public boolean handleResponse(HttpRequest request,
			        HttpResponse response, boolean retrySupported) {
			boolean responseRetry = false;
			// A 302 stores the session id from the Location header and asks for a retry. A 401
			// drops the token and does not retry. Any other status returns false.
			switch (response.statusCode) {
			case 302: {
				GoogleUrl url = new GoogleUrl(
						response.headers.location);
				gsessionid = (String) url.getFirst("gsessionid");
				SharedPreferences.Editor editor = getPrefs().edit();
				editor.putString(PREF_GSESSIONID, gsessionid);
				editor.commit();
				responseRetry = true;
				break;
			}
			case 401:
				// Invalidating the token in the account manager stops the next getAuthToken call
				// from handing back the same rejected token.
				new GoogleAccountManager(context).invalidateAuthToken(authToken);
				authToken = null;
				SharedPreferences.Editor tokenEditor = getPrefs().edit();
				tokenEditor.remove(PREF_AUTH_TOKEN);
				tokenEditor.commit();
				break;
			}
			return responseRetry;
		}
	};

	HttpRequestInitializer httpRequestInitializer = new HttpRequestInitializer() {

		public void initialize(HttpRequest request) {
			GoogleHeaders headers = new GoogleHeaders();
			headers.setApplicationName("GalsaNor-GTO/" + Util.getVersionName(context));
			headers.gdataVersion = "2";
			request.headers = headers;
			// The response parser is set per request; client was assigned in setup before any
			// request could be built.
			client.initializeParser(request);

			request.interceptor = httpExecuteInterceptor;
			request.unsuccessfulResponseHandler = httpUnsuccessfulResponseHandler;
		}
	};
	HttpRequestFactory httpRequestFactory = transport
			.createRequestFactory(httpRequestInitializer);
	client = new CalendarClient(httpRequestFactory);
	gotAccount();
	checkForCalendar();
    }
    
    /**
     * If the delete did not fully succeed, tasks are added only when safe mode is off. This keeps
     * new copies from being added beside events that may remain.
     */
    public void doFullReplace() {
	if(calendarExists()) {
	    // delete all events from the calendar
	    if(this.deleteAllEvents()) {
		this.addAllTasks();	    
	    }   
	    else {
		if(!UserPrefs.getGCalSafeMode()) {
		    this.addAllTasks();
		    Dbg.log(getClass().getName(), "Calendar delete may have failed, add finished.");
		}
		else {
		    Dbg.log(getClass().getName(), "Calendar delete may have failed, add not attempted (safe mode enabled).");
		}
	    }
	}
    }
    
    private SharedPreferences getPrefs() {
	return context.getSharedPreferences(PREFS_NAME_BASE+accountName, 0);
    }
    
    private void resetCreationCount() {
	getPrefs().edit().putInt("creationCount", 0).commit();
    }

    private void incrementCreationCount() {
	int initCount = getCreationCount();
	// Reads the stored count and writes it back plus one; zero is the default when nothing is
	// stored.
	getPrefs().edit().putInt("creationCount", ++initCount).commit();
    }

    private int getCreationCount() {
	return getPrefs().getInt("creationCount", 0);
    }
    
    /**
     * First collects every calendar by following next links. It then looks for the stored id,
     * renaming that calendar if its title differs from the preference. Next it looks for a title
     * match and stores that calendar's id. If neither matches, it creates a new calendar.
     */
    private void checkForCalendar() {
	ArrayList<CalendarEntry> calendars = new ArrayList<CalendarEntry>();
	try {
	    int errCount = 0;
	    final int MAX_ERRORS = 3;

	    CalendarUrl url = CalendarUrl.forAllCalendarsFeed();
	    String nextLink;
	    while (true) {
		try {
		    do {
			// After an IOException, url still points to the failed page, so the retry resumes
			// there and keeps earlier pages. Errors are counted over the whole walk, not per page,
			// and the third one is rethrown to the outer catch.
			CalendarFeed feed = client.executeGetCalendarFeed(url);
			if (feed.calendars != null) {
			    calendars.addAll(feed.calendars);
			}
			nextLink = feed.getNextLink();
			if (nextLink != null) {
			    url = new CalendarUrl(nextLink);
			}
		    } while (nextLink != null);
		    break;
		} catch (IOException e) {
		    errCount++;
		    Dbg.log(getClass().getName(), "Calendar time out "+errCount);
		    if(errCount >= MAX_ERRORS) {
			throw e;
		    }
		}
	    }
	    boolean newCalFound = false;
	    // This sentinel default tells apart a missing stored id from any stored one.
	    String checkId = "TinjaEmptyNullNothing";
	    String candidateId = getPrefs().getString(PREF_GCAL_ID, checkId);
	    boolean preferenceFound = !Util.equalNoCase(candidateId, checkId);
	    String candidateName = UserPrefs.getGCalName();
	    if (preferenceFound) {
		for (CalendarEntry anEntry : calendars) {
		    // Ids are compared without regard to case, and the first match wins.
		    if (Util.equalNoCase(anEntry.id, candidateId)) {
			newCalFound = true;
			calendarEntry = anEntry;
			if (!Util.equal(anEntry.title,
				UserPrefs.getGCalName())) {
			    renameCalendar();
			}
			break;
		    }
		}
	    }
	    if (!newCalFound) {
		for (CalendarEntry anEntry : calendars) {
		    // Titles are also compared without regard to case; the first calendar titled like the
		    // preference is adopted.
		    if (Util.equalNoCase(anEntry.title, candidateName)) {
			newCalFound = true;
			calendarEntry = anEntry;
			getPrefs().edit()
				.putString(PREF_GCAL_ID, anEntry.id)
				.commit();
			break;
		    }
		}
	    }
	    if (!newCalFound) {
		// Also reached when the account lists no calendars at all.
		createCalendar();
	    }
	} catch (IOException e) {
	    handleException(e);
	    calendars.clear();
	}
    }
    
    /**
     * On success the new id is stored and the counter is raised. Once the counter reaches 2 after
     * a reset, calendar push is switched off. For example, two setup(false) runs that each create
     * a calendar give a count of 2. On failure calendarEntry is left unchanged.
     */
    private void createCalendar() {
	Dbg.log(getClass().getName(), "Creating new Calendar");
	
	CalendarUrl url = CalendarUrl.forOwnCalendarsFeed();
	CalendarEntry calendar = new CalendarEntry();
	calendar.title = UserPrefs.getGCalName();
	
	calendar.color = new CalendarEntry.ColorEntry();
	calendar.color.value = "#125A12";
	
	calendar.timezone = new CalendarEntry.TimezoneEntry();
	// This makes its own settings request and yields an empty string if that fails.
	calendar.timezone.value = getDefaultTimezone();
	
	try {
	    calendarEntry = client.executeInsertCalendar(calendar, url);
	    String newCalendarId = calendarEntry.id;
	    getPrefs().edit().putString(PREF_GCAL_ID, newCalendarId).commit();
	    incrementCreationCount();
	    if(getCreationCount() >= 2) {
		// scrap it, we're getting duplicate calendars!
		Dbg.log(getClass().getName(), "Exceeded max creation count, turning off calendar push preference.");
		UserPrefs.setPushGCal(false);
	    }
	} catch (IOException e) {
	    handleException(e);
	}	
    }
    
    private void renameCalendar() {
	if(calendarEntry != null) {
	    Dbg.log(getClass().getName(), "Renaming calendar to "+UserPrefs.getGCalName());
	    // The copy keeps the old title so the patch can be computed against it.
	    CalendarEntry original = calendarEntry.clone();
	    calendarEntry.title = UserPrefs.getGCalName();
	    try {
		calendarEntry = client.executePatchCalendarRelativeToOriginal(calendarEntry, original);	
	    } catch (IOException e) {
		handleException(e);
	    }
	}
    }
    
    /**
     * For HTTP errors the response is released, and a 401 or 403 calls gotAccount again.
     * gotAccount only requests a token while authToken is null, so after a 401 has cleared it a
     * fresh one is fetched. A 403 with a token still held requests nothing.
     */
    private void handleException(Exception e) {
	Dbg.log(getClass().getName(), e);
	e.printStackTrace();
	if (e instanceof HttpResponseException) {
		HttpResponse response = ((HttpResponseException) e).response;
		int statusCode = response.statusCode;
		try {
			response.ignore();
		} catch (IOException e1) {
		    e1.printStackTrace();
		}
		if (statusCode == 401 || statusCode == 403) {
			gotAccount();
		}
	}
    }
    

	/**
	 * Look up the configured account and request an auth token for it
	 * if none is held yet.
	 */
	private void gotAccount() {
	    GoogleAccountManager accountManager = new GoogleAccountManager(context);
	    Account account = accountManager.getAccountByName(accountName);
	    if (account != null && authToken == null) {
		    AccountManagerFuture<Bundle> accFut;
		    // With an activity, the account manager can use it to prompt the user. Without one,
		    // the call is made with notifyAuthFailure false. getResult then blocks until the
		    // request completes.
		    if (callingActivity != null) {
			    accFut = accountManager.manager.getAuthToken(
					    account, AUTH_TOKEN_TYPE, null, callingActivity,
					    null, null);
		    } else {
			    accFut = accountManager.manager.getAuthToken(
					    account, AUTH_TOKEN_TYPE, false, null, null);
		    }
		    try {
			    Bundle authTokenBundle = accFut.getResult();
			    // If the bundle has no token, authToken stays null and later requests carry no
			    // login.
			    if (authTokenBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
				    authToken = authTokenBundle
						    .getString(AccountManager.KEY_AUTHTOKEN);
			    }
		    } catch (Exception e) {
			    handleException(e);
		    }
	    }
	}
	
	  /**
	   * Fetches up to maxResults events (1 in safe mode, else 25), batch-deletes that page, and
	   * refetches from the same URL. It returns true only when the last fetch shows no events. It
	   * returns false when there is no calendar or the first fetch fails, because feed is then
	   * still null.
	   */
	  public boolean deleteAllEvents() {
	    if (calendarEntry == null) {
		return false;
	    }
	    boolean allDeleted = false;
	    CalendarUrl getUrl = null;
	    int maxResults = (UserPrefs.getGCalSafeMode() ? 1 : 25);
	    int lastResults = 0;
	    String lastFirstId = null;
	    boolean isStuck = false;
	    EventFeed feed = null;
	    try {
	    	String existingServerCalendarUrl = Link.find(calendarEntry.links, "http://schemas.google.com/gCal/2005#eventFeed");
		getUrl = new CalendarUrl(existingServerCalendarUrl);
		getUrl.maxResults = maxResults;
		feed = client.executeGetEventFeed(getUrl);
	    } catch (IOException e1) {
	    } 
	    while (feed != null && feed.events != null
		    && !feed.events.isEmpty() && !isStuck) {
		// a partial page of the same size as last time, or a full page that starts with the same
		// event, means the deletes aren't taking effect
		if (feed.events.size() == lastResults && (lastResults < maxResults || Util.equal(feed.events.get(0).id, lastFirstId))) {
		    isStuck = true;
		}
		lastResults = feed.events.size();
		lastFirstId = feed.events.get(0).id;
		String batchUrl = feed.getBatchLink();
		CalendarUrl url = new CalendarUrl(batchUrl);
		BatchFeed batchFeed = new BatchFeed();
		for (EventEntry entry : feed.events) {
		    BatchEntry batch = new BatchEntry();
		    batch.etag = entry.etag;
		    // The batch id ties each result in the batch reply to its event.
		    batch.batchId = "delete_task_" + entry.id;
		    batch.id = entry.id;
		    batch.operation = new BatchEntry.OperationElement();
		    batch.operation.type = "delete";
		    batchFeed.entries.add(batch);
		}
		try {
		    client.executePostBatchFeed(batchFeed, url);
		} catch (IOException e) {
		    this.handleException(e);
		}
		try {
			// If this refetch fails, feed keeps the old page. The next pass then sees the same
			// size and first id, which trips the stuck check.
			feed = client.executeGetEventFeed(getUrl);
		} catch (IOException e) {
		}		
	    }
	    if(feed != null) {
		// A final feed with null or empty events counts as fully deleted.
		allDeleted = (feed.events == null || feed.events.isEmpty());
	    }
	    return allDeleted;
	}
	
	/**
	 * The event feed is fetched only to learn its batch link. Tasks from the push query are then
	 * posted as inserts, 10 per batch.
	 */
	public void addAllTasks() {
	    if (calendarEntry == null) {
		return ;
	    }
	    EventFeed feed = null;
	    try {
		String existingServerCalendarUrl = Link.find(calendarEntry.links, "http://schemas.google.com/gCal/2005#eventFeed");
		CalendarUrl url = new CalendarUrl(existingServerCalendarUrl);
		feed = client.executeGetEventFeed(url);
	    } catch (IOException e1) {
	    } 
	    if(feed != null) {
		String batchUrl = feed.getBatchLink();
		CalendarUrl url = new CalendarUrl(batchUrl);
		BatchFeed batchFeed = new BatchFeed();
		int maxResults = 10;
		
    		Cursor myCursor = DBQueries.getTasksForCalendarPushQuery();
    		while (myCursor.moveToNext()){
    			long taskId = myCursor.getLong(myCursor.getColumnIndex("_id"));
    			String taskName = myCursor.getString(myCursor.getColumnIndex("name"));
    			String taskNotes = myCursor.getString(myCursor.getColumnIndex("notes"));
    			int taskJulian = myCursor.getInt(myCursor.getColumnIndex("task_date"));
    			int taskReminderHour = myCursor.getInt(myCursor.getColumnIndex("reminder_hour"));
    			int taskReminderMinute = myCursor.getInt(myCursor.getColumnIndex("reminder_minute"));
    			
    			BatchEntry batch = new BatchEntry();
    			batch.batchId = "insert_task_" + taskId;
    			batch.operation = new BatchEntry.OperationElement();
    			batch.operation.type = "insert";
    			batch.title = taskName;
    			batch.content = taskNotes;
    			batch.category = CategoryTag.newKind("event");
    			
    			// The task date is a Julian day taken in UTC. A negative reminder hour or minute
    			// makes the event all-day, with no time of day set.
    			Time time = new Time(Time.TIMEZONE_UTC);
    			time.setJulianDay(taskJulian);
    			boolean allDay = false;
    			if(taskReminderHour<0 || taskReminderMinute<0) {
    				allDay = true;    				
    			}
    			else {
    				time.hour = taskReminderHour;
    				time.minute = taskReminderMinute;
    			}
    			// recompute the derived fields after changing the time
    			time.normalize(false);
    			// With allDay true the result holds only the date; otherwise it holds a date and
    			// time.
    			String eventTimeString = time.format3339(allDay);
    			batch.when = new WhenTag(eventTimeString);

    			batchFeed.entries.add(batch);
    			// A failed post leaves the entries in place. Each later task then adds to the
    			// batch and tries the whole batch again.
    			if(batchFeed.entries.size() >= maxResults) {
    				try {
					client.executePostBatchFeed(batchFeed, url);
					batchFeed.entries.clear();
				} catch (IOException e) {
				    this.handleException(e);
				}
    			}
    		}	
    		myCursor.close();
    		// Posts the remainder. For example, 23 tasks with no failures post at 10 and at 20,
    		// then the last 3 here.
    		if(batchFeed.entries.size()>0) {
			try {
				client.executePostBatchFeed(batchFeed, url);
				batchFeed.entries.clear();
			} catch (IOException e) {
			    this.handleException(e);
			}
    		}
		
	    }

	}

	public boolean calendarExists() {
	    return calendarEntry != null;
	}

	/**
	 * Returns true when any account from the local database has a stored calendar id. An exception
	 * ends the scan and returns the result found so far.
	 */
	public static boolean hasPushOccurred(Context context) {
	    boolean foundOne = false;
		try {
			ArrayList<String> accountEmails = DBLocalUtils
					.getAllAccountEmails();
			for(String anAccount : accountEmails) {
				SharedPreferences tmpPrefs = context.getSharedPreferences(PREFS_NAME_BASE+anAccount, 0);
				String checkId = "TinjaEmptyNullNothing";
				String candidateId = tmpPrefs.getString(PREF_GCAL_ID, checkId);
				boolean temp = !Util.equalNoCase(candidateId, checkId);
				if(temp) {
					foundOne = true;
				}
			}
		} catch (Exception e) {
		}
	    return foundOne;
	}

	private String getDefaultTimezone() {
	    String defTz = "";
	    try {
		CalendarUrl url = new CalendarUrl("https://www.google.com/calendar/feeds/default/settings");
		SettingsFeed settingsFeed = client.executeGetSettingsFeed(url);
		
		// The last setting whose id matches the timezone setting wins. If none matches, the empty
		// string is returned.
		for(SettingsEntry setting : settingsFeed.settings) {
		    if(Util.equalNoCase(setting.id, "http://www.google.com/calendar/feeds/default/settings/timezone")) {
			defTz = setting.settingsProperty.value;
		    }
		}
	    }
	    catch (Exception e) {} // if there's a problem, we'll just use blank
	    return defTz;
	}
}
