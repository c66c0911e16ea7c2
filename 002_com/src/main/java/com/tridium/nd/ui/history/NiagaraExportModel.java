package com.tridium.nd.ui.history;

import com.tridium.nd.history.BNiagaraHistoryExport;
import com.tridium.nd.history.BNiagaraSystemHistoryExport;

import javax.baja.driver.history.BArchiveDescriptor;
import javax.baja.driver.ui.history.BHistoryExportManager;
import javax.baja.driver.ui.history.ExportModel;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * NiagaraExportModel
 *
 */
public class NiagaraExportModel
    extends ExportModel
{
    
    public NiagaraExportModel(BHistoryExportManager manager)
    {
        super (manager);
    }
	
    public MgrTypeInfo[] getNewTypes()
    { 
        return MgrTypeInfo.makeArray(BNiagaraHistoryExport.TYPE);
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
            // The id column is replaced in place and reassigned to idCol so later references use
            // the blank-safe column.
            if (cols[i] == idCol)
            {
                idCol = new NiagaraImportModel.NiagaraHistoryDescriptorProp(BArchiveDescriptor.historyId, 1);
                cols[i] = idCol;
                break;
            }
        }
        
        // add new columns   
        MgrColumn[] newCols = new MgrColumn[len+1];
        // One extra slot holds the system tag patterns column.
        System.arraycopy(cols, 0, newCols, 0, len);
        // system tag patterns column
        newCols[len] = new NiagaraImportModel.NiagaraHistoryDescriptorProp(BNiagaraSystemHistoryExport.systemTagPatterns, 1);          
        return newCols;
    }
    
}
