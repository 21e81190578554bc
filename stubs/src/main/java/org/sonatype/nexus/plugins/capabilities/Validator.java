// Stand-in for the host's API: checks the properties of a capability.
package org.sonatype.nexus.plugins.capabilities;

import java.util.Map;

public interface Validator
{
  ValidationResult validate(Map<String, String> properties);

  String explainValid();

  String explainInvalid();
}
