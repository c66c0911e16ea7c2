/*
 * Paints the two arrows of a spinner side by side in the Curium look. A pressed, menu-pressed or
 * selected button shifts its arrow by one pixel in each direction.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.SpinnerButtonTheme;

import javax.baja.gx.Graphics;
import javax.baja.gx.IPoint;
import javax.baja.gx.Point;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BToggleButton;

/**
 *
 *    curium SpinnerButton paint
 *
 */
public class CuriumSpinnerButtonTheme
    extends CuriumWidgetTheme
    implements SpinnerButtonTheme
{

  /**
   * Stands for the spinner's preferred width. isStacked reports false, matching the side-by-side
   * arrows drawn in paintArrows.
   */
  public static final double SPINNER_WIDTH  = 80.0; // preferred size
  static Point noOffset = new Point(0, 0);
  static Point pressedOffset = new Point(1, 1);


  public double getSpinnerWidth() { return SPINNER_WIDTH; }
  public boolean isStacked() { return false; }

  /**
   * Returns (1, 1) when a menu controller whose menu is not distinct is pressed, when the button
   * is pressed with the mouse over it, or when a toggle button is selected; in any other case it
   * returns (0, 0).
   */
  public IPoint getLabelOffset(BAbstractButton b)
  {
    BAbstractButton.MenuController mc = b.getMenuController();
    if (mc != null && !mc.isMenuDistinct() && b.isMenuPressed())
      return pressedOffset;

    if (b.isPressed() && b.isMouseOver())
      return pressedOffset;

    if (b instanceof BToggleButton)
      if (((BToggleButton)b).isSelected())
        return pressedOffset;

    return noOffset;
  }

  public void paintArrows(Graphics g,
                          BAbstractButton first, BAbstractButton second,
                          boolean firstArmed, boolean secondArmed)
  {
    // first  Arrow
    IPoint off = getLabelOffset(first);
    // The translation is undone right after the arrow is painted, so the second arrow and any
    // later painting are not shifted too.
    if (firstArmed) g.translate(off.x(), off.y());
    int w = (int)first.getWidth();
    int h = (int)first.getHeight();
    int amt1 = w/2 + 1;
    int amt1odd = h/2 + 1;
    CuriumThemeUtils.paintArrow(g, 0, 0, 0, w, h);
    if (firstArmed) g.translate(-off.x(), -off.y());

    // second Arrow
    IPoint off2 = getLabelOffset(second);
    if (secondArmed) g.translate(off2.x(), off2.y());
    // The second arrow starts at the first button's width and is sized from the first button, so
    // both buttons are taken to have the same size.
    CuriumThemeUtils.paintArrow(g, 1, first.getWidth(), 0, w, h);
    if (secondArmed) g.translate(-off2.x(), -off2.y());
  }




}
