/*
 * Draws a radio button as a 12-pixel bevelled diamond at the left edge, with a smaller filled
 * diamond when it is selected. Text is placed through a fixed padding that leaves room for the
 * diamond, with no label offset. A focus rectangle is drawn inside the padding when the button
 * holds focus and can be traversed to.
 */
package com.tridium.ui.theme.palladium;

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
 * PalladiumRadioButtonTheme.
 *
 */
public class PalladiumRadioButtonTheme
  extends PalladiumToggleButtonTheme
    implements RadioButtonTheme
{ 
  public IInsets getPadding(BAbstractButton button) {return padding; }
  public BFont getTextFont() {return getPlainText();}
  public IPoint getLabelOffset(BAbstractButton button) {return noOffset; }

  static BInsets padding = BInsets.make(2, 2, 2, 18);

  public void paintBackground(Graphics g, BAbstractButton button)
  {
    boolean over = button.isMouseOver();
    boolean pressed = button.isPressed();
    boolean enabled = button.getEnabled();
    // The cast assumes every button given to this theme is a BToggleButton.
    boolean selected = ((BToggleButton)button).isSelected();

    double x = 0;
    // Centres the 12-pixel diamond vertically; for height 20 it spans y = 4 to 16.
    double y = (button.getHeight()/2)-6;
    double w = 12;
    double h = 12;

    if (enabled)
       g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());

    // Draw outside of radio diamond
    g.strokeLine(x, y+h/2, x+w/2, y);
    g.strokeLine(x+w/2, y, x+w, y+h/2);
    g.strokeLine(x+w, y+h/2, x+w/2, y+h);
    g.strokeLine(x+w/2, y+h, x, y+h/2);

    // Draw top/left edge
    if (pressed && over)
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlHighlight());
    // Only the upper-left edge gets the bevel; it turns to shadow only while the button is pressed
    // with the mouse still over it.
    g.strokeLine(x+1, y+h/2, x+w/2, y+1);

    // Draw inside dark bottom/right
    if (enabled)
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlAuxiliary());
    // Two strokes thicken the lower-right inner edge.
    g.strokeLine(x+w-1, y+h/2, x+w/2, y+h-1);
    g.strokeLine(x+w-2, y+h/2, x+w/2, y+h-2);


    // Draw selection mark
    if (selected)
    {
      if (enabled)
        g.setBrush(getControlForeground());
      else
        g.setBrush(getControlShadow());
      // The mark is a small diamond inset 4 pixels, filled by one-pixel offset diagonal strokes.
      g.strokeLine(x+4, y+h/2, x+w/2, y+4);
      g.strokeLine(x+5, y+h/2+1, x+w/2+1, y+5);

      g.strokeLine(x+6, y+h/2+2, x+w/2+2, y+6);

      g.strokeLine(x+5, y+h/2, x+w/2, y+5);
      g.strokeLine(x+6, y+h/2+1, x+w/2+1, y+6);
    }

    if (button.hasFocus() && button.isFocusTraversable())
    {
      // The focus rect starts two pixels left of the text area and is inset by the padding on the
      // other sides.
      double x2 = padding.left-2;
      double y2 = padding.top;
      double w2 = button.getWidth() - (x2 + padding.right);
      double h2 = button.getHeight() - (y2 + padding.bottom);
      paintFocus(g, new RectGeom(x2, y2, w2, h2));
    }
  }
}
