// Stand-in for the host's API: the state of a kept capability.
package org.sonatype.nexus.plugins.capabilities;

import java.util.Map;

public interface CapabilityContext
{
  CapabilityType type();

  /**
   * @return enabled and its activation condition satisfied
   */
  boolean isActive();

  Map<String, String> properties();
}
