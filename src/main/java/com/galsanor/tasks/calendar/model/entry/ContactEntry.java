/*
 * Adds a category element and plain text content to the entry model through @Key mappings.
 */
package com.galsanor.tasks.calendar.model.entry;

import com.google.api.client.util.Key;
import com.galsanor.tasks.calendar.model.tag.CategoryTag;

@SuppressWarnings("serial")
public class ContactEntry extends Entry {
  
  @Key("category")
  public CategoryTag category;
  
  @Key
  public String content;

}
