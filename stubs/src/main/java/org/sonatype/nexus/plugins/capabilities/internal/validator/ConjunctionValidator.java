// Stand-in for the host's API: valid only when every validator is; carries the messages of all that fail.
package org.sonatype.nexus.plugins.capabilities.internal.validator;

import java.util.Map;

import org.sonatype.nexus.plugins.capabilities.ValidationResult;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.nexus.plugins.capabilities.support.validator.DefaultValidationResult;

public class ConjunctionValidator
    implements Validator
{
  private final Validator[] validators;

  public ConjunctionValidator(final Validator[] validators) {
    this.validators = validators;
  }

  @Override
  public ValidationResult validate(final Map<String, String> properties) {
    DefaultValidationResult result = new DefaultValidationResult();
    for (Validator validator : validators) {
      result.addAll(validator.validate(properties));
    }
    return result.isValid() ? ValidationResult.VALID : result;
  }

  @Override
  public String explainValid() {
    return "All validators are valid";
  }

  @Override
  public String explainInvalid() {
    return "At least one validator is invalid";
  }
}
