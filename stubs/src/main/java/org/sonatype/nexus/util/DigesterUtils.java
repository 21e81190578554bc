// Stand-in for the host's API: digests of strings.
package org.sonatype.nexus.util;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

public class DigesterUtils
{
  /**
   * @return the SHA-1 digest of the UTF-8 bytes of the string, in lowercase hex
   */
  public static String getSha1Digest(final String content) {
    return Hashing.sha1().hashString(content, Charsets.UTF_8).toString();
  }
}
