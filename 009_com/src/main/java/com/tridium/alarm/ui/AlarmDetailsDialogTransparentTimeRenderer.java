package com.tridium.alarm.ui;

import javax.baja.gx.BBrush;
import javax.baja.ui.text.TextRenderer;

/**
 * Text renderer with no background brush, so the text draws over whatever its host widget paints.
 */
class AlarmDetailsDialogTransparentTimeRenderer extends TextRenderer {
   AlarmDetailsDialogTransparentTimeRenderer(BAlarmDetailsDialog dialog) {
      this.dialog = dialog;
   }

   public BBrush getBackground() {
      return BBrush.NULL;
   }

   private final BAlarmDetailsDialog dialog;
}
