/*
 * Redraws the app's home-screen task widgets and carries out the button actions sent from them.
 * refreshAllWidgets starts the service, and each start runs handleCommand on a new background
 * thread. handleCommand sets up the database and preferences, applies any URI action or button
 * code in the intent, then calls doUpdate for one widget id or for every instance of the five
 * widget provider classes. For scrollable widgets, doUpdate leads to a delayed broadcast that
 * sendScrollView, putProvider and putMapping fill with the list's data URI, column projection and
 * column-to-view mapping. The static startCount and lastStart are shared by the worker threads and
 * refreshAllWidgets.
 */
package com.galsanor.tasks.widget2;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.galsanor.tasks.DashboardActivity;
import com.galsanor.tasks.Dbg;
import com.galsanor.tasks.R;
import com.galsanor.tasks.RolloverManager;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;
import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DBQueries;
import com.galsanor.tasks.sync2.ServerSync;
import com.galsanor.tasks.widget2.nativescroll.NativeScrollGate11;

import java.util.Hashtable;

@SuppressWarnings("deprecation")
public class WidgetService extends Service {
    
    /**
     * Holds the most recently started delayed scroll-refresh thread; it is only assigned and
     * started here, never joined or read.
     */
    private static Thread scrollRefreshThread;

    /**
     * Projection sent to the scrolling host; the array order fixes the column indices that
     * putMapping and the click-URI extra refer to, so reordering it breaks both.
     */
    private static final String[] QUERY_COLUMNS = {
        "_id", 
        "task_description", 
        "task_description_unformatted", 
        "heading", 
        "heading_unformatted",
        "click_uri",
        "row_padding",
        "indent_text",
        "task_color_image"
    };
    
    /**
     * Number of handleCommand threads currently running, raised and lowered by the worker threads
     * and read by refreshAllWidgets to skip redundant starts.
     */
    private static int startCount = 0;
    /**
     * Time in milliseconds at which the last worker thread began, or -1 before any start.
     */
    private static long lastStart = -1L;
    
    /**
     * Per widget id, the earliest time at which the next scroll-view broadcast is scheduled; a
     * missing entry is treated as 0, meaning no refresh is pending.
     */
    private static Hashtable<Integer, Long> nextScrollRefreshTimes = new Hashtable<Integer, Long>();

    /**
     * Refresh all widget instances.
     * @param context
     */
    public static void refreshAllWidgets(Context context) {
        // Starts the service only when no worker is counted as running or the last start is over
        // 30 seconds old; for example, a start at 0 s still running at 10 s makes a call then do
        // nothing, while a call at 31 s starts the service again.
        try {
            if ((startCount <= 0) || (Math.abs(System.currentTimeMillis() - lastStart) > 30 * 1000)) { // if it has been 30 seconds since last refresh, ignore startCount as it must be out of sync
                startCount = 0; // reset it in this case
                context.startService(new Intent(context, WidgetService.class));
            }
        } catch (Exception e) {
            Dbg.log("WidgetService.refreshAllWidgets", e);
        }
    }

    /**
     * Start-only service; returning null means clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Platform callback used by older Android versions; because onStartCommand below does not call
     * the superclass, only one of the two handlers runs for a given start.
     */
    @Override
    public void onStart(final Intent intent, int startId) {
        try {
            new Thread() { // run as background process
                public void run() {
                    // The counter is raised inside the thread, so a refreshAllWidgets call made
                    // just after startService but before this line still sees zero.
                    startCount++;
                    lastStart = System.currentTimeMillis();
                    handleCommand(intent);
                    startCount--;
                }
            }.start();
        } catch (Exception e) {
            startCount--;
            Dbg.log(this.getClass().getName() + ".onStart", e);
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            new Thread() { // run as background process
                public void run() {
                    startCount++;
                    lastStart = System.currentTimeMillis();
                    handleCommand(intent);
                    startCount--;
                }
            }.start();
            return START_STICKY;
        } catch (Exception e) {
            startCount--;
            Dbg.log(this.getClass().getName() + ".onStartCommand", e);
            return START_STICKY_COMPATIBILITY;
        }
    }

    /**
     * Runs on a worker thread; the order matters because URI actions and button codes change data
     * or preferences before the widgets are redrawn, so the drawn state reflects them.
     */
    private void handleCommand(Intent intent) {
        try {
            // set dependencies
            DBHolder.initialize(this);
            if (!UserPrefs.isInitialized()) {
                UserPrefs.init(this);
            }
            
            // check rollover
            RolloverManager.refreshRolloverAlarm(this);
            
            // check intent, load widget prefs
            WidgetPrefs prefs = new WidgetPrefs(this, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (intent != null) {
                // The platform extra is tried first, then the hpp extra, then no id, so a start
                // without an id updates every widget.
                prefs.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID));
                // The size code is applied only when present, so widget prefs keep their stored
                // size otherwise.
                if (intent.hasExtra(WidgetHelper.EXTRA_SIZE_CODE)) {
                    int size = intent.getIntExtra(WidgetHelper.EXTRA_SIZE_CODE, WidgetPrefs.SIZE_2x2);
                    prefs.setWidgetSize(size);
                }
            }
            
            // handle uri action intents - typically triggered by widget buttons
            if ((intent != null) && (intent.getExtras() != null)) {
                Bundle b = intent.getExtras();
                if (b.getBoolean(WidgetHelper.EXTRA_KEY_IS_URI_ACTION, false)) {
                    String target = b.getString(WidgetHelper.EXTRA_KEY_TARGET);
                    String action = b.getString(WidgetHelper.EXTRA_KEY_ACTION);
                    String targetId = b.getString(WidgetHelper.EXTRA_KEY_TARGET_ID);
                    processUriAction(target, action, targetId, prefs);
                }
            }
            
            if (prefs.widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { // if no widget id, update all widgets
                AppWidgetManager wm = AppWidgetManager.getInstance(this);
                // Every widget provider class is queried in turn; the same prefs object is reused,
                // with only widgetId reassigned before each doUpdate.
                Class<?>[] widgets = { TaskWidget.class, TaskWidget3x3.class, TaskWidget4x2.class, TaskWidget4x3.class, TaskWidget4x4.class };
                for (Class<?> widgetClass : widgets) {
                    ComponentName cn = new ComponentName(this, widgetClass);
                    int[] appWidgetIds = wm.getAppWidgetIds(cn); // get an array of available widgets of this type
                    for (int i : appWidgetIds) {
                        prefs.widgetId = i;
                        doUpdate(prefs);
                    }
                }
            } else { // otherwise, modify prefs if needed, and update single widget
                // update prefs if needed
                boolean isSingle = true;
                if (intent != null) {
                    int buttonCode = intent.getIntExtra(WidgetHelper.EXTRA_BUTTON_CODE, -1);
                    // Prev and next list look up the neighbour of the current list among the lists
                    // the widget can show and store it in the widget's prefs; page up and down
                    // shift the stored page by one before the redraw.
                    if (buttonCode == R.id.widget_button_prev_list) {
                        long prevListId = DBLocalUtils.getPrevList(DBQueries.getAllListsForWidgetQuery(prefs), prefs.getListId());
                        prefs.setListId(prevListId);
                    } else if (buttonCode == R.id.widget_button_next_list) {
                        long nextListId = DBLocalUtils.getNextList(DBQueries.getAllListsForWidgetQuery(prefs), prefs.getListId());
                        prefs.setListId(nextListId);
                    } else if (buttonCode == R.id.widget_button_page_up) {
                        prefs.setPage(prefs.getPage() - 1);
                    } else if (buttonCode == R.id.widget_button_page_down) {
                        prefs.setPage(prefs.getPage() + 1);
                    } else if (buttonCode == R.id.widget_button_list_item) {
                        isSingle = false;
                        intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", -1);
                        WidgetHelper wh = new WidgetHelper(this);
                        // The helper may return no intent, in which case the tap has no effect.
                        Intent clickIntent = wh.getListClickIntent(prefs);
                        if (clickIntent != null) {
                            clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(clickIntent);
                        }
                    } else if (buttonCode == R.id.widget_button_sync_all) {
                        // Sync is started for all accounts, given by -1, as a full manual sync;
                        // the widget is then redrawn at once with the current data.
                        ServerSync.syncAccount(-1, ServerSync.SyncType.FULL_MANUAL, this, null, null);
                    }
                }
                if (isSingle) {
                    doUpdate(prefs);
                }
            }

        } catch (Exception e) {
            Dbg.log("WidgetService.handleCommand", e);
        } finally {
            // halt the service
            DBHolder.closeDB();
            stopSelf();
        }
    }
    
    /**
     * Refresh single app widget.
     */
    private void doUpdate(WidgetPrefs prefs) {
        // Builds the widget views from prefs, then on API 11 and later, when the widget is
        // scrollable and not set to hpp scrolling, adds the platform list support and flags its
        // data as changed before pushing the views.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        WidgetHelper helper = new WidgetHelper(this);
        RemoteViews rv = helper.buildUpdate(prefs);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && prefs.getScrollable() && !prefs.getHppScroll()) {
            rv = NativeScrollGate11.addNativeScrollingSupport(rv, this, prefs.widgetId);
            NativeScrollGate11.notifyWidgetDataChanged(prefs.widgetId, AppWidgetManager.getInstance(this), this);
        }
        appWidgetManager.updateAppWidget(prefs.widgetId, rv);
        // Called for every scrollable widget, whichever scrolling mode the views were given above.
        refreshAppWidgetScrolling(prefs);
    }
    
    /**
     * Dispatches a button URI by target and action; a missing or non-numeric targetId leaves the
     * id at -1, which is then passed on to the database helpers and the activity as is.
     */
    private void processUriAction(String target, String action, String targetId, WidgetPrefs prefs) {
        long targetIdValue = -1;
        try {
            targetIdValue = Long.parseLong(targetId);
        } catch (Exception e) {}
        
        if (Util.equalNoCase(target, WidgetHelper.EXTRA_TARGET_TASK)) {
            if (Util.equalNoCase(action, WidgetHelper.EXTRA_ACTION_COMPLETE)) {
                // Completing a task deletes it only when the user preference asks for that and the
                // task does not repeat, meaning its repeat days are 0 or less; otherwise its
                // completed flag is toggled.
                if (UserPrefs.getDeleteCompleted() && (DBLocalUtils.getTaskRepeatDays(targetIdValue) <= 0)) {
                    DBLocalUtils.deleteTask(targetIdValue);
                } else {
                    DBLocalUtils.toggleTaskCompleted(targetIdValue, this);
                }
            } else if (Util.equalNoCase(action, WidgetHelper.EXTRA_ACTION_EDIT)) {
                Bundle b = new Bundle();
                b.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, prefs.widgetId);
                b.putLong("taskId", targetIdValue);
                // NEW_TASK is needed because a service has no activity task to start the dashboard
                // into.
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(b);
                startActivity(intent);
            } else if (Util.equalNoCase(action, WidgetHelper.EXTRA_ACTION_OPEN)) {
                Bundle b = new Bundle();
                b.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, prefs.widgetId);
                // Opening a task passes both its list id, looked up from the task, and the task id
                // so the dashboard can show the task inside its list.
                long listId = DBLocalUtils.getTaskListId(targetIdValue);
                b.putLong("widgetListId", listId);
                b.putLong("widgetTaskId", targetIdValue);
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(b);
                startActivity(intent);
            }
        } else if (Util.equalNoCase(target, WidgetHelper.EXTRA_TARGET_LIST)) {
            if (Util.equalNoCase(action, WidgetHelper.EXTRA_ACTION_OPEN)) {
                Bundle b = new Bundle();
                b.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, prefs.widgetId);
                b.putLong("widgetListId", targetIdValue);
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(b);
                startActivity(intent);
            }
        } else { // intent targeting widget itself
            if (Util.equalNoCase(action, WidgetHelper.EXTRA_ACTION_SYNC)) {
                ServerSync.syncAccount(-1, ServerSync.SyncType.FULL_MANUAL, this, null, null);
            }
        }
    }
    
    /**
     * Coalesces scroll-view broadcasts per widget. Example: first call at now 5000 with no entry
     * gives next = max(5000, 0 + 1000) = 5000 and sends at once; a call at 5200 gives next =
     * max(5200, 6000) = 6000 and sleeps 800 ms; a call at 5300 sees next 700 ms away, within 2000,
     * and schedules nothing.
     */
    private void refreshAppWidgetScrolling(WidgetPrefs prefs) {
        if (prefs.getScrollable()) {
            try {
                // prevent duplicate final effective calls by using the refresh thread
                final WidgetPrefs finalPrefs = new WidgetPrefs(prefs);
                long now = System.currentTimeMillis();
                if (nextScrollRefreshTimes == null) {
                    nextScrollRefreshTimes = new Hashtable<Integer, Long>();
                }
                if (!nextScrollRefreshTimes.containsKey(finalPrefs.widgetId)) {
                    nextScrollRefreshTimes.put(finalPrefs.widgetId, Long.valueOf(0));
                }
                long nextScrollRefresh = nextScrollRefreshTimes.get(finalPrefs.widgetId);
                // A new send is scheduled when the pending one is already due or is more than two
                // seconds off; otherwise the pending send covers this call.
                if ((now > nextScrollRefresh) || ((nextScrollRefresh - now) > 2000)) {
                    nextScrollRefresh = Math.max(now, nextScrollRefresh + 1000);
                    nextScrollRefreshTimes.put(finalPrefs.widgetId, nextScrollRefresh);
                    final long sleepTime = nextScrollRefresh - now;
                    scrollRefreshThread = new Thread() {
                        public void run() {    
                            try {
                                if (sleepTime > 0) {
                                    Thread.sleep(sleepTime);
                                }
                                sendScrollView(finalPrefs);
                            } catch (Exception e) {
                                Dbg.log("WidgetService.scrollRefreshThread.run", e);
                            }
                        }
                    };
                    scrollRefreshThread.start();
                }
            } catch (Exception e) {
                Dbg.log("WidgetService.refreshAppWidgetScrolling", e);
            }
        }
    }

    /**
     * Builds the start-scrolling broadcast for the hpp host, giving the list view and layout ids,
     * the row layout chosen by prefs, and that the host must not requery the data or make child
     * views clickable.
     */
    private void sendScrollView(WidgetPrefs prefs) {
        
        int appWidgetId = prefs.widgetId;
        Intent intent = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START");
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", appWidgetId);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", R.id.WidgetTaskList);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.widget2_listview);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", prefs.getWidgetRowLayout());
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_PROVIDER_ALLOW_REQUERY", false);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_CHILDREN_CLICKABLE", false); // child views are handled by the item click
        
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", 5); // the click_uri column
        
        // add data sources
        putProvider(intent, appWidgetId);
        putMapping(intent, prefs);

        sendBroadcast(intent);
    }

    private static void putProvider(Intent scrollViewIntent, int appWidgetId) {
        if (scrollViewIntent != null) {
            // Each widget gets its own data URI by appending its id, for example id 17 gives the
            // content URI followed by /17.
            scrollViewIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", 
                    ScrollProvider.CONTENT_URI.toString() + "/" + appWidgetId);
            scrollViewIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", QUERY_COLUMNS);
        }
    }
    
    /**
     * Fills four parallel arrays of eight slots, where slot i maps cursor column cursorIndices[i]
     * to view ids[i] with type code types[i]; column numbers are positions in QUERY_COLUMNS.
     */
    private static void putMapping(Intent intent, WidgetPrefs prefs) {
        if (intent != null) {
            boolean formatText = prefs.getFormatText();
            
            int[] cursorIndices = new int[8];
            int[] types = new int[8];
            int[] ids = new int[8];
            boolean[] clickable = new boolean[8];
            // With formatting on, slots 0 and 2 bind the formatted description (column 1) and
            // heading (column 3) to the row text and heading views; with it off, those slots get
            // -1 for column and view.
            if (formatText) {
                cursorIndices[0] = 1;
                types[0] = 104;
                ids[0] = prefs.getWidgetRowTextView();
                clickable[0] = false;
                cursorIndices[2] = 3;
                types[2] = 104;
                ids[2] = R.id.WidgetHeading;
                clickable[2] = false;
            } else {
                cursorIndices[0] = -1;
                types[0] = 99;
                ids[0] = -1;
                clickable[0] = false;
                cursorIndices[2] = -1;
                types[2] = 99;
                ids[2] = -1;
                clickable[2] = false;
            }
            // Slots 1 and 3 always bind the unformatted description (column 2) and heading (column
            // 4) to the same two views as slots 0 and 2.
            cursorIndices[1] = 2;
            types[1] = 100;
            ids[1] = prefs.getWidgetRowTextView();
            clickable[1] = false;
            cursorIndices[3] = 4;
            types[3] = 100;
            ids[3] = R.id.WidgetHeading;
            clickable[3] = false;
            // The click_uri column is mapped with view id -1, so it binds to no view; clicks reach
            // it through the item-action URI index instead.
            cursorIndices[4] = 5;
            types[4] = 99;
            ids[4] = -1;
            clickable[4] = false;
            cursorIndices[5] = 6;
            types[5] = 100;
            ids[5] = R.id.WidgetPadding;
            clickable[5] = false;
            cursorIndices[6] = 7;
            types[6] = 100;
            ids[6] = R.id.WidgetIndent;
            clickable[6] = false;
            cursorIndices[7] = 8;
            types[7] = 101;
            ids[7] = R.id.WidgetTaskColor;
            clickable[7] = false;
            // The four arrays must keep equal length and matching slot order, since the host reads
            // them by position.
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", ids);
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", types);
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", clickable);
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cursorIndices);
        }
    }
                
}
