/*
 * Maps each entry element of a feed to a CalendarEntry, in a list that starts out empty rather
 * than null.
 */
package com.galsanor.tasks.calendar.model.feed;

import com.google.api.client.util.Key;
import com.galsanor.tasks.calendar.model.entry.CalendarEntry;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class CalendarFeed extends Feed {
  
  @Key("entry")
  public ArrayList<CalendarEntry> calendars = new ArrayList<CalendarEntry>();

}
