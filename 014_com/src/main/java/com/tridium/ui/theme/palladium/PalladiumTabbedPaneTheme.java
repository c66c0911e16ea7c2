/*
 * Paints the frame around a tabbed pane's content and the beveled tab shapes around its labels,
 * and tells the pane how much room to leave for both. getContentInsets returns a 2-pixel ring when
 * full, or an 8-pixel strip on one side chosen by tab placement, and both painting paths grow the
 * content bounds by these same insets to find the edges they draw. The public paintTabBackground
 * grows each label by the tab insets, clips the result to the pane, and finds the content edge the
 * tab must reach. It then hands everything to the protected overload, which picks a side painter
 * by align ordinal and draws the focus ring last.
 */
package com.tridium.ui.theme.palladium;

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

/**
 * PalladiumTabbedPaneTheme is the theme for TabbedPane.
 */
public class PalladiumTabbedPaneTheme
  extends PalladiumWidgetTheme
  implements TabbedPaneTheme
{

////////////////////////////////////////////////////////////////
// TabbedPaneTheme implementation
////////////////////////////////////////////////////////////////

  public BInsets getTabInsets(BAlign align)
  {
    // The same 5-pixel padding is returned for every alignment, so tab size does not depend on
    // which side the tabs sit.
    return tabInsets;
  }

  /**
   * Hands the tabbed pane the gap to leave around its content: a uniform frame when full,
   * otherwise one strip on the tab side.
   */
  public BInsets getContentInsets(BAlign align, boolean full)
  {
    // The full flag wins over alignment, so align is not consulted at all in full mode.
    if (full)
      return contentInsetsFull;

    // tab placement ordinals: 0 = top, 1 = left, 2 = bottom, 3 = right
    switch (align.getOrdinal())
    {
      case 1: return contentInsetsLeft;
      case 3: return contentInsetsRight;
      case 0: return contentInsetsTop;
      case 2: return contentInsetsBottom;
      // When full is false, ordinals outside 0–3 give null; both painting methods read fields of
      // the result directly, so they need align to be one of the four placements.
      default: return null;
    }
  }

  /**
   * Rebuilds the outer frame by growing the content bounds by the same insets used for layout. For
   * example, with full insets of 2 and content at (10, 30) sized 100×50, the frame starts at (8,
   * 28) and is 104×54. Full mode draws a closed raised bevel; otherwise only a two-pixel edge is
   * drawn on the side facing the tabs.
   */
  public void paintContentBackground(Graphics g, BTabbedPane tabbedPane, BAlign align, BWidget content, boolean full)
  {

    BInsets insets = getContentInsets(align, full);
    double offsetX = content.getX() - insets.left;
    double offsetY = content.getY() - insets.top;
    double width = content.getWidth() + insets.left + insets.right;
    double height = content.getHeight() + insets.top + insets.bottom;

    if (full)
    {
      g.setBrush(getControlForeground());
      // Width and height are reduced by one so the right and bottom strokes land on the frame's
      // last pixel column and row rather than just outside it.
      g.strokeRect(offsetX, offsetY, width - 1, height - 1);

      // A highlight on the inner top and left and a shadow on the inner right and bottom give the
      // raised bevel; both sit one pixel inside the dark outline, so they are drawn after it and
      // never cover it.
      g.setBrush(getControlHighlight());
      g.strokeLine(offsetX + 1, offsetY + 1, offsetX + width - 3, offsetY + 1);
      g.strokeLine(offsetX + 1, offsetY + 1, offsetX + 1, offsetY + height - 3);

      g.setBrush(getControlShadow());
      g.strokeLine(offsetX + width - 2, offsetY + 1, offsetX + width - 2, offsetY + height - 2);
      g.strokeLine(offsetX + width - 2, offsetY + height - 2, offsetX + 1, offsetY + height - 2);
    }
    else
    {
      // Only the edge that meets the tabs is drawn. The dark outer line lies on the frame edge,
      // and a highlight (left, top) or shadow (right, bottom) line lies one pixel toward the
      // content.
      switch (align.getOrdinal())
      {
        case 1: // left
          g.setBrush(getControlForeground());
          g.strokeLine(offsetX, offsetY, offsetX, offsetY + height - 1);

          g.setBrush(getControlHighlight());
          g.strokeLine(offsetX + 1, offsetY, offsetX + 1, offsetY + height - 1);
          break;
        case 3: // right
          g.setBrush(getControlForeground());
          g.strokeLine(offsetX + width - 1, offsetY, offsetX + width - 1, offsetY + height - 1);

          g.setBrush(getControlShadow());
          g.strokeLine(offsetX + width - 2, offsetY, offsetX + width - 2, offsetY + height - 1);
          break;
        case 0: // top
          g.setBrush(getControlForeground());
          g.strokeLine(offsetX, offsetY, offsetX + width, offsetY);

          g.setBrush(getControlHighlight());
          g.strokeLine(offsetX, offsetY + 1, offsetX + width, offsetY + 1);
          break;
        case 2: // bottom
          g.setBrush(getControlForeground());
          g.strokeLine(offsetX, offsetY + height - 1, offsetX + width, offsetY + height - 1);

          g.setBrush(getControlShadow());
          g.strokeLine(offsetX, offsetY + height - 2, offsetX + width, offsetY + height - 2);
          break;
      }
    }
  }

  /**
   * Grows the label by the tab insets to get the tab rectangle. For example, a label at (20, 4)
   * sized 40×16 with 5-pixel insets gives a tab at (15, -1) sized 50×26. pointX and pointY start
   * as the tab size, and only the coordinate along the tab's axis is replaced by the content frame
   * edge. The side painters stretch the tab to that edge so it touches the content border.
   */
  public void paintTabBackground(Graphics g, BTabbedPane tabbedPane, BAlign align, BLabel label, boolean isSelected,
      BWidget content, boolean full)
  {

    BInsets tabInsets = getTabInsets(align);
    BInsets contentInsets = getContentInsets(align, full);

    double offsetX = label.getX() - tabInsets.left;
    double offsetY = label.getY() - tabInsets.top;
    double width = label.getWidth() + tabInsets.left + tabInsets.right;
    double height = label.getHeight() + tabInsets.top + tabInsets.bottom;

    double pointX = width, pointY = height;

    // The tab is clipped so its far edge sits one pixel inside the pane. For example, with a pane
    // width of 100, offsetX 60 and width 50, width becomes 39 and the right edge falls at x 99. A
    // tab starting at or past the last column gets zero or negative size, which the overload then
    // skips.
    if (offsetX + width >= tabbedPane.getWidth())
    {
      width = tabbedPane.getWidth() - offsetX - 1;
    }
    if (offsetY + height >= tabbedPane.getHeight())
    {
      height = tabbedPane.getHeight() - offsetY - 1;
    }

    // The content edge is the frame coordinate on the tab side: the frame's left x, right x, top y
    // or bottom y. For example, with top tabs, content at y 30 and a top inset of 8 give pointY
    // 22. In full mode the 2-pixel inset is used instead.
    switch (align.getOrdinal())
    {
      case 1: pointX = content.getX() - contentInsets.left; break;
      case 3: pointX = content.getX() + content.getWidth() + contentInsets.right; break;
      case 0: pointY = content.getY() - contentInsets.top; break;
      case 2: pointY = content.getY() + content.getHeight() + contentInsets.bottom; break;
    }

    paintTabBackground(g, tabbedPane, label, align, offsetX, offsetY,
      width, height, pointX, pointY, isSelected);
  }

  /**
   * Takes precomputed geometry, so a subclass can override this or a single side painter without
   * repeating the inset and clipping math above.
   */
  protected void paintTabBackground(Graphics g, BTabbedPane tabbedPane, BLabel label, BAlign align,
                                    double offsetX, double offsetY, double width, double height,
                                    double pointX, double pointY, boolean isSelected)
  {
    // Catches tabs that clipping has shrunk to nothing, so no polygon with a zero or inverted size
    // is built.
    if (width <= 0 || height <= 0) return;

    switch (align.getOrdinal())
    {
      case 1:
        paintTabLeft(g, offsetX, offsetY, width, height, pointX, pointY, isSelected);
        break;
      case 3:
        paintTabRight(g, offsetX, offsetY, width, height, pointX, pointY, isSelected);
        break;
      case 0:
        paintTabTop(g, offsetX, offsetY, width, height, pointX, pointY, isSelected);
        break;
      case 2:
        paintTabBottom(g, offsetX, offsetY, width, height, pointX, pointY, isSelected);
        break;
      default:
        // An unknown alignment returns before the focus step, so such a tab draws nothing at all.
        return;
    }

    // The focus ring is drawn last so it sits on top of the tab fill. It goes only on the selected
    // tab and only while the pane holds focus, starting one pixel up and left of the label.
    if (tabbedPane.hasFocus() && isSelected)
    {
      paintFocus(g, new RectGeom(label.getX() - 1, label.getY() - 1, label.getWidth() + 1, label.getHeight() + 1));
    }
  }

  /**
   * Builds a five-point outline with only the top-left corner cut by a 7-pixel diagonal. The
   * outline runs from the content edge up the left side, across the top and back down the right
   * side to the content edge. For example, with offsetY -1 and pointY 22, the left side runs from
   * y 22 up to y 6, and the diagonal ends at (offsetX+7, -1).
   */
  protected void paintTabTop(Graphics g, double offsetX, double offsetY, double width, double height,
                             double pointX, double pointY, boolean isSelected)
  {

    // Selected tabs get a highlight on their inner upper edges; unselected ones get the background
    // color, which leaves those edges flat.
    BBrush selectedMarkBrush = isSelected ? getControlHighlight() : getControlBackground();

    // Fill in the outer polygon
    double[] xPoints = 
    {
      offsetX, offsetX, offsetX + 7, offsetX + width, offsetX + width
    };
    // Both sides start and end at pointY rather than at the tab rectangle's bottom, so the shape
    // always meets the content frame, whatever the tab height.
    double[] yPoints = 
    {
      pointY, offsetY + 7, offsetY, offsetY, pointY 
    };

    PolygonGeom poly;
    poly = new PolygonGeom(xPoints, yPoints, 5);

    if (isSelected)
      g.setBrush(getControlBackground());
    else
      g.setBrush(getControlAuxiliary());

    // The fill comes before the strokes so the outline and bevel lines are not covered by it.
    g.fill(poly);

    g.setBrush(getControlForeground());
    g.strokeLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
    g.strokeLine(xPoints[1], yPoints[1], xPoints[2], yPoints[2]);
    g.strokeLine(xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
    g.strokeLine(xPoints[3], yPoints[3], xPoints[4], yPoints[4]);

    g.setBrush(selectedMarkBrush);
    g.strokeLine(xPoints[0] + 1, yPoints[0] - 1, xPoints[1] + 1, yPoints[1]);
    g.strokeLine(xPoints[1] + 1, yPoints[1], xPoints[2], yPoints[2] + 1);
    g.strokeLine(xPoints[2], yPoints[2] + 1, xPoints[3] - 1, yPoints[3] + 1);

    g.setBrush(getControlShadow());
    g.strokeLine(xPoints[3] - 1, yPoints[3] + 1, xPoints[4] - 1, yPoints[4] - 1);

    // This runs only when the content edge lies within the tab's height, meaning the tab actually
    // touches the frame. Two background lines then erase the frame's top edge under the tab, and a
    // highlight pixel and a shadow pixel at the ends join the tab's bevel to the content bevel.
    if (isSelected && pointY - offsetY <= height)
    {
      g.setBrush(getControlBackground());
      g.strokeLine(xPoints[0] + 2, yPoints[0], xPoints[4] - 1, yPoints[4]);
      g.strokeLine(xPoints[0] + 2, yPoints[0] + 1, xPoints[4] - 1, yPoints[4] + 1);

      g.setBrush(getControlHighlight());
      g.strokeLine(xPoints[0] + 1, yPoints[0], xPoints[0] + 1, yPoints[0] + 1);

      g.setBrush(getControlShadow());
      g.strokeLine(xPoints[4] - 1, yPoints[4], xPoints[4] - 1, yPoints[4] + 1);
    }
  }

  /**
   * Builds the same five-point shape turned to the left side, with only the bottom-left corner cut
   * by 7 pixels. The outline runs from the content edge at the bottom, left and up the outer side,
   * then back along the top to the content edge.
   */
  protected void paintTabLeft(Graphics g, double offsetX, double offsetY, double width, double height,
                              double pointX, double pointY, boolean isSelected)
  {

    BBrush selectedMarkBrush = isSelected ? getControlHighlight() : getControlBackground();

    // Fill in the outer polygon
    double[] xPoints = 
    {
      pointX, offsetX + 7, offsetX, offsetX, pointX 
    };
    double[] yPoints = 
    {
      offsetY + height, offsetY + height, offsetY + height - 7, offsetY, offsetY
    };

    PolygonGeom poly;
    poly = new PolygonGeom(xPoints, yPoints, 5);

    if (isSelected)
      g.setBrush(getControlBackground());
    else
      g.setBrush(getControlAuxiliary());

    g.fill(poly);

    g.setBrush(getControlForeground());
    g.strokeLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
    g.strokeLine(xPoints[1], yPoints[1], xPoints[2], yPoints[2]);
    g.strokeLine(xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
    g.strokeLine(xPoints[3], yPoints[3], xPoints[4], yPoints[4]);

    g.setBrush(selectedMarkBrush);
    g.setBrush(getControlShadow());
    // A shadow runs one pixel inside the bottom edge, and the highlight, or background when
    // unselected, runs inside the left and top edges.
    g.strokeLine(xPoints[0] - 1, yPoints[0] - 1, xPoints[1], yPoints[1] - 1);

    g.setBrush(selectedMarkBrush);
    g.strokeLine(xPoints[2] + 1, yPoints[2], xPoints[3] + 1, yPoints[3] + 1);
    g.strokeLine(xPoints[3] + 1, yPoints[3] + 1, xPoints[4] - 1, yPoints[4] + 1);

    // This runs only when the content edge lies within the tab's width. The two vertical
    // background lines at pointX and pointX+1 erase the frame's left edge where the selected tab
    // meets it.
    if (isSelected && pointX - offsetX <= width)
    {
      g.setBrush(getControlBackground());
      g.strokeLine(xPoints[0], yPoints[0] - 1, xPoints[4], yPoints[4] + 2);
      g.strokeLine(xPoints[0] + 1, yPoints[0] - 1, xPoints[4] + 1, yPoints[4] + 2);

      g.setBrush(getControlHighlight());
      g.strokeLine(xPoints[4], yPoints[4] + 1, xPoints[4] + 1, yPoints[4] + 1);

      g.setBrush(getControlShadow());
      g.strokeLine(xPoints[0], yPoints[0] - 1, xPoints[0] + 1, yPoints[0] - 1);
    }
  }

  /**
   * Builds the right-side shape, with only the bottom-right corner cut by 7 pixels. Shadows run
   * inside the bottom, the diagonal and the right edge, and the highlight (or background) runs
   * only inside the top edge.
   */
  protected void paintTabRight(Graphics g, double offsetX, double offsetY, double width, double height,
                               double pointX, double pointY, boolean isSelected)
  {

    BBrush selectedMarkBrush = isSelected ? getControlHighlight() : getControlBackground();

    // Fill in the outer polygon
    double[] xPoints = 
    {
      pointX, offsetX + width - 7, offsetX + width, offsetX + width, pointX 
    };
    double[] yPoints = 
    {
      offsetY + height, offsetY + height, offsetY + height - 7, offsetY, offsetY
    };

    PolygonGeom poly;
    poly = new PolygonGeom(xPoints, yPoints, 5);

    if (isSelected)
      g.setBrush(getControlBackground());
    else
      g.setBrush(getControlAuxiliary());

    g.fill(poly);

    g.setBrush(getControlForeground());
    g.strokeLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
    g.strokeLine(xPoints[1], yPoints[1], xPoints[2], yPoints[2]);
    g.strokeLine(xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
    g.strokeLine(xPoints[3], yPoints[3], xPoints[4], yPoints[4]);

    g.setBrush(selectedMarkBrush);
    g.setBrush(getControlShadow());
    g.strokeLine(xPoints[0], yPoints[0] - 1, xPoints[1] - 1, yPoints[1] - 1);
    g.strokeLine(xPoints[1], yPoints[1] - 1, xPoints[2] - 1, yPoints[2]);
    g.strokeLine(xPoints[2] - 1, yPoints[2] - 1, xPoints[3] - 1, yPoints[3] + 1);

    g.setBrush(selectedMarkBrush);
    g.strokeLine(xPoints[3] - 2, yPoints[3] + 1, xPoints[4], yPoints[4] + 1);

    // This runs only when the tab's left edge reaches or passes the content edge. The background
    // lines at pointX-1 and pointX-2 then erase the frame's right edge under the selected tab.
    if (isSelected && offsetX <= pointX)
    {
      g.setBrush(getControlBackground());
      g.strokeLine(xPoints[0] - 1, yPoints[0] - 2, xPoints[4] - 1, yPoints[4] + 1);
      g.strokeLine(xPoints[0] - 2, yPoints[0] - 2, xPoints[4] - 2, yPoints[4] + 1);

      g.setBrush(getControlShadow());
      g.strokeLine(xPoints[0], yPoints[0] - 1, xPoints[0] - 1, yPoints[0] - 1);

      g.setBrush(getControlHighlight());
      g.strokeLine(xPoints[4], yPoints[4] + 1, xPoints[4] - 2, yPoints[4] + 1);
    }
  }

  /**
   * Builds the bottom shape, with only the bottom-left corner cut by 7 pixels. The left and right
   * sides rise to pointY, the content frame's bottom edge, and shadows run inside the bottom and
   * right edges.
   */
  protected void paintTabBottom(Graphics g, double offsetX, double offsetY, double width, double height,
                                double pointX, double pointY, boolean isSelected)
  {

    BBrush selectedMarkBrush = isSelected ? getControlHighlight() : getControlBackground();

    // Fill in the outer polygon
    double[] xPoints = 
    {
      offsetX, offsetX, offsetX + 7, offsetX + width, offsetX + width
    };
    double[] yPoints = 
    {
      pointY, offsetY + height - 7, offsetY + height, offsetY + height, pointY
    };

    PolygonGeom poly;
    poly = new PolygonGeom(xPoints, yPoints, 5);

    if (isSelected)
      g.setBrush(getControlBackground());
    else
      g.setBrush(getControlAuxiliary());

    g.fill(poly);

    g.setBrush(getControlForeground());
    g.strokeLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
    g.strokeLine(xPoints[1], yPoints[1], xPoints[2], yPoints[2]);
    g.strokeLine(xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
    g.strokeLine(xPoints[3], yPoints[3], xPoints[4], yPoints[4]);

    g.setBrush(selectedMarkBrush);
    g.strokeLine(xPoints[0] + 1, yPoints[0], xPoints[1] + 1, yPoints[1]);

    g.setBrush(getControlShadow());
    g.strokeLine(xPoints[2], yPoints[2] - 1, xPoints[3] - 1, yPoints[3] - 1);
    g.strokeLine(xPoints[3] - 1, yPoints[3] - 1, xPoints[4] - 1, yPoints[4]);

    // This runs only when the tab's top reaches or passes the content's bottom edge. The
    // background lines one and two pixels above pointY then erase the frame's bottom edge under
    // the selected tab.
    if (isSelected && offsetY <= pointY)
    {
      g.setBrush(getControlBackground());
      g.strokeLine(xPoints[0] + 2, yPoints[0] - 1, xPoints[4] - 1, yPoints[4] - 1);
      g.strokeLine(xPoints[0] + 2, yPoints[0] - 2, xPoints[4] - 1, yPoints[4] - 2);

      g.setBrush(getControlHighlight());
      g.strokeLine(xPoints[0] + 1, yPoints[0], xPoints[0] + 1, yPoints[0] - 2);

      g.setBrush(getControlShadow());
      g.strokeLine(xPoints[4] - 1, yPoints[4], xPoints[4] - 1, yPoints[4] - 2);
    }
  }

  /**
   * Angles in radians, one per placement, going clockwise in quarter turns from top at zero.
   */
  private static double thetaTop = 0;
  private static double thetaLeft = 3 * Math.PI / 2;
  private static double thetaRight = Math.PI / 2;
  private static double thetaBottom = Math.PI;

  /**
   * Two pixels on every side matches the full frame, which is a one-pixel outline plus a one-pixel
   * bevel inside it.
   */
  private static BInsets contentInsetsFull = BInsets.make(2, 2, 2, 2);
  private static BInsets tabInsets = BInsets.make(5, 5, 5, 5);

  // These are used if the tab is only on one side
  private static BInsets contentInsetsTop = BInsets.make(8.0, 0.0, 0.0, 0.0);
  /**
   * Each of these puts 8 pixels on one side only; paintTabBackground reads that side's value to
   * find the edge the tab runs to.
   */
  private static BInsets contentInsetsLeft = BInsets.make(0.0, 0.0, 0.0, 8.0);
  private static BInsets contentInsetsRight = BInsets.make(0.0, 8.0, 0.0, 0.0);
  private static BInsets contentInsetsBottom = BInsets.make(0.0, 0.0, 8.0, 0.0);
}
