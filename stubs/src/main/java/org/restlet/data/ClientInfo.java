// Stand-in for Restlet 1.1: what the client accepts.
package org.restlet.data;

import java.util.ArrayList;
import java.util.List;

public class ClientInfo
{
  private final List<Preference<Language>> acceptedLanguages = new ArrayList<Preference<Language>>();

  /**
   * @return the accepted languages in the order the client sent them
   */
  public List<Preference<Language>> getAcceptedLanguages() {
    return acceptedLanguages;
  }
}
