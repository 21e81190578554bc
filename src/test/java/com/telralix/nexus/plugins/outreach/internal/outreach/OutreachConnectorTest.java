/*
 * Checks how OutreachConnector builds its HTTP client from the host's settings, and how its route
 * planner bypasses the proxy for hosts matching a non-proxy pattern. The first test starts a host
 * with timeout, proxy and NTLM settings and reads back the client's parameters and credentials.
 * The second calls the planner directly with both plain and stacked parameters.
 */
package com.telralix.nexus.plugins.outreach.internal.outreach;

import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.ClientParamsStack;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.Host;
import standin.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OutreachConnectorTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void clientTakesTimeoutProxyAndNtlmCredentialsFromTheHostAndNamesThePlugin() throws Exception {
    Host host = TestSupport.host(tmp.newFolder(), "nexus.connectionTimeout=1234", "nexus.proxy.host=proxy.example",
        "nexus.proxy.port=3128", "nexus.proxy.username=u", "nexus.proxy.password=p", "nexus.proxy.ntlmDomain=d");
    try {
      OutreachConnector connector = host.components(OutreachConnector.class).get(0);
      DefaultHttpClient client = (DefaultHttpClient) connector.client();
      HttpParams params = client.getParams();
      assertEquals(1234, params.getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 0));
      // The single connection timeout setting feeds both the connect timeout and the socket read
      // timeout.
      assertEquals(1234, params.getIntParameter(CoreConnectionPNames.SO_TIMEOUT, 0));
      assertEquals(new HttpHost("proxy.example", 3128), params.getParameter(ConnRoutePNames.DEFAULT_PROXY));
      assertEquals(Arrays.asList("NTLM", "Digest", "Basic"), params.getParameter(AuthPNames.PROXY_AUTH_PREF));
      NTCredentials credentials = (NTCredentials) client.getCredentialsProvider()
          .getCredentials(new AuthScope("proxy.example", 3128));
      assertEquals("D\\u", credentials.getUserPrincipal().getName());
      // The user agent must start with the product name, version 2.8.0 and the OSS edition, and
      // end with the plug-in's OUTREACH 1.0.0 token.
      assertTrue(HttpProtocolParams.getUserAgent(connector.requestParams())
          .matches("RepositoryManager/2\\.8\\.0 \\(OSS; .*\\) \\(OUTREACH 1\\.0\\.0\\)"));
    }
    finally {
      host.stop();
    }
  }

  /**
   * Asks the planner for the route to host:80 with one non-proxy pattern, local.* ignoring case,
   * and answers the proxy host, or null when the route is direct.
   */
  private static HttpHost proxyFor(String host, HttpParams requestParams) throws Exception {
    OutreachConnector.NonProxyHostsAwareHttpRoutePlanner planner = new OutreachConnector.NonProxyHostsAwareHttpRoutePlanner(
        new DefaultHttpClient().getConnectionManager().getSchemeRegistry(),
        Collections.singleton(Pattern.compile("local.*", Pattern.CASE_INSENSITIVE)));
    HttpRequest request = new BasicHttpRequest("GET", "/");
    request.setParams(requestParams);
    return planner.determineRoute(new HttpHost(host, 80), request, new BasicHttpContext()).getProxyHost();
  }

  @Test
  public void nonProxyHostsAreReachedDirectly() throws Exception {
    HttpParams params = new BasicHttpParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("proxy", 3128));
    // Here the proxy sits only in the stack's application-level params, with empty client params,
    // and the planner must still find it; the plain params case checks the same without a stack.
    ClientParamsStack stack = new ClientParamsStack(null, params, new BasicHttpParams(), null);
    // LocalHost matches local.* only because the pattern ignores case.
    assertNull(proxyFor("LocalHost", stack));
    assertNull(proxyFor("localhost", params));
    assertEquals("proxy", proxyFor("example.org", stack).getHostName());
    assertEquals("proxy", proxyFor("example.org", params).getHostName());
  }
}
