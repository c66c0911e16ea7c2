/*
 * Places the divider of a split pane from the preferred size of its first widget, but only on the
 * first layout that has a nonzero size. After that, normal split pane layout takes over.
 */
package com.tridium.videoDriver.ui.multistream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.pane.BSplitPane;

/**
 * Handy Splitpane that places its divider from the preferred size of its
 * first widget when it is first laid out.
 */
public class BVideoSplitPaneSizerPane
  extends BSplitPane
{
 
  ///////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoSplitPaneSizerPane.class);

  /////////////////////////////////////////
  // Template
  /////////////////////////////////////////
  
  protected boolean firstTime;
  
  private final void initFields() { firstTime = true;}
  
  public BVideoSplitPaneSizerPane()
  {
    initFields();
  }
  
  public BVideoSplitPaneSizerPane(BOrientation orientation)
  {
    super(orientation, 0.0);
    initFields();
  }
  
  public BVideoSplitPaneSizerPane(BWidget w1, BWidget w2)
  {
    super(w1, w2);
    initFields();
  }
  
  @Override
  public void doLayout(BWidget[] cache)
  { 
    
    // With zero width or height, all layout is skipped, including super, and firstTime stays true
    // until a real size arrives.
    if (getWidth() == 0 || getHeight() == 0)
    {
      return;
    }
    else if (firstTime)
    {
      if (getOrientation() == BOrientation.horizontal)
      {
        computeInitialDividerHorizontal();
      }
      else if (getOrientation() == BOrientation.vertical)
      {
        computeInitialDividerVertical();
      }
      // The flag is cleared after the first sized layout, so later layouts do not recompute the
      // divider.
      firstTime = false;
    }
    
    super.doLayout(cache);
  }
  
  protected void computeInitialDividerHorizontal()
  {
    BWidget fsOne = getWidget1();
    fsOne.computePreferredSize();
    
    // The first widget's preferred width plus the divider, as a fraction of the total: (200 + 10)
    // / 840 = 0.25.
    double divide = (fsOne.getPreferredWidth() + getDividerWidth()) / getWidth();
    // The position is set as a percentage, so 0.25 becomes 25.
    setDividerPosition(divide*100);
  }
  
  protected void computeInitialDividerVertical()
  {
    BWidget fsOne = getWidget1();
    fsOne.computePreferredSize();
    
    double divide = (fsOne.getPreferredHeight() + getDividerWidth()) / getHeight();
    setDividerPosition(divide*100);
  }
}
