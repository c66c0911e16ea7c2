/*
 * Supplies the shared painting for push-style buttons: padding chosen by button style, a one-pixel
 * label shift for pressed or selected states, and a background made of a fill, an outline, a
 * two-tone bevel, an optional drop-down arrow area and a focus rectangle. paintBackground reads
 * the button's state and works out the geometry itself, then ends by calling the
 * paintDefaultBorder hook, which does nothing here and which subclasses override. Padding and menu
 * width are registered as fallback values under the NSS "button" node in the constructor, after
 * initialize has created the two offset points.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.AbstractButtonTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.IInsets;
import javax.baja.gx.IPoint;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.style.IStylable;

public abstract class CustomAbstractButtonTheme 
  extends CustomLabelTheme
  implements AbstractButtonTheme
{  
  /**
   * @return "button"
   */
  String getNSSSelector()
  {
    return "button";
  }
  
  /**
   * Get the Insets for preferred space for content in the button. This is usually used in addition to
   * visual decorations.
   * 
   * @param context the context to apply the theme to.
   * @return the toolbar padding for toolbar style buttons, otherwise the normal padding.
   */
  public IInsets getPadding(BAbstractButton context)
  {
    // Toolbar-style buttons use toolbarPadding; every other style falls back to normalPadding.
    if (context.getButtonStyle() == BButtonStyle.toolBar)
    {
      return toolbarPadding;
    }
    return normalPadding;
  }
    /** Return the Insets used for padding around the label */   
  public BInsets getNormalPadding() { return normalPadding; } 
  public void setNormalPadding(BInsets normalPadding) {this.normalPadding = normalPadding; }
  private BInsets normalPadding;

    /** Return the Insets used for padding around the  ToolBar label */   
  public BInsets getToolbarPadding() { return toolbarPadding; } 
  public void setToolbarPadding(BInsets toolbarPadding) {this.toolbarPadding = toolbarPadding; }
  private BInsets toolbarPadding;

    /** Return the Offset of the text for effect */   
  public IPoint getLabelOffset(BAbstractButton context) 
  { 
    // The label moves by pressedOffset in three cases: a combined (non-distinct) menu is pressed,
    // the button is pressed while the pointer is still over it, or a toggle button is selected.
    BAbstractButton.MenuController menuController = context.getMenuController();
    if (menuController != null && !menuController.isMenuDistinct() && context.isMenuPressed())
    {
      return pressedOffset;
    }

    if (context.isPressed() && context.isMouseOver() )
    {
      return pressedOffset;
    }
    
    if (context instanceof BToggleButton && ((BToggleButton)context).isSelected() )
    {
      return pressedOffset;
    }
    
    return noOffset; 
  } 

  public double getMenuWidth() { return menuWidth; } 
  public void setMenuWidth(double menuWidth) { this.menuWidth = menuWidth; }
  private double menuWidth;
  
  /**
   * Draws the text twice: first in the highlight brush one pixel down and to the right, then in
   * the text brush at the given spot, so the highlight shows as an embossed edge.
   */
  public void paintDisabledText(Graphics g, IStylable context, String text, double x, double y) 
  {
    g.setBrush( getControlHighlight(context));
    g.drawString(text, x + 1, y + 1);
    g.setBrush(getTextBrush(context));
    g.drawString(text, x, y);
  }

  public void paintBackground(Graphics g, BAbstractButton context)
  {
    boolean enabled = context.getEnabled();
    boolean mouseOver = context.isMouseOver();
    boolean isPressed = context.isPressed();
    boolean isMenuPressed = context.isMenuPressed();
    boolean hasMenu = (context.getMenuController() != null);
    boolean menuDistinct = hasMenu?context.getMenuController().isMenuDistinct():true;
    boolean isToggleButton = context instanceof BToggleButton;
    boolean isSelected =  isToggleButton?((BToggleButton)context).isSelected():false;
    double bx1 = 0;
    double by1 = 0;
    double bx2 = context.getWidth();
    double by2 = context.getHeight();
    // This local copies the field through its getter; later lines call getMenuWidth() again and
    // get the same value.
    double menuWidth = getMenuWidth();

    if (hasMenu)
    {
      // bx2 becomes the split between the body and the menu arrow area; for example, width 80 with
      // menuWidth 11 gives bx2 = 69.
      bx2 -= menuWidth;
    }
    boolean drawOver = true;
    boolean drawIn = true;
    if ( !hasMenu)
    {
      menuDistinct = true;
    }
    // A toolbar button with no menu press skips its outline unless it is enabled and the pointer
    // is over it; a selected one still keeps its bevel.
    if (context.getButtonStyle() == BButtonStyle.toolBar && (!mouseOver || !enabled) && !isMenuPressed)
    {
      drawOver = false;
      if (!isSelected)
      {
        drawIn = false;
      }
    }    
    
      // fill in the background
    g.setBrush( getBackground( context, isPressed, isToggleButton && isSelected) );
    // The menu width is added back so the fill covers the whole button inside a one-pixel margin:
    // with width 80 and bx2 = 69 the fill runs from x 1 to 79.
    g.fillRect( bx1 + 1, by1 + 1, 
      bx2 - 2 + ( hasMenu?getMenuWidth():0), by2 - 2);

    if (drawOver)
    {
        // draw outline around whole button, separating menu button if needed
      g.setBrush( getControlForeground(context) );
      // A non-distinct menu shares one outline with the body; a distinct menu gets its own
      // rectangle, drawn next.
      g.strokeRect( bx1, by1, !menuDistinct?bx2 - 1 + menuWidth:bx2 - 1, by2 - 1);
      if (hasMenu && menuDistinct)
      {
        g.strokeRect( bx2 - 1, by1, menuWidth, by2 - 1);
      }
    }
      
    if (drawIn)
    {
        // draw inner bevel
      double dx2;
      
      // Shadow on the top and left edges gives a sunken look for a pressed combined menu, a press
      // while hovering, or a selected toggle; otherwise highlight gives a raised look.
      if ((isMenuPressed && !menuDistinct) || (!isMenuPressed && isPressed && mouseOver) || isSelected )
      {
        g.setBrush( getControlShadow(context) );
      }
      else
      {
        g.setBrush( getControlHighlight(context) );
      }
        
      // dx2 is the right edge of the bevel, which stretches over the menu area only when that area
      // is not drawn separately.
      dx2 = bx2  + (!menuDistinct?menuWidth:0);
      g.strokeLine(bx1 +1, by1 +1, dx2 - 3, by1 + 1);
      g.strokeLine(bx1 +1, by1 +1, bx1 + 1, by2 - 3);
      // A distinct menu area gets its own bevel unless this is a toolbar button that is neither
      // pressed nor hovered.
      if (hasMenu && menuDistinct && (context.getButtonStyle() != BButtonStyle.toolBar || isPressed || mouseOver ))
      {
        if (isMenuPressed)
        {
          g.setBrush( getControlShadow(context) );
        }
        else
        {
          g.setBrush( getControlHighlight(context) );
        }
        g.strokeLine(bx2 , by1 +1, bx2 + getMenuWidth()- 3, by1 + 1);
        g.strokeLine(bx2 , by1 +1, bx2, by2 - 3); 
      }
      g.setBrush( getControlShadow(context) );
      g.strokeLine(dx2 - 2, by1 +1, dx2 - 2, by2 - 2);
      g.strokeLine(bx1 +1, by2 - 2, dx2 - 2, by2 - 2);
      if (hasMenu && menuDistinct && (context.getButtonStyle() != BButtonStyle.toolBar || isPressed || mouseOver ))
      {
        g.strokeLine(bx2  + getMenuWidth() - 2, by1 + 1, bx2 + getMenuWidth() - 2, by2 - 2);
        g.strokeLine(bx2 , by2 - 2, bx2 + getMenuWidth() - 2, by2 - 2);
      }
    }
    if (hasMenu)
    {
      g.setBrush(getTextBrush(context));
        // draw the menu arrow
      int x = 3;  //number of arrow rows
      int i,j;
      
      // The arrow has three rows and points down: row j is a single point, and each row above it
      // grows by one pixel on each side. With bx2 = 69, menuWidth 11 and height 24, i = 73 and j =
      // 3 + 21/2 - 1 = 12.
      i = (int)bx2 + (int)getMenuWidth() - x - 4;
      if (!menuDistinct && context.getButtonStyle() != BButtonStyle.toolBar)
      {
        // When the menu is not separated, the arrow moves three pixels left.
        i -= 3;
      }
      j = x + (((int)by2)  - x)/2 -1;
      
      // A pressed menu shifts the arrow by the same offset used for labels, so the arrow sinks
      // together with the bevel.
      if (isMenuPressed)
      {
        i += pressedOffset.x;
        j += pressedOffset.y;
      }
        
      for (int k = 0; k < x; k++)
      {
        g.strokeLine(i - k, j - k, i + k, j - k);
      }
    }
    if (context.hasFocus() && context.getButtonStyle() != BButtonStyle.toolBar)
    {
      // The focus rectangle is inset three pixels and uses bx2, so it never covers the menu arrow
      // area.
      paintFocus(g, new RectGeom(3, 3, bx2 - 7, by2 - 7));
    }
    paintDefaultBorder(g, context, isPressed);
  }

  /**
   * Hook called last by paintBackground, with the pressed flag; the default draws nothing.
   */
  protected void paintDefaultBorder(Graphics g, BAbstractButton context, boolean isPressed)
  {
  }

  /**
   * A null button background falls back to the theme's control background; the pressed and
   * selected flags are not used here but are passed on for subclasses.
   */
  protected BBrush getBackground(BAbstractButton context, boolean isPressed, boolean isSelected)
  {
    return (context.getBackground().isNull()?getControlBackground(context):context.getBackground());
  }

  private final void initialize()
  {
    noOffset = new Point(0, 0);
    pressedOffset = new Point(1, 1);
  }
  
  Point noOffset;
  Point pressedOffset;

  /**
   * initialize has to run first so noOffset and pressedOffset exist before any painting. Each call
   * registers a property name, an NSS key under "button", and a fallback string.
   */
  public CustomAbstractButtonTheme()
  {
    initialize();
    NSS node = getNSS();
    node = node.selectNode("button");
    regFallbackValue(node, "normalPadding", "padding", "5 13");
    regFallbackValue(node, "toolbarPadding", "toolbar-padding", "3");
    regFallbackValue(node, "menuWidth", "menu-width", "11");
  }
}
