// Stand-in for the host's API: base class of capabilities; by default always active when enabled.
package org.sonatype.nexus.plugins.capabilities.support;

import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.common.ComponentSupport;

public class CapabilitySupport
    extends ComponentSupport
{
  public Condition activationCondition() {
    return new Condition()
    {
      @Override
      public boolean isSatisfied() {
        return true;
      }

      @Override
      public Condition bind() {
        return this;
      }

      @Override
      public Condition release() {
        return this;
      }

      @Override
      public String explainSatisfied() {
        return "Always satisfied";
      }

      @Override
      public String explainUnsatisfied() {
        return "Never unsatisfied";
      }
    };
  }
}
