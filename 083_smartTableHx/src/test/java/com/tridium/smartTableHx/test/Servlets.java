package com.tridium.smartTableHx.test;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request and a response as a servlet container hands them to the web service, for the hx
 * views driven without a socket: the request answers from the method, address, form values and
 * body given; the response keeps what is written, its content type, status and redirect.
 */
public final class Servlets
{
  public static HttpServletRequest request(String method, String uri, String query, Map<String, String> form)
  {
    // A null form means no parameters and an empty body.
    final Map<String, String> params = form == null ? new LinkedHashMap<String, String>() : form;
    // The body is the same form, URL-encoded, so getParameter, getInputStream and getContentLength
    // agree.
    final byte[] body = encode(params).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    return (HttpServletRequest)Proxy.newProxyInstance(Servlets.class.getClassLoader(),
      new Class[] { HttpServletRequest.class }, (p, m, a) ->
    {
      switch (m.getName())
      {
        case "getMethod": return method;
        case "getRequestURI": return uri;
        case "getQueryString": return query;
        // Unknown names give null, as a container does for a missing parameter.
        case "getParameter": return params.get((String)a[0]);
        case "getParameterNames": return Collections.enumeration(params.keySet());
        // Every request shares one static session, so attributes set by one request are seen by
        // the next.
        case "getSession": return session;
        case "getContextPath": case "getServletPath": return "";
        case "getScheme": return "http";
        case "getServerName": return "127.0.0.1";
        case "getServerPort": return 80;
        case "getCharacterEncoding": return "UTF-8";
        case "getContentLength": return body.length;
        case "getContentType": return "application/x-www-form-urlencoded";
        case "getInputStream":
          final ByteArrayInputStream in = new ByteArrayInputStream(body);
          return new ServletInputStream() { public int read() { return in.read(); } };
        // Only User-Agent has a value: a desktop Firefox. Every other header is null.
        case "getHeader": return "User-Agent".equals(a[0]) ? "Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0" : null;
        case "isSecure": return false;
        // Identity hashCode and equals let the proxy be used as a map key or in a set.
        case "hashCode": return System.identityHashCode(p);
        case "equals": return p == a[0];
        case "toString": return method + " " + uri;
        // Any other method answers null. One that returns a primitive (int, boolean, long) then
        // throws NullPointerException on unboxing, so such methods must be listed above.
        default: return null;
      }
    });
  }

  /** The one session of the requests of a test: its attributes kept in a map. */
  static final Map<String, Object> sessionValues = new java.util.HashMap<String, Object>();
  /**
   * Static, so the session lives as long as the class loader. sessionValues is never cleared here,
   * so values carry from one test to the next.
   */
  static final javax.servlet.http.HttpSession session = (javax.servlet.http.HttpSession)Proxy.newProxyInstance(
    Servlets.class.getClassLoader(), new Class[] { javax.servlet.http.HttpSession.class }, (p, m, a) ->
  {
    switch (m.getName())
    {
      case "getAttribute": return sessionValues.get((String)a[0]);
      case "setAttribute": sessionValues.put((String)a[0], a[1]); return null;
      case "removeAttribute": sessionValues.remove((String)a[0]); return null;
      case "getId": return "session-1";
      case "hashCode": return System.identityHashCode(p);
      case "equals": return p == a[0];
      default: return null;
    }
  });

  /**
   * Entries are joined in the map's order. Example: {a: "x y", b: "&"} gives "a=x+y&b=%26". A null
   * key or value throws NullPointerException.
   */
  static String encode(Map<String, String> params)
  {
    StringBuffer b = new StringBuffer();
    try
    {
      for (Map.Entry<String, String> e : params.entrySet())
        b.append(b.length() > 0 ? "&" : "").append(java.net.URLEncoder.encode(e.getKey(), "UTF-8"))
         .append('=').append(java.net.URLEncoder.encode(e.getValue(), "UTF-8"));
    }
    catch (java.io.UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    return b.toString();
  }

  /** What a response was given. */
  public static final class Answer
  {
    public final StringWriter text = new StringWriter();
    public final PrintWriter writer = new PrintWriter(text);
    public String contentType;
    public int status = 200;
    public String redirect;
    public final Map<String, String> headers = new java.util.LinkedHashMap<String, String>();
    public final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    /**
     * Flush before reading, so nothing held by the writer is left out.
     */
    public String body() { writer.flush(); return text.toString(); }
  }

  /**
   * Text written through getWriter and bytes written through getOutputStream are kept apart, in
   * text and bytes.
   */
  public static HttpServletResponse response(final Answer r)
  {
    return (HttpServletResponse)Proxy.newProxyInstance(Servlets.class.getClassLoader(),
      new Class[] { HttpServletResponse.class }, (p, m, a) ->
    {
      switch (m.getName())
      {
        case "getWriter": return r.writer;
        case "setContentType": r.contentType = (String)a[0]; return null;
        case "getContentType": return r.contentType;
        case "setStatus": r.status = (Integer)a[0]; return null;
        // Only the status is kept; any message given to sendError is dropped.
        case "sendError": r.status = (Integer)a[0]; return null;
        // A redirect is recorded as status 302 with its location.
        case "sendRedirect": r.status = 302; r.redirect = (String)a[0]; return null;
        case "setHeader": r.headers.put((String)a[0], (String)a[1]); return null;
        // Each call makes a new stream, but all of them write into the same bytes.
        case "getOutputStream": return new javax.servlet.ServletOutputStream() { public void write(int b) { r.bytes.write(b); } };
        // The response is never committed, so headers and status can be set at any point.
        case "isCommitted": return false;
        // URLs come back unchanged, with no session id added.
        case "encodeURL": case "encodeRedirectURL": return a[0];
        case "hashCode": return System.identityHashCode(p);
        case "equals": return p == a[0];
        case "toString": return "response";
        default: return null;
      }
    });
  }

  private Servlets() {}
}
