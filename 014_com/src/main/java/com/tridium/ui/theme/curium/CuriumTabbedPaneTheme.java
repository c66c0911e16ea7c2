/*
 * Paints tabbed panes in the Curium look: the insets around tab labels and content, the border
 * framing the content area, and the five-point outline of each tab. The public paintTabBackground
 * grows the label bounds by the tab insets and clips them to the pane. It then works out where the
 * tab meets the content border and hands off to the protected overload. That overload dispatches
 * on the placement ordinal to one of four side painters and then draws focus around the active
 * tab's label.
 */
package com.tridium.ui.theme.curium;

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
 * CuriumTabbedPaneTheme.
 */
public class CuriumTabbedPaneTheme
    extends CuriumWidgetTheme
    implements TabbedPaneTheme
{
  /**
   * Rotation angles in radians, one for each tab side.
   */
  private static double thetaTop     = 0;
  private static double thetaLeft    = Math.PI * 1.5;
  private static double thetaRight   = Math.PI / 2;
  private static double thetaBottom  = Math.PI;

  /**
   * Full-border content insets are 2 pixels per side, the width of the frame drawn by
   * paintContentBackground: an outer foreground line plus one highlight or shadow line.
   */
  private static BInsets contentInsetsFull   = BInsets.make(2,2,2,2);
  /**
   * Every placement uses the same 5-pixel tab inset, so getTabInsets ignores its align argument.
   */
  private static BInsets tabInsets           = BInsets.make(5,5,5,5);
  /**
   * Each one-sided inset keeps an 8-pixel gap only on the side where the tabs sit, and nothing on
   * the other three sides.
   */
  private static BInsets contentInsetsTop    = BInsets.make(8.0,0.0,0.0,0.0);
  private static BInsets contentInsetsLeft   = BInsets.make(0.0,0.0,0.0,8.0);
  private static BInsets contentInsetsRight  = BInsets.make(0.0,8.0,0.0,0.0);
  private static BInsets contentInsetsBottom = BInsets.make(0.0,0.0,8.0,0.0);

  public BInsets getTabInsets(BAlign align)
  {
    return tabInsets;
  }

  public BInsets getContentInsets(BAlign align, boolean fullBorder)
  {
    // A full border ignores the placement and uses the same 2-pixel inset all round.
    if (fullBorder) {
      return contentInsetsFull;
    }

    // ordinals: 0 top, 1 left, 2 bottom, 3 right
    switch (align.getOrdinal()) {
      case 0:
        return contentInsetsTop;
      case 1:
        return contentInsetsLeft;
      case 2:
        return contentInsetsBottom;
      case 3:
        return contentInsetsRight;
    }

    // Ordinals outside 0 to 3 yield null rather than an inset.
    return null;
  }

  /**
   * Paint the tabbed pane content border.
   */
  public void paintContentBackground(Graphics g,
                                     BTabbedPane pane,
                                     BAlign placement,
                                     BWidget content,
                                     boolean fullBorder)
  {
    // The content rectangle is grown outward by the insets so the border lands in the reserved
    // gap; for top placement with content at y=30, the border starts at y=22 and the height grows
    // by 8.
    BInsets insets = getContentInsets(placement, fullBorder);

    double x = (content.getX() - insets.left);
    double y = (content.getY() - insets.top);
    double w = (content.getWidth() + insets.left + insets.right);
    double h = (content.getHeight() + insets.top + insets.bottom);

    // Full border: a foreground frame, then highlight lines on the inner top and left edges and
    // shadow lines on the inner right and bottom edges, giving a raised two-pixel bevel.
    if (fullBorder) {
      g.setBrush(getControlForeground());
      g.strokeRect(x, y, w-1, h-1);
      g.setBrush(getControlHighlight());
      g.strokeLine(x+1, y+1, x+w-3, y+1);
      g.strokeLine(x+1, y+1, x+1, y+h-3);
      g.setBrush(getControlShadow());
      g.strokeLine(x+w-2, y+1, x+w-2, y+h-2);
      g.strokeLine(x+w-2, y+h-2, x+1, y+h-2);
    }
    else {
      // Without a full border only the edge facing the tabs is drawn: a foreground line on the
      // outermost row or column, backed one pixel inward by a highlight for top and left or a
      // shadow for bottom and right.
      switch (placement.getOrdinal()) {
        case 0:
          g.setBrush(getControlForeground());
          g.strokeLine(x, y, x+w, y);
          g.setBrush(getControlHighlight());
          g.strokeLine(x, y+1, x+w, y+1);
          break;
        case 1:
          g.setBrush(getControlForeground());
          g.strokeLine(x, y, x, y+h-1);
          g.setBrush(getControlHighlight());
          g.strokeLine(x+1, y, x+1, y+h-1);
          break;
        case 2:
          g.setBrush(getControlForeground());
          g.strokeLine(x, y+h-1, x+w, y+h-1);
          g.setBrush(getControlShadow());
          g.strokeLine(x, y+h-2, x+w, y+h-2);
          break;
        case 3:
          g.setBrush(getControlForeground());
          g.strokeLine(x+w-1, y, x+w-1, y+h-1);
          g.setBrush(getControlShadow());
          g.strokeLine(x+w-2, y, x+w-2, y+h-1);
          break;
      }
    }
  }

  /**
   * Paint the tabbed pane tab background.
   */
  public void paintTabBackground(Graphics g,
                                 BTabbedPane pane,
                                 BAlign placement,
                                 BLabel label,
                                 boolean tabActive,
                                 BWidget content,
                                 boolean fullBorder)
  {
    BInsets tabInsets = getTabInsets(placement);
    BInsets contentInsets = getContentInsets(placement, fullBorder);

    // The label bounds grow by 5 pixels per side; a 40x16 label at (10,4) gives a tab box at
    // (5,-1) that is 50x26.
    double x = (label.getX() - tabInsets.left);
    double y = (label.getY() - tabInsets.top);
    double w = (label.getWidth() + tabInsets.left + tabInsets.right);
    double h = (label.getHeight() + tabInsets.top + tabInsets.bottom);

    // cx and cy start as the tab size, and the switch below replaces only the one matching the
    // placement; each side painter reads only that one.
    double cx = w;
    double cy = h;

    // Clip the tab so its far edge stays one pixel inside the pane: with a pane width of 100, x=60
    // and w=50, w becomes 39.
    if (x+w >= pane.getWidth()) {
      w = pane.getWidth() - x - 1;
    }

    if (y+h >= pane.getHeight()) {
      h = pane.getHeight() - y - 1;
    }

    // cx or cy becomes the position of the content border on the tab side, so the tab outline
    // reaches it; for top tabs with content at y=30 and an 8-pixel inset, cy=22.
    switch (placement.getOrdinal()) {
      case 0:
        cy = content.getY() - contentInsets.top;
        break;
      case 1:
        cx = content.getX() - contentInsets.left;
        break;
      case 2:
        cy = (content.getY() + content.getHeight() + contentInsets.bottom);
        break;
      case 3:
        cx = (content.getX() + content.getWidth() + contentInsets.right);
        break;
    }

    paintTabBackground(g, pane, label, placement, x, y, w, h, cx, cy, tabActive);
  }

  /**
   * Paint the tab background.
   */
  protected void paintTabBackground(Graphics g,
                                    BTabbedPane pane,
                                    BLabel label,
                                    BAlign placement,
                                    double x,
                                    double y,
                                    double w,
                                    double h,
                                    double cx,
                                    double cy,
                                    boolean tabActive)
  {
    // A tab clipped to zero or negative size, for example a label that starts past the pane's
    // edge, is not painted.
    if (w <= 0 || h <= 0) {
      return;
    }

    switch (placement.getOrdinal()) {
      case 0:
        paintTabTop(g, x, y, w, h, cx, cy, tabActive);
        break;
      case 1:
        paintTabLeft(g, x, y, w, h, cx, cy, tabActive);
        break;
      case 2:
        paintTabBottom(g, x, y, w, h, cx, cy, tabActive);
        break;
      case 3:
        paintTabRight(g, x, y, w, h, cx, cy, tabActive);
        break;
      default:
        // An unknown placement returns here, so no focus is painted either.
        return;
    }

    if (pane.hasFocus() && tabActive) {
      // The focus rectangle starts one pixel above and left of the label and ends at the label's
      // right and bottom edges.
      paintFocus(g, new RectGeom(label.getX()-1, label.getY()-1, label.getWidth()+1, label.getHeight()+1));
    }
  }

  /**
   * Paint the tab background for top tabs.
   */
  protected void paintTabTop(Graphics g,
                             double x,
                             double y,
                             double w,
                             double h,
                             double cx,
                             double cy,
                             boolean tabActive)
  {
    // top is the brush for the lit bevel: a highlight on the active tab and plain control
    // background on inactive ones, which look flatter.
    BBrush top = tabActive ? getControlHighlight() : getControlBackground();
    double px[] = new double[5];
    double py[] = new double[5];
    // The points run up the left side from the content edge, along a 7-pixel diagonal that cuts
    // the top-left corner, across the top and down to cy; with x=5, y=0, w=50 and cy=22 they are
    // (5,22), (5,7), (12,0), (55,0), (55,22).
    px[0] = x;
    py[0] = cy;
    px[1] = x;
    py[1] = y + 7;
    px[2] = x + 7;
    py[2] = y;
    px[3] = x + w;
    py[3] = y;
    px[4] = x + w;
    py[4] = cy;

    PolygonGeom geom = new PolygonGeom(px, py, px.length);

    // The active tab is filled with the control background and inactive tabs with the auxiliary
    // brush.
    if (tabActive) {
      g.setBrush(getControlBackground());
    }
    else {
      g.setBrush(getControlAuxiliary());
    }

    g.fill(geom);

    // The outline is drawn in foreground, then a one-pixel inner bevel: top along the left,
    // diagonal and top edges, and shadow down the right edge.
    g.setBrush(getControlForeground());
    g.strokeLine(px[0], py[0], px[1], py[1]);
    g.strokeLine(px[1], py[1], px[2], py[2]);
    g.strokeLine(px[2], py[2], px[3], py[3]);
    g.strokeLine(px[3], py[3], px[4], py[4]);
    g.setBrush(top);
    g.strokeLine(px[0] + 1, py[0] - 1, px[1] + 1, py[1]);
    g.strokeLine(px[1] + 1, py[1], px[2], py[2] + 1);
    g.strokeLine(px[2], py[2] + 1, px[3] - 1, py[3] + 1);
    g.setBrush(getControlShadow());
    g.strokeLine(px[3] - 1, py[3] + 1, px[4] - 1, py[4] - 1);

    // When the content edge lies within the tab height, the active tab paints two background rows
    // over the content border at its base so that it joins the content. Single highlight and
    // shadow pixels at the ends carry the side bevels into that gap.
    if (tabActive && cy-y <= h) {
      g.setBrush(getControlBackground());
      g.strokeLine(px[0] + 2, py[0], px[4] - 1, py[4]);
      g.strokeLine(px[0] + 2, py[0] + 1, px[4] - 1, py[4] + 1);

      g.setBrush(getControlHighlight());
      g.strokeLine(px[0] + 1, py[0], px[0] + 1, py[0] + 1);

      g.setBrush(getControlShadow());
      g.strokeLine(px[4] - 1, py[4], px[4] - 1, py[4] + 1);
    }
  }

  /**
   * Paint the tab background for left tabs.
   */
  protected void paintTabLeft(Graphics g,
                              double x,
                              double y,
                              double w,
                              double h,
                              double cx,
                              double cy,
                              boolean tabActive)
  {
    BBrush top = tabActive ? getControlHighlight() : getControlBackground();
    double px[] = new double[5];
    double py[] = new double[5];
    // Left tabs cut the bottom-left corner: from the content edge cx along the bottom to x+7,
    // diagonally up to the left side, up to the top and back right to cx.
    px[0] = cx;
    py[0] = y + h;
    px[1] = x + 7;
    py[1] = y + h;
    px[2] = x;
    py[2] = y + h - 7;
    px[3] = x;
    py[3] = y;
    px[4] = cx;
    py[4] = y;

    PolygonGeom geom = new PolygonGeom(px, py, px.length);

    if (tabActive) {
      g.setBrush(getControlBackground());
    }
    else {
      g.setBrush(getControlAuxiliary());
    }

    g.fill(geom);

    // The outline is drawn first, then a shadow along the inner bottom edge and top down the left
    // side and across the top.
    g.setBrush(getControlForeground());
    g.strokeLine(px[0], py[0], px[1], py[1]);
    g.strokeLine(px[1], py[1], px[2], py[2]);
    g.strokeLine(px[2], py[2], px[3], py[3]);
    g.strokeLine(px[3], py[3], px[4], py[4]);
    g.setBrush(top);
    g.setBrush(getControlShadow());
    g.strokeLine(px[0] - 1, py[0] - 1, px[1], py[1] - 1);
    g.setBrush(top);
    g.strokeLine(px[2] + 1, py[2], px[3] + 1, py[3] + 1);
    g.strokeLine(px[3] + 1, py[3] + 1, px[4] - 1, py[4] + 1);

    // When cx lies within the tab width, the active tab paints background columns at cx and cx+1
    // over the content border, with a highlight pixel at the top end and a shadow pixel at the
    // bottom end.
    if (tabActive && cx-x <= w) {
      g.setBrush(getControlBackground());
      g.strokeLine(px[0], py[0] - 1, px[4], py[4] + 2);
      g.strokeLine(px[0] + 1, py[0] - 1, px[4] + 1, py[4] + 2);

      g.setBrush(getControlHighlight());
      g.strokeLine(px[4], py[4] + 1, px[4] + 1, py[4] + 1);

      g.setBrush(getControlShadow());
      g.strokeLine(px[0], py[0] - 1, px[0] + 1, py[0] - 1);
    }
  }

  /**
   * Paint the tab background for right tabs.
   */
  protected void paintTabRight(Graphics g,
                               double x,
                               double y,
                               double w,
                               double h,
                               double cx,
                               double cy,
                               boolean tabActive)
  {
    BBrush top = tabActive ? getControlHighlight() : getControlBackground();
    double px[] = new double[5];
    double py[] = new double[5];
    // Right tabs cut the bottom-right corner: from cx along the bottom to 7 pixels short of the
    // right edge, diagonally up to the right side, up to the top and back to cx.
    px[0] = cx;
    py[0] = y + h;
    px[1] = x + w - 7;
    py[1] = y + h;
    px[2] = x + w;
    py[2] = y + h - 7;
    px[3] = x + w;
    py[3] = y;
    px[4] = cx;
    py[4] = y;

    PolygonGeom geom = new PolygonGeom(px, py, px.length);

    if (tabActive) {
      g.setBrush(getControlBackground());
    }
    else {
      g.setBrush(getControlAuxiliary());
    }

    g.fill(geom);

    g.setBrush(getControlForeground());
    g.strokeLine(px[0], py[0], px[1], py[1]);
    g.strokeLine(px[1], py[1], px[2], py[2]);
    g.strokeLine(px[2], py[2], px[3], py[3]);
    g.strokeLine(px[3], py[3], px[4], py[4]);
    g.setBrush(top);
    // Shadow runs inside the bottom, diagonal and right edges, and top runs under the top edge, so
    // the light falls from the top only.
    g.setBrush(getControlShadow());
    g.strokeLine(px[0], py[0] - 1, px[1] - 1, py[1] - 1);
    g.strokeLine(px[1], py[1] - 1, px[2] - 1, py[2]);
    g.strokeLine(px[2] - 1, py[2] - 1, px[3] - 1, py[3] + 1);
    g.setBrush(top);
    g.strokeLine(px[3] - 2, py[3] + 1, px[4], py[4] + 1);

    // The active tab erases the content border with two background columns just left of cx, and
    // ends them with a shadow pixel at the bottom and highlight pixels at the top.
    if (tabActive && x<=cx) {
      g.setBrush(getControlBackground());
      g.strokeLine(px[0] - 1, py[0] - 2, px[4] - 1, py[4] + 1);
      g.strokeLine(px[0] - 2, py[0] - 2, px[4] - 2, py[4] + 1);

      g.setBrush(getControlShadow());
      g.strokeLine(px[0], py[0] - 1, px[0] - 1, py[0] - 1);

      g.setBrush(getControlHighlight());
      g.strokeLine(px[4], py[4] + 1, px[4] - 2, py[4] + 1);
    }
  }

  /**
   * Paint the tab background for bottom tabs.
   */
  protected void paintTabBottom(Graphics g,
                                double x,
                                double y,
                                double w,
                                double h,
                                double cx,
                                double cy,
                                boolean tabActive)
  {
    BBrush top = tabActive ? getControlHighlight() : getControlBackground();
    double px[] = new double[5];
    double py[] = new double[5];
    // Bottom tabs run down the left side from the content edge cy, cut the bottom-left corner with
    // a 7-pixel diagonal, cross the bottom and go back up the right side to cy.
    px[0] = x;
    py[0] = cy;
    px[1] = x;
    py[1] = y + h - 7;
    px[2] = x + 7;
    py[2] = y + h;
    px[3] = x + w;
    py[3] = y + h;
    px[4] = x + w;
    py[4] = cy;

    PolygonGeom geom = new PolygonGeom(px, py, px.length);

    if (tabActive) {
      g.setBrush(getControlBackground());
    }
    else {
      g.setBrush(getControlAuxiliary());
    }

    g.fill(geom);

    g.setBrush(getControlForeground());
    g.strokeLine(px[0], py[0], px[1], py[1]);
    g.strokeLine(px[1], py[1], px[2], py[2]);
    g.strokeLine(px[2], py[2], px[3], py[3]);
    g.strokeLine(px[3], py[3], px[4], py[4]);
    // top is used only on the left edge; shadow lines run inside the bottom and right edges.
    g.setBrush(top);
    g.strokeLine(px[0] + 1, py[0], px[1] + 1, py[1]);

    g.setBrush(getControlShadow());
    g.strokeLine(px[2], py[2] - 1, px[3] - 1, py[3] - 1);
    g.strokeLine(px[3] - 1, py[3] - 1, px[4] - 1, py[4]);

    // When y is at or above cy, the active tab paints two background rows just above cy to open
    // the content border, with highlight and shadow pixels at the left and right ends.
    if (tabActive && y<=cy) {
      g.setBrush(getControlBackground());
      g.strokeLine(px[0] + 2, py[0] - 1, px[4] - 1, py[4] - 1);
      g.strokeLine(px[0] + 2, py[0] - 2, px[4] - 1, py[4] - 2);

      g.setBrush(getControlHighlight());
      g.strokeLine(px[0] + 1, py[0], px[0] + 1, py[0] - 2);

      g.setBrush(getControlShadow());
      g.strokeLine(px[4] - 1, py[4], px[4] - 1, py[4] - 2);
    }
  }
}
