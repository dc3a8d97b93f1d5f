/*
 * Records debug and error lines through DBLocalUtils and, when UserPrefs.isBeta() is true, also in
 * logcat. Failures in each step are caught and discarded, so neither method throws to its caller.
 */
package com.galsanor.tasks;

import android.util.Log;

import com.galsanor.tasks.db.DBLocalUtils;

public class Dbg {
	public static void log(String appRef, String message) {
		try {
			message = "LOG - "+appRef.replaceAll("com.galsanor.tasks.", "")+": "+message;
			if (UserPrefs.isBeta()) {
				Log.i(appRef, message);
			}
			try {
				DBLocalUtils.addDebugMessage(message);
			} catch (Exception e) { }
		} catch (Exception e) { }
	}
	
	public static void log(String appRef, Exception e) {
		try {
			String message = "ERROR - "+appRef.replaceAll("com.galsanor.tasks.", "")+": ";
			// An exception with an empty stack trace fails here; the outer catch swallows it and
			// nothing is logged.
			StackTraceElement rootElement = e.getStackTrace()[0];
			StackTraceElement tinjaElement = rootElement;
			
			// Keeps the first frame matching the first test below but not DBHolder, else the top
			// frame. In beta mode, frames are printed only up to that break.
			for (int i=0; i<e.getStackTrace().length; i++) {
				
				if (UserPrefs.isBeta())
					Log.e("Dbg - "+appRef, e.getStackTrace()[i].getClassName()+"."+e.getStackTrace()[i].getMethodName()+":"+e.getStackTrace()[i].getLineNumber());
				if (e.getStackTrace()[i].getClassName().indexOf("galsanor") >= 0) {
					if (e.getStackTrace()[i].getClassName().indexOf("DBHolder") < 0) {
						tinjaElement = e.getStackTrace()[i];
						break;
					}
				}
			}
			message += e.getClass().getName()+": "+e.getMessage()+" - "+rootElement.getClassName()+"."+rootElement.getMethodName()+", "+tinjaElement.getClassName().replaceAll("com.galsanor.tasks.", "")+":"+tinjaElement.getLineNumber();
			DBLocalUtils.addDebugMessage(message);
			
			if (UserPrefs.isBeta()) {
				Log.e(appRef, message);
			}
		} catch (Exception te) { }
	}
}
