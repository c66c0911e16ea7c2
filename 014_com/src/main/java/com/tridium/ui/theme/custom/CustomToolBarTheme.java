/*
 * Holds toolbar insets, item gap and scroll speed, registered from the 'toolbar' NSS node in the
 * constructor with fallback values. Background painting is empty, so nothing is drawn behind the
 * items.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.ToolBarTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BToolBar;

/**
 * CustomToolBarTheme
 */
public class CustomToolBarTheme
    extends CustomWidgetTheme
    implements ToolBarTheme
{
  ////////////////////////////////////////////////////////////////
  // Get/Set
  ////////////////////////////////////////////////////////////////

  /** Return NSS CSS identifer. */
  String getNSSSelector()
  {
    return "toolbar";
  }

  public BInsets getInsets()
  {
    return insets;
  }

  public void setInsets(BInsets insets)
  {
    this.insets = insets;
  }

  public double getGap()
  {
    return gap;
  }

  public void setGap(double gap)
  {
    this.gap = gap;
  }

  public double getScrollSpeed()
  {
    return scrollSpeed;
  }

  public void setScrollSpeed(double scrollSpeed)
  {
    this.scrollSpeed = scrollSpeed;
  }

//////////////////////////////////////////////////////////////
// Behavior
//////////////////////////////////////////////////////////////

  public void paintBackground(Graphics g, BToolBar tb)
  {
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private BInsets insets;
  /**
   * Java initialises these to 0.0 before the constructor body runs.
   */
  private double gap;
  private double scrollSpeed;

  //////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////

  public CustomToolBarTheme()
  {
    NSS nss = getNSS().selectNode("toolbar");
    // Each call pairs a property name with its NSS key and a fallback string: padding 1, gap 2 and
    // scroll speed 35.
    regFallbackValue(nss, "insets", "padding", "1");
    regFallbackValue(nss, "gap", "gap", "2");
    regFallbackValue(nss, "scrollSpeed", "scroll-speed", "35");
  }
}
