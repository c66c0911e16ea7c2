/*
 * Table model for the history import manager. makeColumns swaps the default history id column for
 * NiagaraHistoryDescriptorProp and appends on-demand poll columns and a system tag patterns
 * column. The replaced idCol is the column that NiagaraImportLearn.toRow writes into.
 * NiagaraHistoryDescriptorProp guards every read, write and editor request: when a row's component
 * lacks the property or hides it, the column shows a blank string, skips saving and offers no
 * editor.
 */
package com.tridium.nd.ui.history;

import com.tridium.nd.history.BNiagaraHistoryImport;
import com.tridium.nd.history.BNiagaraSystemHistoryImport;

import javax.baja.driver.history.BArchiveDescriptor;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.ui.history.BHistoryImportManager;
import javax.baja.driver.ui.history.ImportModel;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * NiagaraImportModel
 *
 *
 */
public class NiagaraImportModel extends ImportModel
{                                                
    
    public NiagaraImportModel(BHistoryImportManager manager)
    {
        super (manager);
    }
	
    public MgrTypeInfo[] getNewTypes()
    { 
        return MgrTypeInfo.makeArray(BNiagaraHistoryImport.TYPE);
    }

    /**
     * Override to add some metadata
     * 
     */
    protected MgrColumn[] makeColumns()
    {
        MgrColumn[] cols = super.makeColumns();
        int len = cols.length;
        // substitute the original HistoryId prop for one that 
        // shows blank values when the property is missing or hidden
        for (int i = 0; i < len; i++)
        {
            // The shared idCol field is reassigned as well as the array slot, so code reading the
            // model's idCol gets the replacement column.
            if (cols[i] == idCol)
            {
                idCol = new NiagaraHistoryDescriptorProp(BArchiveDescriptor.historyId, 1);
                cols[i] = idCol;
                break;
            }
        }
        
        // add new columns   
        MgrColumn[] newCols = new MgrColumn[len+3];
        // The three appended columns follow the default ones in order: poll enabled, poll
        // frequency, then system tag patterns.
        System.arraycopy(cols, 0, newCols, 0, len);
        // on-demand poll columns
        newCols[len] = new MgrColumn.Prop(BHistoryImport.onDemandPollEnabled, 1);          
        newCols[len+1] = new MgrColumn.Prop(BHistoryImport.onDemandPollFrequency, 1);          
        // system tag patterns column
        newCols[len+2] = new NiagaraHistoryDescriptorProp(BNiagaraSystemHistoryImport.systemTagPatterns, 1);          
        return newCols;
    }

    static class NiagaraHistoryDescriptorProp extends MgrColumn.Prop
    {
        // make sure that when the history descriptor prop is null
        // or hidden, it gives off blank values
        
        public Object get(Object target)
        {
            try
            {
                // Values are read only when the property is present and not hidden. Otherwise, or
                // on any exception such as a target that is not a BComplex, an empty BString is
                // shown.
                if (((BComplex)target).get(myProp) != null && !Flags.isHidden((BComplex)target, myProp))
                    return super.get(target);
            }
            catch (Exception e){}
            return BString.DEFAULT;
        }
        
        public BValue load(MgrEditRow row)
        {
            BComponent target = row.getTarget();
            try
            {
                // Same guard as get, applied to the row's target component when an edit row is
                // loaded.
                if (((BComplex)target).get(myProp) != null && !Flags.isHidden((BComplex)target, myProp))
                    return super.load(row);
            }
            catch (Exception e) {}
            return BString.DEFAULT;
        }
        
        public void save(MgrEditRow row, BValue newValue, Context cx)
        {
            BComponent target = row.getTarget();
            try
            {
                // When the property is missing or hidden the new value is dropped silently, and
                // exceptions are swallowed as well.
                if (((BComplex)target).get(myProp) != null && !Flags.isHidden((BComplex)target, myProp))
                    super.save(row, newValue, cx);
            }
            catch (Exception e) {}
        }

        public BWbEditor toEditor(MgrEditRow[] rows, int index,  BWbEditor defEd)
        {
            try
            {
                // With a multi-row selection, a single row whose property is present but hidden is
                // enough to offer no editor for any of the rows.
                for (int i = 0; i < rows.length; i++)
                {
                    BComponent target = rows[i].getTarget();
                    if (((BComplex)target).get(myProp) != null && Flags.isHidden((BComplex)target, myProp))
                        return null;
                }
                
                return super.toEditor(rows, index, defEd);
            }
            catch (Exception e) {  return null; }
        }

        private final void init() { myProp = null; }

        /**
         * The super constructor runs first, then init, then myProp is assigned, so myProp always
         * holds the constructor's property afterwards.
         */
        public NiagaraHistoryDescriptorProp(String name, Property prop, int style) { super(name, prop, style); init(); myProp = prop; }
        public NiagaraHistoryDescriptorProp(Property prop, int style) { super(prop, style); init(); myProp = prop; }
        public NiagaraHistoryDescriptorProp(Property prop) { super(prop); init(); myProp = prop; }

        Property myProp;
    }
}
