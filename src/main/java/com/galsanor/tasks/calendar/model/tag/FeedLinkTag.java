package com.galsanor.tasks.calendar.model.tag;

import com.google.api.client.util.Key;
import com.galsanor.tasks.calendar.model.feed.Feed;

/**
 * The feedLink element contains a link to a feed in the href attribute.
 */
public class FeedLinkTag {
  
  /**
   * The feedLink element may contain a countHint attribute. This value is the number of entries
   * that the service believes to be in that feed. The actual number of entries in that feed may
   * differ from the count hint if insertions or deletions have occurred since the count hint was
   * given.
   */
  @Key("@countHint")
  public String countHint;
  
  /**
   * The URI of the feed.
   */
  @Key("@href")
  public String href;
  
  /**
   * This is an optional field which when set to true indicates that the user does not have write
   * access to modify entries in the feed associated with the surrounding feedLink element.
   * However, the absence of this attribute does not necessarily imply anything about the user's
   * access. Also, the value "false" is equivalent to the absence of the attribute.
   */
  @Key("@readOnly")
  public String readOnly;
  
  /**
   * Relation of the link (use a namespaced constant).
   */
  @Key("@rel")
  public String rel;
  
  /**
   * A feed is an Atom representation of a collection of entries. It has the same form as a entry,
   * however it contains all of the entries belonging to a given collection.
   */
  @Key("feed")
  public Feed feed;

}
