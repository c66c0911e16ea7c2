package com.tridium.web.test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.baja.sys.BString;

import javax.servlet.http.Cookie;

import com.tridium.httpd.CookieUtil;
import com.tridium.httpd.Httpd;
import com.tridium.httpd.RequestLine;
import com.tridium.net.HttpRequestHeader;
import com.tridium.sys.station.Station;

import static org.junit.Assert.*;

/**
 * The rules the web jobs rest on, run beneath the web module's class loader (ModuleTestHome.run).
 */
public class WebRules
{
  /** A request line splits into method, path, undecoded query and version. */
  public static void requestLineParsing() throws Exception
  {
    RequestLine rl = new RequestLine();
    rl.read(new ByteArrayInputStream("\r\nGET /docs/set%20points.csv?zone=north&x=1 HTTP/1.1\r\n".getBytes("ISO-8859-1")));
    assertEquals("GET", rl.getMethod());
    assertEquals("/docs/set%20points.csv", rl.getUri());
    assertEquals("zone=north&x=1", rl.getQuery());
    assertEquals(1, rl.getMajorVersion());
    assertEquals(1, rl.getMinorVersion());
    assertEquals("HTTP/1.1", rl.getVersion());
    assertEquals("GET /docs/set%20points.csv?zone=north&x=1 HTTP/1.1", rl.toString());

    RequestLine bare = new RequestLine();
    bare.read(new ByteArrayInputStream("HEAD / HTTP/1.0\r\n".getBytes("ISO-8859-1")));
    assertEquals("HEAD", bare.getMethod());
    assertEquals("/", bare.getUri());
    assertEquals(0, bare.getMinorVersion());

    try
    {
      new RequestLine().read(new ByteArrayInputStream("GET".getBytes("ISO-8859-1")));
      fail("a line cut short is an error");
    }
    catch (java.io.EOFException e)
    {
    }
  }

  /** Cookies of several "Cookie" lines, split at ';'. */
  public static void cookieParsing() throws Exception
  {
    HttpRequestHeader h = new HttpRequestHeader();
    h.read(new ByteArrayInputStream("Host: 127.0.0.1\r\nCookie: a=1; niagara_session=s42\r\nCookie: theme=dark\r\n\r\n".getBytes("ISO-8859-1")));
    Cookie[] c = CookieUtil.parseCookies(h);
    assertEquals(3, c.length);
    assertEquals("a", c[0].getName());
    assertEquals("1", c[0].getValue());
    assertEquals("niagara_session", c[1].getName());
    assertEquals("s42", c[1].getValue());
    assertEquals("theme", c[2].getName());
    assertNull(CookieUtil.parseCookies(new HttpRequestHeader()));

    HttpRequestHeader v = new HttpRequestHeader();
    v.read(new ByteArrayInputStream("Cookie: $Version=1; theme=dark\r\n\r\n".getBytes("ISO-8859-1")));
    Cookie[] vc = CookieUtil.parseCookies(v);
    assertEquals(1, vc.length);
    assertEquals("theme", vc[0].getName());
  }

  /**
   * Status codes and headers of the file server: 200 with the type of the extension and the
   * length, 304 for an unchanged file, HEAD without a body, 404 for a missing one, and a listing
   * for a folder.
   */
  public static void fileServerStatusAndHeaders() throws Exception
  {
    File root = Files.createTempDirectory("docroot").toFile();
    Httpd httpd = WebJobs.startFileServer(root);
    try
    {
      int p = WebJobs.port(httpd);
      java.net.HttpURLConnection c = (java.net.HttpURLConnection)new java.net.URL("http://127.0.0.1:" + p + "/docs/setpoints.csv").openConnection();
      assertEquals(200, c.getResponseCode());
      assertTrue(c.getContentType(), c.getContentType().startsWith("text/csv"));
      assertEquals(25, c.getContentLength());
      String lastModified = c.getHeaderField("Last-Modified");
      assertNotNull(lastModified);
      c.getInputStream().close();

      java.net.HttpURLConnection again = (java.net.HttpURLConnection)new java.net.URL("http://127.0.0.1:" + p + "/docs/setpoints.csv").openConnection();
      again.setRequestProperty("If-Modified-Since", lastModified);
      assertEquals(304, again.getResponseCode());

      java.net.HttpURLConnection head = (java.net.HttpURLConnection)new java.net.URL("http://127.0.0.1:" + p + "/index.html").openConnection();
      head.setRequestMethod("HEAD");
      assertEquals(200, head.getResponseCode());
      assertTrue(head.getContentType().startsWith("text/html"));

      WebJobs.Answer missing = WebJobs.get(p, "/nope/missing.txt", null);
      assertEquals(404, missing.status);
      assertTrue(missing.body, missing.body.contains("<h1>404: Not Found</h1>"));

      WebJobs.Answer dir = WebJobs.get(p, "/docs", null);
      assertEquals(200, dir.status);
      assertTrue(dir.body, dir.body.contains("Index of /docs"));
      assertTrue(dir.body, dir.body.contains("setpoints.csv"));
    }
    finally
    {
      httpd.stop();
    }
  }

  /**
   * A form upload cut off short of the length its header declares is answered 500 (the request
   * cannot be made), and the server goes on serving.
   */
  public static void cutOffFormUpload() throws Exception
  {
    Httpd httpd = WebJobs.startFileServer(Files.createTempDirectory("docroot").toFile());
    try (java.net.Socket s = new java.net.Socket("127.0.0.1", WebJobs.port(httpd)))
    {
      s.setSoTimeout(10000);
      s.getOutputStream().write(("POST /index.html HTTP/1.1\r\nHost: 127.0.0.1\r\n"
        + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + Integer.MAX_VALUE
        + "\r\n\r\nzone=north").getBytes("ISO-8859-1"));
      s.shutdownOutput();
      String answer = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), "ISO-8859-1")).readLine();
      assertEquals("HTTP/1.1 500 Internal Server Error", answer);
      assertEquals(200, WebJobs.get(WebJobs.port(httpd), "/index.html", null).status);
    }
    finally
    {
      httpd.stop();
    }
  }

  /**
   * Text from outside goes into pages escaped: a folder name in the listing, and the station's
   * display name on the login page.
   */
  public static void htmlEscaping() throws Exception
  {
    File root = Files.createTempDirectory("docroot").toFile();
    Httpd httpd = WebJobs.startFileServer(root);
    try
    {
      new File(root, "R&D").mkdirs();
      WebJobs.Answer dir = WebJobs.get(WebJobs.port(httpd), "/R&D", null);
      assertEquals(200, dir.status);
      assertTrue(dir.body, dir.body.contains("Index of /R&amp;D"));
      assertFalse(dir.body, dir.body.contains("Index of /R&D"));
    }
    finally
    {
      httpd.stop();
    }

    int p = WebJobs.mountStation();
    Station.station.add("displayName", BString.make("Plant <North> & \"Co\""));
    try
    {
      WebJobs.Answer login = WebJobs.get(p, "/login", null);
      assertEquals(200, login.status);
      assertTrue(login.body, login.body.contains("Plant &lt;North&gt; &amp;"));
      assertFalse(login.body, login.body.contains("<North>"));
    }
    finally
    {
      Station.station.remove("displayName");
    }
  }
}
