/*
 * Local HTTP server that the screen tests fetch the feed and episodes from; it is started on
 * construction and stopped by close. One handler on "/" maps each request path to a file under
 * stubs/podcast, and tests may add handlers for other paths on the server field.
 */
package cloud.torviria.yusufkalo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves the stand-in podcast host's files (stubs/podcast/) at the address the app's arrays.xml
 * names, http://127.0.0.1:8000/, as audio/mpeg or XML; a missing file gets a 404. Another run
 * may hold the address for a while, so it waits for it up to a minute.
 */
final class PodcastHost implements AutoCloseable {
  static final String FEED = "http://127.0.0.1:8000/feed.xml";
  static final String EPISODE_1 = "http://127.0.0.1:8000/episode1.mp3";
  static final String EPISODE_2 = "http://127.0.0.1:8000/episode2.mp3";

  HttpServer server;

  PodcastHost() throws IOException, InterruptedException {
    Path folder = Paths.get("stubs/podcast");
    // Retries the bind every 100 ms while the port is taken and rethrows the BindException once 60
    // s have passed. Any other IOException ends the loop at once.
    for (long end = System.currentTimeMillis() + 60000; server == null; Thread.sleep(100)) {
      try {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
      } catch (BindException e) {
        if (System.currentTimeMillis() > end) {
          throw e;
        }
      }
    }
    server.createContext("/", exchange -> {
      // The leading slash is cut so the path resolves under the folder: "/episode1.mp3" gives
      // stubs/podcast/episode1.mp3, while "/" gives the folder itself, which is not a regular file
      // and so gets a 404.
      Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
      if (Files.isRegularFile(file)) {
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type",
            file.toString().endsWith(".mp3") ? "audio/mpeg" : "application/rss+xml");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      } else {
        // A length of -1 sends the 404 with no body.
        exchange.sendResponseHeaders(404, -1);
      }
      exchange.close();
    });
    server.start();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
