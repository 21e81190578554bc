// Stand-in for the host's API: media types by regular expressions of paths.
package org.sonatype.nexus.mime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class RegexpMimeRulesSource
{
  private final Map<Pattern, String> rules = new LinkedHashMap<Pattern, String>();

  public void addRule(final String regexp, final String mimeType) {
    rules.put(Pattern.compile(regexp), mimeType);
  }

  /**
   * @return the media type of the first rule whose pattern matches the path, or null
   */
  public String getRuleForPath(final String path) {
    for (Map.Entry<Pattern, String> rule : rules.entrySet()) {
      if (rule.getKey().matcher(path).matches()) {
        return rule.getValue();
      }
    }
    return null;
  }
}
