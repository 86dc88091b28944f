// Stand-in for the firmware server (test side): an HTTP server on 127.0.0.1 and a free port that answers
// a POST of the form field "path" with the bytes of that file from its folder; 404 for a file it lacks,
// 401 when no Authorization header came.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FirmwareServer implements AutoCloseable {
  private final HttpServer server;

  public FirmwareServer(File folder) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = "";
      for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
        if (field.startsWith("path=")) {
          path = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
        }
      }
      File file = new File(folder, path);
      int status = !exchange.getRequestHeaders().containsKey("Authorization") ? 401 : file.isFile() ? 200 : 404;
      byte[] body = status == 200 ? Files.readAllBytes(file.toPath()) : ("HTTP " + status).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  public String url() {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/firmware";
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
