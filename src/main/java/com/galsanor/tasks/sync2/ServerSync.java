/*
 * Queues syncs on a single worker thread. For each account the worker gets an access token, runs
 * SyncHelper with it (retrying once with a renewed token when the server answers 401), then does
 * the calendar push. Progress lives in static volatile fields that the UI reads, and messages to
 * an optional Handler announce each change. The pending counters are raised on the caller's thread
 * and lowered when a run ends, so isBusy is true from the moment a sync is queued. Times of the
 * last attempts and successes are kept in the user preferences.
 */
package com.galsanor.tasks.sync2;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galsanor.tasks.DashboardActivity;
import com.galsanor.tasks.Dbg;
import com.galsanor.tasks.R;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;
import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.widget2.WidgetService;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs syncs with the Tasks API, one at a time on a background thread, and reports their progress
 * to the Dashboard's handler. It is also the receiver of the periodic sync alarm.
 */
public class ServerSync extends BroadcastReceiver {
	/**
	 * SEND_ONLY is the one type that is not a full sync: it depends on the push-instantly setting
	 * and leaves the last-sync times alone.
	 */
	public enum SyncType { FULL_MANUAL, SEND_ONLY, FULL_AUTO_FG, FULL_AUTO_BG }

	public enum SyncStatus { SYNCING, SENDING, CALENDAR, COMPLETE, COMPLETE_SEND_ONLY, ERROR }

	/** Google's addresses; the setting gto.server (a system property) points both elsewhere. */
	public static final String GOOGLE_API_URL = "https://www.googleapis.com/";
	public static final String GOOGLE_ACCOUNTS_URL = "https://accounts.google.com/";
	private static final String TASKS_AUTH_TOKEN_TYPE = "Manage your tasks";
	// The OAuth client of the sign-in dialog. No real credentials ship with the source.
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	public static final int MSG_STATUS = 72811;
	public static final int MSG_LIST_SYNCED = 72812;

	/**
	 * One thread runs the queued syncs in order, so two syncs never run at the same time.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Counts queued plus running syncs of any type, while pendingFull counts only the full ones.
	 */
	private static final AtomicInteger pending = new AtomicInteger();
	private static final AtomicInteger pendingFull = new AtomicInteger();
	/**
	 * Written on the worker thread and read from the UI thread, hence volatile.
	 */
	private static volatile SyncStatus status = SyncStatus.COMPLETE;
	private static volatile String error = "";
	private static volatile String syncDescription = "";

	public static String serverUrl(String googleUrl) {
		// With the property unset, the Google address is returned unchanged.
		return System.getProperty("gto.server", googleUrl);
	}

	public static String getClientID() {
		return CLIENT_ID;
	}

	public static String getClientSecret() {
		return CLIENT_SECRET;
	}

	public static SyncStatus getStatus() {
		return status;
	}

	public static String getError() {
		return error;
	}

	public static String getSyncDescription() {
		return syncDescription;
	}

	public static boolean isBusy() {
		return pending.get() > 0;
	}

	public static boolean isFullSyncRequested() {
		return pendingFull.get() > 0;
	}

	public static void syncAccountSendOnly(long accountId, Context context) {
		syncAccount(accountId, SyncType.SEND_ONLY, context, null, null);
	}

	public static void syncAccountSendOnly(long accountId, Context context, Activity activity, Handler handler) {
		syncAccount(accountId, SyncType.SEND_ONLY, context, activity, handler);
	}

	public static void syncAccount(long accountId, SyncType type, Context context) {
		syncAccount(accountId, type, context, null, null);
	}

	/**
	 * Queues a sync of one account, or of every account for -1. Send-only syncs wait for the next
	 * full sync when changes are not pushed instantly, and automatic syncs skip mobile data when
	 * Wi-Fi only is set.
	 */
	public static void syncAccount(final long accountId, final SyncType type, Context context, final Activity activity, final Handler handler) {
		// The application context outlives any activity that asked for the sync, and the worker
		// keeps using it.
		final Context appContext = context.getApplicationContext();
		if (!UserPrefs.isInitialized())
			UserPrefs.init(appContext);
		// These early returns come before the counters change, so a skipped sync never shows as
		// busy.
		if (type == SyncType.SEND_ONLY && !UserPrefs.getPushChangesInstantly())
			return;
		if ((type == SyncType.FULL_AUTO_BG || type == SyncType.FULL_AUTO_FG) && UserPrefs.getSyncWiFiOnly() && !onWiFi(appContext))
			return;
		final boolean full = type != SyncType.SEND_ONLY;
		pending.incrementAndGet();
		if (full)
			pendingFull.incrementAndGet();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// Each run opens the database on the worker and closes it in finally, even when
				// the sync throws.
				DBHolder.initialize(appContext);
				try {
					runSync(accountId, type, appContext, activity, handler);
				} finally {
					DBHolder.closeDB();
					if (full) {
						pendingFull.decrementAndGet();
						// The widgets' sync buttons come back, and the tasks brought down show. The
						// service is started here, as refreshAllWidgets would skip it while the
						// widget thread that asked for this sync still runs.
						appContext.startService(new Intent(appContext, WidgetService.class));
					}
					// Lowered before the last message, so a handler reading isBusy for that
					// message no longer counts this run.
					pending.decrementAndGet();
					send(handler, MSG_STATUS, null);
				}
			}
		});
	}

	private static void runSync(long accountId, SyncType type, Context context, Activity activity, Handler handler) {
		boolean full = type != SyncType.SEND_ONLY;
		if (full)
			setLastFullSyncAttemptTime(context, System.currentTimeMillis(), false);
		ArrayList<Long> accounts = new ArrayList<Long>();
		// -1 means every account; an id below -1 leaves the list empty, so the run ends as
		// COMPLETE without syncing anything.
		if (accountId == -1)
			accounts.addAll(DBLocalUtils.getAllAccountIds());
		else if (accountId >= 0)
			accounts.add(accountId);
		boolean ok = true;
		for (long id : accounts)
			ok &= syncOneAccount(id, type, context, activity, handler);
		// On failure, status stays ERROR as fail set it, and the last successful sync time is not
		// moved.
		if (ok) {
			status = full ? SyncStatus.COMPLETE : SyncStatus.COMPLETE_SEND_ONLY;
			if (full) {
				getPrefs(context).edit().putLong("lastSuccessfulSyncTime", System.currentTimeMillis()).commit();
				setLastFullSyncAttemptTime(context, System.currentTimeMillis(), true);
			}
		}
	}

	private static boolean syncOneAccount(final long accountId, SyncType type, Context context, Activity activity, final Handler handler) {
		String email = DBLocalUtils.getAccountEmail(accountId);
		// The offline account has no server; its queued changes are dropped.
		if (Util.equalNoCase(email, context.getString(R.string.offline_task_account_email))) {
			DBLocalUtils.deleteOfflineActionCacheItems(email);
			return true;
		}
		setStatus(type == SyncType.SEND_ONLY ? SyncStatus.SENDING : SyncStatus.SYNCING, email, handler);
		// Forwards SyncHelper's progress to the handler: the list being synced as a status update,
		// each finished list's database id, and dialogs to show.
		SyncHelper.SyncCallback callback = new SyncHelper.SyncCallback() {
			@Override
			public void update(String listTitle) {
				syncDescription = listTitle;
				send(handler, MSG_STATUS, null);
			}

			@Override
			public void listSynced(long listDbId) {
				Bundle b = new Bundle();
				b.putLong("listId", listDbId);
				send(handler, MSG_LIST_SYNCED, b);
			}

			@Override
			public void displayDialog(String title, String message) {
				Bundle b = new Bundle();
				b.putString("title", title);
				b.putString("message", message);
				send(handler, DashboardActivity.DIALOG_GENERIC_MESSAGE, b);
			}
		};
		try {
			// The stored token is tried first; renewing is left until the server refuses it.
			String token = getAccessToken(context, accountId, email, false);
			// A null token means either no device account by that name or no refresh token to get
			// one, so the Dashboard is asked to show its dialog for this account.
			if (token == null) {
				Bundle b = new Bundle();
				b.putString("accountName", email);
				send(handler, DashboardActivity.DIALOG_NON_SYSTEM_ACCOUNT, b);
				return fail("No system account " + email, handler);
			}
			try {
				SyncHelper.doSync(buildTasks(context, token), accountId, type, callback, context);
			} catch (HttpResponseException e) {
				// Any other HTTP error goes to the outer catch unchanged.
				if (e.getStatusCode() != 401)
					throw e;
				// A refused token is renewed once; a second refusal asks the user to log in.
				token = getAccessToken(context, accountId, email, true);
				// If no new token can be had, the first 401 is rethrown and ends in the outer
				// catch.
				if (token == null)
					throw e;
				SyncHelper.doSync(buildTasks(context, token), accountId, type, callback, context);
			}
			// Only full syncs push to the calendar, and only with that setting on.
			if (type != SyncType.SEND_ONLY && UserPrefs.getPushGCal()) {
				setStatus(SyncStatus.CALENDAR, email, handler);
				new CalendarSync(context, accountId, activity).fullReplace();
			}
			return true;
		} catch (Exception e) {
			Dbg.log("ServerSync.syncAccount", e);
			// Any 401 that reaches here, including one on the retried request, marks the account
			// for the Dashboard to ask for a login.
			if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 401)
				DashboardActivity.accountNeedingUserLogin = accountId;
			return fail(e.getMessage(), handler);
		}
	}

	private static boolean fail(String message, Handler handler) {
		// error is written before status, so a reader who sees ERROR through the volatile status
		// also sees this message; a null message becomes an empty string.
		error = message == null ? "" : message;
		status = SyncStatus.ERROR;
		send(handler, MSG_STATUS, null);
		return false;
	}

	private static void setStatus(SyncStatus newStatus, String description, Handler handler) {
		status = newStatus;
		syncDescription = description;
		send(handler, MSG_STATUS, null);
	}

	private static void send(Handler handler, int what, Bundle data) {
		// Syncs queued without a handler, such as the alarm's, run without sending any messages.
		if (handler == null)
			return;
		Message msg = handler.obtainMessage(what);
		if (data != null)
			msg.setData(data);
		handler.sendMessage(msg);
	}

	private static Tasks buildTasks(Context context, String token) {
		// The credential holds only the access token, and the root URL goes through serverUrl, so
		// the gto.server property redirects the Tasks calls too.
		return new Tasks.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), new GoogleCredential().setAccessToken(token))
				.setRootUrl(serverUrl(GOOGLE_API_URL))
				.setApplicationName("ExampleSoft-GTO/" + Util.getVersionName(context))
				.build();
	}

	/**
	 * A device account's token comes from the AccountManager, which is asked for a fresh one when
	 * renew is set. An account added through the sign-in dialog keeps its own tokens; renewing one
	 * trades its refresh token for a new access token. Null when there is none.
	 */
	private static String getAccessToken(Context context, long accountId, String email, boolean renew) throws Exception {
		SharedPreferences prefs = getPrefs(context);
		if (DBLocalUtils.isAccountAutomatic(accountId)) {
			GoogleAccountManager accountManager = new GoogleAccountManager(context);
			Account account = accountManager.getAccountByName(email);
			if (account == null)
				return null;
			// The cached token is invalidated first, so the request below cannot hand back the one
			// just refused.
			if (renew)
				accountManager.invalidateAuthToken(accountManager.getAccountManager().peekAuthToken(account, TASKS_AUTH_TOKEN_TYPE));
			// blockingGetAuthToken blocks until it has an answer, so it must stay off the main
			// thread; this method is only reached from the worker.
			return accountManager.getAccountManager().blockingGetAuthToken(account, TASKS_AUTH_TOKEN_TYPE, true);
		}
		String token = prefs.getString("accessToken_" + email, null);
		String refreshToken = prefs.getString("refreshToken_" + email, null);
		// A renewal is made when one is asked for or when no access token is stored.
		if (renew || Util.empty(token)) {
			if (Util.empty(refreshToken))
				return null;
			Map<String, String> form = new HashMap<String, String>();
			form.put("grant_type", "refresh_token");
			form.put("refresh_token", refreshToken);
			form.put("client_id", CLIENT_ID);
			form.put("client_secret", CLIENT_SECRET);
			HttpTransport transport = AndroidHttp.newCompatibleTransport();
			GenericJson answer = transport.createRequestFactory()
					.buildPostRequest(new GenericUrl(serverUrl(GOOGLE_ACCOUNTS_URL) + "o/oauth2/token"), new UrlEncodedContent(form))
					.setParser(new JacksonFactory().createJsonObjectParser())
					.execute().parseAs(GenericJson.class);
			token = (String) answer.get("access_token");
			// Stored so that later syncs reuse it until the server refuses it.
			setAccessToken(context, email, token);
		}
		return token;
	}

	public static void setAccessToken(Context context, String email, String token) {
		// Tokens are kept per account under the email-suffixed keys that getAccessToken reads.
		getPrefs(context).edit().putString("accessToken_" + email, token).commit();
	}

	public static void setRefreshToken(Context context, String email, String token) {
		getPrefs(context).edit().putString("refreshToken_" + email, token).commit();
	}

	private static boolean onWiFi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network counts as not on Wi-Fi, so automatic syncs with Wi-Fi only set are
		// skipped while offline.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static SharedPreferences getPrefs(Context context) {
		return UserPrefs.getSharedPrefs(context);
	}

	public static long getLastSuccessfulSyncTime(Context context) {
		return getPrefs(context).getLong("lastSuccessfulSyncTime", 0);
	}

	public static long getLastFullSyncAttemptTime(Context context) {
		return getPrefs(context).getLong("lastFullSyncAttemptTime", 0);
	}

	public static boolean wasLastFullSyncAttemptSuccessful(Context context) {
		// Defaults to true, so nothing reports a failure before the first attempt.
		return getPrefs(context).getBoolean("lastFullSyncAttemptSuccessful", true);
	}

	public static void setLastFullSyncAttemptTimeNever(Context context) {
		// Time 0 marked successful reads the same as a state where no attempt was ever recorded.
		setLastFullSyncAttemptTime(context, 0, true);
	}

	private static void setLastFullSyncAttemptTime(Context context, long time, boolean successful) {
		// Time and result go in one commit, so readers never see one of them updated without the
		// other.
		getPrefs(context).edit().putLong("lastFullSyncAttemptTime", time).putBoolean("lastFullSyncAttemptSuccessful", successful).commit();
	}

	/**
	 * Sets the periodic sync alarm, every getSyncFrequencyMinutes() minutes, waking the device
	 * only when that is set.
	 */
	public static void scheduleNextRun(Context context) {
		if (!UserPrefs.isInitialized())
			UserPrefs.init(context);
		// Converts minutes to milliseconds in long arithmetic: 30 minutes gives 1,800,000 ms.
		long interval = UserPrefs.getSyncFrequencyMinutes() * 60000L;
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same intent and request code give the same PendingIntent each time, so calling this
		// again replaces the alarm rather than adding a second one.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(context, ServerSync.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// The first run comes one interval from now, not immediately.
		mgr.setRepeating(UserPrefs.getSyncWakeUp() ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, System.currentTimeMillis() + interval, interval, sender);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every alarm triggers a background automatic sync of all accounts, subject to the
		// Wi-Fi-only check.
		syncAccount(-1, SyncType.FULL_AUTO_BG, context);
	}
}
