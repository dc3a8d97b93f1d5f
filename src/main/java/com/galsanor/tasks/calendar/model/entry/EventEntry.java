/*
 * Adds content, the gd:etag attribute and a gd:when element carrying a start time to the entry
 * model.
 */
package com.galsanor.tasks.calendar.model.entry;

import com.google.api.client.util.Key;
import com.galsanor.tasks.calendar.model.tag.WhenTag;

@SuppressWarnings("serial")
public class EventEntry extends Entry {
  
  @Key
  public String content;
  
  @Key("@gd:etag")
  public String etag;
  
  @Key("gd:when")
  public WhenTag when;
  
}
