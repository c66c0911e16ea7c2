/*
 * Overrides the window foreground brush with one fixed colour. Both the plain and the IStylable
 * variant return it.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.ProgressBarTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.ui.style.IStylable;

public class CuriumProgressBarTheme extends CuriumWidgetTheme implements ProgressBarTheme
{
  /**
   * Built once per class load and shared by every instance.
   */
  private static final BBrush PROGRESS_BAR = BColor.make(0x666699).toBrush();

  public BBrush getWindowForeground()
  {
    return PROGRESS_BAR;
  }

  public BBrush getWindowForeground(IStylable st)
  {
    return PROGRESS_BAR;
  }

}
