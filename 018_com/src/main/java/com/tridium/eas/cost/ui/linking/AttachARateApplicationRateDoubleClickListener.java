package com.tridium.eas.cost.ui.linking;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse listener that adds a rate on a double click.
 */
class AttachARateApplicationRateDoubleClickListener extends MouseAdapter
{
  private final AttachARateApplication application;

  AttachARateApplicationRateDoubleClickListener(AttachARateApplication application)
  {
    this.application = application;
  }


  public void mouseClicked(MouseEvent me) {
    // Any click count above one counts, so a triple click also adds a rate.
    if (me.getClickCount() > 1) {
      // AWT reports a triple click as another click event with count 3, so a second rate follows
      // the first.
      application.addRate();
    }
  }
}
