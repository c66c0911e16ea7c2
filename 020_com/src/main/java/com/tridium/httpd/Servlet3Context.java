package com.tridium.httpd;

import java.util.Collections;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

/**
 * Servlet3Context holds the members that the servlet 3.0 API adds to
 * ServletContext, as this server gives them: servlets are registered
 * by path through Httpd.registerServlet, so a context handed to a
 * servlet is already initialized and the 3.0 registration calls are
 * refused as the API says for that state.  Sessions are tracked by
 * cookie.
 */
public abstract class Servlet3Context
  implements ServletContext
{
  public String getContextPath()
  {
    // The empty string marks the root context, as the servlet API defines it.
    return "";
  }

  public int getEffectiveMajorVersion()
  {
    // The effective version is always the declared one.
    return getMajorVersion();
  }

  public int getEffectiveMinorVersion()
  {
    return getMinorVersion();
  }

  public boolean setInitParameter(String name, String value)
  {
    // Every 3.0 registration and configuration call throws IllegalStateException, as the API
    // requires once a context is initialized.
    throw initialized();
  }

  public ServletRegistration.Dynamic addServlet(String name, String className)
  {
    throw initialized();
  }

  public ServletRegistration.Dynamic addServlet(String name, Servlet servlet)
  {
    throw initialized();
  }

  public ServletRegistration.Dynamic addServlet(String name, Class<? extends Servlet> servletClass)
  {
    throw initialized();
  }

  public <T extends Servlet> T createServlet(Class<T> c)
    throws ServletException
  {
    // The instance is only created, never registered; create() needs an accessible no-argument
    // constructor.
    return create(c);
  }

  public ServletRegistration getServletRegistration(String name)
  {
    // Servlets are registered by path, not by name, so no registration is found here.
    return null;
  }

  public Map<String, ? extends ServletRegistration> getServletRegistrations()
  {
    return Collections.emptyMap();
  }

  public FilterRegistration.Dynamic addFilter(String name, String className)
  {
    throw initialized();
  }

  public FilterRegistration.Dynamic addFilter(String name, Filter filter)
  {
    throw initialized();
  }

  public FilterRegistration.Dynamic addFilter(String name, Class<? extends Filter> filterClass)
  {
    throw initialized();
  }

  public <T extends Filter> T createFilter(Class<T> c)
    throws ServletException
  {
    return create(c);
  }

  public FilterRegistration getFilterRegistration(String name)
  {
    return null;
  }

  public Map<String, ? extends FilterRegistration> getFilterRegistrations()
  {
    return Collections.emptyMap();
  }

  public SessionCookieConfig getSessionCookieConfig()
  {
    // Refused outright: this server sets its session cookies elsewhere.
    throw new UnsupportedOperationException("Session cookies are set by the server's session context");
  }

  public void setSessionTrackingModes(Set<SessionTrackingMode> modes)
  {
    throw initialized();
  }

  public Set<SessionTrackingMode> getDefaultSessionTrackingModes()
  {
    // Cookies are the only tracking mode, and setSessionTrackingModes cannot change that.
    return EnumSet.of(SessionTrackingMode.COOKIE);
  }

  public Set<SessionTrackingMode> getEffectiveSessionTrackingModes()
  {
    return EnumSet.of(SessionTrackingMode.COOKIE);
  }

  public void addListener(String className)
  {
    throw initialized();
  }

  public <T extends EventListener> void addListener(T listener)
  {
    throw initialized();
  }

  public void addListener(Class<? extends EventListener> listenerClass)
  {
    throw initialized();
  }

  public <T extends EventListener> T createListener(Class<T> c)
    throws ServletException
  {
    return create(c);
  }

  public JspConfigDescriptor getJspConfigDescriptor()
  {
    return null;
  }

  public ClassLoader getClassLoader()
  {
    return getClass().getClassLoader();
  }

  public void declareRoles(String... roles)
  {
    throw initialized();
  }

  private static <T> T create(Class<T> c)
    throws ServletException
  {
    try
    {
      return c.newInstance();
    }
    catch (Exception e)
    {
      // Any failure, including an exception the constructor throws, comes back as a
      // ServletException that names the class.
      throw new ServletException("Cannot create " + c.getName(), e);
    }
  }

  private static IllegalStateException initialized()
  {
    // A new exception is built for each call; the callers throw it.
    return new IllegalStateException("The servlet context is already initialized");
  }
}
