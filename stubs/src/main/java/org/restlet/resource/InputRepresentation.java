// Stand-in for Restlet 1.1: content read from a stream.
package org.restlet.resource;

import java.io.InputStream;

import org.restlet.data.MediaType;

public class InputRepresentation
    extends Representation
{
  private final InputStream stream;

  public InputRepresentation(final InputStream stream, final MediaType mediaType, final long expectedSize) {
    super(mediaType, expectedSize);
    this.stream = stream;
  }

  @Override
  public InputStream getStream() {
    // Every call returns the same stream in this stub, unlike Restlet, whose InputRepresentation
    // hands its stream out once and then gives null.
    return stream;
  }
}
