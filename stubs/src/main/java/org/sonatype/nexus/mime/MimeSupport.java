// Stand-in for the host's API: guesses media types, from rules first, else from the JDK's table of file names.
package org.sonatype.nexus.mime;

import java.net.URLConnection;

public class MimeSupport
{
  public String guessMimeTypeFromPath(final RegexpMimeRulesSource source, final String path) {
    String type = source.getRuleForPath(path);
    if (type == null) {
      type = URLConnection.guessContentTypeFromName(path);
    }
    return type == null ? "application/octet-stream" : type;
  }
}
