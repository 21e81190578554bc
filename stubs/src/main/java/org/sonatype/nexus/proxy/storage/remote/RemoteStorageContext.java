// Stand-in for the host's API: the settings for reaching remote servers.
package org.sonatype.nexus.proxy.storage.remote;

import org.sonatype.nexus.proxy.repository.RemoteConnectionSettings;
import org.sonatype.nexus.proxy.repository.RemoteProxySettings;

public class RemoteStorageContext
{
  private final RemoteConnectionSettings remoteConnectionSettings;

  private final RemoteProxySettings remoteProxySettings;

  public RemoteStorageContext(final RemoteConnectionSettings remoteConnectionSettings,
                              final RemoteProxySettings remoteProxySettings)
  {
    this.remoteConnectionSettings = remoteConnectionSettings;
    this.remoteProxySettings = remoteProxySettings;
  }

  public RemoteConnectionSettings getRemoteConnectionSettings() {
    return remoteConnectionSettings;
  }

  public RemoteProxySettings getRemoteProxySettings() {
    return remoteProxySettings;
  }
}
