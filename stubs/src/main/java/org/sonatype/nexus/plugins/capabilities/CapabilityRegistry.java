// Stand-in for the host's API: the capabilities that the host keeps, implemented by the host.
package org.sonatype.nexus.plugins.capabilities;

import java.util.Collection;
import java.util.Map;

import com.google.common.base.Predicate;

public interface CapabilityRegistry
{
  /**
   * Adds a capability, after its descriptor's validator accepted the properties.
   */
  CapabilityReference add(CapabilityType type, boolean enabled, String notes, Map<String, String> properties)
      throws Exception;

  Collection<? extends CapabilityReference> get(Predicate<CapabilityReference> filter);
}
