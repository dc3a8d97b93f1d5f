/*
 * Reads each entry element of a feed into a list of EventEntry objects that starts out empty.
 */
package com.galsanor.tasks.calendar.model.feed;

import com.google.api.client.util.Key;
import com.galsanor.tasks.calendar.model.entry.EventEntry;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class EventFeed extends Feed {
  
  @Key("entry")
  public ArrayList<EventEntry> events = new ArrayList<EventEntry>();

}
