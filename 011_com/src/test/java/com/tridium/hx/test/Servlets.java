package com.tridium.hx.test;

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
    return request(method, uri, query, form, null, null);
  }

  /**
   * A request with headers, and a body of its own (not a form: its parameters are then those
   * of form alone).
   */
  public static HttpServletRequest request(String method, String uri, String query, Map<String, String> form,
    final Map<String, String> headers, String rawBody)
  {
    // A null form becomes an empty map, so the request has no parameters and, without a raw body,
    // an empty body.
    final Map<String, String> params = form == null ? new LinkedHashMap<String, String>() : form;
    // The body is the raw body if one is given, else the form encoded: {a=1, b="x y"} gives
    // "a=1&b=x+y".
    final byte[] body = (rawBody != null ? rawBody : encode(params)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    final Map<String, Object> attributes = new java.util.HashMap<String, Object>();
    return (HttpServletRequest)Proxy.newProxyInstance(Servlets.class.getClassLoader(),
      new Class[] { HttpServletRequest.class }, (p, m, a) ->
    {
      switch (m.getName())
      {
        case "getMethod": return method;
        case "getRequestURI": return uri;
        case "getQueryString": return query;
        case "getParameter": return params.get((String)a[0]);
        case "getParameterNames": return Collections.enumeration(params.keySet());
        // Empty context and servlet paths leave the whole request URI as the path within the
        // application.
        case "getContextPath": case "getServletPath": return "";
        case "getScheme": return "http";
        case "getServerName": return "127.0.0.1";
        case "getServerPort": return 80;
        case "getCharacterEncoding": return "UTF-8";
        case "getContentLength": return body.length;
        // The content type is form-encoded even when a raw body is given.
        case "getContentType": return "application/x-www-form-urlencoded";
        case "getInputStream":
          final ByteArrayInputStream in = new ByteArrayInputStream(body);
          return new ServletInputStream() { public int read() { return in.read(); } };
        case "getHeader": return headers == null ? null : headers.get((String)a[0]);
        // Every request returns the same session, so its attributes carry over from one request to
        // the next.
        case "getSession": return SESSION;
        case "getAttribute": return attributes.get((String)a[0]);
        case "setAttribute": attributes.put((String)a[0], a[1]); return null;
        case "isSecure": return false;
        case "hashCode": return System.identityHashCode(p);
        case "equals": return p == a[0];
        case "toString": return method + " " + uri;
        // Methods not listed answer null. For one that returns a primitive, such as getIntHeader,
        // the proxy then throws NullPointerException.
        default: return null;
      }
    });
  }

  /** The one session of the requests made here: an id and its attributes. */
  static final Map<String, Object> sessionAttributes = new java.util.concurrent.ConcurrentHashMap<String, Object>();
  static final javax.servlet.http.HttpSession SESSION = (javax.servlet.http.HttpSession)Proxy.newProxyInstance(
    Servlets.class.getClassLoader(), new Class[] { javax.servlet.http.HttpSession.class }, (p, m, a) ->
  {
    switch (m.getName())
    {
      case "getId": return "test-session";
      case "getAttribute": return sessionAttributes.get((String)a[0]);
      // Setting null removes the attribute, since a ConcurrentHashMap holds no null values.
      case "setAttribute": if (a[1] == null) sessionAttributes.remove((String)a[0]); else sessionAttributes.put((String)a[0], a[1]); return null;
      case "removeAttribute": sessionAttributes.remove((String)a[0]); return null;
      case "hashCode": return System.identityHashCode(p);
      case "equals": return p == a[0];
      default: return null;
    }
  });

  static String encode(Map<String, String> params)
  {
    StringBuffer b = new StringBuffer();
    try
    {
      // Pairs are joined by "&" in the map's order, with keys and values UTF-8 form-encoded.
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
    /**
     * Flushes the writer first, so everything printed is in the text returned.
     */
    public String body() { writer.flush(); return text.toString(); }
  }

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
        // Only the status is kept; any message given with the error is dropped.
        case "sendError": r.status = (Integer)a[0]; return null;
        // A redirect is recorded as status 302, with its location as given.
        case "sendRedirect": r.status = 302; r.redirect = (String)a[0]; return null;
        // Never committed, so code that checks before setting headers always goes ahead.
        case "isCommitted": return false;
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
