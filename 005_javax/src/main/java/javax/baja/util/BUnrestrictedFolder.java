package javax.baja.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUnrestrictedFolder is a sub-class of BFolder.
 *
 */
public class BUnrestrictedFolder
  extends BFolder
{

//////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////
  
  /**
   * Class Type for BUnrestrictedFolder.
   */
  public static final Type TYPE = Sys.loadType(BUnrestrictedFolder.class);
  
  /**
   * Get the runtime
   * Type for BUnrestrictedFolder.
   */
  public Type getType() { return TYPE; }

}
