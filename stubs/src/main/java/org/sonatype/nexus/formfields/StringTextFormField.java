// Stand-in for the host's API: a text field of a capability's form.
package org.sonatype.nexus.formfields;

public class StringTextFormField
    extends FormField
{
  public StringTextFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }
}
