/*
 * Connects the widget list to its row factory. onGetViewFactory creates a NativeScrollFactory for
 * the widget id in the bound intent. addNativeScrollingSupport wires a widget layout to this
 * service. notifyWidgetDataChanged sets the refresh flag and then has the manager reload the list,
 * which reaches the factory's onDataSetChanged.
 */
package com.galsanor.tasks.widget2.nativescroll;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galsanor.tasks.R;
import com.galsanor.tasks.widget2.WidgetHelper;
import com.galsanor.tasks.widget2.WidgetPrefs;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NativeScrollService extends RemoteViewsService {
    
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The widget id is taken from the standard extra, then from the alternate extra key, and
        // otherwise is INVALID_APPWIDGET_ID.
        return new NativeScrollFactory (getApplicationContext(), intent.getIntExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra ("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID)));
    }
    
    public static RemoteViews addNativeScrollingSupport(RemoteViews rv, Context context, int appWidgetId)
    {

        // Clearing the container first keeps repeated calls from stacking several lists.
        rv.removeAllViews(R.id.WidgetTaskList);
        rv.addView(R.id.WidgetTaskList, new RemoteViews (context.getPackageName(), R.layout.widget2_list));

        Intent intent = new Intent(context, NativeScrollService.class);
        intent.putExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The intent's own URI form is stored as its data. Intents for different widget ids then
        // are not equal, and each widget gets its own adapter binding, since extras alone don't
        // distinguish intents.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        rv.setRemoteAdapter(appWidgetId, R.id.WidgetListView, intent);
        rv.setEmptyView(R.id.WidgetListView, R.id.WidgetListEmptyText);

        Intent clickIntent = new Intent();
        clickIntent.putExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The shared request code is incremented so each widget gets a distinct PendingIntent.
        // Without this, FLAG_UPDATE_CURRENT would overwrite another widget's extras.
        PendingIntent clickIntentTemplate = PendingIntent.getActivity(context, ++ WidgetHelper.distinctRequestCode, clickIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setPendingIntentTemplate(R.id.WidgetListView, clickIntentTemplate);
        
        return rv;
    }
    
    public static void notifyWidgetDataChanged (int appWidgetId, AppWidgetManager manager, Context context) {
        WidgetPrefs prefs=new WidgetPrefs (context, appWidgetId);
        // The flag is set before notifying so the factory's rebuild is not throttled.
        prefs.setForceWidgetRefresh(true);
        
        manager.notifyAppWidgetViewDataChanged (appWidgetId, R.id.WidgetListView);
    }

}
