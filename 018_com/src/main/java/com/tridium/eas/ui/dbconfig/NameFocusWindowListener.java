/*
 * Window listener that moves keyboard focus to the dialog's name field as soon as the dialog
 * window first opens.
 */
package com.tridium.eas.ui.dbconfig;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class NameFocusWindowListener extends WindowAdapter
{
  NameFocusWindowListener( NewGroupDialog dialog )
  {
    this.dialog = dialog;
  }

  public void windowOpened( WindowEvent evt )
  {
    dialog.nameTextField.requestFocus();
  }

  private final NewGroupDialog dialog;
}
