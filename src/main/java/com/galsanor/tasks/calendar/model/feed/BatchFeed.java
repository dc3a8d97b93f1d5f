/*
 * Collects every entry element of a feed as a BatchEntry, in a list that starts out empty rather
 * than null.
 */
package com.galsanor.tasks.calendar.model.feed;

import com.google.api.client.util.Key;
import com.galsanor.tasks.calendar.model.entry.BatchEntry;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class BatchFeed extends Feed {
  
  @Key("entry")
  public List<BatchEntry> entries = new ArrayList<BatchEntry>();

}
