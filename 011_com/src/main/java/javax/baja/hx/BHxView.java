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
 * the posted form to process() and else to save(), then sends the
 * browser back to the page.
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
   * Write the HTML of this view for the op's target.
   */
  public abstract void write(HxOp op)
    throws Exception;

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
   * (then nothing is saved).  The default handles none.
   */
  public boolean process(HxOp op)
    throws Exception
  {
    return false;
  }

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

  public void doGet(WebOp webOp)
    throws Exception
  {
    java.io.StringWriter page = new java.io.StringWriter();
    HtmlWriter out = new HtmlWriter(page);
    HxOp op = new HxOp(webOp, out);
    BHxProfile profile = BHxProfile.of(webOp);
    op.setProfile(profile);
    profile.write(this, op);
    if (op.isRaw()) return;
    out.flush();
    webOp.setContentType("text/html; charset=UTF-8");
    webOp.getWriter().write(page.toString());
    webOp.getWriter().flush();
  }

  public void doPost(WebOp webOp)
    throws Exception
  {
    HxOp op = new HxOp(webOp, new HtmlWriter(new java.io.StringWriter()));
    op.setProfile(BHxProfile.of(webOp));
    if (!process(op)) save(op);
    // back to the page that posted, which then shows the saved values
    String uri = webOp.getRequest().getRequestURI();
    String q = webOp.getRequest().getQueryString();
    webOp.getResponse().sendRedirect(q == null ? uri : uri + "?" + q);
  }
}
