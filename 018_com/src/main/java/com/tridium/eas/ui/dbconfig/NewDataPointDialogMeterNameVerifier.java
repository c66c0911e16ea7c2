package com.tridium.eas.ui.dbconfig;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Checks length only, so an empty meter name passes.
 */
class NewDataPointDialogMeterNameVerifier extends InputVerifier
{
  NewDataPointDialogMeterNameVerifier( NewDataPointDialog dialog )
  {
    this.dialog = dialog;
  }

  /**
   * Rejects meter names longer than 32 characters by showing the localized message. Returning
   * false keeps focus on the input.
   */
  public boolean verify( JComponent input )
  {
    // The editor's item is used because it holds the typed text, which may not be committed to the
    // combo box yet.
    Object meterName = dialog.meterComboBox.getEditor().getItem();
    // A name of exactly 32 characters is accepted.
    if ( meterName.toString().length() > 32 )
    {
      // The message dialog is modal, so false is returned only after the user closes it.
      JOptionPane.showMessageDialog( dialog, dialog.lex.getText( "meterNameLimit" ) ); 
      return false;
    }
    return true;
  }

  private final NewDataPointDialog dialog;
}
