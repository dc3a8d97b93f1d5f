/*
 * Reads each entry element of a feed into a list of SettingsEntry objects, one settings property
 * each, starting empty.
 */
package com.galsanor.tasks.calendar.model.feed;

import com.google.api.client.util.Key;
import com.galsanor.tasks.calendar.model.entry.SettingsEntry;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class SettingsFeed extends Feed {
  
  @Key("entry")
  public ArrayList<SettingsEntry> settings = new ArrayList<SettingsEntry>();

}
