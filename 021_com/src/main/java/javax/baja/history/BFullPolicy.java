/*
 * A frozen enum with two ordinals, stop (0) and roll (1), that chooses what a full history does;
 * stop is the default. Both make methods find the shared instance by ordinal or tag through the
 * range of the stop constant.
 */
package javax.baja.history;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFullPolicy selects whether a full history stops or rolls.
 */
public final class BFullPolicy
  extends BFrozenEnum
{

////////////////////////////////////////////////////////////////
// Range
////////////////////////////////////////////////////////////////  
  
  public static final int STOP              = 0;
  public static final int ROLL              = 1;
  
  /**
   * The constructor is private, so these two instances are the only values of the type.
   */
  public static final BFullPolicy stop    = new BFullPolicy(STOP);
  public static final BFullPolicy roll    = new BFullPolicy(ROLL);
  
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFullPolicy.class);
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  private BFullPolicy(int ordinal) { super(ordinal); }
  
  /**
   * Declared after stop so that static initialization has already set stop; placed above it,
   * DEFAULT would be null.
   */
  public static final BFullPolicy DEFAULT = stop;

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////  
  
  public static final BFullPolicy make(int ordinal) { return (BFullPolicy)stop.getRange().get(ordinal, false); }
  /**
   * Looks up by tag in the same range as make(int), so it returns one of the two shared instances.
   */
  public static final BFullPolicy make(String tag)  { return (BFullPolicy)stop.getRange().get(tag); }
  
}
