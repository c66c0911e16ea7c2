/*
 * Maps keys on the rate component list to application actions: Insert adds a component, Delete or
 * Backspace removes the selected one, Ctrl+C copies and Ctrl+V pastes, but only when the shared
 * clipboard holds a RateComponent.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.cost.rate.components.RateComponent;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class CreateARateApplicationRateComponentKeyListener
    extends KeyAdapter
{
  private final CreateARateApplication application;

  CreateARateApplicationRateComponentKeyListener ( CreateARateApplication application )
  {
    this.application = application;
  }

  public void keyPressed ( KeyEvent e )
  {
    if ( e.getKeyCode() == KeyEvent.VK_INSERT )
    {
      application.addRateComponent();
    }
    else
    if ( (e.getKeyCode() == KeyEvent.VK_DELETE) ||
         (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) )
    {
      // Without a selection, Delete and Backspace do nothing.
      RateComponent rateComponent = (RateComponent)application.rateComponents.getSelectedValue();
      if ( rateComponent != null )
      {
        // don't allow deletion of "components" on the default rate
        RateComponent[] defaultRateComponents = CreateARateApplication.defaultRate.getRateComponents();
        // Matching is by identity, so only the exact instances held by the default rate are
        // protected from deletion.
        for ( int i = 0; i < defaultRateComponents.length; i++ )
        {
          if ( rateComponent == defaultRateComponents[i] ) return;
        }
        application.deleteRateComponent();
      }
    }
    else
    if ( (e.getKeyCode() == KeyEvent.VK_C) &&
         (e.isControlDown()) )
    {
      application.copyRateComponent();
    }
    else
    if ( (e.getKeyCode() == KeyEvent.VK_V) &&
         (e.isControlDown()) )
    {
      // A Rate on the clipboard is ignored here; pasting it is handled by the rate list's own key
      // listener.
      if ( (CreateARateApplication.clipboard != null) && (CreateARateApplication.clipboard instanceof RateComponent) )
      {
        application.pasteRateComponent();
      }
    }
  }
}
