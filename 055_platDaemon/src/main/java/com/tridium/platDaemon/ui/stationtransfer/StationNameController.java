package com.tridium.platDaemon.ui.stationtransfer;

import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.text.TextController;

/**
 * StationNameController lets only the characters of a station name (letters, digits and
 * underscores) be typed.
 */
public class StationNameController
  extends TextController
{
  public void keyTyped(BKeyEvent event)
  {
    char c = event.getKeyChar();
    // Control characters pass, so backspace and similar keys still work. Letters and digits of any
    // script are accepted.
    if (!Character.isISOControl(c) && !Character.isLetterOrDigit(c) && c != '_')
    {
      event.consume();
      return;
    }
    super.keyTyped(event);
  }
}
