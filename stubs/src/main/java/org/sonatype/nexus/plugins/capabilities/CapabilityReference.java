// Stand-in for the host's API: a capability kept in the registry.
package org.sonatype.nexus.plugins.capabilities;

public interface CapabilityReference
{
  CapabilityContext context();
}
