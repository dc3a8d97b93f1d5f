/*
 * Adds one gCal:settingsProperty element to the entry model, whose value attribute is read into a
 * nested class.
 */
package com.galsanor.tasks.calendar.model.entry;

import com.google.api.client.util.Key;

@SuppressWarnings("serial")
public class SettingsEntry extends Entry {
  
  @Key("gCal:settingsProperty")
  public SettingsPropertyEntry settingsProperty;
  
  public static class SettingsPropertyEntry {
    
    @Key("@value")
    public String value;
  }

}
