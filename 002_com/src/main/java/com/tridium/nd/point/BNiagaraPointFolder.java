/*
 * Folder type for grouping remote proxy points; BNiagaraPointDeviceExt names it as its point
 * folder type.
 */
package com.tridium.nd.point;

import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraPointFolder represents a folder of Remote Points.
 *
 */
public class BNiagaraPointFolder
  extends BPointFolder
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Registered with Sys so the framework can resolve this class.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraPointFolder.class);

}
