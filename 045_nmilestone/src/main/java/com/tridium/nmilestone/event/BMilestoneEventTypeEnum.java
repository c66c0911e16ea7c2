package com.tridium.nmilestone.event;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The kinds of events a Milestone server reports for a camera: motion detected in its picture, or
 * an external (generic) event.
 */
public final class BMilestoneEventTypeEnum
  extends BFrozenEnum
{
  /**
   * Each instance below is made with one of these ordinals: motionDetected is 0 and external is 1.
   */
  public static final int MOTION_DETECTED = 0;
  public static final int EXTERNAL = 1;

  public static final BMilestoneEventTypeEnum motionDetected = new BMilestoneEventTypeEnum(MOTION_DETECTED);
  public static final BMilestoneEventTypeEnum external = new BMilestoneEventTypeEnum(EXTERNAL);

  public static final Type TYPE = Sys.loadType(BMilestoneEventTypeEnum.class);
  public Type getType() { return TYPE; }

  /**
   * With a private constructor, the two instances above are the only ones.
   */
  private BMilestoneEventTypeEnum(int ordinal) { super(ordinal); }
}
