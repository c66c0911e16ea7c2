/*
 * Supplies the fonts, padding, label offsets and painting shared by Palladium buttons, and leaves
 * the default-button border to subclasses through paintDefaultBorder. paintBackground reads the
 * button's state (enabled, hover, pressed, menu pressed, toggle selection) and draws, in order,
 * the fill, the frame, bevel highlights and shadows, an optional menu arrow, a focus rectangle,
 * and finally the subclass border. Toolbar-style buttons hide the frame unless they are hovered
 * while enabled or their menu is pressed. Static fields hold the offsets, paddings and the menu
 * area width that every instance uses.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.AbstractButtonTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.IInsets;
import javax.baja.gx.IPoint;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.enums.BButtonStyle;

public abstract class PalladiumAbstractButtonTheme extends PalladiumLabelTheme
  implements AbstractButtonTheme
{
  public BFont getTextFont()   { return getBoldText(); }

  public BBrush getTextBrush(boolean enabled) { return enabled ? getControlForeground() : getControlShadow();  }

  public IInsets getPadding(BAbstractButton indicator)
  {
    // Toolbar buttons get 3 pixels on every side, and all other styles get the 5, 13, 5, 13
    // insets.
    return (indicator.getButtonStyle() == BButtonStyle.toolBar) ? toolbarPadding : normalPadding;
  }

  public IPoint getLabelOffset(BAbstractButton button)
  {
    BAbstractButton.MenuController mc = button.getMenuController();

    // When the menu is not a separate region, pressing the menu shifts the whole label, because
    // there is no distinct arrow area to press on its own.
    if ((mc != null) && (!mc.isMenuDistinct()) && button.isMenuPressed())
      return pressedOffset;

    // Pressed counts only while the mouse is still over the button, so dragging off it restores
    // the resting offset before release.
    if (button.isPressed() && button.isMouseOver())
      return pressedOffset;

    // A selected toggle button keeps the (1,1) shift and so looks held down.
    if ((button instanceof BToggleButton) && (((BToggleButton)button).isSelected()))
      return pressedOffset;

    return noOffset;
  }

  public double getMenuWidth() { return menuWidth; }

//////////////////////////////////////////////////////////////////////////
// Paint
//////////////////////////////////////////////////////////////////////////

  public void paintDisabledText(Graphics g, String text, double x, double y)
  {
    // The highlight copy is drawn one pixel down and right, and the shadow copy goes on top at the
    // given position, which gives an engraved look.
    g.setBrush(getControlHighlight());
    g.drawString(text, x + 1, y + 1);
    g.setBrush(getControlShadow());
    g.drawString(text, x, y);
  }

  public void paintBackground(Graphics g, BAbstractButton button)
  {
    boolean enabled = button.getEnabled();
    boolean mouseOver = button.isMouseOver();
    boolean pressed   = button.isPressed();
    boolean menuPressed = button.isMenuPressed();
    boolean hasMenu   = button.getMenuController() != null;
    boolean menuDistinct  = hasMenu ? button.getMenuController().isMenuDistinct() : false;
    boolean selected = false;

    if (button instanceof BToggleButton)
      selected = (((BToggleButton)button).isSelected());

    double width  = button.getWidth();
    double height = button.getHeight();
    double menuWidth = getMenuWidth();
    // The body width excludes the menu area, so for an 80-pixel button with a menu the body spans
    // 0 to 69 and the menu spans 69 to 80.
    width = hasMenu ? width - getMenuWidth() : width;
    boolean drawFrame = true;
    boolean drawHighlight = true;
    // With no menu this counts as distinct, so frame and highlight widths use the plain body
    // width.
    menuDistinct = hasMenu ? menuDistinct : true;
    
    // An idle or disabled toolbar button draws no frame, and draws its bevel only when selected.
    if ((button.getButtonStyle() == BButtonStyle.toolBar) && ((!mouseOver || !enabled) && !menuPressed))
    {
      drawFrame = false;
      drawHighlight = selected;
    }

    // background
    g.setBrush(getBackground(button, pressed, selected));
    g.fillRect(1, 1, width - 2, height - 2);
    if (drawFrame)
    {
      //  bounds frame
      if (enabled)
        g.setBrush(getControlForeground());
      else
        g.setBrush(getControlShadow());
      // A menu that is not distinct is framed together with the body: in the 80-pixel example, 69
      // - 1 + 11 gives 79. A distinct menu gets a second rectangle starting at 68, which shares
      // the body's right edge.
      g.strokeRect(0, 0, menuDistinct ? width - 1 : width - 1 + menuWidth, height - 1);
      if (hasMenu && menuDistinct)
        g.strokeRect(width - 1, 0, menuWidth, height - 1);
    }

    if (drawHighlight)
    {

      // Java binds && tighter than ||, so the bevel looks sunken when a non-distinct menu is
      // pressed, when the button is pressed under the mouse with the menu not pressed, or whenever
      // it is selected.
      if ((menuPressed && !menuDistinct) || (!menuPressed && (pressed && mouseOver) || selected))
        g.setBrush(getControlShadow());
      else
        g.setBrush(getControlHighlight());

      // top highlight
      double right = width + (menuDistinct ? 0 : menuWidth);
      g.strokeLine(1, 1, right - 3, 1);

      // left highlight
      g.strokeLine( 1, 1, 1, height - 3);

      // A distinct menu gets its own bevel, except on an idle toolbar button.
      if (hasMenu && menuDistinct && ((button.getButtonStyle() != BButtonStyle.toolBar) || (pressed || mouseOver)))
      {
        if (menuPressed)
          g.setBrush(getControlShadow());
        else
          g.setBrush(getControlHighlight());

        // top highlight
        g.strokeLine(width, 1, width + menuWidth - 3, 1);

        // seperator shading
        g.strokeLine(width, 1, width, height - 3);
      }

      // The shadow edge uses the auxiliary color only for a disabled button that is not selected.
      if (!enabled && !selected)
        g.setBrush(getControlAuxiliary());
      else
        g.setBrush(getControlShadow());

      // right shadow
      g.strokeLine(right - 2, 1, right - 2, height - 2);

      // bottom shadow
      g.strokeLine( 1, height - 2, right - 2, height - 2);

      if (hasMenu && menuDistinct && ((button.getButtonStyle() != BButtonStyle.toolBar) || (pressed || mouseOver)))
      {
        // right shadow
        g.strokeLine(width + menuWidth - 2, 1, width + menuWidth - 2, height - 2);

        // bottom shadow
        g.strokeLine( width, height - 2, width + menuWidth - 2, height - 2);
      }
    }

    // draw the menu
    if (hasMenu)
    {
      if (enabled)
        g.setBrush(getControlForeground());
      else
        g.setBrush(getControlShadow());

      // draw arrow
      int size = 3;
      // For a 69-pixel body, the tip x is 69 + 11 - 3 - 4 = 73. Unless the menu is distinct or the
      // button is toolbar style, it moves 3 further left. For height 20, y is 3 + 17/2 - 1 = 10.
      // The loop draws rows at y, y-1 and y-2 with half-widths 0, 1 and 2, forming a downward
      // triangle.
      int x = (int)width + (int)getMenuWidth() - size - 4;
      x = (menuDistinct || (button.getButtonStyle() == BButtonStyle.toolBar)) ? x : x - 3;
      int y = size + ((int)height - size) / 2 - 1;

      // is it pressed?
      if (menuPressed)
      {
        // The arrow shifts like a pressed label while its menu is pressed.
        x += pressedOffset.x;
        y += pressedOffset.y;
      }

      // draw arrow
      for (int i = 0; i < size; i++)
        g.strokeLine(x - i, y - i, x + i, y - i);
    }

    // focus
    if (button.hasFocus() && (button.getButtonStyle() != BButtonStyle.toolBar))
      paintFocus(g, new RectGeom(3, 3, width - 7, height - 7));

    // do default border
    paintDefaultBorder(g, button, pressed);
  }

  protected BBrush getBackground(BAbstractButton button, boolean pressed, boolean selected)
  {
    // A null brush on the button falls back to the theme's control background. Subclasses can
    // override this method to react to the pressed and selected flags.
    return button.getBackground().isNull() ? getControlBackground() : button.getBackground();
  }
  
  /**
   * Called last in paintBackground, so anything a subclass draws here lies over the frame and
   * bevel.
   */
  protected void paintDefaultBorder(Graphics g, BAbstractButton button, boolean pressed) {}

  static Point  noOffset      = new Point(0, 0);
  static Point  pressedOffset = new Point(1, 1);
  static BInsets normalPadding = BInsets.make(5, 13, 5, 13);
  static BInsets toolbarPadding = BInsets.make(3, 3, 3, 3);
  /**
   * Width in pixels reserved at the right for the menu arrow area.
   */
  static double  menuWidth = 11;
}
