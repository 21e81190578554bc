/*
 * Serves arbitrary entries of the page bundle under /outreach/, with the path and media type
 * resolved by the base class.
 */
package com.telralix.nexus.plugins.outreach.internal.rest;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Path;

import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * Serves the static content of the page bundle.
 */
@Named
@Singleton
@Path(OutreachWebserverResource.RESOURCE_URI)
public class OutreachWebserverResource
        extends AbstractWebContentResource
        implements PlexusResource
{

    /**
     * The request path
     */
    public static final String RESOURCE_URI = "/outreach/";

    @Override
    public String getResourceUri()
    {
        return RESOURCE_URI;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // The "**" suffix extends the basic-auth and nexus:status requirement to every path below
        // /outreach/.
        return new PathProtectionDescriptor(RESOURCE_URI + "**", "authcBasic,perms[nexus:status]");
    }

    /**
     * We do not accept payloads
     */
    @Override
    public Object getPayloadInstance()
    {
        return null;
    }
}
