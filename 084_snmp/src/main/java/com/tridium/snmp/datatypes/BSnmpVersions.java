/*
 * Defines a frozen enum of SNMP versions with ordinals 1 and 2, and v1 as the default. Both make
 * methods look the value up in the enum's range.
 */
package com.tridium.snmp.datatypes;

import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSnmpVersions extends BFrozenEnum
{
   /**
    * The ordinals start at 1, not 0, so make(0) does not return v1.
    */
   public static final int V_1 = 1;
   public static final int V_2 = 2;


   public static final BSnmpVersions v1 = new BSnmpVersions(V_1);
   public static final BSnmpVersions v2 = new BSnmpVersions(V_2);


   /**
    * Looks the value up by ordinal, for example make(2) returns v2.
    */
   public static BSnmpVersions make(int ordinal)
   {
      BEnumRange r = v1.getRange();
      return (BSnmpVersions)r.get(ordinal,false);
   }

   /**
    * Looks the value up by its tag name.
    */
   public static BSnmpVersions make(String tag)
   {
      BEnumRange r = v1.getRange();
      return (BSnmpVersions)r.get(tag);
   }

   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BSnmpVersions.class);
   public static final BSnmpVersions DEFAULT=v1;

   /**
    * Private constructor.
    */
   private BSnmpVersions(int ordinal)
   {
      super(ordinal);
   }

}
