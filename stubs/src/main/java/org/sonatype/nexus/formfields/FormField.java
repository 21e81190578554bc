// Stand-in for the host's API: a field of a capability's form.
package org.sonatype.nexus.formfields;

public class FormField
{
  private final String id;

  private final String label;

  private final String helpText;

  private final boolean required;

  public FormField(final String id, final String label, final String helpText, final boolean required) {
    this.id = id;
    this.label = label;
    this.helpText = helpText;
    this.required = required;
  }

  public String getId() {
    return id;
  }

  public String getLabel() {
    return label;
  }

  public String getHelpText() {
    return helpText;
  }

  public boolean isRequired() {
    return required;
  }
}
