// Stand-in for the host's API: tells the host's system status.
package org.sonatype.nexus;

public class ApplicationStatusSource
{
  private final SystemStatus systemStatus;

  public ApplicationStatusSource(final SystemStatus systemStatus) {
    this.systemStatus = systemStatus;
  }

  public SystemStatus getSystemStatus() {
    return systemStatus;
  }
}
