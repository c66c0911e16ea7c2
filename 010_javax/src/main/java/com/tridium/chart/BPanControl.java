/*
 * Draws a small floating panel of six icon buttons that pan and zoom a chart pane. Each button's
 * actionPerformed is linked to an inherited action: panUp, panDown, panLeft, panRight, zoomOut or
 * noZoom. updateActionStates enables each button from the zoom state of the axes, and it is called
 * once at the end of the chart-taking constructor. Layout and painting return early when no chart
 * is set, and the no-arg constructor creates no buttons at all.
 */
package com.tridium.chart;

import javax.baja.chart.BAxisDimension;
import javax.baja.chart.BChartPane;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.sys.BLink;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BFrame;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;

/**
 * A pan control with a set of buttons for panning and zooming.
 */
public class BPanControl extends BAbstractPanControl
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPanControl.class);

////////////////////////////////////////////////////////////////
// Component overrides
////////////////////////////////////////////////////////////////

  public void updateActionStates()
  {
    if (chart == null) return;
    // Cancel zoom is enabled exactly when zoom out is, which is whenever either axis is zoomed.
    zoomOutButton.setEnabled(chart.isZoomed(BAxisDimension.x) || chart.isZoomed(BAxisDimension.y));
    noZoomButton.setEnabled(zoomOutButton.getEnabled());
    upButton.setEnabled(chart.isZoomed(BAxisDimension.y));
    downButton.setEnabled(chart.isZoomed(BAxisDimension.y));
    leftButton.setEnabled(chart.isZoomed(BAxisDimension.x));
    rightButton.setEnabled(chart.isZoomed(BAxisDimension.x));
  }

  public void computePreferredSize()
  {
    // The panel has a fixed size, whatever the chart or parent is.
    setPreferredSize(100, 70);
  }

  public void doLayout(BWidget[] kids)
  {
    if (chart == null) return;
    // The zoom buttons form a left column at (5,5) and (5,45). The arrows form a cross centred at
    // (55,25): up (55,5), down (55,45), left (35,25) and right (75,25). Each is 20 square, so the
    // layout reaches x 95 and y 65, inside the 100 by 70 panel.
    double x=5;
    double y=5;
    double size=20;
    zoomOutButton.setBounds(x, y, size, size);
    noZoomButton.setBounds(x, y+40, size, size);
    upButton.setBounds(x+50, y, size, size);
    downButton.setBounds(x+50, y+40, size, size);
    leftButton.setBounds(x+30, y+20, size, size);
    rightButton.setBounds(x+70, y+20, size, size);
  }

  public void paint(Graphics g)
  {
    if (chart == null) return;
    double w = getWidth();
    double h = getHeight();
    g.setBrush(bg);
    g.fillRect(0, 0, w, h);
    g.setBrush(fg);
    // Stroking at w-1 and h-1 keeps the right and bottom border lines inside the widget.
    g.strokeRect(0, 0, w-1, h-1);
    paintChildren(g);
  }

  public static void main(String[] args) throws Exception
  {
    // Opens the control with no chart in a 200 by 200 frame at screen position 200,10. The buttons
    // are created, but layout and paint return early.
    BPanControl pc = new BPanControl(null);
    BFrame frame = new BFrame();
    BGridPane content = new BGridPane();
    content.add(null,pc);
    frame.setContent(content);
    frame.setScreenBounds(200, 10, 200, 200);
    frame.open();
  }

  static Class classForName(String className, boolean isArray)
  {
     try
     {
        Class cls = Class.forName(className);
        if(!isArray) cls = cls.getComponentType();
        return cls;
     }
     catch(ClassNotFoundException e)
     {
        String msg = e.getMessage();
        NoClassDefFoundError err = new NoClassDefFoundError(msg);
        throw err;
     }
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BPanControl() {}

  public BPanControl(BChartPane chart)
  {
    this.chart = chart;

    upButton = new BButton(BImage.make(BOrd.make("module://icons/x16/arrowUp.png")));
    add("upButton", upButton);
    // This button gets a named BLink, while the other five use linkTo.
    add("upLink", new BLink(upButton, BButton.actionPerformed, panUp));

    downButton = new BButton(BImage.make(BOrd.make("module://icons/x16/arrowDown.png")));
    add("downButton", downButton);
    linkTo(downButton, BButton.actionPerformed, panDown);

    leftButton = new BButton(BImage.make(BOrd.make("module://icons/x16/arrowLeft.png")));
    add("leftButton", leftButton);
    linkTo(leftButton, BButton.actionPerformed, panLeft);

    rightButton = new BButton(BImage.make(BOrd.make("module://icons/x16/arrowRight.png")));
    add("rightButton", rightButton);
    linkTo(rightButton, BButton.actionPerformed, panRight);

    zoomOutButton = new BButton(BImage.make(BOrd.make("module://icons/x16/zoomOut.png")));
    add("zoomOutButton", zoomOutButton);
    linkTo(zoomOutButton, BButton.actionPerformed, zoomOut);

    noZoomButton = new BButton(BImage.make(BOrd.make("module://icons/x16/noZoom.png")));
    add("noZoomButton", noZoomButton);
    linkTo(noZoomButton, BButton.actionPerformed, noZoom);

    updateActionStates();
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  static BBrush bg = BBrush.make("#bfffffff");
  static BBrush fg = BBrush.make("#666");

  private BButton upButton;
  private BButton downButton;
  private BButton leftButton;
  private BButton rightButton;
  private BButton zoomOutButton;
  private BButton noZoomButton;

////////////////////////////////////////////////////////////////
// generated
////////////////////////////////////////////////////////////////

   static Class typeClass;

}
