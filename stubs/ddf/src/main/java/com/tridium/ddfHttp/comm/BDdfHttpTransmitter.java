// Stands in for a part this project does not ship: the developer driver framework, HTTP variant (com.tridium.ddfHttp.comm).
package com.tridium.ddfHttp.comm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.defaultComm.BDdfReceiver;
import com.tridium.ddf.comm.defaultComm.BDdfTransmitter;
import com.tridium.ddf.comm.req.BIDdfRequest;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfHttpTransmitter sends a request whose bytes are "method url" as an HTTP/1.0 exchange: the
 * method on the url's path and query (characters a request line cannot hold escaped with %), to
 * the url's host and port (80 by default). A 2xx answer's body goes to the communicator's
 * receiver; another status is an error; an answer not in within the response timeout is none
 * (the request times out, or is sent again).
 */
public class BDdfHttpTransmitter
  extends BDdfTransmitter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfHttpTransmitter.class);

  public void forceTransmit(BIDdfRequest request)
    throws Exception
  {
    String text = new String(request.toByteArray(), StandardCharsets.UTF_8);
    int sp = text.indexOf(' ');
    String method = text.substring(0, sp).toUpperCase();
    String url = text.substring(sp + 1).trim();
    if (!url.startsWith("http://")) throw new IOException("Not an http url: " + url);
    int slash = url.indexOf('/', 7);
    if (slash < 0) slash = url.length();
    String authority = url.substring(7, slash);
    String target = slash < url.length() ? url.substring(slash) : "/";
    int colon = authority.lastIndexOf(':');
    String host = colon < 0 ? authority : authority.substring(0, colon);
    int port = colon < 0 ? 80 : Integer.parseInt(authority.substring(colon + 1));

    BDdfCommunicator comm = (BDdfCommunicator)getDdfCommunicator();
    int timeout = (int)comm.getTransactionManager().getResponseTimeout().getMillis();
    try (Socket s = new Socket())
    {
      s.connect(new InetSocketAddress(host, port), timeout);
      s.setSoTimeout(timeout);
      OutputStream out = s.getOutputStream();
      out.write((method + ' ' + escape(target) + " HTTP/1.0\r\nHost: " + authority + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      InputStream in = s.getInputStream();
      String status = line(in);
      int length = -1;
      for (String h; !(h = line(in)).isEmpty(); )
        if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      for (int c; (length < 0 || body.size() < length) && (c = in.read()) >= 0; ) body.write(c);
      String[] parts = status.split(" ");
      if (parts.length < 2 || !parts[1].startsWith("2")) throw new IOException("HTTP answer: " + status);
      BDdfReceiver r = comm.getReceiver();
      if (r != null) r.receive(body.toByteArray());
    }
    catch (SocketTimeoutException e)
    {
      // no answer in time: the request times out
    }
  }

  private static String line(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int c; (c = in.read()) != '\n'; )
    {
      if (c < 0) throw new IOException("Connection closed");
      if (c != '\r') b.write(c);
    }
    return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
  }

  /** The target with the characters a request line cannot hold escaped (% escapes stay). */
  static String escape(String target)
  {
    StringBuilder s = new StringBuilder();
    for (byte b : target.getBytes(StandardCharsets.UTF_8))
    {
      int c = b & 0xFF;
      if (c > 0x20 && c < 0x7F && "\"<>\\^`{|}".indexOf(c) < 0) s.append((char)c);
      else s.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
    }
    return s.toString();
  }
}
