/*
 * Stand-in for the podcast server and radio station at http://localhost:8765/ that the playlists
 * name, which can't be had here: a small HTTP server (plain JDK, com.sun.net.httpserver) that
 * serves the files of a data folder (stubs/data: an RSS feed and its audio files).
 * Usage: java telvadex.stubs.StubServer [port [dataFolder]]
 */
package telvadex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer
{
  public static final int DEFAULT_PORT = 8765;
  public static final String DEFAULT_DATA_FOLDER = "stubs/data";
  
  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  final File dataFolder;
  
  public StubServer(int paramPort, File paramDataFolder) throws IOException
  {
    dataFolder = paramDataFolder;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), paramPort), 0);
    server.setExecutor(executor);
    addContexts();
  }
  
  /**
   * Every path the server answers; a more specific path than "/" takes precedence over the files.
   */
  private void addContexts()
  {
    server.createContext("/", new FileHandler());
  }
  
  public void start()
  {
    server.start();
  }
  
  public void stop()
  {
    server.stop(0);
    executor.shutdownNow();
  }
  
  /**
   * Sends a whole body with the given status; HEAD gets the headers only.
   */
  static void send(HttpExchange paramHttpExchange, int paramStatus, String paramContentType, byte[] paramBody) throws IOException
  {
    paramHttpExchange.getResponseHeaders().set("Content-Type", paramContentType);
    boolean head = "HEAD".equals(paramHttpExchange.getRequestMethod());
    paramHttpExchange.sendResponseHeaders(paramStatus, head ? -1 : paramBody.length);
    OutputStream out = paramHttpExchange.getResponseBody();
    if (!head) {
      out.write(paramBody);
    }
    out.close();
  }
  
  static String contentType(String paramName)
  {
    if (paramName.endsWith(".xml")) {
      return "application/rss+xml";
    }
    if (paramName.endsWith(".wav")) {
      return "audio/wav";
    }
    if (paramName.endsWith(".html")) {
      return "text/html";
    }
    return "application/octet-stream";
  }
  
  /**
   * GET and HEAD of the files under the data folder; anything else is 404 (or 405).
   */
  class FileHandler implements HttpHandler
  {
    public void handle(HttpExchange paramHttpExchange) throws IOException
    {
      String method = paramHttpExchange.getRequestMethod();
      if (!"GET".equals(method) && !"HEAD".equals(method))
      {
        send(paramHttpExchange, 405, "text/plain", "method not allowed".getBytes("UTF-8"));
        return;
      }
      String path = paramHttpExchange.getRequestURI().getPath();
      File file = new File(dataFolder, path).getCanonicalFile();
      if (!file.isFile() || !file.getPath().startsWith(dataFolder.getCanonicalPath() + File.separator))
      {
        send(paramHttpExchange, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
        return;
      }
      send(paramHttpExchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }
  }
  
  public static void main(String[] paramArrayOfString) throws IOException
  {
    int port = paramArrayOfString.length > 0 ? Integer.parseInt(paramArrayOfString[0]) : DEFAULT_PORT;
    File folder = new File(paramArrayOfString.length > 1 ? paramArrayOfString[1] : DEFAULT_DATA_FOLDER);
    new StubServer(port, folder).start();
    System.out.println("Stand-in server on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
  }
}
