/*
 * Edits a BAxisBound as either automatic or fixed: a drop-down picks the mode and, in fixed mode,
 * a child field editor holds the bound value. The value editor is swapped for one suited to the
 * value type, either when setValueType is called or when a loaded fixed bound carries a value that
 * needs another editor class. Links send changes from both the drop-down and the value editor to
 * setModified. A drop-down change also fires the updateLayout action, which reapplies the stored
 * value type and relays out. Layout puts the drop-down at the left and shows the value editor
 * beside it only in fixed mode.
 */
package com.tridium.chart;

import javax.baja.chart.binding.BAxisBound;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDouble;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.list.BList;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BAxisBoundFE
    extends BWbFieldEditor
{
    //region Constructor
    
    public BAxisBoundFE()
    {
        // init must run first so valueType holds BTypeSpec.NULL rather than null, because
        // doUpdateLayout passes it to setValueType, which calls isNull on it.
        init();
        
        // type select
        typeSelect = new BListDropDown();

        BList ls = typeSelect.getList();
        // The item order must match AUTO (0) and FIXED (1), since doLoadValue, doSaveValue and
        // doLayout compare the selected index against those constants.
        ls.addItem(lex.getText("auto"));
        ls.addItem(lex.getText("fixed"));
        
        add("typeSelect", typeSelect);
        
        // default value editor
        valueEditor = makeFor(BString.DEFAULT);        
        // This string editor is kept only until setValueType or doLoadValue puts an editor of
        // another class in its place through replaceEditor.
        add("valueEditor", valueEditor);

        // wire together events
        add("typeLink", new BLink(typeSelect, BListDropDown.valueModified, setModified));
        // A drop-down change both marks the editor modified and invokes updateLayout, so switching
        // to fixed brings the value editor into view.
        add("layoutLink", new BLink(typeSelect, BListDropDown.valueModified, updateLayout));
        // replaceEditor removes and re-adds this link under the same name each time the editor is
        // swapped, so the link always points at the current editor.
        add("valueLink", new BLink(valueEditor, BWbFieldEditor.setModified, setModified));
    }
    
    private final void init()
    {
        valueType = BTypeSpec.NULL;
    }
    
    //endregion

    //region Control
    
    public void setValueType(BTypeSpec spec)
    {
        // check if we should only make a numeric editor
        boolean forceEdit = false;
        
        // forceEdit lets a BINumeric spec pass the abstract-type check below, which would
        // otherwise send it to the auto branch.
        if (!spec.isNull() && spec.getResolvedType() == BINumeric.TYPE)
            forceEdit = true;

        
        
        // remember the type
        valueType = spec;

        // layout based on value
        if ( (!spec.isNull() && !spec.getTypeInfo().isAbstract()) || forceEdit)
        {
            // enable
            typeSelect.setEnabled(!isReadonly());
            
            // get new value
            if (spec.getResolvedType() == BINumeric.TYPE)
            {
                // A BINumeric spec is not instantiated. A BDouble default is used to choose and
                // fill the editor instead.
                BDouble b = BDouble.DEFAULT;
                
                BWbFieldEditor fe = makeFor(b);
                // The editor is replaced only when its class differs, so an editor of the same
                // class is kept along with its link.
                if (!fe.getType().equals(valueEditor.getType()))
                    replaceEditor(fe);

                fe.loadValue(b);
            }
            else if (spec.getResolvedType() == BAbsTime.TYPE)
            {
                // Time bounds start from the current time.
                BAbsTime b = BAbsTime.now();
                
                BWbFieldEditor fe = makeFor(b);
                if (!fe.getType().equals(valueEditor.getType()))
                    replaceEditor(fe);

                fe.loadValue(b);
            }
            else
            {
                // The cast requires the spec's instance to be a BSimple, the same type doSaveValue
                // passes to BAxisBound.make.
                BSimple b = (BSimple)spec.getInstance();
                
                BWbFieldEditor fe = makeFor(b);
                if (!fe.getType().equals(valueEditor.getType()))
                    replaceEditor(fe);
    
                fe.loadValue(b);
            }
        }
        else // set to auto
        {
            // A null spec or an abstract non-numeric spec forces the bound back to auto and
            // disables the drop-down, so fixed cannot be chosen.
            loadValue(BAxisBound.makeAuto());
            typeSelect.setEnabled(false);
        }
    }
    //endregion

    //region WBFieldEditor
    
    public Type getType() { return TYPE; }
    
    public void doLoadValue(BObject val, Context cx)
    {
        // Only BAxisBound values are accepted. Any other type fails this cast.
        BAxisBound bnd = (BAxisBound)val;
        
        if (bnd.isAuto())
            typeSelect.setSelectedIndex(AUTO);
        else
        {
            typeSelect.setSelectedIndex(FIXED);
            
            BSimple bval = bnd.getValue();

            
            // The editor is chosen from the bound's own value, so a fixed bound loaded before
            // setValueType still gets a matching editor.
            BWbFieldEditor fe = makeFor(bval);
            if (!fe.getType().equals(valueEditor.getType()))
                replaceEditor(fe);
            
            valueEditor.loadValue(bval);
        }
        
        // Relayout shows or hides the value editor to match the mode just selected.
        relayout();
    }

    public BObject doSaveValue(BObject oldval, Context cx) throws Exception
    {
        // In auto mode, whatever the value editor holds is ignored.
        if (typeSelect.getSelectedIndex() == AUTO)
            return BAxisBound.makeAuto();
        else
            return BAxisBound.make((BSimple)valueEditor.saveValue(cx));
    }

    /**
     * Read-only locks the mode drop-down and the value editor together.
     */
    public void doSetReadonly(boolean b)
    {
        typeSelect.setEnabled(!b);
        valueEditor.setReadonly(b);
    }
    
    
    /**
     * Both the link and the editor are removed and re-added under their old names, because the old
     * link still refers to the old editor.
     */
    private final void replaceEditor(BWbFieldEditor newEditor)
    {
        remove("valueLink");
        remove("valueEditor");
        
        valueEditor = newEditor;
        add("valueEditor", valueEditor);
        add("valueLink", new BLink(valueEditor, BWbFieldEditor.setModified, setModified));
    }
    //endregion

    //region Layout

    public void computePreferredSize()
    {
        double w = 0;
        double h = 0;
        
        typeSelect.computePreferredSize();
        valueEditor.computePreferredSize();
        
        // The width always includes the value editor, even in auto mode, where doLayout gives it
        // zero bounds. For example, a drop-down 80 wide and an editor 120 wide give 80 + 4 + 120 =
        // 204.
        w = typeSelect.getPreferredWidth() + GAP + valueEditor.getPreferredWidth();
        h = Math.max(typeSelect.getPreferredHeight(), valueEditor.getPreferredHeight());
        
        setPreferredSize(w, h);
    }


    public void doLayout(BWidget[] kids)
    {
        double w = getWidth();
        double h = getHeight();
        
        typeSelect.computePreferredSize();
        valueEditor.computePreferredSize();
        
        // The drop-down is centred vertically. For example, with a height of 30 and a preferred
        // height of 20, it is placed at y = 5.
        typeSelect.setBounds(0, (h - typeSelect.getPreferredHeight()) / 2, 
            typeSelect.getPreferredWidth(), typeSelect.getPreferredHeight());
        
        // In auto mode the value editor stays a child but is collapsed to zero bounds.
        if (typeSelect.getSelectedIndex() == FIXED)
            valueEditor.setBounds(typeSelect.getPreferredWidth() + GAP, 
                (h - valueEditor.getPreferredHeight())/2,  
                valueEditor.getPreferredWidth(), 
                valueEditor.getPreferredHeight());
        else
            valueEditor.setBounds(0, 0, 0, 0);
    }

    public void doUpdateLayout()
    {
        // Reapplying the stored type makes the editor match the type after a mode change. A null
        // or abstract type sends the bound straight back to auto.
        setValueType(valueType);
        relayout();
    }
    
    //endregion

    //region Attributes
    
    private BListDropDown typeSelect;
    private BWbFieldEditor valueEditor;
    /**
     * valueType is the spec last passed to setValueType, or BTypeSpec.NULL before that.
     */
    private BTypeSpec valueType;
    
    /**
     * AUTO and FIXED are indices into the drop-down list built in the constructor.
     */
    private static final int AUTO = 0;
    private static final int FIXED = 1;
    
    //endregion
    
    //region Action
    /*- AxisBoundFE actions -*/

    /**
     * Slot for the <code>updateLayout</code> action.
     * @see #updateLayout()
     */
    public static final Action updateLayout = newAction(4, null);
    
    /**
     * Invoke the <code>updateLayout</code> action.
     * @see #updateLayout
     */
    public void updateLayout() { invoke(updateLayout, null, null); }
    
    public static final Type TYPE = Sys.loadType(BAxisBoundFE.class);
    
    //endregion

    //region Statics
        
    private static final double GAP = 4;

    /**
     * The mode labels are the "auto" and "fixed" keys of the chart lexicon.
     */
    private static final Lexicon lex = Lexicon.make("chart");

    //endregion
}
