/*
 * Reads a bundle's expiry from properties: an "expires" value and an optional Joda-Time pattern in
 * "expires.format". The source may be a file, a Properties object or an empty set. When the
 * pattern is missing or invalid, the ISO date-time form without milliseconds is used. An absent or
 * unparseable date leaves getExpires null, which PageBundle and the cleanup inspector treat as
 * never expiring.
 */
package com.telralix.nexus.plugins.outreach.internal.outreach;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.sonatype.appcontext.internal.Preconditions;
import org.sonatype.sisu.goodies.common.ComponentSupport;

public class PageBundleMetadata
    extends ComponentSupport
{

  /**
   * Null unless a date was parsed.
   */
  private DateTime expires;

  public PageBundleMetadata()
  {
    setup( new Properties() );
  }

  /**
   * A missing or unreadable file throws IOException. The cleanup inspector reacts by deleting the
   * bundle and its metadata.
   */
  public PageBundleMetadata( File mdFile ) throws IOException {
    log.trace( "setting up bundle metadata from file: {} (exists: {})", mdFile, mdFile.exists() );
    Properties properties = new Properties();
    final FileInputStream inputStream = new FileInputStream( mdFile );
    try {
      properties.load( inputStream );
      setup( properties );
    }
    finally {
      inputStream.close();
    }
  }

  @VisibleForTesting
  PageBundleMetadata( Properties properties ) {
    setup( properties );
  }

  private void setup( Properties properties ) {
    Preconditions.checkNotNull( properties, "Properties must not be null" );
    log.trace( "setting up metadata from properties: {}", properties.size() );
    final String expires = properties.getProperty( "expires" );
    final String format = properties.getProperty( "expires.format" );
    // Without an "expires" key the format is ignored and no expiry is set.
    if ( expires != null ) {
      DateTimeFormatter fmt = null;
      if ( format != null ) {
        try {
          fmt = DateTimeFormat.forPattern( format );
        }
        catch ( IllegalArgumentException e ) {
          // An invalid pattern is only logged; the ISO format below is used instead.
          log.info( "Could not create formatter for '{}'", e.toString() );
        }
      }
      if ( fmt == null ) {
        fmt = ISODateTimeFormat.dateTimeNoMillis();
      }
      try {
        log.trace( "parsing expires date: {}", expires );
        // The value must match the chosen format exactly, including offset; for ISO that means a
        // form such as yyyy-MM-dd'T'HH:mm:ssZZ.
        this.expires = fmt.parseDateTime( expires );
      }
      catch ( IllegalArgumentException e ) {
        // A parse failure is logged at info and leaves expires null.
        log.info( "Could not format 'expire' metadata: '{}' (format: {})", expires,
            format == null ? "yyyy-MM-dd'T'HH:mm:ssZZ" : format );
      }
    }
  }

  public DateTime getExpires() {
    return expires;
  }

}
