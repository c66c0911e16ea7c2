package javax.baja.web;

import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BLoginTemplate; super class for templates used to render 
 * login pages.
 */
public abstract class BLoginTemplate 
  extends BObject
{

////////////////////////////////////////////////////////////////
// Abstract Methods
////////////////////////////////////////////////////////////////

  /**
   * Renders the login page.
   */
  public abstract void write(BWebService webService, HttpServletRequest req, HttpServletResponse resp, boolean isSecureSession)
    throws Exception;

  /**
   * Maps the specified resource to the ord of a file.
   */
  public abstract BOrd resourceToOrd(String resource);
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BLoginTemplate.class);
  /**
   * Every subclass that does not override getType reports this base type, so a concrete template
   * should override it to be told apart from other login templates.
   */
  public Type getType() { return TYPE; }  
  
////////////////////////////////////////////////////////////////
// Logging
////////////////////////////////////////////////////////////////
  
  static public Log log = Log.getLog("web.auth");
  
}
