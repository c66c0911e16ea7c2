/*
 * Paints the arrow glyphs for a pair of stacked spinner buttons, up above down, and decides when a
 * glyph shifts one pixel to look pressed. paintArrows translates the graphics by a button's label
 * offset only when that button's flag is set, and undoes the translation before moving on. Both
 * arrows are painted through the same graphics, with the down arrow's y moved by the up button's
 * height minus one.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.SpinnerButtonTheme;

import javax.baja.gx.Graphics;
import javax.baja.gx.IPoint;
import javax.baja.gx.Point;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BToggleButton;

public class PalladiumSpinnerButtonTheme
    extends PalladiumWidgetTheme
    implements SpinnerButtonTheme
{
  /**
   * getLabelOffset hands callers these shared Point instances as they are.
   */
  static Point noOffset = new Point(0,0);
  static Point pressedOffset = new Point(1,1);

  static final private double SPINNER_WIDTH = 13.0;

  public double getSpinnerWidth() { return(SPINNER_WIDTH); }

  public boolean isStacked() { return(true); }

  public IPoint getLabelOffset(BAbstractButton btn)
  {
    // A pressed menu counts as a press only when the button's menu isn't distinct. The next checks
    // are a press with the mouse over the button, then a selected toggle button; if none holds,
    // there is no offset.
    BAbstractButton.MenuController menuController = btn.getMenuController();
    if( menuController != null &&
        menuController.isMenuDistinct() == false &&
        btn.isMenuPressed() )
    {
      return( pressedOffset );
    }

    if( btn.isPressed() && btn.isMouseOver() )
       return pressedOffset;

    if( btn instanceof BToggleButton &&
        ((BToggleButton)btn).isSelected() ) return pressedOffset;

    return( noOffset );
  }

  public void paintArrows(Graphics g,
                          BAbstractButton ub, BAbstractButton db,
                          boolean up, boolean down )
  {
    IPoint offset = getLabelOffset(ub);
    if (up) g.translate(offset.x(), offset.y());

    int width = (int)ub.getWidth();
    int height = (int)ub.getHeight();

    // Each center is one past the integer half. A height of 12 gives centerY 7, and 8 < 9, so the
    // arrow gets three rows; a height of 10 gives centerY 6, and 7 < 7 fails, so it gets two.
    int centerX = (width/2)+1;
    int centerY = (height/2)+1;
    if( centerY+1 < height - 3 )
    {
      g.strokeLine(centerX,centerY-1,centerX,centerY-1);
      g.strokeLine(centerX-1,centerY,centerX+1,centerY);
      g.strokeLine(centerX-2,centerY+1,centerX+2,centerY+1);
    }
    else
    {
      g.strokeLine(centerX,centerY-1,centerX,centerY-1);
      g.strokeLine(centerX-1,centerY,centerX+1,centerY);
    }
    if (up) g.translate(-offset.x(), -offset.y());

    offset = getLabelOffset(db);
    if (down) g.translate(offset.x(), offset.y());

    // The down button's glyph sits below the up button, overlapping it by one pixel.
    double overLap = ub.getHeight() - 1.0;

    width = (int)db.getWidth();
    height = (int)db.getHeight();

    centerX = (width/2)+1;
    centerY = (height/2)+1;
    if( centerY+1 < height - 3 )
    {
      // The down arrow is flipped: the single-pixel point is on the bottom row and the widest row
      // is on top.
      g.strokeLine(centerX,centerY+1+overLap,centerX,centerY+1+overLap);
      g.strokeLine(centerX-1,centerY+overLap,centerX+1,centerY+overLap);
      g.strokeLine(centerX-2,centerY-1+overLap,centerX+2,centerY-1+overLap);
    }
    else
    {
      g.strokeLine(centerX,centerY+overLap,centerX,centerY+overLap);
      g.strokeLine(centerX-1,centerY-1+overLap,centerX+1,centerY-1+overLap);
    }
    if (down) g.translate(-offset.x(), -offset.y());
  }

}
