/*
 * A plain folder with its own loaded type that adds no slots or behaviour to the standard folder
 * it extends.
 */
package com.tridium.obix.driver.export;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public class BObixExportFolder extends BFolder 
{
/////////////////////////////////////////////////////////////////
// BObject
/////////////////////////////////////////////////////////////////

  public Type getType()      { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixExportFolder.class);
}
