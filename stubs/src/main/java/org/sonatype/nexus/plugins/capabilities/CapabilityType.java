// Stand-in for the host's API: the type of a capability, by its id.
package org.sonatype.nexus.plugins.capabilities;

public final class CapabilityType
{
  private final String id;

  private CapabilityType(final String id) {
    this.id = id;
  }

  public static CapabilityType capabilityType(final String id) {
    return new CapabilityType(id);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof CapabilityType && id.equals(((CapabilityType) o).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
