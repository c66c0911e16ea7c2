package javax.baja.web;

import javax.baja.agent.BIAgent;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BServletView is the base class for all servlet based views.
 *
 */
public abstract class BServletView
  extends BSingleton
  implements BIAgent {

  /** 
   * Returns the type of this object.
   */
  public Type getType() { return TYPE; }

  /**
   * Give this web view a chance to service the request and response presented by the specified <tt>WebOp</tt>.
   *
   * @param op <tt>WebOp</tt> object containing the request from the client and info that can be used to construct the response.
   */
  public void service(WebOp op)
    throws Exception
  {
    // The request comes from the WebOp, so a subclass that overrides service sees the same request
    // that doGet and doPost are given.
    HttpServletRequest req = op.getRequest();
  
    // The method name is lowercased first, so "GET", "Get" and "get" all reach doGet; comparing
    // the raw value would reject clients that send other casings.
    String method = TextUtil.toLowerCase(req.getMethod());
    if (method.equals("get"))
    {
      doGet(op);
    }
    else if (method.equals("post"))
    {
      doPost(op);
    }
    else
    {
      // Any method other than GET or POST, such as HEAD, PUT or OPTIONS, is refused with 405 and
      // the lowercased method name as the message.
      op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, method);
    }                
  }

  /**
   * Called by service() to give this view a chance to respond to an HTTP GET request.
   *
   * <p>
   * Here's an example of how to override this method to return a static web page:
   *
   *<xmp>public void doGet(WebOp op) throws IOException
   *{
   *    op.getResponse().setContentType("text/html");
   *    PrintWriter out = op.getWriter();
   *    out.println(
   *            "<HTML><HEAD><TITLE>Hello World</TITLE></HEAD>" +
   *            "<BODY><H1>Hello World</H1></BODY></HTML>");
   *}</xmp>
   *</p>
   *
   * @param op <tt>WebOp</tt> object containing the request from the client and info that can be used to construct the response.
   */
  public void doGet(WebOp op) throws Exception
  {
    // The default refuses GET, so a view that serves pages has to override doGet.
    op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "get");
  }
  /**
   * Called by service() to give this view a chance to respond to an HTTP POST request.
   * @see #doGet
   */
  public void doPost(WebOp op) throws Exception
  {
    String protocol = op.getRequest().getProtocol();
    String msg = "Post not allowed";
    // The protocol string usually looks like "HTTP/1.1" or "HTTP/1.0"; only a name ending in "1.1"
    // gets 405, and anything else, including 1.0, gets 400.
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
   * The type of this class.
   */
  public static final Type TYPE = Sys.loadType(BServletView.class);
  
}
