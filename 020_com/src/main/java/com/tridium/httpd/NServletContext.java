/*
 * Serves as the servlet context for one Httpd: it maps request URIs to registered servlets, holds
 * context attributes, and resolves mime types from a properties file. Servlets are registered
 * under an alias and looked up without regard to case, with the longest matching path prefix
 * winning and "/" as the fallback. Each registration wraps the servlet in a ServletInfo, which
 * initializes it at creation and destroys it on unregister. Mime types are loaded lazily on first
 * lookup and reloaded after the properties file is changed.
 */
package com.tridium.httpd;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.baja.nre.util.TextUtil;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * NServletContext
 *
 */
public class NServletContext
  extends Servlet3Context
  implements ServletContext
{
  /**
   * Initalize member fields.
   */
  private final void initFields()
  {
    // Default location, tried first as a file on disk and then as a classpath resource relative to
    // this class.
    mimePropsFile = "/mime.properties";
  }

  /**
   * Create a servlet context for the specified Httpd.
   */
  public NServletContext(Httpd httpd)
  {
    initFields();
    this.httpd = httpd;
    servletTable = new Hashtable(23);
  }

  /**
   * Set the mime properties file. The mime types are reloaded
   * from it on next use.
   */
  public void setMimePropsFile(String propsFile)
  {
    this.mimePropsFile = propsFile;
    // Clearing the cache makes the next getMimeType call read the new file instead of returning
    // types from the old one.
    mimeTypes = null; // force reload
  }

  /**
   * Get the attribute associated with a name.
   */
  public Object getAttribute(String name)
  {
    if (attrs == null) return null;
    return attrs.get(name);
  }

  /**
   * Get all the attribute names for this context.
   */
  public Enumeration getAttributeNames()
  {
    if (attrs == null) return (new Vector(0)).elements();
    return attrs.keys();
  }

  /**
   * Set a context attribute.
   */
  public void setAttribute(String name, Object value)
  {
    // The table is created on the first set, so the getters treat a null table as empty.
    if (attrs == null) attrs = new Hashtable(29);
    attrs.put(name, value);
  }

  /**
   * Remove an attribute.
   */
  public void removeAttribute(String name)
  {
    if (attrs == null) return;
    attrs.remove(name);
  }

  /**
   * Get an intial parameter. Returns null.
   */
  public String getInitParameter(String name)
  {
    return null;
  }

  /**
   * Get all intial parameters.
   */
  public Enumeration getInitParameterNames()
  {
    return (new Vector(0)).elements();
  }

  /**
   * Get context for specifed path
   */
  public ServletContext getContext(String path)
  {
    // There is only one context, so every path resolves to this one.
    return this;
  }

  /**
   * Return 2 for the major version
   */
  public int getMajorVersion()
  {
    // Together with getMinorVersion this reports servlet API version 2.4.
    return 2;
  }

  /**
   * Return 4 for the minor version
   */
  public int getMinorVersion()
  {
    return 4;
  }

  /**
   * Get a mime type from a file name's extention. It will return "text/plain"
   * for any file name whose extension is not recognized.
   */
  public String getMimeType(String file)
  {
    // Loads the table once; if neither the file nor the resource can be opened, or loading fails,
    // it stays null and loading is tried again on the next call.
    if (mimeTypes == null)
    {
      InputStream in = null;
      if (mimePropsFile != null)
      {
        File f = new File(mimePropsFile);
        if (f.exists())
        {
          try
          {
            in = new FileInputStream(f);
          }
          catch (Exception e) {}
        }
      }

      // Falls back to a classpath resource of the same name when the path is not an existing file
      // or could not be opened.
      if (in == null) in = getClass().getResourceAsStream(mimePropsFile);
      if (in != null)
      {
        mimeTypes = new Properties();
        try
        {
          mimeTypes.load(in);
        }
        catch (Exception e) { mimeTypes = null; }
        // The stream is closed whether or not loading succeeded.
        try { in.close(); } catch (Exception e) {}
      }
    }

    // Example: "Index.HTML" gives "html", which is looked up in the table; "README" has no dot,
    // gives null and so "text/plain".
    String ext = getExtension(file);
    if ((mimeTypes != null) && (ext != null))
    {
      return mimeTypes.getProperty(ext, "text/plain");
    }
    return "text/plain";
  }

  /**
   * Parse a file path for the extension. Convert it to lower case.
   */
  public String getExtension(String path)
  {
    try
    {
      int i = path.lastIndexOf('.');
      if (i == -1) return null;
      // Only the text after the last dot counts, so "a.tar.gz" yields "gz"; a trailing dot yields
      // an empty extension.
      return TextUtil.toLowerCase(path.substring(i+1));
    }
    catch (Exception e) { e.printStackTrace(System.out); }
    return null;
  }

  public String getRealPath(String path)
  {
    // Resolves the path against the configured document root.
    return HttpdUtils.getRealPath(httpd.getSettings().getDocRoot(), path);
  }

  public RequestDispatcher getRequestDispatcher(String path)
  {
    throw new UnsupportedOperationException();
  }

  public RequestDispatcher getNamedDispatcher(String alias)
  {
    throw new UnsupportedOperationException();
  }

  public String getServerInfo()
  {
    return httpd.getServerInfo();
  }

  public URL getResource(String path)
  {
    return null;
  }

  public InputStream getResourceAsStream(String path)
  {
    return null;
  }

  public void registerServlet(String alias, Servlet servlet, Dictionary initParams)
    throws ServletException
  {
    // aliases are matched case-insensitively
    String key = alias.toLowerCase();
    // Checked before building the ServletInfo, so a duplicate alias never has its servlet
    // initialized.
    ServletInfo entry = (ServletInfo)servletTable.get(key);
    if (entry != null)
      throw new ServletException("Duplicate alias: " + alias);

    // The constructor calls servlet.init; if that throws, the exception reaches the caller and
    // nothing is put in the table.
    entry = new ServletInfo(alias, servlet, initParams);
    servletTable.put(key, entry);
  }

  public void unregister(String alias)
  {
    // Lowercased to match the key form used by registerServlet.
    alias = alias.toLowerCase();
    ServletInfo entry = (ServletInfo)servletTable.get(alias);
    if (entry != null)
    {
      // The servlet is destroyed before its entry is removed; an unknown alias is ignored.
      entry.destroy();
      servletTable.remove(alias);
    }
  }

  /**
   * Find the servlet for the request uri, trying the longest registered
   * path prefix first and falling back to the "/" alias.
   */
  public ServletInfo getServletInfo(HttpRequest req)
    throws ServletException
  {
    String name = req.getRequestURI();
    ServletInfo servletInfo = null;
    int i = name.length();
    // Strips one trailing segment per pass: for "/a/b/c" it tries "/a/b/c", "/a/b", then "/a";
    // when the last '/' is at index 0 the loop ends with i == 0. A URI with no '/' leaves i at -1
    // and yields null.
    while (i > 0)
    {
      servletInfo = getServletInfo(name);
      if (servletInfo != null)
      {
        // The matched prefix is recorded on the request as its alias path.
        req.setAliasPath(name);
        return servletInfo;
      }
      i = name.lastIndexOf('/');
      if (i > 0) name = name.substring(0, i);
    }
    // A '/'-rooted URI with no matching prefix falls back to the "/" alias, with no alias path
    // set; the result is null if "/" is not registered.
    if ((i == 0) && (name.length() > 0))
    {
      req.setAliasPath(null);
      return getServletInfo("/");
    }
    return null;
  }

  private final ServletInfo getServletInfo(String name)
  {
    if (name == null) return null;
    // Keys are stored lowercased, so lookups ignore case.
    return (ServletInfo)servletTable.get(name.toLowerCase());
  }

  public Servlet getServlet(String name)
    throws ServletException
  {
    return null;
  }

  public Enumeration getServlets()
  {
    return (new Vector(0)).elements();
  }

  public Enumeration getServletNames()
  {
    return (new Vector(0)).elements();
  }

  public Set getResourcePaths(String path)
   {
    return new TreeSet();
  }

  public String getServletContextName()
  {
    return null;
  }

  public void log(Exception e, String message)
  {
    // Forwards to the two-argument form with the arguments swapped.
    log(message, e);
  }

  public void log(String message, Throwable t)
  {
    System.out.println(message);
    if (t != null) t.printStackTrace(System.out);
  }

  public void log(String message)
  {
    // With a null first argument and a String second, this binds to log(Exception, String), which
    // forwards to log(String, Throwable) with a null throwable, so only the message is printed.
    log(null, message);
  }

///////////////////////////////////////////////////////////////////////
//
///////////////////////////////////////////////////////////////////////

  public class ServletInfo
  {
    /**
     * Builds the servlet's config from this context and initializes the servlet at once; init
     * failures reach the caller as ServletException.
     */
    public ServletInfo(String alias, Servlet servlet, Dictionary initParams)
      throws ServletException
    {
      this.alias = alias;
      this.servlet = servlet;
      servletConfig = new NServletConfig(NServletContext.this, alias, servlet, initParams);
      servlet.init(servletConfig);
    }

    public String getAlias()       { return alias; }
    public Servlet getServlet()    { return servlet; }
    public ServletConfig getServletConfig()  { return servletConfig; }

    public void destroy()
    {
      // Nulling the servlet after destroy makes repeated calls no-ops; exceptions from destroy are
      // swallowed so unregister still removes the entry.
      if (servlet != null)
      {
        try { servlet.destroy(); } catch (Exception e) {}
        servlet = null;
      }
    }

    private String alias;
    private Servlet servlet;
    private ServletConfig servletConfig;
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private Httpd httpd;
  /**
   * Maps each lowercased alias to its ServletInfo.
   */
  private Hashtable servletTable;
  private String mimePropsFile;
  /**
   * Cached mime table; null until first loaded, after setMimePropsFile, or when loading failed.
   */
  private Properties mimeTypes;
  /**
   * Created lazily by setAttribute.
   */
  private Hashtable attrs;
}
