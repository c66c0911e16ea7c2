package javax.baja.nhtml;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BServletView;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BNhtmlServletView is base class for a Web servlet page 
 * using the NHTML HTML templating syntax.  Implementors 
 * of this class override getFileOrd to specify the ord
 * to the file implementing the page.
 */
public abstract class BNhtmlServletView
  extends BServletView
{

  /**
   * Get the ord of the NHTML file that this page renders.
   */
  public abstract BOrd getFileOrd();

  /**
   * Is the servlet page usable?  If this returns false, GET
   * requests are answered with a 503 error.
   */
  public abstract boolean isEnabled(WebOp op);

  /**
   * Handle an HTTP GET.  This callback is invoked on a GET request.
   * By default we generate the page from ord file referenced by 
   * getFileOrd(), and then stream it back to the client.
   */
  public void doGet(WebOp op)
    throws Exception
  {
    // The 503 is sent before any headers are set or the file is loaded.
    if (!isEnabled(op)) { op.getResponse().sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE); return; }

    // set cache-control
    op.getResponse().setHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=-1");
    op.getResponse().setHeader("Pragma", "no-cache, no-store");
    op.getResponse().setHeader("Expires", "-1");
    op.getResponse().setHeader("Last-Modified", "-1");

    // generate the NHTML file
    BNhtmlFile file = (BNhtmlFile)getFileOrd().get();
    NhtmlGen gen = new NhtmlGen(file);

    // write
    op.setContentType("text/html");
    // The view is the root and the WebOp is the starting base target, so macros resolve against
    // this request.
    gen.write(this, op, op.getWriter());
  }

  /**
   * Handle an HTTP POST.  This callback is invoked on a POST request.
   * We assume the payload into the POST is a standard form post 
   * (MIME type is application/x-www-form-urlencoded)  Then we route
   * the form post to the first action whose name matches a parameter.
   * After processing the form, we redirect back to this view's ord.
   */
  public void doPost(WebOp op)
    throws Exception
  {
    // set cache-control
    op.getResponse().setHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=-1");
    op.getResponse().setHeader("Pragma", "no-cache, no-store");
    op.getResponse().setHeader("Expires", "-1");
    op.getResponse().setHeader("Last-Modified", "-1");

    // if form post, route post action
    String type = op.getRequest().getContentType();
    // getContentType returns null when the request has no content type, which is not a form post.
    // Parameters after the media type, such as a charset, are ignored when matching.
    if (type != null && type.split(";")[0].trim().equalsIgnoreCase("application/x-www-form-urlencoded"))
    {
      Map map = op.getRequest().getParameterMap();
      // Parameter map order decides which action runs when several names match; only the first is
      // invoked.
      for(Iterator it=map.keySet().iterator(); it.hasNext();)
      {
        String key = (String)it.next();
        WebAction a = getAction(key);
        if (a != null)
        {
          // route to action
          a.invoke(this, op, map);

          // after handling post, send back redirect to orginal ord
          op.getResponse().setStatus(HttpServletResponse.SC_SEE_OTHER);

          String loc = "/ord?" + op.getOrd();
          op.getResponse().setHeader("Location", loc);
          // Requests the output stream so no writer is used; the redirect has no body.
          op.getOutputStream();
          return;
        }
      }
    }

    // not handled - just send a 404 error
    op.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Get the action with the given name, loading the actions on first use.
   */
  public WebAction getAction(String name)
  {
    // The lock makes sure the map is built once even with concurrent requests.
    synchronized(actionLock)
    {
      if (actionMap == null) actionMap = loadActions();
      return (WebAction)actionMap.get(name);
    }
  }

  /**
   * Collects public methods of the runtime class, inherited ones included, that take (WebOp, Map)
   * or supertypes of those. Only the first method seen with a given name is kept, so overloads do
   * not replace it.
   */
  private final HashMap loadActions()
  {
    // find public methods taking (WebOp, Map)
    Method[] methods = getClass().getMethods();
    actionMap = new HashMap();
    for(int i=0; i<methods.length; ++i)
    {
      Class[] params = methods[i].getParameterTypes();
      if (params.length != 2)                             continue;
      // isAssignableFrom on the parameter accepts methods whose parameter is WebOp or Map or any
      // supertype of them.
      if (!params[0].isAssignableFrom(cachedWebOpClass)) continue;
      if (!params[1].isAssignableFrom(cachedMapClass))   continue;
      if (actionMap.get(methods[i].getName()) != null)    continue;
      WebAction a = new WebAction(methods[i]);
      actionMap.put(a.getName(), a);
    }
    return actionMap;
  }

  private static class WebAction
  {
    public WebAction(Method method) { this.method = method; }
    public String getName() { return method.getName(); }
    public void invoke(Object target, WebOp op, Map post) throws Exception
    {
      method.invoke(target, new Object[] { op, post });
    }
    private Method method;
  }

  static { cachedWebOpClass  = loadClass("[Ljavax.baja.web.WebOp;", false); }
  static Class cachedWebOpClass;

  static { cachedMapClass  = loadClass("[Ljava.util.Map;", false); }
  static Class cachedMapClass;

////////////////////////////////////////////////////////////////
// User Agent
////////////////////////////////////////////////////////////////

  /**
   * Return the user agent string for this request.
   */
  public String getUserAgent(Context cx)
  {
    // Only a WebOp carries an HTTP request; any other context gives null.
    if (cx instanceof WebOp)
    {
      HttpServletRequest req = ((WebOp)cx).getRequest();
      return req.getHeader("User-Agent");
    }
    return null;
  }

  /**
   * Does client use Safari, Chrome, or other WebKit based browser
   */
  public boolean webkit(Context cx)
  {
    // Plain substring tests on the User-Agent, so several may be true at once; Chrome agents
    // usually also contain "Safari" and "WebKit".
    String str = getUserAgent(cx);
    if (str == null) return false;
    return str.indexOf("WebKit") != -1;
  }

  /**
   * Does client use Google Chrome browser
   */
  public boolean chrome(Context cx)
  {
    String str = getUserAgent(cx);
    if (str == null) return false;
    return str.indexOf("Chrome") != -1;
  }

  /**
   * Does client use Firefox browser
   */
  public boolean firefox(Context cx)
  {
    String str = getUserAgent(cx);
    if (str == null) return false;
    return str.indexOf("Firefox") != -1;
  }

  /**
   * Does client use Apple Safari browser
   */
  public boolean safari(Context cx)
  {
    String str = getUserAgent(cx);
    if (str == null) return false;
    return str.indexOf("Safari") != -1;
  }

  /**
   * Does client use IPhone browser
   */
  public boolean iphone(Context cx)
  {
    String str = getUserAgent(cx);
    if (str == null) return false;
    return str.indexOf("iPhone") != -1;
  }

  /**
   * Does client use iPad browser
   */
  public boolean ipad(Context cx)
  {
    String str = getUserAgent(cx);
    if (str == null) return false;
    return str.indexOf("iPad") != -1;
  }

  /**
   * Does client use Android browser
   */
  public boolean android(Context cx)
  {
    String str = getUserAgent(cx);
    if (str == null) return false;
    return str.indexOf("Android") != -1;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Load the named class; unless isArray is set, the component
   * type of the named array class is returned.
   */
  static Class loadClass(String name, boolean isArray)
  {
    try
    { 
      Class c = Class.forName(name); 
      if (!isArray) c = c.getComponentType();
      return c;
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

  static { cachedServletViewClass  = loadClass("[Ljavax.baja.nhtml.BNhtmlServletView;", false); }
  static Class cachedServletViewClass;
  
  /**
   * Get this component type.
   */
  public Type getType() { return TYPE; }
  /**
   * This static field hold this component type.
   */
  public static final Type TYPE = (Type)Sys.loadType(cachedServletViewClass);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private final void initActionLock()
  {
    actionLock = new Object();
  }


  /**
   * Subclasses of this class should derive their implementation
   * from this constructor.
   */
  protected BNhtmlServletView() 
  { 
    // The lock is created before any getAction call can happen.
    initActionLock();
  }


  private Object actionLock;
  private HashMap actionMap;

}
