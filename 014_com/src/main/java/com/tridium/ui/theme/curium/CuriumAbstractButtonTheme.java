/*
 * Paints the look shared by every button type: a filled face, a one-pixel outline, bevel lines
 * that swap highlight and shadow to look sunken, an optional menu strip with a small arrow, and a
 * focus rectangle. paintBackground reads the button's state, works out what to draw and calls
 * getBackground and paintDefaultBorder, which subclasses override to change the face brush or add
 * a border on top. Padding, label offset and menu width come from static fields. The static
 * initializer derives normalPadding from boldText's metrics when the class loads.
 */
package com.tridium.ui.theme.curium;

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

/**
 * CuriumAbstractButtonTheme is used to paint the shared look and feel across all button types.
 */
public abstract class CuriumAbstractButtonTheme extends CuriumLabelTheme implements AbstractButtonTheme
{
  public CuriumAbstractButtonTheme()
  {
  }

//////////////////////////////////////////////////////////////////////////
// BButton
//////////////////////////////////////////////////////////////////////////

  public BFont getTextFont()
  {
    return getBoldText();
  }

  public BBrush getTextBrush(boolean enabled)
  {
    return enabled ? getControlForeground() : getControlShadow();
  }

  public IInsets getPadding(BAbstractButton button)
  {
    // Toolbar buttons get the fixed 6/12 insets; every other style gets the font-derived
    // normalPadding.
    return (button.getButtonStyle() == BButtonStyle.toolBar) ?
      toolbarPadding : normalPadding;
  }

  public IPoint getLabelOffset(BAbstractButton button)
  {
    BAbstractButton.MenuController menuController = button.getMenuController();

    // When the menu is not drawn as a separate part, pressing the menu pushes the label down as a
    // whole-button press would.
    if (menuController != null && !menuController.isMenuDistinct() && button.isMenuPressed())
    {
      return pressedOffset;
    }
    else
    {
      // The label shifts by (1,1) only while the pointer is still over the pressed button, or
      // while a toggle button is selected.
      return ((button.isPressed() && button.isMouseOver()) ||
              (button instanceof BToggleButton && ((BToggleButton)button).isSelected())) ?
             pressedOffset : noOffset;
    }
  }

  public double getMenuWidth()
  {
    return menuWidth;
  }

  public void paintDisabledText(Graphics g, String text, double x, double y)
  {
    // The highlight copy is drawn one pixel down and right first, and the shadow copy is drawn
    // over it, giving an etched look; reversing the order would hide the shadow text.
    g.setBrush(getControlHighlight());
    g.drawString(text, x + 1, y + 1);
    g.setBrush(getControlShadow());
    g.drawString(text, x, y);
  }

  public void paintBackground(Graphics g, BAbstractButton button)
  {
    boolean enabled      = button.getEnabled();
    boolean mouseOver    = button.isMouseOver();
    boolean pressed      = button.isPressed();
    boolean menuPressed  = button.isMenuPressed();
    boolean hasMenu      = button.getMenuController() != null;
    boolean menuDistinct = hasMenu ? button.getMenuController().isMenuDistinct() : false;
    boolean selected     = (button instanceof BToggleButton) ?
                           ((BToggleButton)button).isSelected() :
                           false;
    double w = button.getWidth();
    double h = button.getHeight();
    double menuW = getMenuWidth();

    // if due to menu we need to adjust width
    if (hasMenu)
      w -= getMenuWidth();

    // if we don't have a menu, menuDistinct doesn't matter
    if (!hasMenu)
    {
      // Treating "no menu" as distinct makes offDueToMenu 0 and stops the outline from being
      // widened by the menu width.
      menuDistinct = true;
    }

    boolean drawOutline   = true;
    boolean drawHighlight = true;
    // A toolbar button shows no outline unless it is enabled and hovered, or its menu is pressed;
    // its bevel survives only while it is selected.
    if (button.getButtonStyle() == BButtonStyle.toolBar &&
        ((!mouseOver || !enabled) && !menuPressed))
    {
      drawOutline = false;
      if (!selected) drawHighlight = false;
    }

    g.setBrush(getBackground(button, pressed, selected));
    // The fill is inset one pixel on each side and covers only the face, not the menu strip.
    g.fillRect(1, 1, w-2, h-2);

    if (drawOutline)
    {
      if (enabled)
      {
        g.setBrush(getControlForeground());
      }
      else
      {
        g.setBrush(getControlShadow());
      }
      double outerW = w-1;
      // A non-distinct menu shares one outline with the face; a distinct menu gets its own
      // rectangle next to it.
      if (!menuDistinct) outerW += menuW;
      g.strokeRect(0, 0, outerW, h-1);
      if (hasMenu && menuDistinct)
      {
        g.strokeRect(w-1, 0, menuW, h-1);
      }
    }

    if (drawHighlight)
    {
      // These are the cases that draw the button sunken: the top and left bevel edges take the
      // shadow colour instead of the highlight.
      if ((menuPressed && !menuDistinct) || (!menuPressed && pressed && mouseOver) || selected)
      {
        g.setBrush(getControlShadow());
      }
      else
      {
        g.setBrush(getControlHighlight());
      }
      double offDueToMenu = menuDistinct ? 0 : menuW;
      g.strokeLine(1, 1, w+offDueToMenu-3, 1);
      g.strokeLine(1, 1, 1, h-3);
      // Toolbar buttons bevel their menu strip only while pressed or hovered, so an idle toolbar
      // stays flat.
      if (hasMenu && menuDistinct &&
         (button.getButtonStyle() != BButtonStyle.toolBar || pressed || mouseOver))
      {
        if (menuPressed)
        {
          g.setBrush(getControlShadow());
        }
        else
        {
          g.setBrush(getControlHighlight());
        }
        g.strokeLine(w, 1, w+menuW-3, 1);
        g.strokeLine(w, 1, w, h-3);
      }
      if ((enabled || selected))
      {
        g.setBrush(getControlShadow());
      }
      else
      {
        g.setBrush(getControlAuxiliary());
      }
      g.strokeLine(w+offDueToMenu-2, 1, w+offDueToMenu-2, h-2);
      g.strokeLine(1, h-2, w+offDueToMenu-2, h-2);
      if (hasMenu && menuDistinct &&
         (button.getButtonStyle() != BButtonStyle.toolBar || pressed || mouseOver))
      {
        g.strokeLine(w+menuW-2, 1, w+menuW-2, h-2);
        g.strokeLine(w, h-2, w+menuW-2, h-2);
      }
    }

    if (hasMenu)
    {
      if (enabled)
      {
        g.setBrush(getControlForeground());
      }
      else
      {
        g.setBrush(getControlShadow());
      }
      int arrW = 3;
      int arrH = 3;
      // The extra 3 pixels pull the arrow left when it sits inside the shared outline of a
      // non-toolbar button.
      int offset = menuDistinct ? 0 : ((button.getButtonStyle() != BButtonStyle.toolBar) ? 3 : 0);
      // Example: a 91-wide button with menuW 11 gives w = 80; a distinct menu gives arrX = 80 + 11
      // - 3 - 4 = 84. With h = 24, arrY = 3 + 10 - 1 = 12.
      int arrX   = ((int)w) + ((int)menuW) - arrW - 4 - offset;
      int arrY   = arrH + ((((int)h) - arrH) / 2) - 1;
      if (menuPressed)
      {
        arrX += pressedOffset.x;
        arrY += pressedOffset.y;
      }
      // Each row i runs from arrX - i to arrX + i at height arrY - i, so the rows widen going up
      // and form a downward triangle whose tip is at (arrX, arrY).
      for (int i = 0; i < arrW; i++)
      {
        g.strokeLine(arrX-i, arrY-i, arrX+i, arrY-i);
      }
    }

    if (button.hasFocus() && button.getButtonStyle() != BButtonStyle.toolBar)
    {
      // The focus ring sits 3 pixels inside the face. Toolbar buttons never show it.
      paintFocus(g, new RectGeom(3, 3, w-7, h-7));
    }

    // This is painted last so any default border lies over the outline and bevel drawn above.
    paintDefaultBorder(g, button, pressed);
  }

  protected BBrush getBackground(BAbstractButton button, boolean pressed, boolean selected)
  {
    // A null brush on the button falls back to the theme's control background; subclasses may use
    // pressed or selected to vary it.
    return button.getBackground().isNull() ? getControlBackground() : button.getBackground();
  }

  protected void paintDefaultBorder(Graphics g, BAbstractButton button, boolean pressed)
  {
  }

//////////////////////////////////////////////////////////////////////////
// Statics
//////////////////////////////////////////////////////////////////////////

  static
  {
    // max(16, height) caps the result at 12; the bottom clamp of 5 applies once the font is 30 or
    // more tall. Example: height 14 gives (40 - 16) / 2 = 12, and height 20 gives 10.
    double vertPadding = Math.min(12, (40 - (Math.max(16, boldText.getHeight()))) / 2);
    double normVertPadding = Math.max(vertPadding, 5);

    double textWidthNeeded = boldText.width("WWWWWW");

    // For any non-negative width this is between 13 and 20, and it is 13 whenever the six
    // characters measure 14 or more. Example: width 60 gives (56 - 76) / 2 = -10, which is raised
    // to 13.
    double normHorizPadding =
      Math.max(Math.min(28, (56 - (textWidthNeeded + 16)) / 2), 13);

    normalPadding   = BInsets.make(normVertPadding, normHorizPadding, normVertPadding, normHorizPadding);
  }

  static Point noOffset       = new Point(0, 0);
  static Point pressedOffset  = new Point(1, 1);
  /**
   * No initializer is given here, so the value assigned in the static block above is kept; adding
   * one would overwrite it.
   */
  static BInsets normalPadding;
  static BInsets toolbarPadding = BInsets.make(6.0, 12.0, 6.0, 12.0);

  static double menuWidth = 11.0;
}
