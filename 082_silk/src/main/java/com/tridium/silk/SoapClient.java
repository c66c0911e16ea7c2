package com.tridium.silk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import javax.baja.nre.util.Base64;

/**
* SoapClient is used to make a SOAP request to a remote target.
* In general use, create a SoapClient instance, made a SoapEnvelope,
* and then call send() which returns a SOAP response.
*/
public class SoapClient
{

  /**
   * The HTTP status is only consulted when the body fails to parse, so a non-2xx reply carrying a
   * valid SOAP body is still parsed, and a fault in it is thrown as a Fault.
   */
  public SoapEnvelope send(SoapEnvelope request) throws Exception, Fault
  {
    // open the url
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();

    // configure connection
    conn.setDoInput(true);
    conn.setDoOutput(true);
    conn.setUseCaches(false);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", request.getContentType());
    if (action != null)
      conn.setRequestProperty("SOAPAction", action);
    if (authorization != null)
      conn.setRequestProperty("Authorization", "Basic " + authorization);

    // write request
    OutputStream req = conn.getOutputStream();
    request.write(req);
    req.flush();

    // next get the response
    InputStream res;
    try { res = conn.getInputStream(); }
    catch(IOException ioe)
    {
      res = conn.getErrorStream();
      if (res == null) throw ioe;
    }
    SoapEnvelope response = null;
    try
    {
      // Either SOAP 1.1 or 1.2 is accepted here regardless of which version the request used.
      response = SoapContext.parse(res);
    }
    catch(Exception e)
    {
      // if response code was successful, just throw this exception
      if (conn.getResponseCode()/100 == 2) throw e;

      // otherwise assume there is some underlining IO error
      throw new IOException(conn.getResponseMessage());
    }

    // close input & output streams
    try { res.close(); req.close(); } catch(Exception e) {}

    // check for fault
    if (response.isFault())
      throw new Fault(response.asFault());

    // if we get response with no exception then return it
    return response;
  }

  /**
   * Null leaves the SOAPAction header off the request.
   */
  public void setAction(String uri)
  {
    action = uri;
  }

  public void setAuthorization(String user, String pass)
  {
    // A null user clears the credentials; a null password is sent as empty, so "bob" gives the
    // Base64 of "bob:".
    if (user == null)
    {
      authorization = null;
      return;
    }
    authorization = user + ':' + (pass == null ? "" : pass);
    // Encodes with the platform default charset, so non-ASCII credentials depend on the JVM
    // settings.
    authorization = Base64.encode(authorization.getBytes());
  }

// debug - raw TCP exchange dumped to stdout
  void debug(SoapEnvelope envelope) throws Exception, Fault
  {
    String host = url.getHost();
    // Always connects to port 80 in plain text, ignoring the port and scheme in the URL.
    Socket socket = new Socket(host, 80);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    envelope.write(body);
    // The body is serialized once up front so Content-Length can be written before the headers
    // end.
    byte[] bytes = body.toByteArray();

    OutputStream out = socket.getOutputStream();
    out.write("POST ".getBytes());          out.write(url.getFile().getBytes());  out.write(" HTTP/1.1\r\n".getBytes());
    out.write("Host: ".getBytes());         out.write(url.getHost().getBytes());  out.write("\r\n".getBytes());
    out.write(("Content-Type: " + envelope.getContentType() + "\r\n").getBytes());
    out.write(("Content-Length: " + bytes.length + "\r\n").getBytes());
    if (action != null) { out.write("SOAPAction: ".getBytes()); out.write(action.getBytes());  out.write("\r\n".getBytes()); }
    if (authorization != null) { out.write(("Authorization: Basic " + authorization + "\r\n").getBytes()); }
    out.write("\r\n".getBytes());
    // The envelope is written a second time; it must serialize to the same bytes or Content-Length
    // will be off.
    envelope.write(out);
    out.flush();

    InputStream in = socket.getInputStream();
    int n = in.read();
    // Reads until the server closes the connection, so a keep-alive reply blocks here.
    while (n >= 0) { System.out.print((char)n); n = in.read(); }

    out.close();
    in.close();
  }

  public SoapClient(URL url)
  {
    initialize();
    this.url = url;
  }

  private final void initialize()
  {
    action        = null;
    authorization = null;
  }

  URL url;
  String action;
  String authorization;
}
