package com.tridium.ak255.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Purpose of a schedule; ordinals 0 to 5 are fixed and contiguous.
 */
public final class BScheduleUsageEnum
    extends BFrozenEnum
{
    public static final int MISC            = 0;
    public static final int CASE_LIGHTING   = 1;
    public static final int NIGHT_SETBACK   = 2;
    public static final int SHUT_DOWN       = 3;
    public static final int DEFROST         = 4;
    /**
     * Coordinated defrost has its own ordinal, separate from plain DEFROST, so code that switches
     * on usage must handle both.
     */
    public static final int COORD_DEFROST   = 5;
        
    public static final BScheduleUsageEnum misc = new BScheduleUsageEnum(MISC);
    public static final BScheduleUsageEnum caseLighting = new BScheduleUsageEnum(CASE_LIGHTING);
    public static final BScheduleUsageEnum nightSetback = new BScheduleUsageEnum(NIGHT_SETBACK);
    public static final BScheduleUsageEnum shutDown = new BScheduleUsageEnum(SHUT_DOWN);
    public static final BScheduleUsageEnum defrost = new BScheduleUsageEnum(DEFROST);
    public static final BScheduleUsageEnum coordDefrost = new BScheduleUsageEnum(COORD_DEFROST);

    public final Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BScheduleUsageEnum.class);
    
    /**
     * Get the singleton instance based on ordinal value.
     * @param ordinal used to identify the desired instance.
     */
    public final static BScheduleUsageEnum make(int ordinal)
    {
        // Any instance's range serves here because all of them share one frozen range; the first
        // constant is used.
        return (BScheduleUsageEnum)misc.getRange().get(ordinal, false);
    }

    /**
     * Get the singleton instance based on tag.
     * @param tag used to identify the desired instance.
     */
    public final static BScheduleUsageEnum make(String tag)    
    {
        // The tag lookup uses the same shared range as the ordinal lookup.
        return (BScheduleUsageEnum)misc.getRange().get(tag);
    }

    /**
     * Private constructor; instances are created only when the
     * class itself is static initializing.
     */
    private BScheduleUsageEnum(int ordinal) { super(ordinal); }
}
