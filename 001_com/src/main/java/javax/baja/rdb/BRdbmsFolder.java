/*
 * Folder component type that BRdbmsNetwork names as its device folder type; it adds nothing beyond
 * registering its Baja type.
 */
package javax.baja.rdb;

import javax.baja.driver.BDeviceFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRdbmsFolder
    extends BDeviceFolder
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsFolder.class);

  
}
