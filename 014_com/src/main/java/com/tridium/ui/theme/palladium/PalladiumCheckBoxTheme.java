/*
 * Paints Palladium check boxes: a 13-pixel square box centered vertically at the widget's left,
 * beveled like a button, with a check mark drawn from strokes when selected. The label uses plain
 * text and is never offset when pressed. A focus rectangle surrounds the padded label area only
 * when there is text.
 */
package com.tridium.ui.theme.palladium;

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

public class PalladiumCheckBoxTheme
  extends PalladiumToggleButtonTheme
  implements CheckBoxTheme
{
  public IInsets getPadding(BAbstractButton indicator) { return padding; }

  public BFont getTextFont() { return getPlainText(); }

  public IPoint getLabelOffset(BAbstractButton button) { return noOffset; }

  public int getCheckBoxSize() { return CB_SIZE; }

  public void paintBackground(Graphics g, BAbstractButton button)
  {
    // state information
    boolean mouseOver = button.isMouseOver();
    boolean pressed   = button.isPressed();
    boolean enabled   = button.getEnabled();
    // Any button that is not a BToggleButton throws ClassCastException here.
    boolean selected  = ((BToggleButton)button).isSelected();
    BBrush background = button.getBackground();

    // The whole widget is filled only for a non-null brush, so otherwise whatever lies behind
    // shows through.
    if (!background.isNull())
    {
      g.setBrush(background);
      g.fillRect(0, 0, button.getWidth(), button.getHeight());
    }

    // metrics
    double x = 0, y = button.getHeight() / 2 - CB_SIZE / 2;
    // The value is 12 because a stroked rectangle from x to x + 12 covers 13 pixels. For a
    // 20-pixel-high button, y is 10 - 13/2 = 4.
    double width = CB_SIZE - 1;
    double height = CB_SIZE - 1;

    // fill
    g.setBrush(this.getControlBackground());
    g.fillRect(x, y, width, height);

    // frame color
    if (enabled)
      g.setBrush(this.getControlForeground());
    else
      g.setBrush(this.getControlShadow());

    // draw bounds
    g.strokeRect(x, y, width, height);

    // draw highlights and shadows
    if (pressed && mouseOver)
      g.setBrush(this.getControlShadow());
    else
      g.setBrush(this.getControlHighlight());

    // top highlight
    g.strokeLine(x + 1, y + 1, x + width - 2, y + 1);

    // left highlight
    g.strokeLine(x + 1, y + 1, x + 1, y + height - 2);

    // shadow color
    if (enabled)
      g.setBrush(this.getControlShadow());
    else
      g.setBrush(this.getControlAuxiliary());

    // right shadow
    g.strokeLine(x + width - 1, y + 1,  x + width - 1, y + height - 1);

    // bottom shadow
    g.strokeLine(x + 1, y + height - 1, x + width - 1, y + height - 1);

    // draw checkmark
    if (selected)
    {
      // Integer division gives x = 6 - 4 = 2, so the strokes run from x 2 to 10, inside the box
      // from 0 to 12, centered on the button's vertical middle.
      x = CB_SIZE / 2 - 4;
      y = button.getHeight() / 2;

      if (enabled)
        g.setBrush(this.getControlForeground());
      else
        g.setBrush(this.getControlShadow());

      // draw check mark
      g.strokeLine(x, y, x+1, y-1);
      g.strokeLine(x+1, y+1, x+6, y-4);
      g.strokeLine(x+2, y+2, x+7, y-3);
      g.strokeLine(x+1, y, x+2, y+1);
      g.strokeLine(x+2, y+1, x+6, y-3);

      // Two auxiliary-colored strokes just below the mark add depth.
      g.setBrush(this.getControlAuxiliary());
      g.strokeLine(x+3, y+2, x+7, y-2);
      g.strokeLine(x+3, y+3, x+8, y-2);
    }

    // Focus is shown only when there is non-empty text for it to surround.
    if (button.hasFocus() && button.isFocusTraversable() && button.getText() != null &&
      button.getText().length() > 0)
    {
      x = padding.left - 2;
      y = padding.top;
      // The rectangle starts 2 pixels left of padding.left and ends padding.right short of the
      // right edge.
      width = button.getWidth()  - (x + padding.right);
      height =  button.getHeight() - (y + padding.bottom);

      paintFocus(g, new RectGeom(x, y, width, height));
    }
  }

  static final int CB_SIZE = 13;

  /**
   * Only the fourth inset is sized from CB_SIZE, giving 18 pixels: the 13-pixel box plus a 5-pixel
   * gap.
   */
  static BInsets padding = BInsets.make(2, 2, 2, CB_SIZE + 5);
}
