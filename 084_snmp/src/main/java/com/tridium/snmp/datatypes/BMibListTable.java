/*
 * Stores MIB list entries as property slots of a Baja component and exposes them as arrays.
 * addEntry derives a slot name from each entry's name, escaping invalid characters and appending
 * _2, _3 and so on until the name is free, with a framework-chosen name as a last resort.
 * getPointList returns the stored entries themselves, getPointListCopy returns new copies, and
 * setPointList or the clear action replaces or empties the whole set.
 */
package com.tridium.snmp.datatypes;

import javax.baja.naming.SlotPath;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMibListTable extends BComponent{
    public BMibListTable()  
    {
        //Empty constructor
    }
    
    /**
     * Fills the table through setPointList, so a null array yields an empty table.
     */
    public BMibListTable(BMibListEntry[] entries)  
    {
        this.setPointList(entries);
    }

////////////////////////////////////////////////////////////
//Actions
////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//--------------------------------------------------------------------------
// Action "clear"
//--------------------------------------------------------------------------

  /*+ <slot> @null */
  public static final Action clear = newAction(128,null);

  public void clear() { invoke(clear,null,null); }

//--------------------------------------------------------------------------
// Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMibListTable.class);

//--------------------------------------------------------------------------
/*- ------------ END BAJA AUTO GENERATED CODE ------------ -*/
  
    public synchronized BMibListEntry[] getPointList()
    {
        // getSlotCount counts every slot, including the clear action and any non-entry properties,
        // so it is only an upper bound. The loop fills in as many entries as it finds, and the
        // array is trimmed to count afterwards.
        BMibListEntry[] returnArr = new BMibListEntry[getSlotCount()];
        int count = 0;
        for(SlotCursor sc = getProperties(); sc.next(BMibListEntry.class); count++){
            returnArr[count] = (BMibListEntry)sc.get();
        }
        BMibListEntry[] trimmedArr = new BMibListEntry[count];
        System.arraycopy(returnArr, 0, trimmedArr, 0, count);
        return trimmedArr;
    }
    
    //copy property list
    public synchronized BMibListEntry[] getPointListCopy()
    {
        BMibListEntry[] returnArr = new BMibListEntry[getSlotCount()];
        int count = 0;
        for(SlotCursor sc = getProperties(); sc.next(BMibListEntry.class); count++){
            // Each entry is duplicated with newCopy, so changes made to the returned entries do
            // not reach the ones held in the table.
            returnArr[count] = (BMibListEntry)((BComponent)sc.get()).newCopy();
        }
        BMibListEntry[] trimmedArr = new BMibListEntry[count];
        System.arraycopy(returnArr, 0, trimmedArr, 0, count);
        return trimmedArr;
    }
    
    public void addEntry(BMibListEntry entry)
    {   
        String name = makeValidName(entry.getEntryName());
        try
        {
            add(name, entry);
        }
        catch(DuplicateSlotException ex)
        {
            // If adding under the chosen name still throws DuplicateSlotException, passing a null
            // name lets the framework pick one.
            add(null, entry);
        }
    }

    private String makeValidName(String name)
    {
        if(!SlotPath.isValidName(name))
        {
            name = SlotPath.escape(name);
        }
        int extension = 2;
        boolean firstTime = true;
        // For example, with sysDescr taken, the first pass tries sysDescr_2. If that is also
        // taken, the text from the last '_' is cut off and sysDescr_3 is tried, and so on; a name
        // that already contained '_' keeps that part, because only the appended suffix is cut.
        while(getSlot(name)!=null)
        {
            if(firstTime)
            {
                name = name + "_" +extension;
                firstTime = false;
            }
            else
            {
                name = name.substring(0,name.lastIndexOf('_'));
                name = name + "_" +extension;
            }
            extension++;
        }
        return name;
    }

    public void clearEntries()
    {
        removeAll(null);
    }
    /**
     * Clears first, so the array replaces the current entries rather than adding to them.
     */
    public void setPointList(BMibListEntry[] entryArray)
    {
        this.clearEntries();
        if(entryArray != null)
        {
            for(int i=0; i< entryArray.length; i++)
            {
                addEntry(entryArray[i]);
            }
        }
    }
    
    /**
     * Handler for the clear action declared above; invoking clear() reaches this method and
     * empties the table.
     */
    public void doClear()
    {
        clearEntries();
    }
}
