/*
 * Point folder type that BNrioIOPoints returns from getPointFolderType, registered with the Baja
 * type system through its static TYPE.
 */
package com.tridium.nrio.points;

import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNrioIOPointFolder
  extends BPointFolder
{
  /**
   * Loaded once when the class initializes, so getType returns this same Type for every folder
   * instance.
   */
  public static final Type TYPE = Sys.loadType(BNrioIOPointFolder.class);
//--------------------------------------------------------------------------
// Type
//--------------------------------------------------------------------------
  public Type getType() { return TYPE; }
}
