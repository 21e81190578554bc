/*
 * Sends HEAD and GET requests for the outreach plugin through one lazily created Apache
 * HttpClient. Before each request the client is reconfigured from Nexus's global remote storage
 * context: timeouts, an optional proxy with non-proxy host patterns, and proxy credentials. Every
 * request carries the Nexus user agent with the plugin version appended. The inner Response class
 * records the status line and Last-Modified date, and saves a 200 body to a random file in the
 * plugin's temporary directory. dispose shuts the connection manager down and drops the client, so
 * a later request builds a new one.
 */
package com.telralix.nexus.plugins.outreach.internal.outreach;

import com.telralix.nexus.plugins.outreach.OutreachPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.ClientParamsStack;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.Disposable;
import org.joda.time.DateTime;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.proxy.repository.NtlmRemoteAuthenticationSettings;
import org.sonatype.nexus.proxy.repository.RemoteAuthenticationSettings;
import org.sonatype.nexus.proxy.repository.RemoteProxySettings;
import org.sonatype.nexus.proxy.repository.UsernamePasswordRemoteAuthenticationSettings;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;
import org.sonatype.nexus.proxy.utils.UserAgentBuilder;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Communicates with outreach over HTTP.
 *
 */
@Named
public class OutreachConnector
    extends ComponentSupport
    implements Disposable
{

  /**
   * Only the global remote storage context is read from this, on every request, so settings
   * changed at runtime apply to the next call.
   */
  private final ApplicationConfiguration config;

  private final UserAgentBuilder uaBuilder;

  /**
   * Captured once at construction and appended to every user agent string.
   */
  private final String version;

  /**
   * Null until the first request and again after dispose.
   */
  private DefaultHttpClient client;

  /**
   * Supplies the temporary directory where Response saves downloaded bodies.
   */
  private final OutreachPlugin plugin;

  @Inject
  public OutreachConnector( OutreachPlugin plugin, NexusConfiguration config, UserAgentBuilder uaBuilder )
  {
    this.config = checkNotNull( config, "nexus configuration was null" );
    this.uaBuilder = checkNotNull( uaBuilder, "user agent builder was null" );
    this.plugin = checkNotNull( plugin, "plugin info was null" );
    this.version = plugin.getVersion();
  }

  /**
   * Sends a head request.
   *
   * @param url the url to HEAD
   *
   * @return a response
   */
  public Response head( String url )
      throws IOException
  {
    // Request-level params carry only the user agent; timeouts and proxy are set on the client by
    // client().
    HttpHead head = new HttpHead( url );
    head.setParams( requestParams() );
    // The Response constructor reads and consumes the entity before this returns, so the
    // connection is released before the caller sees the result.
    return new Response( head, client().execute( head ) );
  }

  /**
   * Sends a get request.
   *
   * @param url the url to GET
   *
   * @return a response
   */
  public Response get( String url )
      throws IOException
  {
    HttpGet get = new HttpGet( url );
    get.setParams( requestParams() );
    return new Response( get, client().execute( get ) );
  }

  /**
   * Creates the client on first use. On every call it then replaces the client's whole parameter
   * set with fresh timeouts, which discards a proxy set by an earlier call. configureProxy adds
   * the proxy back only while it is still enabled.
   */
  protected HttpClient client() {
    if ( client == null ) {
      client = new DefaultHttpClient();
    }
    client.setParams( createHttpParams( config.getGlobalRemoteStorageContext() ) );
    configureProxy( client, config.getGlobalRemoteStorageContext() );
    return client;
  }

  /**
   * Create param for requests.
   *
   * @return partly filled http params
   */
  protected HttpParams requestParams()
  {
    HttpParams params = new BasicHttpParams();

    // The plugin version is added in parentheses, so with version 1.2 the agent ends in "
    // (OUTREACH 1.2)".
    HttpProtocolParams.setUserAgent(
        params,
        uaBuilder.formatUserAgentString( config.getGlobalRemoteStorageContext() ) + " (OUTREACH " + version + ")"
    );
    return params;
  }

  /**
   * Configures the specified {@code DefaultHttpClient} with the appropriate proxy settings based on the
   * {@code RemoteStorageContext}.
   *
   * @param httpClient The {@code DefaultHttpClient} to configure.
   * @param ctx The {@code RemoteStorageContext} to use.
   */
  private void configureProxy( final DefaultHttpClient httpClient, final RemoteStorageContext ctx ) {
    RemoteProxySettings rps = ctx.getRemoteProxySettings();
    if ( rps.isEnabled() ) {
      HttpHost proxy = new HttpHost( rps.getHostname(), rps.getPort() );

      httpClient.getParams().setParameter( ConnRoutePNames.DEFAULT_PROXY, proxy );
      // With a null or empty list the default route planner stays, and every host is reached
      // through the proxy.
      if ( rps.getNonProxyHosts() != null && !rps.getNonProxyHosts().isEmpty() ) {
        Set<Pattern> nonProxyHostPatterns = new HashSet<Pattern>( rps.getNonProxyHosts().size() );
        for ( final String nonProxyHostRegex : rps.getNonProxyHosts() ) {
          try {
            // Patterns are case-insensitive and must match the whole host name.
            nonProxyHostPatterns.add( Pattern.compile( nonProxyHostRegex, Pattern.CASE_INSENSITIVE ) );
          }
          catch ( PatternSyntaxException e ) {
            // A bad pattern is logged and skipped; the remaining patterns still apply.
            log.warn( "Invalid non proxy host regex: {}", nonProxyHostRegex, e );
          }
        }

        // The planner reuses the client's scheme registry so http and https routes resolve as
        // before.
        httpClient.setRoutePlanner(
            new NonProxyHostsAwareHttpRoutePlanner(
                httpClient.getConnectionManager().getSchemeRegistry(),
                nonProxyHostPatterns
            )
        );
      }

      // Credentials are scoped to the proxy's host and port only, so they are never offered to
      // target servers.
      configureAuthentication(
          httpClient, rps.getHostname(), rps.getPort(), rps.getProxyAuthentication()
      );
    }
  }

  /**
   * Configures the proxy credentials.
   *
   * @param httpClient The {@code HttpClient} to configure.
   * @param proxyHost The proxy hostname.
   * @param proxyPort The proxy port.
   * @param ras The authentication settings.
   */
  private void configureAuthentication( final DefaultHttpClient httpClient,
                                        final String proxyHost,
                                        final int proxyPort,
                                        final RemoteAuthenticationSettings ras )
  {
    if ( ras != null ) {
      // Sets the proxy auth schemes in order: DIGEST, then BASIC. For NTLM settings, NTLM is put
      // first, giving NTLM, DIGEST, BASIC.
      List<String> authorisationPreference = new ArrayList<String>( 2 );
      authorisationPreference.add( AuthPolicy.DIGEST );
      authorisationPreference.add( AuthPolicy.BASIC );

      // Other settings types leave this null; only the preference list is applied then.
      Credentials credentials = null;

      if ( ras instanceof NtlmRemoteAuthenticationSettings ) {
        NtlmRemoteAuthenticationSettings nras = (NtlmRemoteAuthenticationSettings) ras;
        authorisationPreference.add( 0, AuthPolicy.NTLM );
        credentials = new NTCredentials(
            nras.getUsername(),
            nras.getPassword(),
            nras.getNtlmHost(),
            nras.getNtlmDomain()
        );
      }
      else if ( ras instanceof UsernamePasswordRemoteAuthenticationSettings ) {
        UsernamePasswordRemoteAuthenticationSettings uras = (UsernamePasswordRemoteAuthenticationSettings) ras;
        credentials = new UsernamePasswordCredentials( uras.getUsername(), uras.getPassword() );
      }

      if ( credentials != null ) {
        httpClient.getCredentialsProvider()
            .setCredentials( new AuthScope( proxyHost, proxyPort ), credentials );
      }

      httpClient.getParams().setParameter( AuthPNames.PROXY_AUTH_PREF, authorisationPreference );
    }
  }

  /**
   * One configured value serves as both connect timeout and socket read timeout, in milliseconds
   * as HttpClient expects. A setting of 60000 allows 60 s for each.
   */
  private HttpParams createHttpParams( RemoteStorageContext ctx ) {
    HttpParams params = new BasicHttpParams();

    int timeout = ctx.getRemoteConnectionSettings().getConnectionTimeout();
    params.setParameter( CoreConnectionPNames.CONNECTION_TIMEOUT, timeout );
    params.setParameter( CoreConnectionPNames.SO_TIMEOUT, timeout );

    return params;
  }

  @Override
  public void dispose() {
    // Guards against a second dispose or a dispose before any request.
    if ( client != null ) {
      client.getConnectionManager().shutdown();
      client = null;
    }
  }

  /**
   * Routing policy that wraps Nexus' non-proxy hosts list.
   */
  static class NonProxyHostsAwareHttpRoutePlanner
      extends DefaultHttpRoutePlanner
  {

    /**
     * Compiled patterns; a host name matching any of them bypasses the proxy.
     */
    private final Set<Pattern> nonProxyHostPatterns;

    NonProxyHostsAwareHttpRoutePlanner( final SchemeRegistry schemeRegistry,
                                        final Set<Pattern> nonProxyHostPatterns )
    {
      super( schemeRegistry );
      this.nonProxyHostPatterns = checkNotNull( nonProxyHostPatterns );
    }

    /**
     * Wraps the request params so the DEFAULT_PROXY parameter disappears when the target host
     * matches a non-proxy pattern. The default planner reads the proxy from those params and so
     * picks a direct route for that host.
     */
    @Override
    public HttpRoute determineRoute( final HttpHost target,
                                     final HttpRequest request,
                                     final HttpContext context )
        throws HttpException
    {
      // A ClientParamsStack is rebuilt layer by layer to keep application, client, request and
      // override precedence. Any other params object becomes the request layer alone.
      if ( request.getParams() instanceof ClientParamsStack ) {
        request.setParams(
            new NonProxyHostParamsStack(
                (ClientParamsStack) request.getParams(),
                noProxyFor( target.getHostName() )
            )
        );
      }
      else {
        request.setParams(
            new NonProxyHostParamsStack( request.getParams(), noProxyFor( target.getHostName() ) )
        );
      }

      return super.determineRoute( target, request, context );
    }

    /**
     * Returns true on the first full match. The pattern "localhost" matches "LOCALHOST" but not
     * "localhost.localdomain".
     */
    private boolean noProxyFor( String hostName ) {
      for ( Pattern nonProxyHostPattern : nonProxyHostPatterns ) {
        if ( nonProxyHostPattern.matcher( hostName ).matches() ) {
          return true;
        }
      }
      return false;
    }

    private static class NonProxyHostParamsStack
        extends ClientParamsStack
    {

      /**
       * True when the target host should bypass the proxy.
       */
      private final boolean filterProxy;

      public NonProxyHostParamsStack( final ClientParamsStack stack, final boolean filterProxy ) {
        super(
            stack.getApplicationParams(),
            stack.getClientParams(),
            stack.getRequestParams(),
            stack.getOverrideParams()
        );
        this.filterProxy = filterProxy;
      }

      public NonProxyHostParamsStack( final HttpParams params, final boolean filterProxy ) {
        // Other layers are null, so lookups see only the given params.
        super( null, null, params, null );
        this.filterProxy = filterProxy;
      }

      @Override
      public Object getParameter( final String name ) {
        // Only the proxy parameter is hidden; all other names resolve through the stack normally.
        return filterProxy && ConnRoutePNames.DEFAULT_PROXY.equals( name )
            ? null
            : super.getParameter( name );
      }

    }

  }

  /**
   * Inner, non-static class, because it needs the enclosing plugin's temporary directory for
   * getFile.
   */
  public class Response {

    private final StatusLine statusLine;

    /**
     * Stays null when the header is absent or cannot be parsed.
     */
    private DateTime lastModified = null;

    private File file;

    public Response( HttpRequest request, HttpResponse response )
        throws IOException
    {
      statusLine = response.getStatusLine();

      // Header names are matched case-insensitively by HttpClient, so "Last-Modified" is found.
      Header header = response.getFirstHeader( "last-modified" );
      if ( header != null ) {
        try {
          // DateUtil accepts the standard HTTP date formats. A failure is only logged at debug,
          // leaving lastModified null.
          lastModified = new DateTime( DateUtil.parseDate( header.getValue() ) );
        }
        catch ( DateParseException e ) {
          log.debug(
              "could not parse the last-modified header: {} (from {} {})",
              header.getValue(),
              request.getRequestLine().getMethod(),
              request.getRequestLine().getUri()
          );
        }
      }

      if ( response.getEntity() != null ) {
        try {
          // Only a 200 body is saved. Other statuses, including other 2xx codes, are read and
          // discarded.
          if ( statusLine.getStatusCode() == HttpStatus.SC_OK ) {
            BufferedOutputStream outstream = new BufferedOutputStream( new FileOutputStream( getFile() ) );
            try {
              response.getEntity().writeTo( outstream );
            }
            finally {
              outstream.close();
            }
          }
        }
        finally {
          // Consuming in finally releases the connection even when writing the file fails.
          EntityUtils.consume( response.getEntity() );
        }
      }
    }

    public DateTime lastModified() {
      return lastModified;
    }

    /**
     * The first call picks the random name and later calls return the same file. After a 200
     * response it holds the body; otherwise the file was never written.
     */
    public File getFile() {
      if ( file == null ) {
        return file = new File( plugin.getTemporaryDirectory(), createFileName() );
      }
      return file;
    }

    private String createFileName() {
      // A random UUID without dashes: 32 hex characters plus ".tmp".
      return UUID.randomUUID().toString().replace( "-", "" ) + ".tmp";
    }

    public StatusLine getStatusLine() {
      return statusLine;
    }

    /**
     * Any 2xx status counts, e.g. 204, even though only 200 saves a file.
     */
    public boolean isSuccess() {
      return statusLine.getStatusCode() >= 200 && statusLine.getStatusCode() < 300;
    }

  }

}
