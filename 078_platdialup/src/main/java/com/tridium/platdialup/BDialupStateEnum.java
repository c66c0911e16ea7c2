/*
 * Frozen Baja enum for the state of a dialup link: disconnected, dialing, listening, answering,
 * authorizing, connected and disconnecting, plus undefined at -1. The int constants are the
 * ordinals and each static instance wraps one of them. The make factories map a stored ordinal or
 * tag back to the shared instance by consulting the range of undefined.
 */
package com.tridium.platdialup;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BDialupStateEnum
    extends BFrozenEnum
{

    /**
     * -1 keeps undefined outside the 0 to 6 run of real states, and it is also the value DEFAULT
     * uses.
     */
    public static final int UNDEFINED = -1;
    public static final int DISCONNECTED = 0;
    public static final int DIALING = 1;
    public static final int LISTENING = 2;
    public static final int ANSWERING = 3;
    public static final int AUTHORIZING = 4;
    public static final int CONNECTED = 5;
    public static final int DISCONNECTING = 6;

////////////////////////////////////////////////////////////////
// Ranges
////////////////////////////////////////////////////////////////
  public final static BDialupStateEnum undefined = new BDialupStateEnum(UNDEFINED);
  public final static BDialupStateEnum disconnected = new BDialupStateEnum(DISCONNECTED);
  public final static BDialupStateEnum dialing = new BDialupStateEnum(DIALING);
  public final static BDialupStateEnum listening = new BDialupStateEnum(LISTENING);
  public final static BDialupStateEnum answering = new BDialupStateEnum(ANSWERING);
  public final static BDialupStateEnum authorizing = new BDialupStateEnum(AUTHORIZING);
  public final static BDialupStateEnum connected = new BDialupStateEnum(CONNECTED);
  public final static BDialupStateEnum disconnecting = new BDialupStateEnum(DISCONNECTING);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final static Type TYPE = Sys.loadType(BDialupStateEnum.class);
  /**
   * A fresh value reads as undefined, not disconnected.
   */
  public final static BDialupStateEnum DEFAULT = undefined;
  public final Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /** Get an BDialupStateEnum instance by its ordinal tag. */
  public final static BDialupStateEnum make(int ordinal)
  {
    // Ordinal lookup with a cast; for example, make(5) returns connected and make(-1) returns
    // undefined.
    return (BDialupStateEnum)undefined.getRange().get(ordinal, false);
  }

  /** Get an BDialupStateEnum instance by its string tag. */
  public final static BDialupStateEnum make(String tag)
  {
    // Tag lookup through the same range as the ordinal factory.
    return (BDialupStateEnum)undefined.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Definition
////////////////////////////////////////////////////////////////

  private BDialupStateEnum(int ordinal)
  {
      // Private, so only the eight constants declared above exist.
      super(ordinal);
    }

}
