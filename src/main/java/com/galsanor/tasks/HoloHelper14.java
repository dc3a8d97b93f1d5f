/*
 * Ice Cream Sandwich helpers that read holo color resources and adjust the action bar. HoloHelper
 * calls them only after checking the platform level.
 */
package com.galsanor.tasks;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class HoloHelper14 {
	
	public static int selectionColor(Context context, boolean dark) {
		int accent = context.getResources().getColor(dark ?
			android.R.color.holo_blue_dark : android.R.color.holo_blue_bright);
		
		if (dark) {
			// Darkens with factor 0.5 for dark themes and lightens with 0.75 for light ones, using
			// Util.
			accent = Util.colorDarken(accent, 0.5f);
		} else {
			accent = Util.colorLighten(accent, 0.75f);
		}
		
		return accent;
	}
	
	public static int attentionColor(Context context, boolean dark) {
		int color = context.getResources().getColor(dark ?
			android.R.color.holo_red_dark : android.R.color.holo_red_light);
		return color;
	}
	
	public static void setupActionBar(Activity activity, boolean homeAsUpEnabled)
	{
		ActionBar bar = activity.getActionBar();
		
		// Acts only when up navigation is off; with it on, the home button is left unchanged.
		if (!homeAsUpEnabled) {
			bar.setHomeButtonEnabled(false);
		}
	}
}
