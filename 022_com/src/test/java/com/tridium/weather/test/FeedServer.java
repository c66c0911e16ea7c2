package com.tridium.weather.test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP server on 127.0.0.1 that serves the feed files under the test resources "feeds"
 * (feeds/&lt;host&gt;/&lt;path&gt;), set as the JVM's HTTP and HTTPS proxy while it runs, so that
 * the weather part's requests to its forecast hosts reach it and nothing leaves the machine.
 * For a request with lat and lon in its query, the file "&lt;path&gt;.&lt;lat&gt;,&lt;lon&gt;" is
 * served if there is one; "@OBSERVED@" in a file reads as an hour ago (the reader marks older than
 * three hours stale). It keeps the request lines it got.
 */
final class FeedServer
  implements AutoCloseable
{
  static FeedServer start()
    throws Exception
  {
    return new FeedServer();
  }

  private FeedServer()
    throws Exception
  {
    root = new File(FeedServer.class.getResource("/feeds").toURI());
    // Port 0 lets the system pick a free port. It is read back below for the proxy properties.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex ->
    {
      URI u = ex.getRequestURI();
      synchronized (requests) { requests.add(ex.getRequestMethod() + " " + u); }
      // Through a proxy, the request line carries the full URL and so the host. A request without
      // a host is looked up under "local".
      String host = u.getHost() == null ? "local" : u.getHost();
      File f = new File(root, host + u.getPath());
      // The query is wrapped in & on both sides, so every parameter starts with "&name=" and ends
      // at an &. For example, "lat=1&lon=2" becomes "&lat=1&lon=2&", and lat reads "1".
      String q = u.getRawQuery() == null ? "" : "&" + u.getRawQuery() + "&";
      int lat = q.indexOf("&lat="), lon = q.indexOf("&lon=");
      if (lat >= 0 && lon >= 0)
      {
        // lat + 5 skips "&lat=", and the value runs to the next &.
        File g = new File(f.getPath() + "." + q.substring(lat + 5, q.indexOf('&', lat + 1)) + "," + q.substring(lon + 5, q.indexOf('&', lon + 1)));
        if (g.isFile()) f = g;
      }
      byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : "not found".getBytes("UTF-8");
      // An hour before now at UTC-5, with English day and month names whatever the default locale
      // is.
      String observed = DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(ZonedDateTime.now(ZoneOffset.ofHours(-5)).minusHours(1));
      body = new String(body, "UTF-8").replace("@OBSERVED@", observed).getBytes("UTF-8");
      ex.getResponseHeaders().set("Content-Type", "text/xml");
      // A missing file is answered with 404 and the body "not found".
      ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length);
      try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    });
    server.start();
    String port = String.valueOf(server.getAddress().getPort());
    for (String p : new String[] { "http", "https" })
    {
      System.setProperty(p + ".proxyHost", "127.0.0.1");
      System.setProperty(p + ".proxyPort", port);
    }
  }

  /** The request lines served so far. */
  List<String> requests()
  {
    synchronized (requests) { return new ArrayList<>(requests); }
  }

  public void close()
  {
    // Stops at once, with no wait for exchanges in progress.
    server.stop(0);
  }

  private final File root;
  private final HttpServer server;
  private final List<String> requests = new ArrayList<>();
}
