/*
 * Serves the bundle's links.json at /outreach/links as JSON, behind basic authentication and the
 * nexus:status permission. It reuses the base class's disabled check, bundle lookup and
 * missing-entry handling, and fixes only the entry path and media type.
 */
package com.telralix.nexus.plugins.outreach.internal.rest;

import com.google.common.collect.Lists;
import com.telralix.nexus.plugins.outreach.internal.outreach.PageBundle;
import com.telralix.nexus.plugins.outreach.internal.outreach.PageBundleEntry;

import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Path;

import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.resource.Variant;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * Serves the links of the page bundle as JSON.
 */
@Named
@Singleton
@Path(OutreachLinksResource.RESOURCE_URI)
public class OutreachLinksResource
        extends AbstractWebContentResource
        implements PlexusResource
{

    /**
     * The request path
     */
    public static final String RESOURCE_URI = "/outreach/links";

    @Override
    public String getResourceUri()
    {
        return RESOURCE_URI;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // The filter chain requires HTTP basic authentication and the nexus:status permission for
        // this exact URI.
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
     * We always return a JSON representation
     */
    @Override
    public List<Variant> getVariants()
    {
        return Lists.newArrayList(new Variant(MediaType.APPLICATION_JSON));
    }

    /**
     * This resource handles requests to links.json
     */
    @Override
    protected String getContentPath(Request request)
    {
        // The request path is ignored, so getContentPath never returns null for this resource and
        // every request maps to the same entry.
        return "links.json";
    }

    /**
     * This resource always returns JSON
     */
    @Override
    protected MediaType getMediaType(PageBundle bundle, PageBundleEntry content)
    {
        // The fixed type skips the mime-rules lookup and its per-bundle cache.
        return MediaType.APPLICATION_JSON;
    }
}
