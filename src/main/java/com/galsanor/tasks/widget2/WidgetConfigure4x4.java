/*
 * Configures a 4x4 widget, setting widgetSize to SIZE_4x4 before the shared onCreate runs.
 */
package com.galsanor.tasks.widget2;

import android.os.Bundle;

public class WidgetConfigure4x4 extends WidgetConfigure {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		widgetSize = WidgetPrefs.SIZE_4x4;
    	super.onCreate(savedInstanceState);
	}
}
