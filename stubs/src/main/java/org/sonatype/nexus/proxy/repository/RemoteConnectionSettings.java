// Stand-in for the host's API: connection settings for remote servers.
package org.sonatype.nexus.proxy.repository;

public class RemoteConnectionSettings
{
  private final int connectionTimeout;

  public RemoteConnectionSettings(final int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  /**
   * @return the timeout in milliseconds
   */
  public int getConnectionTimeout() {
    return connectionTimeout;
  }
}
