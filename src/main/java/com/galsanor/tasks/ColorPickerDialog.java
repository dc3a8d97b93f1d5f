/*
 * Builds the colour grid inside the dialog's layout when the dialog is created, one swatch per
 * COLORS entry, and hands the tapped colour to the listener before dismissing the dialog.
 */
package com.galsanor.tasks;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Task colour chooser: a grid of colour swatches, the first of which (0) means no colour. A tap
 * reports the colour and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] COLORS = { 0, Color.rgb(204, 0, 0), Color.rgb(255, 136, 0), Color.rgb(255, 204, 0), Color.rgb(0, 153, 0),
			Color.rgb(0, 153, 204), Color.rgb(51, 51, 204), Color.rgb(153, 51, 204), Color.rgb(255, 102, 178), Color.rgb(128, 128, 128) };
	private static final int COLUMNS = 5;

	private final OnColorChangedListener listener;
	private final int initialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Task Color");
		setContentView(R.layout.task_color_dialog);
		LinearLayout grid = (LinearLayout) findViewById(R.id.TaskColorGrid);
		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			// A new horizontal row starts at every COLUMNS-th swatch: the ten colours start rows
			// at indexes 0 and 5, giving two rows of five.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				grid.addView(row);
			}
			// Copied into a final local so each click listener reports its own swatch's colour.
			final int color = COLORS[i];
			View option = getLayoutInflater().inflate(R.layout.color_option, row, false);
			Button button = (Button) option.findViewById(R.id.ColorOptionButton);
			// The first swatch is always labelled None, even when initialColor is 0; any other
			// swatch equal to initialColor gets a check mark, and the rest stay blank.
			button.setText(color == 0 ? "None" : color == initialColor ? "\u2713" : "");
			option.findViewById(R.id.ColorOptionImage).setBackgroundColor(color);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.colorChanged(color);
					dismiss();
				}
			});
			// Zero width with weight 1 gives every swatch in a row an equal share of the row's
			// width.
			row.addView(option, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
