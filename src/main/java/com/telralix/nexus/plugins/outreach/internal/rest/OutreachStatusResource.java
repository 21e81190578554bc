/*
 * Reports the id of the current user's page bundle as a small JSON object at /outreach/status,
 * behind basic authentication and the nexus:status permission. It replaces the base entry lookup
 * with a check that the bundle exists, while the base class still rejects requests when outreach
 * is disabled.
 */
package com.telralix.nexus.plugins.outreach.internal.rest;

import com.google.common.collect.Lists;
import com.telralix.nexus.plugins.outreach.internal.outreach.PageBundle;

import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Path;

import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;
import org.sonatype.plexus.rest.resource.PlexusResourceException;

/**
 * Reports the identifier of the current page bundle.
 */
@Named
@Singleton
@Path(OutreachStatusResource.RESOURCE_URI)
public class OutreachStatusResource
        extends AbstractWebContentResource
        implements PlexusResource
{

    /**
     * The request path
     */
    public static final String RESOURCE_URI = "/outreach/status";

    @Override
    public List<Variant> getVariants()
    {
        return Lists.newArrayList(new Variant(MediaType.APPLICATION_JSON));
    }

    @Override
    public String getResourceUri()
    {
        return RESOURCE_URI;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        return new PathProtectionDescriptor(RESOURCE_URI, "authcBasic,perms[nexus:status]");
    }

    /**
     * We do not accept payloads
     */
    @Override
    public Object getPayloadInstance()
    {
        return null;
    }

    /**
     * This resources returns a simple JSON-formatted string containing the bundle identifier
     */
    @Override
    protected Object get(Request request, Response response)
            throws PlexusResourceException
    {
        // Looking up the bundle can itself trigger a download or refresh through
        // Outreach.getPageBundle.
        final PageBundle bundle = getBundle(request);
        if (bundle.exists())
        {
            // The reply is built by concatenation, giving { "id" : "<bundle id>" }, where the id
            // is the SHA-1 digest of the bundle's URL.
            return "{ \"id\" : \"" + bundle.getId() + "\" }";
        }
        // A bundle that has not been downloaded yet yields 400, the same response the content
        // resources give.
        throw new PlexusResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "No page bundle available.");
    }
}
