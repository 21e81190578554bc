// Stand-in for the host's API: the outcome of a validation, with the messages of what failed.
package org.sonatype.nexus.plugins.capabilities;

import java.util.List;

import org.sonatype.nexus.plugins.capabilities.support.validator.DefaultValidationResult;

public interface ValidationResult
{
  ValidationResult VALID = new DefaultValidationResult();

  boolean isValid();

  List<String> violations();
}
