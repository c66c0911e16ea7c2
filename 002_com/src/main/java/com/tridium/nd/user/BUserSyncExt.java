/*
 * Component holding one read-only ord property, sourceStation, whose default is BOrd.NULL. The
 * getter and setter go through the Baja property slot, and TYPE registers the class with Sys.
 */
package com.tridium.nd.user;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUserSyncExt holds the ord of the source station used for user
 * synchronization.
 *
 */
public class BUserSyncExt
  extends BComponent
{                       

////////////////////////////////////////////////////////////////
// BUserSyncExt
////////////////////////////////////////////////////////////////

  public BOrd getSourceStation() { return (BOrd)get(sourceStation); }
  public void setSourceStation(BOrd v) { set(sourceStation, v, null); }
  /**
   * The READONLY flag is stored in the slot's flags, while setSourceStation still writes the value
   * through set().
   */
  public static final Property sourceStation = newProperty(Flags.READONLY, BOrd.NULL, null);

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BUserSyncExt.class);

  public Type getType() { return TYPE; }

}
