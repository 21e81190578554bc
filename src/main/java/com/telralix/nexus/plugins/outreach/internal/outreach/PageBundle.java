/*
 * Serves outreach content from a zip archive at outreach/<id> under a given directory, with a
 * properties metadata file <id>.metadata beside it. The constructor and use() call refresh, which
 * reopens the zip and copies the archive's ".metadata" entry out to that side file when needed.
 * refresh then reads the expiry and deletes the archive once it has passed. getEntry resolves
 * paths inside the open zip, falling back to index.html pages. lastModified reports the side
 * file's timestamp, which updated() bumps after a new archive is installed.
 */
package com.telralix.nexus.plugins.outreach.internal.outreach;

import com.google.common.io.Files;
import com.google.common.io.InputSupplier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.Disposable;
import org.joda.time.DateTime;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.telralix.nexus.plugins.outreach.internal.LogUtils.logThrowable;

/**
 * A page bundle is a zip file that contains Outreach content.
 *
 */
public class PageBundle
    extends ComponentSupport
    implements Disposable
{

  /**
   * Serves both as the entry name inside the zip and as the suffix of the side file's name.
   */
  public static final String METADATA_ENTRY = ".metadata";

  private final String id;

  /**
   * Null when no archive exists, it expired, or it could not be opened; exists() depends on this.
   */
  private ZipFile zip;

  /**
   * Cached parsed metadata, cleared by refresh so the next read sees the newly extracted file.
   */
  private PageBundleMetadata metadata;

  private File backingFile;

  private File mdFile;

  /**
   * Creates a bundle backed by a file in the outreach folder of the given directory.
   *
   * @param tmpDir the directory holding the outreach folder
   * @param id the id to use for this bundle
   */
  public PageBundle( File tmpDir, String id ) {
    this.id = id;
    // With tmpDir /t and id "news" these are /t/outreach/news and /t/outreach/news.metadata.
    this.backingFile = new File( tmpDir, "outreach/" + id );
    this.mdFile = new File( backingFile.getParentFile(), id + METADATA_ENTRY );
    refresh();
  }

  /**
   * @return the id of this bundle
   */
  public String getId() {
    return id;
  }

  /**
   * @return is the content currently available
   */
  public boolean exists() {
    return zip != null;
  }

  /**
   * Attempts to load a specific entry.
   *
   * @param path that path to load.
   *
   * @return an entry with the given path (could be a missing entry)
   */
  public PageBundleEntry getEntry( String path ) {
    // A missing entry keeps the requested path as its name.
    if ( !exists() ) {
      return new PageBundleEntry.MissingPageBundleEntry( path );
    }

    ZipEntry entry = null;
    if ( path != null ) {
      entry = zip.getEntry( path );
    }

    // no path means the root index page
    if ( "".equals( path ) || path == null ) {
      entry = zip.getEntry( "index.html" );
    }
    else {

      // If the path names a directory, or is absent, the entry becomes its index page. A path that
      // is both a file entry and a directory entry gets the directory's index.
      ZipEntry dirEntry = zip.getEntry( path + "/" );

      // entry not found -> 404 or was a dir
      if ( entry == null || entry.isDirectory() || dirEntry != null && dirEntry.isDirectory() ) {
        // For "docs/" this looks up "docs//index.html"; normalize collapses the doubled slash. The
        // entry stays null when there is no such page.
        entry = zip.getEntry( FilenameUtils.normalize( path + "/index.html" ) );
      }
    }

    return new PageBundleEntry( zip, entry );
  }

  /**
   * A missing or unreadable side file yields empty metadata with no expiry. That result is cached
   * too, until the next refresh.
   */
  public PageBundleMetadata getMetaData() {
    if ( metadata != null ) {
      return metadata;
    }
    if ( mdFile.exists() ) {
      try {
        return metadata = new PageBundleMetadata( mdFile );
      }
      catch ( IOException e ) {
        logThrowable( log, "Could not read metadata file: {}", mdFile, e );
      }
    }
    return metadata = new PageBundleMetadata();
  }

  private void refresh() {
    log.trace( "refreshing page bundle ({})", id );
    if ( zip != null ) {
      try {
        zip.close();
      }
      catch ( IOException e ) {
        logThrowable( log, "Could not close zip file", e );
      }
    }

    // Cleared before reopening so a failed open leaves exists() false and metadata reread from
    // disk.
    zip = null;
    metadata = null;
    if ( backingFile.exists() ) {
      log.trace( "page bundle file exists {}", backingFile );
      try {
        zip = new ZipFile( backingFile );
        // Extraction runs before reading the expiry so the side file reflects the archive just
        // opened.
        extractMetadata();
        DateTime expires = getMetaData().getExpires();
        // An expired archive is closed and deleted, but its side file is kept, so lastModified
        // still reads it.
        if ( expires != null && expires.isBeforeNow() ) {
          try {
            zip.close();
            zip = null;
            backingFile.delete();
          }
          catch ( IOException e ) {
            logThrowable( log, "Could not remove expired page bundle contents", e );
          }
        }
      }
      catch ( IOException e ) {
        logThrowable( log, "Could not use bundle file", e );
      }
    }
  }

  /**
   * Creates an empty side file if absent, or sets its timestamp to now. lastModified then reports
   * when the archive was last installed.
   */
  public void updated() {
    try {
      if ( !mdFile.exists() ) {
        mdFile.createNewFile();
      }
      else {
        mdFile.setLastModified( System.currentTimeMillis() );
      }
    }
    catch ( IOException e ) {
      logThrowable( log, "Could not create or update timestamp of bundle metadata", e );
    }
  }

  private void extractMetadata() {
    try {
      extract( METADATA_ENTRY );
    }
    catch ( IOException e ) {
      logThrowable( log, "Could not write metadata", e );
    }
  }

  /**
   * Writes the entry to a file named archive name plus entry name, e.g. "news.metadata". The copy
   * is skipped when that file is newer than both the entry and the archive. A missing entry
   * produces an empty file, or leaves an existing one untouched.
   */
  private void extract( String name ) throws IOException {
    log.trace( "extracting {} from bundle", name );

    final ZipEntry entry = zip.getEntry( name );
    File file = new File( backingFile.getParentFile(), backingFile.getName() + name );
    if ( entry != null && file.exists() && entry.getTime() < file.lastModified()
        && file.lastModified() > backingFile.lastModified() ) {
      return;
    }

    if ( entry != null ) {
      Files.copy(
          new InputSupplier<InputStream>()
          {

            @Override
            public InputStream getInput() throws IOException {
              return zip.getInputStream( entry );
            }
          }, file );
    }
    else {
      log.trace( "no entry found, creating empty file" );
      file.createNewFile();
    }

  }

  public long lastModified() {
    if ( mdFile.exists() ) {
      return mdFile.lastModified();
    }
    else {
      return backingFile.lastModified();
    }
  }

  /**
   * Closes the current zip first so the archive can be replaced. It then moves the downloaded file
   * into place, reopens the archive, and touches the side file. The order matters: refresh must
   * see the new archive before updated() stamps it.
   */
  public void use( File tmpFile ) throws IOException {
    log.trace( "using file {} ({})", tmpFile, id );
    dispose();
    Files.createParentDirs( backingFile );
    Files.move( tmpFile, backingFile );
    refresh();
    updated();
  }

  @Override
  public void dispose() {
    try {
      if ( zip != null ) {
        zip.close();
      }
    }
    catch ( IOException e ) {
      logThrowable( log, "Could not close page bundle zip file", e );
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "id='" + id + '\'' +
        '}';
  }

}
