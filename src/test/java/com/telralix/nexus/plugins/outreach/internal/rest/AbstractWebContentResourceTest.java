/*
 * Checks the path and media type rules of OutreachWebserverResource. The content path is the
 * request's remaining part without its first folder. A bundle's mime.properties rules follow each
 * new content the bundle uses.
 */
package com.telralix.nexus.plugins.outreach.internal.rest;

import com.telralix.nexus.plugins.outreach.internal.outreach.PageBundle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import standin.Host;
import standin.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static standin.TestSupport.zip;

public class AbstractWebContentResourceTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Built directly, without a host, since getContentPath needs only the request.
   */
  private final OutreachWebserverResource resource = new OutreachWebserverResource();

  private String path(String remainingPart) {
    return resource.getContentPath(new Request(new Reference(remainingPart)));
  }

  @Test
  public void contentPathLosesItsFirstFolderAndMayNotClimbOut() {
    assertEquals("news/a.html", path("outreach/news/a.html"));
    // Dot segments are resolved first; a path with no slash after the first folder, or one that
    // climbs above it, gives null.
    assertEquals("b.html", path("outreach/news/../b.html"));
    assertEquals("", path("outreach/"));
    assertNull(path("outreach"));
    assertNull(path("outreach/../../a.html"));
  }

  @Test
  public void mediaTypeComesFromMimePropertiesWhoseRulesAreRebuiltWhenTheyChange() throws Exception {
    Host host = TestSupport.host(tmp.newFolder());
    try {
      OutreachWebserverResource resource = host.components(OutreachWebserverResource.class).get(0);
      PageBundle bundle = new PageBundle(tmp.newFolder(), "id");
      bundle.use(zip(tmp.newFile(), "mime.properties", "x=text/x-one", "a.x", "", "a.css", ""));
      assertEquals("text/x-one", resource.getMediaType(bundle, bundle.getEntry("a.x")).getName());
      // An extension not listed in mime.properties falls back to the built-in type, here text/css.
      assertEquals("text/css", resource.getMediaType(bundle, bundle.getEntry("a.css")).getName());

      bundle.use(zip(tmp.newFile(), "a.x", ""));
      // A bundle without mime.properties drops the earlier x rule, so a.x becomes
      // application/octet-stream.
      assertEquals("application/octet-stream", resource.getMediaType(bundle, bundle.getEntry("a.x")).getName());

      bundle.use(zip(tmp.newFile(), "mime.properties", "x=text/x-two", "a.x", ""));
      assertEquals("text/x-two", resource.getMediaType(bundle, bundle.getEntry("a.x")).getName());
    }
    finally {
      host.stop();
    }
  }
}
