/*
 * Edits a BAxisSpec: a drop-down chooses the axis value type, and two BAxisBoundFE children edit
 * the min and max bounds. The drop-down is filled from the type registry with the null spec, shown
 * as auto, followed by the sorted value types of every concrete BAxis type. Changing the selection
 * marks the editor modified and fires updateType. updateType passes the chosen spec to both bound
 * editors, which then reset to auto or swap their value editors. Layout puts the drop-down at the
 * left, then a column holding the min and max labels, then a column holding the two bound editors,
 * min above max.
 */
package com.tridium.chart;

import java.util.ArrayList;

import javax.baja.chart.BAxis;
import javax.baja.chart.binding.BAxisBound;
import javax.baja.chart.binding.BAxisSpec;
import javax.baja.nre.util.SortUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Action;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BFrame;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListRenderer;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BAxisSpecFE extends BWbFieldEditor
{
    //region Constructor

    public BAxisSpecFE()
    {
        // type select
        typeSelect = new BListDropDown();
        // The null spec goes in first, so it leads the list. The renderer shows it as the lexicon
        // text for auto.
        BList ls = typeSelect.getList();
        ls.setRenderer(new TypeListRenderer());
        ls.addItem(BTypeSpec.NULL);

        // The registry returns every type that extends BAxis, abstract ones included.
        TypeInfo[] types = Sys.getRegistry().getTypes(BAxis.TYPE.getTypeInfo());

        ArrayList tspecs = new ArrayList(types.length);

        for (int i = 0; i < types.length; ++i) 
        {
            if (!types[i].isAbstract()) 
            {
                // Each concrete axis type is instantiated only to read its value type. No
                // duplicates are removed, so two axis types with the same value type give two list
                // entries.
                BAxis axis = (BAxis) types[i].getInstance();
                BTypeSpec spec = axis.getValueType().getTypeSpec();
                tspecs.add(spec);
            }
        }
        
        BTypeSpec[] sorted = 
            (BTypeSpec[]) tspecs.toArray(new BTypeSpec[tspecs.size()]);

        // order them
        SortUtil.sort(sorted);
        // Only the registry specs are sorted, and they are added after the null entry, so auto
        // always stays first.
        for(int i = 0; i < sorted.length; ++i) ls.addItem(sorted[i]);
        
        add("typeSelect", typeSelect);

        // min and max editors
        minLabel = new BLabel(lex.getText("min"));
        add("minLabel", minLabel);
        
        minEditor = new BAxisBoundFE();        
        add("minEditor", minEditor);

        maxLabel = new BLabel(lex.getText("max"));
        add("maxlabel", maxLabel);
        
        maxEditor = new BAxisBoundFE();        
        add("maxEditor", maxEditor);

        // wire together events
        add("typeModLink", new BLink(typeSelect, BListDropDown.valueModified, 
            setModified));
        
        // The same drop-down event that marks the editor modified also invokes updateType.
        add("typeUpdate", new BLink(typeSelect, BListDropDown.valueModified, 
            updateType));
            
        // Changes inside either bound editor mark this editor modified as well.
        add("minLink", new BLink(minEditor, 
            BWbFieldEditor.setModified, setModified));

        add("maxLink", new BLink(maxEditor, 
            BWbFieldEditor.setModified, setModified));
    } 
       
    
    //region WBFieldEditor
    
    public Type getType() { return TYPE; }
    
    public void doLoadValue(BObject val, Context cx)
    {
        // Only BAxisSpec values are accepted. Any other type fails this cast.
        BAxisSpec dnb = (BAxisSpec)val;
        
        BTypeSpec spec = dnb.getValueType();
        
        typeSelect.setSelectedItem(spec);
        // Each bound is loaded before setValueType runs, so setValueType may then reset it. For
        // example, a null value type forces the min back to auto even if the spec stored a fixed
        // min.
        minEditor.loadValue(dnb.getMin(), cx);
        minEditor.setValueType(spec);
        
        maxEditor.loadValue(dnb.getMax(), cx);
        maxEditor.setValueType(spec);
    }

    public BObject doSaveValue(BObject oldval, Context cx) throws Exception
    {
        // The old BAxisSpec is updated in place and returned, rather than a new spec being built.
        BAxisSpec dnb = (BAxisSpec)oldval;
        
        dnb.setValueType((BTypeSpec)typeSelect.getSelectedItem());
        // Each bound comes from its child editor's saveValue, so an auto selection there saves as
        // BAxisBound.makeAuto.
        dnb.setMin((BAxisBound)minEditor.saveValue(cx));
        dnb.setMax((BAxisBound)maxEditor.saveValue(cx));
        
        return dnb;
    }

    public void doSetReadonly(boolean b)
    {
        typeSelect.setEnabled(!b);
        minEditor.setReadonly(b);
        maxEditor.setReadonly(b);
    }
    //endregion

    //region Layout

    public void computePreferredSize()
    {
        double w = 0;
        double h = 0;
        
        typeSelect.computePreferredSize();
        
        minLabel.computePreferredSize();
        minEditor.computePreferredSize();
        
        maxLabel.computePreferredSize();
        maxEditor.computePreferredSize();
        
        w = typeSelect.getPreferredWidth() + LABEL_GAP + 
            Math.max(minLabel.getPreferredWidth(), maxLabel.getPreferredWidth())
            + EDITOR_GAP + 
            Math.max(minEditor.getPreferredWidth(), maxLabel.getPreferredWidth());
        
        // The height is the min row plus VGAP plus the max row, each row as tall as its taller
        // member. For example, rows of 20 and 22 give 46, which is then raised to the drop-down's
        // height if that is larger.
        h = Math.max(minLabel.getPreferredHeight(), minEditor.getPreferredHeight()) +
            VGAP + 
            Math.max(maxLabel.getPreferredHeight(), maxEditor.getPreferredHeight());

        h = Math.max(typeSelect.getPreferredHeight(), h);
        
        setPreferredSize(w, h);
    }


    public void doLayout(BWidget[] kids)
    {
        double w = getWidth();
        double h = getHeight();
        
        typeSelect.computePreferredSize();
        minLabel.computePreferredSize();
        minEditor.computePreferredSize();
        maxLabel.computePreferredSize();
        maxEditor.computePreferredSize();
        
        // mh and xh are the min and max row heights. Labels and editors are centred vertically
        // within these rows.
        double mh = Math.max(minLabel.getPreferredHeight(), minEditor.getPreferredHeight());
        double xh =  Math.max(maxLabel.getPreferredHeight(), maxEditor.getPreferredHeight());
        
        double curx = 0;
        double cury = 0;
        double curw = typeSelect.getPreferredWidth();

        // The drop-down is centred vertically in the editor's whole height, not within a row.
        typeSelect.setBounds(curx, ((h - typeSelect.getPreferredHeight()) / 2),
            curw,
            typeSelect.getPreferredHeight());
            
        curx += (curw + LABEL_GAP);
        
        // The label column is as wide as the wider label, so both editors start at the same x.
        curw = Math.max(minLabel.getPreferredWidth(), maxLabel.getPreferredWidth());
        cury = 0;
        minLabel.setBounds(curx, cury + (mh - minLabel.getPreferredHeight()) / 2, 
            minLabel.getPreferredWidth(), minLabel.getPreferredHeight());
            
        // The max row starts at VGAP + mh from the top.
        maxLabel.setBounds(curx, cury +  VGAP + mh + 
            (xh - maxLabel.getPreferredHeight()) / 2, 
            maxLabel.getPreferredWidth(), maxLabel.getPreferredHeight());
            
        // For example, a drop-down 100 wide with labels 30 and 25 wide puts the labels at x = 108
        // and the editors at 108 + 30 + 4 = 142.
        curx += (curw + EDITOR_GAP);
        
        cury = 0;
        
        minEditor.setBounds(curx, cury + (mh - minEditor.getPreferredHeight()) / 2, 
            minEditor.getPreferredWidth(), minEditor.getPreferredHeight());
            
        // Both editors keep their preferred widths. The widget's own width is not used to stretch
        // them.
        maxEditor.setBounds(curx, cury +  VGAP + mh + 
            (xh - maxEditor.getPreferredHeight()) / 2, 
            maxEditor.getPreferredWidth(), maxEditor.getPreferredHeight());
    }

    public void doUpdateType()
    {
        // Both bound editors get the same selected spec, which must be a BTypeSpec.
        minEditor.setValueType((BTypeSpec)typeSelect.getSelectedItem());
        maxEditor.setValueType((BTypeSpec)typeSelect.getSelectedItem());
        
        // Relayout is needed because the bound editors may have swapped or hidden their value
        // editors.
        relayout();
    }
    //endregion

    //region Attributes
    
    private BListDropDown typeSelect;
    
    // editors
    private BLabel minLabel;
    /**
     * minEditor edits the spec's min bound and is laid out in the upper row.
     */
    private BAxisBoundFE minEditor;

    // editors
    private BLabel maxLabel;
    /**
     * maxEditor edits the spec's max bound and is laid out in the lower row.
     */
    private BAxisBoundFE maxEditor;
    
    //endregion
    
    //region Action
    /*- AxisSpecFE actions -*/

    /**
     * Slot for the <code>updateType</code> action.
     * @see #updateType()
     */
    public static final Action updateType = newAction(4, null);
    
    /**
     * Invoke the <code>updateType</code> action.
     * @see #updateType
     */
    public void updateType() { invoke(updateType, null, null); }
    
    public static final Type TYPE = Sys.loadType(BAxisSpecFE.class);
    
    //endregion

    //region Statics

    /* sizes and gaps */
       
    private static final int LABEL_GAP = 8;
    /**
     * EDITOR_GAP separates the label column from the editor column.
     */
    private static final int EDITOR_GAP = 4;
    /**
     * VGAP separates the min row from the max row.
     */
    private static final int VGAP = 4;
        

    /**
     * The min and max label texts and the auto entry text come from the chart lexicon.
     */
    private static Lexicon lex = Lexicon.make("chart");

    /**
     * The renderer shows the null spec as the lexicon's "auto" text and leaves every other entry
     * to the default item text.
     */
    private class TypeListRenderer extends ListRenderer
    {
        public String getItemText(ListRenderer.Item itm)
        {
            if (((BTypeSpec)itm.value).isNull())
                return BAxisSpecFE.lex.getText("auto");
            else
                return super.getItemText(itm);
        }
    }
    
    
    /**
     * test
     */
    public static void main(String args[])
        throws Exception
    {
        // The sample spec has a numeric value type and auto bounds for both min and max.
        BAxisSpec spec = new BAxisSpec();
        spec.setValueType(BINumeric.TYPE.getTypeSpec());
        spec.setMin(BAxisBound.makeAuto());
        spec.setMax(BAxisBound.makeAuto());
        
        BAxisSpecFE dfe = new BAxisSpecFE();
        dfe.loadValue(spec);
        
        BEdgePane ep = new BEdgePane();
        ep.setTop(dfe);
        
        BFrame f = new BFrame();
        f.setContent(ep);
        
        f.setScreenBounds(200, 10, 400, 300);
      
        // Opening the frame shows the editor at the top of an edge pane.
        f.open();
    }
    
    //endregion
}
