// Stand-in for the host's API: argument checks.
package org.sonatype.appcontext.internal;

public class Preconditions
{
  public static <T> T checkNotNull(final T reference, final String message) {
    return com.google.common.base.Preconditions.checkNotNull(reference, message);
  }
}
