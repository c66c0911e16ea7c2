/*
 * Relays HTTP requests from a client socket to one backend host and port parsed from an authority
 * string, copying the request and the backend's reply byte by byte while rewriting some header
 * fields. tunnel() can first authenticate the request through the local servlet lookup, working on
 * a buffered, marked copy of the input that it then rewinds, and then dispatches by method to
 * doGet, doHead or doPost. Each of those takes a backend Connection from a ConnectionPool keyed by
 * the client socket. It forwards the request line, passes the header fields through streamHeader
 * and the body through streamContent, then reads the status line, header fields and body back to
 * the client. The backend connection goes back to the pool for the next request on the same client
 * socket unless either side sent Connection: close or the client does not speak HTTP/1.1.
 */
package com.tridium.web;

import com.tridium.httpd.BIHttpTunnel;
import com.tridium.httpd.HttpRequest;
import com.tridium.httpd.HttpResponse;
import com.tridium.httpd.Httpd;
import com.tridium.httpd.HttpdUtils;
import com.tridium.httpd.NServletContext;
import com.tridium.httpd.RequestInfo;
import com.tridium.httpd.RequestLine;
import com.tridium.net.ChunkedInputStream;
import com.tridium.net.ChunkedOutputStream;
import com.tridium.net.HttpHeader;
import com.tridium.net.HttpRequestHeader;
import com.tridium.net.HttpUtil;
import com.tridium.sys.NreLib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import javax.baja.io.ByteBuffer;
import javax.baja.log.Log;
import javax.baja.naming.BIpHost;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Each instance forwards to one backend fixed at construction and keeps its own pool, so backend
 * connections are never shared between tunnel instances.
 */
public class BHttpTunnel     
  extends BObject
  implements BIHttpTunnel
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

   BHttpTunnel(boolean authenticateProxy, String authority)
   {
      // Sets defaults first; the assignments below then overwrite authenticateProxy and pool.
      initFields();

      this.authenticateProxy = authenticateProxy;
      this.authority = authority;

      // Host and port are resolved once from the authority and used by every Connection.open(); 80
      // is passed to parsePort as its default argument.
      host = new BIpHost(parseHost(authority));
      port = parsePort(authority, 80);
      
      // One pool per tunnel; it maps each client socket to the backend connection that served its
      // previous request.
      pool = new ConnectionPool();      
   }

   public Type getType() { return TYPE; }

   static String parseHost(String authority)
   {
      return HttpUtil.parseHost(authority);
   }

   static int parsePort(String authority, int port)
   {
      return HttpUtil.parsePort(authority, port);
   }

////////////////////////////////////////////////////////////////
// Tunnel
////////////////////////////////////////////////////////////////

  /**
   * Tunnel the HTTP request.
   */
   public boolean tunnel(RequestLine requestLine, 
                         RequestInfo requestInfo,
                         Socket socket, 
                         InputStream in, 
                         OutputStream out)
      throws IOException
   {
      // Holds the stream the method handlers read from: either the raw client stream, or, when
      // authentication runs, a marked buffered wrapper whose bytes can be replayed after the
      // servlet has read them.
      InputStream inToUse = null;

      // Authentication runs only when the tunnel was built with authenticateProxy and the URI is
      // not one of the exempt web-start paths; otherwise the request is forwarded untouched.
      if (authenticateProxy && !isUnauthenticatedReqeust(requestLine))   
      {
         inToUse = new MyBufferedInputStream(in);
         int avail = in.available();
         // The mark limit must cover every byte read before reset(), or BufferedInputStream drops
         // the mark and reset() throws. It starts at 2048 bytes or at what is already available
         // plus 256, whichever is larger; with 3000 bytes available the limit is 3256.
         int max = Math.max( 2048, avail + 256 );
         
         inToUse.mark( max );

         HttpRequestHeader header = new HttpRequestHeader();
         // Parses the header fields only to learn the body length; the stream is rewound right
         // after, so HttpRequest reads these bytes again.
         header.read(inToUse);
         int contentLength = header.getInt( "content-length", 0);
         // Widens the limit so the header and the whole body still fit when the servlet reads
         // them. The wrapper is fresh and marked at position 0, so getCurrentPosition() counts the
         // header bytes consumed. Example: 400 header bytes and a Content-Length of 1000 give at
         // least 1656.
         max = Math.max( max + in.available(), 
                         ((MyBufferedInputStream)inToUse).getCurrentPosition() +
                         contentLength + 256 );
         // Rewinds to the first header byte and marks again, since a new mark() call is what
         // applies the wider limit.
         inToUse.reset();
         inToUse.mark( max );
         
         // The original URI is restored after authentication so the backend receives the path the
         // client sent.
         String save = requestLine.getUri();
         String auth;
         
         if( stationAuthority != null )
            auth = stationAuthority;
         else
            auth = authority;
                  
         // Authentication sees the tunnel path: with auth "h:81" and URI "/x", the servlet lookup
         // uses "/tunnel/h:81/x".
         requestLine.setUri( "/tunnel/" + auth + save );
            
         Httpd httpd = requestInfo.httpd;
         // Error replies during authentication go through this response on the client's output
         // stream; the request below is linked to it so servlet code can answer the client
         // directly.
         HttpResponse response = new HttpResponse(httpd, out);

         HttpRequest request = null;

         try
         {
            // HttpRequest parses the header fields from the rewound buffered stream; if that fails
            // the client gets a 500 and false is returned without contacting the backend.
            request = new HttpRequest( httpd, requestInfo, requestLine, 
                                       inToUse, out );
         }
         catch( Exception e )
         {
            log.error("Could not create HttpRequest for proxy authentication.", e);
            response.sendError(500);
            return false;
         }

         request.response = response;
         response.request = request;

         NServletContext servletContext = null;
         NServletContext.ServletInfo servletInfo = null;
   
         boolean platform = false;
         
         String agent;
         
         // A user-agent containing the marker string identifies a platform tunnel client, which
         // this authenticated path refuses.
         if ( ( agent = request.getHeader( "user-agent" ) ) != null )
         {
            if ( agent.indexOf( "Niagara/" ) != -1 )
               platform = true;
         }

         if ( platform )
         {
            HttpResponse response2 = new HttpResponse(httpd, out);
            // The local address goes into the message sent to the client; the client address
            // appears only in the log.
            String serverIP = NreLib.getLocalHost().getHostAddress();
            String clientIP = socket.getInetAddress().getHostAddress();
            
            log.error( "Proxy authentication not supported for platform tunneling, " +
                       "can not handle request from " + clientIP + "." );
                  
            String msg = "Proxy authentication not supported for platform " +
                         "tunneling on host " + serverIP + ", " +
                         "can not handle tunnel request.";
                            
            int status = 500;

            // The refusal is a 500 carrying a Tunneled-Connection-Proxy-Response header set to
            // true.
            response2.setStatus(status, msg);
            response2.setHeader("Tunneled-Connection-Proxy-Response", "true");


            ByteArrayOutputStream byteStream = null;
            PrintWriter pw = null;

            // The error page is rendered into memory first because Content-Length must be known
            // before the response header is written.
            byteStream = new ByteArrayOutputStream(256);
            pw = new PrintWriter(byteStream);
            HttpdUtils.writeHttpErrorPage(pw, status, msg);
            pw.flush();
            
            byte [] buf = null;
            
            try
            {
               buf = byteStream.toByteArray();
            }
            finally
            {
               pw.close();
            }

            response2.setContentLength( buf.length );
            response2.setContentType("text/html");
            
            // Header first, then the page bytes, both straight onto the client stream; false is
            // returned and nothing is forwarded.
            response2.write( out );
            
            out.write(buf);
               
            out.flush();
            
            return false;
         }

         //
         // Now choose servlet to processing the request line.
         //
      
         try
         {
            // The servlet is chosen by the request's server name and the rewritten URI; no match
            // gives a 404, a lookup failure a 500, and neither case forwards anything.
            servletContext = httpd.getServletContext(request.getServerName());
            servletInfo = servletContext.getServletInfo(request);
            
            if (servletInfo == null)
            {
               log.error("Could not find servletInfo for proxy authentication.");
               response.sendError(404);
               return false;
            }
         }
         catch (Exception e)
         {
            log.error("Cannot get servlet context for proxy authentication.", e);
            response.sendError(500);
            return false;
         }
      
         try
         {
            WebProcess webProcess = null;
            
            // The servlet is cast to SysServlet; any other servlet type throws ClassCastException,
            // which the Throwable catch below turns into a logged false return.
            webProcess = new WebProcess((SysServlet)servletInfo.getServlet(),
                                        request, response);
                                       
            // a failure to resolve the uri is ignored here
            try
            {
               webProcess.toUri();   
            }
            catch (NullPointerException ex)
            {
            }

            webProcess.authenticate();
            
            // When challenge() returns true the tunnel stops here and returns false, so only
            // requests that pass authentication reach the backend.
            if ( webProcess.challenge() )
               return false;
         }
         catch ( Throwable th )
         {
            log.error("Error servicing request to authenticate proxy.", th);
            return false;
         }
         
         // Restores the original URI and rewinds to the first header byte, so the handler below
         // forwards the full header and body that the servlet already read.
         requestLine.setUri( save );
         inToUse.reset();
      }
      else
      {
         inToUse = in;
      }
      
      // Dispatches by method; DELETE shares doGet's path, forwarding any body by its
      // Content-Length or chunking. Each handler returns true only when it handed the backend
      // connection to putConnection.
      if (requestLine.getMethod().equals("POST"))
         return doPost( requestLine, socket, inToUse, out);
      else if (requestLine.getMethod().equals("GET"))
         return doGet( requestLine, socket, inToUse, out);
      else if (requestLine.getMethod().equals("HEAD"))
         return doHead( requestLine, socket, inToUse, out);
      else if (requestLine.getMethod().equals("DELETE"))
         return doGet( requestLine, socket, inToUse, out);

      // Any other method is answered locally with 501 and Connection: close, after the remaining
      // header fields are read from the client stream.
      HttpHeader h = new HttpHeader();
      h.read(in);
      
      PrintStream pout = new PrintStream(out);
      
      // The body bytes are built first so their length can go into Content-Length.
      byte []buffer    = ( "<html><body><h1>404: Not Found</h1>" +
                           "<br>The above error occurred while processing "+
                           "your request.</body></html>" ).getBytes();

      pout.print( "HTTP/1.1 501 Not Implemented" );
      pout.print( "\r\n" );
      pout.print( "Content-Length: " );
      pout.print( buffer.length );
      pout.print( "\r\n" );
      pout.print( "Content-Type: "+ "text/html" );
      pout.print( "\r\n" );
      pout.print( "Connection: close" );
      pout.print( "\r\n\r\n" );
      pout.flush();
      
      out.write(buffer);
      out.flush();
      return false;
   }

//////////////////////////////////////////////////////////////////////////
// GET Request
//////////////////////////////////////////////////////////////////////////

   private final boolean doGet( RequestLine line,
                                Socket socket, 
                                InputStream in, 
                                OutputStream out )
      throws IOException
   {
      boolean close = !line.getVersion().equals("HTTP/1.1");    // close connection to client unless it speaks HTTP/1.1

      // The pool hands back the connection this client socket used before if it is still open, or
      // else a new one; null means no backend connection could be opened, and false is returned.
      Connection connection = pool.getConnection(socket);
      
      if (connection == null)
         return false;
         
      try
      {         
         // One MessageInfo is reused for request and response. reset() before each header parse
         // clears the flags and sets the length assumed when no Content-Length field appears: 0
         // for the request, -1 for the response.
         MessageInfo messageInfo = new MessageInfo(0);
         // ReadBuffer wraps the client stream for the retry loops below, which call reread() after
         // a failure and clear() after a successful pass.
         ReadBuffer readBuffer = new ReadBuffer(in);
         // Each failure decrements the count before testing it, so 15 failed attempts in a row
         // rethrow; the outer catch of this method catches and logs the rethrow.
         int retries = 15;
         
         while (true)
         {
            try
            {
               // Empties the header buffer so bytes from a failed attempt are not sent twice.
               connection.serverRequestBuffer.reset();

               // The request line goes straight to the backend through requestWriter, which wraps
               // serverRequestStream without autoflush, so flush() pushes it out before the
               // buffered header fields follow.
               line.write(connection.requestWriter);
               connection.requestWriter.print("\r\n");
               connection.requestWriter.flush();

               messageInfo.reset( 0 );
               // Header fields are collected in serverRequestBuffer with the tunnel field
               // appended, then written in one piece after the request line.
               streamHeader(readBuffer, connection.serverRequestBuffer, messageInfo, true);
               connection.serverRequestBuffer.writeTo(connection.serverRequestStream);
               connection.serverRequestStream.flush();
               
               readBuffer.clear();
               break;
            }
            catch (IOException i)
            {
               log.warning("Failed to properly stream client request in tunnel, retries left: " + retries);
               // Only header failures reopen the backend socket; reopen() replaces the streams and
               // buffers, so the next attempt starts the request over on a new connection.
               connection.reopen();
               readBuffer.reread();
               retries--;

               if (retries <= 0)
               {
                  log.error("Failed to stream client request in tunnel after " + retries + " attempts");
                  throw i;
               }
            }
         }
         close = close || messageInfo.closeHeader;
         
         retries = 15;
         while (true)
         {
            try
            {
               // Forwards the request body: chunked if the header said so, otherwise exactly
               // Content-Length bytes; with no length field the reset(0) default sends none.
               streamContent(messageInfo, messageInfo.contentLength, readBuffer, 
                             connection.serverRequestStream);
               connection.serverRequestStream.flush();

               readBuffer.clear();
               break;
            }
            catch (IOException i)
            {
               log.warning("Failed to properly stream client request in tunnel, retries left: " + retries);
               // Body retries keep the same backend connection; only the client side is rewound.
               readBuffer.reread();
               retries--;

               if (retries <= 0)
               {
                  log.error("Failed to stream client request in tunnel after " + retries + " attempts");
                  throw i;
               }
            }
         }

         try
         {
            // Response side: the status line and header fields, with the proxy identifier field
            // added, are gathered in clientResponseBuffer and sent to the client in one write
            // before the body.
            connection.clientResponseBuffer.reset();
            streamStatusLine(connection.serverResponseStream, connection.clientResponseBuffer);
            // -1 means a response without Content-Length or chunking is copied until the backend
            // closes its stream.
            messageInfo.reset( -1 );
            streamHeader(connection.serverResponseStream, connection.clientResponseBuffer, messageInfo, false);
            connection.clientResponseBuffer.writeTo(out);
            streamContent(messageInfo, messageInfo.contentLength, connection.serverResponseStream, out);
            out.flush();
         }
         catch (IOException i) 
         { 
            // Response failures are only logged; the close decision below still runs, using
            // whatever Connection field the partial header parse saw.
            printSocketError(i); 
         };

         close = close || messageInfo.closeHeader;
      }
      catch ( Exception e )
      {
         log.error( "Error when streaming GET request/response in Tunnel", e );
      }     
      
      // Closing here ends the backend connection and returns false; otherwise the connection is
      // stored under this client socket for its next request.
      if (close)
      {
         connection.close();
         connection = null;
         return false;
      }
      else
         pool.putConnection(socket, connection);

      return true;
   }

//////////////////////////////////////////////////////////////////////////
// HEAD Request
//////////////////////////////////////////////////////////////////////////

   private final boolean doHead( RequestLine line, 
                                 Socket socket, 
                                 InputStream in,
                                 OutputStream out ) 
      throws IOException
   {
      boolean close = !line.getVersion().equals("HTTP/1.1");    // close connection to client unless it speaks HTTP/1.1     

      // The request forwarding below mirrors doGet step for step, including both 15-attempt retry
      // loops.
      Connection connection = pool.getConnection(socket);
      if (connection == null)
         return false;

      try
      {         
         MessageInfo messageInfo = new MessageInfo(0);
         ReadBuffer readBuffer = new ReadBuffer(in);
         int retries = 15;
         
         while (true)
         {
            try
            {
               connection.serverRequestBuffer.reset();

               line.write(connection.requestWriter);
               connection.requestWriter.print("\r\n");
               connection.requestWriter.flush();

               messageInfo.reset( 0 );
               streamHeader(readBuffer, connection.serverRequestBuffer, messageInfo, true);
               connection.serverRequestBuffer.writeTo(connection.serverRequestStream);
               connection.serverRequestStream.flush();
               
               readBuffer.clear();
               break;
            }
            catch (IOException i)
            {
               log.warning("Failed to properly stream client request in tunnel, retries left: " +
                           retries);
               connection.reopen();
               readBuffer.reread();
               retries--;

               if (retries <= 0)
               {
                  log.error("Failed to stream client request in tunnel after " + retries + " attempts");
                  throw i;
               }
            }
         }
         close = close || messageInfo.closeHeader; 

         retries = 15;
         while (true)
         {
            try
            {
               streamContent(messageInfo, messageInfo.contentLength,
                             readBuffer, connection.serverRequestStream);
               connection.serverRequestStream.flush();

               readBuffer.clear();
               break;
            }
            catch (IOException i)
            {
               log.warning("Failed to properly stream client request in tunnel, " +
                           "retries left: " + retries);
               readBuffer.reread();
               retries--;

               if (retries <= 0)
               {
                  log.error("Failed to stream client request in tunnel after " + retries + " attempts");
                  throw i;
               }
            }
         }

         // Only the status line and header fields are relayed; a reply to HEAD has no body, so
         // streamContent is not called even when the backend sends a Content-Length.
         try
         {
            connection.clientResponseBuffer.reset();
            streamStatusLine(connection.serverResponseStream, connection.clientResponseBuffer);
            messageInfo.reset( -1 );
            streamHeader(connection.serverResponseStream, connection.clientResponseBuffer, messageInfo, false);
            connection.clientResponseBuffer.writeTo(out);
            out.flush();
         }
         catch (Exception e) {e.printStackTrace();}         
         
         // A failure in the response part is printed to standard error rather than the log, and
         // the close flag is still updated.
         close = close || messageInfo.closeHeader; 
      }
      catch ( Exception e )
      {
         log.error( "Error when streaming HEAD request/response in Tunnel", e );
      }           

      if (close)
      {
         connection.close();
         connection = null;
         return false;
      }
      else
         pool.putConnection(socket, connection);
      
      return true; 
   }

//////////////////////////////////////////////////////////////////////////
// POST Request
//////////////////////////////////////////////////////////////////////////

   private final boolean doPost( RequestLine line, 
                                 Socket socket, 
                                 InputStream in,
                                 OutputStream out ) 
      throws IOException
   {
      boolean close = !line.getVersion().equals("HTTP/1.1");    // close connection to client unless it speaks HTTP/1.1     
     
      Connection connection = pool.getConnection(socket);
      if (connection == null)
         return false;
         
      try
      {         
         MessageInfo messageInfo = new MessageInfo(0);
         ReadBuffer readBuffer = new ReadBuffer(in);
         // responseCode tracks the last status line read; contentLength keeps the request body
         // length while messageInfo is reused for the backend's interim reply.
         int responseCode = 200;
         int contentLength = -1;
         
         // step stays true unless the backend answered the expectation with something other than
         // 100; in that case the status line is already in clientResponseBuffer and must not be
         // read again.
         boolean step = true;         
         int retries = 15;
         
         while (true)
         {
            try
            {
               connection.serverRequestBuffer.reset();

               line.write(connection.requestWriter);
               connection.requestWriter.print("\r\n");
               connection.requestWriter.flush();

               messageInfo.reset( 0 );
               streamHeader(readBuffer, connection.serverRequestBuffer, messageInfo, true);
               connection.serverRequestBuffer.writeTo(connection.serverRequestStream);
               connection.serverRequestStream.flush();
               
               readBuffer.clear();
               break;
            }
            catch (IOException i)
            {
               log.warning("Failed to properly stream client request in tunnel, retries left: " +
                           retries);
               connection.reopen();
               readBuffer.reread();
               retries--;

               if (retries <= 0)
               {
                  log.error("Failed to stream client request in tunnel after " + retries + " attempts");
                  throw i;
               }
            }
         }
         close = close || messageInfo.closeHeader;
         retries = 15;

         // Without an Expect: 100-continue field the body goes straight to the backend; with one,
         // the backend's interim answer decides whether the body is sent at all.
         while (true)
         {
            try
            {
               // Stream client content/response to the server when not using 'Expect: 100-continue'
               if (!messageInfo.expectContinue)
               {
                  streamContent(messageInfo, messageInfo.contentLength, 
                                readBuffer, connection.serverRequestStream);
                  connection.serverRequestStream.flush();

                  readBuffer.clear();
               }
               else
               {// Stream the server 100-continue approval to the client
                  // Pushes the buffered header fields so the backend can answer the expectation
                  // before any body is sent.
                  connection.serverRequestStream.flush(); 
                  connection.clientResponseBuffer.reset();
                  responseCode = streamStatusLine(connection.serverResponseStream, 
                                                  connection.clientResponseBuffer);
                  
                  // A final status arrived instead of 100, so the client body is not forwarded and
                  // reading of the final response starts after the status line already buffered.
                  if (responseCode != 100)
                  {
                     step = false;                  
                  }
                  else
                  { // Stream the client content/response to the server if 100-continue ok
                     // Saved before reset(0) below overwrites messageInfo.contentLength with the
                     // interim reply's length.
                     contentLength = messageInfo.contentLength;

                     messageInfo.reset( 0 );
                     // The 100 reply's header fields, plus the proxy identifier, and any body it
                     // declares are relayed to the client before the request body is sent.
                     streamHeader(connection.serverResponseStream, 
                                  connection.clientResponseBuffer, messageInfo, false);
                     connection.clientResponseBuffer.writeTo(out);
                     streamContent(messageInfo, messageInfo.contentLength, 
                                   connection.serverResponseStream, out);
                     out.flush();

                     // Passing null makes streamContent ignore chunking and copy exactly the saved
                     // length.
                     streamContent(null, contentLength, readBuffer, connection.serverRequestStream);
                     connection.serverRequestStream.flush();
                     readBuffer.clear();
                  }
               }
               break;
            }
            catch (IOException i)
            {
               log.warning("Failed to properly stream client request in tunnel, " + "" +
                           "retries left: " + retries);
               readBuffer.reread();
               retries--;

               if (retries <= 0)
               {
                  log.error("Failed to stream client request in tunnel after " 
                            + retries + " attempts");
                  throw i;
               }
            }
         }

         try
         {
            // When step is false the status line is already buffered and responseCode is set to
            // 200, so the header parse gets -1 as its default length; otherwise a fresh status
            // line is read from the backend.
            responseCode = 200;
            
            if (step)
            {
               connection.clientResponseBuffer.reset();
               responseCode = streamStatusLine(connection.serverResponseStream, 
                                               connection.clientResponseBuffer);  
            }
                                            
            // A 100 reply defaults to an empty body; any other reply without a length is read
            // until the backend closes.
            messageInfo.reset( (responseCode == 100) ? 0 : -1 );
            streamHeader(connection.serverResponseStream, connection.clientResponseBuffer, messageInfo, false);
            connection.clientResponseBuffer.writeTo(out);
            streamContent(messageInfo, messageInfo.contentLength, connection.serverResponseStream, out);
            out.flush();

            // After an interim 100 has been relayed, the final status line, header fields and body
            // follow on the same connection and are relayed the same way.
            if (responseCode == 100)
            {
               connection.clientResponseBuffer.reset();
               responseCode = streamStatusLine(connection.serverResponseStream, 
                                               connection.clientResponseBuffer);

               messageInfo.reset( -1 );
               streamHeader(connection.serverResponseStream, connection.clientResponseBuffer, messageInfo, false);
               connection.clientResponseBuffer.writeTo(out);
               streamContent(messageInfo, messageInfo.contentLength, connection.serverResponseStream, out);
               out.flush();
               }
         }
         catch (IOException i) 
         {
            printSocketError(i); 
         };

         close = close || messageInfo.closeHeader; 
      }
      catch ( Exception e )
      {
         log.error( "Error when streaming POST request/response in Tunnel", e );
      }     
     
      if (close)
      {
         connection.close();
         connection = null;
         return false;
      }
      else
         pool.putConnection(socket, connection);

      return true; 
   }

//////////////////////////////////////////////////////////////////////////
// Message Parsing
//////////////////////////////////////////////////////////////////////////

   private final void streamHeader(InputStream in, 
                                   ByteBuffer out, 
                                   MessageInfo messageInfo, 
                                   boolean isClientRequest)
      throws IOException
   {
      // Field names and values are collected as raw bytes; each buffer doubles when full, so a
      // 40-byte name grows nameBuf from 32 to 64 bytes.
      byte[] nameBuf = new byte[32];
      int nameLen = 0;
      byte[] valueBuf = new byte[1024];
      int valueLen = 0;
      
      // Tunnel id taken from an incoming niagara-tunnel field, if any.
      String tunnelId = "";
      
      while(true)
      {
         StringBuffer name  = new StringBuffer();
         StringBuffer value = new StringBuffer();

         // parse field name
         int ch        = 0;
         nameLen       = 0;
         valueLen      = 0;
         
         ch = in.read();
         
         // A line starting with CR, or the end of input, ends the header; the LF after that CR is
         // consumed after the loop.
         if (ch == -1 || ch == '\r')
            break;
            
         // The name runs up to the colon; if input ends first, the partial name is still processed
         // below with an empty value.
         while( (ch != -1) && (ch != ':') )
         {
            name.append((char)ch);
            
            if (nameLen == nameBuf.length)
            {
               byte[] tmp = new byte[nameLen * 2];
               System.arraycopy(nameBuf, 0, tmp, 0, nameLen);
               nameBuf = tmp;
            }
   
            nameBuf[nameLen++] = (byte)ch;
            ch = in.read();
         }
            
         // skip space after ':'
         
         ch = in.read();
         
         // Only spaces are skipped after the colon; a tab stays part of the value.
         while( (ch != -1) && (ch == ' ') )
         {
            ch = in.read();
         }
         
         // parse field value

         while( (ch != -1) && (ch != '\r'))
         {
            // Value bytes run until CR; the next byte, expected to be LF, is read and dropped
            // after the loop without being checked.
            value.append((char)ch);
            
            if (valueLen == valueBuf.length)
            {
               byte[] tmp = new byte[valueLen * 2];
               System.arraycopy(valueBuf, 0, tmp, 0, valueLen);
               valueBuf = tmp;
            }
   
            valueBuf[valueLen++] = (byte)ch;
            ch = in.read();
         }
   
         // skip newline
   
         in.read();
         // Every field is copied through except the tunnel field, which is dropped here and
         // written again once, with a rewritten value, after the last field.
         boolean cacheField = true;

         // Names are compared without case, and when a field repeats the last occurrence sets
         // messageInfo. A Content-Length that is not a number throws NumberFormatException, which
         // is not an IOException and so is not caught by the handlers' retry loops.
         if (equalsIgnoreCase(nameBuf, nameLen, CONTENT_LENGTH))
            messageInfo.contentLength = parseInt(valueBuf, valueLen);
         else if (equalsIgnoreCase(nameBuf, nameLen, CONNECTION))
            messageInfo.closeHeader = equalsIgnoreCase(valueBuf, valueLen, CLOSE);
         else if (equalsIgnoreCase(nameBuf, nameLen, TRANSFER_ENCODING))
            messageInfo.chunked = equalsIgnoreCase(valueBuf, valueLen, CHUNKED);
         else if (equalsIgnoreCase(nameBuf, nameLen, EXPECT))
         {
            messageInfo.expectContinue = equalsIgnoreCase(valueBuf, valueLen, CONTINUE);
         }
         else if (equalsIgnoreCase(nameBuf, nameLen, NIAGARA_TUNNEL))
         {
            // The incoming tunnel value is kept as the prefix of the value this tunnel appends.
            tunnelId = parseString( valueBuf, valueLen );
            cacheField = false;
         }

         if( cacheField )
         {
            // write the field back into the output stream
            out.write(nameBuf, 0, nameLen);
            // Fields are rewritten as name, colon, one space and value, which normalizes the
            // spacing after the colon.
            out.write(':');
            out.write(' ');
            out.write(valueBuf, 0, valueLen);
            out.write('\r');
            out.write('\n');
         }
      }

      // skip extra new-line for no-field
      in.read();      

      // Requests gain a tunnel field whose value is the prefix, then "/tunnel/", then the
      // authority: an incoming "/a" with authority "h:81" becomes "/a/tunnel/h:81", and no
      // incoming field gives "/tunnel/h:81". Responses gain the proxy identifier field set to
      // true.
      if ( isClientRequest )
      {
         out.write( NIAGARA_TUNNEL );
         out.write(':');
         out.write(' ');
         
         String auth;
         
         if( stationAuthority != null )
            auth = stationAuthority;
         else
            auth = authority;
            
         out.write((tunnelId + "/tunnel/"+ auth ).getBytes());
         out.write('\r');
         out.write('\n');
      }
      else
      {
         out.write( NIAGARA_PROXY_IDENTIFIER );
         out.write(':');
         out.write(' ');
         out.write( "true".getBytes() );
         out.write('\r');
         out.write('\n');
      }

      // The blank line that ends the header is written last, after the added field.
      out.write('\r');
      out.write('\n');
   }

   /**
    * Copies a status line byte for byte from in to out and returns its three-digit code; EOF
    * before the closing LF throws EOFException, which the callers' IOException handlers receive.
    */
   private final int streamStatusLine(InputStream in, ByteBuffer out)
      throws IOException
   {
      int i      = 0;
      int ch     = -1;
      
      StringBuffer b = new StringBuffer(8);
      
      ch = in.read();

      while((ch != -1) && (ch != ' '))
      {
         b.append((char)ch);
         out.write(ch);

         ch = in.read();
      }

      if (ch == -1) 
          throw new EOFException("Unexpected EOF while streaming version");

      out.write(ch);

      // parse status-code - 3 chars
      int code = 0;

      // ch is reused as the digit weight 100, 10, 1: for "404" the sum is 400 + 0 + 4.
      for (i = 0, ch = 100; i<3; i++, ch/=10)
      {
         int number = in.read();

         if (number == -1)
            throw new EOFException("Unexpected EOF while streaming status code");
         out.write(number);
         code += (ch * (number - '0'));
      }

      // Check for the space between the status code and reason phrase
      ch = in.read();

      // Exactly one byte after the code is copied as the separator, then the reason phrase through
      // LF; CR is copied to out but left out of b.
      if (ch == -1) 
          throw new EOFException("Unexpected EOF while streaming status code");

      out.write(ch);

      b = new StringBuffer(8);

      ch = in.read();

      while((ch != -1) && (ch != '\n'))
      {
         if (ch != '\r')
            b.append((char)ch);

         out.write(ch);
         ch = in.read();
      }

      if( ch == -1 )
          throw new EOFException("Unexpected EOF while streaming reason phrase");
      out.write(ch);
      
      return code;
   }

   /**
    * Copies one message body from in to out in one of three modes chosen from messageInfo and
    * contentLength; a null messageInfo means not chunked. Nothing is copied when the body is not
    * chunked and contentLength is 0.
    */
   private final void streamContent(MessageInfo messageInfo, int contentLength,
                                  InputStream in, OutputStream out)
      throws IOException
   {
      boolean chunked = false;
      
      if (messageInfo != null)
         chunked = messageInfo.chunked;

      if( chunked || (contentLength != 0) )
      {
         byte[] buf = new byte[2048];
         int b = 0;
         int ptr = 0;

         if( chunked )
         {
            // Chunked bodies are decoded and re-encoded in pieces of up to 2048 bytes, so the
            // outgoing chunk boundaries can differ from the incoming ones.
            InputStream cin  = new ChunkedInputStream(in);
            OutputStream cout = new ChunkedOutputStream(out, buf.length);

            while( (b = cin.read( buf, 0, buf.length )) != -1 )
               cout.write( buf, 0, b );

            if (messageInfo != null)
            {
               // A Connection: close among the trailer headers also marks the message for closing.
               HttpHeader entityHeaders = ((ChunkedInputStream)cin).getEntityHeaders();
               if ((entityHeaders != null) && (entityHeaders.contains("Connection", "close")))
                  messageInfo.closeHeader = true;
            }
            
            cout.close();
         }
         else if( contentLength == -1 )
         {
            // read until closed
            while( (b = in.read( buf, 0, buf.length )) != -1 )
               out.write( buf, 0, b );
         }
         else
         {
             // Exact-length copy: 5000 bytes are read as 2048, 2048 and 904; a read returning 0 or
             // -1 before the count is reached throws.
             while( contentLength > 0)
             {
                b = in.read( buf, 0, Math.min( contentLength, buf.length ) );
                if( b <= 0 )
                    throw new IOException("Unexpected EOF while streaming content");

                out.write( buf, 0, b );
                contentLength -= b;
                ptr += b;
             }
         }
      }
   }
   
//////////////////////////////////////////////////////////////////////////
// Exception Handling
//////////////////////////////////////////////////////////////////////////   
   
   private final void printSocketError(Exception e)
   {
      // Picks a log message by the kind of socket exception. Broken-pipe and client-abort errors,
      // matched by exact message text ignoring case, are logged only when tracing is on; all
      // others are always logged.
      if (e instanceof SocketException)
      {
         SocketException s = (SocketException)e;
         
         if(s instanceof ConnectException)
         {
            log.error("Connection error when streaming content in HttpTunnel", (ConnectException)s);
         }
         else if(s instanceof BindException)
         {
            log.error("Bind error when streaming content in HttpTunnel", (BindException)s );
         }
         else if(s instanceof NoRouteToHostException)
         {
            log.error("Routing error when streaming content in HttpTunnel", (NoRouteToHostException)s );
         }
         else if( s.getMessage().equalsIgnoreCase("Broken Pipe") )
         {
            if (log.isTraceOn())
               log.error("Broken Pipe when streaming content in tunnel", s);
         }
         else if(s.getMessage().equalsIgnoreCase("Software caused connection abort: socket write error") ||
                 s.getMessage().equalsIgnoreCase("Connection reset by peer: socket write error"))
         {
            // log debug message only
            if (log.isTraceOn())
               log.error("Client closed connection during a tunnel request", s);
         }
         else
         {
            log.error("Socket error when streaming content in HttpTunnel", s);
         }
      }
      else
      {
         log.error("I/O error when streaming content in HttpTunnel", e);
      }
   }
         
   /**
    * Returns true for URIs exempt from proxy authentication: any path under /webstart/ and the
    * exact applet href path with a leading slash. A null URI is not exempt.
    */
   private final boolean isUnauthenticatedReqeust( RequestLine requestLine )
   {
      final String webStub = "/webstart/";
      
      String uri = requestLine.getUri();
      
      if ( uri != null )
      {
         if ( uri.startsWith( webStub ) )
            return true;
            
         if( ( "/" + WebStartServlet.getAppletHref() ).equals( uri ) )
            return true;
      }
      
      return false;
   }
   
   /**
    * Drops and closes the pooled backend connection tied to a client socket that was closed
    * elsewhere; does nothing when there is no pool.
    */
   public  void notifyClosedExternally( Socket socket )
   {
      if ( pool == null )
         return;

      pool.removeConnection( socket );
   }
   
///////////////////////////////////////////////////////////////////////
// Parsing Utilities
///////////////////////////////////////////////////////////////////////    
   
   private final boolean equalsIgnoreCase(byte[] b, int len, byte[] A)
   {
      // Compares the first len bytes of b with all of A, decoding both with the platform default
      // charset.
      String s1 = parseString( b, len);
      String s2 = parseString( A, A.length);
      
      return s2.equalsIgnoreCase(s1);
   }
   
   /**
    * Decodes the first l bytes and parses them as a decimal int; trailing spaces or non-digits
    * throw NumberFormatException.
    */
   private final int parseInt(byte[] b, int l)
   {
      String s = new String(b, 0, l);
      return Integer.parseInt(s);
   }

   private final String parseString(byte[] b, int l)
   { 
      return new String(b, 0, l); 
   }
   
/////////////////////////////////////////////////////////////////
// Access
/////////////////////////////////////////////////////////////////
  
  public BIpHost     getHost()                     { return host; }
  public int         getPort()                     { return port; }
            
/////////////////////////////////////////////////////////////////
// Inner classes
/////////////////////////////////////////////////////////////////
   
   private static class MessageInfo
   {
      /**
       * Body length rule shared with streamContent: 0 means no body, -1 means read until the
       * stream ends, and a positive value is an exact byte count.
       */
      int contentLength;
      /**
       * Set when a Connection: close field is seen, or a chunked trailer carries one.
       */
      boolean closeHeader;
      boolean chunked;
      /**
       * Set by an Expect: 100-continue field; doPost then waits for the backend's interim answer
       * before sending the body.
       */
      boolean expectContinue;
      
      
      /**
       * Called before each header parse so flags from an earlier message do not carry over.
       */
      public void reset( int contentLength )
      {
         this.contentLength = contentLength;
         closeHeader = false;
         chunked = false;;
         expectContinue = false;
      }
      
      public MessageInfo(int contentLength)
      {
         initFields();
         this.contentLength = contentLength;
         closeHeader = false;
         chunked = false;
         expectContinue = false;
      }

      private final void initFields()
      {
         contentLength = 0;
         closeHeader = false;
         chunked = false;
         expectContinue = false;
      }            
   }

   /**
    * Exposes BufferedInputStream's protected pos so tunnel() can size its mark limit from the
    * bytes already consumed.
    */
   static class MyBufferedInputStream
      extends BufferedInputStream 
   {
      public int getCurrentPosition()
      {
         return pos;
      }      
   
      public MyBufferedInputStream( InputStream in )
      {
         super( in );
      }
      
      public MyBufferedInputStream( InputStream in, int size )
      {
         super( in, size );
      }
   }
   
   /**
    * One backend socket with its streams and two scratch buffers; every field is null until open()
    * and again after close().
    */
   private class Connection 
   {
      public Connection()
      {
         socket = null;
         requestWriter = null;
         serverResponseStream = null;
         serverRequestBuffer = null;
         serverRequestStream = null;
         clientResponseBuffer = null;
      }
      
      /**
       * Closes the socket if the object is collected while still open.
       */
      protected void finalize()
      {
         close();         
      }
      
      public void open() throws IOException
      { 
         // Connects to the tunnel's fixed host and port; reads time out after tunnelTimeout, 60
         // seconds.
         socket = host.openSocket( port );
         socket.setSoTimeout( tunnelTimeout );
         
         serverResponseStream = new BufferedInputStream(socket.getInputStream());
         serverRequestStream = new BufferedOutputStream(socket.getOutputStream());
         // requestWriter writes into serverRequestStream without autoflush, so callers must flush
         // it to send the request line.
         requestWriter = new PrintWriter(serverRequestStream, false);
   
         clientResponseBuffer = new ByteBuffer();
         serverRequestBuffer = new ByteBuffer();
      }

      public void close()
      {
         // Each close or reset has its own try, so a null field on a connection that never opened,
         // or one failing step, does not skip the rest.
         try
         { 
            serverResponseStream.close(); 
         } 
         catch(Exception e) {}
         
         try
         { 
            serverRequestStream.close(); 
         } 
         catch(Exception e) {}
         
         try
         { 
            socket.close(); 
         } 
         catch(Exception e) {}
         
         try
         { 
            clientResponseBuffer.reset(); 
         } 
         catch(Exception e) {}
         
         try
         { 
            serverRequestBuffer.reset(); 
         } 
         catch(Exception e) {}
         
         // The null fields make isClosed() report closed from then on.
         serverResponseStream  = null;
         serverRequestStream   = null;
         socket                = null;
         clientResponseBuffer  = null;
         serverRequestBuffer   = null;
      }
      
      /**
       * Replaces the socket, streams and buffers; callers read them through the fields each time,
       * so they pick up the new ones.
       */
      public void reopen() throws IOException
      {
         close();
         open();
      }
      
      public boolean isClosed()
      {
         if (socket == null)
            return true;

         // Probes liveness with a one-millisecond read. End of stream means the backend closed. A
         // byte means the connection is open, and reset() puts that byte back for the next reader.
         // A timeout means open with nothing to read, and any other IOException means closed.
         if (serverResponseStream.markSupported())
         {
            serverResponseStream.mark(1);
            
            try
            {
               socket.setSoTimeout(1);
               if (serverResponseStream.read() == -1) 
                  return true;
               else
                  serverResponseStream.reset();
                  
               return false;
            }
            catch ( IOException e)
            { // if there was an IO exception, return whether is was because of a socket timeout
               if (e instanceof SocketTimeoutException) 
                  return false; 
               else
                  return true; 
            } 
            finally
            {
               // The normal read timeout is restored however the probe ended.
               try {socket.setSoTimeout(tunnelTimeout); } catch (Exception e1) {}               
            }
         }
         
         // assume the best if the stream does not support marking
         return false;
      }
  
      public boolean isOpen()
      {
         return !isClosed();
      }
      
      Socket socket;
      PrintWriter requestWriter;

      InputStream serverResponseStream;
      OutputStream serverRequestStream;
   
      ByteBuffer serverRequestBuffer;
      ByteBuffer clientResponseBuffer;
   }
   
   /**
    * Maps each client socket to the backend connection it last used; all map access holds
    * connectionsLock, and a connection taken out by getConnection belongs to the caller until
    * putConnection or close.
    */
   private class ConnectionPool 
   {
      public ConnectionPool()
      {
         initFields();
         synchronized(connectionsLock)
         {
            // Once finalize() has nulled the map, every method returns early and getConnection
            // returns null.
            connectionsAvailable = new HashMap<Socket, Connection>();
         }
      }
      
      protected void finalize()
      {
         synchronized(connectionsLock)
         {
            if (connectionsAvailable == null)
               return;
            
            connectionsAvailable.clear();
            connectionsAvailable = null;
         }
      }
      
      public void clearPool()
      {
         synchronized(connectionsLock)
         {
            if (connectionsAvailable == null)
               return;
            
            connectionsAvailable.clear();
         }
      }
      
      public Connection getConnection(Socket socket)
      {
         Connection c = null;
         synchronized(connectionsLock)
         {
            if(connectionsAvailable == null)
               return null;
            
            // With nothing pooled, a fresh connection is opened without a lookup; a failed open
            // gives null.
            if(connectionsAvailable.isEmpty()) //Create a new one if none exist in the pool
            {
               c = new Connection();
               try {c.open();}
               catch (Exception e){c = null;}
            }
            else
            {
               c = connectionsAvailable.get(socket);

               if (c != null)
               {
                  // A pooled connection is removed from the map while in use, so two requests
                  // never hold it at once; a dead one is closed, dropped and replaced by a new
                  // one.
                  if (c.isOpen())
                     connectionsAvailable.remove(c.socket);
                  else
                  {
                     c.close();
                     connectionsAvailable.remove(c.socket);
                     c = null;
                  }
               }

               if (c == null)
               {
                  c = new Connection();
                  try {c.open();}
                  catch (Exception e){c = null;} 
               }
            }
         }
         
         return c;
      }
      
      public void putConnection(Socket socket, Connection connection)
      {
         if (connection == null)
            return;

         synchronized(connectionsLock)
         {
            if (connectionsAvailable == null)
               return;
            
            // put() replaces any connection already stored for this socket.
            connectionsAvailable.put(socket, connection);
         }
      }
      
      public void removeConnection(Socket socket)
      {
         synchronized(connectionsLock)
         {
            if ((connectionsAvailable == null) || (connectionsAvailable.isEmpty()) ||
                (socket == null))
               return;
               
            // With no entry for the socket, get() returns null and close() throws
            // NullPointerException, which is caught, leaving the map unchanged.
            try 
            {
               Connection con = connectionsAvailable.get(socket);
               con.close();

               connectionsAvailable.remove(socket);
            } 
            catch (NullPointerException n) {}
         }
      }
      
      /**
       * Guards connectionsAvailable, including its reassignment to null in finalize().
       */
      private Object connectionsLock;
      private HashMap<Socket, Connection> connectionsAvailable;
      
      private final void initFields()
      {
         connectionsLock         = new Object();
         connectionsAvailable    = null;
      }
   }
      
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
   
   public static final Type TYPE = Sys.loadType(BHttpTunnel.class); 
   protected static final Log log = Log.getLog("web.tunnel");
      
   /**
    * Read timeout in milliseconds for backend sockets, set in open() and restored after each
    * liveness probe.
    */
   private static final int tunnelTimeout = 60000;
   
   /**
    * Field name appended to every relayed response header, with the value true.
    */
   private static final byte[] NIAGARA_PROXY_IDENTIFIER  
                                                = "Tunneled-Connection-Proxy".getBytes();
   /**
    * Lowercase field names and values that streamHeader matches without case; the tunnel field is
    * the only one it strips and adds again.
    */
   private static final byte[] NIAGARA_TUNNEL   = "niagara-tunnel".getBytes();   
   private static final byte[] CONTENT_LENGTH   = "content-length".getBytes();
   private static final byte[] CONNECTION       = "connection".getBytes();
   private static final byte[] CLOSE            = "close".getBytes();
   private static final byte[] TRANSFER_ENCODING = "transfer-encoding".getBytes();
   private static final byte[] CHUNKED          = "chunked".getBytes();
   private static final byte[] EXPECT           = "expect".getBytes();
   private static final byte[] CONTINUE         = "100-continue".getBytes();
   private static final byte[] WWW_AUTHENTICATE = "www-authenticate".getBytes();
   private static final byte[] REALM_EQ         = "realm=".getBytes();
   
   private ConnectionPool pool;
   private String         authority;
   /**
    * Package-visible; when non-null it replaces authority in the rewritten URI and in the appended
    * tunnel field.
    */
   String stationAuthority;
   private BIpHost        host;
   private int            port;
   private boolean        authenticateProxy;

   /**
    * Defaults applied before the constructor assigns its arguments.
    */
   private final void initFields()
   {
      pool = null;
      stationAuthority = null;
      authenticateProxy = false;
   }
}
