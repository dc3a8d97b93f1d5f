/*
 * Sets the 4x3 size code before the shared onUpdate, so each service request it starts carries
 * that size.
 */
package com.galsanor.tasks.widget2;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public class TaskWidget4x3 extends TaskWidget {
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		widgetSize = WidgetPrefs.SIZE_4x3;
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
