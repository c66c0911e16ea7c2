/*
 * Paints a split-pane divider as a filled bar. When asked, it adds up to three small bevelled
 * grips centred on the bar, using the divider background, highlight and shadow brushes looked up
 * from the split pane. Grip orientation follows the rectangle's shape, not the vertical argument.
 * Focus painting does nothing.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.SplitPaneTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.pane.BSplitPane;

public class CustomSplitPaneTheme extends CustomPaneTheme
  implements SplitPaneTheme
{
  String getNSSSelector()
  {
    return "pane split-pane";
  }
  
  public void paintDivider(Graphics g, BSplitPane splitPane, RectGeom rg, boolean vertical, boolean drawGrips)
  {
    final int x = (int)rg.x;
    final int y = (int)rg.y;
    final int w = (int)rg.width;
    final int h = (int)rg.height;
    
    // A divider taller than it is wide gets its grips stacked down its length; otherwise the grips
    // are laid side by side.
    final boolean vertSplit = h > w;
    
    final BBrush background = (BBrush)select(splitPane, "divider background-color"); 
    
    g.setBrush(background);
    g.fillRect(x, y, w - 1, h - 1);
    
    if (!drawGrips)
      return;

    int grips = 0;
    
    if (vertSplit)
    {
      final int gripWidth  = Math.round(w * 0.25f);
      final int gripHeight = 2;
      final int gap = 2;
      final int inset = 2;
      grips = 3;
      // Three grips need 3*2 + 2*2 + 2 + 2 = 14 pixels. For a divider 12 high, the loop drops to
      // two grips (2*2 + 2 + 4 = 10); one grip needs 6. The grips == 0 check ends the loop once no
      // grips remain.
      int totalHeight = (grips * gripHeight) + (((grips - 1) * gap) + inset + inset);
      
      // drop grips until they fit in the divider
      while (totalHeight > h)
      {
        if (grips == 0)
          break;
        
        grips--;
        
        if (grips == 1)
          totalHeight = (grips * gripHeight) + inset + inset;
        else
          totalHeight = (grips * gripHeight) + (((grips - 1) * gap) + inset + inset);
      }
      
      if (grips > 0)
      {
        int startX = x + (w - gripWidth) / 2;
        // Centres the block of grips: with h=12 and a total of 10, the first grip starts at y+2+1.
        int startY = y + inset + (h - totalHeight) / 2;
        
        for (int i = 0; i < grips; i++)
        {
          g.setBrush((BBrush)select(splitPane, "divider highlight"));
          // Each grip is a small bevel, with shadow along its top and left edges and highlight
          // along its right edge.
          g.strokeLine(startX + gripWidth - 1, startY, startX + gripWidth - 1, startY + gripHeight - 1);
          
          g.setBrush((BBrush)select(splitPane, "divider shadow"));
          g.strokeLine(startX, startY, startX + gripWidth - 1, startY);
          g.strokeLine(startX, startY, startX, startY + gripHeight - 1);
          
          startY += gripHeight + gap;
        }
      }
    }
    else
    {
      final int gripWidth  = 2;
      final int gripHeight = Math.round(h * 0.25f);
      final int gap = 2;
      final int inset = 2;
      grips = 3;
      int totalWidth = (grips * gripWidth) + (((grips - 1) * gap) + inset + inset);
      
      // drop grips until they fit in the divider
      while (totalWidth > w)
      {
        if (grips == 0)
          break;
        
        grips--;
        
        if (grips == 1)
          totalWidth = (grips * gripWidth) + inset + inset;
        else
          totalWidth = (grips * gripWidth) + (((grips - 1) * gap) + inset + inset);
      }
      
      if (grips > 0)
      {
        int startX = x + inset + (w - totalWidth) / 2;
        int startY = y + (h - gripHeight) / 2; 
        
        for (int i = 0; i < grips; i++)
        {
          g.setBrush((BBrush)select(splitPane, "divider highlight"));
          // Here the highlight runs along the grip's bottom edge instead of its right edge.
          g.strokeLine(startX + gripWidth - 1, startY + gripHeight - 1, startX, startY + gripHeight - 1); 
          
          g.setBrush((BBrush)select(splitPane, "divider shadow"));
          g.strokeLine(startX, startY, startX + gripWidth - 1, startY);
          g.strokeLine(startX, startY, startX, startY + gripHeight - 1);
          
          startX += gripWidth + gap;
        }
      }
    }
  }
  
  public void paintFocus(Graphics g, RectGeom rg)
  {
    return;
  }
}
