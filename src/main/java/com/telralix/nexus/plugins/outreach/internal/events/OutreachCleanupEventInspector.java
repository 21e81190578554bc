/*
 * Deletes expired outreach page bundles from the "outreach" folder under the application's
 * temporary directory when Nexus stops. For a NexusStoppingEvent, inspect lists the files whose
 * names end with the metadata suffix and parses each one through an overridable factory. If a
 * file's expiry is in the past, it deletes the bundle file whose path is the metadata path with
 * that suffix removed. If a metadata file cannot be read, both the bundle and the metadata file
 * are removed.
 */
package com.telralix.nexus.plugins.outreach.internal.events;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.plugins.outreach.internal.outreach.PageBundle;
import com.telralix.nexus.plugins.outreach.internal.outreach.PageBundleMetadata;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.joda.time.DateTime;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.proxy.events.EventInspector;
import org.sonatype.nexus.proxy.events.NexusStoppingEvent;
import org.sonatype.plexus.appevents.Event;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.plugins.outreach.internal.LogUtils.logThrowable;

/**
 * Able to deal with expired page bundles at shutdown.
 *
 */
@Named
@Singleton
public class OutreachCleanupEventInspector
    extends ComponentSupport
    implements EventInspector
{

  private final ApplicationConfiguration config;

  @Inject
  public OutreachCleanupEventInspector( ApplicationConfiguration config ) {
    this.config = checkNotNull( config );
  }

  /**
   * Only the stopping event is handed to inspect, so cleanup runs once per shutdown.
   */
  @Override
  public boolean accepts( Event<?> evt ) {
    return evt instanceof NexusStoppingEvent;
  }

  @Override
  public void inspect( Event<?> evt ) {
    // Uses the same "outreach" folder name that PageBundle builds bundle files and their metadata
    // side files in.
    File dir = new File( config.getTemporaryDirectory(), "outreach" );
    File[] files = dir.listFiles( new FilenameFilter() {

      @Override
      public boolean accept( File dir, String name ) {
        return name.endsWith( PageBundle.METADATA_ENTRY );
      }

    } );

    // listFiles returns null when the folder does not exist, so an installation that never stored
    // a bundle does nothing here.
    if ( files != null && files.length > 0 ) {
      for ( File md : files ) {
        try {
          DateTime expires = createNewPageBundleMetadata( md ).getExpires();
          // A metadata file with no usable expiry gives null and keeps its bundle. In the expired
          // case only the bundle file is deleted and the metadata file stays.
          if ( expires != null && expires.isBeforeNow() ) {
            // Removes every occurrence of the suffix from the absolute path, so
            // ".../outreach/news.metadata" maps to the bundle ".../outreach/news".
            new File( md.getAbsolutePath().replace( PageBundle.METADATA_ENTRY, "" ) ).delete();
          }
        }
        catch ( IOException e ) {
          // just remove it
          new File( md.getAbsolutePath().replace( PageBundle.METADATA_ENTRY, "" ) ).delete();
          md.delete();
          logThrowable( log, "While checking outreach bundle expiry could not parse metadata {}", md, e );
        }
      }
    }
  }

  /**
   * Kept overridable so a test subclass can return prepared metadata instead of reading the file.
   */
  @VisibleForTesting
  protected PageBundleMetadata createNewPageBundleMetadata( File md ) throws IOException {
    return new PageBundleMetadata( md );
  }

}
