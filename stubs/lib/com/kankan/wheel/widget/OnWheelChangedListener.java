// Stand-in for the android-wheel library's change listener (no registry serves that library).
package com.kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
