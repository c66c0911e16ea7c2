package com.tridium.httpd;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Servlet3Request holds the members that the servlet 3.0 API adds to
 * HttpServletRequest, as this server gives them: requests are
 * dispatched directly and synchronously, the user is the one its
 * authorization header names, and multipart bodies are read by the
 * servlets themselves.
 */
public abstract class Servlet3Request
  implements HttpServletRequest
{
  public DispatcherType getDispatcherType()
  {
    // Every request is dispatched directly, never forwarded, included or run asynchronously.
    return DispatcherType.REQUEST;
  }

  public boolean isAsyncSupported()
  {
    // With async unsupported, both startAsync calls throw IllegalStateException as the API
    // requires.
    return false;
  }

  public boolean isAsyncStarted()
  {
    return false;
  }

  public AsyncContext startAsync()
  {
    throw new IllegalStateException("Asynchronous processing is not supported");
  }

  public AsyncContext startAsync(ServletRequest request, ServletResponse response)
  {
    throw new IllegalStateException("Asynchronous processing is not supported");
  }

  public AsyncContext getAsyncContext()
  {
    throw new IllegalStateException("Asynchronous processing was not started");
  }

  /**
   * True if the request names its user; else the response gets
   * 401 Unauthorized and false comes back.
   */
  public boolean authenticate(HttpServletResponse response)
    throws IOException, ServletException
  {
    // Only checks that a user is named; the credentials are not checked here.
    if (getRemoteUser() != null) return true;
    // sendError commits the response, so a caller getting false must not write to it.
    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    return false;
  }

  public void login(String user, String password)
    throws ServletException
  {
    // The API allows a ServletException when the container cannot log in; this one never does.
    throw new ServletException("Login is done by the web service's authentication, not by the container");
  }

  public void logout()
    throws ServletException
  {
    throw new ServletException("Logout is done by the web service's authentication, not by the container");
  }

  public Collection<Part> getParts()
    throws IOException, ServletException
  {
    // No part is ever parsed; getPart throws the same way.
    throw new ServletException("No multipart configuration: the servlet reads the body itself");
  }

  public Part getPart(String name)
    throws IOException, ServletException
  {
    throw new ServletException("No multipart configuration: the servlet reads the body itself");
  }
}
