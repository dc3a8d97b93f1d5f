package com.galsanor.tasks.calendar.api;

import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

/** Utility class used to create a {@link HttpTransport} instance. */
public final class GoogleTransport {

  /** Returns a newly created transport instance. */
  public static HttpTransport create() {
    // use the appropriate transport for your environment
    HttpTransport transport = new NetHttpTransport();
    // Every request sent through this transport starts from these GData default headers.
    transport.defaultHeaders = new GoogleHeaders();
    return transport;
  }

  /**
   * Private constructor: this class only offers the static factory.
   */
  private GoogleTransport() {
  }
}
