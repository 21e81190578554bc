// Stand-in for the host's API: credentials for a remote server or proxy.
package org.sonatype.nexus.proxy.repository;

public interface RemoteAuthenticationSettings
{
}
