package com.galsanor.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.api.client.util.DateTime;

import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Utilties and helpers...
 */
public class Util {
	// Constants regarding special repeat codes
	public static final int REPEAT_MONTHLY_CODE = 5301;
	public static final int REPEAT_YEARLY_CODE = 5302;
	
	// ratio to determine how often to show ad in limited "lite" version
	public static final float MONET_CHANCE = 1.0f;

	private static long lastJulianCalcTime = -1;
	private static int julianDay = -1;
	private static int nextYearSameMonthStartJulian = -1;
	private static Context c = null;
	private static int savedVcode = 1;

	private static Random rand = null;

	private static final long JULIAN_CALC_FREQ = 60*1000; // 1 minute

	public static void setContext(Context context) {
		// Used by versionCode(). While it is null, versionCode() returns the last saved value.
		c = context;
	}

	/**
	 * wrapper for String.isEmpty()
	 * @param s
	 * @return
	 */
	public static boolean empty(String s) {
		return s == null || s.length() == 0 || s.equalsIgnoreCase("");
	}

	/**
	 * overload based on CharSequence
	 * @param cs
	 * @return
	 */
	public static boolean empty(CharSequence cs) {
		return cs == null || cs.length() == 0;
	}


	/**
	 * Handles nulls, case-sensitivity, if s1 & s2 null, rtn true
	 * @param s1
	 * @param s2
	 * @return
	 */
	public static boolean equal(String s1, String s2) {
		// Case-sensitive. Two nulls are equal, and one null is never equal to a string.
		boolean result = (s1 == null && s2 == null);
		if (s1 != null && s2 != null) {
			result = s1.compareTo(s2) == 0;
		}
		return result;
	}

	public static boolean equalNoCase(String s1, String s2) {
		// Null counts as "", so null equals "". Locale.US keeps lowercasing independent of the
		// device language.
		String lower1 = s1 == null ? "" : s1.toLowerCase(Locale.US);
		String lower2 = s2 == null ? "" : s2.toLowerCase(Locale.US);
		return equal(lower1, lower2);
	}

	/**
	 * replace every non basic-latin character with its \\uXXXX escape
	 * 
	 * @param unicodeStr
	 * @return
	 */

	public static String unicodeToNumeric( String unicodeStr ) {
		String result = "";

		char[] chars = unicodeStr.toCharArray();
		for ( Character c : chars ) {
			// Characters with no Unicode block are copied as they are. The input must not be null.
			if ( ( Character.UnicodeBlock.of( c ) != Character.UnicodeBlock.BASIC_LATIN ) &&
				 ( Character.UnicodeBlock.of( c ) != null ) ) {
				result += "\\u" + charToHex( c );
			} else {
				result += c;
			}
		}

		return result;
	}

	private static String byteToHex(byte b)
	{
		  // Returns hex String representation of byte b
		  char hexDigit[] = {
		     '0', '1', '2', '3', '4', '5', '6', '7',
		     '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
		  };
		  // The mask drops sign extension for bytes of 0x80 and above. For example, -23 (0xE9)
		  // shifted by 4 is -2, and masking gives 0xe.
		  char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
		  return new String(array);
	}

	/**
	 * Writes the char as four hex digits, high byte first, so 0x00E9 becomes "00e9".
	 */
	private static String charToHex(char c)
	{
		  // Returns hex String representation of char c
		byte hi = (byte) (c >>> 8);
		byte lo = (byte) (c & 0xff);
		return byteToHex(hi) + byteToHex(lo);
	}


	/**
	 * efficienly (~ once per minute) calculate what day it is
	 */
	public static int todayJulian() {
		// Math.abs also forces a recalculation when the clock moves backwards by more than the
		// interval. julianDay <= 0 covers the first call.
		if (julianDay <= 0 || Math.abs(System.currentTimeMillis() - lastJulianCalcTime) > JULIAN_CALC_FREQ) {
			lastJulianCalcTime = System.currentTimeMillis();
			Time now = new Time();
			now.setToNow();

			// getJulianDay takes the zone offset in seconds, so the millisecond offset is divided
			// by 1000. The day is then the local calendar day.
			int temp = Time.getJulianDay(now.toMillis(false), TimeZone.getDefault().getOffset(now.toMillis(false)) / 1000);
			// The next-year value is recomputed only when the day actually changes, not on every
			// one-minute refresh.
			if (temp != julianDay) {
				julianDay = temp;
				calcNextYearSameMonthStart(); // also update the next_year thing as it isn't used nearly as often
			}

		}
		return julianDay;
	}

	/**
	 * Moves to the first of the current month one year ahead. Any day in March gives March 1 of
	 * the following year.
	 */
	private static void calcNextYearSameMonthStart() {
		Time t = new Time();
		t.setToNow();
		t.year++;
		t.monthDay = 1;
		nextYearSameMonthStartJulian = Time.getJulianDay(t.toMillis(true), TimeZone.getDefault().getOffset(t.toMillis(true)) / 1000); 
	}

	public static int getNextYearSameMonthStart() {
		if (nextYearSameMonthStartJulian <= 0) {
			calcNextYearSameMonthStart();
		}
		return nextYearSameMonthStartJulian;
	}

	/**
	 * get a string that describes the system's date format
	 * @param c
	 * @return
	 */
	public static String getSystemDateFormatDescription(Context c) {
		String result = "MM-DD-YY";
		try {
			// An order of d,M,y gives "DD-MM-YY". An unknown letter adds nothing, but the dash is
			// still added.
			char[] dfo = getSystemDateFormat(c);
			result = "";
			for (int i = 0; i < dfo.length; i++) {
				switch (dfo[i]) {
				case 'M':
					result += "MM";
					break;
				case 'd':
					result += "DD";
					break;
				case 'y':
					result += "YY";
				}
				if (i < dfo.length - 1) {
					result += "-";
				}
			}
		} catch (Exception e) {
			Dbg.log("getSystemDateFormatDescription", e);
		}
		return result;
	}


	/**
	 * this function will get date format order array (e.g. [ 'm' , 'd' , 'y'])
	 * @param c
	 * @return
	 */
	public static char[] getSystemDateFormat(Context c) {
		char[] result = { 'M', 'd', 'y' };
		try {
			result = DateFormat.getDateFormatOrder(c.getApplicationContext());
		} catch (Exception e) {
			Dbg.log("getSystemDateFormat", e);
		}
		return result;
	}

	/**
	 * format the given julian day using the user's date format order
	 * @param startDate - julian day of item
	 * @param longFormat - true for the longer form
	 * @param showYear - true if shows year
	 * @param DayOfWeek - true if day of the week should show
	 */
	public static String formatDate(int startDate, boolean longFormat, boolean showYear, boolean DayOfWeek) {
		String result = "";
		if (!UserPrefs.isInitialized()) {
			Dbg.log("formatDate", "UserPrefs not initialized");
		} else {
			result = formatDate(startDate, longFormat, showYear, DayOfWeek, UserPrefs.getDateFormatOrder());
		}
		return result;
	}
	
	/**
	 * format the given julian day using the passed date format order
	 * @param startDate - julian day of item
	 * @param longFormat - true for the longer form
	 * @param showYear - true if shows year
	 * @param DayOfWeek - true if day of the week should show
	 * @param dateFormatOrder - order of month, day and year
	 */
	public static String formatDate(int startDate, boolean longFormat, boolean showYear, boolean DayOfWeek, char dateFormatOrder[]) {
		String result = "";
		Time t = new Time();
		t.setJulianDay(startDate);
		t.normalize(false);
		result = formatDate(t, longFormat, showYear, DayOfWeek, dateFormatOrder);
		return result;
	}

	/**
	 * this function will format date string
	 * @param t
	 * @param longFormat	true if longer (Mar-01-2011), false if shorter (03/01/11)
	 * @param showYear		true if year should show
	 * @param DayOfWeek		true if "Th," should show
	 */
	public static String formatDate(Time t, boolean longFormat, boolean showYear, boolean DayOfWeek) {
		String result = "";
		if (!UserPrefs.isInitialized()) {
			Dbg.log("formatDate", "UserPrefs not initialized");
		} else {
			result = formatDate(t, longFormat, showYear, DayOfWeek, UserPrefs.getDateFormatOrder());
		}
		return result;
	}

	/**
	 * this function will format date string
	 * @param t
	 * @param longFormat	true if longer (Mar-01-2011), false if shorter (03/01/11)
	 * @param showYear		true if year should show
	 * @param DayOfWeek		true if "Th," should show
	 */
	public static String formatDate(Time t, boolean longFormat, boolean showYear, boolean DayOfWeek, char dateFormatOrder[]) {
		// With order M,d,y and year shown, long form gives "Mar 1, 2011" and short form gives
		// "3-1-11". Without the year, short form gives "3-1". On an exception the partial string
		// built so far is returned.
		String result = "";
		try {
			if (DayOfWeek) {
				// "%a" is the abbreviated weekday. It is followed by a comma only in long form.
				result = t.format("%a") + (longFormat ? ", " : " ");
			}
			for (int i = 0; i < dateFormatOrder.length; i++) {
				switch (dateFormatOrder[i]) {
				// Month
				case 'M':
					// A single-part order gets the full month name and longer orders the
					// abbreviation. Short form uses the 1-based month number.
					result += longFormat ?
								(dateFormatOrder.length == 1 ?
									t.format("%B") : 
									t.format("%b")) :
								(t.month + 1);
					if (longFormat && showYear && i < dateFormatOrder.length - 1) {
						if (dateFormatOrder[i + 1] == 'y') {
							result += ",";
						}
					}
					break;
				// Date
				case 'd':
					result += t.monthDay;
					if (longFormat && showYear && i < dateFormatOrder.length - 1) {
						if (dateFormatOrder[i + 1] == 'y') {
							result += ",";
						}
					}
					break;
				// Year
				case 'y':
					if (showYear) {
						// Short form keeps the last two digits of the year, so 2011 becomes 11.
						result += (longFormat ?	t.year : t.year % 100);
					}
				}
				// Add dash if needed (if not last in order, and "skipped" part was not year)
				if (!longFormat) {
					if (i < dateFormatOrder.length - 1) {
						if (showYear || dateFormatOrder[i + 1] != 'y') {
							if (showYear || dateFormatOrder[i] != 'y') {
								result += "-";
							}
						}
					}
				}
				// Add space if needed
				if (longFormat) {
					if (i < dateFormatOrder.length - 1) {
						if (showYear || dateFormatOrder[i] != 'y') {
							result += " ";
						}
					}
				}
			}
		} catch (Exception e) {
			Dbg.log("formatDate", e);
		}
		return result;
	}

	/**
	 * translate the passed time (hour & mintue) into a standard displayed time
	 * based on 24/12 hour and local customs
	 * @param hour - the one, 24 hour version
	 * @param minute -
	 * @param alwaysShowAmPm - when 12 hour format true means always reflact this
	 * @return pretty printed string
	 */
	public static String formatTime(int hour, int minute, boolean alwaysShowAmPm) {
		String result = "";
		if (!UserPrefs.isInitialized()) {
			Dbg.log("formatTime", "UserPrefs not initialized");
		} else {
			result = formatTime(hour, minute, alwaysShowAmPm, UserPrefs.is24HourFormat());
		}
		return result;
	}
	
	/**
	 * translate the passed time (hour & mintue) into a standard displayed time
	 * based on 24/12 hour and local customs
	 * @param hour - the one, 24 hour version
	 * @param minute -
	 * @param alwaysShowAmPm - when 12 hour format true means always reflact this
	 * @param is24HourFormat - when true, display 24 hour (i.e. 13:30), else 12 hour (i.e. 1:30 PM)
	 * @return pretty printed string
	 */
	public static String formatTime(int hour, int minute, boolean alwaysShowAmPm, boolean is24HourFormat) {
		String result = "";
		// A negative hour or minute yields an empty string.
		if (hour >= 0 && minute >= 0) {
			if (is24HourFormat) {
				result += formatHourOrMinute(hour) + ":" + formatHourOrMinute(minute);
			} else {
				// Hours 0 and 12 both show as 12. For example, 13:05 becomes "1:05 PM" when AM/PM
				// is shown. The hour is never zero-padded in 12-hour form.
				int td = hour % 12;
				if (td <= 0) {
					td += 12;
				}
				result += td + ":" + formatHourOrMinute(minute);
				if (alwaysShowAmPm) {
					result += hour < 12 ? " AM" : " PM";
				}
			}
		}
		return result;
	}

	/**
	 * translate the passed time into a standard displayed time, based on 24/12 hour and local customs
	 * @param t
	 * @param alwaysShowAmPm
	 * @return
	 */
	public static String formatTime(Time t, boolean alwaysShowAmPm) {
		return formatTime(t.hour, t.minute, alwaysShowAmPm);
	}

	/**
	 * zero-pad a single-digit hour or minute
	 * @param value
	 * @return
	 */
	public static String formatHourOrMinute(int value) {
		// Negative values are not padded.
		return (value >= 0 && value < 10 ? "0" : "") + value;
	}

	/**
	 * creates a new array holding the same obj's as the passed one
	 * @param originalArray
	 * @return
	 * 		new object with same obj's
	 */
	public static Object[] copyArray(Object[] originalArray) {
		int c = originalArray.length;
		// Shallow copy: elements are shared with the original array.
		Object[] o = new Object[c];
		for (int i = 0 ; i < c; i++) {
			o[i] = originalArray[i];
		}
		return o;
	}

	/**
	 * convert date and time into millis since epoch
	 * if j <= 0 or hour or minute < 0, return 0
	 * @param j
	 * @param hour
	 * @param minute
	 */
	public static long timeToMillis(int j, int hour, int minute) {
		long result = 0;
		// Returns 0 for a non-positive day or a negative hour or minute.
		if (j > 0 && hour >= 0 && minute >= 0) {
			Time t = new Time();
			t.setToNow(); // first set to current time to make sure most timezone, daylight savings time, etc. information is copied over
			t.setJulianDay(j);
			t.hour = hour;
			t.minute = minute;
			t.second = 0;
			// Normalizing rolls out-of-range fields over, so minute 75 becomes the next hour plus
			// 15.
			t.normalize(false);
			result = t.toMillis(false);
		}
		return result;
	}

	public static int getVersionCode(Context c) {
		PackageInfo pi = null;
		try {
			pi = c.getPackageManager().getPackageInfo("com.galsanor.tasks", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Dbg.log("Util.getVersionCode", e);
		} catch (Exception e) {
			Dbg.log("Util.getVersionCode", e);
		}
		// Kept so that versionCode() can answer after the context is gone. -1 means the package
		// lookup failed.
		savedVcode = pi == null ? -1 : pi.versionCode;
		return pi == null ? -1 : pi.versionCode;
	}
	
	/**
	 * With a context set, every call queries the package manager again.
	 */
	public static int versionCode() {
		int result = 1;
		if (c == null) {
			result = savedVcode;
		} else {
			result = getVersionCode(c);
		}
		return result;
	}
	
	
	public static String getVersionName(Context c) {
		PackageInfo pi = null;
		try {
			pi = c.getPackageManager().getPackageInfo("com.galsanor.tasks", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Dbg.log("Util.getVersionName", e);
		} catch (Exception e) {
			Dbg.log("Util.getVersionCode", e);
		}
		String result = (pi == null) ? "0" : pi.versionName;
		if (UserPrefs.isInitialized() && UserPrefs.isBeta()) {
			result += " Beta";
		}
		return result;
	}


	public static boolean isScreenOn(Context context) {
	    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	   	return pm.isScreenOn();
	}
	
	/** 
	 * convert a google datetime object to 1st level julian day (int)
	 * @param googleDT
	 * @return
	 */
	public static int datetimeToJulian(DateTime googleDT) {
		int result = 0;
		try {
			if (googleDT != null && !Util.empty(googleDT.toStringRfc3339())) {
				Time t = new Time();
				t.parse3339(googleDT.toStringRfc3339());
				// A zone offset of 0 gives the day in UTC, not the local day.
				result = Time.getJulianDay(t.toMillis(false), 0);
	        }
		} catch (Exception e) { Dbg.log("Util.datetimeToJulian", e); }
		return result;
	}

	/** 
	 * convert google datetime obj to number of millis since epoch
	 * @param googleDT
	 * @return
	 */
	public static long datetimeToMillis(DateTime googleDT) {
		long result = 0L;
		try {
			if (googleDT != null && !Util.empty(googleDT.toStringRfc3339())) {
				Time t = new Time();
				t.parse3339(googleDT.toStringRfc3339());
				result = t.toMillis(false);
	        }
		} catch (Exception e) { Dbg.log("Util.datetimeToMillis", e); }
		return result;
	}

	/** 
	 * convert google datetime obj to number of seconds since epoch
	 * @param googleDT
	 * @return
	 */
	public static long datetimeToSeconds(DateTime googleDT) {
		long result = 0L;
		result = datetimeToMillis(googleDT) / 1000L;
		return result;
	}
	

	/**
	 * convert julian day to google datetime obj
	 * @param julianDay
	 * @return
	 */
	public static DateTime julianToDatetime(int julianDay) {
		DateTime result = null;
		try {
			if (julianDay > 0) {
				// Builds midnight UTC of that day. Days <= 0 give null.
				Time t = new Time("UTC");
				t.setJulianDay(julianDay);
				result = DateTime.parseRfc3339(t.format3339(false));
			}
		} catch (Exception e) { Dbg.log("Util.julianToDatetime", e); }
		return result;
	}

	/**
	 * convert millis (since epoch) to google datetime obj
	 * @param dateTimeMillis
	 * @return
	 */
	public static DateTime millisToDatetime(long dateTimeMillis) {
		DateTime result = null;
		try {
			// Only positive millis convert. Zero and negatives give null.
			if (dateTimeMillis > 0L) {
				Time t = new Time("UTC");
				t.set(dateTimeMillis);
				result = DateTime.parseRfc3339(t.format3339(false));
			}
		} catch (Exception e) { Dbg.log("Util.julianToDatetime", e); }
		return result;
	}
	

	/**
	 * convert current time to google datetime obj
	 * @return
	 */
	public static DateTime nowToDatetime() {
		DateTime result = null;
		try {
			Time t = new Time("UTC");
			t.setToNow();
			result = DateTime.parseRfc3339(t.format3339(false));
		} catch (Exception e) { Dbg.log("Util.nowToDatetime", e); }
		return result;
	}

	/**
	 * convert rfc3339 string to millis since epoch, return 0 on err
	 * @param rfc3339
	 * @return
	 */
	public static long rfc3339ToMillis(String rfc3339) {
		long result = 0;
		try {
			if (!empty(rfc3339)) {
				Time t = new Time();
				t.parse3339(rfc3339);
				result = t.toMillis(false);
			}
		} catch (Exception e) { Dbg.log("Util.rfc3339ToMillis", e); }
		return result;
	}

	/**
	 * convert millis to rfc3339 string
	 * @param dateTimeMillis
	 * @return
	 */
	public static String millisToRFC3339(long dateTimeMillis) {
		String result = "";
		// Only exactly 0 gives "". Negative values are still formatted.
		if (dateTimeMillis == 0L) return result;
		try {
			Time t = new Time("UTC");
			t.set(dateTimeMillis);
			result = t.format3339(false);
		} catch (Exception e) { Dbg.log("Util.millisToRFC3339", e); }
		return result;
	}


	/**
	 * return a "random" float
	 * @return
	 */
	public static float randomFloat() {
		// Created lazily on first use, then reused.
		if (rand == null) {
			rand = new Random();
		}
		return rand == null ? 0.5f : rand.nextFloat();
	}

	/**
	 * return's an integer value (pixels) for screen density / passed density-independent pixels
	 * @param dp
	 * @param c - remember activity context is okay
	 * @return
	 */
	public static int dpToPixels(float dp, Context c) {
		final float scale = c.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to nearest. For example, 50dp at density 1.33 is
		// 66.5, which rounds to 67.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * show ad (or not)...
	 * @param a
	 */
	public static void refreshAdView(Activity a) {
		try {
			LinearLayout adl = (LinearLayout)a.findViewById(R.id.AdLayout);
			adl.removeAllViews();
			ViewGroup.LayoutParams lp = adl.getLayoutParams();

			// nextFloat is below 1.0, so with MONET_CHANCE at 1.0 every lite user gets an ad.
			if (UserPrefs.isLite() && randomFloat() <= MONET_CHANCE) {
				// Determine if in lanscape or portrait mode
				boolean inLandscape = a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.height = dpToPixels(inLandscape ? 32 : 50, a);
		
				AdRequest adRequest = new AdRequest();
	
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				AdView av = new AdView(a, AdSize.SMART_BANNER, a.getString(R.string.admob_publisher_id));
				av.setLayoutParams(ll); 
				adl.addView(av);
	
				// Initiate a generic request to load it with an ad
				av.loadAd(adRequest);

			} else {
				// A zero size collapses the ad area when no ad is shown.
				lp.width = 0;
				lp.height = 0;
			}
			adl.setLayoutParams(lp);

		} catch (Exception e) {
			Dbg.log("Util.rav", e);
			// On any failure the ad layout is hidden. Errors from that are ignored too.
			try {
				((LinearLayout)a.findViewById(R.id.AdLayout)).setVisibility(View.GONE);
			} catch (Exception ee) { } // ??? sometimes the layout doesn't exist for a view because of xml var outrdinarires
		}
	}


	/**
	 * (and show toast within thread) to allow toast in async tasks
	 * @param activity
	 * @param message
	 * @param duration
	 */
	public static void toastInThread(Activity activity, String message, int duration) {
		if (activity != null) {
			try {
				// Toasts must be shown from the UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() { 
						Toast.makeText(activity, message, duration).show();
					}
				});
			} catch (Exception e) {
				Dbg.log("Util.toastInThread", e); 
			}
		}
	}


	/**
	 * return a time object set to now and normalized
	 * @return
	 */
	public static Time nowTime() {
		Time t = new Time();
		t.setToNow();
		t.normalize(false);	// param is ignoreDst
		return t;
	}

	// Initial ranking is going to go from 0 to BigNum
	// List box and rank by having all values 20 characters long with leading 0's
	// If we use an unsigned int, it can represent up to 4 billion.
	//
	private static final int taskPositionExpectedLength = 20;

	/**
	 * positionBetween returns a position between pos1 and pos2
	 * 
	 * @param pos1
	 * 		lesser position
	 * @param pos2
	 * 		greater position
	 * @return
	 * 		position in between, in a way where we won't have to suddenly loosen an int
	 * 		!HINT: Though well intentioned, this might not work as designed. If the user sees
	 * 		'000000000000002147483647' in their down request, well, they would wonder...
	 * 		e.g. whether lamport clock would be better
	 */
	public static String positionBetween(String pos1, String pos2) {
		positionDefault();
		// Equal positions come back unchanged. Only when both are empty is the default returned. A
		// null paired with "" is not equal here and takes the else branch.
		if (equal(pos1, pos2)) {
			if (empty(pos1) && empty(pos2)) {
				pos1 = positionDefault();
			}
		} else {
			// Pads on the right, so "5" becomes "5" followed by nineteen zeros. This scales short
			// positions instead of keeping their numeric value.
			pos1 = rpad(pos1, '0', taskPositionExpectedLength);	// left is lesser
			if (empty(pos2)) {
				pos2 = "00000000004294967295";	// leave room for >=
			}
			pos2 = rpad(pos2, '0', taskPositionExpectedLength);	// right is greater

			// if we have room between in the least specific field, then we are done
			// instead of sloppy expectation of :0: ... -1, instead allow for max (i.e. retain heirarchy)
			long val1 = Long.parseLong(pos1);
			long val2 = Long.parseLong(pos2);
			// When the right side parses to zero, the result is pos2 without its last character.
			// Twenty zeros become nineteen.
			if (val2 == 0) {	// ??? maybe >
				pos1 = pos2.substring(0, pos2.length() - 1);			

			// else if right side equal, then shift left and append 0
			} else if (val1 == val2) {
				// Different strings can parse to the same value, for example after right padding.
				// Appending "0" still gives a distinct string.
				pos1 = pos1 + "0";

			// else, add 1 & divide by 2 to fill in the gap		
			} else {
				// Swaps the two values with arithmetic, without a temp, so val1 is always the
				// smaller one before the gap is measured.
				if (val1 > val2) {
					val1 = val1 + val2;
					val2 = val1 - val2;
					val1 = val1 - val2;
				}
				// Adjacent values have no whole number between them. Appending a "0" makes a
				// longer string that sorts after pos1 as text.
				if (val2 - val1 == 1) {	// gap is 1, need to use leaf 0 method...
					pos1 = pos1 + "0";
				} else {
					long midpoint = val1 + val2;
					// The sum is rounded down to even before halving, giving the floor of the
					// midpoint. For example, 10 and 15 sum to 25, drop to 24, and give 12. For 10
					// and 14 the result is 12.
					midpoint = midpoint - (midpoint & 1);
					midpoint = midpoint / 2;
					// Left padding back to 20 digits keeps the midpoint comparable as text with
					// the other positions.
					pos1 = lpad(String.valueOf(midpoint), '0', taskPositionExpectedLength);	// MAX_INT is 2147483647

				}
			}
		}
	
		return pos1;
	}


	public static String positionDefault() {
		return lpad(String.valueOf(Integer.MAX_VALUE), '0', taskPositionExpectedLength);
	}


	public static String lpad(String s, char filler, int len) {
		// Null becomes "". Strings already at or above len are returned unchanged.
		if (empty(s)) s = "";
		String result = new String(s);
		int slen = s.length();
		for (int i = slen; i < len; i++) {
			result = filler + result;
		}
		return result;
	}


	public static String rpad(String s, char filler, int len) {
		// Null becomes "". Strings already at or above len are returned unchanged.
		if (empty(s)) s = "";
		String result = new String(s);
		int slen = s.length();
		for (int i = slen; i < len; i++) {
			result += filler;
		}
		return result;
	}


	/**
	 * calculate power (i.e. math.pow works with doubles)
	 * @param base
	 * @param exponent
	 * @return
	 */
	public static int pow(int base, int exponent) {
		int result = 1;
		// The loop wraps silently on int overflow. An exponent <= 0 returns 1.
		for (int i = 0; i < exponent; i++) {
			result *= base;
		}
		return result;
	}


	/**
	 * convert int (e.g. color) to #RRGGBB string
	 * @param value
	 * @return
	 */
	static public String colorToHex(int value) {
		String result = "#000000";
		try {
			// The mask drops the alpha byte, so 0xFF336699 becomes "#336699".
			result = String.format("#%06X", (0xFFFFFF & value));
		} catch (Exception e) { }
		return result;
	}


	/**
	 * reverison if colorToHex, allowing for failed conversion on exception/error
	 * @param value
	 * @return
	 */
	static public int colorFromHex(String value) {
		int result = 0x00000000;
		try {
			// Hex digits, with or without the leading '#' that colorToHex writes.
			result = Integer.parseInt(value.replace("#", ""), 16);
			// Alpha is forced to opaque for any parsed value.
			result = 0xFF000000 | result;
		} catch (Exception e) { }
		return result;
	}


	/**
	 * return a color value that is "lightened" by amount (0-1) -> (white)
	 * @param color
	 * @param amount
	 * @return
	 */
	public static int colorLighten(int color, float amount) {
		// The amount is clamped to 0..1.
		if (amount < 0) amount = 0;
		if (amount > 1) amount = 1;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Scaling saturation fades towards white. An amount of 0.25 on saturation 0.8 gives 0.6.
		// HSVToColor returns an opaque color, so input alpha is lost.
		hsv[1] = hsv[1] * (1 - amount); // adjust saturation -> path to white
		return Color.HSVToColor(hsv);
	}


	/**
	 * return a color value that is "darkened" by amount (0-1) -> (black)
	 * @param color
	 * @param amount
	 * @return
	 */
	public static int colorDarken(int color, float amount) {
		if (amount < 0) amount = 0;
		if (amount > 1) amount = 1;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Scaling brightness fades towards black. An amount of 1 gives black.
		hsv[2] = hsv[2] * (1 - amount); // adjust value -> path to black
		return Color.HSVToColor(hsv);
	}
}
