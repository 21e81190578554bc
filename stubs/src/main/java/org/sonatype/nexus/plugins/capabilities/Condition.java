// Stand-in for the host's API: a condition that a capability needs to be active.
package org.sonatype.nexus.plugins.capabilities;

public interface Condition
{
  boolean isSatisfied();

  Condition bind();

  Condition release();

  String explainSatisfied();

  String explainUnsatisfied();
}
