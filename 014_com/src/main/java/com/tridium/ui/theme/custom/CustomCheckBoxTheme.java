package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.CheckBoxTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.IPoint;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BToggleButton;

public class CustomCheckBoxTheme 
  extends CustomToggleButtonTheme 
  implements CheckBoxTheme
{
  /**
   * @return "button checkbox"
   */
  String getNSSSelector()
  {
    return "button checkbox";
  }

  /**
   * Get the font used for display text for a button.
   * 
   * @return the font to use with components that display text.
   */
  public BFont getTextFont() { return getPlainText(); }

  /**
   * Get the Offset for depressed style buttons.
   * 
   * @param context the context to apply the theme to.
   * @return the offset to use with text and Graphics.
   */
  public IPoint getLabelOffset(BAbstractButton context) { return noOffset; } 

  public int getCheckBoxSize() { return checkBoxSize; } 
  public void setCheckBoxSize(int checkBoxSize) { this.checkBoxSize = checkBoxSize; }
  private int checkBoxSize;
  
  public void paintBackground(Graphics g, BAbstractButton context)
  {
    boolean mouseOver = context.isMouseOver();
    boolean isPressed = context.isPressed();
    // The context must be a BToggleButton, or this cast fails.
    boolean isSelected = ((BToggleButton)context).isSelected();
    double bx1 = 0;
    // Centers the box vertically. checkBoxSize / 2 is integer division, so height 20 and size 13
    // give 10 - 6 = 4.
    double by1 = context.getHeight() / 2 - checkBoxSize / 2;
    double w = checkBoxSize;
    double h = checkBoxSize;
    double bgx2 = w - 3;
    double bgy2 = h - 3;
    double bw = w - 1;
    double bh = h - 1;
    
    BBrush bg = context.getBackground();

    // A non-null widget background fills the whole widget before the box is painted over it.
    if (!bg.isNull())
    {
      g.setBrush( bg );
      g.fillRect(0,0, context.getWidth(), context.getHeight());
    }
    
      // fill in the background
    g.setBrush( getControlBackground(context) );
    g.fillRect(bx1, by1, bw, bh );

      // draw outline around the box
    g.setBrush( getControlForeground(context) );
    g.strokeRect(bx1, by1, bw, bh);
    
      // draw inner bevel
    if (isPressed && mouseOver )
    {
      g.setBrush( getControlShadow(context) );
    }
    else
    {
      g.setBrush( getControlHighlight(context) );
    }
    
    g.strokeLine(bx1 +1, by1 +1, bx1 + bgx2, by1 + 1);
    g.strokeLine(bx1 +1, by1 +1, bx1 + 1, by1 + bgy2);
    g.setBrush( getControlShadow(context) );
    g.strokeLine(bx1 + bw - 1, by1 +1, bx1 + bw -1, by1 + bh -1 );
    g.strokeLine(bx1 + 1, by1 + bh -1, bx1 + bw -1, by1 + bh -1 );

    if (isSelected)
    {

      g.setBrush( getControlForeground(context) );
      // cx is measured from the box width: size 13 gives bw = 12, so cx = 2. cy is the widget's
      // vertical center, which is also the box's center.
      double cx = bw/2-4;  //left of check mark
      double cy = context.getHeight()/2;  //vertical center of check mark
      double dx = cx;
      double dy = cy;
                        
      g.strokeLine(cx + 0, cy, cx + 1, cy - 1);
      g.strokeLine(dx + 1, dy + 1, dx + 6, dy - 4);
      g.strokeLine(dx + 2, dy + 2, dx + 7, dy - 3);
      g.strokeLine(cx + 1, cy, cx + 2, cy + 1);
      g.strokeLine(cx + 2, cy + 1, cx + 6, cy - 3);

      // The last two strokes sit below and right of the mark as its shadow.
      g.setBrush( getControlShadow(context) );
      g.strokeLine(cx + 3, cy + 2, cx + 7, cy - 2);    // shadow
      g.strokeLine(cx + 3, cy + 3, cx + 8, cy - 2);    // shadow
     }

    // Focus is painted only when there is text. The rectangle starts 2 pixels left of the left
    // padding, so with padding 18 it begins at 16 and leaves the box outside.
    if (context.hasFocus() && context.isFocusTraversable() && context.getText() != null && context.getText().length() > 0)
    {
      BInsets padding = getNormalPadding() ;
      paintFocus(g, new RectGeom(padding.left - 2, padding.top, context.getWidth() - ((padding.left - 2) + padding.right), 
        context.getHeight() - (padding.top + padding.bottom)));
    }
  }
  
  public CustomCheckBoxTheme()
  {
    NSS node = getNSS();
    node = node.selectNode("button checkbox");
    // The 18-pixel left padding leaves room for the default 13-pixel box beside the text.
    regFallbackValue(node, "normalPadding", "padding", "2 2 2 18");
    regFallbackValue(node, "checkBoxSize", "size", "13");
  }
}
