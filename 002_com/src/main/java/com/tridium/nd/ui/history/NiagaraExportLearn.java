/*
 * Discovery and matching for the history export manager. getDiscovery takes the default discovery
 * results and removes entries belonging to the remote Niagara station being exported to. It also
 * records the name of the enclosing local station. isExisting and toRow use that name to shorten
 * history ids, so they depend on getDiscovery having run first. Export rows reuse
 * NiagaraImportLearn's station lookup and system-tag column.
 */
package com.tridium.nd.ui.history;

import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.history.BNiagaraSystemHistoryExport;

import java.util.ArrayList;

import javax.baja.driver.history.BHistoryExport;
import javax.baja.driver.ui.history.ArchiveModel;
import javax.baja.driver.ui.history.BHistoryExportManager;
import javax.baja.driver.ui.history.ExportLearn;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.util.Lexicon;
import javax.baja.util.PatternFilter;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;

public class NiagaraExportLearn extends ExportLearn
{                                       
    public NiagaraExportLearn(BHistoryExportManager manager) { super(manager); }
    
    @Override
	public Object[] getDiscovery(BComponent owner)
    {
        Object[] results = super.getDiscovery(owner);
        ArrayList<Object> items = null;
        
        // The remote station's component name is the device name to hide. Histories under it
        // already belong to that station, so exporting them back makes no sense.
        String name = NiagaraImportLearn.getStation(owner).getName();
        
        // Reset on every discovery, then set by walking up from the Niagara station to the first
        // BStation ancestor. It stays null when there is no such ancestor.
        parentStationName = null;
        BNiagaraStation st = NiagaraImportLearn.getStation(owner);
        if (st != null) 
        { 
            BComplex com = st.getParent(); 
            while (com != null)
            {
                if (com instanceof BStation)  
                {
                    parentStationName = ((BStation)com).getStationName();
                    break;
                }
                com = com.getParent(); 
            }
        }
        
        // see if log name is already in use; if so, filter it out
        boolean foundMatching = false;
        // The first pass only checks whether anything matches. When nothing does, the original
        // array is returned without copying.
        for (int i = 0; i < results.length; i++)
        {
            if (results[i] instanceof BHistoryDevice)
            {
                BHistoryDevice logName = (BHistoryDevice)results[i];
                if (logName.getDeviceName().equals(name))
                {   
                    foundMatching = true;
                    break;
                }
            }
            else if (results[i] instanceof BIHistory)
            {
            	BIHistory history = (BIHistory) results[i];
                if (history.getId().getDeviceName().equals(name))
                {
                    foundMatching = true;
                    break;
                }
            }
        }
        if (!foundMatching) 
            return results;
        else
        {
            // Filtering keeps only BHistoryDevice and BIHistory entries whose device name differs
            // from the remote station. Entries of any other type are also left out of the filtered
            // array.
            items = new ArrayList<Object>(results.length);
            for (int i = 0; i < results.length; i++)
            {
                if (results[i] instanceof BHistoryDevice)
                {
                    BHistoryDevice logName = (BHistoryDevice)results[i];
                    if (!logName.getDeviceName().equals(name))
                        items.add(results[i]);
                }
                else if (results[i] instanceof BIHistory)
                {
            		BIHistory history = (BIHistory) results[i];
                    if (!history.getId().getDeviceName().equals(name))
                        items.add(results[i]);
                }
            }
            return items.toArray();
        }
    }
    
    @Override
	public boolean isExisting(Object newRow, BComponent possExists)
    {
        // Only discovered histories can match, and only against export components.
        if (!(newRow instanceof BIHistory)) return false;
        if (!(possExists instanceof BHistoryExport)) return false;

        BIHistory fromNew = (BIHistory)newRow;
        
        // A system export matches by tags rather than by id. It claims every history whose config
        // is accepted by its parsed system tag patterns. A missing config, empty patterns, or
        // patterns that parse to nothing give no match.
        if (possExists instanceof BNiagaraSystemHistoryExport)
        {
            BNiagaraSystemHistoryExport export = (BNiagaraSystemHistoryExport)possExists;
    
            BHistoryConfig newConfig = fromNew.getConfig();
            if (newConfig == null) return false;
    
            String tags = export.getSystemTagPatterns();
            if (tags == null || tags.length() < 1) return false;
            PatternFilter[] filters = PatternFilter.parseList(tags);
            if (filters.length > 0)
                if (BLocalHistoryDatabase.acceptSystemTags(newConfig, filters)) return true;    
        }
        else
        {
            BHistoryExport fromSaved = (BHistoryExport)possExists;
            BHistoryId newId = fromNew.getId();
    
            BHistoryId existingId = fromSaved.getHistoryId();
            // Saved ids may be stored in full or in shorthand relative to the local station. For
            // example, an export saved with the shorthand form of a local history matches the
            // discovered full id once it is shortened with parentStationName.
            if (newId.equals(existingId) || 
                existingId.equals(newId.toShorthand(parentStationName)))
                return true;
        }
        
        return false; 
    }
    
    /**
     * Appends the system tags column after the default learn columns. A null default array yields
     * just that one column.
     */
    protected MgrColumn[] makeColumns()
    {
        MgrColumn[] cols = super.makeColumns();
        
        int colCount = 0;
        if (cols != null) colCount = cols.length;
        MgrColumn[] newCols = new MgrColumn[colCount + 1];
        
        for (int i = 0; i < colCount; ++i)
            {
            newCols[i] = cols[i];
        }
        newCols[colCount] = new NiagaraImportLearn.SystemTagColumn();
        
        return newCols;
    }

    /**
     * Builds the default component name from the shorthand id. A "^" prefix marks a history of
     * this station; it becomes the localized local label plus "_" and the rest. In every other
     * case the first character is dropped, so "/siteB/zoneTemp" becomes "siteB_zoneTemp" once
     * slashes are replaced. The shorthand id itself is written into the model's id column.
     */
    public void toRow(Object newRow, MgrEditRow row) throws Exception
    {
        BIHistory history = (BIHistory)newRow;
        BHistoryId shortId = history.getId().toShorthand(parentStationName);
        
        String idText = shortId.toString();
        String name;
        if (idText.startsWith("^"))
            name = lexLocal + '_' + idText.substring(1);
        else
            name = idText.substring(1);  
        name = name.replace('/', '_');
        row.setDefaultName(name);
        row.setCell(((ArchiveModel)getManager().getModel()).idCol, shortId);
    }
    
    /**
     * Set only by getDiscovery. It is the base for shorthand ids in isExisting and toRow.
     */
    String parentStationName;
    
    static Lexicon lex = Lexicon.make( BNiagaraHistoryExportManager.class);
    /**
     * Label prefixed to default names of local histories in toRow.
     */
    static String lexLocal = lex.getText("historyExportManager.local");
}
