/*
 * Validates that one configured property parses as a java.net.URL. Parse failures are reported
 * against that property's key.
 */
package com.telralix.nexus.plugins.outreach.internal.capabilities;

import com.google.common.base.Preconditions;

import java.net.URL;
import java.util.Map;

import org.sonatype.nexus.plugins.capabilities.ValidationResult;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.nexus.plugins.capabilities.support.validator.DefaultValidationResult;

/**
 * URL {@link Validator}.
 */
public class URLValidator
        implements Validator
{
  private final String key;

  public URLValidator(final String key) {
    this.key = Preconditions.checkNotNull(key);
  }

  @Override
  public ValidationResult validate(final Map<String, String> properties) {
    // A missing key gives null, and new URL(null) throws MalformedURLException, so an absent value
    // is reported invalid with "null" in the message.
    String value = properties.get(key);
    try {
      //noinspection ResultOfObjectAllocationIgnored
      new URL(value);
      return ValidationResult.VALID;
    }
    catch (Exception e) {
      //noinspection deprecation
      return new DefaultValidationResult().add(key, "\"" + value + "\" is not a valid URL (" + e.getMessage() + ")");
    }
  }

  @Override
  public String explainValid() {
    return "URL is valid";
  }

  @Override
  public String explainInvalid() {
    return "URL is invalid";
  }
}
