/*
 * Declares a hidden, unexposed capability type with no form fields and no about text. It serves
 * only as a named marker type.
 */
package com.telralix.nexus.plugins.outreach.internal.capabilities;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityDescriptorSupport;

@Named(OutreachMarkerCapabilityDescriptor.TYPE_ID)
@Singleton
public class OutreachMarkerCapabilityDescriptor
        extends CapabilityDescriptorSupport
{
  public static final String TYPE_ID = "OutreachMarkerCapability";

  public static final String NAME = "Outreach";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  /**
   * Returning false keeps this type from being offered for creation.
   */
  @Override
  public boolean isExposed() {
    return false;
  }

  @Override
  public boolean isHidden() {
    return true;
  }

  protected OutreachMarkerCapabilityDescriptor() {
    super(TYPE, NAME, null, new FormField[]{});
  }
}
