/*
 * Configures a PrefsActivity's settings screen and builds the dialogs it opens. setup fills list
 * choices, makes some text fields numeric, writes summaries from UserPrefs, and attaches listeners
 * that write to UserPrefs, start other activities, or call the activity's showDialog with one of
 * the private integer ids. Those ids match by name the public dialog* methods, which build each
 * AlertDialog and apply the confirmed choice to the database or UserPrefs. Some listeners set
 * static fields on DashboardActivity and then finish the activity, so the dashboard can act on
 * them. onResume refreshes the deleted-lists picker, and onStop sets a UserPrefs flag and
 * autosaves preferences on a background thread.
 */
package com.galsanor.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.kankan.wheel.widget.WheelView;
import com.galsanor.tasks.db.DBLocalUtils;
import com.galsanor.tasks.db.DBQueries;
import com.galsanor.tasks.db.ExtrasProvider;
import com.galsanor.tasks.pref.CheckboxPrefLong;
import com.galsanor.tasks.reminder.TimeHourWheelAdapter;
import com.galsanor.tasks.reminder.TimeMinuteWheelAdapter;
import com.galsanor.tasks.sync2.CalendarSync;
import com.galsanor.tasks.sync2.ServerSync;
import com.galsanor.tasks.sync2.ServerSync.SyncType;

import java.util.ArrayList;

public class PrefsHelper {
	/**
	 * Dialog ids given to the activity's showDialog and removeDialog. Each value here is distinct,
	 * so no two dialogs share an id.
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
	/**
	 * Request code for the ringtone picker started with startActivityForResult, so its result can
	 * be told apart from other results.
	 */
	private static final int REQUEST_SET_RINGTONE = 101;
	private static final int DIALOG_REMINDER_DEFAULT_TIME = 12;
	private static final int DIALOG_REPEAT_MODIFY_EXISTING = 15; 
	private static final int DIALOG_CHOOSE_PUSH_LISTS = 16;
	/**
	 * Host activity. It finds preferences by key and shows dialogs, and it is the Context for
	 * intents, toasts and the backup helpers.
	 */
	protected PrefsActivity activity;

	/**
	 * Only stores the activity. setup must run after the activity has loaded its preference
	 * hierarchy, because every step looks preferences up by key.
	 */
	public PrefsHelper(final PrefsActivity activity) {
		this.activity = activity;
	}

	/**
	 * Every key used here must exist, because each lookup except pref_license_check is cast and
	 * used with no null check. Summaries are written from UserPrefs once here and refreshed later
	 * by the listeners that change those values.
	 */
	@SuppressWarnings("deprecation")
	public void setup() {
		// Builds a summary from the child titles for each listed sub-screen that has none of its
		// own.
		generateScreenSummaries(new String[] { "cat_tasks", "cat_task_advanced", "cat_lists", "cat_list_advanced", "cat_behavior", "cat_auto_sync", "cat_calendar", "cat_cal_advanced",
				"cat_sync_advanced", "cat_reminder", "cat_reminder_advanced", "cat_repeat", "cat_dialog", "cat_filters", "cat_backup", "cat_advanced" });
		populateLists();
		// These fields show a number keyboard, but the stored value is still a String, which is
		// why the offset listener below parses it.
		makeEditTextNumeric("pref_snooze");
		makeEditTextNumeric("pref_max_lines_name");
		makeEditTextNumeric("pref_max_lines_notes");
		makeEditTextNumeric("pref_reminder_default_offset");
		summarize24HourFormat();
		summarizeReminderDefaults();

		// Each click discards the cached dialog and rebuilds it, so content computed at build
		// time, such as the cleanup counts, is current.
		simpleDialogPreference("pref_cleanup_tasks", DIALOG_CLEANUP_CONFIRM);
		simpleDialogPreference("pref_backup_autosave_info", DIALOG_AUTOSAVE_INFO);
		simpleDialogPreference("pref_show_update_details", DIALOG_UPDATE_DETAILS);
		simpleDialogPreference("pref_about_gto", DIALOG_ABOUT_GTO);

		ListPreference themePref = (ListPreference) findPreference("pref_theme");
		// Compares the chosen value with the current theme number as text. For example, picking
		// "3" while theme 4 is active stores 3 and reloads the app. Returning false stops the
		// ListPreference from persisting the value, so UserPrefs.setTheme is the only place it is
		// stored.
		themePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (!Util.equalNoCase(newValue.toString(), "" + UserPrefs.getTheme())) {
					UserPrefs.setTheme(newValue.toString());
					activity.reloadApp();
				}
				return false;
			}
		});

		// Renaming the calendar is only allowed after a push has happened.
		if (!CalendarSync.hasPushOccurred(activity)) {
			Preference gcalName = findPreference("pref_gcal_name");
			gcalName.setEnabled(false);
			gcalName.setSummary("Please wait for a full sync to occur before renaming the calendar.");
		}

		Preference supportPref = findPreference("pref_support");
		// Lite build: the support entry opens the store page and the full-version settings are
		// disabled. Otherwise the support entry and its category get a hidden layout.
		if (UserPrefs.isLite()) {
			supportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galsanor.tasks"));
					activity.startActivity(marketIntent);
					return true;
				}
			});
			// If any key is missing, disableForTrial throws. The catch logs it, and the keys after
			// it in this list stay enabled.
			try {
				disableForTrial("pref_collapse_tasks");
				disableForTrial("pref_small_checkbox");
				disableForTrial("pref_checkbox_padding");
				disableForTrial("pref_show_headings");
				disableForTrial("pref_heading_colors");
				disableForTrial("pref_headings_smart");
				disableForTrial("pref_choose_ringtone");
				disableForTrial("pref_combine_reminders");
				disableForTrial("pref_calendar_picker");
				disableForTrial("pref_select_cal_day_on_click");
				disableForTrial("pref_first_day_of_week");
				disableForTrial("pref_push_gcal");
				disableForTrial("pref_gcal_name");
				disableForTrial("pref_push_done_tasks");
				disableForTrial("pref_dragndrop");
				disableForTrial("pref_theme");
				disableForTrial("pref_pull_extras_from_lite");
				disableForTrial("pref_rollover_default");
				disableForTrial("pref_rocd_default");
			} catch (Exception e) {
				Dbg.log("PrefsActivity.onCreate", e);
			}
		} else {
			supportPref.setLayoutResource(R.layout.support_pref_hidden);
			findPreference("cat_support").setLayoutResource(R.layout.support_pref_hidden);
		}

		ListPreference frequencyPref = (ListPreference) findPreference("pref_sync_frequency");
		// The value is stored in UserPrefs before scheduleNextRun, so the next run is scheduled
		// with the new frequency. Returning true lets the preference persist the value too.
		frequencyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				UserPrefs.setSyncFrequencyMinutes((String) newValue);
				ServerSync.scheduleNextRun(activity);
				return true;
			}
		});

		findPreference("pref_choose_ringtone").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				// The picker offers notification, ringtone and alarm sounds together, because the
				// three type flags are OR'd into one value.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Choose Ringtone");
				// getRingtoneSound is given the default notification URI. An empty result opens
				// the picker with nothing preselected.
				String currentValue = UserPrefs.getRingtoneSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				if (Util.empty(currentValue)) {
					// The cast chooses the Parcelable overload of putExtra, since a bare null
					// would match several overloads.
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
				} else {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentValue));
				}
				activity.startActivityForResult(intent, REQUEST_SET_RINGTONE);
				return true;
			}
		});

		findPreference("pref_debug_logs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				activity.startActivity(new Intent(activity, DebuggerActivity.class));
				return true;
			}
		});

		findPreference("pref_deleted_tasks").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Static fields carry the request to DashboardActivity. They must be set before
				// finish so the dashboard finds them when it comes back.
				DashboardActivity.displayDeletedTasks = true;
				activity.finish();
				return true;
			}
		});

		findPreference("pref_edit_lists").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				DashboardActivity.showDialogOnResume = true;
				// This number is a dialog id in DashboardActivity's own numbering, not one of the
				// ids declared in this class.
				DashboardActivity.dialogOnResume = 6;
				activity.finish();
				return true;
			}
		});

		findPreference("pref_edit_accounts").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				DashboardActivity.showDialogOnResume = true;
				DashboardActivity.dialogOnResume = 11;
				activity.finish();
				return true;
			}
		});

		findPreference("pref_filtering").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				DashboardActivity.showDialogOnResume = true;
				DashboardActivity.dialogOnResume = 43;
				activity.finish();
				return true;
			}
		});

		findPreference("pref_backup_load_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Loading only reads the backup, so readable storage is enough. A confirm dialog
				// comes first because current preferences get overwritten.
				if (LocalPrefsBackup.isExternalStorageReadable()) {
					activity.showDialog(DIALOG_CONFIRM_PREFS_LOAD);
				} else {
					activity.showDialog(DIALOG_STORAGE_UNAVAILABLE);
				}
				return true;
			}
		});

		findPreference("pref_backup_save_data").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Saving needs writable storage and no running server sync. A busy sync shows a
				// dialog instead of starting the backup.
				if (LocalDataBackup.isExternalStorageWriteable()) {
					if (ServerSync.isBusy()) {
						activity.showDialog(DIALOG_SERVER_SYNC_BUSY);
					} else {
						LocalDataBackup.backupDatabase(activity);
					}
				} else {
					activity.showDialog(DIALOG_STORAGE_UNAVAILABLE);
				}
				return true;
			}
		});

		findPreference("pref_backup_load_data").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Restoring the database needs readable storage and an idle sync, then
				// confirmation, because it replaces accounts, lists and tasks.
				if (LocalDataBackup.isExternalStorageReadable()) {
					if (ServerSync.isBusy()) {
						activity.showDialog(DIALOG_SERVER_SYNC_BUSY);
					} else {
						activity.showDialog(DIALOG_CONFIRM_DATABASE_LOAD);
					}
				} else {
					activity.showDialog(DIALOG_STORAGE_UNAVAILABLE);
				}
				return true;
			}
		});

		findPreference("pref_backup_export_data").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Export has the same two checks as saving: writable storage first, then no
				// running server sync.
				if (LocalDataBackup.isExternalStorageWriteable()) {
					if (ServerSync.isBusy()) {
						activity.showDialog(DIALOG_SERVER_SYNC_BUSY);
					} else {
						LocalDataBackup.exportDatabase(activity);
					}
				} else {
					activity.showDialog(DIALOG_STORAGE_UNAVAILABLE);
				}
				return true;
			}
		});

		findPreference("pref_pull_extras_from_lite").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The import runs on its own thread and reports through toastInThread. An empty
				// result shows the finished message; any other text is shown as the result.
				new Thread() {
					@Override
					public void run() {
						Util.toastInThread(activity, "Importing extras.", Toast.LENGTH_SHORT);
						String extraResult = ExtrasProvider.getExtrasFromLite(activity);
						Util.toastInThread(activity, Util.empty(extraResult) ? "Finished importing extras." : extraResult, Toast.LENGTH_LONG);
					}
				}.start();

				return true;
			}
		});

		findPreference("pref_shortcut_new_task").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				// The current home app is resolved so the install broadcast can be limited to that
				// package with setPackage.
				ComponentName homeApp = homeIntent.resolveActivity(activity.getPackageManager());

				Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
				// The shortcut opens NewTaskActivity in a new task, since launchers start it from
				// outside this app.
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shortcutIntent.setComponent(new ComponentName(activity, NewTaskActivity.class));

				Intent installer = new Intent();
				installer.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				installer.putExtra(Intent.EXTRA_SHORTCUT_NAME, "New Task");
				installer.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, UserPrefs.iconResource()));
				installer.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				installer.setPackage(homeApp.getPackageName());
				activity.sendBroadcast(installer);

				return true;
			}
		});

		findPreference("pref_24h_format").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					// A checkbox preference passes a Boolean. The summary is refreshed after the
					// value is stored, so it shows the chosen style.
					boolean isChecked = (Boolean) newValue;
					UserPrefs.set24HourFormat(isChecked);
					summarize24HourFormat();
				} catch (Exception e) {
					Dbg.log("PrefsActivity.onCreate", e);
				}
				return true;
			}
		});

		findPreference("pref_reminder_default_offset").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					// Text that does not parse as an int throws here, and the value is refused.
					int val = Integer.parseInt((String) newValue);
					// For example, "3" is stored as 3 and the summary becomes "3 days ahead".
					// Returning false in the catch keeps the old text.
					UserPrefs.setReminderDefaultOffset(val);
					summarizeReminderDefaults();
				} catch (Exception e) {
					Dbg.log("PrefsActivity.onCreate", e);
					return false;
				}
				return true;
			}
		});

		findPreference("pref_reminder_default_time").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				activity.showDialog(DIALOG_REMINDER_DEFAULT_TIME);
				return true;
			}
		});

		findPreference("pref_repeat_modify_existing").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Removing the dialog first forces a rebuild, so the repeat count and checkbox
				// defaults are read again.
				activity.removeDialog(DIALOG_REPEAT_MODIFY_EXISTING);
				activity.showDialog(DIALOG_REPEAT_MODIFY_EXISTING);
				return true;
			}
		});

		findPreference("pref_push_lists").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				activity.showDialog(DIALOG_CHOOSE_PUSH_LISTS);
				return true;
			}
		});

		try {
			Preference plc = findPreference("pref_license_check");
			// The license entry is wired only when its key is found.
			if (plc != null) {
				plc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Toast.makeText(activity, "Checking license...", Toast.LENGTH_SHORT).show();
						UserPrefs.check(activity, true);
						return true;
					}
				});
			}
		} catch (Exception e) {
		}

		// Each setting has two checkboxes. One listener per setting writes UserPrefs and sets both
		// boxes, so they always match.
		final CheckboxPrefLong prefSyncExtras = (CheckboxPrefLong) findPreference("pref_sync_extras");
		final CheckboxPrefLong prefSyncExtras2 = (CheckboxPrefLong) findPreference("pref_sync_extras2");
		final CheckboxPrefLong prefShortExtras = (CheckboxPrefLong) findPreference("pref_short_extras");
		final CheckboxPrefLong prefShortExtras2 = (CheckboxPrefLong) findPreference("pref_short_extras2");

		OnPreferenceChangeListener syncExtrasListener = new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean isChecked = (Boolean) newValue;
				UserPrefs.setSyncExtras(isChecked);
				prefSyncExtras.setChecked(isChecked);
				prefSyncExtras2.setChecked(isChecked);
				// Returning false stops the clicked checkbox from persisting the value itself,
				// leaving UserPrefs as the only store.
				return false;
			}
		};
		OnPreferenceChangeListener shortExtrasListener = new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean isChecked = (Boolean) newValue;
				UserPrefs.setShortExtras(isChecked);
				prefShortExtras.setChecked(isChecked);
				prefShortExtras2.setChecked(isChecked);
				return false;
			}
		};

		// The initial state comes from UserPrefs, because the listeners never let the checkboxes
		// persist their own value.
		prefSyncExtras.setChecked(UserPrefs.getSyncExtrasRawValue());
		prefSyncExtras2.setChecked(UserPrefs.getSyncExtrasRawValue());

		prefShortExtras.setChecked(UserPrefs.getShortExtras());
		prefShortExtras2.setChecked(UserPrefs.getShortExtras());

		prefSyncExtras.setOnPreferenceChangeListener(syncExtrasListener);
		prefSyncExtras2.setOnPreferenceChangeListener(syncExtrasListener);
		prefShortExtras.setOnPreferenceChangeListener(shortExtrasListener);
		prefShortExtras2.setOnPreferenceChangeListener(shortExtrasListener);
	}

	/**
	 * Delegates to the activity. Every preference lookup in this class goes through here.
	 */
	protected Preference findPreference(CharSequence key) {
		return activity.findPreference(key);
	}

	/**
	 * Entries and entry values are parallel arrays: the label at index i is shown for the value at
	 * index i, which is what gets stored. Both arrays must keep the same length and order.
	 */
	private void populateLists() {
		ListPreference dateFormats = (ListPreference) findPreference("pref_date_format");
		dateFormats.setEntryValues(new String[] { "0", "1", "2", "3" });
		// The first option's label includes the device's own date format description.
		dateFormats.setEntries(new String[] { "System (" + Util.getSystemDateFormatDescription(activity) + ")", "MM-DD-YY", "DD-MM-YY", "YY-MM-DD" });

		ListPreference dragndrops = (ListPreference) findPreference("pref_dragndrop");
		dragndrops.setEntryValues(new String[] { "0", "1", "2" });
		dragndrops.setEntries(new String[] { "Never show handles", "Show on selected task", "Always show handles" });

		ListPreference collapseListChoice = (ListPreference) findPreference("pref_list_collapse_choice");
		collapseListChoice.setEntryValues(new String[] { "0", "1", "2" });
		collapseListChoice.setEntries(new String[] { "Never", "Only Custom Order", "Always" });

		ListPreference firstDay = (ListPreference) findPreference("pref_first_day_of_week");
		// The values are not consecutive: Sunday stores "1", Monday "2" and Saturday "7".
		firstDay.setEntryValues(new String[] { "1", "2", "7" });
		firstDay.setEntries(new String[] { "Sunday", "Monday", "Saturday" });

		ListPreference colorTheme = (ListPreference) findPreference("pref_theme");
		// Stored values 2 and 1 keep their numbers across versions but change labels. Before
		// Honeycomb they read Light and Dark. From Honeycomb on they read Classic Light and
		// Classic Dark, and Light and Dark move to 4 and 3.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			colorTheme.setEntryValues(new String[] { "4", "3", "2", "1" });
			colorTheme.setEntries(new String[] { "Light (Default)", "Dark", "Classic Light", "Classic Dark" });
		} else {
			colorTheme.setEntryValues(new String[] { "2", "1" });
			colorTheme.setEntries(new String[] { "Light (Default)", "Dark" });
		}

		// Fills the quick-add list choices from all lists, using each row's id as the value and
		// name_email as the label.
		populateListFromCursor(DBQueries.getAllListsQuery(), "name_email", "pref_quickadd_list");
	}

	/**
	 * Disables the preference and sets a full-version-only summary. A missing key throws at
	 * setEnabled, and setup's catch around the calls handles it.
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	private void disableForTrial(String prefName) {
		String summary = "Available in Full Version Only";
		Preference pref = findPreference(prefName);
		pref.setEnabled(false);
		pref.setSummary(summary);

		// Checkbox preferences show their on/off summaries instead of the plain one.
		if (CheckBoxPreference.class.isInstance(pref)) {
			CheckBoxPreference cbPref = (CheckBoxPreference) pref;
			cbPref.setSummaryOn(summary);
			cbPref.setSummaryOff(summary);
		}
	}

	/**
	 * Changes the EditText inside the preference's dialog so a number keyboard is offered.
	 * Select-all on focus lets typing replace the old value.
	 */
	private void makeEditTextNumeric(String prefName) {
		EditTextPreference pref = (EditTextPreference) findPreference(prefName);
		EditText text = pref.getEditText();
		text.setInputType(InputType.TYPE_CLASS_NUMBER);
		text.setSelectAllOnFocus(true);
	}

	/**
	 * Lite upsell dialog. "View Market" cancels the dialog and then opens the store page; an
	 * exception from startActivity is logged instead of propagating.
	 */
	public Dialog dialogTrial() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder
				.setMessage(
						"Thank you for using GTO Lite!\n\n" + "The full version features:\n\n" + "-Calendar-style date picker.\n" + "-Collapsible subtasks.\n" + "-Removes ads.\n"
								+ "-Multi-level sorting.\n" + "-Enable drag and drop handle on all tasks.\n" + "-Push tasks to your Android Calendar.\n"
								+ "-Integration with Pure Calendar Widget & Agenda Widget from Everybody all the Time.\n" + "-Full widget customization.\n"
								+ "-Hide tasks in distant future.\n" + "-Light and dark display themes.\n")
				.setIcon(UserPrefs.iconResource()).setTitle("Lite Version").setCancelable(true).setPositiveButton("View Market", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int id) {
						dialog.cancel();
						try {
							Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galsanor.tasks"));
							activity.startActivity(marketIntent);
						} catch (Exception e) {
							Dbg.log(getClass().getName() + ".dialogTrial", e);
						}
					}
				}).setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * On Yes, loadSettings loads the backup and reloads the activity before the dialog is
	 * cancelled.
	 */
	public Dialog dialogConfirmPrefsLoad() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Preferences Load").setIcon(R.drawable.warning)
				.setMessage("This will overwrite your current preferences with those found in the backup file.\n\nAre you sure you want to proceed?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadSettings();
						dialog.cancel();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		return builder.create();
	}

	/**
	 * Shown when the storage checks in setup fail. It has a single OK button that only closes it.
	 */
	public Dialog dialogStorageUnavailable() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Storage Error").setIcon(R.drawable.warning).setMessage(
				activity.getString(R.string.app_name) + " could not access the SD card.\n"
						+ "If your device is connected to a computer through USB, please disconnect the USB cable and try again.").setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		return builder.create();
	}

	public Dialog dialogAutosaveInfo() {
		// The second sentence depends on the build: lite talks about upgrading, full talks about
		// reinstalling.
		String message = "GTO automatically attempts to keep a copy of your settings " + "in a backup file, located on the SD Card at GTO_Backup/preferences.txt.\n\n"
				+ (UserPrefs.isLite() ? "When you upgrade to the full version of GTO" : "If you ever need to reinstall GTO") + ", you can choose to restore your "
				+ "settings from this file.";

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Settings Autosave").setIcon(UserPrefs.iconResource()).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		return builder.create();
	}

	/**
	 * Reached only after setup has found readable storage and no running sync. Yes restores from
	 * the backup through LocalDataBackup.loadBackup.
	 */
	public Dialog dialogConfirmDatabaseLoad() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder
				.setTitle("Database Load")
				.setIcon(R.drawable.warning)
				.setMessage(
						"This will overwrite your current database with the saved database file. "
								+ "This will replace your current accounts, lists, and tasks. If you have any unsynced tasks, they will be lost.\n\n"
								+ "Are you sure you want to restore everything from the saved database?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LocalDataBackup.loadBackup(activity);
						dialog.cancel();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		return builder.create();
	}

	/**
	 * Shown instead of a backup, restore or export action while ServerSync reports busy.
	 */
	public Dialog dialogServerSyncBusy() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder
				.setTitle("Sync in Progress")
				.setIcon(R.drawable.warning)
				.setMessage(
						"This action can't be performed during a server sync. " + "Please wait until the current sync is finished and try again.").setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
		return builder.create();
	}

	/**
	 * Rows are read into three parallel arrays of equal size, and the item index selects the id.
	 * Element types must be Long, String and Boolean, or the casts throw.
	 */
	public Dialog dialogChoosePushLists() {
		final ArrayList<Object[]> pushInfos = DBLocalUtils.getAllListPushInfo();
		final int size = pushInfos.size();
		final long[] ids = new long[size];
		final String[] names = new String[size];
		final boolean[] choices = new boolean[size];

		// Each row holds the list id, its name and whether it is pushed.
		for (int i = 0; i < size; i++) {
			final Object[] row = pushInfos.get(i);
			ids[i] = (Long) row[0];
			names[i] = (String) row[1];
			choices[i] = (Boolean) row[2];
		}

		// Each tick is written at once. For example, ticking the third name calls
		// setListPushGCal(ids[2], true). OK only closes the dialog, and cancelling does not undo
		// ticks.
		final OnMultiChoiceClickListener listener = new OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				DBLocalUtils.setListPushGCal(ids[which], isChecked);
			}
		};

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Calendar Push Lists").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		builder.setMultiChoiceItems(names, choices, listener);
		final AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		// Back can close the dialog, but a touch outside cannot.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public Dialog dialogCleanupConfirm() {
		// Both lists are read when the dialog is built, so the counts in the message match what
		// Yes deletes.
		final ArrayList<Long> emptyTasks = DBLocalUtils.getEmptyTasks();
		final ArrayList<Long> duplicateTasks = DBLocalUtils.getDuplicateTasks();

		// An id that is both empty and duplicated is counted and deleted once, as empty. For
		// example, empty [5, 9] and duplicates [9, 12] give 2 empty tasks and 1 pair.
		duplicateTasks.removeAll(emptyTasks);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Confirm Cleanup").setIcon(R.drawable.warning).setMessage(
				"Found " + emptyTasks.size() + " empty tasks and " + duplicateTasks.size() + " pairs of duplicate tasks (Only one task of each pair will be deleted).\n\n"
						+ "Are you sure you want to delete these?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(activity, "Cleaning...", Toast.LENGTH_SHORT).show();
				// Deletion runs off the UI thread. A send-only syncAccount with -1L follows, then
				// a finish toast.
				new Thread() {
					@Override
					public void run() {
						DBLocalUtils.deleteTasks(emptyTasks);
						DBLocalUtils.deleteTasks(duplicateTasks);
						ServerSync.syncAccount(-1L, SyncType.SEND_ONLY, activity);
						Util.toastInThread(activity, "Finished task cleanup.", Toast.LENGTH_SHORT);
					}
				}.start();
				dialog.cancel();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		return builder.create();
	}

	/**
	 * Custom dialog with no title and two cyclic wheels. The wheel index is stored directly as the
	 * hour or minute, and the wheels start at the stored values.
	 */
	public Dialog dialogReminderDefaultTime() {
		final Dialog dialog = new Dialog(activity);

		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.time_picker_dialog, null);

		final WheelView hourWheel = (WheelView) layout.findViewById(R.id.HourWheel);
		final WheelView minuteWheel = (WheelView) layout.findViewById(R.id.MinuteWheel);
		Button okButton = (Button) layout.findViewById(R.id.DialogOK);
		Button cancelButton = (Button) layout.findViewById(R.id.DialogCancel);

		hourWheel.setCyclic(true);
		// The adapter is passed true when 12-hour display is on, so labels change while the index
		// still runs over the same hours.
		hourWheel.setViewAdapter(new TimeHourWheelAdapter(activity, !UserPrefs.is24HourFormat()));
		hourWheel.setCurrentItem(UserPrefs.getReminderDefaultHour());

		minuteWheel.setCyclic(true);
		minuteWheel.setViewAdapter(new TimeMinuteWheelAdapter(activity));
		minuteWheel.setCurrentItem(UserPrefs.getReminderDefaultMinute());

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserPrefs.setReminderDefaultHour(hourWheel.getCurrentItem());
				UserPrefs.setReminderDefaultMinute(minuteWheel.getCurrentItem());
				// The summary is refreshed after both values are stored, so the new time shows at
				// once.
				summarizeReminderDefaults();
				dialog.cancel();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.setCancelable(true);
		// requestWindowFeature must come before setContentView, or Android rejects the feature
		// request.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		return dialog;
	}

	/**
	 * The counts and the two default checkboxes are read when the dialog is built, so the message
	 * and OK's update use the same values.
	 */
	public Dialog dialogRepeatModifyExisting() {
		final int repeatCount = DBLocalUtils.countRepeats();
		final boolean defaultRollover = ((CheckboxPrefLong) findPreference("pref_rollover_default")).isChecked();
		final boolean defaultROCD = ((CheckboxPrefLong) findPreference("pref_rocd_default")).isChecked();

		// For example, 4 repeats with rollover on and ROCD off reads: edit all 4 repeating tasks
		// to enable Automatic Rollover and disable Rollover to Current Day.
		final String message = "This will edit all " + repeatCount + " repeating tasks to " + (defaultRollover ? "enable" : "disable") + " Automatic Rollover and "
				+ (defaultROCD ? "enable" : "disable") + " Rollover to Current Day.";

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message).setIcon(R.drawable.warning).setTitle("Modify Existing Repeats").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				DBLocalUtils.updateAllRepeats(defaultRollover, defaultROCD);
				dialog.cancel();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});

		final AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * The reload follows the load, so the screen shows the restored values.
	 */
	private void loadSettings() {
		LocalPrefsBackup.loadPreferences(activity);
		activity.reloadActivity();
	}

	/**
	 * Column 0 supplies each value as a string and nameColumn supplies the label. For example, id
	 * 7 named "Work" becomes the value "7" with the entry "Work". The cursor is closed here, so
	 * callers pass a fresh one each time. An empty cursor clears both arrays.
	 */
	private void populateListFromCursor(Cursor c, String nameColumn, String prefName) {
		ArrayList<String> listNames = new ArrayList<String>();
		ArrayList<String> listIds = new ArrayList<String>();
		while (c.moveToNext()) {
			listNames.add(c.getString(c.getColumnIndex(nameColumn)));
			listIds.add(new StringBuilder().append(c.getInt(0)).toString());
		}
		c.close();
		ListPreference quickAddList = (ListPreference) findPreference(prefName);
		quickAddList.setEntries(listNames.toArray(new String[listNames.size()]));
		quickAddList.setEntryValues(listIds.toArray(new String[listIds.size()]));
	}

	/**
	 * Only PreferenceScreens with no summary are changed; a missing key fails instanceof and is
	 * skipped. For example, children titled A and B give "A, B.", and a screen with no children
	 * gets ".".
	 */
	private void generateScreenSummaries(String[] screenKeys) {
		for (String key : screenKeys) {
			Preference pref = findPreference(key);
			if (pref instanceof PreferenceScreen) {
				PreferenceScreen screen = (PreferenceScreen) pref;
				if (Util.empty(screen.getSummary())) {
					String summary = "";
					for (int i = 0; i < screen.getPreferenceCount(); i++) {
						Preference child = screen.getPreference(i);
						summary += (i == 0 ? "" : ", ") + child.getTitle();
					}
					pref.setSummary(summary + ".");
				}
			}
		}
	}

	/**
	 * The summary shows a sample time in the chosen style.
	 */
	private void summarize24HourFormat() {
		CheckboxPrefLong pref = (CheckboxPrefLong) findPreference("pref_24h_format");
		if (UserPrefs.is24HourFormat()) {
			pref.setSummary("13:00");
		} else {
			pref.setSummary("1:00 pm");
		}
	}

	private void summarizeReminderDefaults() {
		Preference offsetPref = findPreference("pref_reminder_default_offset");
		Preference timePref = findPreference("pref_reminder_default_time");

		int offset = UserPrefs.getReminderDefaultOffset();
		// Plural unless the offset is exactly 1: 1 gives "1 day ahead", while 0 and 2 give "0 days
		// ahead" and "2 days ahead".
		offsetPref.setSummary(offset + " day" + (offset == 1 ? "" : "s") + " ahead");
		timePref.setSummary(Util.formatTime(UserPrefs.getReminderDefaultHour(), UserPrefs.getReminderDefaultMinute(), true));
	}

	/**
	 * Each call starts a new thread, so the caller is not held up. A failure is logged and the
	 * thread ends.
	 */
	private void backupPrefs() {
		new Thread() {
			public void run() {
				try {
					LocalPrefsBackup.autosavePreferences(activity);
				} catch (Exception e) {
					Dbg.log("PrefsActivity.backupPrefs", e);
				}
			}
		}.start();
	}

	/**
	 * Wires a preference to open the given dialog id, rebuilding it on every click.
	 */
	private void simpleDialogPreference(String preferenceName, final int dialogId) {
		findPreference(preferenceName).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				activity.removeDialog(dialogId);
				activity.showDialog(dialogId);
				return true;
			}
		});
	}
	
	/**
	 * The deleted-lists choices are rebuilt on each resume. Picking one parses its value as a list
	 * id, undeletes that list and rebuilds the choices.
	 */
	public void onResume(){
		populateListFromCursor(DBQueries.getDeletedListsQuery(), "name_email", "pref_deleted_lists");

		ListPreference deletedLists = (ListPreference) findPreference("pref_deleted_lists");
		deletedLists.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				DBLocalUtils.undeleteList(Long.valueOf((String) newValue));
				populateListFromCursor(DBQueries.getDeletedListsQuery(), "name_email", "pref_deleted_lists");
				// Returning false leaves the picker with no stored selection, so the same list can
				// be chosen again after another delete.
				return false;
			}
		});
	}
	
	public void onStop(){
		// Sets the static newValues flag in UserPrefs each time the screen stops.
		UserPrefs.newValues = true;

		// Saves the preferences backup on a background thread.
		backupPrefs();
	}
}
