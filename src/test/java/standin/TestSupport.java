package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
    }
    if (headers.length > 0) {
      request.headers(headers);
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
