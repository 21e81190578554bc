// Stand-in for the host's API: the identity of a stored capability.
package org.sonatype.nexus.plugins.capabilities;

public final class CapabilityIdentity
{
  private final String id;

  public CapabilityIdentity(final String id) {
    this.id = id;
  }

  @Override
  public String toString() {
    return id;
  }
}
