/*
 * Keeps a list of manager addresses as string properties on a component and rebuilds, appends to
 * or clears that list. The addIpAddress and clear actions run doAddIpAddress and doClear, which
 * reuse addEntry and clearEntries and then push an update to the component space when the list is
 * mounted in one. Each new entry gets a unique slot name built from a lexicon text, with a numeric
 * suffix added when that name is taken. getAddressList reads back every string property in slot
 * order.
 */
package com.tridium.snmp.datatypes;

import javax.baja.naming.SlotPath;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNetworkManagerList extends BComponent
{
   public void addIpAddress(BString s) { invoke(addIpAddress, s, null); }
   /**
    * Takes the address text to append as a new entry, with an empty string as its default
    * argument.
    */
   public static final Action addIpAddress = newAction(0, BString.make(""),null);

   public void clear() { invoke(clear, null, null); }
   public static final Action clear = newAction(128,null);

   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BNetworkManagerList.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

   public BNetworkManagerList()
   {
   }

   public BNetworkManagerList( BString[] entries )
   {
      this.setAddressList(entries);
   }
   
   /**
    * Synchronized so a single pass over the properties produces the snapshot; non-string
    * properties are skipped by the cursor filter.
    */
   public synchronized String[] getAddressList()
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

   /**
    * Every entry starts from the same lexicon text, so makeValidName is what keeps the slot names
    * distinct.
    */
   public void addEntry( BString entry )
   {
      String name = getLexicon().getText("manager.strings.source");

      name = makeValidName(name);

      if( ! SlotPath.isValidName(name) )
      {
         name = SlotPath.escape(name);
      }

      this.add( name, entry );
   }

   /**
    * Escapes the name if it is not a valid slot name, then appends
    * "_" and an incrementing counter until no slot of that name exists.
    */
   private String makeValidName( String name )
   {
      if ( !SlotPath.isValidName(name) ) name = SlotPath.escape(name);

      boolean firstTry = true;
      int counter = 2;

      // Example: if "x" is taken, try "x_2"; if that is taken too, cut at the last '_' back to "x"
      // and try "x_3", and so on until the name is free.
      while ( this.getSlot(name) != null )
      {
         if ( firstTry )
         {
            name = name + "_" + counter;
            firstTry = false;
         }
         else
         {
            String prefix = name.substring(0, name.lastIndexOf('_') );
            
            name = prefix + "_" + (counter);
         }

         counter++;
      }

      return name;
   }

   public void clearEntries()
   {
      this.removeAll(null);
   }

   /**
    * A null array leaves the list empty; an update is sent both after the clear and after the
    * adds.
    */
   public void setAddressList( BString[] entries )
   {
      clearEntries();

      BComponentSpace space =  getComponentSpace();
      if( space != null ) space.update(this, 0);

      if(entries != null)
         for(int idx = 0; idx < entries.length; idx++)
            addEntry( entries[idx] );

      if( space != null ) space.update(this, 0);
   }

   /**
    * Runs when the clear action is invoked.
    */
   public void doClear()
   {
      clearEntries();
      BComponentSpace space = getComponentSpace();
      if( space != null ) space.update(this, 0);
   }

   /**
    * Runs when the addIpAddress action is invoked; the new entry gets a unique name from addEntry.
    */
   public void doAddIpAddress(BString s)
   {
      addEntry(s);
      BComponentSpace space = getComponentSpace();
      if( space != null ) space.update(this, 0);

   }
}
