// Stand-in for Brightcove's playback server, which can't be had here: serves the video JSON files
// under a folder (videos/<account>/<video id>.json) at /playback/v1/accounts/<account>/videos/<id>
// to a request that carries a policy key (Accept: application/json;pk=<key>).
// Run alone: java -cp target/classes playbackserver.PlaybackServer <port> [folder]
package playbackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaybackServer implements HttpHandler {
  private static final Pattern VIDEO_PATH = Pattern.compile("/playback/v1/accounts/([\\w-]+)/videos/([\\w-]+)");
  private static final Pattern POLICY_KEY = Pattern.compile("pk=\\S+");

  private final Path folder;
  private final HttpServer server;

  /** Starts serving on this machine's loopback address; port 0 takes a free one. */
  public PlaybackServer(int port, Path folder) throws IOException {
    this.folder = folder;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/playback/v1/accounts/", this);
    server.start();
  }

  /** The base URL for the catalog's brightcove.playback.url setting. */
  public String baseUrl() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Matcher path = VIDEO_PATH.matcher(exchange.getRequestURI().getPath());
    String accept = exchange.getRequestHeaders().getFirst("Accept");
    if (!exchange.getRequestMethod().equals("GET") || !path.matches()) {
      send(exchange, 404, "{\"error_code\":\"NOT_FOUND\"}");
    } else if (accept == null || !POLICY_KEY.matcher(accept).find()) {
      send(exchange, 401, "{\"error_code\":\"INVALID_POLICY_KEY\"}");
    } else {
      Path file = folder.resolve(path.group(1)).resolve(path.group(2) + ".json");
      if (Files.isRegularFile(file)) {
        send(exchange, 200, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
      } else {
        send(exchange, 404, "{\"error_code\":\"VIDEO_NOT_FOUND\"}");
      }
    }
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/playbackserver/videos");
    PlaybackServer server = new PlaybackServer(Integer.parseInt(args[0]), folder);
    System.out.println("playback server at " + server.baseUrl() + " serving " + folder);
  }
}
