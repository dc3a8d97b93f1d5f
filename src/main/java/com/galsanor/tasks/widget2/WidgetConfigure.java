/*
 * Builds a preference screen that configures one home screen widget and binds it to a preferences
 * file named for the widget ID taken from the launch intent. onCreate loads the XML hierarchy and
 * fills the list choices, including the task lists read from the database. It also wires listeners
 * that copy some changes into WidgetPrefs and, in the lite build, disables a set of options. The
 * activity result stays cancelled until userDone starts WidgetService with the widget ID and
 * widgetSize and then returns RESULT_OK. Defaults can be saved to or restored from external
 * storage through LocalWidgetPrefsBackup, each behind a confirmation dialog.
 */
package com.galsanor.tasks.widget2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.galsanor.tasks.Dbg;
import com.galsanor.tasks.DialogHelper;
import com.galsanor.tasks.LocalWidgetPrefsBackup;
import com.galsanor.tasks.R;
import com.galsanor.tasks.UserPrefs;
import com.galsanor.tasks.Util;
import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.db.DBQueries;

import java.util.ArrayList;

/**
 * Configuration screen for one home screen widget. Settings go to that widget's own preferences
 * file, and widgetSize (SIZE_2x2 here, replaced by subclasses) is sent to WidgetService as
 * "sizeCode" when the user finishes.
 */
public class WidgetConfigure extends PreferenceActivity {

    /**
     * Carries the widget ID and gives access to that widget's preferences file; widgetId is
     * overwritten from the intent extras in onCreate.
     */
    private WidgetPrefs prefs;
    /**
     * Dialog IDs passed to showDialog and matched in onCreateDialog; the offsets from
     * DIALOG_SORT_ORDER keep the three IDs distinct.
     */
    private final static int DIALOG_SORT_ORDER = 100;
    private final static int DIALOG_CONFIRM_SAVE_DEFAULT = DIALOG_SORT_ORDER + 1;
    private final static int DIALOG_CONFIRM_LOAD_DEFAULT = DIALOG_SORT_ORDER + 2;
    
	// Widget size code
	protected int widgetSize = WidgetPrefs.SIZE_2x2; // default

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The database must be open before populateLists queries the task lists; it is closed
        // again at the end of onCreate.
        DBHolder.initialize(this);
        if (!UserPrefs.isInitialized()) UserPrefs.init(this);
        
		// Starts with INVALID_APPWIDGET_ID; the real ID comes from the extras read below, and it
		// stays invalid when the intent has no extras.
		prefs = new WidgetPrefs(this, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		prefs.getPrefs().edit().remove("subtask_display").commit(); // Reset to default
		
		// Set widget title
		setTitle("GTO Widget");
		
		// Connect to widget ID
		setResult(RESULT_CANCELED);
        // RESULT_CANCELED is set first, so leaving the activity any way other than through
        // userDone reports a failed configuration to the widget host.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) prefs.widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        PreferenceManager pman = getPreferenceManager();
        // The name must be set before addPreferencesFromResource, so the hierarchy reads and
        // writes this widget's own file instead of the app's default preferences.
        if (pman != null) pman.setSharedPreferencesName(prefs.getSharedPrefsName());
        // If inflating throws ClassCastException, the error is logged and onCreate returns before
        // any listener is attached or any list is filled.
        try {
        	addPreferencesFromResource(R.xml.widget_preferences);
        } catch (ClassCastException e) {
        	Dbg.log("WidgetConfigure.onCreate", e);
        	return;
        }
        
        // Gives each of these four sub-screens a summary built from its children's titles, unless
        // the XML already supplies one.
        generateScreenSummaries(new String[] { "screen_look_feel", "screen_buttons", "screen_list", "screen_task", });

    	// One shared listener makes pref_save end the configuration the same way the back key
    	// does.
    	Preference.OnPreferenceClickListener userDoneListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				userDone();
				return true;
			}
		};
		findPreference("pref_save").setOnPreferenceClickListener(userDoneListener);

		findPreference("sort_order").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_SORT_ORDER);
				return true;
			}
		});

		// Changing scrollable is also written through WidgetPrefs, and scroll_buttons is set to
		// the opposite state; returning true lets the checkbox persist newValue itself.
		findPreference("scrollable").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean isChecked = (Boolean) newValue; 
				prefs.setScrollable(isChecked);
				CheckBoxPreference scrollButtonPref = (CheckBoxPreference) findPreference("scroll_buttons");
				scrollButtonPref.setChecked(!isChecked);
				return true;
			}
		});

		// Always start list choice page at 0
		findPreference("list_id").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returning false leaves the click unhandled, so ListPreference still opens its
				// choice dialog after the page is reset.
				prefs.setPage(0);
				return false;
			}
		});
		
		// Showing only the first subtask also turns on past tasks
		findPreference("subtask_display").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new value of a ListPreference is normally a String such as "3", which
				// Integer.valueOf turns into 3; the other branches cover an Integer or any other
				// object through its toString.
				int subtaskDisplay;
				if (newValue instanceof Integer) subtaskDisplay = (Integer) newValue;
				else if (newValue instanceof String) subtaskDisplay = Integer.valueOf((String) newValue);
				else subtaskDisplay = Integer.valueOf(newValue.toString());
				
				prefs.setSubtaskDisplay(subtaskDisplay);
				// SUBTASK_ONLY_FIRST_UNDONE is the "Only Show First Subtask" value set in
				// populateLists; change both together.
				if (subtaskDisplay == WidgetPrefs.SUBTASK_ONLY_FIRST_UNDONE) prefs.setShowPast(true);
				
				return true;
			}
		});
		
		findPreference("save_default").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_CONFIRM_SAVE_DEFAULT);
				return true;
			}
		});
		// Checked once at creation: without writable external storage the save option is disabled
		// and its summary explains why.
		if (!LocalWidgetPrefsBackup.isExternalStorageWriteable()) {
			findPreference("save_default").setSummary("SD Card unavailable.");
			findPreference("save_default").setEnabled(false);
		}
		
		findPreference("load_default").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_CONFIRM_LOAD_DEFAULT);
				return true;
			}
		});
		// Also checked only at creation, so a backup saved during this session does not enable
		// load_default until the screen is opened again.
		if (!LocalWidgetPrefsBackup.prefSaveFileExists()) {
			findPreference("load_default").setSummary("No defaults file found.");
			findPreference("load_default").setEnabled(false);
		}

		// Runs while the database opened at the top of onCreate is still available, because the
		// list choice reads from it.
		populateLists();
		
        // Numeric-only input for the scroll size field
        makeEditTextNumeric("scroll_size");
        
    	Preference supportPref = findPreference("pref_support");
        // In the lite build the support entry opens the store listing, and each option named below
        // is disabled; otherwise both the support entry and its category are given a hidden
        // layout.
        if (UserPrefs.isLite()) {
        	supportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    			@Override
    			public boolean onPreferenceClick(Preference preference) {
    				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galsanor.tasks"));
    		        startActivity(marketIntent);
    				return true;
    			}
    		});
    		
        	disableForTrial("theme");
        	disableForTrial("transparency");
        	disableForTrial("scroll_size");
        	disableForTrial("max_lines");
        	disableForTrial("bold_name");
        	disableForTrial("show_date");
        	disableForTrial("day_of_week");
        	disableForTrial("show_time");
        	disableForTrial("show_notes");
        	disableForTrial("highlight_overdue");
        	disableForTrial("indent_subtasks");
		} else {
			// Hide support preference
			supportPref.setLayoutResource(R.layout.support_pref_hidden);
			findPreference("cat_support").setLayoutResource(R.layout.support_pref_hidden);
		}
        
        // Closed once populateLists has read the task lists.
        DBHolder.closeDB();
    }
    
    /**
     * Called from pref_save, the back key and a successful loadDefault. The service is started
     * with the widget ID and size code so the widget is rebuilt with the new settings. Then
     * RESULT_OK is returned together with the widget ID and the activity finishes.
     */
    private void userDone() {
        // First, ensure that widget data is refreshed
        Intent updateService = new Intent(this, WidgetService.class);
        updateService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, prefs.widgetId);
        updateService.putExtra(WidgetHelper.EXTRA_SIZE_CODE, widgetSize);
        startService(updateService);
        
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, prefs.widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
    
    /**
     * Each ListPreference gets two parallel arrays: the entry at index i is the label shown, and
     * the value at index i is the string that gets stored.
     */
    private void populateLists() {
    	// Color list
    	{
	    	ListPreference theme = (ListPreference) findPreference("theme");
	    	theme.setEntryValues(new CharSequence[]{"1", "2"});
	    	theme.setEntries(new CharSequence[]{"Dark", "Light"});
    	}
    	
    	// Button height
    	{
	    	ListPreference buttonHeight = (ListPreference) findPreference("button_height");
	    	buttonHeight.setEntryValues(new CharSequence[]{"1", "2", "3"});
	    	buttonHeight.setEntries(new CharSequence[]{"Thin", "Normal", "Thick"});
    	}
    	
    	// Transparency list
    	{
	    	ListPreference transparency = (ListPreference) findPreference("transparency");
	    	// Stored as a percentage in steps of 10, where "0" is opaque and "100" is clear.
	    	transparency.setEntryValues(new CharSequence[]{"0","10","20","30","40","50","60","70","80","90","100"});
	    	transparency.setEntries(new CharSequence[]{"0 (Opaque)","10","20","30","40","50","60","70","80","90","100 (Clear)"});
    	}
    	
    	// Maximum lines per task
    	{
	    	ListPreference maxLines = (ListPreference) findPreference("max_lines");
	    	// A stored value of "0" stands for an unlimited number of lines.
	    	maxLines.setEntryValues(new CharSequence[]{"0", "1", "2", "3", "4", "5"});
	    	maxLines.setEntries(new CharSequence[]{"Unlimited", "1", "2", "3", "4", "5"});
    	}
    	
    	// Text Size
    	{
	    	ListPreference textSize = (ListPreference) findPreference("text_size");
	    	textSize.setEntryValues(new CharSequence[]{"8", "10", "12", "14", "16", "18", "20", "22", "24"});
	    	textSize.setEntries(new CharSequence[]{"8", "10", "12", "14", "16", "18", "20", "22", "24"});
    	}
    	
    	// List Choice
    	{
	    	ListPreference listIDs = (ListPreference) findPreference("list_id");
	    	ArrayList<CharSequence> entryValues = new ArrayList<CharSequence>();
	    	ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
	    	// Each row adds its _id, written as a decimal string, as the stored value and its name
	    	// as the label. An empty cursor leaves the choice with no entries.
	    	Cursor cursor = DBQueries.getAllListsForWidgetQuery(prefs);
	    	int idCol = cursor.getColumnIndex("_id");
	    	int nameCol = cursor.getColumnIndex("name");
	    	while (cursor.moveToNext()) {
	    		entryValues.add(""+cursor.getInt(idCol));
	    		entries.add(cursor.getString(nameCol));
	    	}
	    	cursor.close();
	    	listIDs.setEntryValues(entryValues.toArray(new CharSequence[]{}));
	    	listIDs.setEntries(entries.toArray(new CharSequence[]{}));
    	}
    	
    	// Click Action
    	{
	    	ListPreference clickAction = (ListPreference) findPreference("click_action");
	    	// The stored value is the widget action's resource ID written as a decimal string.
	    	clickAction.setEntryValues(new CharSequence[] { ""+R.id.widget_action_nothing, ""+R.id.widget_action_open_normal, 
	    			""+R.id.widget_action_open_list, ""+R.id.widget_action_new_task, ""+R.id.widget_action_config, 
	    			""+R.id.widget_action_task_edit, ""+R.id.widget_action_task_complete, ""+R.id.widget_action_sync_all });
	    	clickAction.setEntries(new CharSequence[] { "Nothing", "Open GTO", 
	    			"Open GTO to List", "Create New Task", "Widget Settings", "Edit Task", 
	    			"Complete Task", "Sync All" });
    	}
    	
    	// Subtask Display
    	{
	    	ListPreference subtaskDisplay = (ListPreference) findPreference("subtask_display");
	    	// The values are not in numeric order so that they line up with the labels: "3" is
	    	// "Only Show First Subtask" and "2" is "Hide All Subtasks".
	    	subtaskDisplay.setEntryValues(new CharSequence[] { "0", "1", "3", "2" });
	    	subtaskDisplay.setEntries(new CharSequence[] { "Show All Subtasks", "Show When Expanded in GTO", 
	    			"Only Show First Subtask", "Hide All Subtasks" });
    	}
    	
    	// List Display
    	{
	    	ListPreference subtaskDisplay = (ListPreference) findPreference("showhide_lists");
	    	subtaskDisplay.setEntryValues(new CharSequence[] { "0", "1" });
	    	subtaskDisplay.setEntries(new CharSequence[] { "Show Every List", "Show When Expanded in GTO" });
    	}
    }

    /**
     * The back key calls userDone rather than the default close, so leaving with back returns
     * RESULT_OK and refreshes the widget; every other key goes to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean handled = false;
    	
    	if (keyCode == KeyEvent.KEYCODE_BACK ) { 
    		// Back key saves and closes
    		userDone();
        	handled = true;
       	} else handled = super.onKeyUp(keyCode, event);

		return handled;
    }
    
    /**
     * Switches the field's editor to a number keypad and selects all of its text on focus, so
     * whatever is typed replaces the old value.
     */
    private void makeEditTextNumeric(String prefName) {
    	EditTextPreference pref = (EditTextPreference) findPreference(prefName);
    	EditText text = pref.getEditText();
        text.setInputType(InputType.TYPE_CLASS_NUMBER);
        text.setSelectAllOnFocus(true);
    }
    
    /**
     * A key that is missing or does not name a PreferenceScreen is skipped, because instanceof is
     * false for null. Child titles are joined with ", " and a period is added, so children "Theme"
     * and "Transparency" give "Theme, Transparency." while a screen with no children gives ".".
     */
    private void generateScreenSummaries(String[] screenKeys) {
    	for (String key : screenKeys) {
    		Preference pref = findPreference(key);
    		if (pref instanceof PreferenceScreen) {
    			PreferenceScreen screen = (PreferenceScreen) pref;
    			if (!Util.empty(screen.getSummary())) continue; // Don't touch this

    			// Concatenate summary
    			String summary = "";
    			for (int i=0; i<screen.getPreferenceCount(); i++) {
    				Preference child = screen.getPreference(i);
    				summary += (i==0 ? "" : ", ") + child.getTitle();
    			}
    			summary += ".";

    			pref.setSummary(summary);
    		}
    	}
    }
    
    /**
     * Disables the preference and shows the lite-build notice. A checkbox is also unchecked, and
     * its on and off summaries are replaced, because those take precedence over the plain summary.
     */
    private void disableForTrial(String prefName) {
    	String summary = "Available in Full Version Only";
    	Preference pref = findPreference(prefName);
    	pref.setEnabled(false);
    	pref.setSummary(summary);
    	if (CheckBoxPreference.class.isInstance(pref)) {
    		CheckBoxPreference cbPref = (CheckBoxPreference) pref;
    		cbPref.setChecked(false);
    		cbPref.setSummaryOn(summary);
    		cbPref.setSummaryOff(summary);
    	}
    }
    
    /**
     * Builds the dialog for each of the three IDs. In the confirm dialogs, Yes runs saveDefault or
     * loadDefault before closing, and Cancel only closes. Any other ID is passed to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog result;
    	if (id==DIALOG_SORT_ORDER) {
    		result = DialogHelper.dialogChooseSortOrder(null, prefs, true, this);
    	} else if (id==DIALOG_CONFIRM_SAVE_DEFAULT) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage("The previous widget backup will be lost.\n\nAre you sure you want to save?")
    		       .setIcon(android.R.drawable.ic_dialog_info)
    		       .setTitle("Confirm Backup")
    		       .setCancelable(true)
    		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   saveDefault();
    		        	   dialog.cancel();
    		           }
    		       })
    		       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                dialog.cancel();
    		           }
    		       });
    		result = builder.create();
    	} else if (id==DIALOG_CONFIRM_LOAD_DEFAULT) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage("This widget's settings will be overwritten with the backup. This action cannot be undone.\n\nAre you sure you want to load?")
    		       .setIcon(android.R.drawable.ic_dialog_info)
    		       .setTitle("Confirm Restore")
    		       .setCancelable(true)
    		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   loadDefault();
    		        	   dialog.cancel();
    		           }
    		       })
    		       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                dialog.cancel();
    		           }
    		       });
    		result = builder.create();
    	} else result = super.onCreateDialog(id);
    	return result;
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.help_menu, menu);
    	return true;
    }
	
	/**
	 * Only the help item is handled, by opening the help page in a browser; for any other item the
	 * method returns false.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
        switch (item.getItemId()) {
        // Open Help page
        case R.id.menuHelp: 
        	Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://gtohelp.example/widgets"));
	        startActivity(helpIntent);
	        handled = true;
        	break;
        }
        
        return handled;
	}

    /**
     * Exceptions are only logged, so a failed backup gives the user no feedback.
     */
    private void saveDefault() {
    	try {
    		// Ensure everything is written to file
    		getPreferenceManager();
			// Writes the XML defaults into this widget's file for keys that have no stored value,
			// so the backup holds a complete set of settings.
			PreferenceManager.setDefaultValues(WidgetConfigure.this, prefs.getSharedPrefsName(), 
					MODE_PRIVATE, R.xml.widget_preferences, false);
    		SharedPreferences sp = prefs.getPrefs();
    		
    		// Ensure all checkbox preferences have values
    		ArrayList<String> keys = getPersistentKeys(getPreferenceScreen().getKey());
    		for (String key : keys) {
    			if (!sp.contains(key)) {
    				Preference pref = findPreference(key);
    				if (pref instanceof CheckBoxPreference) sp.edit().putBoolean(key, false).commit();
    			}
    		}
    		
			LocalWidgetPrefsBackup.savePreferences(WidgetConfigure.this, prefs);
		} catch (Exception e) {
			Dbg.log("WidgetConfigure.saveDefault", e);
		}
    }
    
    /**
     * After a restore, userDone refreshes the widget and closes the screen, so the restored values
     * are never shown beside stale ones. On an exception the screen simply stays open.
     */
    private void loadDefault() {
    	try {
			LocalWidgetPrefsBackup.loadPreferences(WidgetConfigure.this, prefs);
			userDone();
		} catch (Exception e) {
			Dbg.log("WidgetConfigure.loadDefault", e);
		}
    }
    
    /** Returns list of persistent keys under root key */
    private ArrayList<String> getPersistentKeys(String groupKey) {
		// Works by recursion: a child group is searched by its own key, and any child with an
		// empty key is skipped together with everything beneath it. Leaves are added only when
		// persistent, so action-only entries without stored values are left out.
		ArrayList<String> result = new ArrayList<String>();
    	Preference pref = findPreference(groupKey);
    	if (pref!=null && pref instanceof PreferenceGroup) {
    		PreferenceGroup group = (PreferenceGroup) pref;
    		for (int z=0; z<group.getPreferenceCount(); z++) {
    			Preference child = group.getPreference(z);
    			if (Util.empty(child.getKey())) continue;
    			if (child instanceof PreferenceGroup) {
    				result.addAll(getPersistentKeys(child.getKey()));
    			} else if (child.isPersistent()) result.add(child.getKey());
    		}
    	}
    	return result;
    }
}
