package javax.baja.web;

import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.TextUtil;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BWebServlet implements a servlet based web service.
 *
 */
public abstract class BWebServlet
  extends BAbstractService
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

//begin property servletName
  
  /**
   * Slot for the <code>servletName</code> property.
   * @see #getServletName
   * @see #setServletName
   */
  public static final Property servletName = newProperty( 0, "", null );

  /**
   * Get the <code>servletName</code> property.
   * @see #servletName
   */
  public String getServletName() { return getString( servletName ); }

  /**
   * Set the <code>servletName</code> property.
   * @see #servletName
   */
  public void setServletName( String v ) { setString( servletName, v, null ); }

//end property servletName  

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
   
  public Type getType() { return TYPE; }
  /**
   * Subclasses that do not override getServiceTypes are still registered under this base type.
   */
  public static final Type TYPE = Sys.loadType(BWebServlet.class);

  public Type[] getServiceTypes()
  { 
    // A fresh array is returned on each call, so callers may change it without side effects.
    return new Type[] { TYPE };
  }  
   
////////////////////////////////////////////////////////////////
// Resolve
////////////////////////////////////////////////////////////////
   
  /**                   
   * Return the target to act upon.  
   * By default we use baseOrdTarget from 
   * webOp.
   */ 
  public OrdTarget resolve(WebOp op)
    throws Exception
  {
    // Subclasses override this to act on some object other than the base ord target of the
    // request.
    return op.getBaseOrdTarget();
  }
   
////////////////////////////////////////////////////////////////
// Servlet Methods
////////////////////////////////////////////////////////////////

  /** 
   * Give this service handler a chance to service the request
   * and response presented by the specified webOp.
   */
  public void service(WebOp op)
    throws Exception
  {                  
    HttpServletRequest req = op.getRequest();
    
    // The name is lowercased, so the method match is case-insensitive; only GET, POST, PUT and
    // DELETE are sent on to a handler.
    String method = TextUtil.toLowerCase(req.getMethod());
    if (method.equals("get"))
    {
      doGet(op);
    }                   
    else if (method.equals("post"))
    {     
      doPost(op);
    }                              
    else if (method.equals("put"))
    {
      doPut(op);
    } 
    else if (method.equals("delete"))
    {
      doDelete(op);
    } 
    else
    {         
      // Other methods such as HEAD and OPTIONS get 405 with the lowercased method name, and no
      // handler is called.
      op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, method);
    }                
  }
  
  /**
   * Called by service() to give this servlet a chance to respond 
   * to an http GET request.  The default implementation returns 
   * an error message.  Override this method to return page.
   *
   * <p>Here's an example of how to override this method to return a 
   * static web page:
   *
   *<xmp>public void doGet(WebOp op) throws Exception
   *{
   *    op.getResponse().setContentType("text/html");
   *    PrintWriter out = op.getWriter();
   *    out.println(
   *            "<HTML><HEAD><TITLE>Hello World</TITLE></HEAD>" +
   *            "<BODY><H1>Hello World</H1></BODY></HTML>");
   *}</xmp>
   *</p>
   */
  public void doGet(WebOp op) throws Exception
  {
    op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "get");
  }  
  
  /**
   * Called by service() to give this servlet a chance to respond 
   * to an http DELETE request.  The default implementation returns
   * an error message.
   *
   * @see #doGet
   */
  public void doDelete(WebOp op) throws Exception
  {
    op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "delete");
  }     
  
  /**   
   * Called by service() to give this servlet a chance to respond 
   * to an http POST request.
   * @see #doGet 
   */
  public void doPost(WebOp op) throws Exception
  {              
    String protocol = op.getRequest().getProtocol();
    String msg = "Post not allowed";
    // A protocol ending in "1.1" gets 405, while "HTTP/1.0" and other protocols get 400.
    if (protocol.endsWith("1.1"))
    {
      op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, msg);
    }
    else
    {
      op.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
    } 
  }      
  
  
  /**
   * Called by service() to give this servlet a chance to respond to 
   * an HTTP PUT request.
   *
   * @see #doGet
   */
  public void doPut(WebOp op) throws Exception
  {
    String protocol = op.getRequest().getProtocol();
    String msg = "Put not allowed";
    // The same rule applies here as in doPost: 405 for 1.1 and 400 for anything else.
    if (protocol.endsWith("1.1"))
    {
      op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, msg);
    }
    else
    {
      op.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
    } 
  }      
 
////////////////////////////////////////////////////////////////
// Framework
//////////////////////////////////////////////////////////////// 

  public Object fw(int id, Object arg1, Object arg2, Object arg3, Object arg4)
  {
    switch(id)
    {          
    // Registering with the web service happens on start and unregistering on stop, so the servlet
    // name can only be looked up while the service runs.
    case 11:    register(); break;     // started
    case 12:    unregister(); break;   // stopping
    // A change to any other property is ignored here; only a new servletName forces the mapping to
    // be rebuilt.
    case 2:     if(((Property)arg1).getName().equals(servletName.getName())) reregister(); break;  // changed
    default:    break;
    }
    // The super call always runs after the switch, so the framework's own handling of each event
    // is kept.
    return super.fw(id, arg1, arg2, arg3, arg4);
  }
  
  void register()
  {
    try
    {     
      // If the web service is missing or registration throws, the error is swallowed and the
      // servlet stays unregistered without any report.
      BWebService hs = (BWebService)Sys.getService(BWebService.TYPE);
      hs.register(this);
    }
    catch(Exception e) { /* ignore */ }
  } 
  
  void unregister()
  {
    try
    {
      BWebService hs = (BWebService)Sys.getService(BWebService.TYPE);
      hs.unregister(this);
    }
    catch(Exception e) { /* ignore */ }
  }

  /**
   * The old name is always dropped first, even when stopped, so that a rename never leaves a stale
   * mapping behind.
   */
  void reregister()
  {
    unregister();
    // A servlet that is not running keeps no registration after a rename.
    if (!isRunning()) return;
    register();
  }
      
  void setValidServletName(boolean val)
  {                    
    // A true value clears the fault bit and a false one sets it; the other status bits are kept as
    // they were.
    setStatus(BStatus.make(getStatus(), BStatus.FAULT, !val));
    // updateStatus is called after the bit is set, so the new fault state is passed on straight
    // away.
    updateStatus();   
  }
  
}
