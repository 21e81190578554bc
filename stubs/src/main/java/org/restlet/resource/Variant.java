// Stand-in for Restlet 1.1: a form in which a resource can answer.
package org.restlet.resource;

import org.restlet.data.MediaType;

public class Variant
{
  private final MediaType mediaType;

  public Variant(final MediaType mediaType) {
    this.mediaType = mediaType;
  }

  public MediaType getMediaType() {
    return mediaType;
  }
}
