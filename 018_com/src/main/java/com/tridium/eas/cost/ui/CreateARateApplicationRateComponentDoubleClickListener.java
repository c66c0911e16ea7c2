/*
 * Asks the owning application to add a rate component on any click whose count exceeds one, such
 * as a double click.
 */
package com.tridium.eas.cost.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CreateARateApplicationRateComponentDoubleClickListener
    extends MouseAdapter
{
  private final CreateARateApplication application;

  CreateARateApplicationRateComponentDoubleClickListener ( CreateARateApplication application )
  {
    this.application = application;
  }

  public void mouseClicked ( MouseEvent e )
  {
    if ( e.getClickCount() > 1 ) application.addRateComponent();
  }
}
