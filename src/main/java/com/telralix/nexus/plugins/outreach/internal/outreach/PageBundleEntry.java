package com.telralix.nexus.plugins.outreach.internal.outreach;

import com.google.common.io.InputSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * A potential entry in a page bundle.
 *
 */
public class PageBundleEntry
    extends ComponentSupport
{

  private final ZipEntry entry;

  private final ZipFile zip;

  /**
   * Creates a PageBundleEntry for a given path.
   *
   * @param zip the zip to find the entry in
   * @param entry the potential entry (null if not found)
   */
  public PageBundleEntry( ZipFile zip, ZipEntry entry )
  {
    this.entry = entry;
    this.zip = zip;
  }

  /**
   * Fetches content.
   *
   * @return content supplier for this entry, or null if there is no content
   */
  public InputSupplier<InputStream> getContent() {
    if ( exists() ) {
      return new InputSupplier<InputStream>()
      {

        @Override
        public InputStream getInput() throws IOException {
          return zip.getInputStream( entry );
        }

      };
    }
    return null;
  }

  /**
   * @return is there content for this location
   */
  public boolean exists() {
    return entry != null;
  }

  /**
   * @return may return the name of index.html, if requested location was a directory
   */
  public String getName() {
    if ( exists() ) {
      return entry.getName();
    }
    return null;
  }

  /**
   * getTime and getSize read the entry directly: call only when exists() is true.
   */
  public long getTime() {
    return entry.getTime();
  }

  public long getSize() {
    return entry.getSize();
  }

  /**
   * Keeps the requested path as its name, while exists() stays false and getContent() returns
   * null.
   */
  public static class MissingPageBundleEntry
      extends PageBundleEntry
  {

    private final String name;

    public MissingPageBundleEntry( String name ) {
      super( null, null );
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }

  }

}
