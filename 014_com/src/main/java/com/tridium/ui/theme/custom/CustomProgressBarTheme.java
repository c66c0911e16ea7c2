/*
 * Maps a progress bar's window colors onto control colors. The background uses the control
 * background brush and the foreground uses the text brush, both with and without a stylable.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.ProgressBarTheme;

import javax.baja.gx.BBrush;
import javax.baja.ui.style.IStylable;

public class CustomProgressBarTheme extends CustomWidgetTheme implements ProgressBarTheme
{
  String getNSSSelector() { return "progress-bar"; }

  public BBrush getWindowBackground()
  {
    return getControlBackground();
  }

  public BBrush getWindowBackground(IStylable stylable)
  {
    return getControlBackground(stylable);
  }

  public BBrush getWindowForeground()
  {
    return getTextBrush();
  }

  public BBrush getWindowForeground(IStylable stylable)
  {
    return getTextBrush(stylable);
  }
}
