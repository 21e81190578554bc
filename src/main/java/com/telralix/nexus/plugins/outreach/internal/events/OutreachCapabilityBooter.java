/*
 * Sets up the outreach capabilities on first boot only. When the registry holds no marker
 * capability, it adds the management capability, configured with the injected base URL, and then
 * adds the marker. Later boots find the marker and add nothing.
 */
package com.telralix.nexus.plugins.outreach.internal.events;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.plugins.outreach.internal.capabilities.OutreachManagementCapabilityDescriptor;
import com.telralix.nexus.plugins.outreach.internal.capabilities.OutreachMarkerCapabilityDescriptor;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityBooterSupport;

@Named
@Singleton
public class OutreachCapabilityBooter
    extends CapabilityBooterSupport
{
  private static final String CPREFIX =
      "${nexus.outreach";

  private final String baseUrl;

  @Inject
  public OutreachCapabilityBooter(
      final @Named("${nexus.outreach.url:-http://links.outreach.example/products/nexus/outreach}") String baseUrl)
  {
    // A null base URL makes construction throw here, so boot never puts a null value into the
    // capability properties.
    this.baseUrl = Preconditions.checkNotNull(baseUrl);
  }

  @Override
  protected void boot(CapabilityRegistry registry) throws Exception {
    // The marker capability records that the outreach capabilities were already set up once
    if (findCapability(registry, OutreachMarkerCapabilityDescriptor.TYPE) == null) {
      // The property map holds one entry, the base URL under the management descriptor's key.
      maybeAddCapability(
          registry,
          OutreachManagementCapabilityDescriptor.TYPE,
          true,
          null,
          ImmutableMap.<String,String>of(OutreachManagementCapabilityDescriptor.BASE_URL, baseUrl)
      );

      // The marker comes second, so an exception from the first call skips it and the next boot
      // tries the setup again.
      maybeAddCapability(
          registry,
          OutreachMarkerCapabilityDescriptor.TYPE,
          true,
          null,
          null
      );
    }
  }
}
