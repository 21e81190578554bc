// Stand-in for the host's API: base class of the host's REST resources.
package org.sonatype.nexus.rest;

import org.sonatype.plexus.rest.resource.PlexusResource;
import org.sonatype.sisu.goodies.common.ComponentSupport;

public abstract class AbstractNexusPlexusResource
    extends ComponentSupport
    implements PlexusResource
{
}
