/*
 * Maps keys on the rate list to application actions: Insert creates a rate, Delete or Backspace
 * deletes one, Ctrl+C copies and Ctrl+V pastes, but only when the shared clipboard holds a Rate.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.cost.rate.Rate;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class CreateARateApplicationRateKeyListener
    extends KeyAdapter
{
  private final CreateARateApplication application;

  CreateARateApplicationRateKeyListener ( CreateARateApplication application )
  {
    this.application = application;
  }

  public void keyPressed ( KeyEvent e )
  {
    if (e.getKeyCode() == KeyEvent.VK_INSERT)
    {
      application.createRate();
    }
    else
    if ( (e.getKeyCode() == KeyEvent.VK_DELETE) ||
         (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) )
    {
      // Unlike the component key listener, no default-rate check is made here before deleteRate is
      // called.
      application.deleteRate();
    }
    else
    if ( (e.getKeyCode() == KeyEvent.VK_C) &&
         (e.isControlDown()) )
    {
      application.copyRate();
    }
    else
    if ( (e.getKeyCode() == KeyEvent.VK_V) &&
         (e.isControlDown()) )
    {
      // A RateComponent on the clipboard is not pasted into the rate list.
      if ( (CreateARateApplication.clipboard != null) && (CreateARateApplication.clipboard instanceof Rate) )
      {
        application.pasteRate();
      }
    }
  }
}
