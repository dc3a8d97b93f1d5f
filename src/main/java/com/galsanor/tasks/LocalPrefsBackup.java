/*
 * Copies every SharedPreferences entry into a Properties file, each value prefixed by one type
 * letter, and parses that letter back on load. The public entry points log and swallow any
 * failure, while save and load throw, so other callers such as the widget defaults backup see the
 * error.
 */
package com.galsanor.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Saves the app's settings to GTO_Backup/preferences.txt on external storage and loads them back.
 * Each value is stored with a letter for its type, so it is restored as the same type.
 */
public class LocalPrefsBackup
{
	public static final String FILE_PREFS_NAME = "preferences.txt";

	public static boolean isExternalStorageReadable()
	{
		String state = Environment.getExternalStorageState();
		// A read-only mount counts as readable here but not as writeable below.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isExternalStorageWriteable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean prefSaveFileExists()
	{
		return backupFile(FILE_PREFS_NAME).exists();
	}

	public static void autosavePreferences(Context context)
	{
		try
		{
			save(UserPrefs.getSharedPrefs(context), backupFile(FILE_PREFS_NAME));
		}
		catch (Exception e)
		{
			Dbg.log("LocalPrefsBackup.autosavePreferences", e);
		}
	}

	public static void loadPreferences(Context context)
	{
		try
		{
			// A missing backup file fails when it is opened, before any setting is touched, so the
			// current settings stay.
			load(UserPrefs.getSharedPrefs(context), backupFile(FILE_PREFS_NAME));
		}
		catch (Exception e)
		{
			Dbg.log("LocalPrefsBackup.loadPreferences", e);
		}
	}

	static File backupFile(String name)
	{
		return new File(new File(Environment.getExternalStorageDirectory(), "GTO_Backup"), name);
	}

	static void save(SharedPreferences prefs, File file) throws IOException
	{
		Properties props = new Properties();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
		{
			Object value = entry.getValue();
			// Anything that is not a Boolean, Integer, Long or Float is written with S, so an
			// Integer 5 becomes "I5" and the string "dark" becomes "Sdark"; null values are left
			// out.
			String type = value instanceof Boolean ? "B" : value instanceof Integer ? "I" : value instanceof Long ? "L" : value instanceof Float ? "F" : "S";
			if (value != null)
				props.setProperty(entry.getKey(), type + value);
		}
		// Creates GTO_Backup if it is missing, since opening the stream would fail otherwise.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try
		{
			props.store(out, null);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Replaces every setting with the file's.
	 */
	static void load(SharedPreferences prefs, File file) throws IOException
	{
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try
		{
			props.load(in);
		}
		finally
		{
			in.close();
		}
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (String key : props.stringPropertyNames())
		{
			String stored = props.getProperty(key);
			String value = stored.substring(1);
			switch (stored.charAt(0))
			{
				case 'B': editor.putBoolean(key, Boolean.parseBoolean(value)); break;
				case 'I': editor.putInt(key, Integer.parseInt(value)); break;
				case 'L': editor.putLong(key, Long.parseLong(value)); break;
				case 'F': editor.putFloat(key, Float.parseFloat(value)); break;
				default: editor.putString(key, value);
			}
		}
		// Nothing reaches the settings before this commit, so a value that fails to parse throws
		// and leaves the old settings intact.
		editor.commit();
	}
}
