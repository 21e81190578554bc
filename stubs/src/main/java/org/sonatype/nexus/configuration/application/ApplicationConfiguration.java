// Stand-in for the host's API: the application's configuration, implemented by the host.
package org.sonatype.nexus.configuration.application;

import java.io.File;

import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;

public interface ApplicationConfiguration
{
  File getTemporaryDirectory();

  RemoteStorageContext getGlobalRemoteStorageContext();
}
