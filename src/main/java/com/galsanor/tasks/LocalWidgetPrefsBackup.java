package com.galsanor.tasks;

import android.content.Context;

import com.galsanor.tasks.widget2.WidgetPrefs;

/**
 * Saves one widget's settings as the default for new widgets (GTO_Backup/widget_defaults.txt)
 * and loads that default into a widget.
 */
public class LocalWidgetPrefsBackup
{
	public static final String FILE_WIDGET_PREFS_NAME = "widget_defaults.txt";

	public static boolean isExternalStorageWriteable()
	{
		return LocalPrefsBackup.isExternalStorageWriteable();
	}

	public static boolean prefSaveFileExists()
	{
		return LocalPrefsBackup.backupFile(FILE_WIDGET_PREFS_NAME).exists();
	}

	public static void savePreferences(Context context, WidgetPrefs prefs) throws Exception
	{
		LocalPrefsBackup.save(prefs.getPrefs(), LocalPrefsBackup.backupFile(FILE_WIDGET_PREFS_NAME));
	}

	/**
	 * The widget keeps its own size: a default saved from a widget of another size changes only
	 * the settings.
	 */
	public static void loadPreferences(Context context, WidgetPrefs prefs) throws Exception
	{
		int size = prefs.getWidgetSize();
		LocalPrefsBackup.load(prefs.getPrefs(), LocalPrefsBackup.backupFile(FILE_WIDGET_PREFS_NAME));
		prefs.setWidgetSize(size);
	}
}
