package javax.baja.history;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStorageType is an enum which defines how
 * online history data is stored.
 *
 */
public final class BStorageType
  extends BFrozenEnum
{
  private BStorageType(int ord) { super(ord); }

////////////////////////////////////////////////////////////////
// Dynamic factory methods
////////////////////////////////////////////////////////////////  
  
  /** 
    * Get the type for this enum. 
    */
  public final Type getType()
  {
    return TYPE;
  }        

  /** 
    * Get instance from ordinal 
    */
  public static final BStorageType make(int ordinal)
  {
    // Passing false asks the range to give no fallback for an unknown ordinal; FILE (0) is the
    // only ordinal defined here.
    return (BStorageType)file.getRange().get(ordinal, false);
  }

  /** 
    * Get instance from tag 
    */
  public static final BStorageType make(String tag)
  {
    // Looks up by tag name; "file" is the only instance declared.
    return (BStorageType)file.getRange().get(tag);
  }
  

////////////////////////////////////////////////////////////////
// Statics
//////////////////////////////////////////////////////////////// 

  public static final int FILE = 0;

  /**
   * The instance must be created before TYPE is loaded, so the declaration order of these statics
   * matters.
   */
  public static final BStorageType file = new BStorageType(FILE);

  public static final Type TYPE = Sys.loadType(BStorageType.class);

  /**
   * DEFAULT is the same instance as file, so an identity comparison against either gives the same
   * result.
   */
  public static final BStorageType DEFAULT = file;
}
