package com.galsanor.tasks.calendar.model.tag;

import com.google.api.client.util.Key;

/**
 * Author element: name and email map to child elements, not attributes.
 */
public class AuthorTag {
  /**
   * Name of the author.
   */
  @Key
  public String name;
  
  /**
   * Email address of the author.
   */
  @Key
  public String email;

}
