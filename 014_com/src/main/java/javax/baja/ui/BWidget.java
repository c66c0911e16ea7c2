package javax.baja.ui;

import com.tridium.ui.ShellManager;
import com.tridium.ui.UiEnv;

import javax.baja.agent.AgentList;
import javax.baja.gx.Graphics;
import javax.baja.gx.IGeom;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BMouseWheelEvent;
import javax.baja.ui.style.IStylable;
import javax.baja.util.BTypeSpec;

/**
 * Base class for UI widgets.
 */
public class BWidget
  extends BComponent
  implements IStylable
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * BWidgets are set visible by default, but they are only seen
   * if hosted within an active hosted widget tree.
   */
  public final static Property visible = newProperty(0, true);
  public final boolean getVisible() { return getBoolean(visible); }
  public final void setVisible(boolean visible) { setBoolean(BWidget.visible, visible, null); }

  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean enabled) { setBoolean(BWidget.enabled, enabled, null); }

  public final static Property enabled = newProperty(0, true);

  /**
   * Layout set to perform layout for all child widgets.
   * By default the DEFAULT layout will be used.
   */
  public final static Property layout = newProperty(0, BLayout.DEFAULT);

  public final BLayout getLayout() { return (BLayout)get(layout); }
  public final void setLayout(BLayout v) { set(BWidget.layout, v, null); }

  public String getStyleClasses() { return getString(styleClasses); }
  public void setStyleClasses(String s) { setString(styleClasses, s); }

  /**
   * String enum of style classes for the widget.
   */
  public final static Property styleClasses = newProperty(4, "");

  public String getStyleId() { return getString(styleId); }
  public void setStyleId(String s) { setString(styleId, s); }

  /**
   * String ID to uniquely identify the widget.
   */
  public final static Property styleId = newProperty(4, "");

////////////////////////////////////////////////////////////////
// Topics
////////////////////////////////////////////////////////////////

  /**
   * Keyboard events occurred on the component.
   */
  public final static Topic keyEvent = newTopic(0);

  /**
   * Mouse events occurred on the component.
   */
  public final static Topic mouseEvent = newTopic(0);

  /**
   * Focus events occurred on the component.
   */
  public final static Topic focusEvent = newTopic(0);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private final static BIcon icon = BIcon.std("widgets/widget.png");

  public final static Type TYPE = Sys.loadType(BWidget.class);

  /**
   * Starts the shared widget application once per JVM, only when no station is running. Holding
   * UiEnv.appLock makes a second class loader or thread see the app already set rather than start
   * another. Any failure is printed, not rethrown, so the class still loads even if startup fails.
   */
  static
  {
    // make sure application is up
    try
    {
      synchronized(UiEnv.appLock)
      {
        if (Sys.getStation()==null)
        {
          if (UiEnv.app==null)
          {
            UiEnv.app = (BWidgetApplication)BTypeSpec.make("workbench", "WbApplication").getInstance();
            UiEnv.app.start();
          }
        }
      }
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }

  public BWidget()
  {
  }

  public final boolean isWidget() { return true; }
  public boolean isNull() { return false; }

////////////////////////////////////////////////////////////////
// Shell
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public final BWidgetShell getShell()
  {
    if (shellManager==null)
      return null;
    return (BWidgetShell)shellManager.getShell();
  }

  public final ShellManager getShellManager()
  {
    if (shellManager==null)
      return null;
    return shellManager;
  }

  public final boolean isDesignTime()
  {
    if (shellManager==null)
      return false;
    return shellManager.isDesignTime();
  }

  public static BWidgetApplication getApplication()
  {
    return UiEnv.app;
  }

  public final BWidget getParentWidget()
  {
    BComplex p = getParent();
    if (p instanceof BWidget)
      return (BWidget)p;
    else
      return null;
  }

  public final BWidget[] getChildWidgets()
  {
    return (BWidget[])getChildren(BWidget.class);
  }

  public String getStyleSelector() { return ""; }

////////////////////////////////////////////////////////////////
// Mouse Cursor
////////////////////////////////////////////////////////////////

  /**
   * Widgets default to the normal mouse cursor.  Invoke
   * setMouseCursor to override.
   */
  public MouseCursor getMouseCursor() { return mouseCursor; }

  /**
   * Override the current cursor.  A null cursor resets it to
   * the normal cursor.  Return old value.
   */
  public MouseCursor setMouseCursor(MouseCursor mouseCursor)
  {
    if (mouseCursor == null) mouseCursor = MouseCursor.normal;
    MouseCursor old = this.mouseCursor;
    this.mouseCursor = mouseCursor;
    if (shellManager != null) shellManager.updateMouseCursor();
    return old;
  }

  private MouseCursor mouseCursor = MouseCursor.normal;

////////////////////////////////////////////////////////////////
// Busy
////////////////////////////////////////////////////////////////

  /**
   * Mark this widget busy, which lets the shell render the
   * mouse cursor as a busy indicator.  Has no effect if the
   * widget is not attached to a shell.  Exit with a call
   * to {@link #exitBusy}.
   */
  public void enterBusy()
  {
    if (shellManager != null)
    {
      busy = true;
      shellManager.enterBusy(this);
    }
  }

  /**
   * This method exits a busy state.  It is symetric with {@link #enterBusy}.
   */
  public void exitBusy()
  {
    busy = false;
    if (shellManager != null)
      shellManager.exitBusy(this);
  }

  private boolean busy = false;

////////////////////////////////////////////////////////////////
// Virtual Functions
////////////////////////////////////////////////////////////////

  public void changed(Property prop, Context cx)
  {
    repaint();
  }

  /**
   * Dispatches framework callbacks by numeric id. Ids that return, such as 301 and 19, skip
   * super.fw. Ids that break, and unknown ids, fall through to super.fw.
   */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // framework callback ids
    switch(id)
    {
      case 301:
        return this;
      case 19:
        return getOverride((Property)a);
      case 2:
        fwChanged((Property)a, (Context)b);
        break;
      case 6:
        relayout();
        break;
      case 7:
        fwParented((Property)a, (BValue)b);
        break;
      case 8:
        fwUnparented((Property)a, (BValue)b);
        break;
      case 9:
        fireInvokedOnBindings((Action)a, (BValue)b, (Context)c);
        break;
      case 10:
        fireFiredOnBindings((Topic)a, (BValue)b, (Context)c);
        break;
    }
    return super.fw(id, a, b, c, d);
  }

  /**
   * A change to enabled may change which widget should get mouse-over, so the shell re-checks it
   * before bindings hear of the change.
   */
  void fwChanged(Property prop, Context cx)
  {
    if (prop == enabled && shellManager != null)
      shellManager.checkMouseOver();

    fireChangedOnBindings(prop, cx);
  }

  /**
   * A newly parented child widget joins this shell only when this widget already has one. A
   * detached child stays detached until its ancestor is attached.
   */
  void fwParented(Property prop, BValue child)
  {
    if (shellManager != null)
    {
      if (child instanceof BWidget)
        ((BWidget)child).initShell(shellManager);
    }
    if (child instanceof BBinding)
      bindingAdd((BBinding)child);
  }

  /**
   * needsLayout is cleared on the removed child so that a later relayout of it, after it is
   * re-parented, goes through the full path again. The parent relays out because its children have
   * changed.
   */
  void fwUnparented(Property prop, BValue child)
  {
    if (child instanceof BWidget)
    {
      BWidget bc = (BWidget)child;
      bc.cleanupShell();
      bc.needsLayout = false;
      relayout();
    }
    if (child instanceof BBinding)
      bindingRemove((BBinding)child);
  }

  /**
   * Attaching the same shell twice throws. needsLayout is cleared first so that relayout() takes
   * the full path and queues layout with the new shell. Children are attached recursively, top
   * down.
   */
  void initShell(ShellManager newShellManager)
  {
    if (shellManager == newShellManager) throw new IllegalStateException("Shell already initialized");
    shellManager  = newShellManager;
    needsLayout = false;
    relayout();

    BWidget[] kids = getChildWidgets();
    for(int i=0; i<kids.length; ++i)
      kids[i].initShell(shellManager);
  }

  /**
   * Busy state is ended while the old shell is still known, so the shell can drop this widget from
   * its busy set. All descendants are detached as well.
   */
  void cleanupShell()
  {
    if (shellManager!=null && busy) exitBusy();  // cleanup busy state
    busy = false;
    shellManager = null;

    BWidget[] kids = getChildWidgets();
    for(int i=0; i<kids.length; ++i)
      kids[i].cleanupShell();
  }

  ShellManager shellManager;

  /**
   * A non-null argument must be a ShellManager and attaches this subtree to it. A null argument
   * only queries. Either way the current shell, or null, is returned.
   */
  public Object widgetSupport(Object data)
  {
    if (data != null) initShell((ShellManager)data);
    return shellManager;
  }

  /**
   * Returns the first undo manager installed on this widget or an ancestor, or null if none is
   * found before the root.
   */
  public UndoManager getUndoManager()
  {
    // walk up the widget tree to the nearest installed undo manager
    BWidget w = this;
    do
    {
      if (w instanceof UndoManager.Scope)
      {
        UndoManager um = ((UndoManager.Scope)w).getInstalledUndoManager();
        if (um != null) return um;
      }
      w = w.getParentWidget();
    }
    while (w != null);
    return null;
  }

////////////////////////////////////////////////////////////////
// Bindings
////////////////////////////////////////////////////////////////

  public final BBinding[] getBindings()
  {
    if (bindings.length == 0) return noBindings;
    return bindings.clone();
  }

  public final boolean hasBindings()
  {
    return bindings.length > 0;
  }

  /**
   * Callback when bindings are changed.
   */
  public void bindingsChanged() {}

  /**
   * Copy-on-write: a new array replaces the old one, so the fire loops, which read a local
   * snapshot, never see a change partway through. A failing bindingsChanged is printed and does
   * not undo the add.
   */
  private void bindingAdd(BBinding child)
  {
    BBinding[] x = new BBinding[bindings.length+1];
    System.arraycopy(bindings, 0, x, 0, bindings.length);
    x[bindings.length] = child;
    bindings = x;
    try { bindingsChanged(); } catch(Throwable e) { e.printStackTrace(); }
  }

  /**
   * Removing a binding that is absent leaves the array unchanged but still calls bindingsChanged.
   * Only the first matching entry is removed. Example: removing index 1 of 3 copies index 0, then
   * index 2 into slot 1.
   */
  private void bindingRemove(BBinding child)
  {
    if (bindings.length == 1 && bindings[0] == child)
    {
      bindings = noBindings;
    }
    else
    {
      BBinding[] x;
      for(int i=0; i<bindings.length; ++i)
      {
        if (bindings[i] == child)
        {
          x = new BBinding[bindings.length-1];
          System.arraycopy(bindings, 0, x, 0, i);
          if (i < bindings.length)
            System.arraycopy(bindings, i+1, x, i, bindings.length-i-1);
          bindings = x;
          break;
        }
      }
    }
    try { bindingsChanged(); } catch(Throwable e) { e.printStackTrace(); }
  }

  public boolean isOverriddenByBinding(Property prop)
  {
    return getOverride(prop) != null;
  }

  /**
   * The first bound binding that returns a non-null value for the property wins, so binding order
   * decides which override applies.
   */
  private BValue getOverride(Property prop)
  {
    BBinding[] bindings = this.bindings;
    for(int i=0; i<bindings.length; ++i)
      if (bindings[i].isBound())
      {
        BValue x = bindings[i].getOnWidget(prop);
        if (x != null)
          return x;
      }
    return null;
  }

  private void fireChangedOnBindings(Property prop, Context cx)
  {
    BBinding[] bindings = this.bindings;
    for(int i=0; i<bindings.length; ++i)
      try { bindings[i].changedOnWidget(prop, cx); } catch(Throwable e) { e.printStackTrace(); }
  }

  /**
   * Stops at the first binding that returns true, so later bindings do not see an action that has
   * already been handled. A throwing binding is skipped and the loop goes on.
   */
  private void fireInvokedOnBindings(Action action, BValue arg, Context cx)
  {
    BBinding[] bindings = this.bindings;
    for(int i=0; i<bindings.length; ++i)
      try { if (bindings[i].invokedOnWidget(action, arg, cx)) break; } catch(Throwable e) { e.printStackTrace(); }
  }

  private void fireFiredOnBindings(Topic event, BValue arg, Context cx)
  {
    BBinding[] bindings = this.bindings;
    for(int i=0; i<bindings.length; ++i)
      try { if (bindings[i].firedOnWidget(event, arg, cx)) break; } catch(Throwable e) { e.printStackTrace(); }
  }

  /**
   * Must never be null, since readers use bindings.length directly. It is replaced as a whole,
   * never mutated in place.
   */
  private BBinding[] bindings = noBindings;  // must be nonnull, zero length if none
  static final BBinding[] noBindings = new BBinding[0];

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  /**
   * Get the top most child at the specified point, or null
   * if no child occurs at the specified point.  The point is
   * in the coordinate system of this widget.  The traversal
   * is back to front, so the last child added is the first
   * one searched for the specified point.
   */
  public BWidget childAt(Point pt)
  {
    BWidget[] kids = getChildWidgets();
    // Searches from the last child to the first, matching paint order, so the child painted on top
    // is hit first.
    for(int i=kids.length-1; i>=0; --i)
    {
      BWidget child = kids[i];
      if (child.isVisible())
      {
        if (child.contains(pt.x - child.x, pt.y - child.y))
          return child;
      }
    }
    return null;
  }

  /**
   * Recursively descend my child tree and find the widget
   * we hit.  The point is in the coordinate system of this
   * widget.  If no widget is hit, then return null.
   */
  public final BWidget descendentAt(Point pt)
  {
    BWidget child = childAt(pt);
    if (child != null)
    {
      translateToChild(child, pt);
      BWidget d = child.descendentAt(pt);
      if (d != null)
        return d;
      else
        return child;
    }
    return null;
  }

  /**
   * Translate a point from my coordinates to a child's
   * coordinate system.
   */
  public Point translateToChild(BWidget child, Point pt)
  {
    pt.x -= child.x;
    pt.y -= child.y;
    return pt;
  }

  /**
   * Translate a point from a child's coordinates to
   * my coordinate system.
   */
  public Point translateFromChild(BWidget child, Point pt)
  {
    double ox = pt.x;
    double oy = pt.y;
    translateToChild(child, pt);
    pt.x = ox - (pt.x - ox);
    pt.y = oy - (pt.y - oy);
    return pt;
  }

  /**
   * Translate a point from an ancestor's coordinate system
   * to my coordinate system.  If the ancestor is self, then
   * this method is a no-op.
   */
  public final Point translateFromAncestor(BWidget a, Point pt)
  {
    Array list = new Array(BWidget.class);

    // walk up to build list of our ancestors
    if (a != this)
    {
      BWidget p = this;
      while (p!= null)
      {
        list.add(p);
        if (p == a) break;
        p = p.getParentWidget();
      }
    }

    // walk back down translating points
    BWidget parent = null;
    for(int i=list.size()-1; i>=0; --i)
    {
      BWidget child = (BWidget)list.get(i);
      if (child != null)
      {
        if (parent != null)
          parent.translateToChild(child, pt);
      }
      parent = child;
    }

    // return translated point
    return pt;
  }

  /**
   * Translate a point from my coordinate system to
   * an ancestor's system.  If the specified ancestor
   * is not an actual ancestor, then a NullPointerException
   * will be thrown.  If the ancestor is self, then this
   * method is a no-op.
   */
  public final Point translateToAncestor(BWidget a, Point pt)
  {
    BWidget child = this;
    BWidget parent = getParentWidget();
    while (child != a)
    {
      parent.translateFromChild(child, pt);
      child = parent;
      parent = parent.getParentWidget();
    }
    return pt;
  }

  /**
   * Translate a point from my local coordinates to
   * the global overall screen coordinates.
   */
  public final Point translateToScreen(Point pt)
  {
    return shellManager.translateToScreen(this, pt);
  }

////////////////////////////////////////////////////////////////
// Bounds
////////////////////////////////////////////////////////////////

  public final double getX() { return x; }
  public final double getY() { return y; }
  public final double getWidth() { return width; }
  public final double getHeight() { return height; }
  public final double getPreferredWidth() { return prefWidth; }
  public final double getPreferredHeight() { return prefHeight; }

  /**
   * Return if point is contained within my bounds.
   */
  public boolean contains(double tx, double ty)
  {
    return tx >= 0.0 && tx < width &&
           ty >= 0.0 && ty < height;
  }

  public void setLocation(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  /**
   * Relays out only on a real size change. setLocation never triggers a layout.
   */
  public void setSize(double width, double height)
  {
    if (this.width!=width || this.height!=height)
    {
      this.width  = width;
      this.height = height;
      relayout();
    }
  }

  public void setBounds(double x, double y, double width, double height)
  {
    setLocation(x, y);
    setSize(width, height);
  }

  /**
   * Set the preferred size of this widget.
   */
  public final void setPreferredSize(double width, double height)
  {
    this.prefWidth = width;
    this.prefHeight = height;
  }

  private double x, y, width, height, prefWidth, prefHeight;

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  /**
   * Check if this widget's layout needs to be performed.
   */
  public final boolean needsLayout() { return needsLayout; }

  /**
   * Request a layout asynchronously and set the needsLayout flag.
   */
  public final void relayout()
  {
    relayout(false);
  }

  /**
   * Call layout eagerly, set needsLayout, and do it now.
   */
  public final void relayoutSync()
  {
    relayout(true);
  }

  /**
   * The full path runs when no layout is pending, or always when sync is set. It marks the widget,
   * notifies the parent, and asks the shell. While a layout is pending, the request is repeated
   * only if the shell reports it newly queued, which avoids walking up the tree again for every
   * change.
   */
  private void relayout(boolean sync)
  {
    if (!needsLayout  || sync)
    {
      needsLayout = true;
      BWidget p = getParentWidget();
      if (p!=null)
        p.childCalledRelayout(this);
      if (shellManager != null)
        shellManager.relayout(this, sync);
    }
    else if (needsLayout && shellManager != null)
    {
      if (shellManager.enqueueRelayout(this))
      {
        BWidget p = getParentWidget();
        if (p!=null)
          p.childCalledRelayout(this);
        shellManager.relayout(this, sync);
      }
    }
  }

  private boolean needsLayout = true;

  /**
   * The specified child has called relayout.  The default
   * behavior is simply to call reLayout() on ourselves.
   */
  public void childCalledRelayout(BWidget child)
  {
    relayout();
  }

  /**
   * Layout this and all child widgets.  If the
   * needsLayout flag is set, then layout is performed
   * against the current size.
   */
  public final void layout()
  {
    if (needsLayout)
    {
      // gaurd layout for 0 width or height
      if (width > 0.0 && height > 0.0)
      {
        BWidget[] kids = getChildWidgets();
        try
        {
          doLayout(kids);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        for(int i=0; i<kids.length; ++i)
          kids[i].layout();
      }
      needsLayout = false;
    }
  }

  public void doLayout(BWidget[] kids)
  {
  }

  public void computePreferredSize()
  {
    setPreferredSize(10, 10);
  }

  /**
   * Insets of the border a widget draws inside its bounds.
   */
  public javax.baja.gx.BInsets getBorderInsets()
  {
    return javax.baja.gx.BInsets.DEFAULT;
  }

  /**
   * Scroll the specified bounding box into view.  The
   * specified box is the rectangle in this widget's coordinate
   * system.  The default implementation calculates an offset to
   * the parent component, and delegates to the parent
   * scrollToVisible method.
   */
  public void scrollToVisible(RectGeom rect)
  {
    BWidget p = getParentWidget();
    if (p!=null)
    {
      rect.x += x;
      rect.y += y;
      p.scrollToVisible(rect);
    }
  }

////////////////////////////////////////////////////////////////
// Graphics
////////////////////////////////////////////////////////////////

  /**
   * Return if this widget is visible.
   */
  public final boolean isVisible()
  {
    return getBoolean(visible);
  }

  /**
   * Return if this widget is enabled.  When a widget is
   * disabled, it usually means it cannot receive
   * input events, such as keyboard, mouse, or focus messages.
   * Also disabled is often a cue to paint in a disabled
   * graphical style, such as dimming it out.
   */
  public final boolean isEnabled()
  {
    return getBoolean(enabled);
  }

  /**
   * Repaint entire bounding area.
   */
  public void repaint()
  {
    if (shellManager != null)
      shellManager.repaint(this, 0, 0, (int)width, (int)height);
  }

  /**
   * Repaint a specified area within the local coordinates.
   */
  public void repaint(double x, double y, double w, double h)
  {
    if (shellManager != null)
      shellManager.repaint(this, (int)x, (int)y, (int)w, (int)h);
  }

  /**
   * Paint the widget in it's local coordinate system.
   */
  public void paint(Graphics g)
  {
    paintChildren(g);
  }

  /**
   * Paint my child tree.
   */
  public void paintChildren(Graphics g)
  {
    IGeom clip = g.getClip();
    BWidget[] kids = getChildWidgets();
    for(int i=0; i<kids.length; ++i)
    {
      BWidget kid = kids[i];
      if (kid.isVisible() && clip.intersects(kid.x, kid.y, kid.width, kid.height))
      {
        g.push();
        try
        {
          g.clip(kid.x, kid.y, kid.width, kid.height);
          g.translate(kid.x, kid.y);
          kid.paint(g);
        }
        catch(Throwable e)
        {
          e.printStackTrace();
        }
        finally
        {
          g.pop();
        }
      }
    }
  }

  /**
   * Paint the specified child widget.  The graphics object
   * is expected to be in my local coordinate system.
   */
  public void paintChild(Graphics g, BWidget child)
  {
    if (!child.isVisible())
      return;
    IGeom clip = g.getClip();
    if (clip.intersects(child.x, child.y, child.width, child.height))
    {
      g.push();
      try
      {
        g.clip(child.x, child.y, child.width, child.height);
        g.translate(child.x, child.y);
        child.paint(g);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        g.pop();
      }
    }
  }

  /**
   * Callback for animation.
   */
  public void animate()
    { animateChildren(); }

  /**
   * Animate the visible children.
   */
  public void animateChildren()
  {
    BWidget[] kids = getChildWidgets();
    for(int i=0; i<kids.length; ++i)
      if (kids[i].isVisible())
        kids[i].animate();
  }

////////////////////////////////////////////////////////////////
// Focus
////////////////////////////////////////////////////////////////

  /**
   * Return true if this widget can take focus.  Defaults to false.
   */
  public boolean isFocusTraversable()
    { return false; }

  /**
   * Does this component have focus?
   */
  public final boolean hasFocus()
  {
    if (shellManager == null) return false;
    return shellManager.hasFocus(this);
  }

  /**
   * Request a transfer of keyboard focus to this component.
   */
  public void requestFocus()
  {
    if (shellManager != null)
    {
      shellManager.requestFocus(this);
    }
  }

////////////////////////////////////////////////////////////////
// Input
////////////////////////////////////////////////////////////////

  /**
   * Return if this widget receives input events.  Defaults to true.
   */
  public boolean receiveInputEvents()
  {
    return true;
  }

  /**
   * Dispatch focus events.  The result is to change focus
   * state and also fire the focusEvent topic.
   */
  public final void fireFocusEvent(BFocusEvent event)
  {
    switch(event.getId())
    {
      case 1004: focusGained(event); break;  // gained
      case 1005: focusLost(event); break;    // lost
      default: throw new IllegalStateException();
    }

    fire(focusEvent, event, null);
  }

  /**
   * Focus event handler.
   */
  public void focusGained(BFocusEvent event)
  {
    scrollToVisible(new RectGeom(0.0, 0.0, width, height));
    repaint();
  }

  /**
   * Focus event handler.
   */
  public void focusLost(BFocusEvent event)
  {
    repaint();
  }

  /**
   * Dispatch mouse events to the callbacks and fire the
   * mouseEvent topic.
   */
  public void fireMouseEvent(BMouseEvent event)
  {
    switch(event.getId())
    {
      case 501:   mousePressed(event); break;
      case 502:   mouseReleased(event); break;
      case 503:   mouseMoved(event); break;
      case 504:   mouseEntered(event); break;
      case 505:   mouseExited(event); break;
      case 506:   mouseDragged(event); break;
      case 510:   mousePulsed(event); break;
      case 511:   mouseDragStarted(event); break;
      case 512:   mouseHover(event); break;
      case 507:
        mouseWheel((BMouseWheelEvent)event);
        break;
      default:
        throw new IllegalStateException();
    }
    fire(mouseEvent, event, null);
  }

  /**
   * Callback for mouse pressed.
   */
  public void mousePressed(BMouseEvent event) {}

  /**
   * Callback for mouse released.
   */
  public void mouseReleased(BMouseEvent event) {}

  /**
   * Callback for mouse entered.
   */
  public void mouseEntered(BMouseEvent event) {}

  /**
   * Callback for mouse exited.
   */
  public void mouseExited(BMouseEvent event) {}

  /**
   * Callback for mouse moved.
   */
  public void mouseMoved(BMouseEvent event) {}

  /**
   * Callback for mouse dragged.
   */
  public void mouseDragged(BMouseEvent event) {}

  /**
   * Callback for mouse pulsed.
   */
  public void mousePulsed(BMouseEvent event) {}

  /**
   * Callback for mouse drag started.
   */
  public void mouseDragStarted(BMouseEvent event) {}

  /**
   * Callback for mouse wheel events.
   */
  public void mouseWheel(BMouseWheelEvent event) {}

  /**
   * Callback for mouse hover events.
   */
  public void mouseHover(BMouseEvent event) {}

  /**
   * Ask the UI driver to reset the hover counter.
   */
  public void resetHover()
  {
    if (shellManager != null)
      shellManager.resetHover(this);
  }

  /**
   * Dispatch keyboard events to the callbacks and fire the
   * keyEvent topic.
   */
  public void fireKeyEvent(BKeyEvent event)
  {
    switch(event.getId())
    {
      case 401: keyPressed(event);  break;
      case 402: keyReleased(event); break;
      case 400: keyTyped(event);    break;
    }
    fire(keyEvent, event, null);
  }

  /**
   * Callback for key pressed.
   */
  public void keyPressed(BKeyEvent event) {}

  /**
   * Callback for key released.
   */
  public void keyReleased(BKeyEvent event) {}

  /**
   * Callback for key typed.
   */
  public void keyTyped(BKeyEvent event) {}

////////////////////////////////////////////////////////////////
// Agents
////////////////////////////////////////////////////////////////

  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    list.toTop("bajaui:ValueBinding");
    return list;
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  public BIcon getIcon()
    { return icon; }

  /**
   * Queue the runnable with the UI environment.
   */
  public static final void invokeLater(Runnable runnable)
    { UiEnv.get().invokeLater(runnable); }

  public String toDebugString()
    { return super.toDebugString() + "[" + getDebugString() + boundsToString() + "]"; }

  public String getDebugString()
    { return ""; }

  public String boundsToString()
  {
    return "" + x + ',' + y + ',' + width + ',' + height;
  }

  public String preferredSizeToString()
  {
    return "" + prefWidth + ',' + prefHeight;
  }

}
