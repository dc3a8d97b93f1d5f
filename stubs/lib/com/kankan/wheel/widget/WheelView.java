// Stand-in for the android-wheel library's WheelView (no registry serves that library): a small
// picker that shows the item before, at and after the current one; tapping the item above or
// below steps the wheel back or forward.
package com.kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends LinearLayout {
	private final TextView[] rows = new TextView[3];
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private AbstractWheelTextAdapter adapter;
	private int currentItem;
	private boolean cyclic;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		for (int i = 0; i < rows.length; i++) {
			final int step = i - 1;
			rows[i] = new TextView(context);
			rows[i].setGravity(Gravity.CENTER);
			rows[i].setSingleLine(true);
			rows[i].setTextSize(step == 0 ? 22 : 16);
			rows[i].setPadding(0, 8, 0, 8);
			if (step != 0) {
				rows[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setCurrentItem(currentItem + step);
					}
				});
			}
			addView(rows[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		this.adapter = adapter;
		refresh();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		refresh();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * An index outside the items wraps round on a cyclic wheel and is ignored on another.
	 */
	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0)
			return;
		if (index < 0 || index >= count) {
			if (!cyclic)
				return;
			index = ((index % count) + count) % count;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			refresh();
			for (OnWheelChangedListener listener : changingListeners)
				listener.onChanged(this, old, currentItem);
		}
	}

	private void refresh() {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		for (int i = 0; i < rows.length; i++) {
			int index = currentItem + i - 1;
			if (cyclic && count > 0)
				index = ((index % count) + count) % count;
			CharSequence text = count > 0 && index >= 0 && index < count ? adapter.getItemText(index) : "";
			rows[i].setText(text);
		}
	}
}
