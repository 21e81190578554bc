// Stand-in for the host's API: NTLM credentials.
package org.sonatype.nexus.proxy.repository;

public class NtlmRemoteAuthenticationSettings
    extends UsernamePasswordRemoteAuthenticationSettings
{
  private final String ntlmHost;

  private final String ntlmDomain;

  public NtlmRemoteAuthenticationSettings(final String username, final String password, final String ntlmDomain,
                                          final String ntlmHost)
  {
    super(username, password);
    this.ntlmDomain = ntlmDomain;
    this.ntlmHost = ntlmHost;
  }

  public String getNtlmHost() {
    return ntlmHost;
  }

  public String getNtlmDomain() {
    return ntlmDomain;
  }
}
