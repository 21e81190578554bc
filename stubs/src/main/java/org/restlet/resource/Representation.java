// Stand-in for Restlet 1.1: content to answer, with its media type, size and expiration date.
package org.restlet.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.restlet.data.MediaType;

public abstract class Representation
    extends Variant
{
  private final long size;

  private Date expirationDate;

  protected Representation(final MediaType mediaType, final long size) {
    super(mediaType);
    this.size = size;
  }

  /**
   * @return the size in bytes, or -1 when unknown
   */
  public long getSize() {
    return size;
  }

  public Date getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(final Date expirationDate) {
    this.expirationDate = expirationDate;
  }

  public abstract InputStream getStream() throws IOException;
}
