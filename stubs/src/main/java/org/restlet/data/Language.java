// Stand-in for Restlet 1.1: a language tag such as "de-CH".
package org.restlet.data;

public class Language
{
  private final String name;

  public Language(final String name) {
    this.name = name;
  }

  /**
   * @return the tag's first part: "de" for "de-CH"
   */
  public String getPrimaryTag() {
    int dash = name.indexOf('-');
    return dash < 0 ? name : name.substring(0, dash);
  }
}
