package javax.baja.ui.pane;

import com.tridium.ui.theme.ScrollPaneTheme;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BScrollBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.event.BMouseWheelEvent;
import javax.baja.ui.event.BScrollEvent;

/**
 * BScrollPane provides scroll bars for navigating
 * in some pane content.  When you create a scroll
 * pane you typically call {@link #setContent setContent}
 * with the widget to scroll.
 * <p>
 * BScrollPane has a hpolicy and vpolicy set to
 * {@link BScrollBarPolicy#asNeeded asNeeded}.  This
 * scroll policy will show the horizonal and vertical
 * scroll bars based on whether or not the content
 * will fit in the available space.
 * <p>
 * The borderPolicy property is used to determine whether to show
 * a border around the pane.
 *
 * @see javax.baja.ui.BScrollBar
 * @see javax.baja.ui.enums.BScrollBarPolicy
 * @see javax.baja.ui.BWidget
 */
public class BScrollPane extends BPane
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct a scroll pane showing the given content.
   */
  public BScrollPane(BWidget content)
  {
    this();
    setContent(content);
  }

  /**
   * Default constructor
   */
  public BScrollPane()
  {
    linkTo(getHscrollBar(), BScrollBar.positionChanged, hscroll);
    linkTo(getVscrollBar(), BScrollBar.positionChanged, vscroll);
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * The widget being shown within the scroll pane.
   */
  public BWidget getContent() { return (BWidget)get(content); }
  public void setContent(BWidget v) { set(content, v, null); }
  public static final Property content = newProperty(0, new BNullWidget(), null);

  /**
   * The horizontal scroll bar.
   */
  public BScrollBar getHscrollBar() { return (BScrollBar)get(hscrollBar); }
  public void setHscrollBar(BScrollBar v) { set(hscrollBar, v, null); }
  public static final Property hscrollBar = newProperty(7, new BScrollBar(BOrientation.horizontal, 15, 150, false), null);

  /**
   * The vertical scroll bar.
   */
  public BScrollBar getVscrollBar() { return (BScrollBar)get(vscrollBar); }
  public void setVscrollBar(BScrollBar v) { set(vscrollBar, v, null); }
  public static final Property vscrollBar = newProperty(7, new BScrollBar(BOrientation.vertical, 15, 150, false), null);

  /**
   * The scroll bar policy for the horizontal scroll bar:
   *  - never    - no scroll bar
   *  - always   - scroll bar is always visible
   *  - asNeeded - scroll bar appears when needed
   */
  public BScrollBarPolicy getHpolicy() { return (BScrollBarPolicy)get(hpolicy); }
  public void setHpolicy(BScrollBarPolicy v) { set(hpolicy, v, null); }
  public static final Property hpolicy = newProperty(0, BScrollBarPolicy.asNeeded, null);

  /**
   * The scroll bar policy for the vertical scroll bar:
   * - never    - no scroll bar
   * - always   - scroll bar is always visible
   * - asNeeded - scroll bar appears when needed
   */
  public BScrollBarPolicy getVpolicy() { return (BScrollBarPolicy)get(vpolicy); }
  public void setVpolicy(BScrollBarPolicy v) { set(vpolicy, v, null); }
  public static final Property vpolicy = newProperty(0, BScrollBarPolicy.asNeeded, null);

  /**
   * The background color of the viewport when content doesn't completely fill in.
   * If null, the theme's window background is used.
   */
  public BBrush getViewportBackground() { return (BBrush)get(viewportBackground); }
  public void setViewportBackground(BBrush v) { set(viewportBackground, v, null); }
  public static final Property viewportBackground = newProperty(0, BBrush.NULL, null);

  /**
   * Policy to control whether or not the border is always painted or
   * painted as needed.  Defaults to always.
   */
  public BScrollBarPolicy getBorderPolicy() { return (BScrollBarPolicy)get(borderPolicy); }
  public void setBorderPolicy(BScrollBarPolicy v) { set(borderPolicy, v, null); }
  public static final Property borderPolicy = newProperty(0, BScrollBarPolicy.always, null);

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Scroll the viewport horizontally to the event's position.
   */
  public void hscroll(BScrollEvent e) { invoke(hscroll, e, null); }
  public static final Action hscroll = newAction(0, new BScrollEvent(), null);

  /**
   * Scroll the viewport vertically to the event's position.
   */
  public void vscroll(BScrollEvent e) { invoke(vscroll, e, null); }
  public static final Action vscroll = newAction(0, new BScrollEvent(), null);

////////////////////////////////////////////////////////////////
// Subscription
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Links are made again on start, as well as in the constructor, so the bars keep driving the
   * hscroll and vscroll actions.
   */
  public void started() throws Exception
  {
    linkTo(getHscrollBar(), BScrollBar.positionChanged, hscroll);
    linkTo(getVscrollBar(), BScrollBar.positionChanged, vscroll);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public RectGeom getViewport() { return new RectGeom(viewport); }

//////////////////////////////////////////////////////////////////////////
// Container
//////////////////////////////////////////////////////////////////////////

  public BWidget childAt(Point pos)
  {
    BInsets insets = theme().getInsets();
    // Positions are in pane coordinates, so the insets are removed before comparing against the
    // viewport size.
    if ((pos.x - insets.left) < viewport.width && (pos.y - insets.top) < viewport.height)
      return getContent();

    BScrollBar hscrollBar = getHscrollBar();
    if (hscrollBar.contains(pos.x - hscrollBar.getX(), pos.y - hscrollBar.getY()))
      return hscrollBar;

    BScrollBar vscrollBar = getVscrollBar();
    if (vscrollBar.contains(pos.x - vscrollBar.getX(), pos.y - vscrollBar.getY()))
      return vscrollBar;

    return null;
  }

  public Point translateToChild(BWidget child, Point pos)
  {
    if (child == getContent())
    {
      BInsets insets = theme().getInsets();
      // Shifts by the scroll offset so child coordinates are relative to the content origin, not
      // the visible window.
      pos.translate(viewport.x - insets.left, viewport.y - insets.top);
      return pos;
    }
    else
    {
      return super.translateToChild(child, pos);
    }
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    BInsets insets = theme().getInsets();
    BWidget content = getContent(); 
    content.computePreferredSize();
    setPreferredSize(content.getPreferredWidth()  + insets.left + insets.right,
                     content.getPreferredHeight() + insets.top + insets.bottom);
  }
  
  public void doLayout(BWidget[] kids) 
  { 
    BWidget content = getContent();
    if (content == null) { return; } 

    BInsets insets = theme().getInsets();
    double width = getWidth()  - insets.left - insets.right;
    double height = getHeight() - insets.top - insets.bottom;

    content.computePreferredSize();
    double contentWidth = content.getPreferredWidth();
    double contentHeight = content.getPreferredHeight();
    BScrollBar hsb = getHscrollBar();
    BScrollBar vsb = getVscrollBar();
    BScrollBarPolicy hpolicy = getHpolicy();
    BScrollBarPolicy vpolicy = getVpolicy();
    hsb.computePreferredSize();
    vsb.computePreferredSize();

    // ordinals: 0 = asNeeded, 1 = always, 2 = never
    hsbShow = false;
    // Ordinals are read as 0 = asNeeded, 1 = always, 2 = never; any other ordinal leaves the bar
    // hidden.
    switch(hpolicy.getOrdinal())
    {
      case 0: hsbShow = (contentWidth > width); break;
      case 1: hsbShow = true;     break;
      case 2: hsbShow = false;     break;
    }

    vsbShow = false;
    switch(vpolicy.getOrdinal())
    {
      case 0: vsbShow = (contentHeight > height); break;
      case 1: vsbShow = true;     break;
      case 2: vsbShow = false;     break;
    }

    // A vertical bar narrows the usable width, so asNeeded horizontal is rechecked; showing it
    // then narrows the height, so vertical is rechecked, and horizontal once more. Example: width
    // 200, content 190, vsb 15 wide: 190 > 185 makes the horizontal bar appear.
    if (hpolicy == BScrollBarPolicy.asNeeded && vsbShow)
      hsbShow = (contentWidth > width - vsb.getPreferredWidth());
    if (vpolicy == BScrollBarPolicy.asNeeded && hsbShow)
      vsbShow = (contentHeight > height - hsb.getPreferredHeight());
    if (hpolicy == BScrollBarPolicy.asNeeded && vsbShow)
      hsbShow = (contentWidth > width - vsb.getPreferredWidth());

    if (hsbShow)
    {
      double bw = vsbShow ? width - vsb.getPreferredWidth() : width;
      double bh = hsb.getPreferredHeight();
      hsb.setBounds(insets.left, height - bh + insets.bottom, bw, bh);
      hsb.setMin(0);
      hsb.setMax((int)contentWidth);
      // Extent is the visible span, never more than the content, so the scroll range max - extent
      // is never negative.
      hsb.setExtent((int)Math.min(contentWidth, width - (vsbShow ? vsb.getPreferredWidth() : 0)));
      // Clamp a stale position after the content shrinks or the pane grows, keeping the viewport
      // inside the content. Example: content 300, extent 200, position 150 becomes 100.
      if (hsb.getPosition() > contentWidth - hsb.getExtent())
        hsb.setPosition((int)(viewport.x = contentWidth - hsb.getExtent()));
      else
        viewport.x = hsb.getPosition();
    }
    else
    {
      hsb.setBounds(0, 0, 0, 0);
    }

    if (vsbShow)
    {
      double bw = vsb.getPreferredWidth();
      double bh = hsbShow ? height - hsb.getPreferredHeight() : height;
      vsb.setBounds(width - bw + insets.right, insets.top, bw, bh);

      vsb.setMin(0);
      vsb.setMax((int)contentHeight);
      // Unlike the horizontal case, this subtracts the bar's current height, which is 0 when it is
      // hidden because its bounds were reset above.
      vsb.setExtent((int)Math.min(contentHeight, height - hsb.getHeight()));
      if (vsb.getPosition() > contentHeight - vsb.getExtent())
        vsb.setPosition((int)(viewport.y = contentHeight - vsb.getExtent()));
      else
        viewport.y = vsb.getPosition();
    }
    else
    {
      vsb.setBounds(0, 0, 0, 0);
    }


    // Uses the widths just set, so a hidden bar contributes 0.
    viewport.width = vsbShow ? width - vsb.getWidth() : width;
    viewport.height = hsbShow ? height - hsb.getHeight() : height;

    // A pane smaller than its insets yields a negative viewport; scrolling is reset to the origin.
    if (viewport.width < 0.0)
    {
      viewport.x = 0;
      hsb.setPosition(0);
    }
    else if (viewport.width > contentWidth)
    {
      viewport.x = 0;
      contentWidth = viewport.width;
    }

    if (viewport.height < 0.0)
    {
      viewport.y = 0;
      vsb.setPosition(0);
    }
    else if (viewport.height > contentHeight)
    {
      viewport.y = 0;
      contentHeight = viewport.height;
    }

    // Content is always laid out at its own origin; scrolling is applied in paint by translating
    // by the viewport offset, not by moving the content.
    content.setBounds(0, 0, contentWidth, contentHeight);

    // deferred scrollToVisible
    if (scrollTo != null)
    {
      scrollToVisible(scrollTo);
      scrollTo = null;
    }
  }
  
////////////////////////////////////////////////////////////////
// Rendering
////////////////////////////////////////////////////////////////

  /**
   * Paints the widget in the Graphics context.
   */
  public void paint(Graphics g)
  {
    BInsets insets = theme().getInsets();
    BWidget content = getContent();
    BScrollBar hsb = getHscrollBar();
    BScrollBar vsb = getVscrollBar();

    // translate within insets
    double dx = insets.left;
    double dy = insets.top;
    g.translate(dx, dy);

    // fill background of viewport
    IRectGeom clip = g.getClipBounds();
    // BBrush.NULL means no explicit colour, so the theme's window background is used.
    BBrush viewportBg = getViewportBackground();
    if (viewportBg.isNull())
      g.setBrush(theme().getWindowBackground(this));
    else
      g.setBrush(viewportBg);
    g.fill(clip);

    // paint content clipped to the viewport
    if (clip.intersects(0, 0, viewport.width, viewport.height))
    {
      // push/pop in try/finally keeps the clip and translation from leaking into the bar and
      // border painting, even if the content throws.
      g.push();
      try
      {
        double vx = viewport.x;
        double vy = viewport.y;
        g.clip(0, 0, viewport.width, viewport.height);
        g.translate(-vx, -vy);
        content.paint(g);
      }
      finally
      {
        g.pop();
      }
    }
    
    // Fills the corner square left where both bars meet, in coordinates inside the insets.
    if (hsb.getHeight() > 0 && vsb.getWidth() > 0)
    {
      g.setBrush(theme().getControlBackground());
      g.fillRect(hsb.getWidth(), vsb.getHeight(), vsb.getWidth(), hsb.getHeight());
    }

    // translate back
    g.translate(-dx, -dy);

    // border
    BScrollBarPolicy bpolicy = getBorderPolicy();
    // asNeeded here means the border is drawn only while at least one bar is showing.
    if ((bpolicy == BScrollBarPolicy.always) ||
        (bpolicy == BScrollBarPolicy.asNeeded && (vsbShow || hsbShow)))
    {
      theme().paintBorder(g, this);
    }
    
    // scroll bars
    if (hsbShow) paintChild(g, hsb);
    if (vsbShow) paintChild(g, vsb);
  }

////////////////////////////////////////////////////////////////
// doActions
////////////////////////////////////////////////////////////////

  public void doHscroll(BScrollEvent e)
  {
    // Only the offset changes; layout is not redone, since the bar already limits its position to
    // the content range.
    viewport.x = e.getPosition();
    repaint();
  }

  public void doVscroll(BScrollEvent e)
  {
    viewport.y = e.getPosition();
    repaint();
  }

////////////////////////////////////////////////////////////////
// Scroll To Visible
////////////////////////////////////////////////////////////////

  /**
   * Request that the viewport be scrolled to make a sub-region of the
   * content widget visible.
   */
  public void scrollToVisible(RectGeom rect)
  {
    BScrollBar hsb = getHscrollBar();
    BScrollBar vsb = getVscrollBar();
    BWidget content = getContent();
    
    // if our viewport has not been layout then defer 
    // request until we've had a layout
    if (viewport.width == 0)
    {
      scrollTo = rect;
      return;
    }

    // if request is currently visible, then do nothing
    if (viewport.contains(rect)) 
      return;
      
    // find the smallest normal offset from viewport
    // that makes the rect visible
    double viewRight  = viewport.x + viewport.width;
    double viewBottom = viewport.y + viewport.height;
    double rectRight  = rect.x + rect.width;
    double rectBottom = rect.y + rect.height;
    double dx = viewport.x;
    double dy = viewport.y;
    // Scroll forward only far enough to bring the rect's right and bottom edges into view.
    if (viewRight < rectRight) dx += (rectRight-viewRight);
    if (viewBottom < rectBottom) dy += (rectBottom-viewBottom);

    // clip to content
    if (dx > rect.x) dx = rect.x;
    if (dy > rect.y) dy = rect.y;
    // Keep the viewport within the content; the final clamp to 0 wins when the content is smaller
    // than the viewport.
    if (dx + viewport.width > content.getWidth()) 
      dx = content.getWidth() - viewport.width;
    if (dy + viewport.height > content.getHeight()) 
      dy = content.getHeight() - viewport.height;
    if (dx < 0) dx = 0;
    if (dy < 0) dy = 0;

    // calculate scroll
    viewport.x = dx;
    viewport.y = dy;

    // update scroll bars
    hsb.resetPosition((int)dx, 602);
    vsb.resetPosition((int)dy, 602);
  }  

////////////////////////////////////////////////////////////////
// Pulse Viewport
////////////////////////////////////////////////////////////////

  public boolean pulseViewport(Point pos, double delta)
  {
    // The caller's point is copied, because translateFromChild may change the point passed to it.
    Point pt = new Point(pos); 
    pt = translateFromChild(getContent(), pt);
    double x = pt.x;
    double y = pt.y;
    
    if (!contains(x, y))
      return false;

    // Within 16 pixels of an edge, or of a scroll bar, the viewport moves by delta toward that
    // edge. scrollToVisible then clamps it to the content.
    double gutter = 16;
    double minX = gutter;
    double maxX = getWidth()  - gutter - getVscrollBar().getWidth();
    double minY = gutter;
    double maxY = getHeight() - gutter - getHscrollBar().getHeight();
    
    double dx = 0, dy = 0;
    if (x < minX)      dx = -delta;
    else if (x > maxX) dx = delta;
    if (y < minY)      dy = -delta;
    else if (y > maxY) dy = delta;
    if (dx == 0 && dy == 0)
      return false;

    RectGeom vp = getViewport();
    vp.x += dx;
    vp.y += dy;
    scrollToVisible(vp);
    return true;
  }

////////////////////////////////////////////////////////////////
// MouseWheel
////////////////////////////////////////////////////////////////

  public void mouseWheel(BMouseWheelEvent e)
  {
    // if vscrollbar is not visible, then no-op and
    // leave the event unconsumed
    BScrollBar vscrollBar = getVscrollBar();
    // A bar with zero width was hidden by layout; the event stays unconsumed so a parent can
    // handle it.
    if (!vscrollBar.isVisible() || vscrollBar.getWidth() == 0) 
      return;

    // determine unit count
    int units = getWheelUnits();

    // process event - if a scroll takes place
    // repaint is done by vscroll.
    if (e.getWheelRotation() > 0)
      for(int i=0; i<units; i++) vscrollBar.incrementByUnit();
    else
      for(int i=0; i<units; i++) vscrollBar.decrementByUnit();

    // consume event
    e.consume();
  }

  /**
   * Number of unit steps per wheel notch; subclasses may override it.
   */
  protected int getWheelUnits() { return 3; }

////////////////////////////////////////////////////////////////
// Theme
////////////////////////////////////////////////////////////////

  ScrollPaneTheme theme() { return Theme.scrollPane(); }
 
  public String getStyleSelector() { return "pane scroll-pane"; }
  public BIcon getIcon() { return ICON; }
  private static final BIcon ICON = BIcon.std("widgets/scrollPane.png");

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected RectGeom viewport = new RectGeom();
  private RectGeom scrollTo;
  private boolean vsbShow;
  private boolean hsbShow;


////////////////////////////////////////////////////////////////
// BTypes
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BScrollPane.class);
}
