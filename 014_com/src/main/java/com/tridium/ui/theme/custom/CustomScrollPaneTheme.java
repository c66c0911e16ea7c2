/*
 * Supplies the scroll pane's insets, background brush and a one-pixel border, all read from the
 * "pane scroll-pane" settings; insets are registered from "padding" with "0" as fallback.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.ScrollPaneTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;
import javax.baja.ui.style.IStylable;

/**
 * Theme code for scroll pane.
 */
public class CustomScrollPaneTheme
  extends CustomPaneTheme
  implements ScrollPaneTheme
{
  String getNSSSelector()
  {
    return "pane scroll-pane";
  }
  
////////////////////////////////////////////////////////////////
// Dimensions
////////////////////////////////////////////////////////////////

  /**
   * Get the insets.
   */
  public BInsets getInsets() { return insets; }

  /**
   * Set the insets property.
   */
  public void setInsets(BInsets insets) { this.insets = insets; }

  public BBrush getControlBackground()
  {
    // Looks the color up through getNSS() with no widget, so the result does not depend on any
    // widget's style.
    return (BBrush)getNSS().select("background-color");
  }
  
  public BBrush getControlBackground(IStylable stylable) 
  {
    // The stylable argument is ignored; every caller gets the same brush as the no-argument form.
    return getControlBackground();
  }
  
////////////////////////////////////////////////////////////////
// Border
////////////////////////////////////////////////////////////////

  public void paintBorder(Graphics g, BWidget widget)
  {
    double w = widget.getWidth();
    double h = widget.getHeight();
    g.setBrush(getControlForeground());
    // Width and height minus one keep the right and bottom edges inside the widget.
    g.strokeRect(0, 0, w-1, h-1);
  }
    
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BInsets insets;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public CustomScrollPaneTheme()
  {
    NSS node = getNSS().selectNode("pane scroll-pane");
    regFallbackValue(node, "insets", "padding", "0");
  }

}
