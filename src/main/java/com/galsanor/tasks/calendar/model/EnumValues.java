/*
 * Gives names to the string values used for event status, transparency, visibility and where
 * relation. Each value is a fragment identifier in the GData 2005 schema namespace, so code can
 * set or compare these attributes by constant name. All values share one namespace prefix and
 * differ only in the fragment after the hash; the default where relation is the bare event
 * fragment with no suffix.
 */
package com.galsanor.tasks.calendar.model;

public class EnumValues {

  public static final String EVENT_STATUS_CANCELED = "http://schemas.google.com/g/2005#event.canceled";
  public static final String EVENT_STATUS_CONFIRMED = "http://schemas.google.com/g/2005#event.confirmed";
  public static final String EVENT_STATUS_TENTATIVE = "http://schemas.google.com/g/2005#event.tentative";
  public static final String TRANSPARENCY_OPAQUE = "http://schemas.google.com/g/2005#event.opaque";
  public static final String TRANSPARENCY_TRANSPARENT = "http://schemas.google.com/g/2005#event.transparent";
  public static final String VISIBILITY_CONFIDENTIAL = "http://schemas.google.com/g/2005#event.confidential";
  public static final String VISIBILITY_DEFAULT = "http://schemas.google.com/g/2005#event.default";
  public static final String VISIBILITY_PRIVATE = "http://schemas.google.com/g/2005#event.private";
  public static final String VISIBILITY_PUBLIC = "http://schemas.google.com/g/2005#event.public";
  public static final String WHERE_REL_ALTERNATE = "http://schemas.google.com/g/2005#event.alternate";
  public static final String WHERE_REL_DEFAULT = "http://schemas.google.com/g/2005#event";
  public static final String WHERE_REL_PARKING = "http://schemas.google.com/g/2005#event.parking";

}
