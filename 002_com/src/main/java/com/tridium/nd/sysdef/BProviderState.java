/*
 * A frozen enum of five lifecycle states for a provider: running, stopping, stopped, starting and
 * unrecoverable error. Each state is an int ordinal constant paired with one shared instance. The
 * factories look values up through the range of the running instance, and the is-methods compare
 * the ordinal.
 */
package com.tridium.nd.sysdef;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  * BProviderState
  *
  */
public final class BProviderState
  extends BFrozenEnum
{

  public static final int RUNNING = 0;
  public static final int STOPPING = 1;
  public static final int STOPPED = 2;
  public static final int STARTING = 3;
  public static final int UNRECOVERABLE_ERROR = 4;

  private BProviderState(int ordinal)
  {
    super(ordinal);
  }

  public static final BProviderState running = new BProviderState(RUNNING);
  public static final BProviderState stopping = new BProviderState(STOPPING);
  public static final BProviderState stopped = new BProviderState(STOPPED);
  public static final BProviderState starting = new BProviderState(STARTING);
  public static final BProviderState unrecoverableError = new BProviderState(UNRECOVERABLE_ERROR);
//{{{ Type definition
  /** Type definition for BProviderState */
  public static final Type TYPE = Sys.loadType(BProviderState.class);

  /** Get the type. */
  public final Type getType() { return TYPE; }
  
  /** Factory */
  public final static BProviderState make(int ordinal)
  {
    // Any constant would do as the handle here, because the range belongs to the type and not to
    // the instance.
    return (BProviderState)running.getRange().get(ordinal, false);
  }

  /** Factory */
  public final static BProviderState make(String tag)
  {
    return (BProviderState)running.getRange().get(tag);
  }

  public final boolean isRunning() { return getOrdinal() == RUNNING; }
  public final boolean isStopping() { return getOrdinal() == STOPPING; }
  public final boolean isStopped() { return getOrdinal() == STOPPED; }
  public final boolean isStarting() { return getOrdinal() == STARTING; }
  public final boolean isUnrecoverable() { return getOrdinal() == UNRECOVERABLE_ERROR; }

  /**
   * DEFAULT is the running instance itself, not a copy, so a reference comparison with running
   * holds.
   */
  public static final BProviderState DEFAULT = running;
//}}}

}
