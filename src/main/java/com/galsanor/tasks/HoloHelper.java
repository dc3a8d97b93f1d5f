package com.galsanor.tasks;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MenuItem;

@TargetApi(11)
public class HoloHelper {
	
	public static int applyTheme(Activity activity, int themeType) {
		int result;
		
		if (themeType == 1) {
			activity.setTheme(android.R.style.Theme);
			result = 1;
		} else if (themeType == 2) {
			activity.setTheme(android.R.style.Theme_Light);
			result = 2;
		} else if (themeType == 3) {
			activity.setTheme(R.style.GTOThemeHolo);
			result = 3;
		} else {
			activity.setTheme(R.style.GTOThemeHoloLight);
			result = 4;
		}
		
		return result;
	}

	public static void setupActionBar(Activity activity, boolean homeAsUpEnabled) {
		if (Build.VERSION.SDK_INT >= 14) {
			HoloHelper14.setupActionBar(activity, homeAsUpEnabled);
		}
		ActionBar bar = activity.getActionBar();
		bar.setDisplayHomeAsUpEnabled(homeAsUpEnabled);
	}
	
	public static boolean isOptionsHomeItem(MenuItem menuItem) {
		return
			(menuItem.getItemId() == android.R.id.home);
	}
	
	public static int selectionColor(Context context, boolean dark) {
		int accent;
		
		if (Build.VERSION.SDK_INT >= 14) {
			accent = HoloHelper14.selectionColor(context, dark);
		} else {
			// Default colors if we're not running on ICS.
			if (dark) {
				accent = Color.rgb(0, 76, 102);
			} else {
				accent = Color.rgb(127, 238, 255);
			}
		}
		
		return accent;
	}
	
	public static int attentionColor(Context context, boolean dark) {
		int color;
		
		if (Build.VERSION.SDK_INT >= 14) {
			color = HoloHelper14.attentionColor(context, dark);
		} else {
			// Default colors if we're not running on ICS.
			if (dark) {
				color = Color.rgb(204, 0, 0);
			} else {
				color = Color.rgb(255, 68, 68);
			}
		}
		
		return color;
	}
}
