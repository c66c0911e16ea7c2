/*
 * Swaps the selected instruction with the one above it, keeps the moved entry selected and enables
 * the instruction save command.
 */
package com.tridium.alarm.ui;

import javax.baja.sys.BModule;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

/**
 Moves the selected instruction one position up.
 */
class AlarmInstructionsManagerMoveUpCommand
    extends Command
{

    AlarmInstructionsManagerMoveUpCommand( BAlarmInstructionsManager manager, BWidget owner, BModule module, String keyBase )
    {
        super( owner, module, keyBase );
        this.manager = manager;
    }
    private final BAlarmInstructionsManager manager;

    @Override
    public CommandArtifact doInvoke()
    {
        int fromIndex = manager.instructionList.getSelectedIndex();
        // Index 0 and any negative index are skipped, so getItem(fromIndex - 1) never asks for an
        // index below zero.
        if( fromIndex > 0 )
        {
            Object f = manager.instructionList.getItem( fromIndex );
            Object t = manager.instructionList.getItem( fromIndex - 1 );
            manager.instructionList.setItem( fromIndex, t );
            manager.instructionList.setItem( fromIndex - 1, f );
            // Selection follows the item. With fromIndex 2, the items at 2 and 1 swap and row 1 is
            // selected, so a second invoke moves the same item on to row 0.
            manager.instructionList.getSelection().deselectAll();
            manager.instructionList.getSelection().select( fromIndex - 1 );
            manager.saveCmd.setEnabled( true );
        }
        return null;
    }
}
