/*
 * Opens a flag-editing dialog for one or more slots of a property container and applies the chosen
 * changes to every slot. BFlagConfig gathers the bits to set and to clear. doInvoke then ORs in
 * the set bits and masks out the clear bits on each slot, grouping the writes in one Transaction
 * when the container is a BComponent.
 */
package com.tridium.workbench.util;

import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

public class ConfigFlagsCommand
    extends Command
{

    public ConfigFlagsCommand(BWidget owner, BIPropertyContainer component, Slot slots[])
    {
        super(owner, UiLexicon.bajaui().module, "commands.configFlags");
        this.component = component;
        this.slots = slots;
    }

    public ConfigFlagsCommand(BWidget owner, BIPropertyContainer component, Slot slot)
    {
        this(owner, component, new Slot[] {
            slot
        });
    }

    public CommandArtifact doInvoke()
        throws Exception
    {
        BFlagConfig config = new BFlagConfig(component, slots);
        int answer = BDialog.open(getOwner(), getLabel(), config, 3);
        // Any answer other than 1 leaves every flag untouched.
        if(answer != 1)
        {
            return null;
        } else
        {
            config.save();
            int bits = config.toSet;
            int mask = config.toClear;
            boolean inTransaction = component instanceof BComponent;
            Context cx = null;
            // For a container that is not a BComponent, the context stays null and each setFlags
            // call stands alone.
            if(inTransaction) cx = Transaction.start((BComponent)component, null);
            for(int i = 0; i < slots.length; i++)
            {
                Slot slot = slots[i];
                int flags = component.getFlags(slot);
                flags = flags | bits;
                // Clearing runs after setting, so a bit present in both masks ends up cleared. For
                // example, flags 0101 with set 0010 and clear 0100 give 0111, then 0011.
                flags = flags & ~mask;
                component.setFlags(slot, flags, cx);
            }

            if(inTransaction) Transaction.end((BComponent)component, cx);
            return null;
        }
    }

    BIPropertyContainer component;
    Slot slots[];
}
