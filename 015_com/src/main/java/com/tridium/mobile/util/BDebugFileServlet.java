package com.tridium.mobile.util;

import java.io.File;
import java.io.IOException;

import javax.baja.file.BIFile;
import javax.baja.file.FileUtil;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A simple Servlet to load file resources out of the home directory.
 * It only supports GETs.
 * System Property "mobile.debug" enables this Servlet
 */
public final class BDebugFileServlet  extends BWebServlet
{
  public Type getType()
  {
    return TYPE;
  }
    
  /////////////////////////////////////////////////////////////////
  // Lifecycle
  /////////////////////////////////////////////////////////////////  
  public void started()
    throws Exception
  {
    // Changes the flags of the servletName slot when the servlet starts.
    setFlags(servletName, 4);
  }

  /////////////////////////////////////////////////////////////////
  // Operation
  /////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes()
  {
    return new Type[] { getType() };
  }
  
  /**
   * @return The location for this servlet
   */
  public String getServletName()
  {
    return "debugFile";   
  }
  
/**
   * Handler for GET
   *
   * @param  op  web operation context
   * @throws Exception if the file cannot be resolved or written
   */
  public void doGet(WebOp op)
    throws Exception
  {
    // Only answers when the system property mobile.debug is exactly "true"; any other value is
    // refused with 405.
    if(!System.getProperty("mobile.debug", "false").equals("true"))
    {
      HttpServletResponse response = op.getResponse();
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Mobile Debug not enabled!");      
    }
    else if(!isOperational())
    {
      HttpServletResponse response = op.getResponse();
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Servlet not enabled!");            
    }
    else
    {
      HttpServletRequest request = op.getRequest();
      String uri = request.getRequestURI();
      // Everything after the first "debugFile" in the URI is taken as the file path, such as
      // "/C:/niagara/x.js" on Windows.
      String relarguments=uri.substring(uri.indexOf(getServletName())+getServletName().length(),uri.length());
      // A path outside the home directory is rejected here, before the ord is resolved.
      if(resolveHomeFile(relarguments) == null)
      {
        HttpServletResponse response = op.getResponse();
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "file not found");
        return;
      }
      BIFile file = (BIFile)BOrd.make("file:"+relarguments).get();
      if(file.isDirectory())
      {
        HttpServletResponse response = op.getResponse();
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "file is directory");             
      }
      else
      {
        HttpServletResponse response = op.getResponse();
        // A file of 2 GB or more does not fit in the int cast.
        int size = (int) file.getSize();
        String mimeType = file.getMimeType();
        response.setContentType(mimeType);
        response.setContentLength(size);
        FileUtil.pipe(file.getInputStream(), response.getOutputStream());
      }
    }
  }
  
  /**
   * Resolves a requested path against the home directory, returning null
   * if it does not lie within that directory.
   */
  private static File resolveHomeFile(String path)
    throws IOException
  {
    // Paths must start with the ord-form home prefix, for example "/C:/niagara/".
    String prefix = MobileUtil.bajaHomePathForOrd;
    if(!path.startsWith(prefix))
    {
      return null;
    }
    // The path is also resolved as an ord, so it must not carry ord separators.
    String rest = path.substring(prefix.length());
    if(rest.indexOf('|') >= 0)
    {
      return null;
    }
    File base = new File(MobileUtil.bajaHomePath).getCanonicalFile();
    // Canonical paths resolve ".." and links, so an escaping path fails the prefix test below.
    File target = new File(base, rest).getCanonicalFile();
    String basePath = base.getPath();
    // A trailing separator stops a sibling such as "homeX" from matching the prefix "home".
    if(!basePath.endsWith(File.separator))
    {
      basePath = basePath + File.separator;
    }
    return target.getPath().startsWith(basePath) ? target : null;
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
// BEGIN CONSTRUCTOR
  public BDebugFileServlet()
  {
  }
      
/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

  public static final Type TYPE = Sys.loadType(BDebugFileServlet.class);
}
