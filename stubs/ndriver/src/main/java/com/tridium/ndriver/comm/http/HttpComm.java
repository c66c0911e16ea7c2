// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.comm.http;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tridium.ndriver.datatypes.BHttpCommConfig;
import com.tridium.ndriver.datatypes.BIpAddress;

import javax.baja.log.Log;

/**
 * HttpComm sends HTTP requests to devices and, once listening, answers the requests devices send
 * to it with its listener. A response status of 400 or more fails the request.
 */
public class HttpComm
  implements Closeable
{
  public HttpComm(BHttpCommConfig config)
  {
    this.config = config;
  }

  /** Sends the request to its address and returns the response. */
  public NHttpResponse sendRequest(NHttpRequest req)
    throws Exception
  {
    BIpAddress a = req.getAddress();
    URL url = new URL("http", a.getIpAddress(), a.getPort(), req.getUri());
    HttpURLConnection c = (HttpURLConnection)url.openConnection();
    try
    {
      c.setConnectTimeout(5000);
      c.setReadTimeout(10000);
      c.setRequestMethod(req.getMethod());
      for (Iterator<Map.Entry<String, String>> it = req.getHeaders().entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry<String, String> h = it.next();
        c.setRequestProperty(h.getKey(), h.getValue());
      }
      if (req.getData().length > 0)
      {
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(req.getData()); }
      }
      int status = c.getResponseCode();
      if (status >= 400) throw new IOException("HTTP " + status + " " + c.getResponseMessage() + " from " + url);
      try (InputStream in = c.getInputStream()) { return new NHttpResponse(status, readAll(in)); }
    }
    finally
    {
      c.disconnect();
    }
  }

  /** Listens on the port for the requests devices send; each goes to the listener. */
  public synchronized void listen(int port)
    throws IOException
  {
    if (server != null) return;
    server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The port listened on, or -1. */
  public synchronized int getListenPort()
  {
    return server == null ? -1 : server.getAddress().getPort();
  }

  public synchronized void close()
  {
    if (server != null) server.stop(0);
    server = null;
  }

  private void handle(HttpExchange x)
    throws IOException
  {
    int status = 500;
    byte[] body = new byte[0];
    try
    {
      InetSocketAddress from = x.getRemoteAddress();
      NHttpRequest req = new NHttpRequest(new BIpAddress(from.getAddress().getHostAddress(), from.getPort()),
        x.getRequestMethod(), x.getRequestURI().toString());
      for (Iterator<String> it = x.getRequestHeaders().keySet().iterator(); it.hasNext(); )
      {
        String name = it.next();
        req.setHeader(name, x.getRequestHeaders().getFirst(name));
      }
      req.setData(readAll(x.getRequestBody()));
      IHttpListener listener = config.getListener();
      NHttpResponse rsp = listener == null ? new NHttpResponse(404, null) : listener.requestReceived(config, req);
      status = rsp.getStatus();
      body = rsp.getData();
    }
    catch (Exception e)
    {
      log.error("HTTP request from a device failed", e);
    }
    x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) x.getResponseBody().write(body);
    x.close();
  }

  private static byte[] readAll(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
    return out.toByteArray();
  }

  private static final Log log = Log.getLog("ndriver.http");
  private final BHttpCommConfig config;
  private HttpServer server;
}
