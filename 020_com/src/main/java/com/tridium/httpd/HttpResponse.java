package com.tridium.httpd;

import com.tridium.net.ChunkedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.baja.net.Http;
import javax.baja.nre.util.TextUtil;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * HttpResponse is the implementation of the Servlet API
 * HttpServletResponse interface.
 *
 */
public class HttpResponse
  implements HttpServletResponse
{
  /**
   * Finishes the response by pushing buffered data through the writer, servlet stream, gzip and
   * chunk layers in that order, so each layer sees everything written above it. Any failure only
   * marks the connection for closing and is not rethrown. Returns the byte count seen by the
   * servlet stream, or 0 if no stream was ever opened.
   */
  int commit()
    throws IOException
  {
    try
    {
      // flush all data up the chain for 
      // any un-committed data
      if (writer != null) writer.flush();
      if (servletOut != null)
      {
        // A body that is neither chunked nor committed can still get an exact content-length here,
        // because headers have not gone out yet. That keeps shouldClose() from forcing the
        // connection closed.
        if ((chunkOut == null) && 
          !servletOut.isCommitted() && 
          (header.get("content-length") == null))
          setContentLength(servletOut.getBytesWritten());
        
        servletOut.flush();
      }
      if (gzipOut != null)
      {
        // finish() writes the gzip trailer before close() ends the chunked stream beneath it.
        // Closing chunkOut directly in this branch would drop that trailer.
        gzipOut.finish();
        gzipOut.close();
      }
      else if (chunkOut != null)
      {
        chunkOut.close();
      }
      // A response without a body (HEAD, or a status alone) still sends its header.
      if (!written) write(out);
      // The raw connection stream is flushed last, after every wrapping stream has emptied into
      // it.
      out.flush();
    }
    catch (Exception e)
    {
      shouldClose = true;
    }
    
    if (servletOut != null) return servletOut.getBytesWritten();
    else                      return 0;
  }

  /**
   * Reset for next response on this connection.
   */
  public void reset()
  {
    // Only a response whose header has been written is reset. An unwritten one keeps its pending
    // headers and status.
    if (written)
    {
      written = false;
      
      if (servletOut != null)
      {
        // Flush errors are ignored because the stream is discarded anyway. chunkOut, gzipOut and
        // writer are discarded along with it.
        try { servletOut.flush(); } catch (Exception e) {}
        servletOut = null;
      }
      chunkOut = null;
      gzipOut = null;
      writer = null;

      header = new HttpResponseHeader();
      lengthSet = false;
      charSet = false;
      setContentType(httpd.getDefaultContentType());
      statusCode = 200;
      statusMsg = null;
    }
  }


  //////////////////////////////////////////////////////////////
  // Misc API
  //////////////////////////////////////////////////////////////

  boolean shouldClose()
  {
    if (shouldClose) return true;
    // A 100 Continue is interim, so the connection must stay open for the final response.
    if (getStatus() == 100) 
      return false;
    if (header.contains("upgrade", "websocket"))
      return false;
    
    boolean result = false;
    // Without a set length or chunked encoding, the client can only find the end of the body by
    // the connection closing. So in that case the connection always closes.
    if (lengthSet || header.contains("transfer-encoding", "chunked"))
    {
      if (header.contains("Connection", "close"))
        result = true;
    }
    else
    {
      result = true;
    }
    return result;
  }

  //////////////////////////////////////////////////////////////
  // Localization
  //////////////////////////////////////////////////////////////

  public String getCharacterEncoding() 
  {
    String contentType = header.get("content-type");
    if (contentType == null) return "UTF-8";
    int semi = contentType.indexOf(";");
    if (semi == -1) return "UTF-8";
    int charsetIndex = contentType.indexOf("charset=", semi);
    if (charsetIndex == -1) return "UTF-8";
    // Quotes become spaces and are trimmed, so charset="utf-8" yields utf-8. Everything after
    // charset= is kept, including any later parameters.
    return contentType.substring(charsetIndex + 8).replace('"', ' ').trim();
  }

  public void setCharacterEncoding(String charEncoding) 
  {
    if (written) throw new IllegalStateException("Already written.");

    // mark the charset as explicitly set
    charSet = true;
    // Requires a content-type to exist already, since getContentTypeOnly() dereferences it. The
    // constructor sets a default.
    header.set("content-type", getContentTypeOnly() + "; charset=" + charEncoding);
  }

  public Locale getLocale() 
  {
    return locale;
  }

  public void setLocale(Locale locale) 
  {
    if (written) throw new IllegalStateException("Already written.");
    this.locale = locale;
 
    // map locale to HTTP content-language
    String lang = locale.getLanguage();
    if (lang != null && lang.length() > 0)
    {
      String country = locale.getCountry();
      if (country != null && country.length() > 0)
        lang = lang + '-' + country;
    }
    // For example, Locale.US gives "en-US". A locale with no language sets an empty
    // content-language.
    header.set("content-language", lang);

    // if we haven't set a charset for content type
    // yet, keep the current one; a language tag is not a charset
    if (!charSet) 
      setCharacterEncoding(getCharacterEncoding());
  }

  //////////////////////////////////////////////////////////////
  // Servlet I/O
  //////////////////////////////////////////////////////////////

  public ServletOutputStream getOutputStream() throws IOException
  {
    // The stream layout is fixed on first call from the headers present at that moment. Headers
    // set afterwards do not change it.
    if (servletOut == null)
    {
      boolean useChunked = false;
      String transferEncoding = header.get("transfer-encoding");
      if (transferEncoding != null && transferEncoding.equals("chunked"))
        useChunked = true;

      boolean useGzip = false;
      String contentEncoding = header.get("content-encoding");
      if (contentEncoding != null && contentEncoding.equals("gzip"))
        useGzip = true;
      
      // gzip always goes out with chunked transfer-encoding
      if (useGzip && !useChunked)
      {
        useChunked = true;
        header.set("transfer-encoding", "chunked");
      }

      if (useChunked)
      {
        // if gzipping, create the chunk buffer
        // so we can determine the chunk size; the
        // servlet output uses the chunk buffer size
        // to determine its buffer size
        chunkOut = new ChunkedOutputStream(out, 2048);
        if (useGzip)
        {
          gzipOut = new GZIPOutputStream(chunkOut);
          servletOut = new NServletOutputStream(this, out, gzipOut, 
            chunkOut.getChunkSize());
        }
        else
          servletOut = new NServletOutputStream(this, out, chunkOut);
      }
      else
      {
        // see if we have a content length
        int length = header.getInt("content-length", -1);
        
        // servlet output buffered with the configured buffer size
        servletOut = new NServletOutputStream(this, out, length, bufSize);
      }
    }
    return servletOut;
  }

  public PrintWriter getWriter() throws IOException
  {
    if (writer == null)
    {
      // create the PrintWriter with the appropriate
      // character encoding
      String charEnc = getCharacterEncoding();
      
      // map canonical charset names to JDK aliases
      if (charEnc != null)
      {
        // Maps standard charset names to the older JDK alias names that OutputStreamWriter
        // accepts. Other names pass through unchanged.
        if (charEnc.equalsIgnoreCase("UTF-8"))
          charEnc = "UTF8";
        else if (charEnc.equalsIgnoreCase("US-ASCII"))
          charEnc = "ASCII";
        else if (charEnc.equalsIgnoreCase("ISO-8859-1"))
          charEnc = "ISO8859_1";
        else if (charEnc.equalsIgnoreCase("UTF-16BE"))
          charEnc = "UnicodeBigUnmarked";
        else if (charEnc.equalsIgnoreCase("UTF-16LE"))
          charEnc = "UnicodeLittleUnmarked";
      }
      // Writer and stream share one servletOut, so bytes from both land in the same buffer.
      writer = new PrintWriter(new OutputStreamWriter(
        getOutputStream(), charEnc));
    }
    return writer;
  }

  public void setContentLength(int length) 
  {
    if (written) throw new IllegalStateException("Already written.");
    // A negative length is still stored as a header, but it does not count as a set length for
    // keep-alive purposes.
    if (length >= 0) lengthSet = true;
    header.setInt("content-length", length);
  }

  //////////////////////////////////////////////////////////////
  // Servlet headers
  //////////////////////////////////////////////////////////////

  public String getContentType()
  { 
    return header.get("content-type"); 
  }

  public String getContentTypeOnly()
  { 
    String contentType = header.get("content-type");
    
    // Throws if no content-type is set. A value starting with ';' is returned whole, since semi
    // must be greater than 0.
    int semi = contentType.indexOf(";");
    if (semi > 0) 
      return contentType.substring(0, semi).trim();
    
    return contentType;
  }

  public void setContentType(String contentType) 
  {
    if (written) throw new IllegalStateException("Already written.");
    // The match must be past index 0, so "charset=..." alone is treated as having no charset. For
    // example, "text/plain" becomes "text/plain; charset=UTF-8", or whatever charset was current.
    if (TextUtil.toLowerCase(contentType).indexOf("charset=") > 0)
    {
      header.set("content-type", contentType);
      charSet = true;
    }
    else
    {
      header.set("content-type", contentType + 
        "; charset=" + getCharacterEncoding());
    }
  }

  //////////////////////////////////////////////////////////////
  // Buffer Management
  //////////////////////////////////////////////////////////////

  public int getBufferSize() 
  { 
    return servletOut == null ? bufSize : servletOut.getBufferSize(); 
  }

  public void setBufferSize(int size)
  { 
    if (servletOut != null) servletOut.setBufferSize(size);
    // The stored size also applies to a stream created later by getOutputStream().
    bufSize = size; 
  }

  public void flushBuffer() throws IOException
  {
    if (servletOut != null) servletOut.flush();
  }

  public void resetBuffer()
  {
    if (servletOut != null) servletOut.resetBuffer();
  }

  public boolean isCommitted() 
  { 
    return servletOut == null ? false : servletOut.isCommitted(); 
  }

  //////////////////////////////////////////////////////////////
  // Headers
  //////////////////////////////////////////////////////////////
  
  public void addCookie(Cookie cookie) 
  { 
    if (written) throw new IllegalStateException("Already written.");
    
    // always mark cookies secure when the communication
    // is done over https
    if (request.getScheme().equalsIgnoreCase("https"))
    {
      cookie.setSecure(true);
    }
      
    header.addCookie(cookie); 
  }

  public boolean containsHeader(String name) 
  { 
    boolean result = false;
    if (header.get(name) != null) 
      result = true;
    
    return result;
  }

  public String encodeRedirectURL(String url)    
  { 
    // encoding not supported
    return url; 
  }

  public String encodeRedirectUrl(String url)    
  { 
    return encodeRedirectURL(url); 
  }

  public String encodeURL(String url)            
  { 
    // encoding not supported
    return url; 
  }

  private final String ensureAbsolute(String url)
  {
    // check to see if we have a scheme,
    // if so assume this is an absolute URI
    int colon = url.indexOf(':');
    int slash = url.indexOf('/');
    // Treated as absolute only when "/" directly follows the first colon, as in "http:/..".
    // Otherwise the url is appended as-is, so it should begin with "/".
    if (colon > 0 && colon == (slash - 1))
      return url;
      
    // need to insert the server name and port
    String scheme = request.getScheme();
    int port = request.getServerPort();
    StringBuffer buf = new StringBuffer();
    buf.append(scheme);
    buf.append("://");
    buf.append(request.getServerName());
    if (scheme.equals("http") && port != 80 ||
        scheme.equals("https") && port != 443)
    {
      buf.append(':').append(port);
    }
    buf.append(url);
    return buf.toString();
  }

  public String encodeUrl(String url)            
  { 
    return encodeURL(url); 
  }

  public void sendError(int status) throws IOException
  { 
    sendError(status, null); 
  }

  public void sendError(int status, String msg) throws IOException
  {
    if (written) throw new IllegalStateException();

    // If we have one of the HTTP status codes that 
    // say we cant have an entity attached, then set
    // the content size to zero.
    boolean noEntity = false;
    // 1xx, 204 and 304 responses carry no body, so the content-length is forced to 0 and no page
    // is built.
    if (status/100 == 1 || status == 204 || 
        status == 304)
    {
      setContentLength(0);
      noEntity = true;
    }
    
    setStatus(status);

    if (msg == null) 
      msg = "The above error occurred while processing your request.";
    
    // Build an HTML error page as the entity.
    byte[] data = null;
    
    if (!noEntity)
    {
      ByteArrayOutputStream outStr = new ByteArrayOutputStream(256);
      PrintWriter w = new PrintWriter(outStr);
      HttpdUtils.writeHttpErrorPage(w, status, msg);
      w.flush();
      setContentType("text/html");
      // The page bytes come from a PrintWriter using the platform default encoding, while the
      // header declares the response's current charset.
      data = outStr.toByteArray();
      w.close();
      // The exact length is set before the header is written, so the connection can stay open.
      setContentLength(data.length);
    }

    // Write the response header.
    write(out);
    if (!noEntity)
    {
      ServletOutputStream o = getOutputStream();
      o.write(data);
      o.flush();
    }
  }

  public void sendRedirect(String url) throws IOException
  {
    // the Location header gets a fully qualified URI
    setHeader("Location", ensureAbsolute(url));
    // Reuses sendError's header and body writing with status 302. The Location header must be set
    // first, because sendError writes headers.
    sendError(302);
  }

  public void setHeader(String name, String val) 
  { 
    if (written) throw new IllegalStateException("Already written.");
    header.set(name, val);
  }

  public void setIntHeader(String name, int val) 
  { 
    if (written) throw new IllegalStateException("Already written.");
    header.setInt(name, val);
  }

  public void setDateHeader(String name, long date) 
  { 
    if (written) throw new IllegalStateException("Already written.");
    header.setDate(name, date);
  }

  public int getStatus() { return statusCode; }
  public String getHeader(String name) { return header.get(name); }
  public java.util.Collection<String> getHeaders(String name) { String v = header.get(name); return v == null ? java.util.Collections.<String>emptyList() : java.util.Collections.singletonList(v); }
  public java.util.Collection<String> getHeaderNames() { return java.util.Collections.list(header.getFieldNames()); }
  public void setStatus(int code)
  { 
    if (written) throw new IllegalStateException("Already written.");
    setStatus(code, null);
  }
  public void setStatus(int code, String msg)
  {
    if (written) throw new IllegalStateException("Already written.");
    statusCode = code;
    statusMsg = msg != null ? msg : Http.getReasonPhrase(code);
  }

  /**
   * Unlike setHeader, the add* methods skip the written check and replace any existing value
   * instead of adding another.
   */
  public void addIntHeader(String name, int val)   
  { 
    header.setInt(name, val); 
  }

  public void addHeader(String name, String val)      
  { 
    header.set(name, val); 
  }

  public void addDateHeader(String name, long date) 
  { 
    header.setDate(name, date); 
  }

  //////////////////////////////////////////////////////////////
  // Write HTTP Response
  //////////////////////////////////////////////////////////////
  
  /**
   * Write the response header to the output stream.
   */
  public void write(OutputStream out) throws IOException
  {
    // The header is emitted at most once per response until reset().
    if (written) return;
    
    if (statusMsg == null) 
      statusMsg = Http.getReasonPhrase(statusCode);
    
    PrintWriter w = new PrintWriter(out, false);
    StringBuffer msg = null;
    boolean log = Httpd.requestLog.isLoggable(0);
    if (log) msg = new StringBuffer(256);

    w.print("HTTP/1.1"); 
    w.print(' ');
    w.print(statusCode);
    w.print(' ');
    w.print(statusMsg);
    w.print("\r\n");

    if (log)
    {
      msg.append("HTTP/1.1"); 
      msg.append(' ');
      msg.append(statusCode);
      msg.append(' ');
      msg.append(statusMsg);
      msg.append("\r\n");
    }

    // if the connection is to be closed, set the
    // "Connection: close" header
    if (shouldClose()) 
      header.set("Connection", "close");

    header.write(w, msg);
    // Server-wide standard headers follow the per-response ones. There is no de-duplication
    // between them.
    httpd.getStdResponse().write(w, msg);
    w.print("\r\n");
    
    if (log)
    {
      msg.append("\r\n");
      Httpd.requestLog.trace(Thread.currentThread().getName() + ": RESP\n  " + msg.toString());
    }
    // Set before the flush, so a failing flush still counts as written.
    written = true;
    w.flush();
  }

  //////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////
  
  private final void initDefaults() 
  {
    written   = false;
    lengthSet = false;
    shouldClose = false;
    // 0x4000 is 16384 bytes.
    bufSize = 0x4000;
    charSet = false;
  }

  public HttpResponse(Httpd httpd, OutputStream out)
  {
    initDefaults();
    this.httpd = httpd;
    this.out = out;
    header = new HttpResponseHeader();
    // Runs before statusCode is set. setContentType() fills in a charset from
    // getCharacterEncoding() if none is given.
    setContentType(httpd.getDefaultContentType());
    statusCode      = 200;
  }


  //////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////
  
  private Httpd httpd;
  private OutputStream out;
  private NServletOutputStream servletOut;

  private ChunkedOutputStream chunkOut;
  private GZIPOutputStream gzipOut;
  private PrintWriter writer;

  private int statusCode;                 //response status
  private String statusMsg;
  
  private HttpResponseHeader header;      //response header
  
  private boolean written;                //was response written yet
  private boolean lengthSet;              //set content-length header called
  private boolean shouldClose;            //close connection on completion
  private int bufSize;                    //servlet output buffer size
  
  /**
   * This is assigned externally and is required by addCookie and ensureAbsolute.
   */
  public HttpRequest request;
  private boolean charSet;
  private Locale locale;
}
