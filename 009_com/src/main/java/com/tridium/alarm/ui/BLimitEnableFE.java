/*
 * Edits the low and high limit enable flags of a BLimitEnable with two check boxes. The boxes are
 * built on the first load and built again after any read-only change, since doSetReadonly clears
 * the init flag. Each load then sets their states, enables them unless read-only, and relinks
 * their actions. Save writes both check box states into the given object and returns that same
 * object.
 */
package com.tridium.alarm.ui;

import javax.baja.alarm.ext.BLimitEnable;
import javax.baja.log.Log;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 *  Field editor for BLimitEnable.
 *
 */
public class BLimitEnableFE extends BWbFieldEditor
{

	private static Log log = Log.getLog("control");
    private static Lexicon lex = Lexicon.make("alarm");
    /**
     * Cleared by doSetReadonly so the next load rebuilds the check boxes.
     */
    private boolean init = false;
    private BCheckBox low;
    private BCheckBox high;

    public BLimitEnableFE()
    {
    }

    public Type getType() { return TYPE; }

    protected void doSetReadonly(boolean readonly){init = false;}

    protected void doLoadValue(BObject obj, Context cx)
    {
        BLimitEnable le = (BLimitEnable) obj;
        if(!init)
            initUi(le);

        low.setSelected(le.getLowLimitEnable());
        high.setSelected(le.getHighLimitEnable());
        // Enabled state is reapplied on every load, since a read-only change only takes effect
        // through the next load.
        low.setEnabled(!isReadonly());
        high.setEnabled(!isReadonly());
        // These links replace those of the last load.
        if (get("lk2") != null) { remove("lk2"); remove("lk3"); }
        // Forwards each toggle as this editor's own actionPerformed event.
        linkTo("lk2", low, BCheckBox.actionPerformed, actionPerformed);
        linkTo("lk3", high, BCheckBox.actionPerformed, actionPerformed);
    }

    protected BObject doSaveValue(BObject obj, Context cx)
    {
        // Writes into the passed object itself; on failure the error is logged and the object is
        // returned with whatever was set before it.
        BLimitEnable le = (BLimitEnable) obj;
        try
        {
            boolean b = low.getSelected();
            le.set(BLimitEnable.lowLimitEnable, BBoolean.make(b), cx);
            b = high.getSelected();
            le.set(BLimitEnable.highLimitEnable, BBoolean.make(b), cx);
        } catch(Exception e) { log.error("BLimitEnable SaveValue Failed: ", e); }
        return le;
    }

    private void initUi(BLimitEnable le)
    {
        init = true;
        // Two columns place the low and high boxes side by side on one row.
        BGridPane pane = new BGridPane(2);
        pane.setColumnGap(6);
        pane.add("low", low = new BCheckBox(lex.getText("lowLimit.enable")));
        pane.add("high", high = new BCheckBox(lex.getText("highLimit.enable")));
        setContent(pane);

        // Toggling either checkbox marks the editor modified; the links of the checkboxes an
        // earlier build made are removed first.
        if (get("lk0") != null) { remove("lk0"); remove("lk1"); }
        linkTo("lk0", low, BCheckBox.actionPerformed, setModified);
        linkTo("lk1", high, BCheckBox.actionPerformed, setModified);
    }

    public static final Type TYPE = Sys.loadType( BLimitEnableFE.class );

}
