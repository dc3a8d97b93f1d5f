/*
 * Extends the entry model with the fields of a batch request or response: batch id, operation
 * type, status code and reason, and interruption reason, plus category, content, etag and when
 * time. Each google-api-client @Key name maps a field to an XML element, or to an attribute when
 * the name starts with @.
 */
package com.galsanor.tasks.calendar.model.entry;

import com.google.api.client.util.Key;
import com.galsanor.tasks.calendar.model.tag.CategoryTag;
import com.galsanor.tasks.calendar.model.tag.WhenTag;

@SuppressWarnings("serial")
public class BatchEntry extends Entry {

  @Key("batch:id")
  public String batchId;

  @Key("batch:interrupted")
  public InterruptedElement interrupted;

  @Key("batch:operation")
  public OperationElement operation;

  @Key("batch:status")
  public StatusElement status;

  @Key("category")
  public CategoryTag category;

  @Key
  public String content;

  @Key("@gd:etag")
  public String etag;

  @Key("gd:when")
  public WhenTag when;

  public static class InterruptedElement {

    @Key("@reason")
    public String reason;
  }

  public static class OperationElement {

    @Key("@type")
    public String type;
  }

  public static class StatusElement {

    @Key("@code")
    public String code;

    @Key("@reason")
    public String reason;
  }
}
