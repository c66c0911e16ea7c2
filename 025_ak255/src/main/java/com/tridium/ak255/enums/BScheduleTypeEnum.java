package com.tridium.ak255.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Two schedule types with fixed ordinals 0 and 1.
 */
public final class BScheduleTypeEnum
    extends BFrozenEnum
{
    public static final int STANDARD = 0;
    public static final int RELATIVE = 1;

    public static final BScheduleTypeEnum standard = new BScheduleTypeEnum(STANDARD);
    public static final BScheduleTypeEnum relative = new BScheduleTypeEnum(RELATIVE);
    
    public final Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BScheduleTypeEnum.class);
    
    /**
     * Get the singleton instance based on ordinal value.
     * @param ordinal used to identify the desired instance.
     */
    public final static BScheduleTypeEnum make(int ordinal)
    {
        // Only ordinals 0 and 1 map to frozen entries; no dynamic entry is created.
        return (BScheduleTypeEnum)standard.getRange().get(ordinal, false);
    }
    
    /**
     * Get the singleton instance based on tag.
     * @param tag used to identify the desired instance.
     */
    public final static BScheduleTypeEnum make(String tag)    
    {
        // The tag lookup goes through the same frozen range as make(int).
        return (BScheduleTypeEnum)standard.getRange().get(tag);
    }
    
    /**
     * Private constructor; instances are created only when the
     * class itself is static initializing.
     */
    private BScheduleTypeEnum(int ordinal) { super(ordinal); }
}
