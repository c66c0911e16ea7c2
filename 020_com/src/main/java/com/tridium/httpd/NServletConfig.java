package com.tridium.httpd;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * NServletConfig is the configuration of a registered servlet.
 *
 */
public class NServletConfig
     implements ServletConfig
{
  public NServletConfig(ServletContext context,
                        String alias, Servlet servlet, Dictionary initParams)
  {
    this.context    = context;
    this.alias      = alias;
    this.servlet    = servlet;
    this.initParams = initParams;
  }

  /**
   * Get the inital parameter by name.
   */
  public String getInitParameter(String name)
  {
    // Without init params, names come back as an empty enumeration and every lookup returns null.
    if (initParams == null) return null;
    // A non-String value in initParams makes this cast throw ClassCastException.
    return (String)initParams.get(name);
  }

  /**
   * Get an enumeration of the inital parameter names.
   */
  public Enumeration getInitParameterNames()
  {
    if (initParams == null) return (new Vector(0)).elements();
    return initParams.keys();
  }

  /**
   * Get the associated ServletContext.
   */
  public ServletContext getServletContext()
  {
    return context;
  }

  /**
   * Get the servlet name.
   */
  public String getServletName()
  {
    // With no alias, the servlet's fully qualified class name is used, so servlet must then be
    // non-null.
    if (alias != null) return alias;
    return servlet.getClass().getName();
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private ServletContext context;
  private String alias;
  private Servlet servlet;
  private Dictionary initParams;

}
