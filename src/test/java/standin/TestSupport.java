package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the host stand-in, writes bundles and asks over HTTP as a caller would.
 */
public class TestSupport
{
  public static Host host(File work, String... settings) throws Exception {
    Properties properties = new Properties();
    properties.setProperty("nexus.work", work.getPath());
    properties.setProperty("nexus.port", "0");
    for (String setting : settings) {
      properties.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
    }
    return new Host(properties);
  }

  /**
   * Writes files below the folder, given as pairs of name and content.
   */
  public static File write(File folder, String... namesAndContents) throws Exception {
    for (int i = 0; i < namesAndContents.length; i += 2) {
      File file = new File(folder, namesAndContents[i]);
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
    }
    return folder;
  }

  /**
   * Writes a zip of entries, given as pairs of name and content.
   */
  public static File zip(File file, String... namesAndContents) throws Exception {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      for (int i = 0; i < namesAndContents.length; i += 2) {
        zip.putNextEntry(new ZipEntry(namesAndContents[i]));
        zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return file;
  }

  /**
   * @param user "name:password", or null for none
   * @param headers pairs of header name and value
   */
  public static HttpResponse<String> http(String method, String url, String user, String body, String... headers)
      throws Exception
  {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    if (user != null) {
      request.header("Authorization", basic(user));
    }
    if (headers.length > 0) {
      request.headers(headers);
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * An HTTP proxy that answers 407 to a request without the basic credentials "name:password" and forwards the
   * others to the target; it adds each request's Proxy-Authorization header (or null) to seen.
   */
  public static HttpServer proxy(String target, String user, List<String> seen) throws Exception {
    String wanted = basic(user);
    HttpServer proxy = HttpServer.create(new InetSocketAddress(0), 0);
    proxy.createContext("/", exchange -> {
      String credentials = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
      seen.add(credentials);
      try {
        if (!wanted.equals(credentials)) {
          exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
          exchange.sendResponseHeaders(407, -1);
          return;
        }
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(target + exchange.getRequestURI().getPath()))
                .method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofByteArray());
        response.headers().firstValue("Last-Modified").ifPresent(v -> exchange.getResponseHeaders().set("Last-Modified", v));
        exchange.sendResponseHeaders(response.statusCode(), response.body().length == 0 ? -1 : response.body().length);
        exchange.getResponseBody().write(response.body());
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      finally {
        exchange.close();
      }
    });
    proxy.start();
    return proxy;
  }

  private static String basic(String user) {
    return "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
  }
}
