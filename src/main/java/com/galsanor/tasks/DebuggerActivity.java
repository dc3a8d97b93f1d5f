/*
 * Shows the stored debug log entries in a list and lets the user erase them or send them by email.
 * onCreate applies the user's theme, wires the two buttons to confirmation dialogs, and binds a
 * cursor from DBQueries to short date, log and error columns. Tapping a row swaps in the full log
 * and error text. Confirming erase clears the logs and restarts the activity so the list is
 * queried again; confirming email builds an ACTION_SEND intent with a version header followed by
 * all log descriptions.
 */
package com.galsanor.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DBQueries;

public class DebuggerActivity extends ListActivity {

	private static final int DIALOG_CLEAR_CONFIRM = 2;
	private static final int DIALOG_EMAIL_ALL_CONFIRM = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are loaded and the theme applied before super.onCreate, because a theme must
		// be set before the activity inflates views; the chosen theme also decides the layout and
		// whether an action bar is set up.
		UserPrefs.init(this);
		int theme = UserPrefs.applyTheme(this);
		boolean holo = UserPrefs.isThemeHolo(theme);
		
		super.onCreate(savedInstanceState);
		setContentView(holo ? R.layout.debug_log_screen : R.layout.debug_log_screen_noholo);
		if(holo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { HoloHelper.setupActionBar(this, true); }
		
		setTitle("Debug Logs");
		
		findViewById(R.id.DebugEraseLogs).setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View view) {
				showDialog(DIALOG_CLEAR_CONFIRM);
			}
		});

		findViewById(R.id.DebugEmail).setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View view) {
				showDialog(DIALOG_EMAIL_ALL_CONFIRM);
			}
		});
		
		// The cursor must supply date_time, log_msg_short and err_msg_short for the row bindings,
		// plus log_msg and err_msg, which are read when a row is tapped.
		Cursor c = DBQueries.getDebugQuery();
		manageCursor(c);
		ListAdapter adapter = new SimpleCursorAdapter(this,
                R.layout.debugger_list_item,
                c,
                new String[] { "date_time", "log_msg_short", "err_msg_short" }, 
                new int[] { R.id.DbgDateTime, R.id.DbgLogMessage, R.id.DbgErrorMessage });
        setListAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		// The list's cursor is managed by the activity only below Gingerbread.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			((SimpleCursorAdapter)getListAdapter()).getCursor().close();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only the tapped row's views are changed, so if the adapter later rebinds that row it
		// shows the short columns again. The cursor is moved to the tapped position to read the
		// full columns and then put back, so the adapter's own position is not disturbed.
		SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
		Cursor c = adapter.getCursor();
		int prevPos = c.getPosition();
		
		c.moveToPosition(position);
		
		String logMessage = c.getString(c.getColumnIndex("log_msg"));
		String errorMessage = c.getString(c.getColumnIndex("err_msg"));
		TextView logView = (TextView)v.findViewById(R.id.DbgLogMessage);
		logView.setText(logMessage);
		TextView errorView = (TextView)v.findViewById(R.id.DbgErrorMessage);
		errorView.setText(errorMessage);
		
		c.moveToPosition(prevPos);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than the two dialog constants return null.
		Dialog result = null;
		if(id == DIALOG_EMAIL_ALL_CONFIRM) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"Select OK to compose an email to DevShop containing these logs.\n\n" + 
					"You will have an opportunity to review and edit the email before sending.\n\n" +
					"No personal information is included in the logs."
					)
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						emailAll();
						dialog.cancel();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			
			AlertDialog alert = builder.create();
			result = alert;
		}
		else if(id == DIALOG_CLEAR_CONFIRM) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.warning)
				.setMessage("This will clear all debug logs from Google Tasks Organizer.")
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The rows are deleted first, then the activity restarts itself so a fresh
						// cursor shows the emptied list.
						DBLocalUtils.clearDebugMessages();
						dialog.cancel();
						reloadActivity();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			
			AlertDialog alert = builder.create();
			result = alert;
		}
		return result;
	}	
	
	private void emailAll() {
		// The body begins with a version line built from version name, version code, a one-letter
		// build type, a P when UserPrefs.getValid() is not negative, and the SDK level; for
		// example name 3.2, code 40, type FULL, getValid 0 and SDK 19 give Version
		// 3.2/40_FP_sdk#19.
		String description = DBLocalUtils.getAllDebugDescriptions();		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String emailSubject = "GTO Debug Logs";
		String emailBody = "\n" +
				"Please review the following GTO debug logs:\n" +
				"Version " + Util.getVersionName(this) + "/" + Util.getVersionCode(this) + "_" + appType() + (UserPrefs.getValid() >= 0 ? "P" : "") + "_sdk#" + Build.VERSION.SDK_INT + "\n" +
				"\n" +
				description;
		emailIntent.setType("plain/text");						
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@devshop.example"});
		
		try {
			startActivity(emailIntent);
		}
		catch(Exception e) {
			// no app can handle ACTION_SEND, tell the user
			try {
				// An exception from the toast itself is swallowed so it does not propagate out of
				// the dialog's click handler.
				Toast.makeText(this, "Could not find email app.", Toast.LENGTH_LONG).show();
			}
			catch(Exception e1) {
			}
		}
	}
	
	/**
	 * Maps the app_type string resource, ignoring case, to B, F or L; any other text is returned
	 * unchanged.
	 */
	private String appType()
	{
		String appType = getString(R.string.app_type);
		String result = appType;
		if(Util.equalNoCase(appType, "BETA")) {
			result = "B";
		}
		else if(Util.equalNoCase(appType, "FULL")) {
			result = "F";
		}
		else if(Util.equalNoCase(appType, "LITE")) {
			result = "L";
		}
		return result;
	}
	
	private void manageCursor(Cursor c)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			startManagingCursor(c);	
		}
	}
	
	/**
	 * Restarts this screen with its own intent; the zero transitions around finish and the
	 * no-animation flag keep the swap from animating, so the list appears to refresh in place.
	 */
	private void reloadActivity() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);	
	}
	
	/**
	 * On Honeycomb and later the action bar home item closes this screen; all other items get the
	 * default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && HoloHelper.isOptionsHomeItem(item)) {
			finish();
			result = true;
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
}
