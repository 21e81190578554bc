// Stand-in for the host's API: base class of capability descriptors; by default exposed, shown and accepting all.
// This stand-in has no user interface, so the name and the about text are not kept.
package org.sonatype.nexus.plugins.capabilities.support;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.ValidationResult;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.common.ComponentSupport;

public class CapabilityDescriptorSupport
    extends ComponentSupport
{
  private final CapabilityType type;

  private final FormField[] formFields;

  protected CapabilityDescriptorSupport(final CapabilityType type, final String name, final String about,
                                        final FormField[] formFields)
  {
    this.type = type;
    this.formFields = formFields;
  }

  public CapabilityType type() {
    return type;
  }

  public List<FormField> formFields() {
    return Arrays.asList(formFields);
  }

  public boolean isHidden() {
    return false;
  }

  public boolean isExposed() {
    return true;
  }

  /**
   * @return the validator used when a capability is created
   */
  public Validator validator() {
    return new Validator()
    {
      @Override
      public ValidationResult validate(final Map<String, String> properties) {
        return ValidationResult.VALID;
      }

      @Override
      public String explainValid() {
        return "Always valid";
      }

      @Override
      public String explainInvalid() {
        return "Never invalid";
      }
    };
  }

  /**
   * @return the validator used when the given capability is updated
   */
  public Validator validator(final CapabilityIdentity id) {
    return validator();
  }
}
