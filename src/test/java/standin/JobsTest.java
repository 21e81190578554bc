/*
 * Runs the whole plug-in inside a Host on a fresh work folder and talks to it over HTTP, with
 * bundles served from a local folder laid out as oss/2.8.0/language/role. Tests cover capability
 * boot, the status, links and content resources, and bundle choice by language, role, override and
 * proxy. They also cover capability configuration, permissions and cleanup on stop.
 */
package standin;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonatype.nexus.util.DigesterUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.http;
import static standin.TestSupport.write;

/**
 * One test a job of the program, through the host stand-in and the bundle server stand-in.
 */
public class JobsTest
{
  private static final String MANAGEMENT = "/capabilities/OutreachManagementCapability";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private BundleServer bundles;

  private String bundlesUrl;

  private File work;

  private Host host;

  @Before
  public void start() throws Exception {
    File folder = tmp.newFolder("bundles");
    // Only en/anonymous is complete, with links, a manifest, a mime rule for it and metadata
    // expiring in 2099; de/admin holds just an index page.
    write(new File(folder, "oss/2.8.0/en/anonymous"), "index.html", "<h1>Home</h1>", "news/index.html", "<h1>News</h1>",
        "links.json", "{ \"links\" : [] }", "site.webmanifest", "{}", "mime.properties",
        "webmanifest=application/manifest+json", ".metadata", "expires=2099-12-31T00:00:00+00:00");
    write(new File(folder, "oss/2.8.0/de/admin"), "index.html", "<h1>Admin</h1>");
    bundles = new BundleServer(folder, 0);
    bundlesUrl = "http://localhost:" + bundles.getPort();
    work = tmp.newFolder("work");
    host = TestSupport.host(work, "nexus.outreach.url=" + bundlesUrl);
  }

  @After
  public void stop() {
    if (host != null) {
      host.stop();
    }
    bundles.stop();
  }

  private HttpResponse<String> get(String path, String user, String... headers) throws Exception {
    return http("GET", "http://localhost:" + host.getPort() + "/service/local" + path, user, null, headers);
  }

  private HttpResponse<String> put(String path, String form) throws Exception {
    return http("PUT", "http://localhost:" + host.getPort() + "/service/local" + path, "admin:admin123", form,
        "Content-Type", "application/x-www-form-urlencoded");
  }

  private static void assertAnswer(int status, String body, HttpResponse<String> response) {
    // The body is compared first, so a wrong answer shows its text, not only its status.
    assertEquals(body, response.body());
    assertEquals(status, response.statusCode());
  }

  @Test
  public void bootAddsTheCapabilitiesOnTheFirstStartOnly() throws Exception {
    assertTrue(new File(work, "tmp/outreach").isDirectory());
    assertAnswer(200, "OutreachManagementCapability enabled=true active=true {baseUrl=" + bundlesUrl + "}\n"
        + "OutreachMarkerCapability enabled=true active=true {}", get("/capabilities", "admin:admin123"));

    // Dropping the management lines and restarting on the same work folder leaves only the marker,
    // so the management capability is not added again; a fresh folder gets it back with the
    // default base URL.
    host.stop();
    File conf = new File(work, "conf/capabilities.properties");
    List<String> kept = Files.readAllLines(conf.toPath()).stream()
        .filter(line -> !line.startsWith("OutreachManagementCapability")).collect(Collectors.toList());
    Files.write(conf.toPath(), kept);
    host = TestSupport.host(work);
    assertAnswer(200, "OutreachMarkerCapability enabled=true active=true {}", get("/capabilities", "admin:admin123"));

    host.stop();
    host = TestSupport.host(tmp.newFolder("other"));
    assertTrue(get("/capabilities", "admin:admin123").body()
        .startsWith("OutreachManagementCapability enabled=true active=true {baseUrl=http://links.outreach.example/"));
  }

  @Test
  public void statusAnswersTheBundleIdOrNoBundle() throws Exception {
    HttpResponse<String> status = get("/outreach/status", null);
    // The id is the SHA-1 of the bundle's full URL; the deployment caller finds no bundle for its
    // role on the server.
    assertAnswer(200, "{ \"id\" : \"" + DigesterUtils.getSha1Digest(bundlesUrl + "/oss/2.8.0/en/anonymous") + "\" }",
        status);
    assertEquals("application/json", status.headers().firstValue("Content-Type").get());
    assertAnswer(400, "No page bundle available.", get("/outreach/status", "deployment:deployment123"));
  }

  @Test
  public void linksAnswersLinksJson() throws Exception {
    HttpResponse<String> links = get("/outreach/links", null);
    assertAnswer(200, "{ \"links\" : [] }", links);
    assertEquals("application/json", links.headers().firstValue("Content-Type").get());
  }

  @Test
  public void contentAnswersTheBundlesEntries() throws Exception {
    HttpResponse<String> index = get("/outreach/", null);
    assertAnswer(200, "<h1>Home</h1>", index);
    assertEquals("text/html", index.headers().firstValue("Content-Type").get());
    // The Expires header comes from the bundle's .metadata, written as an HTTP date.
    assertEquals("Thu, 31 Dec 2099 00:00:00 GMT", index.headers().firstValue("Expires").get());
    assertAnswer(200, "<h1>News</h1>", get("/outreach/news", null));
    assertEquals("application/manifest+json",
        get("/outreach/site.webmanifest", null).headers().firstValue("Content-Type").get());
    // A missing entry answers the same message as a missing bundle; a path climbing out of the
    // bundle answers Path not found.
    assertAnswer(400, "No page bundle available.", get("/outreach/missing.html", null));
    assertAnswer(400, "Path not found.", get("/outreach/../../index.html", null));
  }

  @Test
  public void bundleIsChosenByLanguageAndRoleOrOverrideAndFetchedThroughTheProxy() throws Exception {
    // de-CH picks the de folder by its primary tag and the admin caller picks the admin folder; a
    // wildcard language falls back to en.
    assertAnswer(200, "<h1>Admin</h1>", get("/outreach/", "admin:admin123", "Accept-Language", "de-CH, en;q=0.5"));
    assertAnswer(200, "<h1>Home</h1>", get("/outreach/", null, "Accept-Language", "*"));
    // An overrideUrl gives every caller that bundle, here the admin one for an anonymous caller.
    put(MANAGEMENT, "baseUrl=" + bundlesUrl + "&overrideUrl=" + bundlesUrl + "/oss/2.8.0/de/admin&enabled=true");
    assertAnswer(200, "<h1>Admin</h1>", get("/outreach/", null));

    host.stop();
    List<String> seen = new CopyOnWriteArrayList<>();
    HttpServer proxy = TestSupport.proxy(bundlesUrl, "pu:pp", seen);
    // A .invalid host never resolves, so the Home page can only arrive through the proxy. The
    // proxy answers 407 without the pu:pp credentials and otherwise forwards the path to the
    // bundle server.
    String[] proxied = {"nexus.outreach.url=http://bundles.invalid", "nexus.proxy.host=localhost",
        "nexus.proxy.port=" + proxy.getAddress().getPort(), "nexus.proxy.username=pu", "nexus.proxy.password=pp"};
    try {
      host = TestSupport.host(tmp.newFolder("proxied"), proxied);
      assertAnswer(200, "<h1>Home</h1>", get("/outreach/", null));
      // seen lists each Proxy-Authorization header the proxy received and doubles as the failure
      // message.
      assertTrue(seen.toString(), seen.contains("Basic cHU6cHA="));

      host.stop();
      // The same settings plus a non-proxy pattern for .invalid hosts make the host try
      // bundles.invalid directly, which fails, leaving no bundle.
      host = TestSupport.host(tmp.newFolder("direct"), proxied[0], proxied[1], proxied[2], proxied[3], proxied[4],
          "nexus.proxy.nonProxyHosts=.*\\.invalid");
      assertAnswer(400, "No page bundle available.", get("/outreach/", null));
    }
    finally {
      proxy.stop(0);
    }
  }

  @Test
  public void configureValidatesAndDisables() throws Exception {
    // Validation reports the field, the value and the MalformedURLException text; the marker
    // capability cannot be configured at all.
    assertAnswer(400, "baseUrl: \"\" is not a valid URL (no protocol: )", put(MANAGEMENT, "baseUrl=&enabled=true"));
    assertAnswer(400, "overrideUrl: \"x\" is not a valid URL (no protocol: x)",
        put(MANAGEMENT, "baseUrl=" + bundlesUrl + "&overrideUrl=x&enabled=true"));
    assertAnswer(404, "No such capability type", put("/capabilities/OutreachMarkerCapability", "enabled=true"));

    put(MANAGEMENT, "baseUrl=" + bundlesUrl + "&alwaysRemote=true&overrideUrl=&enabled=true");
    // With alwaysRemote the answer no longer carries the 2099 expiry from the bundle's metadata.
    assertNotEquals("Thu, 31 Dec 2099 00:00:00 GMT", get("/outreach/", null).headers().firstValue("Expires").get());

    assertAnswer(200, "OutreachManagementCapability enabled=false active=false {baseUrl=" + bundlesUrl + "}",
        put(MANAGEMENT, "baseUrl=" + bundlesUrl + "&enabled=false"));
    for (String resource : new String[]{"/outreach/status", "/outreach/links", "/outreach/"}) {
      assertAnswer(400, "Outreach is disabled.", get(resource, null));
    }

    put(MANAGEMENT, "baseUrl=" + bundlesUrl + "&enabled=true");
    // tmp/outreach/outreach.test becomes a folder; the capability then reports it cannot write to
    // its temp directory, turns inactive, and the resources answer as disabled.
    write(new File(work, "tmp/outreach/outreach.test"), "blocker", "");
    assertTrue(get("/capabilities", "admin:admin123").body().contains("active=false {baseUrl=" + bundlesUrl
        + "} (Cannot write to Outreach temp directory"));
    assertAnswer(400, "Outreach is disabled.", get("/outreach/status", null));
  }

  @Test
  public void resourcesAnswerOnlyCallersWithStatusPermission() throws Exception {
    assertEquals(200, get("/outreach/status", null).statusCode());
    // The deployment caller passes the permission check and only lacks a bundle; guest is refused
    // with 403 and a wrong password with 401.
    assertAnswer(400, "No page bundle available.", get("/outreach/links", "deployment:deployment123"));
    assertEquals(403, get("/outreach/", "guest:guest123").statusCode());
    assertEquals(401, get("/outreach/status", "guest:wrong").statusCode());
    assertEquals(403, get("/capabilities", "deployment:deployment123").statusCode());
  }

  @Test
  public void stopDeletesExpiredBundlesAndUnreadableMetadata() throws Exception {
    // The status call downloads the anonymous bundle. Then an expired bundle is added beside it,
    // along with one whose metadata path is a folder and so cannot be read.
    assertEquals(200, get("/outreach/status", null).statusCode());
    File outreach = new File(work, "tmp/outreach");
    String id = DigesterUtils.getSha1Digest(bundlesUrl + "/oss/2.8.0/en/anonymous");
    write(outreach, "expired", "zip", "expired.metadata", "expires=2000-01-01T00:00:00+00:00", "unreadable", "zip");
    new File(outreach, "unreadable.metadata").mkdir();

    host.stop();
    // Cleared so that the @After method does not stop the host twice; stopping is what removes the
    // expired and unreadable bundles and keeps the current one.
    host = null;
    assertFalse(new File(outreach, "expired").exists());
    assertFalse(new File(outreach, "unreadable").exists());
    assertFalse(new File(outreach, "unreadable.metadata").exists());
    assertTrue(new File(outreach, id).exists());
  }
}
