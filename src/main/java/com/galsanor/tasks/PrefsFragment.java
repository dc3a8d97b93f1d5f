package com.galsanor.tasks;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PrefsFragment extends PreferenceFragment {

	/**
	 * Assigned before onCreate runs, because onCreate calls helper.setup(). A fragment that the
	 * system restores has none; PrefsHelper11 then puts a new fragment in its place.
	 */
	public PrefsHelper11 helper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		if (helper != null)
			helper.setup();
	}
	
}
