/*
 * Asks the user for one line of text, wraps it with BFormat.make and appends it to the master
 * list. It then marks the manager modified and enables mSaveCmd.
 */
package com.tridium.alarm.ui;

import javax.baja.sys.BModule;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.BFormat;

/**
 Prompts for a new master instruction and adds it.
 */
class AlarmInstructionsManagerMasterAddCommand
    extends Command
{

    AlarmInstructionsManagerMasterAddCommand( BAlarmInstructionsManager manager, BWidget owner, BModule module, String keyBase )
    {
        super( owner, module, keyBase );
        this.manager = manager;
    }
    private final BAlarmInstructionsManager manager;

    public CommandArtifact doInvoke()
    {
        String text = BDialog.prompt( manager, "Add", "", 40 );
        // A null prompt result changes nothing: no item is added, the modified flag is not set and
        // mSaveCmd keeps its state.
        if( text != null )
        {
            manager.masterList.addItem( BFormat.make( text ) );
            manager.setModified();
            manager.mSaveCmd.setEnabled( true );
        }
        return null;
    }
}
