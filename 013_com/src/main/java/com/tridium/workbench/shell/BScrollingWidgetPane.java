/*
 * Places a widget in a grid at the centre of an edge pane and scrolls it sideways in animated
 * steps. Left and right buttons appear only while the content is wider than the pane. Each button
 * press or wheel turn adds one step to a signed pending count, and a single background thread
 * drains that count. For each step, the thread moves every grid child through seven frames and
 * shifts leftEdge and rightEdge by the same amount. The button enable states and the show-or-hide
 * decision are both derived from those two edges, and a relayout resets them from the children's
 * current positions.
 */
package com.tridium.workbench.shell;

import com.tridium.ui.theme.Theme;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseWheelEvent;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;

/**
 * BScrollingWidgetPane adds support for horizontal
 * scrolling to an existing widget.
 */
public class BScrollingWidgetPane
  extends BEdgePane
{
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BScrollingWidgetPane()
  {
    throw new IllegalStateException();
  }

  public BScrollingWidgetPane(BWidget widget)
  {
    // A single grid column holds the widget; subclasses can ask for more columns to hold extra
    // widgets.
    this(1, widget);
  }

  public BScrollingWidgetPane(BWidget widget, double scrollSpeed)
  {
    this(widget);
    // This runs after the chained constructor has set the theme's speed, so the given speed
    // replaces it.
    setScrollSpeed(scrollSpeed);
  }

  protected BScrollingWidgetPane(int nbColumns, BWidget widget)
  {
    leftButton  = BAbstractButton.make(new MoveLeftCommand(this),  false, true);
    leftButton.setButtonStyle(BButtonStyle.toolBar);
    rightButton = BAbstractButton.make(new MoveRightCommand(this), false, true);
    rightButton.setButtonStyle(BButtonStyle.toolBar);
    gridPane = new BGridPane(nbColumns);
    gridPane.setHalign(BHalign.center);
    gridPane.setColumnGap(0.0);
    gridPane.setRowAlign(BValign.fill);
    // The widget is stored under the name "fixed", apart from any widgets a subclass adds later.
    gridPane.add("fixed", widget);
    setCenter(gridPane);
    showHide();
    // The default step size comes from the toolbar theme and can be changed later with
    // setScrollSpeed.
    scrollSpeed = Theme.toolBar().getScrollSpeed();
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void doLayout(BWidget[] kids)
  {
    // The grid is laid out first so its children have current positions before reset measures them
    // with getMaxX.
    gridPane.doLayout(gridPane.getChildWidgets());
    super.doLayout(kids);
    // leftEdge restarts at 0 and rightEdge is measured again from the children, so the edges
    // describe the layout just computed.
    reset();
    showHide();
  }

  private void showHide()
  {
    boolean relayout = false;
    // The buttons are needed only when the content's right edge lies past the pane's width.
    // Otherwise both sides are replaced with null widgets.
    if (rightEdge > getWidth())
    {
      if (getLeft().isNull())  { setLeft(leftButton);    relayout = true; }
      if (getRight().isNull()) { setRight(rightButton); relayout = true; }
    }
    else
    {
      if (!getLeft().isNull())  { setLeft(new BNullWidget());  relayout = true; }
      if (!getRight().isNull()) { setRight(new BNullWidget());  relayout = true; }
    }
    // The nested doLayout calls showHide again, and it only lays out once more if a side changes a
    // second time.
    if (relayout) doLayout(getChildWidgets());
  }

  private void reset()
  {
    leftEdge  = 0.0;
    rightEdge = getMaxX();
    // The buttons are updated from the edges just set, so a pane whose content fits gets both
    // buttons disabled.
    updateButtonStatus();
  }

  public void setScrollSpeed(double scrollSpeed)
  {
    this.scrollSpeed = scrollSpeed;
  }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

  private static class MoveLeftCommand
    extends Command
  {
    public MoveLeftCommand(BScrollingWidgetPane pane)
    {
      super(pane, UiLexicon.bajaui().module, "commands.moveLeft");
      this.pane = pane;
    }
    public CommandArtifact doInvoke()
    {
      // The left button adds a positive step, which moves the content right to reveal what is
      // hidden on the left. The right button does the opposite.
      pane.scrollRight();
      return null;
    }
    private final BScrollingWidgetPane pane;
  }

  private static class MoveRightCommand
    extends Command
  {
    public MoveRightCommand(BScrollingWidgetPane pane)
    {
      super(pane, UiLexicon.bajaui().module, "commands.moveRight");
      this.pane = pane;
    }
    public CommandArtifact doInvoke()
    {
      pane.scrollLeft();
      return null;
    }
    private final BScrollingWidgetPane pane;
  }

  // ScrollThread does the real work
  private static class ScrollThread
    extends Thread
  {
    public ScrollThread(BScrollingWidgetPane pane, BWidget[] widgets)
    {
      super("Ui:BScrollingToolbarPane.ScrollThread");
      this.pane = pane;
      this.widgets = widgets;
    }

    // Calculate starting points to scroll left the
    // minimum of the scroll speed or remaining pixels
    private double getLeftScroll()
    {
      // The result is negative, moving the content left. For example, with rightEdge 650, grid
      // width 600 and speed 40 the step is -40. The next step is -10, so the content stops flush
      // with the grid's right side.
      return(-Math.min(pane.rightEdge - pane.gridPane.getWidth(), pane.scrollSpeed));
    }

    // Calculate starting points to scroll right the
    // minimum of the scroll speed or remaining pixels
    private double getRightScroll()
    {
      // With leftEdge -25 and speed 40, the step is 25, which brings the content back to its
      // laid-out start.
      return(Math.min(Math.abs(pane.leftEdge), pane.scrollSpeed));
    }

    // Create arrays of widget positions for displaying
    // smooth scrolling animation.  Each array represents
    // the positions of a child widget.
    private int[][] makeIntervals(double scroll)
    {
      int[][] intervals = new int[widgets.length][];
      double[] pixels = new double[FRAMES];
      for (int i = 0; i < FRAMES; i++)
        pixels[i] = scroll * (i + 1) / FRAMES;
      for (int i = 0; i < widgets.length; i++)
      {
        int[] positions = new int[FRAMES];
        for (int j = 0; j < FRAMES; j++)
          positions[j] = (int)(widgets[i].getX() + pixels[j]);
        intervals[i] = positions;
      }
      return intervals;
    }

    // Move the widgets through each animation frame,
    // then update the enabled state of the buttons
    private void doScroll(int[][] intervals)
    {
      for (int i = 0; i < FRAMES; i++)
      {
        for (int j = 0; j < widgets.length; j++)
        {
          BWidget w = widgets[j];
          // Only x changes between frames; y and the size are kept.
          w.setBounds(intervals[j][i], w.getY(), w.getWidth(), w.getHeight());
        }
        pane.repaint();
        // Between frames the thread pauses TICK_INTERVAL milliseconds, and an interrupted sleep is
        // ignored.
        try { Thread.sleep(TICK_INTERVAL); } catch(Exception e) { }
      }

      pane.updateButtonStatus();
    }

    // Go through a simple loop scrolling the child widgets in
    // the direction(s) requested.
    public void run()
    {
      double scroll;
      int offset;

      try
      {
        // The pending count is read again after every step, so presses made during the animation
        // extend it.
        while (pane.scroll != 0)
        {
          // scroll left
          if (pane.scroll < 0 && pane.canScrollLeft())
          {
            // A negative count means the content moves left. The offset brings the count one step
            // back toward zero.
            offset = 1;
            scroll = getLeftScroll();
          }
          // scroll right
          else if (pane.scroll > 0 && pane.canScrollRight())
          {
            offset = -1;
            scroll = getRightScroll();
          }
          // do not scroll
          else
          {
            // Any steps left over are dropped once the content reaches that end.
            pane.scroll = 0;
            break;
          }
          // The edges are shifted before the animation runs, so the stored state already holds the
          // finished position.
          pane.leftEdge = pane.leftEdge + scroll;
          pane.rightEdge = pane.rightEdge + scroll;
          pane.scroll += offset;

          // Perform the scrolling
          doScroll(makeIntervals(scroll));
        }
      }
      finally
      {
        pane.scroll = 0;
        // Clearing the reference in finally lets startScroll create a new thread after this one
        // ends, even if it ended with an exception.
        pane.scrollThread = null;
      }
    }

    private BWidget[] widgets;
    private final BScrollingWidgetPane pane;

  }

////////////////////////////////////////////////////////////////
// Scrolling
////////////////////////////////////////////////////////////////

  private void startScroll()
  {
    // At most one scroll thread runs at a time. Later calls only change the count that the running
    // thread drains.
    if (scrollThread == null && scroll != 0)
    {
      scrollThread = new ScrollThread(this, gridPane.getChildWidgets());
      // The thread captures the grid's children as they are now, so widgets added during the
      // scroll are not moved.
      scrollThread.start();
    }
  }

  public void scrollLeft()
  {
    scroll--;
    startScroll();
  }
  public void scrollRight()
  {
    scroll++;
    startScroll();
  }

  public void mouseWheel(BMouseWheelEvent event)
  {
    // A positive rotation moves the content left. A zero or negative rotation moves it right.
    if (event.getWheelRotation() > 0) scrollLeft();
    else scrollRight();
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /**
   *  Here's where we know whether to enable or disable the buttons
   */
  private boolean canScrollLeft()
  {
    // The content can still move left while its right edge is beyond the visible grid width.
    return(rightEdge > gridPane.getWidth());
  }
  private boolean canScrollRight()
  {
    // The content can move right only while its left part is hidden, that is, while leftEdge is
    // negative.
    return(leftEdge < 0.0);
  }
  private void updateButtonStatus()
  {
    // Each button is enabled by the opposite-named test, because the two buttons' commands call
    // the opposite-named scroll methods.
    leftButton.setEnabled(canScrollRight());
    rightButton.setEnabled(canScrollLeft());
  }

  /**
   * Return the right-most x coordinate of the widgets.
   * This determines whether or not we need to scroll at all.
   */
  private double getMaxX()
  {
    // With no children the result is 0, so rightEdge is 0 and no buttons are shown.
    double max = 0.0, x;
    BWidget[] widgets = gridPane.getChildWidgets();
    for (int i = 0; i < widgets.length; i++)
    {
      BWidget widget = widgets[i];
      x = widget.getX() + widget.getWidth();
      if (x > max) max = x;
    }
    return max;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private ScrollThread scrollThread;
  /**
   * Seven frames at seven milliseconds each give about 49 ms per step, plus the time the repaints
   * take.
   */
  private static final int FRAMES = 7;
  private static final int TICK_INTERVAL = 7;

  // Maintain the area scrolled left and right
  private double leftEdge;
  /**
   * rightEdge is the content's right edge and leftEdge its offset from the start; both are shifted
   * by every scroll step.
   */
  private double rightEdge;

  /**
   * The largest number of pixels a single step may move the content.
   */
  private double scrollSpeed;

  private BAbstractButton leftButton;
  private BAbstractButton rightButton;

  protected BGridPane gridPane;

  /**
   * The signed count of pending steps: negative moves content left, positive moves it right, and
   * zero means idle.
   */
  private int scroll;

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BScrollingWidgetPane.class);

}
