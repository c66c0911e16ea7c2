package com.tridium.ak255.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Frozen enum for manual defrost control; the ordinals below are fixed values, so changing them
 * changes what stored or exchanged ordinals mean.
 */
public final class BDefrostManControlEnum
    extends BFrozenEnum
{
    public static final int AUTO     = 0;
    public static final int MAN_ON   = 1;
    public static final int MAN_OFF  = 2;

    public static final BDefrostManControlEnum auto = new BDefrostManControlEnum(AUTO);
    public static final BDefrostManControlEnum manOn = new BDefrostManControlEnum(MAN_ON);
    public static final BDefrostManControlEnum manOff = new BDefrostManControlEnum(MAN_OFF);

    public final Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BDefrostManControlEnum.class);
    
    /**
     * Get the singleton instance based on ordinal value.
     * @param ordinal used to identify the desired instance.
     */
    public final static BDefrostManControlEnum make(int ordinal)
    {
        // The false argument asks the range not to create a dynamic entry, so an ordinal outside 0
        // to 2 does not yield a new instance.
        return (BDefrostManControlEnum)auto.getRange().get(ordinal, false);
    }

    /**
     * Get the singleton instance based on tag.
     * @param tag used to identify the desired instance.
     */
    public final static BDefrostManControlEnum make(String tag)    
    {
        // The tag must match a frozen entry's tag; the range decides what happens when it does
        // not.
        return (BDefrostManControlEnum)auto.getRange().get(tag);
    }
    
    /**
     * Private constructor; instances are created only when the
     * class itself is static initializing.
     */
    private BDefrostManControlEnum(int ordinal) { super(ordinal); }
}
