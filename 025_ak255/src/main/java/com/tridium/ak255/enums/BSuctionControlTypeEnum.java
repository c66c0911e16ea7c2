package com.tridium.ak255.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSuctionControlTypeEnum
 *
 */
public final class BSuctionControlTypeEnum
        extends BFrozenEnum
{
    /**
     * NONE is ordinal 0, so an unset or default ordinal of zero reads as no suction control.
     */
    public static final int NONE            = 0;
    public static final int AK_2SC_255      = 1;
    public static final int AKC_16X         = 2;
    public static final int SENSOR          = 3;
    /**
     * Ordinals 0 to 4 are contiguous; a new value must take the next number so existing ordinals
     * keep their meaning.
     */
    public static final int DYNAMIC         = 4;



    public static final BSuctionControlTypeEnum none = new BSuctionControlTypeEnum(NONE);
    public static final BSuctionControlTypeEnum ak2Sc255 = new BSuctionControlTypeEnum(AK_2SC_255);
    public static final BSuctionControlTypeEnum akc16x = new BSuctionControlTypeEnum(AKC_16X);
    public static final BSuctionControlTypeEnum sensor = new BSuctionControlTypeEnum(SENSOR);
    public static final BSuctionControlTypeEnum dynamic = new BSuctionControlTypeEnum(DYNAMIC);


    public final Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSuctionControlTypeEnum.class);

    /**
     * Get the singleton instance based on ordinal value.
     * @param ordinal used to identify the desired instance.
     */
    public final static BSuctionControlTypeEnum make(int ordinal)
    {
        // Ordinals above 4 or below 0 are not turned into dynamic entries.
        return (BSuctionControlTypeEnum)none.getRange().get(ordinal, false);
    }

    /**
     * Get the singleton instance based on tag.
     * @param tag used to identify the desired instance.
     */
    public final static BSuctionControlTypeEnum make(String tag)
    {
        // Resolves the exact tag of one of the five frozen entries.
        return (BSuctionControlTypeEnum)none.getRange().get(tag);
    }

    /**
     * Private constructor; instances are created only when the
     * class itself is static initializing.
     */
    private BSuctionControlTypeEnum(int ordinal) { super(ordinal); }
}
