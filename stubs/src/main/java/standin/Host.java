// Stand-in for the host program that loads this plug-in: it does the host's part for this plug-in and no more.
// It creates the plug-in's components as the container does, keeps the capabilities, serves the REST resources
// under /service/local/ with Shiro security and the capabilities API, and sends the stopping event.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.plugins.outreach.OutreachPlugin;
import com.telralix.nexus.plugins.outreach.internal.capabilities.OutreachManagementCapability;
import com.telralix.nexus.plugins.outreach.internal.capabilities.OutreachManagementCapabilityDescriptor;
import com.telralix.nexus.plugins.outreach.internal.capabilities.OutreachMarkerCapability;
import com.telralix.nexus.plugins.outreach.internal.capabilities.OutreachMarkerCapabilityDescriptor;
import com.telralix.nexus.plugins.outreach.internal.events.OutreachCapabilityBooter;
import com.telralix.nexus.plugins.outreach.internal.events.OutreachCleanupEventInspector;
import com.telralix.nexus.plugins.outreach.internal.outreach.OutreachConnector;
import com.telralix.nexus.plugins.outreach.internal.outreach.SonatypeOutreach;
import com.telralix.nexus.plugins.outreach.internal.rest.OutreachLinksResource;
import com.telralix.nexus.plugins.outreach.internal.rest.OutreachStatusResource;
import com.telralix.nexus.plugins.outreach.internal.rest.OutreachWebserverResource;
import org.apache.commons.httpclient.util.DateUtil;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.text.IniRealm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.Disposable;
import org.restlet.Context;
import org.restlet.data.Language;
import org.restlet.data.Preference;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.ApplicationStatusSource;
import org.sonatype.nexus.SystemStatus;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityBooterSupport;
import org.sonatype.nexus.proxy.events.EventInspector;
import org.sonatype.nexus.proxy.events.NexusStoppingEvent;
import org.sonatype.nexus.proxy.repository.NtlmRemoteAuthenticationSettings;
import org.sonatype.nexus.proxy.repository.RemoteAuthenticationSettings;
import org.sonatype.nexus.proxy.repository.RemoteConnectionSettings;
import org.sonatype.nexus.proxy.repository.RemoteProxySettings;
import org.sonatype.nexus.proxy.repository.UsernamePasswordRemoteAuthenticationSettings;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;
import org.sonatype.nexus.proxy.utils.UserAgentBuilder;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * Builds the plug-in's components from the settings, loads the capabilities and hands them to each
 * booter, then answers HTTP requests under /service/local/ after a Shiro login. Calling stop sends
 * the stopping event and disposes the components, last created first.
 */
public class Host
    implements NexusConfiguration, HttpHandler
{
  private static final Logger log = LoggerFactory.getLogger(Host.class);

  /**
   * The settings and their defaults; system properties of the same names replace them.
   */
  private static final Properties DEFAULTS = new Properties();

  static {
    DEFAULTS.setProperty("nexus.work", "work");
    DEFAULTS.setProperty("nexus.port", "8081");
    DEFAULTS.setProperty("nexus.edition", "OSS");
    DEFAULTS.setProperty("nexus.version", "2.8.0");
    DEFAULTS.setProperty("nexus.connectionTimeout", "20000");
    DEFAULTS.setProperty("nexus.proxy.host", "");
    DEFAULTS.setProperty("nexus.proxy.port", "3128");
    DEFAULTS.setProperty("nexus.proxy.nonProxyHosts", "");
    DEFAULTS.setProperty("nexus.proxy.username", "");
    DEFAULTS.setProperty("nexus.proxy.password", "");
    DEFAULTS.setProperty("nexus.proxy.ntlmHost", "");
    DEFAULTS.setProperty("nexus.proxy.ntlmDomain", "");
  }

  /**
   * The plug-in's components, in the order they are created.
   */
  private static final Class<?>[] COMPONENTS = {
      OutreachPlugin.class, OutreachConnector.class, SonatypeOutreach.class,
      OutreachManagementCapabilityDescriptor.class, OutreachMarkerCapabilityDescriptor.class,
      OutreachCapabilityBooter.class, OutreachCleanupEventInspector.class,
      OutreachStatusResource.class, OutreachLinksResource.class, OutreachWebserverResource.class
  };

  private static final Pattern PERMISSION = Pattern.compile("perms\\[([^\\]]*)\\]");

  private final Properties settings = new Properties(DEFAULTS);

  private final List<Object> components = new ArrayList<Object>();

  private final File temporaryDirectory;

  private final RemoteStorageContext remoteStorageContext;

  private final Capabilities capabilities;

  private final DefaultSecurityManager security = new DefaultSecurityManager(new IniRealm("classpath:host-users.ini"));

  private final HttpServer server;

  public Host(final Properties given) throws Exception {
    settings.putAll(given);
    File work = new File(setting("nexus.work")).getAbsoluteFile();
    temporaryDirectory = new File(work, "tmp");
    remoteStorageContext = new RemoteStorageContext(
        new RemoteConnectionSettings(Integer.parseInt(setting("nexus.connectionTimeout"))), proxySettings()
    );
    ApplicationStatusSource status = new ApplicationStatusSource(
        new SystemStatus(setting("nexus.edition"), setting("nexus.version"))
    );
    capabilities = new Capabilities(this, new File(work, "conf/capabilities.properties"),
        OutreachManagementCapability.class, OutreachMarkerCapability.class);
    components.addAll(Arrays.asList(this, capabilities, status, new UserAgentBuilder(status), new MimeSupport()));
    for (Class<?> type : COMPONENTS) {
      create(type);
    }
    capabilities.load();
    for (CapabilityBooterSupport booter : components(CapabilityBooterSupport.class)) {
      booter.handle(capabilities);
    }
    server = HttpServer.create(new InetSocketAddress(Integer.parseInt(setting("nexus.port"))), 0);
    server.createContext("/service/local/", this);
    server.start();
    log.info("Serving /service/local/ on port {}", getPort());
  }

  public static void main(final String[] args) throws Exception {
    final Host host = new Host(System.getProperties());
    Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /**
   * Sends the stopping event to the inspectors that accept it, disposes the components, last created first, and
   * stops serving.
   */
  public void stop() {
    NexusStoppingEvent event = new NexusStoppingEvent();
    for (EventInspector inspector : components(EventInspector.class)) {
      if (inspector.accepts(event)) {
        inspector.inspect(event);
      }
    }
    for (Disposable disposable : Lists.reverse(components(Disposable.class))) {
      disposable.dispose();
    }
    server.stop(0);
  }

  @Override
  public File getTemporaryDirectory() {
    return temporaryDirectory;
  }

  @Override
  public RemoteStorageContext getGlobalRemoteStorageContext() {
    return remoteStorageContext;
  }

  private String setting(final String key) {
    return settings.getProperty(key);
  }

  private RemoteProxySettings proxySettings() {
    String username = setting("nexus.proxy.username");
    RemoteAuthenticationSettings authentication = null;
    if (setting("nexus.proxy.ntlmHost").length() + setting("nexus.proxy.ntlmDomain").length() > 0) {
      authentication = new NtlmRemoteAuthenticationSettings(username, setting("nexus.proxy.password"),
          setting("nexus.proxy.ntlmDomain"), setting("nexus.proxy.ntlmHost"));
    }
    else if (!username.isEmpty()) {
      authentication = new UsernamePasswordRemoteAuthenticationSettings(username, setting("nexus.proxy.password"));
    }
    return new RemoteProxySettings(setting("nexus.proxy.host"), Integer.parseInt(setting("nexus.proxy.port")),
        ImmutableSet.copyOf(Splitter.on(',').trimResults().omitEmptyStrings().split(setting("nexus.proxy.nonProxyHosts"))),
        authentication);
  }

  /**
   * Creates a component as the container does: through its constructor marked with @Inject, else its only one,
   * whatever its visibility, then calls its methods marked with @Inject.
   */
  <T> T create(final Class<T> type) throws Exception {
    // When a class has several constructors and none is marked @Inject, this takes whichever one
    // reflection lists first, whereas Guice requires either an @Inject constructor or a
    // no-argument one.
    Constructor<?> constructor = type.getDeclaredConstructors()[0];
    for (Constructor<?> candidate : type.getDeclaredConstructors()) {
      if (candidate.isAnnotationPresent(Inject.class)) {
        constructor = candidate;
      }
    }
    constructor.setAccessible(true);
    T component = type.cast(
        constructor.newInstance(arguments(constructor.getParameterTypes(), constructor.getParameterAnnotations()))
    );
    // Only public methods, inherited ones included, are injected here, and @Inject fields are
    // never set; Guice also injects non-public methods and fields.
    for (Method method : type.getMethods()) {
      if (method.isAnnotationPresent(Inject.class)) {
        method.invoke(component, arguments(method.getParameterTypes(), method.getParameterAnnotations()));
      }
    }
    components.add(component);
    return component;
  }

  /**
   * A parameter named "${key:-default}" gets the setting of that key, else the default; any other gets the
   * component of its type.
   */
  private Object[] arguments(final Class<?>[] types, final Annotation[][] annotations) {
    Object[] arguments = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      List<?> candidates = components(types[i]);
      // A parameter with no matching component gets null in this stub, whereas Guice fails rather
      // than inject null into a parameter that is not marked nullable.
      arguments[i] = candidates.isEmpty() ? null : candidates.get(0);
      for (Annotation annotation : annotations[i]) {
        String name = annotation instanceof Named ? ((Named) annotation).value() : "";
        if (name.startsWith("${") && name.endsWith("}")) {
          String[] keyAndDefault = name.substring(2, name.length() - 1).split(":-", 2);
          String value = settings.getProperty(keyAndDefault[0], keyAndDefault.length > 1 ? keyAndDefault[1] : null);
          arguments[i] = types[i] == boolean.class ? Boolean.valueOf(value) : value;
        }
      }
    }
    return arguments;
  }

  public <T> List<T> components(final Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Object component : components) {
      if (type.isInstance(component)) {
        found.add(type.cast(component));
      }
    }
    return found;
  }

  @Override
  public void handle(final HttpExchange exchange) throws IOException {
    Subject subject = new Subject.Builder(security).buildSubject();
    try {
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      try {
        subject.login(token(authorization));
      }
      catch (AuthenticationException e) {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"host\"");
        send(exchange, 401, "text/plain", "Unauthorized");
        return;
      }
      String path = exchange.getRequestURI().getRawPath().substring("/service/local".length());
      if (path.startsWith("/capabilities")) {
        capabilities(exchange, subject, path);
      }
      else {
        resource(exchange, subject, path);
      }
    }
    catch (Exception e) {
      log.warn("Could not answer {}", exchange.getRequestURI(), e);
      send(exchange, 500, "text/plain", String.valueOf(e));
    }
    finally {
      subject.logout();
      exchange.close();
    }
  }

  /**
   * @return the token of basic credentials, or of the anonymous user when there are none
   */
  private static UsernamePasswordToken token(final String authorization) {
    if (authorization == null) {
      return new UsernamePasswordToken("anonymous", "anonymous");
    }
    if (!authorization.startsWith("Basic ")) {
      throw new AuthenticationException("Only basic credentials are accepted");
    }
    String credentials = new String(BaseEncoding.base64().decode(authorization.substring(6).trim()), Charsets.UTF_8);
    int colon = credentials.indexOf(':');
    if (colon < 0) {
      throw new AuthenticationException("No password");
    }
    return new UsernamePasswordToken(credentials.substring(0, colon), credentials.substring(colon + 1));
  }

  private void resource(final HttpExchange exchange, final Subject subject, final String path) throws IOException {
    PlexusResource resource = null;
    for (PlexusResource candidate : components(PlexusResource.class)) {
      String uri = candidate.getResourceUri();
      if (uri.equals(path) || (resource == null && uri.endsWith("/") && path.startsWith(uri))) {
        resource = candidate;
      }
    }
    if (resource == null) {
      send(exchange, 404, "text/plain", "Not found");
      return;
    }
    Matcher permission = PERMISSION.matcher(resource.getResourceProtection().getFilterExpression());
    while (permission.find()) {
      if (!subject.isPermitted(permission.group(1))) {
        send(exchange, 403, "text/plain", "Forbidden");
        return;
      }
    }
    // Only GET reaches a resource in this stub, while a PlexusResource in the host can also answer
    // POST, PUT and DELETE.
    if (!"GET".equals(exchange.getRequestMethod())) {
      send(exchange, 405, "text/plain", "Method not allowed");
      return;
    }
    Request request = new Request(new Reference(path.substring(1)));
    String languages = exchange.getRequestHeaders().getFirst("Accept-Language");
    for (String language : Splitter.on(',').trimResults().omitEmptyStrings().split(languages == null ? "" : languages)) {
      request.getClientInfo().getAcceptedLanguages().add(new Preference<Language>(new Language(language.split(";")[0].trim())));
    }
    ThreadContext.bind(subject);
    try {
      // The first variant is always used, with no negotiation against the request's Accept header
      // as Restlet performs.
      Variant variant = resource.getVariants().get(0);
      Object answer = resource.get(new Context(), request, new Response(), variant);
      if (answer instanceof Representation) {
        send(exchange, (Representation) answer);
      }
      else {
        send(exchange, 200, variant.getMediaType().getName(), String.valueOf(answer));
      }
    }
    catch (ResourceException e) {
      send(exchange, e.getStatus().getCode(), "text/plain", e.getMessage());
    }
    finally {
      ThreadContext.unbindSubject();
    }
  }

  /**
   * GET /capabilities lists the capabilities; PUT /capabilities/typeId with a form sets the properties and the
   * enabled flag of the capability of that type.
   */
  private void capabilities(final HttpExchange exchange, final Subject subject, final String path) throws Exception {
    if (!subject.hasRole("nx-admin")) {
      send(exchange, 403, "text/plain", "Forbidden");
    }
    else if ("GET".equals(exchange.getRequestMethod()) && path.equals("/capabilities")) {
      send(exchange, 200, "text/plain", Joiner.on('\n').join(capabilities.get(c -> true)));
    }
    else if ("PUT".equals(exchange.getRequestMethod()) && path.startsWith("/capabilities/")) {
      Map<String, String> form = new HashMap<String, String>();
      String body = new String(ByteStreams.toByteArray(exchange.getRequestBody()), Charsets.UTF_8);
      for (String field : Splitter.on('&').omitEmptyStrings().split(body)) {
        String[] nameAndValue = field.split("=", 2);
        form.put(URLDecoder.decode(nameAndValue[0], "UTF-8"),
            nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
      }
      try {
        Capabilities.Entry entry = capabilities.put(path.substring("/capabilities/".length()), form);
        if (entry == null) {
          send(exchange, 404, "text/plain", "No such capability type");
        }
        else {
          send(exchange, 200, "text/plain", entry.toString());
        }
      }
      catch (IllegalArgumentException e) {
        send(exchange, 400, "text/plain", e.getMessage());
      }
    }
    else {
      send(exchange, 405, "text/plain", "Method not allowed");
    }
  }

  private static void send(final HttpExchange exchange, final Representation representation) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", representation.getMediaType().getName());
    if (representation.getExpirationDate() != null) {
      exchange.getResponseHeaders().set("Expires", DateUtil.formatDate(representation.getExpirationDate()));
    }
    long size = representation.getSize();
    exchange.sendResponseHeaders(200, size == 0 ? -1 : Math.max(size, 0));
    InputStream in = representation.getStream();
    try {
      ByteStreams.copy(in, exchange.getResponseBody());
    }
    finally {
      in.close();
    }
  }

  private static void send(final HttpExchange exchange, final int code, final String type, final String body)
      throws IOException
  {
    byte[] bytes = body.getBytes(Charsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
  }
}
