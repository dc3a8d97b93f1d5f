/*
 * Keeps the app's settings in one private SharedPreferences file and exposes them through static
 * getters and setters that read or write one key per call, with a default when the key is missing.
 * init must run first: it stores the Context that getPrefs uses, resets the cached display values,
 * works out whether the build runs as beta, full or lite, and moves older preference keys to their
 * newer form while the database is open. Many getters return a fixed value for the lite version
 * instead of the stored one. A few display values are cached in static fields and reread only
 * while newValues is set. For full builds, a daily license check feeds a counter that can switch
 * the version to lite.
 */
package com.galsanor.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.db.DBLocalUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class UserPrefs
{
	/**
	 * getSharedPrefs and getSharedPrefsFileName expose this same name, so other code reads and
	 * writes the same store as the getters here.
	 */
	private static final String PREFS_FILE_NAME = "TINJA_TASKS"; 
	
	/**
	 * Set to true to make checkForNewValues reread the cached display settings on the next getter
	 * call; init sets it, and checkForNewValues clears it after reloading.
	 */
	public static boolean newValues;
	
	//Constants:
	public static final int SORT_CUSTOM_ORDER = 0;
	/**
	 * Stored as ints under per-list keys by setSortOrderA and setSortOrderB, so values already
	 * saved depend on these numbers staying the same.
	 */
	public static final int SORT_DUE_DATE_ASC = 1;
	public static final int SORT_DUE_DATE_DESC = 2;
	public static final int SORT_LAST_MODIFIED = 3;
	public static final int SORT_COMPLETED = 4;
	public static final int SORT_ALPHA_ASC = 5;
	public static final int SORT_ALPHA_DESC = 6;
	public static final int SORT_CREATE_DATE_ASC = 7;
	public static final int SORT_CREATE_DATE_DESC = 8;
	public static final int SORT_COLOR_ASC = 9;
	public static final int SORT_COLOR_DESC = 10;
	public static final int SORT_COMPLETED_DATE_ASC = 11;
	public static final int SORT_COMPLETED_DATE_DESC = 12;
	
	
	/**
	 * Stored as strings under pref_date_format; initDateFormat maps any value other than the three
	 * explicit orders to the system format.
	 */
	public static final int DATE_SYSTEM = 0;
	public static final int DATE_MM_DD_YY = 1;
	public static final int DATE_DD_MM_YY = 2;
	public static final int DATE_YY_MM_DD = 3;
	
	public static final int DRAG_SELECTED = 1;
	public static final int DRAG_ALWAYS = 2;
	public static final int DRAG_NEVER = 0;
	
	public static final long FILTERED_GROUP_ID = 7202011;
	
	/**
	 * Stored as strings under pref_theme, and also passed around as the int result of getTheme and
	 * applyTheme.
	 */
	static final int THEME_DARK = 1;
	static final int THEME_LIGHT = 2;
	static final int THEME_HOLO_DARK = 3;
	static final int THEME_HOLO_LIGHT = 4;
	
	/**
	 * Values of pref_list_collapse_choice, which getCollapseLists turns into a yes or no.
	 */
	public static final int COLLAPSE_LIST_NEVER = 0;
	public static final int COLLAPSE_LIST_CUSTOM_ORDER = 1;
	public static final int COLLAPSE_LIST_ALWAYS = 2;
	
	public static enum VersionType { BETA, FULL, LITE };
	
	/**
	 * Stays BETA until identifyVersionType runs, and is set back to BETA if that method throws.
	 */
	private static VersionType versionType = VersionType.BETA;
	
	/**
	 * Keys for the license counter read by getValid and for the Julian day of the last license
	 * check.
	 */
	private static String validPrefKey = "pref_confirm";
	private static String latestPrefKey = "pref_check";
	/**
	 * True while a license check started from identifyVersionType is running, so a second init
	 * does not start another; the callback methods and onDestroy clear it.
	 */
	private static boolean inCheck = false;
	
	/**
	 * Must be set by init before getPrefs or any getter that uses it runs; isInitialized reports
	 * whether that has happened.
	 */
	protected static Context context;
	
	private static int fontSize;
	private static boolean smallCheckbox;
	private static boolean checkboxPadding;
	private static boolean boldTopTasks;
	private static boolean showDayOfWeek;
	/**
	 * Holds the chars 'M', 'd' and 'y' in display order, rebuilt whenever the stored date format
	 * type differs from lastDateFormatType.
	 */
	private static char[] dateFormatOrder;
	private static int lastDateFormatType;

	
	private static SharedPreferences getPrefs()
	{
		// Dereferences the static context, so calling any prefs getter before init throws a
		// NullPointerException.
		return context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
	}
	
	public static SharedPreferences getSharedPrefs(Context c)
	{
		return c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
	}
	
	public static String getSharedPrefsFileName()
	{
		return PREFS_FILE_NAME;
	}
	
	public static void init(Context c)
	{
		// The database is opened first because the quick-add list and offline account steps below
		// query it; the finally block closes it even when one of those steps throws.
		DBHolder.initialize(c);
		try
		{
			context = c;
			Util.setContext(context);
			Util.getVersionCode(context);
			
			// Defaults used until checkForNewValues loads the stored values; newValues set to true
			// forces that load on the first display getter call.
			fontSize = 18;
			smallCheckbox = false;
			checkboxPadding = false;
			boldTopTasks = false;
			showDayOfWeek = false;
			newValues = true;
			
			dateFormatOrder = new char[3];
			lastDateFormatType = DATE_SYSTEM;
			// The version type must be known before any of the calls below reach isLite.
			identifyVersionType(c);
			
			initDateFormat();
			UserPrefs.is24HourFormat(); // hack to get 24h format set up for first time
			
			SharedPreferences prefs = getPrefs();
			// Older builds kept the quick-add list id as a long under quickAddListId; when the
			// newer string key is unset, the old value is copied to it. Example: quickAddListId 12
			// with pref_quickadd_list absent gives quickIdString 12 and stores "12".
			long quickId = prefs.getLong("quickAddListId", -1);
			long quickIdString = Long.valueOf(prefs.getString("pref_quickadd_list", "-1")); 
			
			if (quickIdString == -1 && quickId != -1)
			{
				quickIdString = quickId;
				UserPrefs.setQuickAddListId(quickId);
			}
			
			// A quick-add list that is no longer active is replaced by the highest undeleted list
			// id.
			if (!DBLocalUtils.isListActive(quickIdString))
			{
				UserPrefs.setQuickAddListId(DBLocalUtils.getMaxUndeletedListId());
			}
			// Tests the value read at the start, not the one the previous step may have written,
			// so a device with no quick-add list also gets the offline account, which sets the
			// quick-add list once more.
			if (quickIdString == -1)
				UserPrefs.createOfflineAccount();
			
			// fix collapse lists preference
			if (!getPrefs().contains("pref_list_collapse_choice") && getPrefs().contains("pref_collapse_lists"))
			{
				// Runs only while the new key is absent, so the old boolean is converted once:
				// true becomes COLLAPSE_LIST_ALWAYS and false becomes COLLAPSE_LIST_NEVER.
				boolean collapseLists = getPrefs().getBoolean("pref_collapse_lists", false);
				if (collapseLists)
				{
					setCollapseListChoice(COLLAPSE_LIST_ALWAYS);
				}
				else
				{
					setCollapseListChoice(COLLAPSE_LIST_NEVER);
				}
			}
		}
		finally
		{
			DBHolder.closeDB();
		}
	}
	
	public static void enableCollapseTasks()
	{
		getPrefs().edit().putBoolean("pref_collapse_tasks", true).commit();
	}
	
	public static void enableCalendarDatePicker()
	{
		getPrefs().edit().putBoolean("pref_calendar_picker", true).commit();
	}
	
	public static void enableAcceptCalendarDayOnClick()
	{
		getPrefs().edit().putBoolean("pref_select_cal_day_on_click", true).commit();
	}
	
	public static long getQuickAddListId()
	{
		return Long.valueOf(getPrefs().getString("pref_quickadd_list", "-1"));
	}
	
	public static void setQuickAddListId(long quickAddListId)
	{
		SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("pref_quickadd_list", "" + quickAddListId);
        editor.commit();
	}
	
	public static boolean isQuickAddListSynced()
	{
		// -1 means no quick-add list and counts as not synced; otherwise the list counts as synced
		// unless its account's email matches the offline account email, compared ignoring case.
		long qaListId = getQuickAddListId();
		if (qaListId == -1)
		{
			return false;
		}
		else
		{
			String accountEmail = DBLocalUtils.getAccountEmail(DBLocalUtils.getListAccountId(qaListId));
			return !Util.equalNoCase(context.getString(R.string.offline_task_account_email), accountEmail);
		}
	}
	
	public static boolean getPushDoneTasks()
	{
		return getPrefs().getBoolean("pref_push_done_tasks", false);
	}
	
	public static boolean getPushPastTasks()
	{
		return getPrefs().getBoolean("pref_push_past_tasks", false);
	}
	
	public static boolean getConfirmTaskDelete()
	{
		return getPrefs().getBoolean("pref_confirm_task_delete", true);
	}
	
	public static void setConfirmTaskDelete(boolean value)
	{
		getPrefs().edit().putBoolean("pref_confirm_task_delete", value).commit();
	}
	
	public static int getSyncFrequencyMinutes()
	{
		// A missing key reads as -1. Any value outside 30 minutes to one year (525,600 minutes) is
		// replaced by 60 and written back, so a stored "15" is returned and saved as 60.
		int result = Integer.valueOf(getPrefs().getString("pref_sync_frequency", "-1"));
		if (result > 24*60*365 || result < 30)
		{
			result = 60;
			setSyncFrequencyMinutes("" + result);
		}
		return result;
	}
	public static void setSyncFrequencyMinutes(String freq)
	{
		getPrefs().edit().putString("pref_sync_frequency", freq).commit();
	}
	
	public static boolean getPushChangesInstantly()
	{
		return getPrefs().getBoolean("pref_push_instant", true);
	}
	
	
	public static boolean getSyncWiFiOnly()
	{
		// return true if WiFi only
		return getPrefs().getBoolean("pref_sync_wifi", false);
	}
	
	public static boolean getSyncWakeUp()
	{
		// return true if want to wake up when syncing
		return getPrefs().getBoolean("pref_sync_wake", false);
	}	
	
	public static boolean getShowUpdateDetails()
	{
		// return true if want to update details after syncing
		return getPrefs().getBoolean("pref_update_details", true);
	}
	
	
	public static boolean getNewTaskKeyboard()
	{
		// return true if want keyboard up automatically for new task
		return getPrefs().getBoolean("pref_new_task_keyboard", true);
	}
	
	public static boolean getEditTaskKeyboard()
	{
		// return true if want keyboard up automatically for edit task
		return getPrefs().getBoolean("pref_edit_task_keyboard", false);
	}
	
	public static void turnOffUpdateDetails() 
	{
		getPrefs().edit().putBoolean("pref_update_details", false).commit();
	}
	public static void turnOnUpdateDetails() 
	{
		getPrefs().edit().putBoolean("pref_update_details", true).commit();
	}
	
	public static boolean getReminderRingtone()
	{
		return getPrefs().getBoolean("pref_ringtone", true);
	}
	public static boolean getReminderVibrate()
	{
		return getPrefs().getBoolean("pref_vibrate", true);
	}
	public static boolean getReminderLED()
	{
		return getPrefs().getBoolean("pref_led", true);
	}

	public static boolean getReminderCombine()
	{
		// Lite builds always get false here, whatever is stored.
		return isLite()?false:getPrefs().getBoolean("pref_combine_reminders", false);
	}
	
	public static int getReminderSnooze()
	{
		// A non-numeric value falls back to 10 without being rewritten; zero or a negative value
		// falls back to 10 and the 10 is stored.
		int defaultNumber = 10;;
		String numberString = getPrefs().getString("pref_snooze", "" + defaultNumber);
		int number;
		try
		{
			number = Integer.valueOf(numberString);
		}
		catch (Exception e)
		{
			number = defaultNumber;
		}
		
		if (number <= 0)
		{
			number = defaultNumber;
			getPrefs().edit().putString("pref_snooze", "" + number).commit();
		}
		
		return number;
	}
	
	
	/**
	 * Synchronized together with addStoredTaskId and clearStoredTaskIds, so the read, append and
	 * write of the comma-separated list do not interleave.
	 */
	public synchronized static ArrayList<Long> getStoredTaskIds()
	{
		
		String taskIds = getPrefs().getString("storedTaskIds", "");
		ArrayList<Long> result = new ArrayList<Long>();
		try
		{
			// Walks the comma-separated ids: "4,9,15" adds 4 and 9 in the loop, then 15 from the
			// tail after it.
			int prevComma = 0;
			int nexComma = taskIds.indexOf(",");
			while (nexComma > -1)
			{
				result.add(Long.valueOf(taskIds.substring(prevComma, nexComma)));
				prevComma = nexComma+1;
				nexComma = taskIds.indexOf(",", prevComma);
			}
			// On an empty string this parse throws and the catch swallows it, so an empty list
			// comes back; a malformed entry stops parsing and keeps only the ids read before it.
			result.add(Long.valueOf(taskIds.substring(prevComma)));
		}
		catch(Exception e)
		{			
		}		
		return result;		
	}
	
	public synchronized static void addStoredTaskId(long id)
	{
		String taskIds = getPrefs().getString("storedTaskIds", "");
		ArrayList<Long> storedIds = getStoredTaskIds();
		
		// Ids already present are skipped, and the comma goes only between ids, so the first id is
		// stored as "7" and the next turns it into "7,8".
		if (!storedIds.contains(id))
		{
			if (!Util.empty(taskIds))
				taskIds += ",";
			taskIds += id;
			getPrefs().edit().putString("storedTaskIds", taskIds).commit();
		}
	}

	public synchronized static void clearStoredTaskIds()
	{
		getPrefs().edit().putString("storedTaskIds", "").commit();
	}
	
	/**
	 * Reloads all five cached display values together; a font size that is not a number falls back
	 * to 18.
	 */
	private static void checkForNewValues()
	{
		if (newValues)
		{
			try
			{
				fontSize = Integer.valueOf(getPrefs().getString("pref_font_size", "18"));
			}
			catch (Exception e)
			{
				fontSize = 18;
			}
			smallCheckbox = getPrefs().getBoolean("pref_small_checkbox", false);
			checkboxPadding = getPrefs().getBoolean("pref_checkbox_padding", false);
			boldTopTasks = getPrefs().getBoolean("pref_bold_top_tasks", false);
			showDayOfWeek = getPrefs().getBoolean("pref_show_day_of_week", false);
			newValues = false;
		}
	}
	
	private static int getDateFormatType()
	{
		return Integer.valueOf(getPrefs().getString("pref_date_format", "" + DATE_SYSTEM));
	}
	
	/**
	 * Records which type was used so getDateFormatOrder can spot a change; DATE_SYSTEM and any
	 * unknown code take the order from the system format through Util.
	 */
	private static void initDateFormat()
	{
		lastDateFormatType = getDateFormatType();
		switch (lastDateFormatType)
		{
		case DATE_MM_DD_YY:
			dateFormatOrder = new char[] {'M', 'd', 'y'};
			break;
		case DATE_DD_MM_YY:
			dateFormatOrder = new char[] {'d', 'M', 'y'};
			break;
		case DATE_YY_MM_DD:
			dateFormatOrder = new char[] {'y', 'M', 'd'};
			break;
		default:
			dateFormatOrder = Util.getSystemDateFormat(context);
		}			
	}
	public static char[] getDateFormatOrder()
	{		
		// Rereads the stored type on every call, so a changed setting takes effect without another
		// init.
		if (getDateFormatType() != lastDateFormatType)
		{
			initDateFormat();
		}
		return dateFormatOrder;
		
	}
	public static boolean getShowAccountName()
	{
		return getPrefs().getBoolean("pref_show_account_name", false);
	}
	
	public static void setRingtoneSound(String ringtone)
	{
		getPrefs().edit().putString("pref_ringtone_sound", ringtone).commit();
	}
	public static String getRingtoneSound(Uri defaultValue)
	{
		// Lite builds ignore any stored sound and always get the default URI's string.
		return isLite()?defaultValue.toString():getPrefs().getString("pref_ringtone_sound", defaultValue.toString());
	}
	
	public static boolean isRingtoneSoundSet()
	{
		return getPrefs().contains("pref_ringtone_sound");		
	}
	
	public static void setTheme(String theme)  
	{
		if (!UserPrefs.isLite()) // lite version always defaults to light theme
		{
			// Platforms before Honeycomb have no holo themes, so a holo choice is stored as its
			// plain counterpart: "3" is saved as "1" and "4" as "2".
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				int themeInt = Integer.parseInt(theme);
				if (themeInt == THEME_HOLO_DARK)
					theme = "" + THEME_DARK;
				else if (themeInt == THEME_HOLO_LIGHT)
					theme = "" + THEME_LIGHT;
			}
			getPrefs().edit().putString("pref_theme", theme).commit();
		}
	}
	
	public static int getTheme()
	{
		int result = THEME_LIGHT;
		
		boolean setHoloToDefault = false;
		if (setHoloToDefault && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			if (!isLite())
				result = Integer.valueOf(getPrefs().getString("pref_theme", THEME_HOLO_LIGHT +""));
		}
		else
		{
			if (isLite())
				result = THEME_LIGHT;
			else
			{
				// Stored holo codes are mapped to their plain counterparts, so a stored holo light
				// reads as THEME_LIGHT and holo dark as THEME_DARK.
				result = Integer.valueOf(getPrefs().getString("pref_theme", THEME_LIGHT +""));
				if (result == THEME_HOLO_LIGHT)
					result = THEME_LIGHT;
				else if (result == THEME_HOLO_DARK)
					result = THEME_DARK;
			}
		}
		return result;
		
	}
	
	public static boolean isThemeHolo(int theme)
	{
		return (theme == THEME_HOLO_LIGHT || theme == THEME_HOLO_DARK);
	}
	
	public static boolean isThemeHolo()
	{
		return isThemeHolo(getTheme());
	}
	
	public static boolean isThemeDark(int theme)
	{
		return (theme == THEME_DARK || theme == THEME_HOLO_DARK);
	}
	
	public static boolean isThemeDark()
	{
		return isThemeDark(getTheme());
	}
	public static int applyTheme(Activity c)
	{
		int theme;
		
		// From Honeycomb on, HoloHelper applies the theme for getTheme's code and its result is
		// returned; older platforms get the platform dark theme for THEME_DARK and the light theme
		// for everything else.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			theme = HoloHelper.applyTheme(c, getTheme());
		}
		else
		{
			if (getTheme() == THEME_DARK)
			{
				c.setTheme(android.R.style.Theme);
				theme = THEME_DARK;
			}
			else
			{
				c.setTheme(android.R.style.Theme_Light);
				theme = THEME_LIGHT;
			}
		}
		return theme;
	}
	
	public static int getSwipeSensitivity()
	{
		int result = 3;
		try
		{
			result = Integer.valueOf(getPrefs().getString("pref_swipe_sensitivity", "3"));
		}
		catch (Exception e)
		{
		}
		return result;
	}
	
	public static int getDragNDrop()
	{
		// The default 1 equals DRAG_SELECTED; lite builds always get it, and a stored value that
		// is not a number also keeps it.
		int result = 1;
		if (isLite())
		{
			result = 1;
		}
		else
		{
			try
			{
				result = Integer.valueOf(getPrefs().getString("pref_dragndrop", "1"));
			}
			catch (Exception e)
			{
			}
		}
		return result;
	}
	
	public static boolean getSwipeEnable()
	{
		return getPrefs().getBoolean("pref_swipe_enable", true);
	}
	
	public static boolean getShowAllLists()
	{
		return getPrefs().getBoolean("pref_all_lists", true);
	}
	
	public static boolean getEnableSnooze()
	{
		return getPrefs().getBoolean("pref_enable_snooze", true);
	}
	
	public static boolean is24HourFormat()
	{
		try
		{
			// The first call seeds the key from the device's 24-hour setting, so later reads
			// follow the device until the user changes it; if context is null or seeding fails,
			// the read below returns false.
			if (!getPrefs().contains("pref_24h_format"))
			{
				if (context != null)
				{
					boolean is24HourFormat = DateFormat.is24HourFormat(context);
					getPrefs().edit().putBoolean("pref_24h_format", is24HourFormat).commit();
				}
			}
		}
		catch (Exception e)
		{
		 // do nothing, just stay with default
		}
		return getPrefs().getBoolean("pref_24h_format", false);
	}

	public static void set24HourFormat(boolean is24HourFormat)
	{
		getPrefs().edit().putBoolean("pref_24h_format", is24HourFormat).commit();
	}	
	
	public static int getMaxLinesName()
	{
		int result = 2;
		try
		{
			result = Integer.valueOf(getPrefs().getString("pref_max_lines_name", "2"));
		}
		catch (Exception e)
		{
		}
		return result;
	}
	
	public static int getMaxLinesNotes()
	{
		int result = 2;
		try
		{
			result = Integer.valueOf(getPrefs().getString("pref_max_lines_notes", "2"));
		}
		catch (Exception e)
		{
		}
		return result;
	}
	
	public static int getFirstDayOfWeek()
	{
		// The stored default "1" is the value of Calendar.SUNDAY; a non-numeric stored value keeps
		// SUNDAY.
		int result = Calendar.SUNDAY;
		try
		{
			result = Integer.valueOf(getPrefs().getString("pref_first_day_of_week", "1"));
		}
		catch (Exception e)
		{
		}
		return result;
	}
	
	public static boolean getExpandSelected()
	{
		return getPrefs().getBoolean("pref_expand_selected", true);
	}
	
	public static void setComplexSortHelpDisplayed(boolean value)
	{
		getPrefs().edit().putBoolean("complex_sort_help_displayed", value).commit();
	}
	
	public static boolean getComplexSortHelpDisplayed()
	{
		return isLite()?false:getPrefs().getBoolean("complex_sort_help_displayed", false);
	}
	
	public static boolean getHeadingsSmart()
	{
		return getPrefs().getBoolean("pref_headings_smart", true);
	}
	
	public static boolean getShowMoveTasksButton()
	{
		return getPrefs().getBoolean("pref_show_move_tasks_button", false);
	}
	
	public static boolean getUndatedFirst()
	{
		return getPrefs().getBoolean("pref_undated_first", false);
	}
	
	public static int getFontSize()
	{
		checkForNewValues();
		return fontSize;
	}
	
	public static boolean getSmallCheckbox()
	{
		// Lite builds get false without loading the cache.
		if (isLite())
			return false;
		checkForNewValues();
		return smallCheckbox;
	}
	
	public static boolean getCheckboxPadding()
	{
		if (isLite())
			return false;
		checkForNewValues();
		return checkboxPadding;
	}
	
	public static boolean getBoldTopTasks()
	{
		checkForNewValues();
		return boldTopTasks;
	}
	
	public static boolean getShowDayOfWeek()
	{
		checkForNewValues();
		return showDayOfWeek;
	}
	
	public static boolean getShowedIntroduction()
	{
		return getPrefs().getBoolean("showed_introduction", false);
	}
	public static void setShowedIntroduction()
	{
		getPrefs().edit().putBoolean("showed_introduction", true).commit(); 
	}
	
	public static boolean getRemindersRequireDueDate()
	{
		return getPrefs().getBoolean("pref_reminder_require_due_date", true);
	}
	
	public static int getShortestPosition()
	{
		return getPrefs().getInt("pref_shortest_pos", 20);
	}
	
	public static void setShortestPosition(int value)
	{
		getPrefs().edit().putInt("pref_shortest_pos", value).commit();
	} 
	
	public static boolean getShowOfflineLists()
	{
		return getPrefs().getBoolean("pref_offline_list", false);
	}
	
	public static void setShowOfflineLists(boolean value)
	{
		getPrefs().edit().putBoolean("pref_offline_list", value).commit();
	} 	

	
	
	public static boolean getCollapseTasks()
	{
		return isLite()?false:getPrefs().getBoolean("pref_collapse_tasks", true);
	}
	
	public static boolean getCalendarDatePicker()
	{
		return isLite()?false:getPrefs().getBoolean("pref_calendar_picker", true);
	}
	
	public static boolean getAcceptCalendarDayOnClick()
	{
		return getPrefs().getBoolean("pref_select_cal_day_on_click", true);
	}
	
	public static boolean getComplexSortDialog()
	{
		return isLite()?false:getPrefs().getBoolean("complex_sort_dialog", false);
	}	
	
	public static void setComplexSortDialog(boolean value)
	{
		getPrefs().edit().putBoolean("complex_sort_dialog", value).commit();
	}

		
	public static int getSortOrderA(long listId)
	{
		// Migrates older sort keys: when the per-list A key is missing, it is seeded from
		// pref_sort_order_<id>, else from the global pref_sort_order, else SORT_CUSTOM_ORDER, and
		// written so later calls read it directly. Example: list 5 with only pref_sort_order set
		// to 3 gets pref_sort_order_a_5 = 3.
		if (!getPrefs().contains("pref_sort_order_a_" + listId))
		{
			setSortOrderA(listId, getPrefs().getInt("pref_sort_order_" + listId, getPrefs().getInt("pref_sort_order", SORT_CUSTOM_ORDER)));
		}
		return getPrefs().getInt("pref_sort_order_a_" + listId, SORT_CUSTOM_ORDER);
	}
	public static int getSortOrderB(long listId)
	{
		// Same fallback chain as getSortOrderA, so A and B are seeded separately from the same
		// older values.
		if (!getPrefs().contains("pref_sort_order_b_" + listId))
		{
			setSortOrderB(listId, getPrefs().getInt("pref_sort_order_" + listId, getPrefs().getInt("pref_sort_order", SORT_CUSTOM_ORDER)));
		}
		return getPrefs().getInt("pref_sort_order_b_" + listId, SORT_CUSTOM_ORDER);
	}
	
	
	
	public static void setSortOrderA(long listId, int sort)
	{
		getPrefs().edit().putInt("pref_sort_order_a_" + listId, sort).commit();
	}
	public static void setSortOrderB(long listId, int sort)
	{
		getPrefs().edit().putInt("pref_sort_order_b_" + listId, sort).commit();
	}
	
	public static void setSortOrderBoth(long listId, int sort)
	{
		setSortOrderA(listId, sort);
		setSortOrderB(listId, sort);
	}
	
	public static void setSortApplyAll(boolean sort)
	{		
		getPrefs().edit().putBoolean("pref_sort_apply_all", sort).commit();
	}	
	
	public static boolean getSortApplyAll()
	{
		return getPrefs().getBoolean("pref_sort_apply_all", false);
	}
	
	public static boolean getSubtasksStayWithParents(long listId)
	{
		return isLite()?false:getPrefs().getBoolean("pref_subs_stay_" + listId, false);
	}
	
	public static void setSubtasksStayWithParents(long listId, boolean value)
	{
		getPrefs().edit().putBoolean("pref_subs_stay_" + listId, value).commit();
	}
	
	/**
	 * Copies the former global filter settings onto every list id from the database, then deletes
	 * the global keys; a second run finds the keys gone and writes the defaults false, false and
	 * 365 to every list.
	 */
	public static void updateFilteringFromPreviousVersion()
	{		
		ArrayList<Long> lists = new ArrayList<Long>();		
		lists = DBLocalUtils.getAllListIds();
		boolean hideDoneTasks = getPrefs().getBoolean("pref_hide_done_tasks", false);
		boolean hideDistant = getPrefs().getBoolean("pref_hide_distant", false);
		int distantDays = 365;
		try
		{
			// A value that is not a number keeps 365.
			distantDays = Integer.valueOf(getPrefs().getString("pref_distant_days", "365"));			
		}
		catch (Exception e){}
		
		for (Long listId : lists)
		{
			setHideDoneTask(listId, hideDoneTasks);
			setHideDistant(listId, hideDistant);
			setDistantDays(listId, distantDays);
		}
		
		SharedPreferences.Editor e = getPrefs().edit();
		e.remove("pref_hide_done_tasks");
		e.remove("pref_hide_distant");
		e.remove("pref_distant_days");
		e.commit();
	}
	
	public static boolean getHideDoneTask(long listId)
	{
		return getPrefs().getBoolean("pref_hide_done_tasks_" + listId, false);
	}
	
	public static boolean getFilterApplyAll()
	{
		return getPrefs().getBoolean("pref_filter_apply_all", true);
	}
	
	public static void setFilterApplyAll(boolean filter)
	{		
		getPrefs().edit().putBoolean("pref_filter_apply_all", filter).commit();
	}
	
	public static boolean getHideDistant(long listId)
	{
		return isLite()?false:getPrefs().getBoolean("pref_hide_distant_" + listId, false);
	}
	
	public static int getDistantDays(long listId)
	{
		return isLite()?365:getPrefs().getInt("pref_distant_days_" + listId, 365);
	}
	public static void setHideDoneTask(long listId, boolean hideDoneTasks)
	{
		getPrefs().edit().putBoolean("pref_hide_done_tasks_" + listId, hideDoneTasks).commit();
	}
	
	
	public static void setHideDistant(long listId, boolean hideDistant)
	{
		getPrefs().edit().putBoolean("pref_hide_distant_" + listId, hideDistant).commit();
	}
	
	public static void setDistantDays(long listId, int distantDays)
	{
		getPrefs().edit().putInt("pref_distant_days_" + listId, distantDays).commit();
	}
	
	public static boolean getPushGCal()
	{
		return isLite()?false:getPrefs().getBoolean("pref_push_gcal", false);
	}
	
	public static void setPushGCal(boolean pushGCal)
	{		
		getPrefs().edit().putBoolean("pref_push_gcal", pushGCal).commit();
	}
	
	public static String getGCalName()
	{
		return getPrefs().getString("pref_gcal_name", "GTO Tasks"); 
	}
	
	public static void setGCalName(String gcalName)
	{		
		// A name that Util.empty rejects is replaced by the same default the getter returns.
		if (Util.empty(gcalName))
			gcalName = "GTO Tasks";
		getPrefs().edit().putString("pref_gcal_name", gcalName).commit();
	}
	
	public static boolean getGCalSafeMode()
	{
		return isLite()?false:getPrefs().getBoolean("pref_gcal_safe_mode", false);
	}
	
	public static boolean getGCalLegacy()
	{
		return isLite()?false:getPrefs().getBoolean("pref_gcal_legacy", true);
	}
	
	public static boolean getListNavButtons()
	{
		return getPrefs().getBoolean("pref_list_nav_buttons", false);
	}
	
	public static boolean getDeleteCompleted()
	{
		return getPrefs().getBoolean("pref_delete_completed", false); 
	}
	
	public static boolean getNewTaskTop()
	{
		return getPrefs().getBoolean("pref_new_task_top", true);
	}
	
	public static boolean getBackDeselects()
	{
		return getPrefs().getBoolean("pref_back_deselects", true);
	}
	
	public static boolean getShowSyncErrors()
	{
		return getPrefs().getBoolean("pref_show_sync_errors", false);
	}
	
	public static void setShowSyncErrors(boolean showSyncErrors)
	{
		getPrefs().edit().putBoolean("pref_show_sync_errors", showSyncErrors).commit();
	}
	
	/**
	 * Not a plain read: when pref_sync_extras differs from the extras_all_synced marker, the
	 * marker is updated to match and DBLocalUtils.extrasPushAll is called, so each change of the
	 * setting leads to one full push on the next call. getSyncExtrasRawValue reads the setting
	 * with no side effects.
	 */
	public static boolean getSyncExtras()
	{
		boolean syncExtras = getPrefs().getBoolean("pref_sync_extras", false);
		boolean syncedAll = getPrefs().getBoolean("extras_all_synced", false); 
		
		if (syncExtras && !syncedAll)
		{
			getPrefs().edit().putBoolean("extras_all_synced", true).commit();
			DBLocalUtils.extrasPushAll();			
		}
		if (!syncExtras && syncedAll )
		{
			getPrefs().edit().putBoolean("extras_all_synced", false).commit();
			DBLocalUtils.extrasPushAll();
		}
		return syncExtras;
	}
	
	public static boolean getSyncExtrasRawValue()
	{
		return getPrefs().getBoolean("pref_sync_extras", false);
	}
	
	public static boolean getShortExtras()
	{
		return getPrefs().getBoolean("pref_short_extras", false);
	}
	
	public static void setSyncExtras(boolean syncExtras)
	{
		getPrefs().edit().putBoolean("pref_sync_extras", syncExtras).commit();
	}
	
	public static void setShortExtras(boolean shortExtras)
	{
		getPrefs().edit().putBoolean("pref_short_extras", shortExtras).commit();
	}
	
	public static boolean getShowSyncTime()
	{
		return getPrefs().getBoolean("pref_show_sync_time", false);
	}
	
	public static boolean getShowHeadings()
	{
		return isLite()?true:getPrefs().getBoolean("pref_show_headings", true);
	}
	
	public static boolean getColorHeadings()
	{
		return isLite()?false: getPrefs().getBoolean("pref_heading_colors", true);
	}
	
	/**
	 * Releases the license checker if one was created and clears inCheck, so a later
	 * identifyVersionType can start a new check.
	 */
	public static void onDestroy()
	{
		if (checker != null)
			checker.onDestroy();
		inCheck = false; 
	}
	private static int getLatest()
	{
		return getPrefs().getInt(latestPrefKey, -1);
	}
	private static void setLatest(int latest)
	{
		getPrefs().edit().putInt(latestPrefKey, latest).commit();
	}
	
	public static int getValid()
	{
		return getPrefs().getInt(validPrefKey, -1);
	}
	
	/**
	 * Counts only from 0 to 99: the value stays -1 until an allowed license check stores 0 through
	 * setValid, and stops at 99. identifyVersionType treats anything above 4 as lite, so five
	 * calls after the last allowed check (0 to 5) switch a full build to lite at its next init.
	 */
	public static void addValid()
	{
		int valid = UserPrefs.getValid();
		if (valid >= 0 && valid < 99)
			getPrefs().edit().putInt(validPrefKey, valid + 1).commit();
	}
	private static void setValid()
	{
		getPrefs().edit().putInt(validPrefKey, 0).commit();
	}
	
	
	private static void identifyVersionType(Context c)
	{
		try
		{
			String appType = c.getString(R.string.app_type);
			
			// The LITE and TRIAL build strings both map to LITE, compared ignoring case.
			if (Util.equalNoCase(appType, "LITE") || Util.equalNoCase(appType, "TRIAL"))
			{
				versionType = VersionType.LITE;
			}
			else if (Util.equalNoCase(appType, "BETA"))
			{
				versionType = VersionType.BETA;
			}
			else
			{
				// non-Beta, non-Lite version
				versionType = VersionType.FULL;
				
				int valid = getValid();
				if (valid > 4)
				{
					versionType = VersionType.LITE;
				}
				else
				{				    
					// check if we need to do license check
					int latest = getLatest();
					
					int todayJulian = Util.todayJulian();					
					
					// Starts a check only when none is recorded for today, the context is an
					// Activity, and no check is already running; check stores today as the latest
					// day, so further inits that day skip it.
					if (latest != todayJulian)
					{
						if (c instanceof Activity && !inCheck)
						{
							inCheck = true;
							check(c, false);
						}
					}
					
				}
			}
			
		}
		catch (Exception e)
		{
			// if anything fails, we're Beta by default
			versionType = VersionType.BETA;
			Dbg.log("UserPrefs.identifyVersionType", e);
		}
	}
	private static LicenseChecker checker;
	private static boolean forceLog = false;
	/**
	 * Stores today as the latest check day before starting, so no further automatic check runs
	 * today even if no result arrives; force turns on logging in the callback. The result arrives
	 * later through LCCallback.
	 */
	public static void check(Context c, boolean force)
	{
		forceLog = force;
		setLatest(Util.todayJulian());
		
		byte[] SALT = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		String deviceId = android.provider.Settings.Secure.getString(c.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		
		String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
		final String package_name =  "com" + "." + "galsanor" + "." + "tasks"; 
		 
		String ke = BASE64_PUBLIC_KEY;
	   
		
		ke = ke.replace("eX", "hH");
		
		// Kept in a static field so onDestroy can release it.
		checker = new LicenseChecker(c, new ServerManagedPolicy( c, new AESObfuscator(SALT, package_name, deviceId)), ke);

		LCCallback callback = new LCCallback() ;
	    checker.checkAccess(callback);
		
	}
	
	/**
	 * Receives the license result: every outcome clears inCheck, and only allow resets the counter
	 * to 0, which keeps a full build full at later inits.
	 */
	private static class LCCallback implements LicenseCheckerCallback
	{
		public void allow(int reason) {
			// Should allow user access.
			if (forceLog)
				Dbg.log("", "allow" + reason);
			setValid();
			inCheck = false;
		}
		public void dontAllow(int reason) {
			if (forceLog)
				Dbg.log("", "dontAllow" + reason);
			inCheck = false;
		}

		public void applicationError(int errorCode) {
			if (forceLog)
				Dbg.log("", "applicationError" + errorCode);
			inCheck = false;
		}
	}
	
	
	public static boolean isBeta()
	{
		return versionType == VersionType.BETA;
	}
	
	public static boolean isFull()
	{
		return versionType == VersionType.FULL;
	}
	
	public static boolean isLite()
	{
		return versionType == VersionType.LITE;
	}
	
	public static int iconResource()
	{
		return isLite()?R.drawable.icon_trial:R.drawable.icon;
	}
	
	public static boolean isInitialized()
	{
		
		return context != null;
	}
	
	/**
	 * If the offline account exists, the quick-add list becomes that account's highest undeleted
	 * list; otherwise the account is created with one list row bound to its new id, and quick-add
	 * points at the highest undeleted list overall.
	 */
	public static void createOfflineAccount()
	{
		long accountid = DBLocalUtils.getAccountId(context.getString(R.string.offline_task_account_email));
		 
		if (accountid >= 0)
		{
			setQuickAddListId(DBLocalUtils.getMaxUndeletedListId(accountid));
		}
		else
		{
			accountid = DBLocalUtils.addAccount(context.getString(R.string.offline_task_account_email), false); 
			DBHolder.execSQL(" insert into list" + 
					" (server_list_id, name, account_id, deleted, expanded, push_gcal) values (  ?, ?, ?, 0, 1, 0 ) ",
					new String[]{"offline_list_id", "Offline List", accountid + ""}, DBHolder.LIST);
			setQuickAddListId(DBLocalUtils.getMaxUndeletedListId());
		}
	}

	public static boolean getReminderDefault()
	{
		return getPrefs().getBoolean("pref_reminder_default", false);
	}
	
	public static int getReminderDefaultOffset()
	{
		// A non-numeric value falls back to 1; unlike getReminderSnooze, zero or a negative value
		// is returned as stored.
		int defaultNumber = 1;;
		String numberString = getPrefs().getString("pref_reminder_default_offset", "" + defaultNumber);
		int number;
		try
		{
			number = Integer.valueOf(numberString);
		}
		catch (Exception e)
		{
			number = defaultNumber;
		}
		
		return number;
	}
	
	public static void setReminderDefaultOffset(int offset)
	{
		getPrefs().edit().putString("pref_reminder_default_offset", "" + offset).commit();
	}
	public static int getReminderDefaultHour()
	{
		return getPrefs().getInt("pref_reminder_default_hour", 8);
	}

	
	public static void setReminderDefaultHour(int hour)
	{
		 getPrefs().edit().putInt("pref_reminder_default_hour", hour).commit();
	}
	
	public static int getReminderDefaultMinute()
	{
		return getPrefs().getInt("pref_reminder_default_minute", 0);
	}

	
	public static void setReminderDefaultMinute(int minute)
	{
		 getPrefs().edit().putInt("pref_reminder_default_minute", minute).commit();
	}
	
	public static int getCollapseListChoice()
	{
		int result = COLLAPSE_LIST_CUSTOM_ORDER;
		try
		{
			// Stored as a string; a value that is not a number keeps COLLAPSE_LIST_CUSTOM_ORDER.
			result = Integer.valueOf(getPrefs().getString("pref_list_collapse_choice", "" + COLLAPSE_LIST_CUSTOM_ORDER));			
		}
		catch (Exception e)
		{
		} 
		return result;
	}
	
	public static void setCollapseListChoice(int value)
	{
		getPrefs().edit().putString("pref_list_collapse_choice", "" + value).commit();
	}
	
	// for the custom-order choice, lists collapse only when sorted by custom order
	public static boolean getCollapseLists()
	{
		int choice = getCollapseListChoice();
		boolean result;
		if (choice == COLLAPSE_LIST_ALWAYS)
			result = true;
		else if (choice == COLLAPSE_LIST_NEVER)
			result = false; 
		else
		{
			// Reads sort order A under list id -1, which may seed that key through getSortOrderA's
			// migration.
			result = getSortOrderA(-1L) == SORT_CUSTOM_ORDER;
		}
		return result;
	}
	
	public static boolean getCreateTaskButtonLeft()
	{
		return getPrefs().getBoolean("pref_create_task_button_left", false);
	}
	
	public static boolean getPulledExtrasFromLite()
	{
		return getPrefs().getBoolean("pref_pulled_extras", false);
	}
	public static void setPulledExtrasFromLite()
	{
		getPrefs().edit().putBoolean("pref_pulled_extras", true).commit();
	}
	
	public static boolean getRolloverDefault()
	{
		return isLite()?false:getPrefs().getBoolean("pref_rollover_default", false);
	}
	
	public static boolean getRolloverCurrentDayDefault()
	{
		return isLite()?false:getPrefs().getBoolean("pref_rocd_default", false);
	}
	
	public static boolean wasLatestRolloverToday()
	{
		// A missing key reads as 0, which is then compared with today's Julian day.
		return getPrefs().getInt("pref_last_rollover", 0) == Util.todayJulian();
	}
	public static void setLatestRolloverToday()
	{
		getPrefs().edit().putInt("pref_last_rollover", Util.todayJulian()).commit();
	}
	
	public static boolean getShowCompletedDate()
	{
		return getPrefs().getBoolean("pref_show_completed_date", false);
	}
}
