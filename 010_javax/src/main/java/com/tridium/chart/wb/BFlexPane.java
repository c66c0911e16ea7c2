/*
 * Places two child widgets side by side, splitting the pane's width by a percentage held in the
 * flex property (default 50), and both children get the full height. The preferred size adds the
 * children's preferred widths and takes the larger of their preferred heights. doLayout gives
 * widget1 the left share and widget2 whatever width is left.
 */
package com.tridium.chart.wb;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

public class BFlexPane
    extends BPane
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  
  public static final Property widget1 = newProperty(0, new BNullWidget(), null);
  public BWidget getWidget1() { return (BWidget)get(widget1); }
  public void setWidget1(BWidget p) { set(widget1, p, null); }
                                          
  public static final Property widget2 = newProperty(0, new BNullWidget(), null);
  public BWidget getWidget2() { return (BWidget)get(widget2); }
  public void setWidget2(BWidget v) { set(widget2, v, null); }

  public static final Property flex = newProperty(0, 50, null);
  public int getFlex() { return getInt(flex); }
  public void setFlex(int v) { setInt(flex, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFlexPane.class);

////////////////////////////////////////////////////////////////
// Pane
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    double w  = 0;
    double h  = 0;
    
    BWidget w1 = getWidget1();
    BWidget w2 = getWidget2();

    // Each child computes its preferred size first, so the getters below return fresh values
    // rather than whatever was cached from an earlier pass.
    w1.computePreferredSize();
    w  = w1.getPreferredWidth();
    h  = w1.getPreferredHeight();
       
    w2.computePreferredSize();
    w = w + w2.getPreferredWidth();
    h = Math.max(h, w2.getPreferredHeight());
    
    setPreferredSize(w, h);
  }

  public void doLayout(BWidget[] kids)
  {
    double aw = getWidth();
    double ah = getHeight();
    
    // The split point is cut to a whole pixel by the int cast. For example, width 333 with flex 70
    // gives 233.1, which becomes 233, and widget2 then starts at 233 and is 100 wide.
    double div = (int)(aw * ((double)getFlex() / 100.0));
    
    BWidget w1 = getWidget1();
    BWidget w2 = getWidget2();

    // The widget1 and widget2 properties are placed directly, and the kids array is not consulted.
    w1.setBounds(0, 0, div, ah);
    w2.setBounds(div, 0, aw-div, ah);
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BFlexPane() {}
   
  public BFlexPane(BWidget w1, BWidget w2)
  {
    setWidget1(w1);
    setWidget2(w2);
  }

  /**
   * Flex is taken as a percentage of the width given to widget1.
   */
  public BFlexPane(BWidget w1, BWidget w2, int flex)
  {
    setWidget1(w1);
    setWidget2(w2);
    setFlex(flex);
  }

}
