/*
 * Configures a 3x3 widget, setting widgetSize to SIZE_3x3 before the shared onCreate runs.
 */
package com.galsanor.tasks.widget2;

import android.os.Bundle;

public class WidgetConfigure3x3 extends WidgetConfigure {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		widgetSize = WidgetPrefs.SIZE_3x3;
    	super.onCreate(savedInstanceState);
	}
}
