// Stands in for a part this project does not ship: the HTTP support of javax.baja.net.
package javax.baja.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.baja.naming.BIpHost;

/**
 * HttpConnection makes one HTTP GET (or POST) request to a host, port and path (the path
 * may carry a query) and gives its status, headers and body. Redirects are not
 * followed: callers read the 3xx status and the Location header themselves.
 * It goes through java.net, so the JVM's standard proxy settings
 * (http.proxyHost/http.proxyPort, https.proxyHost/https.proxyPort) apply.
 */
public class HttpConnection
{
  public HttpConnection(BIpHost host, int port, String path)
  {
    this(host, port, path, "http");
  }

  public HttpConnection(BIpHost host, int port)
  {
    this(host, port, "/");
  }

  HttpConnection(BIpHost host, int port, String path, String scheme)
  {
    this.host = host;
    this.port = port;
    this.path = (path == null || path.length() == 0) ? "/" : path;
    this.scheme = scheme;
  }

  /** The User-Agent header sent with the request. */
  public void setUserAgent(String userAgent) { this.userAgent = userAgent; }

  /** The read timeout in millis (0 waits for ever). */
  public void setTimeout(int millis) { this.readTimeout = millis; }

  /** Connect with no connect timeout of its own and send the request. */
  public void connect()
    throws IOException
  {
    connect(0);
  }

  /** Connect within the timeout given in millis, send the request and read the status line. */
  public void connect(int connectTimeout)
    throws IOException
  {
    URL url = new URL(scheme, host.getHostname(), port, path);
    conn = (HttpURLConnection)url.openConnection();
    conn.setInstanceFollowRedirects(false);
    conn.setConnectTimeout(connectTimeout);
    conn.setReadTimeout(readTimeout);
    if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
    statusCode = conn.getResponseCode();
    statusMessage = conn.getResponseMessage();
  }

  /** POSTs the content of the given type to the path, and reads the status line. */
  public void post(String path, String contentType, byte[] content)
    throws IOException
  {
    URL url = new URL(scheme, host.getHostname(), port, path);
    conn = (HttpURLConnection)url.openConnection();
    conn.setInstanceFollowRedirects(false);
    conn.setReadTimeout(readTimeout);
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", contentType);
    if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
    try (java.io.OutputStream out = conn.getOutputStream()) { out.write(content); }
    statusCode = conn.getResponseCode();
    statusMessage = conn.getResponseMessage();
  }

  /** Throws an IOException with the status and the server's text unless the status is 200. */
  public void checkOk()
    throws IOException
  {
    if (statusCode != 200)
      throw new IOException("HTTP " + statusCode + " " + getStatusMessage() + ": " + new String(readContent(), "UTF-8").trim());
  }

  /** The whole response body. */
  public byte[] readContent()
    throws IOException
  {
    try (InputStream in = getInputStream()) { return in.readAllBytes(); }
  }

  public int getStatusCode() { return statusCode; }

  public String getStatusMessage()
  {
    return statusMessage != null ? statusMessage : Http.getReasonPhrase(statusCode);
  }

  /** The value of a response header, or null if the response has none of that name. */
  public String getResponseHeader(String name)
  {
    return conn == null ? null : conn.getHeaderField(name);
  }

  /** The names of the response's headers. */
  public Enumeration getResponseHeaderNames()
  {
    Vector names = new Vector();
    if (conn != null)
      for (Object name : conn.getHeaderFields().keySet()) if (name != null) names.add(name);
    return names.elements();
  }

  /** The HTTP version of the response's status line ("HTTP/1.1"), or null. */
  public String getResponseVersion()
  {
    String status = conn == null ? null : conn.getHeaderField(0);
    if (status == null || !status.startsWith("HTTP/")) return null;
    int sp = status.indexOf(' ');
    return sp < 0 ? status : status.substring(0, sp);
  }

  /** The response body (for an error status, the error body, or an empty stream). */
  public InputStream getInputStream()
    throws IOException
  {
    if (conn == null) throw new IOException("Not connected");
    if (statusCode >= 400)
    {
      InputStream err = conn.getErrorStream();
      return err != null ? err : new java.io.ByteArrayInputStream(new byte[0]);
    }
    return conn.getInputStream();
  }

  public void close()
  {
    if (conn != null) conn.disconnect();
  }

  private final BIpHost host;
  private final int port;
  private final String path;
  private final String scheme;
  private String userAgent;
  private int readTimeout;
  private HttpURLConnection conn;
  private int statusCode = -1;
  private String statusMessage;
}
