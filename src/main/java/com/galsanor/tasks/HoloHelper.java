/*
 * Applies themes and picks highlight colors according to the platform level. On Ice Cream Sandwich
 * or later the color and action-bar work goes to HoloHelper14, which reads holo color resources.
 * Older versions get fixed RGB values.
 */
package com.galsanor.tasks;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MenuItem;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoloHelper {
	
	/**
	 * Any themeType other than the three checked values falls through to the holo light theme, and
	 * the return value names the theme actually applied.
	 */
	public static int applyTheme(Activity activity, int themeType) {
		int result;
		
		if (themeType == UserPrefs.THEME_DARK) {
			activity.setTheme(android.R.style.Theme);
			result = UserPrefs.THEME_DARK;
		} else if (themeType == UserPrefs.THEME_LIGHT) {
			activity.setTheme(android.R.style.Theme_Light);
			result = UserPrefs.THEME_LIGHT;
		} else if (themeType == UserPrefs.THEME_HOLO_DARK) {
			activity.setTheme(R.style.GTOThemeHolo);
			result = UserPrefs.THEME_HOLO_DARK;
		} else {
			activity.setTheme(R.style.GTOThemeHoloLight);
			result = UserPrefs.THEME_HOLO_LIGHT;
		}
		
		return result;
	}

	public static void setupActionBar(Activity activity, boolean homeAsUpEnabled) {
		// On Ice Cream Sandwich or later the home button is also disabled when up navigation is
		// off; display-home-as-up is then set on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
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
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			accent = HoloHelper14.selectionColor(context, dark);
		} else {
			// Default colors if we're not running on ICS.
			if (dark) {
				// Fixed fallback colors for versions without the holo color resources.
				accent = Color.rgb(0, 76, 102);
			} else {
				accent = Color.rgb(127, 238, 255);
			}
		}
		
		return accent;
	}
	
	public static int attentionColor(Context context, boolean dark) {
		int color;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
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
