/*
 * Bridges an AWT panel to a widget tree rooted at a shell widget. Mouse, motion and key events go
 * first to the active drag operation, if any, and then to the mouse or focus manager; focus events
 * go straight to the focus manager. Each paint lays out queued widgets, fills the clip with the
 * theme background and paints the shell into an off-screen buffer that is then copied to the
 * screen. Relayout requests collect in a map that paint drains, and one shared daemon thread
 * merges non-immediate repaint requests per manager. activate mounts and starts the shell,
 * deactivate undoes this, and a busy count swaps in a wait cursor.
 */
package com.tridium.ui.awt;

import com.tridium.gx.awt.AwtEnv;
import com.tridium.gx.awt.ImageManager;
import com.tridium.sys.Nre;
import com.tridium.ui.BNiagaraWidgetApplication;
import com.tridium.ui.PxIncludeManager;
import com.tridium.ui.ShellManager;
import com.tridium.ui.ShellPeer;
import com.tridium.ui.theme.Theme;
import com.tridium.util.ThrowableUtil;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import javax.baja.gx.Point;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.ui.BWidget;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.event.BKeyEvent;

/**
 * AwtShellManager implements basic shell hookups including
 * AWT event registration and foundation handling for the
 * core ShellManager API.
 */
public abstract class AwtShellManager
  extends Panel
  implements ShellManager
{

////////////////////////////////////////////////////////////////
// ShellManager
////////////////////////////////////////////////////////////////

  public void activate()
  {
    // The property returned by the application is kept so that deactivate removes this same entry;
    // the shell is started only after it is mounted.
    mountProperty = BWidget.getApplication().add(null, shell, null);
    shell.start();

   //  Add ourself as a listener to listen for the opening and closing
    //  of the window
    Window w = getWindow();
    // A window is found only once the panel sits inside one; the window manager then receives its
    // window and component events.
    if (w != null)
    {
      w.addWindowListener(windowManager);
      w.addComponentListener(windowManager);
    }

    // paint draws nothing while this flag is false.
    isActivated = true;
  }

  public void deactivate()
  {
    // Cleared first, so a paint that arrives during teardown returns at once.
    isActivated = false;

    shell.stop();

    disposeBuffer();

    // The null check and reset make the removal happen at most once per activate.
    if (mountProperty != null)
    {
      BWidget.getApplication().remove(mountProperty, null);
      mountProperty = null;
    }

    Window w = getWindow();
    if (w != null)
    {
      w.removeWindowListener(windowManager);
      w.removeComponentListener(windowManager);
    }
  }


  void disposeBuffer()
  {
    if (buffer != null)
    {
      // Flushing releases the image's resources; paint creates a new buffer when it finds this
      // field null.
      buffer.flush();;
      buffer = null;
    }
  }

  public final BWidget getShell()
  {
    return shell;
  }

  public final ShellPeer getShellPeer()
  {
    return peer;
  }

  /**
   * Both corners are mapped into shell coordinates: a widget at shell offset (50,20) repainting
   * (5,5,10,10) gives corners (55,25) and (65,35), so AWT repaints (55,25,10,10). Negative
   * coordinates are clamped to 0 before the size is taken, so a region that reaches past the top
   * or left edge shrinks.
   */
  public final void repaint(BWidget w, int x, int y, int width, int height)
  {
    // translate w/x/y into shell coordinates
    Point p0 = widgetToShell(w, new Point(x, y));
    Point p1 = widgetToShell(w, new Point(x+width, y+height));

    // Make sure both corners are non-negative
    if (p0.x < 0) p0.x = 0;
    if (p0.y < 0) p0.y = 0;
    if (p1.x < 0) p1.x = 0;
    if (p1.y < 0) p1.y = 0;

    // Truncate back into integer for direct AWT control
    repaint((int)p0.x, (int)p0.y, (int)(p1.x-p0.x), (int)(p1.y-p0.y));
  }

  public final boolean hasFocus(BWidget w)
    { return focusManager.hasFocus(w); }

  /**
   * AWT focus goes to the panel first, and then the focus manager moves widget focus inside the
   * shell.
   */
  public final void requestFocus(BWidget w)
    { requestFocus(); focusManager.requestFocus(w); }

  public final BWidget getCurrentFocus()
    { return focusManager.getCurrentFocus(); }

  public void takeTempFocus(AwtShellManager source)
    { source.focusManager.takeTempFocus(this); }

  public void releaseTempFocus(AwtShellManager source)
    { source.focusManager.releaseTempFocus(source); }

  public void clearTempFocus()
    { focusManager.takeBack = false; }

////////////////////////////////////////////////////////////////
// Shell Services
////////////////////////////////////////////////////////////////

  /**
   * Return the window which contains this
   * shell manager, or null if not contained
   * within a window (e.g. embedded within a
   * an HTML browser).
   */
  public final Window getWindow()
  {
    Component parent = getParent();
    // Walks up the parent chain until it reaches a Window; it returns null when the chain ends
    // first.
    while (!(parent instanceof Window))
    {
      if (parent == null)
      {
        return null;
      }
      else
      {
        parent = parent.getParent();
      }
    }
    return (Window)parent;
  }

  /**
   * Translate coordinates relative to a
   * widget to coordinates relative to the
   * screen.
   */
  public final Point translateToScreen(BWidget w, Point p)
  {
    // getLocationOnScreen needs the panel to be showing on screen; its origin is added to the
    // shell-relative point.
    java.awt.Point offset = getLocationOnScreen();
    widgetToShell(w, p);
    p.translate(offset.x, offset.y);
    return p;
  }

  /**
   * Return the last key event
   * delivered to the shell widget
   * tree - used to access
   * native keycodes.
   */
  public final BKeyEvent getLastKeyEvent()
  {
    return focusManager.lastKeyEvent;
  }

////////////////////////////////////////////////////////////////
// AWT event hooks
////////////////////////////////////////////////////////////////

  public void update(Graphics g)
  {
    paint(g);
  }

  public void paint(Graphics graphics)
  {
    // Timing starts before the activation check, but the counters are updated only when a paint
    // runs to the end.
    final long t0 = Perf.now();

    if (!isActivated)
      return;

    Rectangle clip = graphics.getClipBounds();
    Dimension d = getSize();

    // The clip is clamped to the panel size so the background fill stays within the buffer.
    clip.width = Math.min(clip.width, d.width);
    clip.height = Math.min(clip.height, d.height);

    // lastWidth and lastHeight start at -1, so the first paint always resizes the shell and builds
    // a buffer; any later size change drops the old buffer.
    if ((d.width != lastWidth) || (d.height != lastHeight))
    {
      shell.setSize(d.width, d.height);
      lastWidth = d.width;
      lastHeight = d.height;

      if(buffer != null)
        buffer.flush();

      buffer = null;
    }

    if (buffer == null)
    {
      // A zero or negative size is raised to 1 so the image has a positive size, and the clip is
      // widened to the whole buffer so a new buffer is filled completely.
      if (d.width <= 0)  d.width = 1;
      if (d.height <= 0) d.height = 1;

      long t5 = Perf.now();
      buffer = createImage(d.width, d.height);
      clip = new Rectangle(0, 0, d.width, d.height);
      long t6 = Perf.now();
      perf.durCreateBuffer += t6-t5;
    }

    Graphics2D bufferGraphics = null;
    try
    {
      // When the bajaui.disableDoubleBuff system property is "true", no buffer graphics is made
      // and painting goes straight to the AWT graphics.
      if(disableDoubleBuff == false)
        bufferGraphics = (Graphics2D)buffer.getGraphics();
    }
    catch(Exception e)
    {
      System.out.println("AwtShellManager.paint.getGraphics "+e);
      // If the buffer graphics cannot be obtained, nothing is drawn in this pass.
      return;
    }

    if(bufferGraphics != null)
    {
      bufferGraphics.setClip(clip.x, clip.y, clip.width, clip.height);
    }

    long tLayout0 = Perf.now();
      // Layout runs before painting so that widgets queued for relayout are drawn at their new
      // bounds in this pass.
      layoutWidgets();
    long tLayout1 = Perf.now();
    perf.durWidgetLayout += tLayout1 - tLayout0;

    long tClear0 = Perf.now();
    // The cast requires the running application to be the widget application class that provides
    // useAntiAlias.
    boolean useAntiAliasing = ((BNiagaraWidgetApplication)BWidget.getApplication()).useAntiAlias();
    javax.baja.gx.Graphics g = ((AwtEnv)AwtEnv.get()).makeGraphics(bufferGraphics != null ? bufferGraphics : 
                                                         (Graphics2D)graphics);
    g.useAntiAliasing(useAntiAliasing);
    g.setBrush(Theme.widget().getControlBackground());
    // Filling the clip with the control background covers old pixels left in the reused buffer.
    g.fillRect(clip.x, clip.y, clip.width, clip.height);
    long tClear1 = Perf.now();
    perf.durClearClip += tClear1 - tClear0;

    long tPaint0 = Perf.now();
      shell.paint(g);
    long tPaint1 = Perf.now();
    perf.durWidgetPaint += tPaint1 - tPaint0;

    // The static volatile field is read once into a local, because another thread may clear it
    // between the null check and the call.
    DragOperation dragOp = dragOperation;
    if (dragOp != null)
      dragOp.paintDragEffect(this, g);

    // The buffer is copied to the screen only in double-buffered mode. When painting went straight
    // to the caller's graphics, neither wrapper is disposed here.
    if(bufferGraphics != null)
    {
      g.dispose();
      g = null;
      bufferGraphics.dispose();
      bufferGraphics = null;

      try
      {
        long t5 = Perf.now();
        graphics.drawImage(buffer, 0, 0, null);
        long t6 = Perf.now();
        perf.durDrawBuffer += t6 - t5;
      }
      catch(Exception e)
      {
        System.out.println("AwtShellManager.paint.drawImage: "+e);
      }
    }

    final long t1 = Perf.now();
    perf.numShellPaint++;
    perf.durTotalPaint += t1-t0;

  }

  /**
   * The queue is copied and cleared under its lock, and the widgets are laid out outside that
   * lock. layoutThread marks the thread that is doing layout, so relayout requests it makes during
   * layout are dropped instead of queued again. Widgets may move, so the mouse-over widget is
   * checked again afterwards.
   */
  private final void layoutWidgets()
  {
    BWidget[] relayout = null;
    synchronized(relayoutQueue)
    {
      if (relayoutQueue.size() > 0)
      {
        Collection entries = relayoutQueue.values();
        relayout = new BWidget[entries.size()];
        relayout = (BWidget[])entries.toArray(relayout);
        relayoutQueue.clear();
      }
    }

    if (relayout != null)
    {
      // relayout components
      layoutThread = Thread.currentThread();
      for (int i=0; i<relayout.length; ++i)
        relayout[i].layout();
      layoutThread = null;

      // now that layout is complete, recheck the mouse over
      checkMouseOver();
    }
  }

  /**
   * The map uses each widget as both key and value, so a widget queued twice is laid out once.
   * With immediate set, layout and repaint happen now, even if the request was dropped; otherwise
   * the coalesce thread schedules a repaint, and that paint drains the queue.
   */
  public final void relayout(BWidget w, boolean immediate)
  {
    // queue up
    synchronized(relayoutQueue)
    {
      if (layoutThread != Thread.currentThread())
      {
        if (relayoutQueue.get(w) == null)
          relayoutQueue.put(w, w);
      }
    }

    if (immediate)
    {
      layoutWidgets();
      repaint();
    }
    else
    {
      coalesceThread.repaint(this);
    }
  }

  /**
   * Returns true only when the widget was newly queued; unlike relayout, it does not schedule a
   * repaint.
   */
  public boolean enqueueRelayout(BWidget w)
  {
    synchronized(relayoutQueue)
    {
      if (layoutThread == Thread.currentThread())
        return false;

      if (relayoutQueue.get(w) != null)
        return false;

      relayoutQueue.put(w, w);

      return true;
    }
  }

  public void processMouseEvent(MouseEvent e)
  {
    // The drag operation sees each mouse event before the mouse manager does, and then AWT
    // dispatches it to listeners.
    DragOperation op = dragOperation;
    if (op != null) op.process(this, e);
    mouseManager.process(e);
    super.processMouseEvent(e);
  }

  public void processMouseMotionEvent(MouseEvent e)
  {
    DragOperation op = dragOperation;
    if (op != null) op.process(this, e);
    mouseManager.process(e);
    super.processMouseMotionEvent(e);
  }

  public void processFocusEvent(FocusEvent e)
  {
    focusManager.process(e);
    super.processFocusEvent(e);
  }

  public void processKeyEvent(KeyEvent e)
  {
    DragOperation op = dragOperation;
    if (op != null) op.process(this, e);
    focusManager.process(e);
    super.processKeyEvent(e);
  }

////////////////////////////////////////////////////////////////
// AwtShellManager
////////////////////////////////////////////////////////////////

  public void resetHover(BWidget w)
  {
    mouseManager.resetHover(w);
  }

  public final BWidget widgetAt(Point pos, boolean enabledOnly)
  {
    // Returns null when the shell itself is disabled.
    if (!shell.isEnabled()) return null;
    return widgetAt(shell, pos, enabledOnly);
  }

  /**
   * At each level it descends into the enabled child under pos, translating pos into that child's
   * coordinates, and it returns the deepest widget reached. A disabled child stops the descent at
   * its parent.
   */
  public final BWidget widgetAt(BWidget x, Point pos, boolean enabledOnly)
  {
    BWidget child = x.childAt(pos);
    if (child != null && child.isEnabled())
      return widgetAt(child, x.translateToChild(child, pos), enabledOnly);
    else
      return x;
  }

  /**
   * Translate coordinates relative to a widget to
   * coordinates relative to the root shell widget.
   */
  public final Point widgetToShell(BWidget w, Point p)
  {
    return w.translateToAncestor(shell, p);
  }

  /**
   * Translate coordinates relative to the root
   * shell widget to coordinate relative to a widget.
   */
  public final Point shellToWidget(BWidget w, Point p)
  {
    // If translation throws a NullPointerException, a warning is printed and the origin (0,0) is
    // returned.
    try
    {
      return w.translateFromAncestor(shell, p);
    }
    catch (NullPointerException e)
    {
      System.out.println("WARNING: NWidgetContext.shellToWidget() NullPointerException");
      return new Point(0,0);
    }
  }

  public void checkMouseOver()
  {
    mouseManager.checkOver();
  }

  public void updateMouseCursor()
  {
    synchronized(busyLock)
    {
      // While any busy section is open the wait cursor stays; otherwise the cursor of the widget
      // under the mouse is shown, or the normal cursor. The cast requires each cursor to be an
      // NMouseCursor.
      if (busyCount == 0)
      {
        BWidget over = mouseManager.over;
        MouseCursor mc = null;
        if (over != null)
          mc = over.getMouseCursor();
        if (mc == null)
          mc = MouseCursor.normal;
        setCursor(((NMouseCursor)mc).cursor);
      }
    }
  }

  public void enterBusy(BWidget w)
  {
    synchronized(busyLock)
    {
      // Only the change from 0 to 1 sets the wait cursor; nested calls just count up. Each call
      // records a stack trace, and debug prints these.
      busyCount++;
      if (busyCount == 1)
        setCursor(busyCursor);
      busyStack.add(ThrowableUtil.getStack());
    }
  }

  public void exitBusy(BWidget w)
  {
    synchronized(busyLock)
    {
      // The count never drops below 0, so extra exits are absorbed. When it reaches 0,
      // updateMouseCursor takes busyLock again, which works because Java monitors are reentrant.
      // For example, two enters and one exit leave a count of 1 and one stored stack.
      busyCount--;
      if (busyCount < 0) busyCount = 0;
      if (busyCount == 0) updateMouseCursor();
      if (busyStack.size() > 0)
        busyStack.remove(busyStack.size()-1);
    }
  }

////////////////////////////////////////////////////////////////
// Debugging
////////////////////////////////////////////////////////////////

  public void debug()
  {
    // header
    BWidget focus = focusManager.getCurrentFocus();
    System.out.println("###########################################################################");
    System.out.println("# " + (dumpCounter++) + "  [" + new java.util.Date() + "]");
    System.out.println("# Focus: " + (focus == null ? "null" : focus.toDebugString()));
    for (int i=0; i<busyStack.size(); ++i)
    {
      System.out.println("----- busyStack[" + i + "] -----");
      System.out.println(busyStack.get(i));
    }

    // dump widget tree
    if (shell instanceof AwtShellManager.DebugShell)
      ((AwtShellManager.DebugShell)shell).debug();

    // dump cache info
    ImageManager.trimAll();
    // After the header and busy stacks, the image and include caches are trimmed, the perf figures
    // are printed and garbage collection is requested.
    PxIncludeManager.trimAll();

    // dump graphics performance
    perf.dump();
    Runtime.getRuntime().gc();

    // footer
    System.out.println("###########################################################################");
  }

  /**
   * A shell that implements this can print its widget tree as part of debug.
   */
  public static interface DebugShell
  {
    public void debug();
  }

  public boolean isDesignTime()
  {
    return false;
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  static class CoalesceThread extends Thread
  {
    CoalesceThread()
    {
      // The thread is a daemon, so it does not keep the JVM running.
      super(Nre.mainThreadGroup, "Ui:CoalesceThread");
      init();
      setDaemon(true);
    }

    private final void init()
    {
      lock = new Object();
    }

    /**
     * Managers form a singly linked queue through coalesceNext, and a coalesceDeadline of 0 means
     * not queued. A manager already in the queue is not added again, but its deadline moves to now
     * plus 10 ticks. A burst of requests therefore gives one repaint, 10 ticks after the last
     * request.
     */
    public void repaint(AwtShellManager sm)
    {
      long now = Clock.ticks();
      synchronized(lock)
      {
        if (sm.coalesceDeadline == 0)
        {
          if (head == null)
          {
            tail = sm;
            head = sm;
          }
          else
          {
            tail.coalesceNext = sm;
            tail = sm;
          }
        }
        sm.coalesceDeadline = now + 10;
      }
    }

    public void run()
    {
      while(true)
      {
        try
        {
          // Every 10 ms the queue is swept under the lock. Each manager whose deadline has passed
          // is unlinked, its deadline is reset to 0 so it can be queued again, and it is asked to
          // repaint. Unlinking the head moves head to next, and unlinking the last entry moves
          // tail back to prev.
          Thread.sleep(10);
          long now = Clock.ticks();
          synchronized(lock)
          {
            AwtShellManager curr = head, prev = null, next = null;

            // repaint those past their deadline
            while(curr != null)
            {
              next = curr.coalesceNext;
              if (curr.coalesceDeadline <= now)
              {
                // remove from queue
                curr.coalesceDeadline = 0;
                if (prev == null) head = next; else prev.coalesceNext = next;
                if (next == null) tail = prev;
                curr.coalesceNext = null;

                // repaint
                curr.repaint();
              }
              else
              {
                prev = curr;
              }
              curr = next;
            }
          }
        }
        catch(Throwable e)
        {
          // Any Throwable is printed and the loop goes on, so one failure does not stop later
          // repaints.
          e.printStackTrace();
        }
      }
    }

    Object lock;
    AwtShellManager head, tail;
  };

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  private final void init()
  {
    // -1 can never equal a real size, so the first paint always takes the resize path; a new
    // manager starts out activated.
    lastWidth = lastHeight = -1;
    relayoutQueue = new HashMap();
    busyLock = new Object();
    busyStack = new ArrayList();
    isActivated = true;
    perf = new Perf(this);
  }

  public AwtShellManager(BWidget shell, ShellPeer peer)
  {
    init();

    dragOperation = null;

    setLayout(null);
    this.shell = shell;
    this.peer = peer;
    peer.installShellManager(this);
    // installShellManager must add this panel directly to the peer component; otherwise
    // construction fails.
    if (getParent() != peer) throw new IllegalStateException();

    // The shell is queued for its first layout, and the coalesce thread schedules a repaint that
    // performs it.
    relayout(shell, false);
    enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);

    mouseManager = new MouseManager(this);
    focusManager = new FocusManager(this);
    windowManager = new WindowManager(this);
  }

////////////////////////////////////////////////////////////////
// Static Fields
////////////////////////////////////////////////////////////////

  public static interface ShellPeerFactory
  {
    public ShellPeer newShellPeer();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static CoalesceThread coalesceThread = new CoalesceThread();
  static { coalesceThread.start(); }

  public final BWidget shell;

  /**
   * Guarded by the coalesce thread's lock: 0 when not queued, otherwise the tick after which it is
   * repainted.
   */
  long coalesceDeadline;
  AwtShellManager coalesceNext;

  private ShellPeer peer;
  private int lastWidth, lastHeight;
  private Image buffer;
  /**
   * Maps each widget to itself and is guarded by synchronizing on the map.
   */
  private HashMap relayoutQueue;
  private Thread layoutThread;
  private Property mountProperty;

  public final MouseManager mouseManager;
  public final FocusManager focusManager;
  public final WindowManager windowManager;

  private Object busyLock;
  private int busyCount;
  private ArrayList busyStack;

  static int dumpCounter = 0;

  /**
   * A single drag operation is shared by every shell manager and can be set from any thread.
   */
  public static volatile DragOperation dragOperation;

  private boolean isActivated;
  public Perf    perf;

  static Cursor busyCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
  /**
   * Read once, when the class loads.
   */
  private static final boolean disableDoubleBuff = System.getProperty("bajaui.disableDoubleBuff", "false").equals("true");
}
