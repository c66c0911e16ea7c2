/*
 * Copies each selected entry of the manager's master list into its instruction list, appending
 * them in the order getSelectedItems returns, and enables the instruction save command. With
 * nothing selected, nothing is added and the save command keeps its state.
 */
package com.tridium.alarm.ui;

import javax.baja.sys.BModule;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.BFormat;

/**
 Copies the selected master entries into the instruction list.
 */
class AlarmInstructionsManagerAddFromMasterCommand
    extends Command
{

    AlarmInstructionsManagerAddFromMasterCommand( BAlarmInstructionsManager manager, BWidget owner, BModule module, String keyBase )
    {
        super( owner, module, keyBase );
        this.manager = manager;
    }
    private final BAlarmInstructionsManager manager;

    @Override
    public CommandArtifact doInvoke()
    {
        Object[] o = manager.masterList.getSelectedItems();
        for( int i = 0; i < o.length; i++ )
        {
            // The cast requires every selected master item to be a BFormat.
            manager.instructionList.addItem( ( BFormat )o[ i ] );
            manager.saveCmd.setEnabled( true );
        }
        return null;
    }
}
