/*
 * Removes the selected master list entries, then marks the manager modified and enables mSaveCmd.
 * These two steps run even when no entry was selected, so mSaveCmd can become enabled with the
 * list unchanged.
 */
package com.tridium.alarm.ui;

import javax.baja.sys.BModule;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

/**
 Removes the selected master instructions.
 */
class AlarmInstructionsManagerMasterRemoveCommand
    extends Command
{

    AlarmInstructionsManagerMasterRemoveCommand( BAlarmInstructionsManager manager, BWidget owner, BModule module, String keyBase )
    {
        super( owner, module, keyBase );
        this.manager = manager;
    }
    private final BAlarmInstructionsManager manager;

    public CommandArtifact doInvoke()
    {
        manager.masterList.removeSelectedItems();
        manager.setModified();
        manager.mSaveCmd.setEnabled( true );
        return null;
    }
}
