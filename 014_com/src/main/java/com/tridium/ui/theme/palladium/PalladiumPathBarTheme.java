/*
 * Gives path bars fixed text, background and shadow brushes. Both the plain and the stylable
 * getters return the same instance fields, which the constructor sets.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.PathBarTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.ui.style.IStylable;

/**
 * PalladiumPathBarTheme.
 *
 */
public class PalladiumPathBarTheme
  extends PalladiumWidgetTheme
    implements PathBarTheme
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
   * The stylable argument is ignored, so per-widget styling cannot change these colours.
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

  private BBrush textBrush;
  private BBrush background;
  private BBrush shadow;

  public PalladiumPathBarTheme()
  {
    initialize();
  }

  private final void initialize()
  {
    // The text is white, drawn on the fixed background brush.
    textBrush = BColor.white.toBrush();
    background = BBrush.make("#a4a098");
    shadow = BBrush.make("#000");
  }
}
