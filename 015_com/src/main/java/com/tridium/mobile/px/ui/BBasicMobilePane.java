package com.tridium.mobile.px.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.sys.Action;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BScrollBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseWheelEvent;
import javax.baja.ui.event.BScrollEvent;
import javax.baja.ui.pane.BPane;

/**
 * A basic mobile pane implementation.
 *
 */
public final class BBasicMobilePane extends BPane implements BIMobilePane {

  // Constants
/*

   This comment signals to build scripts to generate code from below -- Please do not remove

   BEGIN CODEGEN */

/**
 * Slot for the {@code scrollBar} property.
 * @see com.tridium.mobile.px.ui.BBasicMobilePane#getScrollBar
 * @see com.tridium.mobile.px.ui.BBasicMobilePane#setScrollBar
 */
public static final Property scrollBar = newProperty(7, new BNullWidget(), null);

/**
 * Get the {@code scrollBar} property.
 * @see com.tridium.mobile.px.ui.BBasicMobilePane#scrollBar
 */
public BWidget getScrollBar() { return (BWidget)get(scrollBar); }

/**
 * Set the {@code scrollBar} property.
 * @see com.tridium.mobile.px.ui.BBasicMobilePane#scrollBar
 */
public void setScrollBar(BWidget v) { set(scrollBar, v, null); }

/**
 * Slot for the {@code rowGap} property.
 * @see com.tridium.mobile.px.ui.BBasicMobilePane#getRowGap
 * @see com.tridium.mobile.px.ui.BBasicMobilePane#setRowGap
 */
public static final Property rowGap = newProperty(0, (double)16, null);

/**
 * Get the {@code rowGap} property.
 * @see com.tridium.mobile.px.ui.BBasicMobilePane#rowGap
 */
public double getRowGap() { return getDouble(rowGap); }

/**
 * Set the {@code rowGap} property.
 * @see com.tridium.mobile.px.ui.BBasicMobilePane#rowGap
 */
public void setRowGap(double v) { setDouble(rowGap, v, null); }

/**
 * Slot for the {@code padding} property.
 * @see com.tridium.mobile.px.ui.BBasicMobilePane#getPadding
 * @see com.tridium.mobile.px.ui.BBasicMobilePane#setPadding
 */
public static final Property padding = newProperty(0, BInsets.make(15.0, 15.0, 15.0, 15.0), null);

/**
 * Get the {@code padding} property.
 * @see com.tridium.mobile.px.ui.BBasicMobilePane#padding
 */
public BInsets getPadding() { return (BInsets)get(padding); }

/**
 * Set the {@code padding} property.
 * @see com.tridium.mobile.px.ui.BBasicMobilePane#padding
 */
public void setPadding(BInsets v) { set(padding, v, null); }

/**
 * Slot for the {@code vscroll} action.
 * @see com.tridium.mobile.px.ui.BBasicMobilePane#vscroll()
 */
public static final Action vscroll = newAction(0, new BScrollEvent(), null);

/**
 * Invoke the {@code vscroll} action.
 * @see com.tridium.mobile.px.ui.BBasicMobilePane#vscroll
 */
public void vscroll(BScrollEvent event) { invoke(vscroll, event, null); }


/*

   This comment signals to build scripts to generate code from above -- Please do not remove

   END CODEGEN */
  static final double minHeight = 50.0;

  // Constructor
/*

    This comment signals to build scripts to generate code from below -- Please do not remove

    BEGIN TYPE */
  public static final Type TYPE = Sys.loadType(BBasicMobilePane.class);
  /**
   * The constructor links the scroll bar's positionChanged to vscroll, so moving the bar updates
   * yoff and repaints.
   */
  public Type getType() { return TYPE; } // END TYPE

  public BBasicMobilePane()
  {
    init();

    BScrollBar vscroll = new BScrollBar();
    linkTo(vscroll, BScrollBar.positionChanged, BBasicMobilePane.vscroll);
    setScrollBar(vscroll);
  }

  /**
   * Compute the preferred size from the visible child widgets.
   */
  public void computePreferredSize()
  {
    // These starting values are the floors: height begins at 36 before the rows are added, and
    // width is never below 200.
    double total1 = 36.0;
    double maxwidth = 200.0;

    double rowGap = getRowGap();

    BWidget[] widgets = getChildWidgets();
    // The loop starts at index 1, which skips child 0, the scroll bar, as layoutContent does.
    for (int i = 1; i < widgets.length; i++)
    {
      if (!widgets[i].isVisible()) continue;

      widgets[i].computePreferredSize();
      // The width takes the largest preferred width of the children.
      maxwidth  = Math.max(maxwidth, widgets[i].getPreferredWidth());
      // Each visible row counts at least minHeight, and a gap is added before every row after
      // index 1. Example: two 30-high rows give 36+50+16+50=152.
      total1   += Math.max(minHeight, widgets[i].getPreferredHeight());
      // The gap test uses the array index, so when widget 1 is hidden the first visible row still
      // gets a gap.
      if(i > 1) total1 += rowGap;
    }

    setPreferredSize(maxwidth, total1);
  }

  public void doLayout(BWidget[] widgets)
  {
    BInsets pad = getPadding();
    double width = getWidth(), height = getHeight();

    // The two visibility sizes stay 0, so the visAddl blocks below never change y or h.
    double preferredSize = 0, preferredVisSize = 0, preferredHiddenVisSize = 0;
    double visAddl = 18.0;

    computePreferredSize();
    preferredSize = getPreferredHeight();

    if (!getScrollBar().isNull())
    {
      BScrollBar bar = (BScrollBar)getScrollBar();

      bar.computePreferredSize();
      double w = bar.getPreferredWidth();

      bar.setBounds(width-w, 0, w, height);
      width -= w;

      bar.setMin(0);
      // The scroll range covers the whole preferred height, and the extent is the visible part,
      // capped at the content height.
      bar.setMax((int) preferredSize);
      bar.setExtent((int) Math.min(preferredSize, height));
      // After a resize, a position past the end is clamped to max-extent, so content never scrolls
      // beyond its bottom.
      if (bar.getPosition() > (preferredSize - bar.getExtent()))
      {
        yoff = preferredSize - bar.getExtent();
        bar.setPosition((int)yoff);
      }
      else
        yoff = bar.getPosition();
    }

    double x      = pad.left();
    double y      = pad.top();
    double h      = height - (pad.top() + pad.bottom());
    double w      = width - (pad.left() + pad.right());

    if (preferredVisSize > 0)
    {
      y += preferredVisSize + visAddl;
      h -= preferredVisSize + visAddl;
    }

    if (preferredHiddenVisSize > 0)
    {
      h -= preferredHiddenVisSize + visAddl;
    }

    layoutContent(x, y, w, h);
  }

  private void layoutContent(double x, double y, double w, double h)
  {
    double rowGap = getRowGap();

    BWidget[] widgets = getChildWidgets();
    // The loop starts at index 1, which skips child 0, the scroll bar stored as a property child.
    for (int i = 1; i < widgets.length; i++)
    {
      if (!widgets[i].isVisible()) continue;

      BWidget widget = widgets[i];
      widget.computePreferredSize();

      double height = Math.max(minHeight, widget.getPreferredHeight());
      widget.setBounds(x, y, w, height);
      y += height + rowGap;
    }
  }

  public void paint(Graphics g)
  {
    paintBackground(g);
    BWidget vscroll = getScrollBar();
    if (!vscroll.isNull())
      paintChild(g, vscroll);

    g.push();
    try
    {
      // Only the content is shifted by yoff; the scroll bar is painted first, without the shift,
      // so it stays fixed.
      g.translate(0, -yoff);

      BWidget[] widgets = getChildWidgets();
      for(int i=0; i<widgets.length; i++)
      {
        BWidget widget = widgets[i];
        if(!widget.isVisible() || widget == vscroll) continue;
        paintChild(g, widget);
      }
    }
    finally
    {
      g.pop();
    }
    paintBorder(g);
  }

  private void paintBackground(Graphics g)
  {
    double width   = getWidth();
    double height  = getHeight();
    g.setBrush(Theme.widget().getWindowBackground());
    g.fillRect(0,0,width,height);
  }

  private void paintBorder(Graphics g)
  {
    double width   = getWidth();
    double height  = getHeight();
    g.setBrush(BColor.black);
    g.strokeRect(0,0,width-1,height-1);
  }

  public BWidget childAt(Point point)
  {
    // The cast assumes the scrollBar property still holds a BScrollBar; the BNullWidget default
    // would throw here.
    BScrollBar vscroll = (BScrollBar)getScrollBar();
    if (vscroll.contains(point.x-vscroll.getX(), point.y-vscroll.getY()))
      return vscroll;

    // Hits outside the bar are moved into content coordinates by adding yoff, mirroring the shift
    // applied in paint.
    return super.childAt(new Point(point.x, point.y + yoff));
  }

  public Point translateToChild(BWidget widget, Point point)
  {
    if (widget != getScrollBar())
      point.translate(0, yoff);
    return super.translateToChild(widget, point);
  }

  public void mouseWheel(BMouseWheelEvent e)
  {
    BScrollBar vscroll = (BScrollBar)getScrollBar();

    // Each wheel notch steps the bar by 25 units, and the event is consumed so it does not reach
    // outer panes.
    int unit = 25;
    if (e.getWheelRotation() > 0)
      for (int i=0; i<unit; i++)
        vscroll.incrementByUnit();
    else
      for (int i=0; i<unit; i++)
        vscroll.decrementByUnit();
    e.consume();
  }

  public void doVscroll(BScrollEvent event)
  {
    // yoff is changed only here and in doLayout; layout clamps it to the valid range.
    yoff = event.getPosition();
    repaint();
  }

  /**
   * Initialize transient fields.
   */
  private void init()
  {
    yoff  = 0;
  }

  private double yoff;
}
