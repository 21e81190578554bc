// Stand-in for Restlet 1.1: an HTTP status.
package org.restlet.data;

public class Status
{
  public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400);

  private final int code;

  public Status(final int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
