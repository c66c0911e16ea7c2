/*
 * Fixed enumeration of the four states an alarm source can be in (normal, offnormal, fault and
 * alert), with ordinals 0 to 3. Its shared instances are made once as static constants. The make
 * factories look them up through the range of the normal constant, either by ordinal or by tag.
 * Each state also maps to the transition bit it stands for.
 */
package javax.baja.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSourceState extends BFrozenEnum
{
  public static final int NORMAL = 0;
  public static final int OFFNORMAL = 1;
  public static final int FAULT = 2;
  public static final int ALERT = 3;

  private BSourceState(int ordinal)
  {
    super(ordinal);
  }

  public final Type getType()
  {
    return TYPE;
  }

  public static final BSourceState make(int ordinal)
  {
    // Returns the shared instance from the range rather than a new object; for example, ordinal 2
    // yields fault.
    return (BSourceState)normal.getRange().get(ordinal, false);
  }

  public static final BSourceState make(String tag)
  {
    return (BSourceState)normal.getRange().get(tag);
  }

  public final BAlarmTransitionBits getAlarmTransitionBits()
  {
    switch (getOrdinal())
    {
      case NORMAL   : return BAlarmTransitionBits.toNormal;
      case OFFNORMAL: return BAlarmTransitionBits.toOffnormal;
      case FAULT    : return BAlarmTransitionBits.toFault;
      case ALERT    : return BAlarmTransitionBits.toAlert;
    }
    // Reached only by an ordinal outside 0 to 3, which falls back to the default transition bits.
    return BAlarmTransitionBits.DEFAULT;
  }

  public static final BSourceState normal    = new BSourceState(NORMAL);
  public static final BSourceState offnormal = new BSourceState(OFFNORMAL);
  public static final BSourceState fault     = new BSourceState(FAULT);
  public static final BSourceState alert     = new BSourceState(ALERT);


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSourceState.class);

  /**
   * The default is normal, ordinal 0.
   */
  public static final BSourceState DEFAULT = normal;

}
