/*
 * Defines the acknowledgement state of an alarm as a frozen enum with three ordinals, each backed
 * by one shared instance, and factories that return those shared instances by ordinal or by tag
 * through the enum's range; acked serves as the default value.
 */
package javax.baja.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAckState is the acknowledgement state of an alarm:
 * acked, unacked or ackPending.
 *
 */
public final class BAckState
  extends BFrozenEnum
{

  /**
   * These ordinals are fixed, so code may compare against ACKED, UNACKED and ACK_PENDING or pass
   * them to make(int).
   */
  public static final int ACKED        = 0;
  public static final int UNACKED      = 1;
  public static final int ACK_PENDING  = 2;

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  public static final BAckState acked       = new BAckState(ACKED);
  public static final BAckState unacked     = new BAckState(UNACKED);
  public static final BAckState ackPending  = new BAckState(ACK_PENDING);
  
////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static final BAckState make(int ordinal)
  {
    // Looks the ordinal up in the range of the acked instance, which spans all three states, so
    // make(1) returns unacked.
    return (BAckState)acked.getRange().get(ordinal, false);
  }   
  
  public static final BAckState make(String tag)
  {
    // Uses the same range as make(int), looking the state up by its tag instead of its ordinal.
    return (BAckState)acked.getRange().get(tag);
  }   
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private BAckState(int ordinal) { super(ordinal); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * Get the Type of this enum.
   */
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BAckState.class);

  /**
   * The default value is acked.
   */
  public final static BAckState DEFAULT = acked;


}
