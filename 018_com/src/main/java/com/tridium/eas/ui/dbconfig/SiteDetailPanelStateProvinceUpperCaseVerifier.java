package com.tridium.eas.ui.dbconfig;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

/** 
 * Converts the state/province text to upper case; the input is always
 * accepted.
 */
class SiteDetailPanelStateProvinceUpperCaseVerifier extends InputVerifier
{
    private final SiteDetailPanel panel;
    
    SiteDetailPanelStateProvinceUpperCaseVerifier( SiteDetailPanel panel )
    {
        this.panel = panel;
    }

    // implement InputVerifier
    public boolean verify( JComponent component )
    {
        // Runs whenever focus tries to leave the field. Returning true never blocks the focus
        // change; the only effect is converting the text to upper case.
        if ( panel.stateProvinceTextField.getText() != null )
        {
            // The component argument is ignored; the panel's field is always read and rewritten.
            // toUpperCase follows the default locale.
            panel.stateProvinceTextField.setText(
                panel.stateProvinceTextField.getText().toUpperCase() );
        }

        return true;
    }
}
