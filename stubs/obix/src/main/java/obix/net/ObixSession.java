// Stands in for a part this project does not ship: the oBIX toolkit (obix.net).
package obix.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import obix.Obj;
import obix.Uri;
import obix.io.ObixDecoder;
import obix.io.ObixEncoder;

/**
 * ObixSession talks to one oBIX server over HTTP with basic authentication:
 * it reads (GET), writes (PUT) and invokes (POST) objects by href, resolved
 * against the server's lobby uri, and makes watches and batches from the
 * lobby's watch service and batch operation. A status other than 2xx is
 * thrown as an IOException naming it.
 */
public class ObixSession
{
  public ObixSession(Uri lobby, String username, String password)
  {
    this.lobbyUri = lobby;
    this.username = username;
    this.password = password;
  }

  public Uri getLobbyUri() { return lobbyUri; }

  public String getUsername() { return username; }

  /** Milliseconds a request may wait to connect and for its answer. */
  public void setTimeout(int millis) { this.timeout = millis; }

  /** The lobby, read on first use. */
  public synchronized Obj getLobby()
    throws Exception
  {
    if (lobby == null) lobby = read(lobbyUri);
    return lobby;
  }

  /** Forget the lobby read, so the next use reads it again. */
  public synchronized void close() { lobby = null; }

  public Obj read(Uri href)
    throws Exception
  {
    return request("GET", href, null);
  }

  /** Write the object to its href; the server answers the object as written. */
  public Obj write(Obj obj)
    throws Exception
  {
    return request("PUT", obj.getHref(), obj);
  }

  public Obj invoke(Uri href, Obj in)
    throws Exception
  {
    return request("POST", href, in);
  }

  /** A watch from the lobby's watch service, polled every pollPeriod milliseconds. */
  public SessionWatch makeWatch(String name, long pollPeriod, WatchListener listener)
    throws Exception
  {
    Obj service = lobbyChild("watchService");
    Obj svc = read(service.getNormalizedHref());
    Obj make = svc.get("make");
    if (make == null) throw new IOException("Watch service has no make op");
    Obj watch = invoke(make.getNormalizedHref(), null);
    if (watch.isErr()) throw new ErrException((obix.Err)watch);
    return new SessionWatch(this, name, watch, pollPeriod, listener);
  }

  /** A batch for the lobby's batch operation. */
  public BatchIn makeBatch()
    throws Exception
  {
    return new BatchIn(this, lobbyChild("batch").getNormalizedHref());
  }

  private Obj lobbyChild(String name)
    throws Exception
  {
    Obj kid = getLobby().get(name);
    if (kid == null || kid.getHref() == null) throw new IOException("Lobby has no " + name);
    return kid;
  }

  /** The href resolved against the lobby uri. */
  public Uri resolve(Uri href)
  {
    return href.normalize(lobbyUri);
  }

  Obj request(String method, Uri href, Obj in)
    throws Exception
  {
    Uri abs = resolve(href);
    HttpURLConnection c = (HttpURLConnection)new URL(abs.get()).openConnection();
    try
    {
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(timeout);
      c.setReadTimeout(timeout);
      c.setRequestMethod(method);
      if (username != null && username.length() > 0)
      {
        String pair = username + ':' + (password == null ? "" : password);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
      }
      if (in != null)
      {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        byte[] doc = ObixEncoder.toDocument(in);
        c.setFixedLengthStreamingMode(doc.length);
        try (OutputStream out = c.getOutputStream()) { out.write(doc); }
      }
      else if (!method.equals("GET"))
      {
        c.setDoOutput(true);
        c.setFixedLengthStreamingMode(0);
        c.getOutputStream().close();
      }
      int status = c.getResponseCode();
      if (status < 200 || status > 299)
        throw new IOException("HTTP " + status + " " + c.getResponseMessage() + ": " + method + " " + abs.get());
      byte[] body;
      try (InputStream is = c.getInputStream()) { body = readAll(is); }
      Obj obj = ObixDecoder.decode(new java.io.ByteArrayInputStream(body));
      obj.setBaseUri(abs);
      return obj;
    }
    finally
    {
      c.disconnect();
    }
  }

  private static byte[] readAll(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
    return buf.toByteArray();
  }

  public String toString() { return "ObixSession " + lobbyUri.get(); }

  private final Uri lobbyUri;
  private final String username, password;
  private int timeout = 30000;
  private Obj lobby;
}
