/*
 * Discovery and matching for the history import manager. load records the remote station name and
 * wraps the view's Fox session in a FoxSessionSupport. getDiscovery then asks the import manager
 * for a connection through that support, resolves the remote history space and lists its devices
 * sorted by name. Devices belonging to the workbench's own station are removed from that list.
 * isExisting, toRow and toTypes turn discovered histories into BNiagaraHistoryImport rows, with
 * ids shortened relative to the remote station.
 */
package com.tridium.nd.ui.history;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.history.BNiagaraHistoryImport;
import com.tridium.nd.history.BNiagaraSystemHistoryImport;
import com.tridium.nd.ui.FoxSessionSupport;

import java.util.ArrayList;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.ui.history.ArchiveModel;
import javax.baja.driver.ui.history.BHistoryImportManager;
import javax.baja.driver.ui.history.HistoryLearn;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.util.Lexicon;
import javax.baja.util.PatternFilter;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class NiagaraImportLearn extends HistoryLearn
{
    /**
     * Constructor.
     *
     * @param manager
     */
    public NiagaraImportLearn(BHistoryImportManager manager) { super(manager); }

    /**
     * Listen to a source view once loaded.
     *
     * @param    content   content component of the source view
     */
    @Override
	public void load(BComponent content)
    {
        // let default do its thing
        super.load(content);
        
        // remember the name of the enclosing station
        deviceName = getStation(content).getName();
        
        // When the view is not reached over Fox, the support is built with a null session; the
        // manager still uses it to open its own connection.
        BISession isess = content.getSession();
        if ( isess instanceof BFoxSession )
        {
            sessionSupport = new FoxSessionSupport(getManager(), (BFoxSession)isess);
        }
        else
        {
            sessionSupport = new FoxSessionSupport(getManager(), null);
        }
    }
    
    /**
     * Created in load and handed to the manager on each discovery, so load must run before
     * getDiscovery.
     */
    FoxSessionSupport sessionSupport;
    
    /**
     * Component name of the remote Niagara station, used as the shorthand base in isExisting and
     * toRow.
     */
    String deviceName;
    
    /**
     * Get discovery for the specified source.  Returns null if
     * no session to the station could be opened.
     *
     * @param content source component being learned from
     */
    @Override
	public Object[] getDiscovery(BComponent content)
    {
        BNiagaraStation station = getStation(content);

        // The connection is owned by the manager, not by this learn, so it survives across
        // discoveries until the manager tears it down.
        BFoxSession session = ((BNiagaraHistoryImportManager)getManager()).openFoxSession(sessionSupport, station);
        if (session == null) return null;
        
        // get log space session object
        BHistorySpace space = null;
        BOrd spaceOrd = BOrd.make("history:");
        // An unresolved "history:" ord leaves space null, and discovery then reports an empty
        // array rather than null.
        try { space = (BHistorySpace)spaceOrd.resolve(session).get(); } catch(UnresolvedException e){}
        if( space == null )return new Object[0];
        
        // ask space for the history devices
        BHistoryDevice[] names = space.listDevices();
        if (names != null)
        {
            // sort them by name
            String[] temp = new String[names.length];
            // Builds a parallel array of device names as sort keys so that SortUtil reorders the
            // devices alphabetically by name.
            for(int i=0; i<temp.length; i++) temp[i] = names[i].getDeviceName();
            SortUtil.sort(temp, names);
        }
        BHistoryDevice[] results = names;
        
        BISession contentSession = content.getSession();
        // The station the workbench is connected to, or null when the view is not over Fox. With
        // null, no device name equals it and nothing is filtered.
        String name = (contentSession instanceof BFoxSession) ? ((BFoxSession)contentSession).getStationName() : null;
        boolean foundMatching = false;
        // The same two-pass filter as export discovery. The first pass detects a match so that the
        // unfiltered array can be returned as is.
        for (int i = 0; i < results.length; i++)
        {
            if (results[i] instanceof BHistoryDevice)
            {
                BHistoryDevice logName = results[i];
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
        if (!foundMatching)  {
            return results;
        }
        else
        {
            // Keeps only devices and histories whose device name differs from the connected
            // station.
            ArrayList<Object> items = new ArrayList<Object>(results.length);
            for (int i = 0; i < results.length; i++) {
                if (results[i] instanceof BHistoryDevice) {
                    BHistoryDevice logName = results[i];
                    if (!logName.getDeviceName().equals(name)) {
                        items.add(results[i]);
                    }
                }
                else if (results[i] instanceof BIHistory) {
            		BIHistory history = (BIHistory) results[i];
                    if (!history.getId().getDeviceName().equals(name)) {
                        items.add(results[i]);
                    }
                }
            }
            return items.toArray();
        }
    }
    
    /**
     * A discovered history always becomes a BNiagaraHistoryImport; other discovery objects fall
     * back to the default types.
     */
    public MgrTypeInfo[] toTypes(Object o)
    {
        if (o instanceof BIHistory)
            return new MgrTypeInfo[]{ MgrTypeInfo.make(BNiagaraHistoryImport.TYPE) };
        else 
            return super.toTypes(o);
    }
    
    @Override
	public boolean isExisting(Object po, BComponent component)
    {
        if (!(po instanceof BIHistory)) return false;
        if (!(component instanceof BHistoryImport)) return false;

        BIHistory db = (BIHistory)po;
        
        // A system import claims every history whose config passes its parsed system tag patterns.
        // A null config, empty patterns, or no parsed filters give no match.
        if (component instanceof BNiagaraSystemHistoryImport)
        {
            BNiagaraSystemHistoryImport system = (BNiagaraSystemHistoryImport)component;

            BHistoryConfig newConfig = db.getConfig();
            if (newConfig == null) return false;
    
            String tags = system.getSystemTagPatterns();
            if (tags == null || tags.length() < 1) return false;
            PatternFilter[] filters = PatternFilter.parseList(tags);
            if (filters.length > 0)
                if (BLocalHistoryDatabase.acceptSystemTags(newConfig, filters)) return true;           
        }
        else
        {
            BHistoryImport hist = (BHistoryImport)component;
            BHistoryId id1 = db.getId();
            BHistoryId id2 = hist.getHistoryId();
            // Matches either the full id or the id shortened against the remote station name,
            // since both forms may be saved.
            if (id1.equals(id2) || id2.equals(id1.toShorthand(deviceName))) return true;
        }
        return false;
    }
    
    /**
     * Override to add some metadata
     * 
     */
    protected MgrColumn[] makeColumns()
    {
        // A null default array yields a table with only the system tags column.
        MgrColumn[] cols = super.makeColumns();
        
        int colCount = 0;
        if (cols != null) colCount = cols.length;
        MgrColumn[] newCols = new MgrColumn[colCount + 1];
        
        for (int i = 0; i < colCount; ++i)
            {
            newCols[i] = cols[i];
        }
        newCols[colCount] = new SystemTagColumn();
        
        return newCols;
    }

    /**
     * Map a protocol object to MgrEditRow.
     * @param newRow the protocol discovery 
     * @param row the position to map the discovered row to.  You need to at least set
     *            the {@link MgrEditRow#setDefaultName defaultName} and the idCol of the
     *            {@link javax.baja.workbench.mgr.MgrModel model}.
     */    
    public void toRow(Object newRow, MgrEditRow row) throws Exception
    {
        BIHistory history = (BIHistory)newRow;
        // A shorthand id starting with "^" is a history of the remote station itself. It becomes
        // the localized remote label plus "_" and the remainder. Otherwise the first character is
        // dropped, so "/siteB/zoneTemp" becomes "siteB_zoneTemp" after slashes are replaced. The
        // shorthand id is also written into the model's id column, which NiagaraImportModel
        // replaces.
        BHistoryId shortId = history.getId().toShorthand(deviceName);
        
        String idText = shortId.toString();
        String name;
        if (idText.startsWith("^"))
            name = lexRemote + '_' + idText.substring(1);
        else
            name = idText.substring(1);  
        name = name.replace('/', '_');
        row.setDefaultName(name);
        row.setCell(((ArchiveModel)getManager().getModel()).idCol, shortId);
    }

    /**
     * Read-only discovery column shared with the export learn. It shows a history's system tags.
     */
    static class SystemTagColumn extends MgrColumn
    {
        SystemTagColumn()
        {
            this(histLex.getText("historyExtManager.systemTags"));
        }
        
        SystemTagColumn(String name) { super(name, 1); }
    
        /**
         * Get the cell value.
         */
        public Object get(Object target)
        {
            // Anything that is not a history, or a history without a config, shows an empty
            // string.
            if (target instanceof BIHistory)
            {
                BIHistory hist = (BIHistory)target;
                BHistoryConfig config = hist.getConfig();
                if (config != null) return config.getSystemTags();
            }
            return "";
        }
    }
    
    /**
     * Walks up the parent chain from comp itself and returns the nearest Niagara station, or null
     * when there is none.
     */
    static BNiagaraStation getStation(BComponent comp)
    {
        BComplex parent = comp;
        while (parent != null)
        {
            if (parent instanceof BNiagaraStation)
                return (BNiagaraStation)parent;
            parent = parent.getParent();
        }
        return null;
    }

    static Lexicon lex = Lexicon.make(BNiagaraHistoryImportManager.class);
    /**
     * Label prefixed to default names of the remote station's own histories.
     */
    static String lexRemote = lex.getText("historyImportManager.remote");
}
