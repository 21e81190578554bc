// Stand-in for the host's API: a field of a capability's form; this stand-in has no form to show, so only the id is kept.
package org.sonatype.nexus.formfields;

public class FormField
{
  private final String id;

  public FormField(final String id, final String label, final String helpText, final boolean required) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
