package com.galsanor.tasks.pref;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A checkbox preference whose summary is shown whole rather than cut after a few lines.
 */
public class CheckboxPrefLong extends CheckBoxPreference {
	public CheckboxPrefLong(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		if (summary != null)
			summary.setMaxLines(Integer.MAX_VALUE);
	}
}
