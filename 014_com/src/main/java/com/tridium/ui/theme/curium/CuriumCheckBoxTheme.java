/*
 * Paints a check box as a 20-pixel beveled square at the left edge, vertically centred, with a
 * stroked tick when selected. A focus rectangle is drawn around the label area only. It replaces
 * the toggle-button background painting. It uses fixed padding that reserves room for the square,
 * plain text, and no label shift when pressed.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.CheckBoxTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.IInsets;
import javax.baja.gx.IPoint;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BToggleButton;

/**
 * CuriumCheckBoxTheme is used to render check boxes in the Curium theme.
 */
public class CuriumCheckBoxTheme extends CuriumToggleButtonTheme implements CheckBoxTheme
{
  public CuriumCheckBoxTheme()
  {
  }

//////////////////////////////////////////////////////////////////////////
// BButton
//////////////////////////////////////////////////////////////////////////

  public IInsets getPadding(BAbstractButton button)
  {
    return padding;
  }

  public BFont getTextFont()
  {
    return getPlainText();
  }

  public IPoint getLabelOffset(BAbstractButton button)
  {
    // The label never moves on press; only the square's bevel reacts.
    return noOffset;
  }

//////////////////////////////////////////////////////////////////////////
// BToggleButton
//////////////////////////////////////////////////////////////////////////

  public int getCheckBoxSize()
  {
    return CB_SIZE;
  }

  public void paintBackground(Graphics g, BAbstractButton button)
  {
    boolean mouseOver = button.isMouseOver();
    boolean pressed   = button.isPressed();
    boolean enabled   = button.getEnabled();
    boolean selected  = ((BToggleButton)button).isSelected();
    BBrush bBackground = button.getBackground();
    // A widget background is filled only if one is set. Otherwise the area around the square is
    // left as the parent painted it.
    if (!bBackground.isNull())
    {
      g.setBrush(bBackground);
      g.fillRect(0, 0, button.getWidth(), button.getHeight());
    }
    double x = 0;
    // CB_SIZE/2 is integer division, giving 10, so a 30-high button puts the square at y = 5. A
    // width and height of 19 make strokeRect cover 20 pixels.
    double y = (button.getHeight() / 2) - (CB_SIZE/2);
    double w = CB_SIZE - 1;
    double h = CB_SIZE - 1;
    g.setBrush(getControlBackground());
    g.fillRect(x, y, w, h);

    if (enabled)
      g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());

    g.strokeRect(x, y, w, h);

    // While pressed under the pointer, the top and left edges take the shadow colour, so the
    // square looks sunken.
    if (pressed && mouseOver)
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlHighlight());

    g.strokeLine(x + 1, y + 1, x + w - 2, y + 1);
    g.strokeLine(x + 1, y + 1, x + 1, y + h - 2);

    if (enabled)
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlAuxiliary());

    g.strokeLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
    g.strokeLine(x + 1, y + h - 1, x + w - 1, y + h - 1);

    if (selected)
    {
      // The tick is anchored about 4 pixels left of the square's centre (x = 5.5) at the button's
      // mid-height. The auxiliary-coloured strokes form a shading edge on its right side.
      double toX = (x + (w/2)) - 4;
      double toY = (button.getHeight() / 2);

      if (enabled)
        g.setBrush(getControlForeground());
      else
        g.setBrush(getControlShadow());

      g.strokeLine(toX, toY, toX + 1, toY - 1);
      g.strokeLine(toX + 1, toY + 1, toX + 6, toY - 4);
      g.strokeLine(toX + 2, toY + 2, toX + 7, toY - 3);

      g.strokeLine(toX + 1, toY, toX + 2, toY + 1);
      g.strokeLine(toX + 2, toY + 1, toX + 6, toY - 3);

      g.setBrush(getControlAuxiliary());
      g.strokeLine(toX + 3, toY + 2, toX + 7, toY - 2);
      g.strokeLine(toX + 3, toY + 3, toX + 8, toY - 2);
    }

    if (button.hasFocus() && button.isFocusTraversable())
    {
      String labelText = button.getText();
      if (labelText != null && labelText.length() > 0)
      {
        // The rectangle starts 2 pixels before the text inset. Example: with insets of 6 top and
        // bottom, 2 right and 25 left on a 100 by 30 button, it spans x 23, y 6, width 75, height
        // 18.
        x = padding.left - 2;
        y = padding.top;
        w = button.getWidth() - (x + padding.right);
        h = button.getHeight() - (y + padding.bottom);

        paintFocus(g, new RectGeom(x, y, w, h));
      }
    }
  }

//////////////////////////////////////////////////////////////////////////
// Statics
//////////////////////////////////////////////////////////////////////////

  static final int CB_SIZE = 20;
  /**
   * The last inset is CB_SIZE plus a 5-pixel gap (25), leaving room for the square drawn at x = 0.
   */
  static BInsets padding =
    BInsets.make(6.0, 2, 6.0, (double)CB_SIZE + 5);
}
