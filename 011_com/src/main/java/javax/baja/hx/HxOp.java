package javax.baja.hx;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.security.BPermissions;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.io.HtmlWriter;
import javax.baja.web.WebOp;

/**
 * HxOp is one web request as an hx view works on it (a WebOp): the
 * target the view draws, the writer the HTML goes to, and the path of
 * the view in the page.  Each nested view (a field editor of a
 * property, a row of a table, ...) gets its own op through
 * make(name, target): its path is the parent's path plus the name, and
 * scope() puts that path in front of the names of the form elements the
 * view writes, so that the values posted back come to the view which
 * wrote them.
 */
public class HxOp
  extends WebOp
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * The root op of a request: its target is the target of the web op,
   * its path is empty, and the HTML goes to the response.
   */
  public HxOp(WebOp op)
    throws Exception
  {
    // Writes straight to the response writer; getContent of this op is empty.
    this(op, new HtmlWriter(op.getWriter()));
  }

  /**
   * The root op of a request writing to the given writer.
   */
  public HxOp(WebOp op, HtmlWriter out)
    throws Exception
  {
    super(op, op.getService(), op.getRequest(), op.getResponse());
    this.webOp = op;
    // A root is its own root. Head lists, onload code, files, the post body and the raw and
    // dynamic flags live on the root and are shared by all ops made from it.
    this.root = this;
    this.path = "";
    this.out = out;
    this.facets = op.getFacets();
  }

  /**
   * The root op of a request whose HTML goes to content (getContent).
   */
  public HxOp(WebOp op, java.io.StringWriter content)
    throws Exception
  {
    this(op, new HtmlWriter(content));
    // Set after this(...), which has to come first. It marks this root as writing to a buffer that
    // getContent can read.
    this.content = content;
  }

  /**
   * A nested op named name, drawing target: as make(name, target).
   */
  public HxOp(String name, HxOp parent, OrdTarget target)
  {
    this(parent, name, target);
  }

  /**
   * A nested op drawing the target (normally resolved on the parent):
   * its base is the target, whose base is the parent.
   */
  protected HxOp(HxOp parent, String name, OrdTarget target)
  {
    // The target of the nested op wraps the given target, so the given target's base chain stays
    // reachable.
    super(new OrdTarget(target, target.get()), parent.getService(), parent.getRequest(), parent.getResponse());
    this.webOp = parent.webOp;
    this.root = parent.root;
    this.out = parent.out;
    // A null name keeps the parent's path, so a nested view's form names share the parent's scope.
    this.path = name == null ? parent.path : parent.scope(name);
    // The target's facets are laid over the parent's.
    this.facets = BFacets.make(parent.getFacets(), target.getFacets());
    // The flags and settings below are copied at creation, so later changes on the parent do not
    // reach ops already made.
    this.readonly = parent.readonly;
    this.update = parent.update;
    this.profile = parent.profile;
    this.config = parent.config;
  }

  /**
   * Make the op of a nested view named name, drawing target.
   */
  public HxOp make(String name, OrdTarget target)
  {
    return new HxOp(this, name, target);
  }

  /**
   * Make the op of a nested view drawing target: named after the slot
   * that holds the target (a child widget or binding of a px tree), in
   * the same scope if it is held by none.
   */
  public HxOp make(OrdTarget target)
  {
    BObject t = target.get();
    // A value that is not a BComplex has no slot name, so its op stays in this op's scope.
    String name = t instanceof javax.baja.sys.BComplex ? ((javax.baja.sys.BComplex)t).getName() : null;
    return make(name, target);
  }

  /**
   * Make the op of a nested view named name, drawing value with the
   * given facets.
   */
  public HxOp make(String name, BObject value, BFacets facets)
  {
    // The given facets are merged last, so they override those of the parent and the target.
    return make(name, new OrdTarget(this, value)).mergeFacets(facets);
  }

////////////////////////////////////////////////////////////////
// Path
////////////////////////////////////////////////////////////////

  /**
   * The path of this op in the page: the names of the ops from the
   * root down to this one, joined by '.'; "" for the root.
   */
  public String getPath()
  {
    return path;
  }

  /**
   * A name for a nested op of this one, unique in the page and the same
   * in every request of the page: the path with '_' for '.', "hx" for
   * the root.
   */
  public String getUniqueName()
  {
    // For example, path "a.b" gives "a_b"; the root gives "hx".
    return path.length() == 0 ? "hx" : path.replace('.', '_');
  }

  /**
   * The name of a form element of this op's view: the path and the
   * name, joined by '.'.
   */
  public String scope(String name)
  {
    // For example, path "a" with name "x" gives "a.x"; at the root, "x" is left as it is.
    if (path.length() == 0) return name;
    return path + "." + name;
  }

////////////////////////////////////////////////////////////////
// Request
////////////////////////////////////////////////////////////////

  public WebOp getWebOp() { return webOp; }

  public void sendError(int code, String msg)
    throws java.io.IOException
  {
    getResponse().sendError(code, msg);
  }

  /**
   * Show an error met while writing a view in the page: the message of
   * the exception, escaped, where the view would stand.
   */
  public void sendError(Exception e)
    throws java.io.IOException
  {
    // The error is logged and also written where the view would stand, so the rest of the page is
    // still drawn.
    BHxView.log.error("Cannot write " + getPath(), e);
    out.w("<span class='hx-error'>").safe(String.valueOf(e)).w("</span>");
  }

  /**
   * True if the request is an asynchronous action invocation of the
   * page (header "X-Hx-Request: action"): its body is the ord of the
   * action, a new line and the encoded argument (or "null").
   */
  public boolean isAction()
  {
    return "action".equals(getRequest().getHeader(REQUEST_HEADER));
  }

  /**
   * True if the request asks for the menu of the actions of a component
   * (header "X-Hx-Request: actionMenu"): its body is the ord of the
   * component.
   */
  public boolean isShowActionMenu()
  {
    return "actionMenu".equals(getRequest().getHeader(REQUEST_HEADER));
  }

  /** The request header that marks the asynchronous requests of a page. */
  public static final String REQUEST_HEADER = "X-Hx-Request";

  /**
   * The value posted for the form element name of this op's view
   * (scoped), or null if the request has none.
   */
  public String getFormValue(String name)
  {
    return getRequest().getParameter(scope(name));
  }

  /**
   * The names (without this op's path) of the form values posted
   * inside this op's scope.
   */
  public String[] getFormKeys()
  {
    ArrayList acc = new ArrayList();
    // The prefix ends in '.', so for path "a" the name "ab.x" is not matched. "a.x" gives "x", and
    // "a.b.y" gives "b.y", so values of nested views are included. At the root, every name is
    // returned.
    String prefix = path.length() == 0 ? "" : path + ".";
    for (Enumeration e = getRequest().getParameterNames(); e.hasMoreElements(); )
    {
      String n = (String)e.nextElement();
      if (n.startsWith(prefix)) acc.add(n.substring(prefix.length()));
    }
    return (String[])acc.toArray(new String[acc.size()]);
  }

  /**
   * The body of the request as text (UTF-8), read once and kept by the
   * root op.
   */
  public String getPostBody()
  {
    // The request stream can be read only once, so the text is kept on the root and shared by all
    // ops of the request.
    if (root.postBody == null)
    {
      try
      {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = getRequest().getInputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        root.postBody = buf.toString("UTF-8");
      }
      catch (java.io.IOException e)
      {
        // An I/O error is rethrown unchecked, so callers need not declare it.
        throw new IllegalStateException("Cannot read the request body: " + e);
      }
    }
    return root.postBody;
  }

  /**
   * Keep a file posted in a multipart form under its form name.
   */
  public void setFile(String name, javax.baja.file.BIFile file) { root.files.put(name, file); }

  /**
   * The file posted under the form name, or null.
   */
  public javax.baja.file.BIFile getFile(String name) { return (javax.baja.file.BIFile)root.files.get(name); }

  /**
   * The value kept under the name in the session of the request, or
   * null.
   */
  public Object getAttribute(String name)
  {
    // getSession(false) avoids making a session just to read a value.
    javax.servlet.http.HttpSession s = getRequest().getSession(false);
    return s == null ? null : s.getAttribute(name);
  }

  /**
   * Keep the value under the name in the session of the request, for
   * the requests that follow.
   */
  public void setAttribute(String name, Object value)
  {
    // A session is made if the request has none yet.
    getRequest().getSession(true).setAttribute(name, value);
  }


////////////////////////////////////////////////////////////////
// Output
////////////////////////////////////////////////////////////////

  public HtmlWriter getHtmlWriter() { return out; }

  /**
   * What the ops of the request wrote so far, if the root op writes to
   * a buffer (HxOp(WebOp, StringWriter)); else empty.
   */
  public StringBuffer getContent()
  {
    // Flush, so text still held by the writer is in the buffer.
    out.flush();
    // Always the root's buffer, so a nested op returns what every op of the request wrote.
    return root.content == null ? new StringBuffer() : root.content.getBuffer();
  }

  /**
   * Add a script file (the ord of the file) for the page's head, once.
   */
  public void addJavaScript(String script)
  {
    // The order of addition is kept and a repeat is dropped. onload and onresize code is not
    // checked for repeats.
    if (!root.scripts.contains(script)) root.scripts.add(script);
  }

  /**
   * Add code the page runs when it has loaded.
   */
  public void addOnload(String code)
  {
    root.onload.add(code);
  }

  /**
   * Add a style sheet (the ord of its file) for the page's head, once.
   */
  public void addStyleSheet(String ord)
  {
    if (!root.styleSheets.contains(ord)) root.styleSheets.add(ord);
  }

  public String[] getStyleSheets()
  {
    return (String[])root.styleSheets.toArray(new String[root.styleSheets.size()]);
  }

  /**
   * Add jQuery (the hx module's jquery/jquery.min.js) to the page's
   * scripts, once.
   */
  public void jQuery()
  {
    addJavaScript("module://hx/jquery/jquery.min.js");
  }

  /**
   * The lexicon of the module in the language of this request.
   */
  public javax.baja.util.Lexicon getLexicon(String module)
  {
    return javax.baja.util.Lexicon.make(module, this);
  }

  /**
   * Add code the page runs each time its window is resized.
   */
  public void addOnresize(String code)
  {
    root.onresize.add(code);
  }

  /**
   * The pieces of code added by addOnresize, in the order added.
   */
  public String[] getOnresize()
  {
    return (String[])root.onresize.toArray(new String[root.onresize.size()]);
  }

  /**
   * Add code the page runs as it is read, before it has loaded (once
   * per distinct text).
   */
  public void addGlobal(String code)
  {
    if (!root.globals.contains(code)) root.globals.add(code);
  }

  public String[] getGlobals()
  {
    return (String[])root.globals.toArray(new String[root.globals.size()]);
  }

  /**
   * The pieces of code added by addOnload, in the order added.
   */
  public String[] getOnload()
  {
    return (String[])root.onload.toArray(new String[root.onload.size()]);
  }

  public String[] getJavaScript()
  {
    return (String[])root.scripts.toArray(new String[root.scripts.size()]);
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  /**
   * True while the op draws an update of a page already shown
   * (scripts that set new values) instead of the page itself.
   */
  public boolean isUpdate() { return update; }

  public void setUpdate(boolean update) { this.update = update; }

  public boolean isReadonly() { return readonly; }

  public void setReadonly(boolean readonly) { this.readonly = readonly; }

  /**
   * True if the view may let the user change the target: the op is not
   * read only and the user may write to the target.
   */
  public boolean canWrite()
  {
    if (readonly) return false;
    BPermissions p = getPermissionsForTarget();
    // Either operator or admin write is enough.
    return p.hasOperatorWrite() || p.hasAdminWrite();
  }

  /**
   * The ord of the target without its view queries: the address of the
   * object itself, to which a view query of choice may be added.
   */
  public BOrd getOrdWithoutViewQuery()
  {
    // Every query but the view queries is kept, in order, so the ord still resolves to the same
    // object.
    OrdQuery[] queries = getOrd().parse();
    ArrayList keep = new ArrayList();
    for (int i=0; i<queries.length; ++i)
      if (!(queries[i] instanceof ViewQuery)) keep.add(queries[i]);
    return BOrd.make((OrdQuery[])keep.toArray(new OrdQuery[keep.size()]));
  }

  /**
   * Mark the content of this request as changing from one request to
   * the next: the response must not be cached.
   */
  public void setDynamic()
  {
    root.dynamic = true;
    // Headers only take effect if set before the response is committed.
    getResponse().setHeader("Cache-Control", "no-cache, no-store");
    getResponse().setHeader("Pragma", "no-cache");
  }

  public boolean isDynamic() { return root.dynamic; }

  /**
   * Mark this request as answered by the view itself (a download through
   * getOutputStream()): no page is written around it.
   */
  public void setRaw() { root.raw = true; }

  public boolean isRaw() { return root.raw; }

  public BHxProfile getProfile() { return profile; }

  /**
   * Set the component whose properties configure the view of this op
   * and of the ops made from it (a view embedded in a px page gets its
   * px widget).
   */
  public void setConfig(javax.baja.sys.BComplex config) { this.config = config; }

  /**
   * The value of the configuration property name, or def if there is no
   * configuration or it has no such property.
   */
  public BObject getConfig(String name, BObject def)
  {
    BObject v = config == null ? null : config.get(name);
    return v == null ? def : v;
  }

  public void setProfile(BHxProfile profile) { this.profile = profile; }

////////////////////////////////////////////////////////////////
// Facets
////////////////////////////////////////////////////////////////

  public BFacets getFacets() { return facets; }

  public BObject getFacet(String name) { return facets.get(name); }

  /**
   * Lay facets over those of this op; returns this op.
   */
  public HxOp mergeFacets(BFacets more)
  {
    // A null argument leaves the facets unchanged.
    if (more != null) facets = BFacets.make(facets, more);
    return this;
  }

  public String toString()
  {
    return "HxOp[" + path + " -> " + get() + "]";
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final WebOp webOp;
  private final HxOp root;
  private final String path;
  private final HtmlWriter out;
  private BFacets facets;
  private boolean readonly;
  private boolean update;
  private boolean dynamic;
  private boolean raw;
  private BHxProfile profile;
  private javax.baja.sys.BComplex config;
  private String postBody;
  private java.io.StringWriter content;
  private final java.util.HashMap files = new java.util.HashMap();
  private final ArrayList scripts = new ArrayList();
  private final ArrayList onload = new ArrayList();
  private final ArrayList onresize = new ArrayList();
  private final ArrayList styleSheets = new ArrayList();
  private final ArrayList globals = new ArrayList();
}
