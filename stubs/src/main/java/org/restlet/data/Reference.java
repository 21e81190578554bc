// Stand-in for Restlet 1.1: a resource's reference, holding the part of its path below the base reference.
package org.restlet.data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Reference
{
  private final String remainingPart;

  /**
   * @param remainingPart the encoded path below the base reference, without the query
   */
  public Reference(final String remainingPart) {
    this.remainingPart = remainingPart;
  }

  public String getRemainingPart(final boolean decode, final boolean query) {
    try {
      return decode ? URLDecoder.decode(remainingPart.replace("+", "%2B"), "UTF-8") : remainingPart;
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
