/*
 * Hosts the preference screens. onCreate opens the database and UserPrefs, picks a theme, points
 * the PreferenceManager at the app's named shared-preferences file, and then hands the screen to a
 * PrefsHelper, or to PrefsHelper11 on the Holo path from Honeycomb on. The helper receives
 * onResume and onStop and builds most of the dialogs that onCreateDialog returns by id;
 * DialogHelper builds the rest. The database opened in onCreate is closed in onDestroy, and
 * ringtone picker results come back through onActivityResult into UserPrefs.
 */
package com.galsanor.tasks;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.galsanor.tasks.db.DBHolder;

import java.util.List;

public class PrefsActivity extends PreferenceActivity {

	/**
	 * Request code that onActivityResult matches to store the picked ringtone.
	 */
	private static final int REQUEST_SET_RINGTONE = 101;

	/**
	 * Dialog ids that onCreateDialog maps to builders; any id not handled there yields a null
	 * dialog.
	 */
	private static final int DIALOG_TRIAL_FEATURE = 2;
	private static final int DIALOG_CONFIRM_PREFS_LOAD = 3;
	private static final int DIALOG_STORAGE_UNAVAILABLE = 4;
	private static final int DIALOG_AUTOSAVE_INFO = 5;
	private static final int DIALOG_CONFIRM_DATABASE_LOAD = 6;
	private static final int DIALOG_SERVER_SYNC_BUSY = 7;
	private static final int DIALOG_CLEANUP_CONFIRM = 8;
	private static final int DIALOG_ABOUT_GTO = 9;
	private static final int DIALOG_UPDATE_DETAILS = 10;
	private static final int DIALOG_REMINDER_DEFAULT_TIME = 12;
	private static final int DIALOG_EULA = 13;
	private static final int DIALOG_REPEAT_MODIFY_EXISTING = 15;
	private static final int DIALOG_CHOOSE_PUSH_LISTS = 16;
	
	private PrefsHelper helper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Set up first, since the theme lookup and the helper below use UserPrefs and the
		// database; the database stays open until onDestroy.
		DBHolder.initialize(this);
		UserPrefs.init(this);
		
		// Stays 1 below Honeycomb, where no theme is applied here, and isThemeHolo then decides
		// from that value.
		int theme = 1;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Applied before super.onCreate so the theme is in place before the window is created.
			theme = UserPrefs.applyTheme(this);
		}
		boolean isHolo = UserPrefs.isThemeHolo(theme);
		
		super.onCreate(savedInstanceState);

		if(isHolo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			HoloHelper.setupActionBar(this, true);
		}
		
		// Naming the file before any preferences are inflated makes the preferences built through
		// this manager read and write that file instead of the default one.
		PreferenceManager pman = getPreferenceManager();
		if(pman != null) {
			pman.setSharedPreferencesName(UserPrefs.getSharedPrefsFileName());
		}

		// On the Holo path setup() is not called here, because PrefsFragment.onCreate calls
		// helper.setup() after inflating the same XML; the older path inflates the XML into the
		// activity itself and sets up at once.
		if(isHolo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			helper = new PrefsHelper11(this);
		} else {
			addPreferencesFromResource(R.xml.preferences);
			helper = new PrefsHelper(this);
			helper.setup();
		}
				
	}
	
	//Restarts this activity without a transition animation.
	public void reloadActivity() {
		// Reuses the launching intent so the restarted screen gets the same extras; overriding the
		// transition both before and after finish, together with the no-animation flag, keeps both
		// the close and the open from animating.
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}
	
	public void reloadApp() {
		// Closes this screen and opens DashboardActivity with the reloadApp extra set to true,
		// suppressing transitions the same way as reloadActivity.
		Intent intent = new Intent(this, DashboardActivity.class);
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("reloadApp", true);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(helper != null) helper.onResume();
	}
	
	@Override
	protected void onStop() {
		if(helper != null) helper.onStop();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with DBHolder.initialize in onCreate.
		DBHolder.closeDB();
		super.onDestroy();
	}

	/**
	 * Left empty so no headers are added; the screens come from the XML or from the helper
	 * instead.
	 */
	@Override
	public void onBuildHeaders(List<Header> target) {
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch(id) {
		case DIALOG_TRIAL_FEATURE: result = helper.dialogTrial(); break;
		case DIALOG_CONFIRM_PREFS_LOAD: result = helper.dialogConfirmPrefsLoad(); break;
		case DIALOG_STORAGE_UNAVAILABLE: result = helper.dialogStorageUnavailable(); break;
		case DIALOG_AUTOSAVE_INFO: result = helper.dialogAutosaveInfo(); break;
		case DIALOG_CONFIRM_DATABASE_LOAD: result = helper.dialogConfirmDatabaseLoad(); break;
		case DIALOG_SERVER_SYNC_BUSY: result = helper.dialogServerSyncBusy(); break;
		case DIALOG_CLEANUP_CONFIRM: result = helper.dialogCleanupConfirm(); break;
		case DIALOG_ABOUT_GTO: result = DialogHelper.dialogAbout(this); break;
		case DIALOG_UPDATE_DETAILS: result = DialogHelper.dialogUpdateDetails(this); break;
		case DIALOG_REMINDER_DEFAULT_TIME: result = helper.dialogReminderDefaultTime(); break;
		case DIALOG_EULA: result = DialogHelper.dialogEula(this); break;
		case DIALOG_REPEAT_MODIFY_EXISTING: result = helper.dialogRepeatModifyExisting(); break;
		case DIALOG_CHOOSE_PUSH_LISTS: result = helper.dialogChoosePushLists(); break;
		}
		
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		// From Honeycomb on, the action bar home item simply closes this screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && HoloHelper.isOptionsHomeItem(item)) {
			finish();
			return result;
		}
		
		switch(item.getItemId()) {
		case R.id.menuHelp:
			// The help item opens the preferences help page in whatever app handles ACTION_VIEW
			// for that URI.
			Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/preferences"));
			startActivity(helpIntent);
			break;
		default:
			// Returning false lets other handlers process items this menu does not own.
			result = false;
		}
		
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case REQUEST_SET_RINGTONE:
			// A cancelled picker leaves the stored sound unchanged.
			if(resultCode == RESULT_OK) {
				// RingtoneManager gives a null URI when no sound is picked, and that case is
				// stored as an empty string.
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				
				if(uri == null) {
					UserPrefs.setRingtoneSound("");
				} else {
					String ringtonePath = uri.toString();
					UserPrefs.setRingtoneSound(ringtonePath);
				}
			}
		}
	}
	
}
