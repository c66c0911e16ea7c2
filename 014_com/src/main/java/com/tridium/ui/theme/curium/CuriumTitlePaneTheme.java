/*
 * Styles title panes on top of the Curium pane theme: the bar is filled with the control shadow
 * color, and its text is bold and white. The white brush is a per-instance field that the
 * constructor fills through initTextBrush.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.TitlePaneTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.ui.style.IStylable;

/**
 * CuriumTitlePaneTheme implementation.
 *
 */
public class CuriumTitlePaneTheme
  extends CuriumPaneTheme
  implements TitlePaneTheme
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public BBrush getControlBackground(IStylable s) { return getControlShadow(); }
  public BFont getTextFont(IStylable s)   { return getBoldText(); }
  public BBrush getTextBrush(IStylable s) { return textBrush; }

///////////////////////////////////////////////////////////////
// Private data
///////////////////////////////////////////////////////////////

  private final void initTextBrush()
  {
    textBrush = BColor.white.toBrush();
  }

  /**
   * Written only by initTextBrush, which the constructor calls, so every constructed instance
   * holds a white brush.
   */
  private BBrush textBrush;
///////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////

  public CuriumTitlePaneTheme()
  {
    initTextBrush();
  }
}
