/*
 * Supplies the labels 0 to 59 for a minute wheel, formatted by Util.formatHourOrMinute; any index
 * outside that range gets null.
 */
package com.galsanor.tasks.reminder;

import android.content.Context;

import com.kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import com.galsanor.tasks.Util;

public class TimeMinuteWheelAdapter extends
		AbstractWheelTextAdapter {
	public TimeMinuteWheelAdapter(Context context) {
		super(context);
	}

	@Override
	public CharSequence getItemText(int index) {
		String txt = null;
		if (index >= 0 && index < getItemsCount()) {
			txt = "";
			txt += Util.formatHourOrMinute(index);
		}
		return txt;
	}

	@Override
	public int getItemsCount() {
		return 60;
	}
}
