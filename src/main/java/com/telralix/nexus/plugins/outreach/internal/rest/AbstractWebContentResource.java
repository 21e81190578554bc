/*
 * Base REST resource that serves an entry of the current user's page bundle. get(Context, …)
 * rejects requests while outreach is disabled and delegates to get(Request, Response). That method
 * resolves the entry path with getContentPath and the bundle with getBundle, which uses the Shiro
 * subject and the first accepted language. It then builds a stream representation whose media type
 * comes from getMediaType and whose expiry follows the caching setting. Subclasses replace the
 * path, media type or whole get step. Collaborators arrive through configureComponents, and the
 * getters fail with IllegalStateException if it has not run.
 */
package com.telralix.nexus.plugins.outreach.internal.rest;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.telralix.nexus.plugins.outreach.Outreach;
import com.telralix.nexus.plugins.outreach.internal.capabilities.OutreachManagementCapability;
import com.telralix.nexus.plugins.outreach.internal.outreach.PageBundle;
import com.telralix.nexus.plugins.outreach.internal.outreach.PageBundleEntry;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.apache.shiro.util.ThreadContext;
import org.joda.time.DateTime;
import org.restlet.Context;
import org.restlet.data.Language;
import org.restlet.data.MediaType;
import org.restlet.data.Preference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.InputRepresentation;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.plexus.rest.resource.PlexusResourceException;

/**
 * Base resource serving content from the outreach page bundle.
 */
public abstract class AbstractWebContentResource
        extends AbstractNexusPlexusResource
{

    /**
     * Reference to Outreach
     */
    private Outreach outreach;
    
    /**
     * Reference to capabilities registry
     */
    private CapabilityRegistry capabilities;
    
    /**
     * Reference to mime support
     */
    private MimeSupport mimeSupport;

    /**
     * Constructor
     */
    protected AbstractWebContentResource()
    {
        // do nothing
    }
    
    /**
     * Constructor
     * 
     * This constructor is only used in the unit tests
     */
    @VisibleForTesting
    AbstractWebContentResource(CapabilityRegistry capabilities, MimeSupport mimeSupport, Outreach outreach)
    {
        // The test constructor goes through the same injection method, so it applies the same null
        // checks.
        this.configureComponents(outreach, capabilities, mimeSupport);
    }

    /**
     * This is method injection: the container calls it after the no-arg constructor, and any null
     * argument fails with NullPointerException.
     */
    @Inject
    public void configureComponents(Outreach outreach, CapabilityRegistry capabilities, MimeSupport mimeSupport)
    {
        this.outreach = Preconditions.checkNotNull(outreach);
        this.capabilities = Preconditions.checkNotNull(capabilities);
        this.mimeSupport = Preconditions.checkNotNull(mimeSupport);
    }
    
    protected Outreach getOutreach()
    {
        // Guards against use before configureComponents has run.
        Preconditions.checkState(this.outreach != null);
        return this.outreach;
    }
    
    protected CapabilityRegistry getCapabilities()
    {
        Preconditions.checkState(this.capabilities != null);
        return this.capabilities;
    }
    
    protected MimeSupport getMimeSupport()
    {
        Preconditions.checkState(this.mimeSupport != null);
        return this.mimeSupport;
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
     * We return Variants for HTML and CSS
     */
    @Override
    public List<Variant> getVariants()
    {
        return Arrays.asList(new Variant(MediaType.TEXT_HTML), new Variant(MediaType.TEXT_CSS));
    }

    @Override
    public Object get(Context context, Request request, Response response, Variant variant)
            throws ResourceException
    {
        try
        {
            // A disabled capability yields 400 before any bundle lookup, so no download is
            // triggered.
            if (OutreachManagementCapability.isDisabled(capabilities))
            {
                throw new PlexusResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "Outreach is disabled.");
            }
            return get(request, response);
        }
        catch (Exception e)
        {
            // A ResourceException, such as the PlexusResourceException thrown above or from the
            // delegate, passes through unchanged. Any other exception is logged and turned into a
            // 400 carrying its message.
            Throwables.propagateIfInstanceOf(e, ResourceException.class);

            getLogger().warn("Error while processing page bundle", e);
            throw new PlexusResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Returns a representation of the requested entry of the page bundle
     */
    protected Object get(Request request, Response response)
            throws PlexusResourceException
    {
        // Retrieve the path of the requested resource within in the bundle
        String path = getContentPath(request);

        // Validate the path
        if (path == null)
        {
            // A null path means normalisation failed or no '/' was present; see getContentPath.
            throw new PlexusResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "Path not found.");
        }

        // Retrieve the bundle
        PageBundle bundle = getBundle(request);

        // Retrieve the requested entry from the bundle
        PageBundleEntry content = bundle.getEntry(path);
        
        // A missing entry and an entry whose file is absent both produce the same 400 response.
        if (content == null || !content.exists())
        {
            throw new PlexusResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "No page bundle available.");
        }
        
        // Generate the representation
        return createRepresentation(bundle, content);
    }
    
    @VisibleForTesting
    Representation createRepresentation(PageBundle bundle, PageBundleEntry content)
        throws PlexusResourceException
    {
        try
        {
            // The entry's input stream is opened here and handed to the representation together
            // with the entry's size.
            Representation ret = new InputRepresentation(content.getContent().getInput(), getMediaType(bundle, content), content.getSize());
            
            if (OutreachManagementCapability.isCachingDisabled(getCapabilities()))
            {
                // When caching is disabled, expiry is set to the current instant so clients do not
                // reuse the response.
                ret.setExpirationDate(new Date());
            }
            else
            {
                DateTime expireTime = bundle.getMetaData().getExpires();
                // When the metadata has no Expires value, no expiration date is set on the
                // response.
                if (expireTime != null)
                {
                    ret.setExpirationDate(expireTime.toDate());
                }
            }
            return ret;
        }
        catch (IOException e)
        {
            getLogger().warn("PageBundleEntry existed but could not be read", e);
            throw new PlexusResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "No page bundle available.");
        }
    }
    
    /**
     * Mime rule sources are cached by bundle id. Because the map is weak on its String keys, an
     * entry can disappear once the id string is no longer referenced elsewhere, and it is then
     * rebuilt.
     */
    private Map<String, PageBundleMimeRulesSource> mimeRules = new WeakHashMap<String, PageBundleMimeRulesSource>();
    
    protected MediaType getMediaType(PageBundle bundle, PageBundleEntry content)
    {
        PageBundleMimeRulesSource source;
        // A cached source is reused only while the bundle's mime.properties exists and has the
        // same timestamp. A bundle without that file therefore gets a fresh source on every call.
        if(mimeRules.containsKey(bundle.getId()) && (source = mimeRules.get(bundle.getId())).isValidFor(bundle)) {
            ; // ok we are done
        }
        else {
            source = new PageBundleMimeRulesSource(bundle);
            mimeRules.put(bundle.getId(), source);
        }
        // The media type is guessed from the entry name, using the bundle's custom rules first.
        return MediaType.valueOf(getMimeSupport().guessMimeTypeFromPath(source, content.getName()));
    }
    
    /**
     * Returns the normalized path of the requested entry within the bundle, or null if it cannot be determined
     */
    protected String getContentPath(Request request)
    {
        // Extract the path of the requested resource
        String path = request.getResourceRef().getRemainingPart(true, false);

        // Normalize the path first
        path = FilenameUtils .separatorsToUnix(FilenameUtils.normalize(path));

        // FilenameUtils.normalize returns null for paths that climb above their root, such as
        // "../x", and such requests are rejected.
        if (path == null)
        {
            return null;
        }

        // Remove the context from the path
        int slash = path.indexOf('/');
        if (slash < 0)
        {
            // The remaining path does not contain a '/', we reject everything
            return null;
        }
        // The first segment is dropped: "a/css/site.css" becomes "css/site.css", while
        // "index.html" has no '/' and returned null above.
        path = path.substring(slash + 1);

        return path;
    }

    /**
     * Returns the bundle for the current user and locale
     */
    public PageBundle getBundle(Request request)
    {
        // Determine the user and the locale for which to generate the bundle
        final Outreach.User user = Outreach.User.fromSubject(ThreadContext.getSubject());
        // The locale defaults to US when no language is accepted. Only the first preference's
        // primary tag is used, so "de-CH" becomes Locale("de"), and the wildcard "*" keeps the
        // default.
        Locale locale = Locale.US;
        List<Preference<Language>> languages = request.getClientInfo().getAcceptedLanguages();
        if (!languages.isEmpty())
        {
            Preference<Language> preference = languages.get(0);
            String tag = preference.getMetadata().getPrimaryTag();
            if (!"*".equals(tag))
            {
                locale = new Locale(tag);
            }
        }

        return getOutreach().getPageBundle(user, locale);
    }
}
