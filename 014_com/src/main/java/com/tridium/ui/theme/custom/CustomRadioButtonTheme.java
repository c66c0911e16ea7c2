/*
 * Paints a radio button as a 12-pixel diamond at the left edge, centered vertically, with bevel
 * edges, an inner mark when selected and a focus rectangle placed from the theme's padding. Its
 * NSS node is "button radio", which serves as both the selector and the node the constructor
 * registers normalPadding from.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.RadioButtonTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.IPoint;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BToggleButton;

/**
 * Radio button theme
 */
public class CustomRadioButtonTheme
  extends CustomToggleButtonTheme
  implements RadioButtonTheme
{
  String getNSSSelector()
  {
    return "button radio";
  }

  ///////////////////////////////////////////////////////////////
  // RadioButtonTheme
  ///////////////////////////////////////////////////////////////

  public IPoint getLabelOffset(BAbstractButton button)
  {
    return noOffset;
  }

  public void paintBackground(Graphics g, BAbstractButton button)
  {
    boolean mouseOver = button.isMouseOver();
    boolean pressed   = button.isPressed();
    // The cast means the button passed in must be a BToggleButton; any other BAbstractButton
    // throws ClassCastException here.
    boolean selected  = ((BToggleButton)button).isSelected();

    double x = 0;
    // Centers the 12-pixel diamond vertically; for a 20-pixel-high button y is 4, so the diamond
    // spans 4 to 16.
    double y = (button.getHeight()/2)-6;
    double w = 12;
    double h = 12;

    // outline diamond
    g.setBrush(getControlForeground(button));
    g.strokeLine(x,     y+h/2,   x+w/2, y);
    g.strokeLine(x+w/2, y,       x+w,   y+h/2);
    g.strokeLine(x+w,   y+h/2,   x+w/2, y+h);
    g.strokeLine(x+w/2, y+h,     x,     y+h/2);

    // top edges
    if (pressed && mouseOver)
      g.setBrush(getControlShadow(button));
    else
      g.setBrush(getControlHighlight(button));
    // Upper-left edge, one pixel inside the outline; it takes the shadow brush only while the
    // button is pressed with the mouse still over it, so the diamond looks sunken.
    g.strokeLine(x+1,   y+h/2,   x+w/2, y+1);

    // bottom edges
    g.setBrush(getControlShadow(button));
    // Two lower-right lines, one and two pixels inside the outline, give a double-width shadow.
    g.strokeLine(x+w-1, y+h/2,   x+w/2, y+h-1);
    g.strokeLine(x+w-2, y+h/2,   x+w/2, y+h-2);

    if (selected)
    {
      // paint checked diamond
      g.setBrush(getControlForeground(button));
      // Three diagonals, each shifted one pixel right and down, build the inner mark; the two
      // lines after them sit halfway between and fill the gaps.
      g.strokeLine(x+4, y+h/2,    x+w/2,     y+4);
      g.strokeLine(x+5, y+h/2+1,  x+w/2+1,   y+5);
      g.strokeLine(x+6, y+h/2+2,  x+w/2+2,   y+6);
      // pseudo-anti-alias
      g.strokeLine(x+5, y+h/2,    x+w/2,     y+5);
      g.strokeLine(x+6, y+h/2+1,  x+w/2+1,   y+6);
    }

    // focus or not
    if (button.hasFocus() && button.isFocusTraversable())
    {
      BInsets insets = getNormalPadding();
      // The focus rectangle follows the padding but starts two pixels left of the left inset.
      double fx = insets.left-2;
      double fy = insets.top;
      double fw = button.getWidth() -(fx + insets.right);
      double fh = button.getHeight()-(fy + insets.bottom);
      paintFocus(g, new RectGeom(fx, fy, fw, fh));
    }
  }

  ///////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////

  public CustomRadioButtonTheme()
  {
    NSS node = getNSS().selectNode("button radio");
    regFallbackValue(node, "normalPadding", "padding", "2 2 2 18");
  }

}
