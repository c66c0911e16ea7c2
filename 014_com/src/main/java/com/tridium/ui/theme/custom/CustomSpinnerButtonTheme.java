/*
 * Paints the up and down arrows of a stacked spinner button pair, and supplies the one-pixel
 * offset that shifts a button's arrow while that button is pressed, menu-pressed or selected.
 * paintArrows calls getLabelOffset once for each button and undoes each translation before the
 * next one, so the graphics origin ends where it began. The spinner width is a plain property; the
 * constructor registers a fallback of 13 for it under the "button spinner width" key.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.SpinnerButtonTheme;

import javax.baja.gx.Graphics;
import javax.baja.gx.IPoint;
import javax.baja.gx.Point;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BToggleButton;

/**
 * CustomSpinnerButtonTheme provides theme support for Spinner Buttons.
 */
public class CustomSpinnerButtonTheme extends CustomWidgetTheme
  implements SpinnerButtonTheme
{
  String getNSSSelector()
  {
    return "button spinner";  // buttons in spinners only
  }
    
////////////////////////////////////////////////////////////////
// Property: spinnerWidth
////////////////////////////////////////////////////////////////

  /**
   * Get spinner width.
   *
   */
  public double getSpinnerWidth()
  {
    return spinnerWidth;
  }

  /**
   * Set spinner width.
   *
   */
  public void setSpinnerWidth(double val)
  { 
    spinnerWidth = val; 
  }                            
  
  private double spinnerWidth;

  public boolean isStacked()
  {
    return true;  
  }

////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////

  static Point noOffset = new Point(0.0, 0.0);
  static Point pressedOffset = new Point(1.0, 1.0);
  
  /**
   * Returns the shared pressedOffset (1,1) in three cases: the menu controller is forcing a press
   * (it exists, is not menu-distinct and the menu is pressed), the mouse is held down over the
   * button, or a toggle button is selected. Otherwise it returns the shared (0,0) instance.
   */
  public IPoint getLabelOffset(BAbstractButton b)
  {      
    // check for forcing of mouse events using the menu controller
    BAbstractButton.MenuController mc = b.getMenuController();
    if ((mc != null) && !mc.isMenuDistinct() && b.isMenuPressed())
      return pressedOffset;
    
    if (b.isPressed() && b.isMouseOver())
      return pressedOffset;
    if (b instanceof BToggleButton)  
      if (((BToggleButton)b).isSelected())
        return pressedOffset;  
    return noOffset; 
  }
  
  /**
   * Each arrow is centred at half the button size plus one, so a 13x13 button gives x=7 and y=7.
   * The upArrow and downArrow flags only decide whether that button's press offset is applied;
   * both arrows are always stroked.
   */
  public void paintArrows(Graphics g, BAbstractButton upButton, BAbstractButton downButton, boolean upArrow, boolean downArrow)
  {  
    IPoint offset = getLabelOffset(upButton);
    if (upArrow)
      g.translate(offset.x(), offset.y());
    
    int w = (int)upButton.getWidth();
    int h = (int)upButton.getHeight();   
    
    int x = w / 2 + 1;
    int y = h / 2 + 1;   
    
    // Three rows (1, 3 and 5 pixels wide) fit only when y+1 < h-3. With h=13, 8 < 10 holds. With
    // h=9, y=5 and 6 < 6 fails, so a two-row arrow is drawn instead.
    if ((((y + 1) < (h - 3))))
    {
      g.strokeLine(x,   y - 1, x, y - 1);
      g.strokeLine(x-1, y,     x + 1, y);
      g.strokeLine(x-2, y + 1, x + 2, y + 1);
    }
    else
    {
      g.strokeLine(x,   y - 1, x,   y - 1);
      g.strokeLine(x-1, y,     x+1, y);
    }
    
    if (upArrow)
      g.translate(-offset.x(), -offset.y());
    
    offset = getLabelOffset(downButton);
    if (downArrow)
      g.translate(offset.x(), offset.y());
       
    // the down arrow is drawn below the up button
    final double shift = upButton.getHeight() - 1;
    
    // The rows below are mirrored against the up arrow, so the widest row sits on top and the
    // arrow points down.
    w = (int)downButton.getWidth();
    h = (int)downButton.getHeight();   
    
    x = w / 2 + 1;
    y = h / 2 + 1;   
    
    if ((((y + 1) < (h - 3))))
    {
      g.strokeLine(x,   y+1+shift, x,   y+1+shift);
      g.strokeLine(x-1, y+shift,   x+1, y+shift);
      g.strokeLine(x-2, y-1+shift, x+2, y-1+shift);
    }
    else
    {
      g.strokeLine(x,   y+shift,   x,   y+shift);
      g.strokeLine(x-1, y-1+shift, x+1, y-1+shift);
    }
    
    if (downArrow)
      g.translate(-offset.x(), -offset.y());
  }
  
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public CustomSpinnerButtonTheme()
  {    
    regFallbackValue(getNSS(), "spinnerWidth", "button spinner width", "13");
  }
  
}
