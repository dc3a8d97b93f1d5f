/*
 * Turns a launching URI into a WidgetService request, copying the intent's extras and adding the
 * URI flag with target, action and target id, then finishes without showing anything.
 */
package com.galsanor.tasks.widget2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public class URIForwardActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Uri uri = intent.getData();
		List<String> pathSegments = uri.getPathSegments();
		
		Bundle bundle = new Bundle();
		// getExtras returns null when the intent has no extras, so the copy is skipped.
		if (intent.getExtras() != null) {
			bundle.putAll(intent.getExtras());
		}
		bundle.putBoolean(WidgetHelper.EXTRA_KEY_IS_URI_ACTION, true);
		// Missing segments become empty strings; a path /task/open/42 gives target task, action
		// open and id 42.
		bundle.putString(WidgetHelper.EXTRA_KEY_TARGET, pathSegments.size() > 0 ? pathSegments.get(0) : "");		
		bundle.putString(WidgetHelper.EXTRA_KEY_ACTION, pathSegments.size() > 1 ? pathSegments.get(1) : "");		
		bundle.putString(WidgetHelper.EXTRA_KEY_TARGET_ID, pathSegments.size() > 2 ? pathSegments.get(2) : "");

		Intent widgetIntent = new Intent(this, WidgetService.class); 
		widgetIntent.putExtras(bundle);
		startService(widgetIntent);

		finish();
	}
}
