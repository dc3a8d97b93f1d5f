/*
 * Supplies the 24 hour labels for a wheel picker, either in 12-hour form with AM or PM or
 * formatted by Util.formatHourOrMinute; any index outside 0 to 23 gets null.
 */
package com.galsanor.tasks.reminder;

import android.content.Context;

import com.kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import com.galsanor.tasks.Util;

public class TimeHourWheelAdapter extends
		AbstractWheelTextAdapter {

	private boolean showAmPm = false;
	
	public TimeHourWheelAdapter(Context context, boolean showAmPm) {
		super(context);
		this.showAmPm = showAmPm;
	}

	@Override
	public CharSequence getItemText(int index) {
		String txt = null;
		if (index >= 0 && index < getItemsCount()) {
			if(showAmPm){
				// Index 0 becomes "12  AM", 12 becomes "12  PM" and 13 becomes " 1  PM"; the
				// leading space pads single digits to two characters.
				int hourCycleIndex = index % 12;
				if(hourCycleIndex == 0){
					hourCycleIndex = 12;
				}
				
				txt = "";
				if(hourCycleIndex < 10){
					txt += " ";
				} 
				txt+=hourCycleIndex;
				txt +="  "+(index<12?"AM":"PM");
			} else {
				txt = Util.formatHourOrMinute(index);
			}
		}
		return txt;
	}

	@Override
	public int getItemsCount() {
		return 24;
	}
}
