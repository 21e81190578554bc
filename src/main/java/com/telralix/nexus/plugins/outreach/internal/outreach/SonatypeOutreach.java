/*
 * Builds the outreach page bundle for a user and locale and keeps it current on disk, one bundle
 * per distinct source URL. getPageBundle derives the URL, hashes it into a bundle id, and looks
 * the bundle up in the shared bundles map, creating it under the map's lock if it is new. Unless
 * outreach is disabled, it then downloads the bundle through remote() when no local copy exists,
 * or when needsRefresh() decides the copy is stale. Download failures are logged, and the bundle
 * is still returned. dispose() releases every bundle held in the map.
 */
package com.telralix.nexus.plugins.outreach.internal.outreach;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.telralix.nexus.plugins.outreach.Outreach;
import com.telralix.nexus.plugins.outreach.internal.LogUtils;
import com.telralix.nexus.plugins.outreach.internal.capabilities.OutreachManagementCapability;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.http.StatusLine;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.Disposable;
import org.codehaus.plexus.util.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.sonatype.nexus.ApplicationStatusSource;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.util.DigesterUtils;
import org.sonatype.sisu.goodies.common.ComponentSupport;

@Singleton
@Named
public class SonatypeOutreach
        extends ComponentSupport
        implements Outreach, Disposable
{
    private static final String CPREFIX = "${nexus.outreach";

    private final File tmpdir;

    private final boolean alwaysRefresh;

    private final OutreachConnector connector;

    private final ApplicationStatusSource status;

    /**
     * Known page bundles, keyed by bundle identifier
     */
    private final Map<String, PageBundle> bundles = Maps.newHashMap();

    private final CapabilityRegistry capabilities;

    @Inject
    public SonatypeOutreach(OutreachConnector connector, ApplicationStatusSource status,
            CapabilityRegistry capabilities, ApplicationConfiguration applicationConfiguration,
            @Named("${nexus.outreach.alwaysRefresh:-false}") boolean alwaysRefresh)
    {
        this.capabilities = Preconditions.checkNotNull(capabilities, "capabilities are null");
        this.connector = Preconditions.checkNotNull(connector, "connector is null");
        this.status = Preconditions.checkNotNull(status, "status source is null");
        try
        {
            // The temporary directory is canonicalised once here, and every PageBundle created
            // later is rooted at it. The IOException that getCanonicalFile may throw is rethrown
            // unchecked, so construction fails.
            tmpdir = Preconditions.checkNotNull(applicationConfiguration)
                    .getTemporaryDirectory().getCanonicalFile();
        }
        catch (IOException e)
        {
            throw Throwables.propagate(e);
        }
        // Injected from the nexus.outreach.alwaysRefresh property, which defaults to false; when
        // true, needsRefresh reports every existing bundle as stale.
        this.alwaysRefresh = alwaysRefresh;
    }

    /**
     * Prefixes the given URL part with a '/' if it does not start with one
     */
    private String withLeadingSlash(String part)
    {
        // The part must be non-empty, because charAt(0) throws on an empty string; "2.5" becomes
        // "/2.5" and "/2.5" stays unchanged.
        return part.charAt(0) == '/' ? part : "/" + part;
    }

    private String sha(String s)
    {
        // The SHA-1 digest of the URL serves as the bundle id, so requests that resolve to the
        // same URL share one cached bundle.
        return DigesterUtils.getSha1Digest(s);
    }

    @Override
    public PageBundle getPageBundle(Outreach.User user, Locale locale)
    {
        String edition = status.getSystemStatus().getEditionShort().toLowerCase(Locale.US);
        String version = status.getSystemStatus().getVersion();
        // An override URL from the management capability is used verbatim; only when it is empty
        // is the URL built from its parts.
        String url = OutreachManagementCapability.getOverrideUrl(capabilities);
        if (StringUtils.isEmpty(url))
        {
            url = OutreachManagementCapability.getBaseUrl(capabilities);
            // With base B, edition "OSS" (lowercased to "oss"), version "2.5", language "en" and
            // user string U, this gives B/oss/2.5/en/U; the nested call slashes the user before
            // the language is prepended.
            url = url + withLeadingSlash(edition) + withLeadingSlash(version)
                    + withLeadingSlash(locale.getLanguage() + withLeadingSlash(user.toString()));
        }
        log.trace("URL: {}", url);

        String id = sha(url);
        PageBundle bundle;
        // Requests run on several threads: the lookup and the put are one step under the map's lock.
        synchronized (bundles)
        {
            if (bundles.containsKey(id))
            {
                bundle = bundles.get(id);
            }
            else
            {
                bundle = new PageBundle(tmpdir, id);
                bundles.put(bundle.getId(), bundle);
            }
        }

        // When outreach is disabled, the cached or newly created bundle is returned without any
        // network access.
        if (OutreachManagementCapability.isDisabled(capabilities))
        {
            return bundle;
        }

        try
        {
            // A bundle that neither exists nor has a timestamp has never been fetched, so it is
            // downloaded without asking needsRefresh.
            if (!bundle.exists() && bundle.lastModified() == 0L)
            {
                remote(url, bundle);
            }
            else if (needsRefresh(bundle))
            {
                remote(url, bundle);
            }
        }
        catch (IOException e)
        {
            // Only IOException is caught, so the caller still receives the possibly stale or empty
            // bundle.
            LogUtils.logThrowable(log, "Could not download page bundle", e);
        }
        return bundle;
    }

    /**
     * Downloads the bundle from the given URL unless a HEAD request shows the local copy is current
     */
    @VisibleForTesting
    synchronized void remote(String url, PageBundle bundle)
            throws IOException
    {
        Preconditions.checkNotNull(url, "url must not be null");
        Preconditions.checkNotNull(bundle, "bundle must not be null");
        log.trace("checking remote {} for bundle {}", url, bundle);

        // The HEAD check only runs when a local timestamp exists. If the server reports a
        // last-modified time earlier than the local copy, the GET is skipped and the bundle is
        // only marked updated.
        if (bundle.lastModified() != 0L)
        {
            OutreachConnector.Response head = connector.head(url);
            if (head.isSuccess() && head.lastModified() != null
                    && head.lastModified().isBefore(bundle.lastModified()))
            {
                bundle.updated();
                return;
            }
        }

        // The method is synchronized on this instance, so at most one bundle download runs at a
        // time across all bundles.
        OutreachConnector.Response get = connector.get(url);
        StatusLine statusLine = get.getStatusLine();
        if (get.isSuccess())
        {
            bundle.use(get.getFile());
        }
        else
        {
            // A failed GET also marks the bundle updated, keeping the previous content and logging
            // the HTTP status.
            bundle.updated();
            if (log.isInfoEnabled())
            {
                log.info("Outreach bundle unavailable {} ({}:{})",
                        url, statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
        }
    }

    /**
     * A bundle is refreshed at most once an hour, and otherwise when it has expired (by default a day after its
     * last modification), unless refreshing is forced or caching is disabled
     */
    @VisibleForTesting
    boolean needsRefresh(PageBundle bundle)
            throws IOException
    {
        PageBundleMetadata metadata = bundle.getMetaData();
        long timestamp = bundle.lastModified();
        if (!alwaysRefresh && !OutreachManagementCapability.isCachingDisabled(capabilities))
        {
            // Example: lastModified at 10:00 and now 10:30 gives 11:00, which is after now, so no
            // refresh happens within the first hour.
            if (new DateTime(timestamp).plus(Hours.ONE).isAfterNow())
            {
                return false;
            }
            DateTime reference = metadata.getExpires();
            if (reference == null)
            {
                // Without an Expires value in the metadata, the expiry falls back to one day after
                // lastModified: modified 10:00, checked 12:00 the same day, reference 10:00 next
                // day, so no refresh is needed.
                reference = new DateTime(timestamp).plus(Days.ONE);
            }
            return reference.isBeforeNow();
        }
        // When alwaysRefresh is set or caching is disabled, every call after the first download
        // refreshes.
        return true;
    }

    @Override
    public void dispose()
    {
        synchronized (bundles)
        {
            // The loop holds the same lock as getPageBundle, so no bundle is added while the
            // bundles are being disposed.
            for (PageBundle pageBundle : bundles.values())
            {
                pageBundle.dispose();
            }
        }
    }
}
