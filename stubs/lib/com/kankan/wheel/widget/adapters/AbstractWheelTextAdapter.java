// Stand-in for the android-wheel library's text adapter (no registry serves that library).
package com.kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Supplies the texts that a WheelView shows, one per index from 0 to getItemsCount() - 1.
 */
public abstract class AbstractWheelTextAdapter {
	protected final Context context;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	public abstract int getItemsCount();

	public abstract CharSequence getItemText(int index);
}
