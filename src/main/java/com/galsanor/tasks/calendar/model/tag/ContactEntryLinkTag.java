package com.galsanor.tasks.calendar.model.tag;

import com.google.api.client.util.Key;
import com.galsanor.tasks.calendar.model.entry.ContactEntry;

/**
 * Same shape as EntryLinkTag, but the nested entry is parsed as a ContactEntry, so its category
 * and content are kept.
 */
public class ContactEntryLinkTag {

  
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
  
  /**
   * Nested entry.
   */
  @Key("entry")
  public ContactEntry contactEntry;

}
