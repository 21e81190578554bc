/*
 * Checks PageBundle against zips built on the fly. It covers how entry paths resolve, what a new
 * download does to the bundle and its metadata file, and how PageBundleMetadata reads the expiry.
 */
package com.telralix.nexus.plugins.outreach.internal.outreach;

import java.io.File;
import java.util.Properties;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.zip;

public class PageBundleTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void entriesAreFoundByPathWithFoldersAndTheRootAnsweringTheirIndex() throws Exception {
    PageBundle bundle = new PageBundle(tmp.newFolder(), "id");
    // Before any zip is used, an entry reports that it does not exist yet still carries the
    // requested name.
    assertFalse(bundle.getEntry("index.html").exists());
    assertEquals("index.html", bundle.getEntry("index.html").getName());

    // Entries are given as name and content pairs; news/ is a folder entry with empty content.
    bundle.use(zip(tmp.newFile(), "index.html", "root", "news/", "", "news/index.html", "news", "news/a.html", "a"));
    // An empty path, or a folder path with or without its slash, answers that folder's index.html.
    assertEquals("index.html", bundle.getEntry("").getName());
    assertEquals("news/index.html", bundle.getEntry("news").getName());
    assertEquals("news/index.html", bundle.getEntry("news/").getName());
    assertEquals("a", SonatypeOutreachTest.content(bundle, "news/a.html"));
    assertFalse(bundle.getEntry("missing.html").exists());
  }

  @Test
  public void aNewDownloadBringsItsMetadataAndAnExpiredBundleIsRemoved() throws Exception {
    File dir = tmp.newFolder();
    PageBundle bundle = new PageBundle(dir, "id");
    bundle.use(zip(tmp.newFile(), ".metadata", "expires=2099-01-01T00:00:00+00:00", "index.html", "x"));
    assertEquals(2099, bundle.getMetaData().getExpires().getYear());

    // An expired bundle is removed on use: the bundle under outreach/id is gone while
    // outreach/id.metadata stays.
    bundle.use(zip(tmp.newFile(), ".metadata", "expires=2000-01-01T00:00:00+00:00", "index.html", "x"));
    assertFalse(bundle.exists());
    assertFalse(new File(dir, "outreach/id").exists());
    assertTrue(new File(dir, "outreach/id.metadata").exists());
  }

  /**
   * Takes name and value pairs, such as "expires" then its date.
   */
  private static DateTime expires(String... properties) {
    Properties metadata = new Properties();
    for (int i = 0; i < properties.length; i += 2) {
      metadata.setProperty(properties[i], properties[i + 1]);
    }
    return new PageBundleMetadata(metadata).getExpires();
  }

  @Test
  public void metadataExpiryIsReadInTheGivenFormatElseInIsoFormat() {
    DateTime expected = new DateTime(2030, 1, 2, 3, 4, 5, DateTimeZone.UTC);
    // isEqual compares instants, so the zone of the parsed DateTime does not matter.
    assertTrue(expected.isEqual(expires("expires", "2030-01-02T03:04:05+00:00")));
    assertTrue(expected.isEqual(expires("expires", "02.01.2030 03:04:05 +0000", "expires.format", "dd.MM.yyyy HH:mm:ss Z")));
    // An unusable expires.format still lets an ISO value through; a value that fits neither, or no
    // value at all, gives null.
    assertTrue(expected.isEqual(expires("expires", "2030-01-02T03:04:05+00:00", "expires.format", "qq")));
    assertNull(expires("expires", "tomorrow"));
    assertNull(expires());
  }
}
