// Stand-in for the host's API: the user agent of the host's HTTP requests.
package org.sonatype.nexus.proxy.utils;

import org.sonatype.nexus.ApplicationStatusSource;
import org.sonatype.nexus.SystemStatus;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;

public class UserAgentBuilder
{
  private final ApplicationStatusSource status;

  public UserAgentBuilder(final ApplicationStatusSource status) {
    this.status = status;
  }

  /**
   * This stub ignores ctx; the host's builder appends its user-agent customization.
   */
  public String formatUserAgentString(final RemoteStorageContext ctx) {
    SystemStatus systemStatus = status.getSystemStatus();
    return "RepositoryManager/" + systemStatus.getVersion() + " (" + systemStatus.getEditionShort() + "; Java "
        + System.getProperty("java.version") + ")";
  }
}
