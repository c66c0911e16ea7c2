/*
 * Paints a radio button as a 12-pixel diamond at the left edge, vertically centred, with its label
 * placed by the padding. The paint routine reads the button's mouse-over, pressed, enabled,
 * selected and focus state. It builds the look from outline, bevel, optional filled dot and focus
 * rectangle, in that order. Label offset is the inherited noOffset and padding is one shared
 * static inset.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.RadioButtonTheme;

import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.IInsets;
import javax.baja.gx.IPoint;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BToggleButton;

/**
 * CuriumRadioButtonTheme
 *
 */
public class CuriumRadioButtonTheme extends CuriumToggleButtonTheme implements RadioButtonTheme
{
////////////////////////////////////////////////////////////////////////////
// Theme
////////////////////////////////////////////////////////////////////////////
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
    return noOffset;
  }

  public void paintBackground(Graphics g, BAbstractButton button)
  {
    boolean isMouseOver = button.isMouseOver();
    boolean isPressed = button.isPressed();
    boolean isEnabled = button.getEnabled();
    boolean isSelected = ((BToggleButton)button).isSelected();

    double x = 0;

    // Centres the 12-pixel diamond: a button 20 high gives y = 4, so the diamond spans y 4 to 16.
    double y = button.getHeight() / 2 - 6;
    double w = 12;
    double s = 12;

    if (isEnabled)
      g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());

    g.strokeLine(x, y + s/2, x + w/2, y );
    g.strokeLine(x + w/2, y, x + w, y + s/2 );
    g.strokeLine(x + w, y + s/2, x + w/2, y + s);
    g.strokeLine(x + w/2, y + s, x, y + s/2);

    // Pressing while the mouse is over swaps the top-left edge from highlight to shadow so the
    // diamond looks pushed in.
    if (isPressed && isMouseOver)
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlHighlight());

    g.strokeLine(x + 1, y + s/2, x + w/2, y + 1 );

    // Two stacked lines on the lower-right inner edge give depth; disabled buttons use the
    // auxiliary brush there.
    if (isEnabled)
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlAuxiliary());

    g.strokeLine(x + w - 1, y + s/2, x + w/2, y + s - 1);
    g.strokeLine(x + w - 2, y + s/2, x + w/2, y + s - 2);

    // The selected dot is a smaller diamond, about 4 pixels across, centred in the outline and
    // filled by five offset diagonals.
    if (isSelected)
    {
      if (isEnabled)
        g.setBrush(getControlForeground());
      else
        g.setBrush(getControlShadow());

      g.strokeLine(x + 4, y + s/2, x + w/2, y + 4);
      g.strokeLine(x + 5, y + s/2 + 1, x + w/2 + 1, y + 5);
      g.strokeLine(x + 6, y + s/2 + 2, x + w/2 + 2, y + 6);

      g.strokeLine(x + 5, y + s/2, x + w/2, y + 5);
      g.strokeLine(x + 6, y + s/2 + 1, x + w/2 + 1, y + 6);
    }

    if (button.hasFocus() && button.isFocusTraversable())
    {
      // The focus rectangle starts 2 pixels left of the left padding and stops at the right and
      // bottom padding, framing the label area beside the diamond.
      double x_ = padding.left - 2;
      double y_ = padding.top;
      double w_ = button.getWidth() - (x_ + padding.right);
      double h_ = button.getHeight() - (y_ + padding.bottom);

      paintFocus(g, new RectGeom(x_, y_, w_, h_));
    }
  }

  static BInsets padding = BInsets.make(2, 2, 2, 18);
}
