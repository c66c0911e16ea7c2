package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.MenuBarTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BMenuBar;

/**
 * PalladiumMenuBarTheme.
 *
 */
public class PalladiumMenuBarTheme
  extends PalladiumWidgetTheme
  implements MenuBarTheme
{ 
  public BInsets getBarInsets() {return barInsets;}

  public BInsets getItemInsets() {return itemInsets;}

  public BFont getItemFont(BMenuBar menuBar) {return plainText;}

  public BBrush getItemTextBrush(int state, BMenuBar menuBar)
  {
    return getControlForeground();
  }

  public Point getItemTextOffset(int state)
  {
    // state 2 is drawn pressed
    return (state == 2) ? depressedOffset : normalOffset;
  }

  public void paintItemBackground(Graphics g, BMenuBar menuBar,
                                  RectGeom r,
                                  int state)
  {
    // Only states 1 and 2 are framed; any other state leaves the item unpainted here.
    if (state != 2 && state != 1) return;
    double x = r.x;
    double y = r.y;
    double w = r.width;
    double h = r.height;

    g.setBrush(getControlForeground());
    // The outline spans w-1 by h-1 so its right and bottom strokes stay inside the item rect.
    g.strokeRect(x, y, w-1, h-1);

    // A sunken state 2 uses shadow on the top/left bevel, and state 1 uses highlight.
    if (state == 2)
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlHighlight());
    g.strokeLine(x+1, y+1, x+w-3, y+1);
    g.strokeLine(x+1, y+1, x+1, y+h-3);
    g.setBrush(getControlShadow());
    g.strokeLine(x+w-2, y+1, x+w-2, y+h-2);
    g.strokeLine(x+1, y+h-2, x+w-2, y+h-2);
  }

  public void paintBackground(Graphics g, BMenuBar menuBar)
  {
    double w = menuBar.getWidth();
    double h = menuBar.getHeight();
    g.setBrush(getControlBackground());
    g.fillRect(0, 0, w-1, h-1);
  }

  /**
   * Both offsets are shared Point instances that callers receive directly.
   */
  static Point depressedOffset = new Point(1, 1);
  static Point normalOffset = new Point(0, 0);
  static BInsets itemInsets = BInsets.make(2, 7, 2, 7);
  static BInsets barInsets = BInsets.make(1, 1, 1, 1);
}
