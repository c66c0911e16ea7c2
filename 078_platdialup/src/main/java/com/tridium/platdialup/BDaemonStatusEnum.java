/*
 * Fixed set of daemon states for the Baja enum system. The int constants are the ordinals, and
 * each static instance wraps one of them, so the range holds seven values from -1 to 5. The two
 * make factories turn a stored ordinal or tag back into the shared instance by consulting the
 * range of the unknown instance.
 */
package com.tridium.platdialup;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BDaemonStatusEnum
    extends BFrozenEnum
{

    /**
     * -1 keeps unknown outside the 0-based run of real states; it is also the value DEFAULT points
     * at.
     */
    public static final int UNKNOWN = -1;
    public static final int IDLE = 0;
    public static final int RESTARTING = 1;
    public static final int STARTING = 2;
    public static final int RUNNING = 3;
    public static final int STOPPING = 4;
    public static final int FAILED = 5;

////////////////////////////////////////////////////////////////
// Ranges
////////////////////////////////////////////////////////////////
  public final static BDaemonStatusEnum unknown = new BDaemonStatusEnum(UNKNOWN);
  public final static BDaemonStatusEnum idle = new BDaemonStatusEnum(IDLE);
  public final static BDaemonStatusEnum restarting = new BDaemonStatusEnum(RESTARTING);
  public final static BDaemonStatusEnum starting = new BDaemonStatusEnum(STARTING);
  public final static BDaemonStatusEnum running = new BDaemonStatusEnum(RUNNING);
  public final static BDaemonStatusEnum stopping = new BDaemonStatusEnum(STOPPING);
  public final static BDaemonStatusEnum failed = new BDaemonStatusEnum(FAILED);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final static Type TYPE = Sys.loadType(BDaemonStatusEnum.class);
  /**
   * Because DEFAULT is unknown, ordinal -1, a fresh value reports no known status rather than
   * idle.
   */
  public final static BDaemonStatusEnum DEFAULT = unknown;
  public final Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /** Get an BDaemonStatusEnum instance by its ordinal tag. */
  public final static BDaemonStatusEnum make(int ordinal)
  {
    // Looks the ordinal up in the type's range and casts the result; for example, make(3) yields
    // running and make(-1) yields unknown.
    return (BDaemonStatusEnum)unknown.getRange().get(ordinal, false);
  }

  /** Get an BDaemonStatusEnum instance by its string tag. */
  public final static BDaemonStatusEnum make(String tag)
  {
    // Tag lookup through the same range, with the same cast.
    return (BDaemonStatusEnum)unknown.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Definition
////////////////////////////////////////////////////////////////

  private BDaemonStatusEnum(int ordinal)
  {
      // Private, so only the seven constants declared above exist.
      super(ordinal);
    }

}
