// Stand-in for the vendor's bundle server: GET and HEAD of /<path> answer a zip of the folder <folder>/<path>,
// with Last-Modified the time of its newest file; 404 when there is no such folder.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.common.io.Files;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.httpclient.util.DateUtil;

public class BundleServer
{
  private final HttpServer server;

  public BundleServer(final File folder, final int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/", exchange -> {
      try {
        answer(folder, exchange);
      }
      finally {
        exchange.close();
      }
    });
    server.start();
  }

  /**
   * Arguments: the folder of the bundles and the port.
   */
  public static void main(final String[] args) throws IOException {
    new BundleServer(new File(args[0]), Integer.parseInt(args[1]));
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private static void answer(final File folder, final HttpExchange exchange) throws IOException {
    File bundle = new File(folder, exchange.getRequestURI().getPath());
    if (!bundle.isDirectory()) {
      exchange.sendResponseHeaders(404, -1);
      return;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    long newest = 0;
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (File file : Files.fileTreeTraverser().preOrderTraversal(bundle)) {
        if (file.isFile()) {
          ZipEntry entry = new ZipEntry(bundle.toURI().relativize(file.toURI()).getPath());
          entry.setTime(file.lastModified());
          zip.putNextEntry(entry);
          Files.copy(file, zip);
          newest = Math.max(newest, file.lastModified());
        }
      }
    }
    exchange.getResponseHeaders().set("Last-Modified", DateUtil.formatDate(new Date(newest)));
    boolean head = "HEAD".equals(exchange.getRequestMethod());
    exchange.sendResponseHeaders(200, head ? -1 : bytes.size());
    if (!head) {
      bytes.writeTo(exchange.getResponseBody());
    }
  }
}
