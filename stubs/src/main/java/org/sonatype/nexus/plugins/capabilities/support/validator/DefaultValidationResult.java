// Stand-in for the host's API: a validation result that collects failure messages.
package org.sonatype.nexus.plugins.capabilities.support.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.sonatype.nexus.plugins.capabilities.ValidationResult;

public class DefaultValidationResult
    implements ValidationResult
{
  private final List<String> violations = new ArrayList<String>();

  public DefaultValidationResult add(final String key, final String message) {
    violations.add(key + ": " + message);
    return this;
  }

  public DefaultValidationResult addAll(final ValidationResult other) {
    violations.addAll(other.violations());
    return this;
  }

  @Override
  public boolean isValid() {
    return violations.isEmpty();
  }

  @Override
  public List<String> violations() {
    return Collections.unmodifiableList(violations);
  }
}
