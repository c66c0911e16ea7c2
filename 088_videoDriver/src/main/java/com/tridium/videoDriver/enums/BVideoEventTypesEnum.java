/*
 * Defines a fixed set of video event kinds as framework enum constants. Each int ordinal is paired
 * with one shared singleton instance. Callers turn a stored ordinal or tag back into that instance
 * through the two make lookups, which search the enum's range.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Events the application can process.
 *
 */
public final class BVideoEventTypesEnum
  extends BFrozenEnum
{
  private BVideoEventTypesEnum(int ordinal) { super(ordinal); }
  
  public static final int EVENT_EXPIRED = 0;
  public static final int MOTION_STARTED = 1;
  public static final int MOTION_STOPPED = 2;
  public static final int TAMPER = 3;
  public static final int FAULT = 4;
  public static final int CUSTOM_EVENT = 5;
  /**
   * This is the only negative ordinal, breaking the 0 to 5 run of the other events, so nullEvent
   * is reached by number only as make(-1).
   */
  public static final int NULL_EVENT = -1;
  
  public static final BVideoEventTypesEnum eventExpired = new BVideoEventTypesEnum(EVENT_EXPIRED);
  public static final BVideoEventTypesEnum motionStarted = new BVideoEventTypesEnum(MOTION_STARTED);
  public static final BVideoEventTypesEnum motionStopped = new BVideoEventTypesEnum(MOTION_STOPPED);
  public static final BVideoEventTypesEnum tamper = new BVideoEventTypesEnum(TAMPER);
  public static final BVideoEventTypesEnum fault = new BVideoEventTypesEnum(FAULT);
  public static final BVideoEventTypesEnum customEvent = new BVideoEventTypesEnum(CUSTOM_EVENT);
  public static final BVideoEventTypesEnum nullEvent = new BVideoEventTypesEnum(NULL_EVENT);
  
  public static final Type TYPE = Sys.loadType(BVideoEventTypesEnum.class);
  
  public final Type getType() { return TYPE; }
  
  public static final BVideoEventTypesEnum make(int ordinal)
  {
    // The range is read through eventExpired, but every constant of this type shares it. For
    // example, make(3) returns tamper and make(5) returns customEvent.
    return (BVideoEventTypesEnum) eventExpired.getRange().get(ordinal, false);
  }
  
  public static final BVideoEventTypesEnum make(String tag)
  {
    return (BVideoEventTypesEnum) eventExpired.getRange().get(tag);
  }
}
