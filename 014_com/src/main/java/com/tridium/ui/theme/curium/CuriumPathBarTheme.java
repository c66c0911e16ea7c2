/*
 * Gives the path bar fixed text, background and shadow brushes in place of the inherited widget
 * colours. Each brush is returned from both the plain getter and the IStylable getter. The three
 * brushes are created once per instance by init, called from the constructor.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.PathBarTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.ui.style.IStylable;

/**
 * CuriumPathBarTheme
 *
 */
public class CuriumPathBarTheme extends CuriumWidgetTheme implements PathBarTheme
{

  public BBrush getControlBackground()
  {
    return background;
  }

  public BBrush getControlShadow()
  {
    return shadow;
  }

  public BBrush getTextBrush()
  {
    return textBrush;
  }

  /**
   * The stylable argument is ignored, so every path bar gets the same brushes whatever its style.
   */
  public BBrush getControlBackground(IStylable stylable)
  {
    return background;
  }

  public BBrush getControlShadow(IStylable stylable)
  {
    return shadow;
  }

  public BBrush getTextBrush(IStylable stylable)
  {
    return textBrush;
  }

  private final void init()
  {
    textBrush = BColor.white.toBrush();
    // Matches the fill CuriumPaneTheme paints behind BPathBar panes.
    background = BBrush.make("#a4a098");
    shadow = BBrush.make("#000");
  }

  public CuriumPathBarTheme()
  {
    init();
  }

  private BBrush textBrush;
  private BBrush background;
  private BBrush shadow;
}
