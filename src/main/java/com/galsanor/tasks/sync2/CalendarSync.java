/*
 * Pushes one account's tasks into a dedicated Google Calendar. The constructor resolves the
 * Android account by email and reuses or requests an OAuth token stored in private preferences
 * keyed by account id. It then builds the Calendar client and finds, adopts by name, or creates
 * the target calendar, whose id is also stored per account. fullReplace reconciles that calendar's
 * events with the tasks by updating, deleting and inserting in separate batches. Errors go through
 * handleError, which on HTTP 401 invalidates and clears the stored token; calService stays null
 * whenever no client could be built.
 */
package com.galsanor.tasks.sync2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarRequestInitializer;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.google.api.services.calendar.model.Setting;
import com.galsanor.tasks.Dbg;
import com.galsanor.tasks.R;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DBQueries;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarSync{	

	/**
	 * Preference file holding per-account entries whose keys end in the account id, such as
	 * calAccessToken_5 and gtoCalId_5 for account 5.
	 */
	private static final String PREFERENCES_NAME = "CALENDAR_SYNC";
	private static final String CAL_AUTH_TOKEN_TYPE = "Manage your calendars";
	private static final String API_KEY = "YOUR_API_KEY";
	/**
	 * Key in each event's private extended properties; its value is the task's database id as
	 * decimal text, which links events back to tasks on later syncs.
	 */
	private static final String EVENT_PROP_KEY = "GTO_ID";
	
	/**
	 * Null until init builds the client; calendarExists and therefore fullReplace depend on it.
	 */
	private Calendar calService;
	private long accountId;
	private Context context;
	private String accountName;
	private Activity callingActivity;
	
	/**
	 * Yields null when nothing was stored and an empty string after handleError cleared it;
	 * callers treat both as missing through Util.empty.
	 */
	private String getAccessToken(){
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString("calAccessToken_" + accountId, null);
	}
	
	public void setAccessToken(String token){
		// commit writes synchronously, so the new value is already saved when this returns.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString("calAccessToken_" + accountId, token).commit();
	}
	
	private String getGTOCalendarId(){
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString("gtoCalId_" + accountId, null);
	}
	
	public void setGTOCalendarId(String calId){
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString("gtoCalId_" + accountId, calId).commit();
	}
	
	/**
	 * Construction does all setup through init, which blocks on AccountManagerFuture.getResult and
	 * on network calls to the Calendar API.
	 */
	public CalendarSync(Context c, long accountId, Activity activity){
		this.context = c;
		this.accountId = accountId;
		accountName = DBLocalUtils.getAccountEmail(accountId);
		this.callingActivity = activity;
		init();
	}
	
	private void init(){
		GoogleAccountManager accountManager = new GoogleAccountManager(context);
		Account[] accounts = accountManager.getAccounts();
		Account account = null;
		// Accounts are matched to the stored email ignoring case; if several match, the last one
		// wins.
		for(int i = 0; i < accounts.length; i++){
			if(Util.equalNoCase(accounts[i].name, accountName)){
				account = accounts[i];
			}
		}
		
		// Without a matching account, calService stays null and fullReplace does nothing.
		if(account == null || Util.empty(account.name) || Util.empty(account.type)){
			return;
		}
		
		String calAccessToken = getAccessToken();
		//no stored token yet, so request one from the account manager
		if(Util.empty(calAccessToken)){
			try {
				AccountManagerFuture<Bundle> authFuture = null;
				// With an activity the account manager may show its own consent screen; without
				// one, notifyAuthFailure is false, so no notification is posted and an intent
				// comes back instead.
				if(callingActivity != null){
					authFuture = accountManager.getAccountManager().getAuthToken(account, CAL_AUTH_TOKEN_TYPE, null, callingActivity, null, null);
				}else{
					authFuture = accountManager.getAccountManager().getAuthToken(account, CAL_AUTH_TOKEN_TYPE, false, null, null);
				}
				Bundle bundle = authFuture.getResult();
				if (bundle != null && bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
					calAccessToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					setAccessToken(calAccessToken);
				} else if (bundle != null && bundle.containsKey(AccountManager.KEY_INTENT) && callingActivity != null) {
					Intent launch_intent = (Intent)bundle.getParcelable(AccountManager.KEY_INTENT);
					// startActivityForResult reports an immediate cancel when the intent carries
					// FLAG_ACTIVITY_NEW_TASK, so that flag is cleared first.
					launch_intent.setFlags(launch_intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
					callingActivity.startActivityForResult(launch_intent, R.id.calsync_request_code);
				}
			} catch (AuthenticatorException e) {
				handleError(e);
				return;
			} catch (OperationCanceledException e) {
				handleError(e);
				return;
			} catch (IOException e) {
				// An IOException with no message whose top stack frame is in AccountManager is
				// only logged as a temporary network problem; any other IOException goes to
				// handleError. Either way the token stays empty and no client is built.
				if( !Util.empty(e.getMessage()) ||
						!Util.equalNoCase(e.getStackTrace()[0].getClassName(), "android.accounts.AccountManager")){ 
					handleError(e);
					return;
				}else{
					Dbg.log("CalendarSync.init - Temporary AccountManager network problem.", e);
				}
			}	
		}
		
		if(!Util.empty(calAccessToken)){
			try{
				GoogleCredential credential = new GoogleCredential();
				credential  = credential.setAccessToken(calAccessToken);
				HttpTransport httpTransport = null;
				httpTransport = AndroidHttp.newCompatibleTransport();
				JsonFactory jsonFactory;
				// Uses AndroidJsonFactory on Honeycomb and later, and Jackson on older releases.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					jsonFactory = new AndroidJsonFactory();
				}else{
					jsonFactory = new JacksonFactory();
				}
				// The initializer adds the API key to every request, and the root URL comes from
				// ServerSync.
				calService = new Calendar.Builder(httpTransport, jsonFactory, credential)
					.setRootUrl(ServerSync.serverUrl(ServerSync.GOOGLE_API_URL))
					.setApplicationName("ExampleSoft-GTO/" + Util.getVersionName(context))
					.setCalendarRequestInitializer(new CalendarRequestInitializer(API_KEY))
					.build();
				
				findCalendar();
			}catch(Exception e){
				handleError(e);
			}
		}
	}
	
	/**
	 * Pages through the user's calendar list, including hidden calendars, up to 1000 per page. A
	 * calendar with the stored id wins: finding it stops paging and, if its summary differs from
	 * the configured name, triggers a rename. Otherwise the first calendar whose summary equals
	 * the name is adopted after all pages are read; if neither exists, a new calendar is created.
	 */
	private void findCalendar(){
		try{
			String gtoCalId = getGTOCalendarId();
			String gtoCalName = UserPrefs.getGCalName();
			boolean gtoCalExists = false;
			String namedCalId = null;
			CalendarList listExecute = null;
			do{
				Calendar.CalendarList.List listQuery = calService.calendarList().list();
				listQuery.setMaxResults(1000);
				listQuery.setShowHidden(true);
				// The first request sends a null token; each later one sends the next-page token
				// from the previous response.
				listQuery.setPageToken(listExecute != null ? listExecute.getNextPageToken() : null);
				listExecute = listQuery.execute();
				
				List<CalendarListEntry> listResult = listExecute.getItems();
				if(listResult != null){
					for( CalendarListEntry entry : listResult){
						//if the cal id exists for this user, it takes precedence
						if( Util.equalNoCase(entry.getId(), gtoCalId) &&
								!Util.empty(gtoCalId)){
							gtoCalExists = true;
							//but, we should also try to adjust the name if the user has changed it
							if(!Util.equalNoCase(entry.getSummary(), gtoCalName)){
								renameCalendar();
							}
							break;
						//or maybe the id is not listed, but a calendar was manually created with our name, so use it
						}else if( namedCalId == null && Util.equalNoCase(entry.getSummary(), gtoCalName) ){
							namedCalId = entry.getId();
						}
					}
				}
			}while(!gtoCalExists && listExecute != null && listExecute.getNextPageToken() != null);
			if(!gtoCalExists && namedCalId != null){
				gtoCalExists = true;
				setGTOCalendarId(namedCalId);
			}
			
			//if it wasn't found, create it
			if(!gtoCalExists){
				createCalendar();
			}
		}catch(Exception e){
			handleError(e);
		}
	}

	/**
	 * Creates a calendar named from the user preference, using the time zone from the user's
	 * Calendar settings, and stores its server-assigned id so later syncs find it by id.
	 */
	private void createCalendar(){
		Dbg.log(getClass().getName(), "Creating new Calendar");
		try{
			com.google.api.services.calendar.model.Calendar gtoCalendar = new com.google.api.services.calendar.model.Calendar();
			gtoCalendar.setSummary(UserPrefs.getGCalName());
			gtoCalendar.setDescription("Created automatically by GTO on Android. This calendar is cleared and refreshed after every GTO sync. See GTO Settings > Server Sync > Calendar Push.");
			gtoCalendar.setTimeZone(getDefaultTimezone());
			com.google.api.services.calendar.model.Calendar createdCalendar = calService.calendars().insert(gtoCalendar).execute();			
			setGTOCalendarId(createdCalendar.getId());
		}catch(Exception e){
			handleError(e);
		}
	}
	
	/**
	 * Fetches the calendar by its stored id, replaces only the summary, and writes it back.
	 */
	private void renameCalendar(){
		try{
			com.google.api.services.calendar.model.Calendar calendar = calService.calendars().get(getGTOCalendarId()).execute();
			calendar.setSummary(UserPrefs.getGCalName());
			calService.calendars().update(calendar.getId(), calendar).execute();
		}catch(Exception e){
			handleError(e);
		}
	}
	
	/**
	 * Reconciles the calendar's events with the tasks from getTasksForCalendarPushQuery. Every
	 * task starts in toInsert; an event whose stored id matches one removes it and is queued for
	 * update only when equals finds a difference. Events naming no current task, and events
	 * without the property, are deleted, and the tasks left over are inserted. Example: with tasks
	 * 1 and 2 and events for 1 (unchanged), for 3, and one untagged, nothing is sent for task 1,
	 * two events are deleted and task 2 is inserted.
	 */
	private void updateAllEvents(){
		try{
			//load all relevant tasks
			HashMap<Long, TaskData> toInsert = new HashMap<Long, TaskData>();
			Cursor cursor = DBQueries.getTasksForCalendarPushQuery(accountId);
			while(cursor.moveToNext()){
				TaskData td = new TaskData();
				td.dbId = cursor.getLong(cursor.getColumnIndex("_id"));
				td.name = cursor.getString(cursor.getColumnIndex("name"));
				td.notes = cursor.getString(cursor.getColumnIndex("notes"));
				// task_date holds a Julian day; a negative reminder hour or minute marks an
				// all-day task, as TaskData.allDay tests.
				td.dueJulian = cursor.getInt(cursor.getColumnIndex("task_date"));
				td.dueHour = cursor.getInt(cursor.getColumnIndex("reminder_hour"));
				td.dueMinute = cursor.getInt(cursor.getColumnIndex("reminder_minute"));
				
				toInsert.put(td.dbId, td);
			}
			cursor.close();
			
			//load all the present events that must be updated or deleted
			ArrayList<Event> toUpdate = new ArrayList<Event>();
			ArrayList<String> toDelete = new ArrayList<String>();
			Events eventsExecute = null;
			do{
				Calendar.Events.List eventsQuery = calService.events().list(getGTOCalendarId());
				eventsQuery.setMaxResults(1000);
				eventsQuery.setPageToken(eventsExecute != null ? eventsExecute.getNextPageToken() : null);
				eventsExecute = eventsQuery.execute();
				
				List<Event> eventResult = eventsExecute.getItems();
				if(eventResult != null){
					for(Event event : eventResult){
						
						Event.ExtendedProperties props = event.getExtendedProperties();
						
						long taskId;
						if( props != null && 
								props.getPrivate() != null &&
								props.getPrivate().containsKey(EVENT_PROP_KEY)){
							// A value that is not a number makes parseLong throw, which ends the
							// whole method through the outer catch.
							taskId = Long.parseLong(props.getPrivate().get(EVENT_PROP_KEY));
						}else{
							taskId = -1;
						}
						
						//if this has the gto id and matches an existing task, it is updated when changed;
						//if the task no longer exists, the event is deleted
						
						if(taskId >= 0){
							if(toInsert.containsKey(taskId)){
								TaskData td = toInsert.get(taskId);
								// Removing the entry leaves only unlinked tasks in toInsert; a
								// second event carrying the same id then finds no entry and is
								// deleted.
								toInsert.remove(taskId);
								if(!equals(td, event)){
									toUpdate.add( copy(td, event) );
								}
							}else{
								toDelete.add(event.getId());
							}
						}else{
							//events not linked to a gto task are deleted
							toDelete.add( event.getId() );
						}
					}
				}
			}while(eventsExecute != null && eventsExecute.getNextPageToken() != null);
			
			// Updates, deletes and inserts run as three batches in that order; per-item failures
			// are only logged by the callbacks, so one failed item does not stop the rest of its
			// batch.
			BatchRequest batch = calService.batch();
			JsonBatchCallback<Event> callback = new JsonBatchCallback<Event>() {
	            @Override
	            public void onSuccess(Event t, HttpHeaders responseHeaders) throws IOException {
	            }
	
	            @Override
	            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
	            	Dbg.log("CalendarSync.updateAllEvents.Update", new Exception(e.getMessage()));
	            }
	        };
			for(Event event : toUpdate){
				calService.events().update(getGTOCalendarId(), event.getId(), event).queue(batch, callback);
			}
			// BatchRequest.execute rejects an empty batch, so it runs only when something was
			// queued.
			if(batch.size() > 0){
				batch.execute();
			}

			batch = calService.batch();
			JsonBatchCallback<Void> callback1 = new JsonBatchCallback<Void>() {
	            @Override
	            public void onSuccess(Void t, HttpHeaders responseHeaders) throws IOException {
	            }
	
	            @Override
	            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
	            	Dbg.log("CalendarSync.updateAllEvents.Delete", new Exception(e.getMessage()));
	            }
	        };
			for(String eventId : toDelete){
				calService.events().delete(getGTOCalendarId(), eventId).queue(batch, callback1);
			}
			if(batch.size() > 0){
				batch.execute();
			}
			
			batch = calService.batch();
			callback = new JsonBatchCallback<Event>() {
	            @Override
	            public void onSuccess(Event t, HttpHeaders responseHeaders) throws IOException {
	            }
	
	            @Override
	            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
	            	Dbg.log("CalendarSync.updateAllEvents.Insert", new Exception(e.getMessage()));
	            }
	        };
			// Inserted events get their ids from the server; the task id travels in the extended
			// property that copy sets.
			for(TaskData task : toInsert.values()){
				Event event = copy(task, new Event());
				calService.events().insert(getGTOCalendarId(), event).queue(batch, callback);
			}
			if(batch.size() > 0){
				batch.execute();	
			}
		}catch(Exception e){
			handleError(e);
		}
	}
	
	/**
	 * Does nothing unless init built the client.
	 */
	public void fullReplace(){
		if(calendarExists()){
			updateAllEvents();
		}
	}
	
	/**
	 * Returns an empty string when the settings request fails, after logging the error.
	 */
	private String getDefaultTimezone(){
		String value = "";
		try{
			Setting s = calService.settings().get("timezone").execute();
			value = s.getValue();
		}catch (Exception e){
			Dbg.log("CalendarSync.getDefaultTimezone", e);
		}
		return value;
	}
	
	/**
	 * True when any account has a non-empty stored token; a token cleared after a 401 counts as no
	 * push, and any exception is logged and yields false.
	 */
	public static boolean hasPushOccurred(Context context){
		try{
			ArrayList<Long> accounts = DBLocalUtils.getAllAccountIds();
			for(Long accountId : accounts){
				String token = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString("calAccessToken_" + accountId, null);
				if(!Util.empty(token)){
					return true;
				}
			}
		}catch (Exception e){
			Dbg.log("CalendarSync.hasPushOccurred", e);
		}
		return false;
	}
	
	/**
	 * On HTTP 401 the stored token is invalidated in the account manager and replaced by an empty
	 * string, so the next construction requests a new one; every other error is only logged.
	 */
	private void handleError(Exception e){
		if(e instanceof HttpResponseException &&
				((HttpResponseException)e).getStatusCode() == 401){
			GoogleAccountManager accountManager = new GoogleAccountManager(context);
			accountManager.invalidateAuthToken(getAccessToken());
			setAccessToken("");
		}else{
			Dbg.log("CalendarSync", e);
		}
	}
	
	public boolean calendarExists(){
		return calService != null;
	}
	
	/**
	 * Compares name and notes ignoring case, requires the event's stored id to equal the task id,
	 * then compares the RFC 3339 text of the task's due time with the event start, using the date
	 * field when dateTime is absent. Any mismatch or missing time gives false, which leads to an
	 * update.
	 */
	private boolean equals(TaskData task, Event event){
		if(Util.equalNoCase(task.name, event.getSummary()) == false) return false;
		if(Util.equalNoCase(task.notes, event.getDescription()) == false) return false;
		
		Event.ExtendedProperties props = event.getExtendedProperties();
		if( props != null && 
				props.getPrivate() != null &&
				props.getPrivate().containsKey(EVENT_PROP_KEY) &&
				Long.parseLong(props.getPrivate().get(EVENT_PROP_KEY))
						== task.dbId){
			DateTime taskDue = task.dueDateTime();
			DateTime eventStart = event.getStart().getDateTime();
			if(eventStart == null){
				eventStart = event.getStart().getDate();
			}
			
			if(taskDue != null && 
					eventStart != null &&
					Util.equalNoCase(taskDue.toStringRfc3339(),eventStart.toStringRfc3339())){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Writes the task's fields into the given event and returns that same instance. Existing
	 * private properties are kept, with the task id added, and start and end share one
	 * EventDateTime.
	 */
	private Event copy(TaskData task, Event event){
		//name and description
        event.setSummary(task.name);
        event.setDescription(task.notes);

        //keep gto id in extended properties so we can match them up next time
        Event.ExtendedProperties props = event.getExtendedProperties();
        if(props == null){
        	props = new Event.ExtendedProperties();
        }
        
        Map<String, String> map = props.getPrivate();
        if(map == null){
        	map = new HashMap<String, String>();
        }
        map.put(EVENT_PROP_KEY, task.dbId + "");
        props.setPrivate(map);
        event.setExtendedProperties(props);
        
        //start/end
        EventDateTime startEdt = new EventDateTime();
        // All-day tasks fill the date field; timed tasks fill dateTime.
        if(task.allDay()){
        	startEdt.setDate(task.dueDateTime());
        }else{
        	startEdt.setDateTime(task.dueDateTime());
        }
        event.setStart(startEdt);
        event.setEnd(startEdt);
        
        return event;
	}
	
	private class TaskData{
		String name;
		String notes;
		long dbId;
		int dueJulian;
		int dueHour;
		int dueMinute;
		
		/**
		 * Either a negative hour or a negative minute makes the task all-day.
		 */
		boolean allDay(){
			return dueHour < 0 || dueMinute < 0;
		}
		
		/**
		 * Timed tasks are built in the device's default zone at the stored hour and minute.
		 * All-day tasks are built in UTC and formatted as a date only, so an hour of -1 yields
		 * text with no time part.
		 */
		DateTime dueDateTime(){
			Time time;
			if(dueHour >= 0 && dueMinute >= 0){
				time = new Time();
				time.setJulianDay(dueJulian);
				time.hour = dueHour;
				time.minute = dueMinute;
				time.allDay = false;
			}else{
				time = new Time("UTC");
				time.setJulianDay(dueJulian);
				time.allDay = true;
			}
			// normalize recomputes the fields after setJulianDay and the manual hour and minute
			// changes, so format3339 prints consistent values.
			time.normalize(false);
			DateTime result = DateTime.parseRfc3339(time.format3339(time.allDay));
			return result;
		}
	}
}
