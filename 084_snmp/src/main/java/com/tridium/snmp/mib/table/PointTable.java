package com.tridium.snmp.mib.table;

import java.util.Vector;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.util.IntHashMap;

/**
 * PointTable store objectId, object and id values
 */
public class PointTable extends SmiTable {
	
    private boolean started = false;
    private Vector store = null;
    TableEntry[] aEntries = null;
    protected IntHashMap hash = new IntHashMap(50);
    boolean hashMod = true;

    /**
     * Constructor.
     */
    public PointTable() {
    }

    /**
     * Start the table and register any objects that were stored before startup.
     */
    public void start() {
        // Entries registered before start are held in store and given indexes here in arrival
        // order.
        synchronized (this) {
            started = true;
            // Re-register any objects that came in before startup
            if ((store != null)) {
                for (int i = 0; i < store.size(); i++) {
                    registerIoObject((TableEntry)store.elementAt(i));
                }
            }
            store = null;
        }
    }

    /**
     * Register this object for index assignment.
     */
    public void registerIoObject(TableEntry obj)
    {
        // Only entries without an index are queued or auto-assigned; entries with a preset index
        // are hashed immediately, even before start.
        if (obj.getIndex() == 0) {
            synchronized (this) {
                if (!started) {
                    if (store == null) store = new Vector();
                    store.addElement(obj);
                    return;
                } else {
                    claimNextIndex(obj);
                }
            }
        }
        hashDevice(obj);
    }
    /**
     * Unregister this object from index assignment.
     */
    public void unregisterIoObject(TableEntry obj) {
        unhashDevice(obj);
    }


    /**
     * Claim the next available index, reassigning if necessary.
     */
    private synchronized void claimNextIndex(TableEntry obj)
    {
        int i = 1;
        // Removes the entry under its previous index first so that slot counts as free during the
        // search.
        unregisterIoObject(obj);

        while (hash.get(i) != null) {
            // Stops if the counter wraps to 0, leaving the entry's index unchanged.
            if (++i == 0) return;
        }
        obj.setIndex(i);
    }

    public synchronized TableEntry[] getArray() {
        // The array is reallocated only when the size changes and refilled only when the map
        // changed.
        if ((aEntries == null) || (hash.size() != aEntries.length)) {
            aEntries = new TableEntry[hash.size()];
        }
        if (hashMod) {
            hash.toArray(aEntries);
            hashMod = false;
        }

        return aEntries;
    }

    public synchronized int getNextIndex(int currentIndex) {
        int nextIndex = currentIndex + 1;
        while (hash.get(nextIndex) != null) {
            // Returns 0 when the search wraps around, meaning no free index is left.
            if (++nextIndex == 0) return 0;
        }
        return nextIndex;
    }

    /**
     * This routine is called any time the an object has its point index changed.
     */
    private synchronized void hashDevice(TableEntry obj)
    {
        int objId = obj.getIndex();
        TableEntry aObj = (TableEntry)hash.get(objId);
        if (aObj == null) {
            hash.put(objId, obj);
            hashMod = true;
            obj.setLastHash(objId);
        } else if (aObj.equals(obj)) return;
        else {
            String errMsg = "Duplicate index detected in SmiTable for "
                    + aObj.getPointName() + " & " + obj.getPointName()
                    + ".  Will use next available index for " + obj.getPointName();
            System.out.println(errMsg);
            // On a clash the incoming entry is reset to index 0 and re-registered so it takes the
            // next free index; the existing one keeps its slot.
            obj.setIndex(0);
            registerIoObject(obj);
        }
    }


    /**
     * Remove an object from the table under the index it was last hashed with.
     */
    private synchronized void unhashDevice(TableEntry obj) {
        // Removal uses the last hashed index, so it still works after the entry's index has been
        // changed.
        int oldId = obj.getLastHash();
        TableEntry aObj = (TableEntry)hash.get(oldId);
        // Only removes when the slot still holds this same object, so another entry at that index
        // is kept.
        if ((aObj != null) && aObj.equals(obj)) {
            hash.remove(oldId);
            hashMod = true;
            obj.setLastHash(-1);
        }
    }

    /**
     * Return the next TableEntry.  If index is 0, return the first entry.
     */
    public TableEntry getNextEntry(int index) {
        TableEntry[] aEntries = getArray();
        if (aEntries.length == 0) return null;
        // Index 0 means start of the walk and returns the first entry.
        if (index == 0) return aEntries[0];   // just return the first entry

        // loop through the entries require index to match, and send the next entry
        int i;
        for (i = 0; i < aEntries.length ; i++) {
            if (aEntries[i].getIndex() == index) break;
        }
        // An index not in the table also runs past the end and returns null, ending the walk.
        if (++i >= aEntries.length) return null;
        return aEntries[i];
    }

    public TableEntry getObject(int index) {
        return (TableEntry)hash.get(index);
    }
    
    public void spy(SpyWriter out) throws Exception
    {
        TableEntry[] aEntries = getArray();
        if(aEntries!=null && aEntries.length>0)
        {
            out.startTable(true);
            out.w("<tr>").th(aEntries.length + " Entries as of " + BAbsTime.now()).w("</tr>\n");
            for(int i =0; i<aEntries.length; i++)
            {
                out.tr(aEntries[i].toString());
            }
            out.endTable();
        }
    }
}
