package com.telralix.nexus.plugins.outreach.internal.capabilities;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.capabilities.support.CapabilitySupport;

/**
 * Singleton empty capability, serving as a marker capability.
 */
@Named(OutreachMarkerCapabilityDescriptor.TYPE_ID)
@Singleton
public class OutreachMarkerCapability
        extends CapabilitySupport
{
}
