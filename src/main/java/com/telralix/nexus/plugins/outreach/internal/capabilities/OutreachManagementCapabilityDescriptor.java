/*
 * Declares the hidden management capability type: its id, display name, about text, three form
 * fields and a validator. The field id constants double as the property keys that the capability's
 * static accessors read. The validator requires the base URL to parse as a URL and checks the
 * override URL only when it is filled in.
 */
package com.telralix.nexus.plugins.outreach.internal.capabilities;

import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.StringUtils;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.ValidationResult;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.nexus.plugins.capabilities.internal.validator.ConjunctionValidator;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityDescriptorSupport;

@Named(OutreachManagementCapabilityDescriptor.TYPE_ID)
@Singleton
public class OutreachManagementCapabilityDescriptor
        extends CapabilityDescriptorSupport
{
  public static final String TYPE_ID = "OutreachManagementCapability";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  public static final String NAME = "Outreach : Management";

  /**
   * Used by getBaseUrl whenever no base URL value is found.
   */
  public static final String DEFAULT_BASE_URL = "http://links.outreach-vendor.example/products/nexus/outreach";

  private static final String ABOUT = "<p>A capability used to manage the Outreach plugin.</p>" +
          "<p>The default value for base URL is " + DEFAULT_BASE_URL + "</p>";

  public static final String BASE_URL = "baseUrl";

  /**
   * The "Disable Caching" setting is stored under the key "alwaysRemote".
   */
  public static final String CACHING_DISABLED = "alwaysRemote";

  public static final String OVERRIDE_URL = "overrideUrl";

  /**
   * Base URL is the only field marked required (the last argument); caching and override are
   * optional.
   */
  private static final FormField[] FIELDS = {
          new StringTextFormField(
                  BASE_URL, "Base URL",
                  "URL to use for querying page bundles.",
                  true
          ),
          new CheckboxFormField(
                  CACHING_DISABLED, "Disable Caching",
                  "Always check the remote server for updates",
                  false
          ),
          new StringTextFormField(
                  OVERRIDE_URL, "Override URL",
                  "Always retrieve the page bundle with this URL instead of using Nexus edition, version, user and language.<br/>Leave empty to disable override.",
                  false
          )
  };

  protected OutreachManagementCapabilityDescriptor() {
    super(TYPE, NAME, ABOUT, FIELDS);
  }

  @Override
  public boolean isHidden() {
    return true;
  }

  @Override
  public Validator validator() {
    // Both validators must pass. The override one returns VALID for a null or empty value before
    // delegating, so leaving it blank never fails, while an empty base URL does.
    return new ConjunctionValidator(new Validator[]{new URLValidator(BASE_URL), new URLValidator(OVERRIDE_URL) {
      @Override
      public ValidationResult validate(final Map<String, String> properties) {
        if (StringUtils.isEmpty(properties.get(OVERRIDE_URL))) {
          return ValidationResult.VALID;
        }
        return super.validate(properties);
      }
    }});
  }

  @Override
  public Validator validator(final CapabilityIdentity id) {
    return validator();
  }
}
