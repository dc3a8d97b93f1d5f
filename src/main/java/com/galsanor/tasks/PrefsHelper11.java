package com.galsanor.tasks;

import android.annotation.TargetApi;
import android.os.Build;
import android.preference.Preference;

/**
 * PrefsHelper for Holo themes: the preferences live in a PrefsFragment, which this helper puts on
 * the screen and which calls setup() once it has inflated them.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PrefsHelper11 extends PrefsHelper {
	private final PrefsFragment fragment;

	public PrefsHelper11(final PrefsActivity activity) {
		super(activity);
		fragment = new PrefsFragment();
		fragment.helper = this;
		activity.getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Preference findPreference(CharSequence key) {
		return fragment.findPreference(key);
	}
}
