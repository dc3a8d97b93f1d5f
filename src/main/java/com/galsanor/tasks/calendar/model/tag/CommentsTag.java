package com.galsanor.tasks.calendar.model.tag;

import com.google.api.client.util.Key;

/**
 * The comments element should contain a feedLink to the comments-feed for a
 * given entry.
 */
public class CommentsTag {
  
  /**
   * The feedLink element shall contain information about any comments feeds for the surrounding
   * containing element. However, the absence of a feedLink on a containing element does not
   * necessarily imply the absence of a feed.
   */
  @Key("gd:feedLink")
  public FeedLinkTag feedLink;
  
  /**
   * Relation of the comments element.
   */
  @Key("@rel")
  public String rel;
}
