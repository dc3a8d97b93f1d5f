package com.galsanor.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry point of the home-screen "New Task" shortcut and of the widget's new-task button: opens
 * the Dashboard's new-task dialog, on the widget's list when one is given.
 */
public class NewTaskActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent dashboard = new Intent(this, DashboardActivity.class);
		if (getIntent().getExtras() != null)
			dashboard.putExtras(getIntent().getExtras());
		dashboard.putExtra("newTask", true);
		dashboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(dashboard);
		finish();
	}
}
