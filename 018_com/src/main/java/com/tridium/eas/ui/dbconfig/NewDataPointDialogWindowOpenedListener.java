package com.tridium.eas.ui.dbconfig;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Other window events fall through to the empty WindowAdapter handlers.
 */
class NewDataPointDialogWindowOpenedListener extends WindowAdapter
{
  NewDataPointDialogWindowOpenedListener( NewDataPointDialog dialog )
  {
    this.dialog = dialog;
  }

  public void windowOpened( WindowEvent evt )
  {
    // Moves focus to the description field on first open, but only if that field exists.
    if ( dialog.descrTextField != null ) dialog.descrTextField.requestFocus();
  }

  private final NewDataPointDialog dialog;
}
