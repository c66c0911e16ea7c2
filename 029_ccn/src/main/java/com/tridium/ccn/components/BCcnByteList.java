package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCcnByteList holds the bytes of a binary data block, each a BCcnByteEntry.
 */
public class BCcnByteList
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnByteList.class);
}
