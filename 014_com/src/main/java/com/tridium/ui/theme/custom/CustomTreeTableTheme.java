/*
 * Extends the table theme with tree-table expander boxes, connector brushes, row indentation and
 * group backgrounds, reading under 'table tree-table'. The constructor first calls initialize for
 * hard-coded defaults. It then registers the expander color, width and height from the 'expander'
 * child node, and the connector color from the tree-table node. paintExpander saves and restores
 * the graphics brush, so the caller's brush is unchanged afterwards.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.TreeTableTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;

/**
 * CustomTreeTableTheme
 */
public class CustomTreeTableTheme
  extends CustomTableTheme
  implements TreeTableTheme
{
////////////////////////////////////////////////////////////////
// Get/Set
////////////////////////////////////////////////////////////////

  /** Return NSS CSS identifer. */
  String getNSSSelector()
  {
    return "table tree-table";
  }

  public BBrush getGroupBackground()
  {
    // Returns the grid brush, while paintGroupBackground fills with the control background
    // instead.
    return getGridBrush();
  }

  public BBrush getConnectingBrush()
  {
    return connectingBrush;
  }

  public void setConnectingBrush(BBrush brush)
  {
    this.connectingBrush = brush;
  }

  public BBrush getExpanderBrush()
  {
    return expanderBrush;
  }

  public void setExpanderBrush(BBrush brush)
  {
    this.expanderBrush = brush;
  }

  public double getIndent(int depth)
  {
     // indent is assigned only in initialize, as 17 + 6 = 23, so depth 2 gives 3 + 46 = 49.
     return 3 + indent*depth;
  }

  public double getExpanderHeight()
  {
     return expanderHeight;
  }

  public void setExpanderHeight(double expanderHeight)
  {
     this.expanderHeight = expanderHeight;
  }

  public double getExpanderWidth()
  {
     return expanderWidth;
  }

  public void setExpanderWidth(double expanderWidth)
  {
     this.expanderWidth = expanderWidth;
  }

////////////////////////////////////////////////////////////////
// Behavior
////////////////////////////////////////////////////////////////

  /**
   * Paint the branch expander widget at (x, y) which is the upper
   * left corner. The border is painted with the selection color when
   * selected, the expander brush when expandable and the connecting
   * brush otherwise. A minus sign is painted when p is non-zero,
   * turned into a plus sign when p is 1.
   */
  public void paintExpander(Graphics g, double x, double y,
                            boolean selected, int p, boolean expandable)
  {
    BBrush oldBrush = g.getBrush();

    // Selected wins over expandable; an unselected, non-expandable node gets the connecting brush
    // for its border.
    if (selected) g.setBrush(getSelectionForeground());
    else if (expandable) g.setBrush(expanderBrush);
    else g.setBrush(connectingBrush);

    // draw border
    g.strokeLine(x,                   y,                    x+expanderWidth - 1, y);
    // Together with the top edge these close a box of expanderWidth by expanderHeight pixels; with
    // 9 for both and x=0, the edges sit at x=0 and x=8.
    g.strokeLine(x,                   y,                    x,                   y+expanderHeight - 1);
    g.strokeLine(x + expanderWidth-1, y,                    x+expanderWidth - 1, y+expanderHeight - 1);
    g.strokeLine(x,                   y + expanderHeight-1, x+expanderWidth - 1, y +expanderHeight - 1);

    // draw sign
    g.setBrush(selected?getSelectionForeground():expanderBrush);
    // The sign never uses the connecting brush. Its fixed offsets 2 to 6 centre on 4, the middle
    // of a 9-pixel box: p=2 draws only the horizontal bar, p=1 adds the vertical one, and p=0
    // draws no sign.
    if (p != 0) g.strokeLine(x + 2,                  y + 4,                  x + 6, y + 4);
    if (p == 1) g.strokeLine(x + 4,                  y + 2,                  x + 4, y + 6);

    g.setBrush(oldBrush);
  }

  /**
   * Paint the row group background.
   */
  public void paintGroupBackground(Graphics g, RectGeom r)
  {
    g.setBrush(getControlBackground());
    g.fillRect(r.x, r.y, r.width, r.height);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BBrush expanderBrush;
  private BBrush connectingBrush;
  private double expanderHeight;
  private double expanderWidth;
  /**
   * Set once in initialize from the default expanderWidth.
   */
  private double indent;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private final void initialize()
  {
    expanderBrush = BColor.black.toBrush();
    connectingBrush = BColor.make(0xc0, 0xc0, 0xc0).toBrush();
    expanderHeight = expanderWidth = 17;
    indent = expanderWidth + 6;
  }

  public CustomTreeTableTheme()
  {
    initialize();

    // initialize has already given every field a value; the registered fallbacks are #000 for the
    // expander color, 9 for its width and height, and #ccc for the connector.
    NSS nss = getNSS().selectNode("table tree-table");

    NSS expander = nss.selectNode("expander");
    regFallbackValue(expander, "expanderBrush",  "color",  "#000");
    regFallbackValue(expander, "expanderWidth",  "width",  "9");
    regFallbackValue(expander, "expanderHeight", "height", "9");

    regFallbackValue(nss, "connectingBrush", "connector-color", "#ccc");
  }
}
