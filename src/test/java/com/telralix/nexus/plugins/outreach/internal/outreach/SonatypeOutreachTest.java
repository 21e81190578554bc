/*
 * Checks SonatypeOutreach's refresh decision and its download of a bundle from a local HTTP server
 * that serves the bundles folder. Each test starts a host on a fresh work folder and takes the
 * SonatypeOutreach it built. The bundle helper fakes a bundle's age by setting its metadata file's
 * modification time.
 */
package com.telralix.nexus.plugins.outreach.internal.outreach;

import java.io.File;
import java.io.InputStreamReader;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonatype.nexus.ApplicationStatusSource;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import standin.BundleServer;
import standin.Host;
import standin.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.write;

public class SonatypeOutreachTest
{
  private static final long HOUR = 3600 * 1000L;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File bundles;

  private BundleServer server;

  private Host host;

  private SonatypeOutreach outreach;

  @Before
  public void start() throws Exception {
    bundles = write(tmp.newFolder(), "b/index.html", "one");
    // Port 0 lets the server pick a free port, which is read back through getPort.
    server = new BundleServer(bundles, 0);
    host = TestSupport.host(tmp.newFolder());
    outreach = host.components(SonatypeOutreach.class).get(0);
  }

  @After
  public void stop() {
    host.stop();
    server.stop();
  }

  static String content(PageBundle bundle, String path) throws Exception {
    // Package-private so that PageBundleTest reads entries the same way, as UTF-8 text.
    return CharStreams.toString(new InputStreamReader(bundle.getEntry(path).getContent().getInput(), Charsets.UTF_8));
  }

  /**
   * @return a bundle whose metadata was last touched the given time ago
   */
  private PageBundle bundle(File dir, long age, String... metadata) throws Exception {
    // write returns the folder, so the metadata file is opened again below to set its time. Only
    // the first metadata string is used, and each call overwrites the same id.metadata.
    File md = write(new File(dir, "outreach"), "id.metadata", metadata.length > 0 ? metadata[0] : "");
    new File(md, "id.metadata").setLastModified(System.currentTimeMillis() - age);
    return new PageBundle(dir, "id");
  }

  @Test
  public void refreshIsDecidedByAgeExpiryAndSettings() throws Exception {
    File dir = tmp.newFolder();
    assertFalse(outreach.needsRefresh(bundle(dir, 0)));
    // Two hours old is still fresh and 25 hours old is stale; in the next two lines an expires
    // value overrides the age both ways.
    assertFalse(outreach.needsRefresh(bundle(dir, 2 * HOUR)));
    assertTrue(outreach.needsRefresh(bundle(dir, 25 * HOUR)));
    assertTrue(outreach.needsRefresh(bundle(dir, 2 * HOUR, "expires=2000-01-01T00:00:00+00:00")));
    assertFalse(outreach.needsRefresh(bundle(dir, 25 * HOUR, "expires=2099-01-01T00:00:00+00:00")));

    // The final true argument makes needsRefresh answer true even for a bundle touched just now.
    SonatypeOutreach alwaysRefresh = new SonatypeOutreach(host.components(OutreachConnector.class).get(0),
        host.components(ApplicationStatusSource.class).get(0), host.components(CapabilityRegistry.class).get(0), host,
        true);
    assertTrue(alwaysRefresh.needsRefresh(bundle(dir, 0)));
  }

  @Test
  public void remoteSkipsAnUnchangedBundleAndKeepsContentWhenTheDownloadFails() throws Exception {
    File dir = tmp.newFolder();
    File md = new File(dir, "outreach/id.metadata");
    String url = "http://localhost:" + server.getPort() + "/b";
    PageBundle bundle = new PageBundle(dir, "id");
    outreach.remote(url, bundle);
    assertEquals("one", content(bundle, "index.html"));

    write(bundles, "b/index.html", "two");
    // With the metadata time a day ahead, remote leaves the bundle as it is, although the server
    // now serves "two".
    md.setLastModified(System.currentTimeMillis() + 24 * HOUR);
    outreach.remote(url, bundle);
    assertEquals("one", content(bundle, "index.html"));

    md.setLastModified(System.currentTimeMillis() - 24 * HOUR);
    outreach.remote(url, bundle);
    assertEquals("two", content(bundle, "index.html"));

    // Deleting the served folder makes the next download fail; the content from the last good
    // download stays.
    FileUtils.deleteDirectory(new File(bundles, "b"));
    md.setLastModified(System.currentTimeMillis() - 24 * HOUR);
    outreach.remote(url, bundle);
    assertEquals("two", content(bundle, "index.html"));
  }
}
