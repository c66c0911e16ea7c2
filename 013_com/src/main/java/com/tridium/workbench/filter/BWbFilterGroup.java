/*
 * Stacks the visible BWbFilter children from top to bottom with a 3 gap between them and lines
 * their editors up in one column. computePreferredSize and doLayout each first find the largest
 * getPreferredEditorPosition among the visible filters. They then pass it to each visible filter
 * through setEditorLocation, so every editor starts at the same x. Children that are hidden or are
 * not BWbFilter are skipped in sizing and get no bounds.
 */
package com.tridium.workbench.filter;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BWbFilterGroup contains a list of BWbFilters.  The widget 
 * positions and resizes BWbFilters.
 *
 */
public class BWbFilterGroup
  extends BWidget
{
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbFilterGroup.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  
  public void computePreferredSize()
  {
    double pw = 0;
    double ph = 0;
    double editLoc = 0;
    BWidget[] kids = getChildWidgets();
    if (kids != null)
    {
      // find the editor line up
      for(int i = 0; i < kids.length; i ++)
      {
        BWidget kid = kids[i];
        if (kid.isVisible() && kid instanceof BWbFilter)
        {
          BWbFilter filter = (BWbFilter)kid;
          // Check boxes 80 and 100 wide give positions 86 and 106, so every editor starts at 106.
          editLoc = Math.max(editLoc, filter.getPreferredEditorPosition());
        }
      }
      for(int i = 0; i < kids.length; i ++)
      {
        BWidget kid = kids[i];
        if (kid.isVisible() && kid instanceof BWbFilter)
        {
          BWbFilter filter = (BWbFilter)kid;
          // This must come before the sizing pass, because a filter's preferred width depends on
          // its editor location.
          filter.setEditorLocation(editLoc);
        }
      }
   
      int numVis = 0;
      for(int i = 0; i < kids.length; i ++)
      {
        BWidget kid = kids[i];
        if (kid.isVisible() && kid instanceof BWbFilter)
        {
          BWbFilter filter = (BWbFilter)kid;
          filter.computePreferredSize();
          pw = Math.max(pw, filter.getPreferredWidth());
          ph += filter.getPreferredHeight();
          numVis++;
        }
      } 
    
      // Gaps fall only between filters, so three visible filters add 6.
      if (numVis != 0) ph += (numVis - 1) * 3;
    }
    
    // With no visible filters the preferred size is 0 by 0.
    setPreferredSize(pw, ph);
  }
  
  public void doLayout(BWidget[] kids)
  { 
    double editLoc = 0;
    if (kids != null)
    {
      // Line up editors
      for(int i = 0; i < kids.length; i ++)
      {
        BWidget kid = kids[i];
        if (kid.isVisible() && kid instanceof BWbFilter)
        {
          BWbFilter filter = (BWbFilter)kid;
          editLoc = Math.max(editLoc, filter.getPreferredEditorPosition());
        }
      }
      for(int i = 0; i < kids.length; i ++)
      {
        BWidget kid = kids[i];
        if (kid.isVisible() && kid instanceof BWbFilter)
        {
          BWbFilter filter = (BWbFilter)kid;
          filter.setEditorLocation(editLoc);
        }
      }
 
      int curY = 0;
      for(int i = 0; i < kids.length; i ++)
      {
        BWidget kid = kids[i];
        if (kid.isVisible() && kid instanceof BWbFilter)
        {
          BWbFilter filter = (BWbFilter)kid;
          filter.computePreferredSize();
          // Each filter gets its own preferred width at x 0, not the group's width.
          filter.setBounds(0, curY, filter.getPreferredWidth(),
                           filter.getPreferredHeight());
          curY += filter.getPreferredHeight();
          curY += 3;
        }
      }
    }
  }
}
