package com.galsanor.tasks.calendar.model.tag;

import com.google.api.client.util.Key;
import com.galsanor.tasks.calendar.model.entry.Entry;

/**
 * Link element whose fields map to attributes through @ keys; the optional nested entry is parsed
 * as a plain Entry.
 */
public class EntryLinkTag {

  /**
   * Nested entry.
   */
  @Key("entry")
  public Entry entry;
  
  /**
   * Is the link read-only?
   */
  @Key("@readOnly")
  public Boolean readOnly;
  
  /**
   * URI of the link.
   */
  @Key("@href")
  public String href;

  /**
   * Relation of the link.
   */
  @Key("@rel")
  public String rel;

}
