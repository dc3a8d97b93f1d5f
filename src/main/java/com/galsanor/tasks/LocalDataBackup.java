/*
 * Copies the app's database file to and from a fixed GTO_Backup folder on external storage, and
 * exports tasks as a CSV file there. The public methods catch every failure, log it and show a
 * Toast. The private helpers return false on any partial read, write or close, and the public
 * methods turn that into an exception so the failure Toast appears.
 */
package com.galsanor.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.format.Time;
import android.widget.Toast;

import com.galsanor.tasks.db.DBHolder;
import com.galsanor.tasks.db.DBQueries;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class LocalDataBackup
{
	/**
	 * A fixed name, so each backup replaces the previous one and loadBackup always reads the same
	 * file.
	 */
	public static final String FILE_BACKUP_NAME = "task_data.db";
	public static final String FILE_EXPORT_NAME = "task_export.csv";
	
	// Save DB to SD card.
	public static void backupDatabase(Context context)
	{
		if (isExternalStorageWriteable())
		{	
			try
			{
				File exportDir = new File(Environment.getExternalStorageDirectory(),
					"GTO_Backup");
				
				if (!exportDir.exists()) { exportDir.mkdir(); }
				
				Time time = new Time();
				time.setToNow();
				String sDate = FILE_BACKUP_NAME;
				File file = new File(exportDir, sDate);
				// FileOutputStream truncates an existing file anyway, so a backup that already
				// exists is overwritten.
				file.createNewFile();
				
				if (!copyToFile(file, context))
					throw new IOException("The database was not copied whole.");
				
				Toast.makeText(context, "Saved database to " +
					"GTO_Backup/" + sDate + ".", Toast.LENGTH_LONG).show();
			}
			catch (Exception ex)
			{
				Dbg.log("LocalDataBackup.backupDatabase", ex);
				Toast.makeText(context, "Could not save database file.",
					Toast.LENGTH_LONG).show();
			}
		}
	}
	
	// Load DB from SD card.
	public static boolean loadBackup(Context context)
	{
		boolean result = false;
		
		try
		{
			File exportDir = new File(Environment.getExternalStorageDirectory(),
				"GTO_Backup");
			
			// When the folder does not exist the method returns false without showing any Toast.
			if (exportDir.exists())
			{
				File file = new File(exportDir, FILE_BACKUP_NAME);
				
				if (file.exists())
				{
					// Overwrites the live database file in place with the backup bytes.
					if (!loadFromFile(file, context))
						throw new IOException("The database file was not read whole.");
					
					Toast.makeText(context, "Loaded database file successfully.",
						Toast.LENGTH_LONG).show();
					
					result = true;
				}
				else
				{
					Toast.makeText(context, "No database file in folder " +
						"GTO_Backup", Toast.LENGTH_LONG).show();
				}
			}
		}
		catch (Exception ex)
		{
			Dbg.log("LocalDataBackup.loadBackup", ex);
			Toast.makeText(context, "Could not load database file.",
				Toast.LENGTH_LONG).show();
		}
		
		return result;
	}
	
	// Export DB to CSV file on SD card.
	public static void exportDatabase(Context context)
	{
		if (isExternalStorageWriteable())
		{	
			try
			{
				File exportDir = new File(Environment.getExternalStorageDirectory(),
					"GTO_Backup");
				
				if (!exportDir.exists())
				{
					exportDir.mkdir();
				}
				
				Time time = new Time();
				time.setToNow();
				String sDate = FILE_EXPORT_NAME;
				File file = new File(exportDir, sDate);
				file.createNewFile();
				
				if (!exportToCSVFile(file, context))
					throw new IOException("The tasks were not written whole.");
				
				Toast.makeText(context, "Exported tasks to " +
					"GTO_Backup/" + sDate + ".", Toast.LENGTH_LONG).show();
			}
			catch (Exception ex)
			{
				Dbg.log("LocalDataBackup.exportDatabase", ex);
				Toast.makeText(context, "Could not export.",
					Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public static boolean backupFileExists()
	{
		boolean result = false;
		
		// Only checks that the file exists; its contents are not read.
		if (isExternalStorageReadable())
		{
			File exportDir = new File(Environment.getExternalStorageDirectory(),
				"GTO_Backup");
			
			if (exportDir.exists())
			{
				File file = new File(exportDir, FILE_BACKUP_NAME);
				
				if (file.exists())
				{
					result = true;
				}
			}
		}
		
		return result;
	}
	
	public static boolean isExternalStorageReadable()
	{
		return LocalPrefsBackup.isExternalStorageReadable();
	}
	
	public static boolean isExternalStorageWriteable()
	{
		return LocalPrefsBackup.isExternalStorageWriteable();
	}
	
	private static boolean copyToFile(File file, Context context) throws IOException 
	{
    	InputStream myInput = new FileInputStream(DBHolder.getDbPath());
    	OutputStream myOutput = new FileOutputStream(file);
    	boolean result = true;
    	
    	try
    	{
	    	byte[] buffer = new byte[1024];
	    	int length;
	    	
	    	// read returns -1 at end of stream, which ends the loop.
	    	while ((length = myInput.read(buffer)) > 0)
	    	{
	    		myOutput.write(buffer, 0, length);
	    	}
	    	
	    	myOutput.flush();
    	}
    	catch (Exception ex)
    	{
    		Dbg.log("LocalDataBackup.saveToFile1", ex);
    		result = false;
    	}
    	finally
    	{
    		//Close the streams
    		try
    		{
    			myOutput.close();
    			myInput.close();
    		}
    		catch (IOException ex)
    		{
    			Dbg.log("LocalDataBackup.saveToFile2", ex);
    			// A failed close also reports failure, so the caller treats the backup as not
    			// copied whole.
    			result = false;
    		}
    	}
    	
   		return result;
	}
	
	private static boolean loadFromFile(File file, Context context) throws IOException
	{
    	InputStream myInput = new FileInputStream(file);
    	boolean result = true;
    	OutputStream myOutput = null;
       	
		// Opening the database path for output truncates it before any backup bytes are read.
		myOutput = new FileOutputStream(DBHolder.getDbPath());
		
    	try
    	{
	    	byte[] buffer = new byte[1024];
	    	int length;
	    	
	    	while ((length = myInput.read(buffer)) > 0)
	    	{
	    		myOutput.write(buffer, 0, length);
	    	}
	    	
	    	myOutput.flush();
    	}
    	catch (Exception ex)
    	{
    		Dbg.log("LocalDataBackup.loadFromFile1", ex);
    		result = false;
    	}
    	finally
    	{
    		//Close the streams
    		try
    		{
    			myOutput.close();
    			myInput.close();
    		}
    		catch (IOException ex)
    		{
    			Dbg.log("LocalDataBackup.loadFromFile2", ex);
    			result = false;
    		}
    	}
    	
		return result;
	}
	
	private static boolean exportToCSVFile(File file, Context context)
	{
		FileOutputStream myOutput = null;
		OutputStreamWriter myWriter = null;
		boolean result = true;
		
		try
    	{
			myOutput = new FileOutputStream(file);
			myWriter = new OutputStreamWriter(myOutput);
			// The whole CSV is built as one string in memory before it is written.
			myWriter.write(getTasksAsCSVString());
			myWriter.flush();
    	}
    	catch (Exception ex)
    	{
    		Dbg.log("LocalDataBackup.saveToFile1", ex);
    		result = false;
    	}
    	finally
    	{
    		//Close the streams
    		try
    		{
    			myWriter.close();
    			myOutput.close();
    		}
    		catch (IOException ex)
    		{
    			Dbg.log("LocalDataBackup.saveToFile2", ex);
    			result = false;
    		}
    	}
		
		return result;
	}
	
	private static String getTasksAsCSVString()
	{
		String result = "";
		Cursor c = DBQueries.getTasksForCSVExportQuery();
		
		try
		{
			if (c.moveToFirst())
			{
				String[] names = c.getColumnNames();
				
				// Column 0 is left out of the header and of every row.
				for (int i = 1; i < names.length; i++)
				{
					result += names[i] + (i < names.length - 1 ? "," : "");
				}
				
				// Steps back before the first row so that the while loop's first moveToNext lands
				// on row one.
				c.moveToPrevious();
				int count = c.getColumnCount();
				
				while (c.moveToNext())
				{
					result += "\n";
					
					for (int i = 1; i < count; i++)
					{
						// Values are joined with commas without quoting.
						result += c.getString(i) +
							(i < count - 1 ? "," : "");
					}
				}
			}
		}
		finally
		{
			c.close();
		}
		
		return result;
	}
}
