/*
 * Writes the current instruction list to each selected table row. For each row, a fresh BFormat
 * array is built from the text of the list items, wrapped as BAlarmInstructions and passed to the
 * table's controller with setInstructions, so all selected rows receive the same instructions.
 * Afterward the instruction save command is disabled, even when no row was selected.
 */
package com.tridium.alarm.ui;

import javax.baja.alarm.BAlarmInstructions;
import javax.baja.sys.BModule;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.BFormat;

/**
 Applies the instruction list to every selected table row.
 */
class AlarmInstructionsManagerSaveCommand
    extends Command
{

    AlarmInstructionsManagerSaveCommand( BAlarmInstructionsManager manager, BWidget owner, BModule module, String keyBase )
    {
        super( owner, module, keyBase );
        this.manager = manager;
    }
    private final BAlarmInstructionsManager manager;

    @Override
    public CommandArtifact doInvoke()
    {
        BAlarmInstructions instructions;
        BFormat[] instrArray;
        int[] rows = manager.table.getSelection().getRows();
        for( int i = 0; i < rows.length; i++ )
        {
            ( ( BAlarmInstructionsManager.Controller )manager.table.getController() ).getInstructions( rows[ i ] );
            instrArray = new BFormat[ manager.instructionList.getItemCount() ];
            for( int j = 0; j < manager.instructionList.getItemCount(); j++ )
            {
                // Each item is turned back into a BFormat through its toString text, so the list
                // may hold any item type.
                instrArray[ j ] = BFormat.make( manager.instructionList.getItem( j ).toString() );
            }
            instructions = BAlarmInstructions.make( instrArray );
            ( ( BAlarmInstructionsManager.Controller )manager.table.getController() ).setInstructions( rows[ i ], instructions );
        }
        manager.saveCmd.setEnabled( false );
        return null;
    }
}
