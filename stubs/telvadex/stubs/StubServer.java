/*
 * Stand-in for the podcast server and radio station at http://localhost:8765/ that the playlists
 * name, which can't be had here: a small HTTP server (plain JDK, com.sun.net.httpserver) that
 * serves the files of a data folder (stubs/data: an RSS feed and its audio files), and acts as a
 * radio station: /live streams audio (a WAV test tone, paced in real time) to any number of
 * listeners, and /7.html is the station's status page in the SHOUTcast v1 form,
 * computed from the server's own state: "current,status,peak,max,unique,bitrate,song title".
 * Usage: java telvadex.stubs.StubServer [port [dataFolder]]
 */
package telvadex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer
{
  public static final int DEFAULT_PORT = 8765;
  public static final String DEFAULT_DATA_FOLDER = "stubs/data";
  
  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  final File dataFolder;
  
  /** The live stream's audio: 8 kHz, 16-bit mono PCM, so 128 kbps. */
  static final int SAMPLE_RATE = 8000;
  static final int BITRATE = SAMPLE_RATE * 16 / 1000;
  
  /** The station's configured maximum of listeners, as the status page gives it. */
  public volatile int maxListeners = 32;
  /** The song the station is playing now, as the status page gives it. */
  public volatile String songTitle = "Stand-in Radio - Test Tone";
  
  /** The live stream's listeners now, counted per host; and the most there have been at once. */
  private final Map<String, Integer> listenerHosts = new HashMap<String, Integer>();
  private int listeners;
  private int peakListeners;
  
  public StubServer(int port, File dataFolder) throws IOException
  {
    this.dataFolder = dataFolder;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setExecutor(executor);
    addContexts();
  }
  
  /**
   * Every path the server answers; a more specific path than "/" takes precedence over the files.
   */
  private void addContexts()
  {
    server.createContext("/", new FileHandler());
    server.createContext("/live", new LiveHandler());
    server.createContext("/7.html", new StatusHandler());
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
   * Sends a whole body with the given status.
   */
  static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }
  
  static String contentType(String fileName)
  {
    if (fileName.endsWith(".xml")) {
      return "application/rss+xml";
    }
    if (fileName.endsWith(".wav")) {
      return "audio/wav";
    }
    if (fileName.endsWith(".html")) {
      return "text/html";
    }
    return "application/octet-stream";
  }
  
  /**
   * The files under the data folder; any other path is 404.
   */
  class FileHandler implements HttpHandler
  {
    public void handle(HttpExchange exchange) throws IOException
    {
      String path = exchange.getRequestURI().getPath();
      File file = new File(dataFolder, path);
      if (!file.isFile())
      {
        send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", ("not found: " + path).getBytes("UTF-8"));
        return;
      }
      send(exchange, HttpURLConnection.HTTP_OK, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }
  }
  
  /**
   * Counts a new listener of the live stream from the given host.
   */
  synchronized void addListener(String host)
  {
    Integer count = listenerHosts.get(host);
    listenerHosts.put(host, count == null ? 1 : count + 1);
    listeners++;
    peakListeners = Math.max(peakListeners, listeners);
  }
  
  synchronized void removeListener(String host)
  {
    int count = listenerHosts.get(host);
    if (count == 1) {
      listenerHosts.remove(host);
    } else {
      listenerHosts.put(host, count - 1);
    }
    listeners--;
  }
  
  /**
   * The status page's line: listeners now, stream status (1: on air), peak, maximum, unique
   * listeners (hosts), bitrate in kbps and the current song.
   */
  synchronized String statusLine()
  {
    // The stream status here is always 1, even with no listeners. A SHOUTcast v1 server gives 0 in
    // this field when no source is feeding the stream.
    return listeners + ",1," + peakListeners + "," + maxListeners + "," + listenerHosts.size() + "," + BITRATE + "," + songTitle;
  }
  
  /**
   * GET /7.html: the status line wrapped in HTML, as a SHOUTcast v1 server gives it.
   */
  class StatusHandler implements HttpHandler
  {
    public void handle(HttpExchange exchange) throws IOException
    {
      String html = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + statusLine() + "</body></html>";
      send(exchange, HttpURLConnection.HTTP_OK, "text/html; charset=UTF-8", html.getBytes("UTF-8"));
    }
  }
  
  /**
   * GET /live: a WAV header that announces an endless file, then a 440 Hz tone in tenths of a
   * second, each sent when its time comes, until the listener goes or the server stops.
   */
  class LiveHandler implements HttpHandler
  {
    public void handle(HttpExchange exchange) throws IOException
    {
      String host = exchange.getRemoteAddress().getAddress().getHostAddress();
      addListener(host);
      try
      {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
        OutputStream out = exchange.getResponseBody();
        out.write(wavHeader());
        byte[] tenth = new byte[SAMPLE_RATE / 10 * 2];
        for (long sample = 0; ; )
        {
          for (int i = 0; i < tenth.length; i += 2, sample++)
          {
            short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
            tenth[i] = (byte) value;
            tenth[i + 1] = (byte) (value >> 8);
          }
          out.write(tenth);
          out.flush();
          Thread.sleep(100);
        }
      }
      catch (IOException | InterruptedException e)
      {
        // the listener went away, or the server stops
      }
      finally
      {
        removeListener(host);
        exchange.close();
      }
    }
  }
  
  /**
   * A 44-byte WAV header for 16-bit mono PCM at SAMPLE_RATE whose sizes are the largest there are,
   * as a stream has no end.
   */
  static byte[] wavHeader()
  {
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
    header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
    header.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
    header.putShort((short) 2).putShort((short) 16);
    header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
    return header.array();
  }
  
  public static void main(String[] args) throws IOException
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    File folder = new File(args.length > 1 ? args[1] : DEFAULT_DATA_FOLDER);
    new StubServer(port, folder).start();
    System.out.println("Stand-in server on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
  }
}
