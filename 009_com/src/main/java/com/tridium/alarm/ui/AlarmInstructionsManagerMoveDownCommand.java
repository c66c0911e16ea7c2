package com.tridium.alarm.ui;

import javax.baja.sys.BModule;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

/**
 Moves the selected instruction one position down.
 */
class AlarmInstructionsManagerMoveDownCommand
    extends Command
{

    AlarmInstructionsManagerMoveDownCommand( BAlarmInstructionsManager manager, BWidget owner, BModule module, String keyBase )
    {
        super( owner, module, keyBase );
        this.manager = manager;
    }
    private final BAlarmInstructionsManager manager;

    @Override
    public CommandArtifact doInvoke()
    {
        int fromIndex = manager.instructionList.getSelectedIndex();
        // Both an empty selection and the last index are guarded here, so only a valid index
        // reaches the item lookups.
        if( fromIndex >= 0 && fromIndex < manager.instructionList.getItemCount() - 1 )
        {
            // Example: with four items and index 2 selected, items 2 and 3 swap and index 3
            // becomes selected. With index 3 selected, nothing happens.
            Object f = manager.instructionList.getItem( fromIndex );
            Object t = manager.instructionList.getItem( fromIndex + 1 );
            // The two items are swapped in place, so the list length and the other entries stay as
            // they were.
            manager.instructionList.setItem( fromIndex, t );
            manager.instructionList.setItem( fromIndex + 1, f );
            // The selection follows the moved item so repeated invocations keep moving the same
            // entry down.
            manager.instructionList.getSelection().deselectAll();
            manager.instructionList.getSelection().select( fromIndex + 1 );
            // Only the instruction-list save command is enabled here. Unlike the master-list
            // commands, the manager is not marked modified.
            manager.saveCmd.setEnabled( true );
        }
        return null;
    }
}
