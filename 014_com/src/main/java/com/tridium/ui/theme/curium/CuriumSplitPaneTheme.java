/*
 * Paints a split pane's divider as a flat background bar, with up to three bevelled grip handles
 * centred on it when handles are shown. The divider's long side picks the layout: handles are
 * stacked downward when it is taller than wide, and placed side by side otherwise.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.SplitPaneTheme;

import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.pane.BSplitPane;

public class CuriumSplitPaneTheme
    extends CuriumPaneTheme
    implements SplitPaneTheme
{

  public void paintDivider(Graphics g,
                           BSplitPane bSplitPane, RectGeom tr,
                           boolean active,
                           boolean handlesVisible) // or paintThumb in general
  {
    int x = (int) tr.x;
    int y = (int) tr.y;
    int w = (int) tr.width;
    int h = (int) tr.height;
    // A square divider is not vertical and takes the horizontal layout further down.
    boolean isVertical = h > w;

    g.setBrush(getControlBackground());
    // The fill is one pixel short of the rectangle on both the right and the bottom.
    g.fillRect(x, y, w - 1, h - 1);

    if (!handlesVisible) return;

    int w2 = 0;
    int h2 = 0;
    int i = 0;
    int xpad = 0;
    int ypad = 0;
    int strtx = x;
    int strty = y;
    int x4 = 0;
    int y4 = 0;
    int spacer = 2;
    int height = 2;
    int handles = 3;

    if (isVertical)
    {
      w2 = Math.round(w * .25f);
      // Each handle is 2 thick with a spacer of 2 between handles, plus 4 pixels of padding, so
      // three handles need 14 pixels. If the divider is shorter, handles are dropped: two need 10
      // and one needs 6.
      y4 = height * handles + spacer * (handles - 1) + 2 + 2;
      while (y4 > h && handles != 0)
      {
        handles--;
        if (handles == 1)
          y4 = height * handles + 2 + 2;
        else
          y4 = height * handles + spacer * (handles - 1) + 2 + 2;
      }
      // The loop stops once handles reaches zero, so on a divider shorter than 6 pixels nothing
      // more is drawn.
      if (handles <= 0)
        return;
      // Centres the handle group on both axes; each handle is a quarter of the divider's width
      // (rounded), and the extra 2 skips the padding above the first handle.
      strtx += (w - w2) / 2;
      strty += (h - y4) / 2;
      strty += 2;
      for (i = 0; i < handles; i++)
      {
// -- light
        g.setBrush(getControlHighlight());
        // Each handle has a highlight on its right end and shadow on its top and left edges.
        g.strokeLine(strtx + w2 - 1, strty, strtx + w2 - 1, strty + height - 1);
// -- dark
        g.setBrush(getControlShadow());
        g.strokeLine(strtx, strty, strtx + w2 - 1, strty);
        g.strokeLine(strtx, strty, strtx, strty + height - 1);

// -- next
        strty += height + spacer;
      }
      return;
    }
    // Horizontal layout, the same as above with the axes swapped: each handle is a quarter of the
    // divider's height and 2 wide, stepping right by 4.
    h2 = Math.round(h * .25f);
    x4 = height * handles + spacer * (handles - 1) + 2 + 2;
    while (x4 > w && handles != 0)
    {
      handles--;
      if (handles == 1)
        x4 = height * handles + 2 + 2;
      else
        x4 = height * handles + spacer * (handles - 1) + 2 + 2;
    }
    if (handles <= 0)
      return;
    strty += (h - h2) / 2;
    strtx += (w - x4) / 2;
    strtx += 2;
    for (i = 0; i < handles; i++)
    {
// -- light
      g.setBrush(getControlHighlight());

      // The highlight runs along each handle's bottom edge here, with shadow on its top and left
      // edges.
      g.strokeLine(strtx + height - 1, strty + h2 - 1, strtx, strty + h2 - 1);
// -- dark
      g.setBrush(getControlShadow());
      g.strokeLine(strtx, strty, strtx + height - 1, strty);
      g.strokeLine(strtx, strty, strtx, strty + h2 - 1);
// -- next
      strtx += height + spacer;
    }
  }

  /**
   * Draws no focus indicator for the divider.
   */
  public void paintFocus(Graphics g, RectGeom tr) {}

}
