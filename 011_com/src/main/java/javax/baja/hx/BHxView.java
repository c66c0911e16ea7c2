package javax.baja.hx;

import javax.baja.io.HtmlWriter;
import javax.baja.log.Log;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BServletView;
import javax.baja.web.WebOp;

/**
 * BHxView is a view drawn in the browser as HTML.  The web service
 * hands the request to service(); a GET writes the page (the profile
 * frames it, the view writes its body through write), a POST hands
 * the posted form to process() (true: the view answered it) and else
 * to save(), then sends the browser back to the page.  A POST of an event (form values
 * "hx.event" and "hx.path", see Event) is answered with the script
 * its handler writes (none if no view handles it).
 */
public abstract class BHxView
  extends BServletView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxView.class);

  public static final Log log = Log.getLog("hx");

////////////////////////////////////////////////////////////////
// View
////////////////////////////////////////////////////////////////

  /**
   * Write the HTML of this view for the op's target; by default the
   * target as text.
   */
  public void write(HxOp op)
    throws Exception
  {
    op.getHtmlWriter().safe(op.get().toString(op));
  }

  /**
   * The title of the page of the view: the display name of the target
   * component, else the target as text.
   */
  public String getPageTitle(HxOp op)
    throws Exception
  {
    return BHxProfile.getTitle(op);
  }

  /**
   * Write the script that brings a page already shown up to date.  A
   * view with no values that change writes nothing.
   */
  public void update(HxOp op)
    throws Exception
  {
  }

  /**
   * Handle a posted event of this view; return true if it was one
   * (then nothing is saved).  The default handles the events registered
   * with the view (handle).
   */
  public boolean process(HxOp op)
    throws Exception
  {
    return handleEvent(op);
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  /**
   * Register an event of this view under its id; an event of the same
   * id registered before is replaced.
   */
  public void registerEvent(Event event)
  {
    String id = event.getId();
    // register sets the id, and the view if the event has none, before the event can be found
    // under that id.
    event.register(this, id);
    // Every access to events holds its lock, since requests of several users may register and look
    // up events on the same view.
    synchronized (events) { events.put(id, event); }
  }

  /**
   * Register an event of this view under the id given (instead of the
   * name of its class).
   */
  public void registerEvent(Event event, String id)
  {
    event.register(this, id);
    synchronized (events) { events.put(id, event); }
  }

  /**
   * True if the event is registered with this view.
   */
  public boolean isEventRegistered(Event event)
  {
    // containsValue looks at every registered event in turn.
    synchronized (events) { return events.containsValue(event); }
  }

  /**
   * The event registered under the id, or null.
   */
  public Event getEvent(String id)
  {
    synchronized (events) { return (Event)events.get(id); }
  }

  /**
   * If the op posts an event (form values "hx.event" and "hx.path") of
   * a view at the op's path, registered with this view, hand the op to
   * the event and return true.
   */
  public boolean handleEvent(HxOp op)
    throws Exception
  {
    String id = op.getRequest().getParameter(EVENT_ID);
    String path = op.getRequest().getParameter(EVENT_PATH);
    // A missing hx.path counts as "", which matches the root op. The event is taken only by the
    // view whose path was posted.
    if (id == null || !op.getPath().equals(path == null ? "" : path)) return false;
    Event event = getEvent(id);
    // An unknown id returns false. In doPost the answer is then an empty script, and nothing is
    // saved.
    if (event == null) return false;
    event.handle(op);
    return true;
  }

  /** The form value that names the event posted. */
  public static final String EVENT_ID = "hx.event";
  /** The form value that marks a poll of the page (its answer is update()'s script). */
  public static final String UPDATE = "hx.update";

  /** The form value that names the path of the view of the event posted. */
  public static final String EVENT_PATH = "hx.path";

  private final java.util.HashMap events = new java.util.HashMap();

  /**
   * Return the value made from the posted form values of this view.
   * The default returns the target unchanged.
   */
  public BObject save(HxOp op)
    throws Exception
  {
    return op.get();
  }

////////////////////////////////////////////////////////////////
// Servlet
////////////////////////////////////////////////////////////////

  /**
   * Answer an asynchronous request of a page (a POST marked by the
   * header HxOp.REQUEST_HEADER: HxOp.isAction, isShowActionMenu); a view
   * that takes none refuses it.
   */
  public void handle(HxOp op)
    throws Exception
  {
    op.sendError(javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST, "No asynchronous requests: " + getType());
  }

  /**
   * A POST marked as an asynchronous request goes to handle(); the
   * others to doGet and doPost.
   */
  public void service(WebOp webOp)
    throws Exception
  {
    // The header is checked before super.service, so a marked POST never reaches doPost. The
    // method name is compared ignoring case.
    if ("post".equalsIgnoreCase(webOp.getRequest().getMethod()) && webOp.getRequest().getHeader(HxOp.REQUEST_HEADER) != null)
    {
      // Nothing written to this op's buffer is sent from here; handle must answer through the
      // response itself.
      HxOp op = new HxOp(webOp, new java.io.StringWriter());
      op.setProfile(BHxProfile.of(webOp));
      handle(op);
      return;
    }
    super.service(webOp);
  }

  public void doGet(WebOp webOp)
    throws Exception
  {
    // The whole page is buffered, so a raw view can answer on its own with nothing else written to
    // the response.
    java.io.StringWriter page = new java.io.StringWriter();
    HtmlWriter out = new HtmlWriter(page);
    HxOp op = new HxOp(webOp, out);
    BHxProfile profile = BHxProfile.of(webOp);
    op.setProfile(profile);
    profile.write(this, op);
    if (op.isRaw()) return;
    out.flush();
    // The content type with its charset is set before getWriter is called, so that the writer
    // encodes UTF-8.
    webOp.setContentType("text/html; charset=UTF-8");
    webOp.getWriter().write(page.toString());
    webOp.getWriter().flush();
  }

  public void doPost(WebOp webOp)
    throws Exception
  {
    HxOp op = new HxOp(webOp, new java.io.StringWriter());
    op.setProfile(BHxProfile.of(webOp));
    // The event test comes first, so a post that carries both hx.event and hx.update is treated as
    // an event.
    if (webOp.getRequest().getParameter(EVENT_ID) != null)
    {
      // an event: the page runs the script its handler wrote
      process(op);
      // Sent even when no view handled the event: the answer is then an empty script.
      webOp.setContentType("text/javascript; charset=UTF-8");
      webOp.getWriter().write(op.getContent().toString());
      webOp.getWriter().flush();
      return;
    }
    if (webOp.getRequest().getParameter(UPDATE) != null)
    {
      // a poll of the page: the script that brings it up to date
      op.setUpdate(true);
      update(op);
      webOp.setContentType("text/javascript; charset=UTF-8");
      webOp.getWriter().write(op.getContent().toString());
      webOp.getWriter().flush();
      return;
    }
    // a post the view answered itself
    if (process(op)) return;
    save(op);
    // back to the page that posted, which then shows the saved values
    String uri = webOp.getRequest().getRequestURI();
    String q = webOp.getRequest().getQueryString();
    // The redirect keeps the query string. A reload then repeats the GET and not the POST.
    webOp.getResponse().sendRedirect(q == null ? uri : uri + "?" + q);
  }
}
