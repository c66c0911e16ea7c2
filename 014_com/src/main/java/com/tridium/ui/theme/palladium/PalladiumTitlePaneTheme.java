package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.TitlePaneTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.ui.style.IStylable;

/**
 * PalladiumTitlePaneTheme is the concrete Palladium TitlePaneTheme.
 */
public class PalladiumTitlePaneTheme 
  extends PalladiumPaneTheme
  implements TitlePaneTheme
{
  /** 
   * Return the background for a title pane. 
   */
  public BBrush getControlBackground(IStylable style)
  {
    // Title panes reuse the shadow colour as their background, so the text is drawn in white for
    // contrast.
    return getControlShadow();
  }
  
  /**
   * Return the font for the title pane.
   */
  public BFont getTextFont(IStylable style)
  {
    return getBoldText();
  }

  /**
   * Return the brush for the title pane text.
   */
  public BBrush getTextBrush(IStylable style)
  {
    return textBrush;
  }
  
  public PalladiumTitlePaneTheme()
  {
    // The text brush is fixed at construction and ignores any style passed to getTextBrush.
    this.initTextBrush();
  }
  
  private final void initTextBrush()
  {
    this.textBrush = BColor.white.toBrush();
  }
  
  /** The text brush. */
  private BBrush textBrush;
}
