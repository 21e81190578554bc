// Stand-in for Restlet 1.1: a media type.
package org.restlet.data;

public class MediaType
{
  public static final MediaType APPLICATION_JSON = new MediaType("application/json");

  public static final MediaType TEXT_CSS = new MediaType("text/css");

  public static final MediaType TEXT_HTML = new MediaType("text/html");

  private final String name;

  public MediaType(final String name) {
    this.name = name;
  }

  /**
   * Always builds a new instance from the name, even from a null or empty one, whereas Restlet's
   * valueOf gives null for those.
   */
  public static MediaType valueOf(final String name) {
    return new MediaType(name);
  }

  public String getName() {
    return name;
  }
}
