package com.telralix.nexus.plugins.outreach.internal.rest;

import com.google.common.io.Closeables;
import com.telralix.nexus.plugins.outreach.internal.LogUtils;
import com.telralix.nexus.plugins.outreach.internal.outreach.PageBundle;
import com.telralix.nexus.plugins.outreach.internal.outreach.PageBundleEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.mime.RegexpMimeRulesSource;

/**
 * A mime rules source based on resources in the page bundle.
 * 
 * If the page bundle contains a {@code mime.properties} file, this file can be used to define additional mime types
 * That will be added to the default rule set
 */
public class PageBundleMimeRulesSource
        extends RegexpMimeRulesSource
{

    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(PageBundleMimeRulesSource.class);

    /**
     * The time of modification of the property file at the time that the bundle was parsed
     */
    private long tstamp;

    /**
     * Ctor
     */
    public PageBundleMimeRulesSource(PageBundle bundle)
    {
        // Attempt to load custom mime rules
        setup(bundle.getEntry("mime.properties"));
    }

    /**
     * Parses the provided bundle entry to extract custom mime rules
     */
    private void setup(PageBundleEntry entry)
    {
        // Without mime.properties no rules are added and tstamp stays 0. isValidFor then always
        // fails, so the source is rebuilt.
        if (entry.exists())
        {
            // The time is recorded before reading, so a file that fails to parse still counts as
            // valid, with no custom rules, until it changes.
            tstamp = entry.getTime();
            InputStream in = null;
            try
            {
                in = entry.getContent().getInput();
                setup(in);
            }
            catch (IOException e)
            {
                LogUtils.logThrowable(log, "Could not setup custom mime rules", e);
            }
            finally
            {
                // Also covers the case where the stream was never opened and in is still null.
                Closeables.closeQuietly(in);
            }
        }
    }

    /**
     * Builds a properties instance from the stream and passes it to {@link #setup(Properties)}
     */
    private void setup(InputStream in)
            throws IOException
    {
        final Properties properties = new Properties();
        properties.load(in);
        setup(properties);
    }

    /**
     * Converts the provided properties to mime rules and adds them to this mime rules source
     */
    private void setup(Properties properties)
    {
        for (Object key : properties.keySet())
        {
            // A property "woff=font/woff" becomes the rule ".*\.woff$" mapping to font/woff. The
            // key is inserted into the pattern as written.
            super.addRule(".*\\." + key + "$", properties.getProperty(key.toString(), "application/octet-stream"));
        }
    }

    /**
     * Returns whether the bundle's mime properties still exist and are unchanged since this source was built
     */
    public boolean isValidFor(final PageBundle bundle)
    {
        PageBundleEntry entry = bundle.getEntry("mime.properties");
        // Valid only while the file exists and its time equals the one recorded when this source
        // was built.
        return entry.exists() && entry.getTime() == tstamp;
    }
}
