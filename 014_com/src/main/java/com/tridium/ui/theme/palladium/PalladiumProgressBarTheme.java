/*
 * Replaces the inherited window foreground with one fixed static brush, which is returned whether
 * or not a stylable is given.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.ProgressBarTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.ui.style.IStylable;

/**
 * PalladiumProgressBarTheme describes how the progress bar looks like.
 *
 */

public class PalladiumProgressBarTheme
  extends PalladiumWidgetTheme
    implements ProgressBarTheme
{
  public BBrush getWindowForeground() { return PROGRESS_BAR; }

  /**
   * The stylable argument has no effect on the brush returned.
   */
  public BBrush getWindowForeground(IStylable stylable) { return PROGRESS_BAR; }

  private static final BBrush PROGRESS_BAR = BColor.make(0x666699).toBrush();
}
