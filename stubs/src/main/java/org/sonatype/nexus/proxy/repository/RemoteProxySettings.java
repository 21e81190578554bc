// Stand-in for the host's API: the HTTP proxy for remote servers; enabled when a host name is set.
package org.sonatype.nexus.proxy.repository;

import java.util.Set;

public class RemoteProxySettings
{
  private final String hostname;

  private final int port;

  private final Set<String> nonProxyHosts;

  private final RemoteAuthenticationSettings proxyAuthentication;

  public RemoteProxySettings(final String hostname, final int port, final Set<String> nonProxyHosts,
                             final RemoteAuthenticationSettings proxyAuthentication)
  {
    this.hostname = hostname;
    this.port = port;
    this.nonProxyHosts = nonProxyHosts;
    this.proxyAuthentication = proxyAuthentication;
  }

  public boolean isEnabled() {
    return hostname != null && !hostname.isEmpty();
  }

  public String getHostname() {
    return hostname;
  }

  public int getPort() {
    return port;
  }

  /**
   * @return regular expressions of the host names reached without the proxy
   */
  public Set<String> getNonProxyHosts() {
    return nonProxyHosts;
  }

  public RemoteAuthenticationSettings getProxyAuthentication() {
    return proxyAuthentication;
  }
}
