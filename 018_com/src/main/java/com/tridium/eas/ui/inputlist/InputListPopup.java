/*
 * Right-click menu for an input list offering Paste and Clear. arm is called before the menu shows
 * to enable each entry from the report's clipboard and the model's contents. processCommand then
 * runs the chosen entry, using the same ids the items were given in the constructor.
 */
package com.tridium.eas.ui.inputlist;

import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.reports.EasReport;
import com.tridium.eas.ui.reports.InputItemSet;
import com.tridium.eas.ui.widgets.EasPopupMenu;

import javax.baja.util.Lexicon;

public class InputListPopup extends EasPopupMenu
{

    public InputListPopup(InputList il)
    {
        this.il = il;
        Lexicon lex = BEasApplet.lex;
        // The ids 0 and 1 passed here must match PASTE and CLEAR, or processCommand will not find
        // the command.
        add(pasteItem = new EasPopupMenu.EasPopupMenuItem(lex.getText("Paste"), 0, null));
        add(clearItem = new EasPopupMenu.EasPopupMenuItem(lex.getText("Clear"), 1, null));
    }

    public void arm()
    {
        EasReport report = il.getReport();
        // Paste needs clipboard content, and either the report allows several inputs or the list
        // is still empty.
        boolean pasteEnabled = report.getClipboard() != null;
        if(pasteEnabled)
        {
            int inputCount = il.getItemCount();
            pasteEnabled = report.allowMultipleInputs() || inputCount == 0;
        }
        pasteItem.setEnabled(pasteEnabled);
        boolean clearEnabled = il.getModel().getInputCount() != 0;
        clearItem.setEnabled(clearEnabled);
    }

    public void processCommand(int command, Object data)
    {
        switch(command)
        {
        case InputListPopup.PASTE:
            doPaste();
            break;

        case InputListPopup.CLEAR:
            doClear();
            break;
        }
    }

    private void doPaste()
    {
        Object clipboard = il.getReport().getClipboard();
        if(clipboard == null)
            return;
        // Only an InputItemSet can be pasted; any other clipboard object is ignored.
        if(clipboard instanceof InputItemSet)
            il.getReport().addInputItemSet((InputItemSet)clipboard, true);
    }

    private void doClear()
    {
        il.getModel().removeAllInputs();
        // The selection is cleared as well, because no rows remain to be selected.
        il.getSelectionModel().clearSelection();
    }

    private static final int PASTE = 0;
    private static final int CLEAR = 1;
    private InputList il;
    private EasReport report;
    private EasPopupMenu.EasPopupMenuItem pasteItem;
    private EasPopupMenu.EasPopupMenuItem clearItem;
}
