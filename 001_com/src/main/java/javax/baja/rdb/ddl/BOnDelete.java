package javax.baja.rdb.ddl;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is an enum, referenced by Constraint.
 *
 */
public final class BOnDelete extends BFrozenEnum
{                
  private BOnDelete(int ordinal) { super(ordinal); }

  ///////////////////////////////////////////////////////////////////////////
  // Factory Methods
  ///////////////////////////////////////////////////////////////////////////
        
  /**
   * Get the BOnDelete constant with the specified ordinal.
   */
  public static BOnDelete make(int ordinal)
  {
    // Lookup goes through the shared range of the constants; the false argument is passed through
    // unchanged to the range lookup.
    return (BOnDelete)noAction.getRange().get(ordinal, false);
  }
  
  /**
   * Get the BOnDelete constant with the specified tag.
   */
  public static BOnDelete make(String ordinal)
  {
    return (BOnDelete)noAction.getRange().get(ordinal);
  }
        
  ///////////////////////////////////////////////////////////////////////////
  // Enum Ranges
  ///////////////////////////////////////////////////////////////////////////
   
  public static final int NO_ACTION = 0;
  /**
   * Ordinals are handed to the dialect's getOnDelete by Constraint, so their values must stay in
   * step with what the dialect expects.
   */
  public static final int CASCADE = 1;

  /**
   * These constants must be declared after the int ordinals they use and before TYPE is loaded.
   */
  public static final BOnDelete noAction = new BOnDelete(NO_ACTION);
  public static final BOnDelete cascade = new BOnDelete(CASCADE);

  ///////////////////////////////////////////////////////////////////////////
  // Type 
  ///////////////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnDelete.class);

}
