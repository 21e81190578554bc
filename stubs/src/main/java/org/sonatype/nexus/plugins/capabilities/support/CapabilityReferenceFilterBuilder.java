// Stand-in for the host's API: filters of kept capabilities.
package org.sonatype.nexus.plugins.capabilities.support;

import com.google.common.base.Predicate;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;

public class CapabilityReferenceFilterBuilder
{
  public static CapabilityReferenceFilter capabilities() {
    return new CapabilityReferenceFilter();
  }

  public static class CapabilityReferenceFilter
      implements Predicate<CapabilityReference>
  {
    private CapabilityType type;

    public CapabilityReferenceFilter withType(final CapabilityType type) {
      this.type = type;
      return this;
    }

    @Override
    public boolean apply(final CapabilityReference input) {
      return type == null || type.equals(input.context().type());
    }
  }
}
