/*
 * Paints tabbed-pane chrome: the content border, and notched tab shapes for tabs on any of four
 * sides. The highlighted tab's brushes are looked up with a ".selected" prefix. The public
 * paintTabBackground turns a tab label into a padded, clipped rectangle plus tabX or tabY, the
 * coordinate where the tab meets the content border, computed from the same insets
 * paintContentBackground uses. The protected overload then dispatches to one side-specific
 * painter. Each painter fills a five-point polygon, outlines four of its edges and bevels it. For
 * the highlighted tab it also repaints the two border lines it overlaps, so the tab opens into the
 * content.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.TabbedPaneTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.PolygonGeom;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BAlign;
import javax.baja.ui.pane.BTabbedPane;

public class CustomTabbedPaneTheme extends CustomWidgetTheme
  implements TabbedPaneTheme
{
  String getNSSSelector()
  {
    return "pane tabbed-pane";
  }
  
  /**
   * Looks up a brush by spec, prefixed with ".selected " when selected, so the highlighted tab
   * gets its own shadow, highlight, outline and background.
   */
  private final BBrush selectedBrush(boolean selected, String spec)
  {
    return (BBrush)select(selected ? (".selected " + spec) : spec);
  }
  
  private final BBrush getShadow(boolean selected)     { return selectedBrush(selected, "shadow"); }
  private final BBrush getHighlight(boolean selected)  { return selectedBrush(selected, "highlight"); }
  private final BBrush getOutline(boolean selected)    { return selectedBrush(selected, "outline"); }
  private final BBrush getBackground(boolean selected) { return selectedBrush(selected, "background-color"); }
   
  /**
   * Every side gets the same 5-pixel padding around the label, so a 40x16 label makes a 50x26 tab.
   */
  public BInsets getTabInsets(BAlign align) { return tabInsets; }
   
  /**
   * Full content uses a 2-pixel inset on every side. Otherwise the inset has a single 8-pixel
   * side, chosen by the alignment ordinal (0 top, 1 left, 2 bottom, 3 right, as in the painters
   * below). Any other ordinal returns null.
   */
  public BInsets getContentInsets(BAlign align, boolean fullContent)
  {
    if (fullContent) return contentInsetsFull;  
    switch (align.getOrdinal())
    {
      case 0: return contentInsetsTop;
      case 3: return contentInsetsRight;
      case 2: return contentInsetsBottom;
      case 1: return contentInsetsLeft;
    }
    
    return null;
  }
  
  public void paintContentBackground(Graphics g, BTabbedPane pane, BAlign align, BWidget content, boolean fullContent)
  { 
    final BInsets contentInsets = getContentInsets(align, fullContent);
    
    // The painted rectangle is the content bounds grown by those insets, so its edges are the same
    // coordinates the tab painters receive as tabX or tabY.
    final double xLoc = content.getX() - contentInsets.left;
    final double yLoc = content.getY() - contentInsets.top;
    final double width =  content.getWidth() + contentInsets.left + contentInsets.right;
    final double height = content.getHeight() + contentInsets.top + contentInsets.bottom;
    
    final BBrush controlForeground = getControlForeground(pane);
    final BBrush controlHighlight = getControlHighlight(pane);
    final BBrush controlShadow = getControlShadow(pane);
    
    if (fullContent)
    {
      // Outline
      g.setBrush(controlForeground);
      // A full border is a raised bevel: outline on the outer edge, highlight one pixel inside
      // along the top and left, and shadow one pixel inside along the bottom and right.
      g.strokeRect(xLoc, yLoc, width - 1, height - 1);
      
      // Highlight
      g.setBrush(controlHighlight);
      g.strokeLine(xLoc+1, yLoc+1, xLoc + width - 3, yLoc + 1);
      g.strokeLine(xLoc+1, yLoc+1, xLoc+1, yLoc + height - 3);
      
      // Shadow
      g.setBrush(controlShadow);
      g.strokeLine(xLoc + width - 2, yLoc + 1, xLoc + width - 2, yLoc + height - 2);
      g.strokeLine(xLoc + width - 2, yLoc + height - 2, xLoc + 1, yLoc + height - 2);
    }
    else
    {
      // Otherwise only the edge facing the tabs is drawn. It gets an outline line on the outer
      // pixel row or column, plus a highlight (top, left) or shadow (bottom, right) line one pixel
      // inside it. These are the two lines a highlighted tab later paints over.
      switch (align.getOrdinal())
      {
        case 0:     
          // Top
          g.setBrush(controlForeground);
          g.strokeLine(xLoc, yLoc, xLoc + width, yLoc);
          
          g.setBrush(controlHighlight);
          g.strokeLine(xLoc, yLoc + 1, xLoc + width, yLoc + 1);
          break;
          
        case 2:  
          // Bottom
          g.setBrush(controlForeground);
          g.strokeLine(xLoc, yLoc + height - 1, xLoc + width, yLoc + height - 1);
          
          g.setBrush(controlShadow);
          g.strokeLine(xLoc, yLoc + height - 2, xLoc + width, yLoc + height - 2);
          break;
          
        case 1:    
          // Left
          g.setBrush(controlForeground);
          g.strokeLine(xLoc, yLoc, xLoc, yLoc + height - 1);
          
          g.setBrush(controlHighlight);
          g.strokeLine(xLoc + 1, yLoc, xLoc + 1, yLoc + height - 1);
          break;
          
        case 3:
          // Right
          g.setBrush(controlForeground);
          g.strokeLine(xLoc + width - 1, yLoc, xLoc + width - 1, yLoc + height - 1);
          
          g.setBrush(controlShadow);
          g.strokeLine(xLoc + width - 2, yLoc, xLoc + width - 2, yLoc + height - 1);
          break;
      }
    }
  }
  
  public void paintTabBackground(Graphics g, BTabbedPane pane, BAlign align, BLabel tabLabel, 
                                 boolean highlighted, BWidget content, boolean fullContent)
  { 
    final BInsets tabInsets =     getTabInsets(align);
    final BInsets contentInsets = getContentInsets(align, fullContent);
    
    final double xLoc = tabLabel.getX() - tabInsets.left;
    final double yLoc = tabLabel.getY() - tabInsets.top;
    double width =  tabLabel.getWidth() + tabInsets.left + tabInsets.right;
    double height = tabLabel.getHeight() + tabInsets.top + tabInsets.bottom;
           
    // if we are at the end of the widget do not draw the background 
    // fill past the end by a couple of pixels
    double oldWidth = width;
    double oldHeight = height;
    
    // Clips the tab so it stops one pixel short of the pane's right or bottom edge. With a pane
    // 200 wide, xLoc 150 and width 60, 210 >= 200 gives width 49. A tab starting past the edge
    // ends up with a negative size, which the overload below skips.
    if ((xLoc + width) >= pane.getWidth()) 
      width = (pane.getWidth() - xLoc - 1);
    
    if ((yLoc + height) >= pane.getHeight()) 
      height = (pane.getHeight() - yLoc - 1);
        
    // For a given side, only one of tabX and tabY is set from the content edge. The other keeps
    // the unclipped size and is not read by that side's painter.
    double tabX = oldWidth;
    double tabY = oldHeight;
    
    switch (align.getOrdinal())
    {
      case 0:     
        // For top tabs this is the content rectangle's top line as painted by
        // paintContentBackground, so the tab's open side lands on it.
        tabY = content.getY() - contentInsets.top; 
        break;
      case 2:  
        tabY = content.getY() + content.getHeight() + contentInsets.bottom;
        break;
      case 1:    
        tabX = content.getX() - contentInsets.left;
        break;
      case 3:   
        tabX = content.getX() + content.getWidth() + contentInsets.right;
        break;
    }
    
    paintTabBackground(g, pane, tabLabel, align, xLoc, yLoc, width, height, tabX, tabY, highlighted);
  }
  
  protected void paintTabBackground(Graphics g, BTabbedPane pane, BLabel tabLabel, BAlign align, double xLoc, double yLoc, double width, double height, double tabX, double tabY, boolean highlighted)
  {  
    //
    // since we clip the width and the height to not go all the way to the edge of the tabbed pane
    // sometimes the width or height is <= 0. So if it is too small then just don't try to draw at all
    //
    if ((width <= 0) || (height <= 0))
      return;

    // Any ordinal outside 0 to 3 paints nothing, focus included.
    switch (align.getOrdinal())
    {
      case 0:  paintTabTop(g, pane, xLoc, yLoc, width, height, tabX, tabY, highlighted);       break;
      case 2:  paintTabBottom(g, pane, xLoc, yLoc, width, height, tabX, tabY, highlighted);    break;
      case 1:  paintTabLeft(g, pane, xLoc, yLoc, width, height, tabX, tabY, highlighted);      break;
      case 3:  paintTabRight(g, pane, xLoc, yLoc, width, height, tabX, tabY, highlighted);     break;
      default:
        return;
    }   
    
    // Draw Focus
    if (pane.hasFocus() && highlighted)
      paintFocus(g, new RectGeom(tabLabel.getX() - 1, tabLabel.getY() - 1, tabLabel.getWidth() + 1, tabLabel.getHeight() + 1));
  }
  
  protected void paintTabTop(Graphics g, BTabbedPane pane, double xLoc, double yLoc, double width, double height, 
                             double tabX, double tabY, boolean highlighted)
  { 
    final BBrush highlight =  getHighlight(highlighted);
    final BBrush background = getBackground(highlighted);
    final BBrush shadow =     getShadow(highlighted);
    final BBrush outline =    getOutline(highlighted);
   
    // The points run from the base at tabY up the left side, across a 7-pixel diagonal notch at
    // the top-left corner, along the top and back down to tabY. The base itself is left open in
    // the outline.
    final double notchSize = 7.0;
    
    double[] x = new double[]{xLoc, xLoc,
                              xLoc + notchSize, xLoc + width, xLoc + width};         
    double[] y = new double[]{tabY, yLoc + notchSize,
                              yLoc, yLoc, tabY};
    
    final PolygonGeom g_poly = new PolygonGeom(x, y, 5);
    
    // Fill
    g.setBrush(background);
    g.fill(g_poly);
    
    // Outline
    g.setBrush(outline);
    g.strokeLine(x[0], y[0], x[1], y[1]);
    g.strokeLine(x[1], y[1], x[2], y[2]);
    g.strokeLine(x[2], y[2], x[3], y[3]);
    g.strokeLine(x[3], y[3], x[4], y[4]);
    
    //Highlight
    g.setBrush(highlight);
    // Highlight and shadow sit one pixel inside the outline: highlight on the left side, the notch
    // and the top, shadow on the right side.
    g.strokeLine(x[0] + 1, y[0] - 1, x[1] + 1, y[1]);
    g.strokeLine(x[1] + 1, y[1],     x[2],     y[2] + 1);
    g.strokeLine(x[2],     y[2] + 1, x[3] - 1, y[3] + 1);
    
    //Shadow      
    g.setBrush(shadow);
    g.strokeLine(x[3] - 1, y[3] + 1, x[4] - 1, y[4] - 1);

    // This applies to the highlighted tab whose base reaches the content edge (tabY - yLoc <=
    // height). Rows tabY and tabY+1 between its sides are repainted with the tab background, which
    // erases the content's outline and highlight there. The end pixels are then restored in
    // highlight and shadow so the bevel runs unbroken into the content.
    if (highlighted && ((tabY - yLoc) <= height)) 
    {
      // Cover the bottom of the tab with the background color
      g.setBrush(background);
      
      // bottom line
      g.strokeLine(x[0] + 2, y[0],     x[4] - 1, y[4]);
      g.strokeLine(x[0] + 2, y[0] + 1, x[4] - 1, y[4] + 1);

      g.setBrush(highlight);
      g.strokeLine(x[0] + 1, y[0],     x[0] + 1, y[0] + 1);
      
      g.setBrush(shadow);
      g.strokeLine(x[4] - 1, y[4], x[4] - 1, y[4] + 1);
    }
  }
  
  protected void paintTabLeft(Graphics g, BTabbedPane pane, double xLoc, double yLoc, double width, double height, 
                              double tabX, double tabY, boolean highlighted)
  { 
    final BBrush highlight =  getHighlight(highlighted);
    final BBrush background = getBackground(highlighted);
    final BBrush shadow =     getShadow(highlighted);
    final BBrush outline =    getOutline(highlighted);
    
    final double notchSize = 7.0;
    
    // Mirrors the top tab onto its side: the open base is at tabX on the right, and the notch is
    // at the bottom-left corner.
    double[] x = new double[]{tabX,    xLoc + notchSize,               xLoc,                 xLoc,                  tabX};
    double[] y = new double[]{yLoc + height, yLoc + height,          yLoc + height - notchSize,  yLoc,                  yLoc};
    
    final PolygonGeom polygon = new PolygonGeom(x, y, 5);
        
    // Fill
    g.setBrush(background);
    g.fill(polygon);
    
    // Draw Outline
    g.setBrush(outline);
    g.strokeLine(x[0], y[0], x[1], y[1]);
    g.strokeLine(x[1], y[1], x[2], y[2]);
    g.strokeLine(x[2], y[2], x[3], y[3]);
    g.strokeLine(x[3], y[3], x[4], y[4]);
    
    // Shadow
    g.setBrush(getControlShadow(pane));
    // The bottom bevel uses the pane's control shadow rather than the tab's own shadow brush.
    g.strokeLine(x[0] - 1, y[0] - 1, x[1],     y[1] - 1);
    
    // Highlight
    g.setBrush(highlight);
    g.strokeLine(x[2] + 1, y[2],     x[3] + 1, y[3] + 1);   
    g.strokeLine(x[3] + 1, y[3] + 1, x[4] - 1, y[4] + 1);
    
    // When the highlighted tab reaches the content (tabX - xLoc <= width), it covers columns tabX
    // and tabX+1 with the tab background. paintContentBackground put the left-side outline and
    // highlight in those columns.
    if (highlighted && ((tabX - xLoc) <= width)) 
    {
      // Cover the bottom of the tab with the background color
      g.setBrush(background);
      
      // side line
      g.strokeLine(x[0],     y[0] - 1, x[4],     y[4] + 2);
      g.strokeLine(x[0] + 1, y[0] - 1, x[4] + 1, y[4] + 2);
 
      g.setBrush(highlight);
      g.strokeLine(x[4],     y[4] + 1, x[4] + 1, y[4] + 1);
      
      g.setBrush(shadow);
      g.strokeLine(x[0],     y[0] - 1, x[0] + 1, y[0] - 1);
    }
  }
  
  protected void paintTabRight(Graphics g, BTabbedPane pane, double xLoc, double yLoc, double width, double height, 
                               double tabX, double tabY, boolean highlighted)
  { 
    final BBrush highlight =  getHighlight(highlighted);
    final BBrush background = getBackground(highlighted);
    final BBrush shadow =     getShadow(highlighted);
    final BBrush outline =    getOutline(highlighted);
    
    final double notchSize = 7.0;
    
    // Right tabs keep the open base at tabX on the left and put the notch at the bottom-right
    // corner.
    double[] x = new double[]{tabX,    xLoc + width - notchSize,      xLoc + width,           xLoc + width,           tabX};
    double[] y = new double[]{yLoc + height, yLoc + height,          yLoc + height - notchSize,  yLoc,                   yLoc};
    
    final PolygonGeom polygon = new PolygonGeom(x, y, 5);
    
    // Fill
    g.setBrush(background);
    g.fill(polygon);
    
    // Outline
    g.setBrush(outline);
    g.strokeLine(x[0], y[0], x[1], y[1]);
    g.strokeLine(x[1], y[1], x[2], y[2]);
    g.strokeLine(x[2], y[2], x[3], y[3]);
    g.strokeLine(x[3], y[3], x[4], y[4]);
            
    // Shadow
    g.setBrush(shadow);
    // Shadow follows the bottom edge, the notch and the right edge; only the top edge gets
    // highlight.
    g.strokeLine(x[0],     y[0] - 1, x[1] - 1, y[1] - 1);
    g.strokeLine(x[1],     y[1] - 1, x[2] - 1, y[2]);
    g.strokeLine(x[2] - 1, y[2] - 1, x[3] - 1, y[3] + 1);
    
    // Highlight
    g.setBrush(highlight);
    g.strokeLine(x[3] - 2, y[3] + 1, x[4], y[4] + 1);
    
    // Columns tabX-1 and tabX-2 hold the content's right outline and shadow. They are covered only
    // when the tab starts at or before tabX.
    if (highlighted && (xLoc <= tabX)) 
    {
      // Cover the bottom of the tab with the background color
      g.setBrush(background);
      
      // side line
      g.strokeLine(x[0] - 1, y[0] - 2, x[4] - 1, y[4] + 1); 
      g.strokeLine(x[0] - 2, y[0] - 2, x[4] - 2, y[4] + 1); 
 
      g.setBrush(shadow);
      g.strokeLine(x[0], y[0] - 1, x[0] - 1, y[0] - 1);
      
      g.setBrush(highlight);
      g.strokeLine(x[4], y[4] + 1, x[4] - 2, y[4] + 1);
    }
  }
  
  protected void paintTabBottom(Graphics g, BTabbedPane pane, double xLoc, double yLoc, double width, double height, 
                                double tabX, double tabY, boolean highlighted)
  { 
    final BBrush highlight =  getHighlight(highlighted);
    final BBrush background = getBackground(highlighted);
    final BBrush shadow =     getShadow(highlighted);
    final BBrush outline =    getOutline(highlighted);
    
    final double notchSize = 7.0;
    
    // Bottom tabs hang below the content, with the open base at tabY and the notch at the
    // bottom-left corner.
    double[] x = new double[]{xLoc,    xLoc,
                              xLoc + notchSize, xLoc + width,   xLoc + width};
    double[] y = new double[]{tabY,    yLoc + height - notchSize,
                              yLoc + height, yLoc + height, tabY};

    final PolygonGeom g_poly = new PolygonGeom(x, y, 5);
    
    // Fill
    g.setBrush(background);
    g.fill(g_poly);
    
    // Outline       
    g.setBrush(outline);
    g.strokeLine(x[0], y[0], x[1], y[1]);
    g.strokeLine(x[1], y[1], x[2], y[2]);
    g.strokeLine(x[2], y[2], x[3], y[3]);
    g.strokeLine(x[3], y[3], x[4], y[4]);
    
    // Highlight
    g.setBrush(highlight);
    g.strokeLine(x[0] + 1, y[0], x[1] + 1, y[1]);
    
    // Shadow
    g.setBrush(shadow);
    g.strokeLine(x[2],     y[2] - 1, x[3] - 1, y[3] - 1);
    g.strokeLine(x[3] - 1, y[3] - 1, x[4] - 1, y[4]);
    
    // Rows tabY-1 and tabY-2 hold the content's bottom outline and shadow. They are covered with
    // the tab background when the tab starts at or above tabY.
    if (highlighted && (yLoc <= tabY)) 
    {
      // Cover the bottom of the tab with the background color
      g.setBrush(background);
      
      // side line
      g.strokeLine(x[0] + 2, y[0] - 1, x[4] - 1, y[4] - 1); 
      g.strokeLine(x[0] + 2, y[0] - 2, x[4] - 1, y[4] - 2); 
 
      g.setBrush(highlight);
      g.strokeLine(x[0] + 1, y[0], x[0] + 1, y[0] - 2); 
      
      g.setBrush(shadow);
      g.strokeLine(x[4] - 1, y[4], x[4] - 1, y[4] - 2);
    }
  }
  
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static BInsets contentInsetsFull =   BInsets.make(2, 2, 2, 2); 
  /**
   * These insets are shared by every instance. getContentInsets returns the content insets
   * directly, and getTabInsets returns tabInsets for every alignment.
   */
  private static BInsets tabInsets =           BInsets.make(5, 5, 5, 5);   
  private static BInsets contentInsetsTop =    BInsets.make(8.0, 0.0, 0.0, 0.0);   
  private static BInsets contentInsetsLeft =   BInsets.make(0.0, 0.0, 0.0, 8.0);   
  private static BInsets contentInsetsRight =  BInsets.make(0.0, 8.0, 0.0, 0.0);   
  private static BInsets contentInsetsBottom = BInsets.make(0.0, 0.0, 8.0, 0.0);   
   
}
