package javax.baja.hx.px;

import javax.baja.agent.BAbstractPxView;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.log.Log;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

import com.tridium.hx.px.BHxHtmlPxView;
import com.tridium.hx.px.HxPxCache;

/**
 * BHxPxView is the hx view of a px view (a px file, or a px document a
 * dynamic view generates): the px widget tree of the target, decoded and
 * bound once per session (HxPxCache), is drawn as HTML by the px widget
 * agents (BHxPxWidget) and kept up to date by the page's polls.  The runtime
 * offers it for each px view of a component (PxUtil.explode makes it with
 * the px view); the HTML itself is written by BHxHtmlPxView.
 */
public class BHxPxView
  extends BHxView
{
  /** The view of a px file target (the file itself holds the px document). */
  public static final BHxPxView INSTANCE = new BHxPxView();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxView.class);

  public static final Log log = Log.getLog("hx.px");

  /**
   * The no-argument constructor leaves pxView null; that view draws a px file target.
   */
  public BHxPxView(BAbstractPxView pxView)
  {
    this.pxView = pxView;
  }

  public BHxPxView()
  {
  }

  /**
   * The px view drawn, or null for a view that draws a px file target.
   */
  public BAbstractPxView getPxView() { return pxView; }

////////////////////////////////////////////////////////////////
// BHxView
////////////////////////////////////////////////////////////////

  public String getPageTitle(HxOp op)
    throws Exception
  {
    String t = super.getPageTitle(op);
    // The px view's display name is added to the title only when the px view has a parent.
    return pxView == null || pxView.getParent() == null ? t : t + " - " + pxView.getDisplayName(op);
  }

  public void write(HxOp op)
    throws Exception
  {
    BWidget root = getRootWidget(op);
    // Each entry point resolves the root again and makes a child op with no name that targets the
    // root widget; the drawing methods get that op.
    doWrite(root, op.make(null, new OrdTarget(op, root)));
  }

  public void update(HxOp op)
    throws Exception
  {
    BWidget root = getRootWidget(op);
    doUpdate(root, op.make(null, new OrdTarget(op, root)));
  }

  public boolean process(HxOp op)
    throws Exception
  {
    BWidget root = getRootWidget(op);
    return doProcess(root, op.make(null, new OrdTarget(op, root)));
  }

  public BObject save(HxOp op)
    throws Exception
  {
    BWidget root = getRootWidget(op);
    doSave(root, op.make(null, new OrdTarget(op, root)));
    // The op's original target is returned, not the result of doSave.
    return op.get();
  }

  /**
   * The root widget of the px document of the op's target, decoded and
   * bound for the session of the request.
   */
  protected BWidget getRootWidget(HxOp op)
    throws Exception
  {
    // A null pxView here stands for the px file that is the op's target.
    return (BWidget)HxPxCache.get(op, pxView, op).getRootComponent();
  }

////////////////////////////////////////////////////////////////
// Drawing
////////////////////////////////////////////////////////////////

  /**
   * Write the HTML of the widget tree; the op's target is the root widget.
   */
  protected void doWrite(BWidget widget, HxOp op)
    throws Exception
  {
    // All drawing is delegated to BHxHtmlPxView.INSTANCE, not to this instance.
    renderer().doWrite(widget, op);
  }

  /**
   * Write the script that brings a page of the widget tree up to date.
   */
  protected void doUpdate(BWidget widget, HxOp op)
    throws Exception
  {
    renderer().doUpdate(widget, op);
  }

  /**
   * Hand a posted event to the widgets and bindings of the tree; true if
   * one of them took it.
   */
  public boolean doProcess(BWidget widget, HxOp op)
    throws Exception
  {
    return renderer().doProcess(widget, op);
  }

  /**
   * Save the posted values of the widgets of the tree through their
   * bindings.
   */
  public BObject doSave(BWidget widget, HxOp op)
    throws Exception
  {
    return renderer().doSave(widget, op);
  }

  /**
   * The area the px content fills in the page: the size of the window
   * the page posted (form values "hxPxWidth" and "hxPxHeight"), else the
   * preferred size of the root widget (the op's target); null if neither
   * is known.
   */
  protected IRectGeom getContentGeom(HxOp op)
  {
    try
    {
      String w = op.getFormValue("hxPxWidth");
      String h = op.getFormValue("hxPxHeight");
      // Both sizes must be non-empty. If either one does not parse, the catch below lets the
      // method fall back to the preferred size.
      if (w != null && h != null && w.length() > 0 && h.length() > 0)
        return new RectGeom(0, 0, Double.parseDouble(w), Double.parseDouble(h));
    }
    catch (NumberFormatException e)
    {
      // a size the page could not tell: as if none was posted
    }
    // A target that is not a widget has no preferred size, so null is returned.
    if (!(op.get() instanceof BWidget)) return null;
    BWidget root = (BWidget)op.get();
    // The preferred size is computed before it is read. A zero or negative width or height counts
    // as unknown.
    root.computePreferredSize();
    if (root.getPreferredWidth() <= 0 || root.getPreferredHeight() <= 0) return null;
    return new RectGeom(0, 0, root.getPreferredWidth(), root.getPreferredHeight());
  }

  /**
   * The view that writes the HTML (typed as this class, whose drawing
   * methods it overrides).
   */
  private static BHxPxView renderer() { return BHxHtmlPxView.INSTANCE; }

  private BAbstractPxView pxView;
}
