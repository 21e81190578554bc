// Stand-in for the host's API: the host's edition and version.
package org.sonatype.nexus;

public class SystemStatus
{
  private final String editionShort;

  private final String version;

  public SystemStatus(final String editionShort, final String version) {
    this.editionShort = editionShort;
    this.version = version;
  }

  public String getEditionShort() {
    return editionShort;
  }

  public String getVersion() {
    return version;
  }
}
