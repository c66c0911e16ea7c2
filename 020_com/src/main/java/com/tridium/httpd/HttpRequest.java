/*
 * Wraps one HTTP request read from a connection and serves it through the servlet request API. The
 * constructor stores the connection streams, parses the header in read, looks up any existing
 * session, and for POST or PUT opens the body stream at once, which may write a 100 Continue
 * reply. A URL-encoded POST body is buffered whole in read, so parameters come from that buffer
 * and getInputStream replays the same bytes; other bodies are read from the connection, bounded by
 * Content-Length or chunked coding. Sessions are found by cookie and tied to the client address
 * kept in session attributes, and closeRequest drains the body before the connection is reused.
 */
package com.tridium.httpd;

import com.tridium.net.HttpDateFormat;
import com.tridium.net.HttpRequestHeader;
import com.tridium.net.HttpUtil;
import com.tridium.nre.util.IPAddressUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.baja.nre.util.Base64;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

////////////////////////////////////////////////////////////////////////////
//  httpd.HttpRequest
//
//  Rules:
//    The method getInputStream() in this class returns an input stream over
//    the content (Must not read past the content of the HTTP message or
//    subsequent messages on this connection will be messed up.
//
////////////////////////////////////////////////////////////////////////////
public class HttpRequest extends Servlet3Request implements HttpServletRequest
{
   /**
    * Parses the header from the connection; for a URL-encoded POST it also consumes exactly
    * Content-Length body bytes into formContent and builds paramTable from them, so getParamTable
    * then never falls back to the query string for that request.
    */
   void read (InputStream in)
      throws IOException
   {
      header = new HttpRequestHeader ();
      header.read (in);

      if (requestLine.getMethod ().equals ("POST"))
      {
         String ct = getContentType ();
         if (ct != null && ct.startsWith ("application/x-www-form-urlencoded"))
         {
            int len = getContentLength ();
            // A missing Content-Length gives -1 here, so the body stays on the stream and
            // parameters come from the query string instead.
            if (len <= 0) return;  // well shoot, nothing to do here

            // the buffer grows as the body arrives, not to the length the header declares
            ByteArrayOutputStream body = new ByteArrayOutputStream ();
            // The read buffer is capped at 8192 bytes; for len 20000 the loop reads 8192, 8192,
            // then 3616 bytes.
            byte [] chunk = new byte [Math.min (len, 8192)];
            while (body.size () < len)
            {
               // Asking for no more than the bytes still owed keeps the read from running into the
               // next message on the connection.
               int n = in.read (chunk, 0, Math.min (chunk.length, len - body.size ()));
               // A stream that ends before len bytes arrive aborts the request rather than parsing
               // a partial body.
               if (n < 0) throw new EOFException ();
               body.write (chunk, 0, n);
            }
            formContent = body.toByteArray ();

            // The parser gets its own stream over the buffered bytes, leaving formContent intact
            // for getInputStream to replay.
            paramTable = HttpUtils.parsePostData (len, new NServletInputStream (new ByteArrayInputStream (formContent), len));
         }
      }
   }

   /**
    * getRealPath and getPathTranslated depend on this context having been set.
    */
   void setServletContext (ServletContext servletContext)
   {
      this.servletContext = servletContext;
   }

   public String toString ()
   {
      StringBuffer sb = new StringBuffer (256);
      sb.append (requestLine.toString ()).append ('\n');
      sb.append (header.toString ());
      return sb.toString ();
   }

   ///////////////////////////////////////////////////////////////
   // javax.servlet.http.HttpServletRequest
   ///////////////////////////////////////////////////////////////

   public Object getAttribute (String s)
   {
      // The attribute table is created only on the first setAttribute; until then lookups give
      // null and the name enumeration is empty.
      if (attributes == null) return null;
      return attributes.get (s);
   }

   public Enumeration getAttributeNames ()
   {
      if (attributes == null) return new Vector (0).elements ();
      return attributes.keys ();
   }

   public void removeAttribute (String s)
   {
      if (attributes != null)
         attributes.remove (s);
   }

   public void setAttribute (String s, Object o)
   {
      if (attributes == null)
         attributes = new Hashtable ();
      // Hashtable rejects null keys and values, so a null name or object throws
      // NullPointerException.
      attributes.put (s, o);
   }

   /**
    * Computes the charset once and caches it in charset; UTF-8 is used when there is no content
    * type, no semicolon, or no charset= after the first semicolon.
    */
   public String getCharacterEncoding ()
   {
      if (charset != null) return charset;
      try
      {
         String contentType = header.get ("content-type");
         if (contentType == null)
         {
            charset = "UTF-8";
            return "UTF-8";
         }
         int semiColon = contentType.indexOf (";");
         if (semiColon == -1)
         {
            charset = "UTF-8";
            return "UTF-8";
         }
         int idx = contentType.indexOf ("charset=", semiColon);
         if (idx == -1)
         {
            charset = "UTF-8";
            return "UTF-8";
         }
         // For text/html; charset="ISO-8859-1" the text after charset= has its quotes turned to
         // spaces and trimmed, leaving ISO-8859-1.
         String cs = contentType.substring (idx + 8);
         cs = cs.replace ('"', ' ').trim ();
         // An unsupported name throws here and is caught below, so the result falls back to UTF-8.
         setCharacterEncoding (cs);
      }
      catch (Exception e)
      {
         charset = "UTF-8";
         return "UTF-8";
      }
      return charset;
   }

   public void setCharacterEncoding (String encoding)
      throws UnsupportedEncodingException
   {
      // Decoding one byte with the named charset throws UnsupportedEncodingException for unknown
      // names before charset is changed, so a failed call keeps the previous value.
      byte [] dummy = new byte [1];
      dummy [0] = (byte) 'a';
      // make sure we have operational support for the encoding before returning
      String s = new String (dummy, encoding);
      this.charset = encoding;
   }

   public int getContentLength ()
   {
      // -1 means not yet read; an absent header also leaves -1, so the header is consulted again
      // on each call in that case.
      if (contentLength == -1)
         contentLength = header.getInt ("content-length", -1);
      return contentLength;
   }

   public String getContentType ()
   {
      return header.get ("content-type");
   }

   /**
    * May first write an interim 100 Continue, at most once per request through wroteContinue; then
    * returns the cached stream, a replay of the buffered form body, a chunked reader, or a reader
    * bounded by Content-Length.
    */
   public ServletInputStream getInputStream ()
   {
      // Expect: 100-continue
      String expect = getHeader ("Expect");

      boolean continueExpected = false;
      // Any HTTP/1.1 POST or PUT gets the interim reply even without an Expect header.
      if ((requestLine.getMethod ().equals ("POST") || requestLine.getMethod ().equals ("PUT")) &&
          requestLine.getMajorVersion () == 1 &&
          requestLine.getMinorVersion () == 1 &&
          !wroteContinue)
      {
         continueExpected = true;
      }

      // Also sends it for Expect: 100-continue when both version numbers are at least 1, so 1.1
      // qualifies but 2.0 does not because its minor number is 0.
      if (requestLine.getMajorVersion () >= 1 &&
          requestLine.getMinorVersion () >= 1 &&
          expect != null &&
          expect.equalsIgnoreCase ("100-continue") &&
          !wroteContinue)
      {
         continueExpected = true;
      }

      if (continueExpected)
      {
         // send HTTP 100 - Continue
         ServiceThread t = (ServiceThread) Thread.currentThread ();
         t.trace ("sending CONTINUE (100)");
         PrintWriter pw = new PrintWriter (out);
         pw.print ("HTTP/1.1 100 Continue");
         pw.print ("\r\n");
         pw.print ("\r\n");
         // Only flushed, not closed, so the connection stays open for the final response.
         pw.flush ();

         wroteContinue = true;
      }

      // Caching makes the constructor and later callers share one position in the body.
      if (nServetInputStream != null) return nServetInputStream;

      // read already consumed these bytes from the connection, so they are served from the buffer.
      if (formContent != null)
      {
         nServetInputStream = new NServletInputStream (new ByteArrayInputStream (formContent), formContent.length);
         return nServetInputStream;
      }

      String encoding = header.get ("transfer-encoding");

      // Chunked transfer coding takes precedence over Content-Length.
      if (header.contains ("transfer-encoding", "chunked"))
         nServetInputStream = new NServletInputStream (in, true);
      else
         nServetInputStream = new NServletInputStream (in, getContentLength ());
      return nServetInputStream;
   }

   ///////////////////////////////////////////////////////////////
   // javax.servlet.ServletRequest
   ///////////////////////////////////////////////////////////////

   private final Hashtable getParamTable ()
   {
      // Parses the query string only when read did not already fill the table from a form body;
      // stays null when there is no query.
      if (paramTable == null)
      {
         String qs = requestLine.getQuery ();
         if (qs != null)
            paramTable = HttpUtils.parseQueryString (qs);
      }
      return paramTable;
   }

   public Map getParameterMap ()
   {
      // The table maps each name to a String array, as produced by HttpUtils.
      return getParamTable ();
   }

   public String getParameter (String name)
   {
      Hashtable h = getParamTable ();
      if (h == null) return null;
      Object o = h.get (name);
      if (o == null) return null;
      // A plain String value is accepted too; for an array only the first value is returned.
      if (o instanceof String) return (String) o;
      String [] multi = (String []) o;
      return multi [0];
   }

   public Enumeration getParameterNames ()
   {
      Hashtable h = getParamTable ();
      // An empty enumeration stands in for a missing parameter table.
      if (h == null) return new Vector (0).elements ();
      return h.keys ();
   }

   public String [] getParameterValues (String name)
   {
      Hashtable h = getParamTable ();
      if (h == null) return null;
      return ((String []) h.get (name));
   }

   public String getProtocol ()
   {
      return requestLine.getVersion ();
   }

   public BufferedReader getReader ()
   {
      // Built once over the same body stream as getInputStream, decoded with the request charset,
      // or with the platform default if InputStreamReader rejects that name.
      if (reader == null)
      {
         try
         {
            reader = new BufferedReader (new InputStreamReader (getInputStream (), getCharacterEncoding ()));
         }
         catch (Exception e)
         {
            reader = new BufferedReader (new InputStreamReader (getInputStream ()));
         }
      }
      return reader;
   }

   public String getRealPath (String s)
   {
      return servletContext.getRealPath (s);
   }

   public String getLocalName ()
   {
      return reqInfo.socket.getLocalAddress().getHostName();
   }

   public String getLocalAddr ()
   {
      return reqInfo.socket.getLocalAddress().toString ();
   }

   public int getLocalPort ()
   {
      return reqInfo.socket.getLocalPort();
   }

   public String getRemoteAddr ()
   {
      return reqInfo.remoteAddress;
   }

   public String getRemoteHost ()
   {
      return reqInfo.remoteHostName;
   }

   public int getRemotePort ()
   {
      return reqInfo.port;
   }

   public String getScheme ()
   {
      return reqInfo.scheme;
   }

   public String getServerName ()
   {
      // The Host header takes precedence over the name recorded for the connection.
      String host = getHeader ("host");
      if (host != null) return HttpUtil.parseHost (host);
      return reqInfo.serverName;
   }

   public int getServerPort ()
   {
      String host = getHeader ("host");
      if (host != null)
      {
         // When Host carries no port, parsePort falls back to 80, or 443 for https.
         int def = 80;
         if (getScheme ().equalsIgnoreCase ("https")) def = 443;
         return HttpUtil.parsePort (host, def);
      }
      return reqInfo.port;
   }

   public boolean isSecure ()
   {
      return getScheme ().equalsIgnoreCase ("https");
   }

   ///////////////////////////////////////////////////////////////
   // javax.servlet.http.HttpServletRequest
   ///////////////////////////////////////////////////////////////

   public boolean isUserInRole (String role)
   {
      // No roles are modeled, so every role check fails.
      return false; 
   }
   
   public Principal getUserPrincipal ()
   {
      // Without Basic authorization getRemoteUser calls getSession(), which creates a session and
      // adds a session cookie when none exists.
      String user = getRemoteUser ();
      if (user == null) return null;
      return new PrincipalWrapper (user);
   }

   public Locale getLocale ()
   {
      // Picks the highest q value; entries with q=0 are skipped and ties keep the first. For
      // "fr;q=0.5, en-US" the result is en-US at 1.0; with no header it returns null.
      Enumeration eLangs = getHeaders ("accept-language");

      double bestQuality = 0.0;
      Locale bestLocale = null;

      while (eLangs.hasMoreElements ())
      {
         String lang = eLangs.nextElement ().toString ();
         double q = quality (lang);
         if (q > bestQuality)
         {
            Locale l = locale (lang);
            if (l == null) continue;
            bestQuality = q;
            bestLocale = l;
         }
      }
      return bestLocale;
   }

   public Enumeration getLocales ()
   {
      Enumeration eLangs = getHeaders ("accept-language");
      // Using Locale keys removes duplicates; the enumeration order is unspecified and q=0 entries
      // are included.
      Hashtable h = new Hashtable ();
      while (eLangs.hasMoreElements ())
      {
         String lang = eLangs.nextElement ().toString ();
         Locale l = locale (lang);
         if (l == null) continue;
         h.put (l, "");
      }
      return h.keys ();
   }

   private final double quality (String lang)
   {
      // For "de;q=0.7" this gives 0.7, with no q it gives 1.0, and text that does not parse gives
      // 0.0, which getLocale ignores.
      int i = lang.indexOf (";q=");
      if (i < 0) return 1.0;
      try
      {
         String q = lang.substring (i + 3);
         return Double.parseDouble (q);
      }
      catch (Exception e)
      {
      }
      return 0.0;
   }

   private final Locale locale (String lang)
   {
      String language = null;
      String country = null;
      String variant = null;

      // Parameters after a semicolon are dropped, then dashes split the tag: en-US gives en, US,
      // "" and zh-Hant-TW gives zh, Hant, TW.
      int semi = lang.indexOf (';');
      if (semi >= 0) lang = lang.substring (0, semi).trim ();

      int dash = lang.indexOf ('-');
      if (dash < 0)
      {
         language = lang;
         country = "";
         variant = "";
      }
      else
      {
         language = lang.substring (0, dash);
         country = lang.substring (dash + 1);
         int dash2 = country.indexOf ('-');
         if (dash2 > 0)
         {
            String str = country.substring (0, dash2);
            variant = country.substring (dash2 + 1);
            country = str;
         }
         else variant = "";
      }

      Locale l = new Locale (language, country, variant);
      return l;
   }

   public String getAuthType ()
   {
      // Basic authorization reports BASIC; otherwise COOKIE when getRemoteUser finds a user in the
      // session or an auth cookie.
      String auth = getHeader ("authorization");
      if (auth != null && auth.startsWith ("Basic "))
         return HttpServletRequest.BASIC_AUTH;
      if (getRemoteUser () != null)
         return "COOKIE";

      return null;
   }

   public ServletContext getServletContext () { return httpd.getServletContext (); }

   public String getContextPath ()
   {
      // no context path, just return an empty string
      return "";
   }

   public Cookie [] getCookies ()
   {
      if (cookies == null)
         cookies = CookieUtil.parseCookies (header);
      return cookies;
   }

   public long getDateHeader (String name)
   {
      String s = getHeader (name);
      // -1 marks an absent header, matching the servlet convention.
      if (s == null) return -1;
      return HttpDateFormat.parse (s);
   }

   public String getHeader (String name)
   {
      return header.get (name);
   }

   public Enumeration getHeaders (String name)
   {
      // Splits the single header value on commas, trimming each piece and dropping empty ones, so
      // "en, ,fr" yields en and fr.
      String headers = getHeader (name);
      if (headers == null) return new Vector (0).elements ();

      Vector headerVector = new Vector ();
      StringBuffer sb = new StringBuffer ();
      int nChars = headers.length ();
      for (int i = 0; i < nChars; ++i)
      {
         char ch = headers.charAt (i);
         if (ch == ',')
         {
            String s = sb.toString ().trim ();
            if (s.length () > 0) headerVector.addElement (s);
            sb.setLength (0);
         }
         else sb.append (ch);
      }
      if (sb.length () > 0) headerVector.addElement (sb.toString ().trim ());

      return headerVector.elements ();
   }

   public Enumeration getHeaderNames ()
   {
      return header.getFieldNames ();
   }

   public int getIntHeader (String name)
   {
      return header.getInt (name, -1);
   }

   public String getMethod ()
   {
      return requestLine.getMethod ();
   }

   public String getPathInfo ()
   {
      // With alias /foo and URI /foo/bar the result is /bar; a URI the same length as the alias
      // gives null, and with no alias the whole URI is returned.
      if (aliasPath == null) return requestLine.getUri ();

      if (aliasPath.length () == requestLine.getUri ().length ()) return null;
      return requestLine.getUri ().substring (aliasPath.length ());
   }

   public String getPathTranslated ()
   {
      return getRealPath (getPathInfo ());
   }

   public String getQueryString ()
   {
      return requestLine.getQuery ();
   }

   public String getRemoteUser ()
   {
      // Tries in order: a Basic header decoded to user:password, the session attribute
      // sessionInfoUser, the auth cookie under its per-request name, then under the base name;
      // each cookie value is Base64 of text whose part before the first colon is the user.
      String auth = getHeader ("authorization");
      if (auth != null && auth.startsWith ("Basic "))
      {
         String sub = auth.substring ("Basic ".length ());
         String unpacked = new String (Base64.decode (sub));
         int colon = unpacked.indexOf (':');
         return new String (unpacked.substring (0, colon));
      }
      else
      {
         // getSession() here creates a session and sets a cookie if none exists yet.
         String user = (String) getSession ().getAttribute ("sessionInfoUser");
         if (user != null)
            return user;
      }

      // if no auth param, look for the auth cookie.
      Cookie [] cookies = getCookies ();
      String authCookieName = CookieUtil.getCookieName (this, "niagara_auth");
      int nCookies = 0;
      while (cookies != null && nCookies < cookies.length)
      {
    	  if ((cookies [nCookies]).getName().equals(authCookieName))
    	  {
    		  String unpacked = Base64.decodeToString (cookies [nCookies].getValue());
    		  int colon = unpacked.indexOf (':');
    		  return new String (unpacked.substring (0, colon));
    	  }
    	  nCookies++;
      }

      // The second scan runs only when CookieUtil produced a name different from the base one.
      if (!authCookieName.equals("niagara_auth"))
      {
    	  nCookies = 0;
    	  while (cookies != null && nCookies < cookies.length)
    	  {
    		  if ((cookies [nCookies]).getName().equals("niagara_auth"))
    		  {
    			  String unpacked = Base64.decodeToString (cookies [nCookies].getValue());
    			  int colon = unpacked.indexOf (':');
    			  return new String (unpacked.substring (0, colon));
    		  }
    		  nCookies++;
    	  }
      }

      return null;
   }

   public String getRequestedSessionId ()
   {
      // Prefers the id of a resolved session; otherwise returns the raw session cookie value,
      // scanning cookies from last to first.
      HttpSession session = getSession (false);
      if (session != null) return session.getId ();

      Cookie [] cookies = getCookies ();
      if (cookies == null) return null;
      String cookieName = CookieUtil.getCookieName (this, "niagara_session");
      int nCookies = cookies.length;
      while (--nCookies >= 0)
      {
         if (!cookies [nCookies].getName ().equals (cookieName)) continue;
         return cookies [nCookies].getValue ();
      }

      return null;
   }

   public String getRequestURI ()
   {
      return requestLine.getUri ();
   }

   public StringBuffer getRequestURL ()
   {
      return HttpUtils.getRequestURL (this);
   }

   public String getServletPath ()
   {
      return aliasPath;
   }

   public void setAliasPath (String alias)
   {
      this.aliasPath = alias;
   }

   public HttpSession getSession ()
   {
      return getSession (true);
   }

   /**
    * Cached in session after the first lookup. Cookies are scanned from last to first, stopping at
    * the session cookie; the NTOKEN value is kept only for the case where no session cookie is
    * found.
    */
   public HttpSession getSession (boolean create)
   {
      if (session != null) return session;

      NHttpSessionContext sessionContext = httpd.sessionContext;

      // look for a session cookie
      String sessionID = null;
      String ntoken = null;
      Cookie [] cookies = getCookies ();
      if (cookies != null)
      {
         String cookieName = CookieUtil.getCookieName (this, "niagara_session");
         String ntokenCookieName = CookieUtil.getCookieName (this, "NTOKEN");
         int nCookies = cookies.length;
         while (--nCookies >= 0)
         {
            if (cookies [nCookies].getName ().equals (cookieName))
            {
               sessionID = cookies [nCookies].getValue ();
               break;
            }
            else if (cookies [nCookies].getName ().equals (ntokenCookieName))
               ntoken = cookies [nCookies].getValue ();
         }

         // Look for ntoken (limited session) cookie - if no normal session found
         if (sessionID == null && ntoken != null)
         {
            // The session context maps the token and request URI to a session id.
            sessionID = sessionContext.getSessionFromNtoken (ntoken, getRequestURI ());
            // response is still null during construction, which this check covers.
            if (sessionID == null && response != null)
            {
               // clear normal session cookie now we know its invalid for this request
               Cookie killCookie = new Cookie (cookieName, "");
               killCookie.setMaxAge (0);
               killCookie.setPath ("/");
               response.addCookie (killCookie);
            }
         }
      }

      if (sessionID != null)
      {
         session = sessionContext.getSession (sessionID);

         // make sure last remote address matches...
         if (session != null)
         {
            // The first request in a session stores its client address; a later request from a
            // different address gets no session here, though the stored session is not
            // invalidated.
            if (IPAddressUtil.isIpv6Address (getRemoteAddr()) || IPAddressUtil.isIpv4MappedAddress(getRemoteAddr()))
            {
               if (session.getAttribute ("ipv6RemoteAddr") == null)
                  session.setAttribute ("ipv6RemoteAddr", getRemoteAddr ());
               else if (!getRemoteAddr().equals(session.getAttribute("ipv6RemoteAddr")))
               {
                  session = null;
               }
            }
            else
            {
               if (session.getAttribute ("ipv4RemoteAddr") == null)
                  session.setAttribute ("ipv4RemoteAddr", getRemoteAddr ());
               else if (!getRemoteAddr().equals (session.getAttribute ("ipv4RemoteAddr")))
               {
                  session = null;
               }
            }
         }
      }

      // Creating requires response to be set, because the new session cookie is added to it.
      if (session == null && create)
      {
         session = sessionContext.create ("s");
         if (IPAddressUtil.isIpv6Address (getRemoteAddr()) || IPAddressUtil.isIpv4MappedAddress(getRemoteAddr()))
            session.setAttribute ("ipv6RemoteAddr", getRemoteAddr ());
         else
            session.setAttribute ("ipv4RemoteAddr", getRemoteAddr ());

         // add a session cookie
         String cookieName = CookieUtil.getCookieName (this, "niagara_session");
         Cookie cookie = new Cookie (cookieName, session.getId ());
         cookie.setHttpOnly(true);
         cookie.setPath ("/");
         response.addCookie (cookie);
      }
      return session;
   }

   /**
    * Clearing the field forces getSession to look up the session again and, if nothing valid is
    * found, create one with a new cookie.
    */
   public void resetSession ()
   {
      // Invalidate the current session
      if (session != null)
      {
         session.invalidate ();
         session = null;
      }

      // Always create new session
      session = getSession (true);
   }

   public boolean isRequestedSessionIdValid ()
   {
      boolean valid = false;
      // True only when a session resolves and passes the client address check.
      if (getSession (false) != null)
         valid = true;

      return valid;
   }

   public boolean isRequestedSessionIdFromCookie ()
   {
      // Sessions are tracked only by cookies, never by URL rewriting.
      return true;
   }

   public boolean isRequestedSessionIdFromURL ()
   {
      return false;
   }

   //deprecated
   public boolean isRequestedSessionIdFromUrl ()
   {
      return isRequestedSessionIdFromURL ();
   }

   /**
    * Drains any unread body so the next request on the connection starts at its request line; POST
    * and PUT always have a stream opened by the constructor.
    */
   public void closeRequest ()
   {
      // make sure post content has been read completely
      if (nServetInputStream != null)
         nServetInputStream.readFully ();
   }
   
   ///////////////////////////////////////////////////////////////
   // NOT SUPPORTED
   ///////////////////////////////////////////////////////////////

   public RequestDispatcher getRequestDispatcher (String path)
   {
      throw new UnsupportedOperationException ();
   }

   private final void initFields ()
   {
      // -1 marks Content-Length as not yet read from the header.
      contentLength = -1;
      wroteContinue  = false;
   }

   /**
    * read must run before getSession and getInputStream, since both need the parsed header;
    * opening the body here lets the 100 Continue reply go out before any handler runs.
    */
   public HttpRequest (Httpd httpd, RequestInfo reqInfo, RequestLine requestLine, InputStream in, OutputStream out)
      throws IOException
   {
      initFields ();

      this.httpd = httpd;
      this.reqInfo = reqInfo;
      this.requestLine = requestLine;
      this.in = in;
      this.out = out;

      read (in);

      getSession (false);

      if (requestLine.getMethod ().equals ("POST") || requestLine.getMethod ().equals ("PUT"))
      {
         // initiate the ServletInputStream (this may send back a 100 Continue message)
         nServetInputStream = (NServletInputStream) getInputStream ();
      }
   }

   /**
    * Equality compares the other object's toString with the name, so a wrapper equals a String
    * holding the same name; hashCode uses the name to stay consistent.
    */
   private class PrincipalWrapper implements Principal
   {
      public boolean equals (Object o)
      {
         if (o == null) return false;
         return o.toString ().equals (principalName);
      }

      public String getName ()
      {
         return principalName;
      }

      public int hashCode ()
      {
         return principalName.hashCode ();
      }

      public String toString ()
      {
         return principalName;
      }

      PrincipalWrapper (String principalName)
      {
         this.principalName = principalName;
      }

      String principalName;
   }

   private HttpRequestHeader header;
   /**
    * The servlet path prefix matched for this request, set through setAliasPath and used by
    * getPathInfo.
    */
   private String aliasPath;

   private ServletContext servletContext;
   private RequestInfo    reqInfo;
   private InputStream    in;
   private OutputStream   out;
   private BufferedReader reader;

   private RequestLine requestLine;
   private int         contentLength;
   /**
    * Holds a URL-encoded POST body so it can be both parsed and replayed.
    */
   private byte []     formContent;

   private Hashtable   paramTable;
   private Hashtable   attributes;

   /**
    * Ensures the interim 100 Continue is written at most once.
    */
   private boolean     wroteContinue;
   private String      charset;
   Httpd               httpd;
   /**
    * Target for the session cookies that getSession adds or expires.
    */
   public HttpResponse response;
   HttpSession         session;
   private NServletInputStream  nServetInputStream;

   /**
    * Parsed from the header on first use and reused afterwards.
    */
   private Cookie      [] cookies;
}
