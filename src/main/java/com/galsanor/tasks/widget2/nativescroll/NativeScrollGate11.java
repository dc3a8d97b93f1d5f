/*
 * Passes its two calls straight to NativeScrollService and returns whatever the service returns,
 * so callers reach the API 11 list-adapter code through one class.
 */
package com.galsanor.tasks.widget2.nativescroll;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

/*
 * ATTENTION: ALWAYS CALL THESE METHODS FROM API LEVEL 11 AND ABOVE!!!
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NativeScrollGate11 {
    
    public static RemoteViews addNativeScrollingSupport(RemoteViews rv, Context context, int appWidgetId) {
        return NativeScrollService.addNativeScrollingSupport (rv, context, appWidgetId);
    }
    
    public static void notifyWidgetDataChanged (int appWidgetId, AppWidgetManager manager, Context context) {
        NativeScrollService.notifyWidgetDataChanged (appWidgetId, manager, context);
    }
    
    
}
