/*
 * Stores a list of strings as unnamed string properties on a component. setArray replaces the
 * whole list, and getArray reads it back in slot order. toString joins the entries with commas.
 */
package com.tridium.snmp.datatypes;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStringArray extends BComponent
{

   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BStringArray.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

   public BStringArray()
   {
   }

   public BStringArray( String[] entries )
   {
      this.setArray(entries);
   }
   
   /**
    * Synchronized so a single pass over the properties produces the snapshot; non-string
    * properties are skipped by the cursor filter.
    */
   public synchronized String[] getArray()
   {
      String[] entries = new String[this.getSlotCount()];

      int count = 0;

      for(SlotCursor c = getProperties(); c.next(BString.class);)
      {
         BString o = (BString)c.get();
         entries[count++] = o.getString();
      }

      // The slot count is only an upper bound; trim the array to the
      // number of string properties actually found.
      String[] result = new String[count];
      System.arraycopy(entries, 0, result, 0, count);

      return result;
   }

   public void addEntry( BString entry )
   {
	  // Passes no name, so the component chooses the slot name.
	  this.add( null, entry );
   }

   public void clearEntries()
   {
      this.removeAll(null);
   }

   /**
    * A null array leaves the list cleared and empty.
    */
   public void setArray( String[] entries )
   {
      clearEntries();
      if (entries == null) return;
      for(int idx = 0; idx < entries.length; idx++)
          addEntry( BString.make(entries[idx]) );
   }
   
   /**
    * Example: entries "a" and "b" give "a,b"; an empty list gives an empty string, with no
    * trailing comma.
    */
   public String toString(Context cx)
   {
	  String[] arr = getArray();
	  StringBuffer sb = new StringBuffer();
	  for (int i=0; i<arr.length; ++i)
	  {
		  sb.append(arr[i]);
		  if (i<arr.length-1)
		  {
			  sb.append(",");
		  }
	  }
	  return sb.toString();
   }
}
