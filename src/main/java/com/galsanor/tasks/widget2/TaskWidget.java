/*
 * Turns home-screen widget broadcasts into start requests for WidgetService, which does the
 * drawing and item handling. onReceive sorts the actions: the standard update goes through the
 * framework to onUpdate, which starts the service once per widget id; the hpp ready and item-click
 * actions go to onReady and onItemClick; hpp ready and finish also set the hpp-scroll preference
 * for that widget. Each request carries widgetSize, which the size subclasses change only inside
 * onUpdate. allAppWidgetIds merges every form of widget id an intent can carry.
 */
package com.galsanor.tasks.widget2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galsanor.tasks.Dbg;
import com.galsanor.tasks.R;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;
import com.galsanor.tasks.db.DBHolder;

import java.util.Set;
import java.util.TreeSet;

public class TaskWidget extends AppWidgetProvider {
	/**
	 * Size code sent to the service; it starts as 2x2 and each size subclass overwrites it before
	 * calling onUpdate here.
	 */
	protected int widgetSize = WidgetPrefs.SIZE_2x2;

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		try {
			/* ensure DB and user preferences are initialized */
			DBHolder.initialize(context);
			if (!UserPrefs.isInitialized()) UserPrefs.init(context);

			Integer widgetId;
			// One service start per id, each carrying one id; an empty array starts nothing.
			for (int w = 0, mx = appWidgetIds.length; w < mx; w++) {
				widgetId = Integer.valueOf(appWidgetIds[w]);
				Intent widgetService = new Intent(context, WidgetService.class);
				widgetService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId.intValue());
				widgetService.putExtra(WidgetHelper.EXTRA_SIZE_CODE, widgetSize);
				context.startService(widgetService);
			}
		}
		catch (Exception e) {
			Dbg.log(getClass().getName() + ".onUpdate", e);
		}
		finally {
			// Runs after a logged exception too, so the DB is closed whether or not a start
			// failed.
			DBHolder.closeDB();
		}
	}

	private void onReady(Context context, Intent intent) {
		try {
			// Takes the standard id extra first, then the hpp id extra, then INVALID_APPWIDGET_ID.
			int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID));

			Intent widgetService = new Intent(context, WidgetService.class);
			// A negative id sends the merged id array from allAppWidgetIds in place of a single
			// id.
			if (widgetId < 0) widgetService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allAppWidgetIds(intent));
			else widgetService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			widgetService.putExtra(WidgetHelper.EXTRA_SIZE_CODE, widgetSize);
			context.startService(widgetService);
		}
		catch (Exception e) {
			Dbg.log(getClass().getName() + ".onReady", e);
		}
	}

	private void onItemClick(Context context, Intent intent) {
		// Unlike onReady there is no try here, so an exception falls through to the catch in
		// onReceive.
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID));

		Intent widgetService = new Intent(context, WidgetService.class);
		widgetService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		widgetService.putExtra(WidgetHelper.EXTRA_SIZE_CODE, widgetSize);
		// Marks the request as a list-item click and passes on the item position, or -1 when the
		// intent has none.
		widgetService.putExtra(WidgetHelper.EXTRA_BUTTON_CODE, R.id.widget_button_list_item);
		widgetService.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", -1));
		context.startService(widgetService);
	}

	/** Distinguishes "ACTION_APPWIDGET_..." actions
	 * from "mobi.intuitit.android.hpp.ACTION_..." and "com.motorola..." actions.
	 */
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			String unknownActionText = "unknown " + action;
			if (Util.equalNoCase(action, "mobi.intuitit.android.hpp.ACTION_READY")) {
	    		// The default here is -1, so the hpp-scroll preference is set only when one of the
	    		// two id extras holds an id of 0 or more.
	    		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", -1));
	    		if (widgetId >= 0) new WidgetPrefs(context, widgetId).setHppScroll(true);
				onReady(context, intent);
			}
			else if (Util.equalNoCase(action, AppWidgetManager.ACTION_APPWIDGET_UPDATE)) super.onReceive(context, intent);
			else if (Util.equalNoCase(action, "mobi.intuitit.android.hpp.ACTION_ITEM_CLICK")) onItemClick(context, intent);
			else if (Util.equalNoCase(action, "com.motorola.blur.home.ACTION_SET_WIDGET_SIZE")) {
				// ignored
			}
			else if (Util.equalNoCase(action, "mobi.intuitit.android.hpp.ACTION_FINISH")) {
				int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", -1));
				if (widgetId >= 0) new WidgetPrefs(context, widgetId).setHppScroll(true);
			}
			//actions that are accepted but ignored here:
			else if (Util.equalNoCase(action, "mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_CLOSE")) {;}
			else if (Util.equalNoCase(action, "mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START")) {;}
			else if (Util.equalNoCase(action, "mobi.intuitit.android.hpp.ACTION_START_FRAME_ANIMATION")) {;}
			else if (Util.equalNoCase(action, "mobi.intuitit.android.hpp.ACTION_START_TWEEN_ANIMATION")) {;}
			else if (Util.equalNoCase(action, "mobi.intuitit.android.hpp.ACTION_STOP_FRAME_ANIMATION")) {;}
			else if (Util.equalNoCase(action, "mobi.intuitit.android.hpp.ACTION_VIEW_CLICK")) {;}
			else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ERROR_SCROLL_CURSOR")) {
				// Prefixing with an empty string logs "null" when the message extra is missing.
				Dbg.log("TaskWidget.onReceive", "" + intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ERROR_MESSAGE"));
			}

			else super.onReceive(context, intent);
		}
		catch (Exception e) {
			Dbg.log(getClass().getName() + ".onReceive", e);
		}
	}
	
	/** @return int[] with all unique >=0 available widgetIds found with action ...APPWIDGET... or action mobi.intuitit.android.hpp... */
	public static int[] allAppWidgetIds(Intent intent) {
		// The TreeSet drops duplicate ids and returns them in ascending order.
		Set<Integer> uniqeIds = new TreeSet<Integer>();
		//bundle(1)
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// A missing single-id extra reads as -1, which the >= 0 test skips.
		if (widgetId >= 0) uniqeIds.add(widgetId);
		//bundle(2)
		widgetId = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", -1);
		if (widgetId >= 0) uniqeIds.add(widgetId);
		//bundle(3): array
		int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		// A missing array extra comes back as null and adds nothing.
		if (widgetIds != null) {
			for (int w = 0, mx = widgetIds.length; w < mx; w++) {
				widgetId = widgetIds[w];
				if (widgetId >= 0) uniqeIds.add(widgetId);
			}
		}
		// Example: single id 5, hpp id 5 and array {3, -1, 5} give {3, 5}.
		widgetIds = new int[uniqeIds.size()];
		int w = 0;//index in new/final int[]
		for (Integer wid : uniqeIds) widgetIds[w++] = wid.intValue();
		return widgetIds;
	}

}
