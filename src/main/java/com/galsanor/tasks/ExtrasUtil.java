/*
 * Stores a task's extra settings (reminders, repeat rules and color) as a tagged block inside its
 * notes text and reads them back. encodeExtras builds a block such as {GTO RM"9:30,0" RP"7"
 * COL"..."} from the data objects. getExtrasString and getNotesWithoutExtras split the notes into
 * that block and the user's own text. The decode methods scan the notes for tag names followed by
 * a quoted value. Every ID is matched as a plain substring of the whole notes string, so the
 * decoders accept both long and short tags.
 */
package com.galsanor.tasks;

import com.galsanor.tasks.db.DataHelper;

import java.util.ArrayList;
import java.util.Locale;

public class ExtrasUtil
{
	/**
	 * The block runs from the first PREFIX to the first SUFFIX after it; both split methods depend
	 * on this pair.
	 */
	private static final String PREFIX = "{GTO";
	private static final String SUFFIX = "}";
	
	// ID prefixes inside braces (must be unique).
	private static final String ID_REPEAT = "REPEAT";
	/**
	 * The short forms are written when UserPrefs.getShortExtras() is on; the decoders look for
	 * both forms, so notes in either style decode the same way.
	 */
	public static final String ID_REPEAT_SHORT = "RP";
	private static final String ID_REMINDER = "REMINDER";
	public static final String ID_REMINDER_SHORT = "RM";
	private static final String ID_REMINDER_OPTIONS = "OPT";
	private static final String ID_REPEAT_WEEKDAYS = "WD";
	private static final String ID_REPEAT_FROM_COMPLETE = "RFC";
	private static final String ID_REPEAT_ROLLOVER = "RO";
	/**
	 * "RO" is a substring of "ROCD", so a notes string holding only ROCD also passes the rollover
	 * check in decodeRepeatData; that is why encodeExtras writes just one of the two.
	 */
	private static final String ID_REPEAT_ROLLOVER_CURRENT_DAY = "ROCD";
	private static final String ID_COLOR = "COL";

	/**
	 * The letter at position i sets bit i of daysOfWeek, so "MW" gives bits 1 and 3, which is 2 +
	 * 8 = 10.
	 */
	private static final String KEY_WEEKDAYS = "SMTWRFA";


	// Get reminder data from notes.
	public static DataHelper.ReminderData[] decodeReminders(String notes)
	{
		// This stays the result if anything below throws, so one malformed reminder discards all
		// reminders parsed before it.
		DataHelper.ReminderData[] result = new DataHelper.ReminderData[] { };
		
		try
		{
			ArrayList<DataHelper.ReminderData> rmList =
				new ArrayList<DataHelper.ReminderData>();
		
			if (Util.empty(notes) == false)
			{
				int lastIndex = 0;
				boolean notDone = true;
				
				while (notDone)
				{
					// Takes the larger of the two indexes, so when only one tag form occurs its
					// position wins over the -1 of the other.
					int index = Math.max(
						notes.indexOf(ID_REMINDER, lastIndex),
						notes.indexOf(ID_REMINDER_SHORT, lastIndex));
					// Advancing past the tag start lets the next pass find the following reminder;
					// when nothing is found the loop ends anyway.
					lastIndex = index + 1;
					
					if (index >= 0)
					{
						index = notes.indexOf("\"", index);
						
						if (index >= 0)
						{
							int index2 = notes.indexOf("\"", index + 1);
							
							// With no closing quote the second search returns -1, so one character
							// after the opening quote is taken, or substring throws and the catch
							// returns the empty array.
							if (index2 < index)
							{
								index2 = index + 2;
							}
							
							String tempText = notes.substring(index + 1, index2);
							// For example "9:30,0,OPT<Y,10,N,Y,N>" splits into
							// 9,30,0,OPT,Y,10,N,Y,N: hour, minute, due-date offset, the OPT marker
							// at index 3, then the five options at indexes 4 to 8.
							String[] parts = tempText.split("[:,<>]");
	
							if (parts.length >= 2)
							{
								DataHelper.ReminderData rd =
									new DataHelper.ReminderData();
								
								rd.hour = Integer.parseInt(parts[0]);
								rd.minute = Integer.parseInt(parts[1]);
								
								rd.dueDateOffset = 0;
								
								if (parts.length > 2)
								{
									rd.dueDateOffset = Integer.parseInt(parts[2]);
								}
								
								// Any fourth part, normally the OPT marker, turns on custom
								// notification; the options that follow are optional and keep
								// their defaults when absent.
								if (parts.length > 3)
								{
									rd.customizeNotification = true;
								}
								
								for (int i = 4; i <= 8; i++)
								{
									if (i < parts.length)
									{
										String part = parts[i].toLowerCase(Locale.US);
									
										switch (i)
										{
										case 4:
											rd.cnAutoSnooze = part.equals("y");
											break;
										case 5:
											rd.cnSnoozeMinutes = Integer.parseInt(part);
											break;
										case 6:
											rd.cnUseRingtone = part.equals("y");
											break;
										case 7:
											rd.cnVibrate = part.equals("y");
											break;
										case 8:
											rd.cnLed = part.equals("y");
											break;
										}
									}
								}
								
								rmList.add(rd);
							}
						}
					}
					else
					{
						notDone = false;
					}
				}
			}
			
			result = rmList.toArray(new DataHelper.ReminderData[] { });
			
			if (result == null)
			{
				result = new DataHelper.ReminderData[] { };
			}
		}
		catch (Exception ex)
		{
			Dbg.log("ExtrasUtil.decodeReminders", ex);
		}
			
		return result;
	}
	
	// Get repeat data from notes.
	public static DataHelper.RepeatData decodeRepeatData(String notes)
	{
		DataHelper.RepeatData result = new DataHelper.RepeatData();
		
		if (Util.empty(notes) == false)
		{	
			// Only the first occurrence of each tag form is considered, so this reads at most one
			// repeat rule.
			int index = Math.max(notes.indexOf(ID_REPEAT), notes.indexOf(ID_REPEAT_SHORT));
			
			if (index >= 0)
			{
				index = notes.indexOf("\"", index);
				
				if (index >= 0)
				{
					int index2 = notes.indexOf("\"", index + 1);
					
					if (index2 < index)
					{
						index2 = index + 2;
					}
					
					try
					{
						String tempText = notes.substring(index + 1, index2);
						
						// The check is case-insensitive, so the "MONTHLY" and "YEARLY" that
						// encodeExtras writes map back to the special codes; any other text must
						// be an integer day count.
						if (tempText.toUpperCase(Locale.US).contains("MONTH"))
						{
							result.repeatDays = Util.REPEAT_MONTHLY_CODE;
						}
						else if (tempText.toUpperCase(Locale.US).contains("YEAR"))
						{
							result.repeatDays = Util.REPEAT_YEARLY_CODE;
						}
						else
						{
							result.repeatDays = Integer.parseInt(tempText);
						}
					}
					catch (Exception ex)
					{
						// A parse failure leaves repeatDays at its default and is only logged in
						// beta builds.
						if (UserPrefs.isBeta())
						{
							Dbg.log("ExtrasUtil.decodeRepeatData", ex.getMessage());
						}
					}
					
					// Weekday, from-complete and rollover settings are read only when a positive
					// repeat interval was found.
					if (result.repeatDays > 0)
					{
						result.daysOfWeek = 0;
						
						index = notes.indexOf(ID_REPEAT_WEEKDAYS);
						
						// Default for weekdays is all 7 days (1111111).
						if (index >= 0)
						{
							// A WD value may be letters from KEY_WEEKDAYS or the decimal bit mask
							// that encodeExtras writes.
							index = notes.indexOf("\"", index);
							
							if (index >= 0)
							{
								index2 = notes.indexOf("\"", index + 1);
								
								if (index2 < index)
								{
									index2 = index + 2;
								}
								
								try
								{
									String tempText = notes.substring(index + 1, index2);
									char[] keys = KEY_WEEKDAYS.toCharArray();
									result.daysOfWeek = 0;
									boolean isNumeric = false;
									
									for (int i = 0; i < keys.length; i++)
									{
										// isNumeric becomes true when any weekday letter matched;
										// only when none matched is the text parsed as an integer,
										// so "10" and "MW" both give mask 10.
										if (tempText.toUpperCase(Locale.US).contains("" +
											keys[i]))
										{
											isNumeric = true;
											result.daysOfWeek |= (1 << i);
										}
									}
			
									if (isNumeric == false)
									{
										result.daysOfWeek = Integer.parseInt(tempText);
									}
								}
								catch (Exception ex)
								{
									if (UserPrefs.isBeta())
									{
										Dbg.log("ExtrasUtil.decodeRepeatData", ex);
									}
								}
							}
						}
						
						// Runs on every decoded repeat rule, including one without a WD tag where
						// daysOfWeek is still 0.
						result.correctWeekDays();
						
						result.repeatFromComplete = notes.indexOf(
									ID_REPEAT_FROM_COMPLETE) >= 0;
						
						// Searches the whole notes string, not just the extras block.
						if (notes.indexOf(ID_REPEAT_ROLLOVER) >= 0)
						{
							result.rollover = true;
							
							if (notes.indexOf(ID_REPEAT_ROLLOVER_CURRENT_DAY) >= 0)
							{
								result.rolloverCurrentDay = true;
							}
							else
							{
								result.rolloverCurrentDay = false;
							}
						}
						else
						{
							result.rollover = false;
							result.rolloverCurrentDay = false;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	// Get color from notes.
	public static int decodeTaskColor(String notes, int currentColor)
	{
		int result = currentColor;
		// Returns currentColor unchanged unless a COL tag with two quotes is found.
		int index = notes.indexOf(ID_COLOR);
		
		if (index >= 0)
		{
			index = notes.indexOf("\"", index);
			int index2 = notes.indexOf("\"", index + 1);
			
			if (index >= 0 && index2 >= 0)
			{
				String colorText = notes.substring(index + 1, index2);
				// Accepts "#rgb", "#rrggbb" and longer values; the steps below normalise them to
				// six hex digits.
				colorText = colorText.replaceAll("#", "");
				
				if (colorText.length() == 3)
				{
					// Three-digit shorthand doubles each digit, so "f80" becomes "ff8800".
					char[] tempChars = colorText.toCharArray();
					char[] tempChars2 =
					{
						tempChars[0], tempChars[0], tempChars[1], tempChars[1], tempChars[2], tempChars[2]
					};
					colorText = new String(tempChars2);
				}
				
				if (colorText.length() > 6)
				{
					// Keeps the last six digits, so "80ff8800" becomes "ff8800".
					colorText = colorText.substring(colorText.length() - 6);
				}
				
				while (colorText.length() < 6)
				{
					// Pads on the right, so "ff88" becomes "ff8800".
					colorText = colorText + "0";
				}
				
				result = Util.colorFromHex(colorText);
			}
		}
		
		return result;
	}
	
	// Get extras portion of notes.
	public static String getExtrasString(String notes)
	{
		if (Util.empty(notes) == false)
		{
			int index = notes.indexOf(PREFIX);
			
			if (index >= 0)
			{
				// The character at index is the '{' of PREFIX, so index2 <= index only means no
				// SUFFIX follows; the block then runs to the end of the notes.
				int index2 = notes.indexOf(SUFFIX, index);
				
				if (index2 <= index)
				{
					index2 = notes.length() - 1;
				}
				
				// Includes both delimiters; null, empty or tagless notes give "".
				notes = notes.substring(index, index2 + 1);
			}
			else
			{
				notes = "";
			}
		}
		else
		{
			notes = "";
		}
		
		return notes;
	}
	
	// Get note text without the extras.
	public static String getNotesWithoutExtras(String notes)
	{
		String text = null;
		
		if (Util.empty(notes) == false)
		{
			text = notes;
			int index = text.indexOf(PREFIX);
			
			if (index >= 0)
			{
				int index2 = text.indexOf(SUFFIX, index);
				
				if (index2 <= index)
				{
					index2 = text.length() - 1;
				}
	
				// Cuts out the block including its braces, with the same to-the-end rule when
				// SUFFIX is missing.
				text = text.substring(0, index) + text.substring(index2 + 1);
			}
			
			// Removes only one trailing newline.
			if (text.endsWith("\n"))
			{
				text = text.substring(0, text.length() - 1);
			}
		}
		else
		{
			text = "";
		}
		
		return text;
	}
	
	// Encode all extras into the strings.
	// If all are 0/null, the resulting string is empty.
	// Does NOT add the normal notes to the string.
	public static String encodeExtras(DataHelper.ReminderData[] rmData, 
			DataHelper.RepeatData repeatData, int taskColor)
	{
		// If an empty string is returned (unlikely), 
		// nothing should be added to the notes.
		boolean isEmpty = true;
		// Starts with the prefix; isEmpty records whether any extra was added so that an empty
		// block is never returned.
		String result = PREFIX;
		String sReminder = (UserPrefs.getShortExtras() ? ID_REMINDER_SHORT : 
			ID_REMINDER);
		String sRm, sRepeat = (UserPrefs.getShortExtras() ? ID_REPEAT_SHORT :
			ID_REPEAT);
		
		// Encode reminder data.
		if (rmData.length > 0)
		{
			// rmData must not be null; an empty array adds nothing here.
			isEmpty = false;
			
			for (int i = 0; i < rmData.length; i++)
			{
				// For hour 9, minute 30 and offset 0 this gives ` RM"9:30,0"` or the long REMINDER
				// form.
				sRm = " " + sReminder + "\"" + rmData[i].hour + ":" +
					rmData[i].minute + "," + rmData[i].dueDateOffset;
				
				if (rmData[i].customizeNotification)
				{
					// These fields are written in the order decodeReminders reads at indexes 4 to
					// 8.
					sRm += "," + ID_REMINDER_OPTIONS + "<";
					sRm += (rmData[i].cnAutoSnooze ? "Y" : "N") + ",";
					sRm += rmData[i].cnSnoozeMinutes + ",";
					sRm += (rmData[i].cnUseRingtone ? "Y" : "N") + ",";
					sRm += (rmData[i].cnVibrate ? "Y" : "N") + ",";
					sRm += (rmData[i].cnLed ? "Y" : "N");
					sRm += ">";
				}
				
				sRm += "\"";
				
				result += sRm;
			}
		}
		
		if (repeatData != null)
		{
			if (repeatData.repeatDays > 0)
			{
				isEmpty = false;
				
				String sRepeatDays = "" + repeatData.repeatDays;
				
				if (repeatData.repeatDays == Util.REPEAT_MONTHLY_CODE)
				{
					sRepeatDays = "MONTHLY";
				}
				
				if (repeatData.repeatDays == Util.REPEAT_YEARLY_CODE)
				{
					sRepeatDays = "YEARLY";
				}
				
				result += " " + sRepeat + "\"" + sRepeatDays + "\"";
				
				// Modifies the caller's repeatData object as well as the encoded text.
				repeatData.correctWeekDays();
				
				// 0x7f has all seven weekday bits set; that value is left out, and any other mask
				// is written in decimal, which decodeRepeatData parses when it holds no letters.
				if (repeatData.daysOfWeek != 0x7f)
				{
					result += " " + ID_REPEAT_WEEKDAYS + "\"" +
						repeatData.daysOfWeek + "\"";
				}
				
				if (repeatData.repeatFromComplete)
				{
					result += " " + ID_REPEAT_FROM_COMPLETE;
				}
				
				if (repeatData.rollover)
				{
					if (repeatData.rolloverCurrentDay)
					{
						result += " " + ID_REPEAT_ROLLOVER_CURRENT_DAY;
					}
					else
					{
						result += " " + ID_REPEAT_ROLLOVER;
					}
				}
			}
		}
		
		// Encode task color.
		if (taskColor != 0)
		{
			// A color of 0 counts as no color and writes no COL tag.
			isEmpty = false;
			String tempString = Util.colorToHex(taskColor);
			result += " " + ID_COLOR + "\"" + tempString + "\"";
		}
		
		if (isEmpty)
		{
			// Returns "" rather than a bare "{GTO}" when nothing was encoded.
			result = "";
		}
		else
		{
			result += SUFFIX;
		}
		
		return result;
	}
}
