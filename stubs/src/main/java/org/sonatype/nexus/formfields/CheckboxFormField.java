// Stand-in for the host's API: a check box of a capability's form; a checked box sends "true".
package org.sonatype.nexus.formfields;

public class CheckboxFormField
    extends FormField
{
  public CheckboxFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }
}
