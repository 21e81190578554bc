// Stand-in for the host's API: base class of components that add capabilities when the host has loaded its own.
package org.sonatype.nexus.plugins.capabilities.support;

import java.util.Collection;
import java.util.Map;

import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder.capabilities;

public abstract class CapabilityBooterSupport
    extends ComponentSupport
{
  /**
   * Called by the host once its capabilities are loaded; a failure is logged.
   */
  public void handle(final CapabilityRegistry registry) {
    try {
      boot(registry);
    }
    catch (Exception e) {
      log.error("Could not boot capabilities", e);
    }
  }

  protected abstract void boot(CapabilityRegistry registry) throws Exception;

  /**
   * @return the first capability of the type, or null when there is none
   */
  protected CapabilityReference findCapability(final CapabilityRegistry registry, final CapabilityType type) {
    Collection<? extends CapabilityReference> references = registry.get(capabilities().withType(type));
    return references.isEmpty() ? null : references.iterator().next();
  }

  /**
   * Adds the capability only when there is none of its type.
   */
  protected void maybeAddCapability(final CapabilityRegistry registry, final CapabilityType type,
                                    final boolean enabled, final String notes, final Map<String, String> properties)
      throws Exception
  {
    if (findCapability(registry, type) == null) {
      registry.add(type, enabled, notes, properties);
    }
  }
}
