package com.tridium.ak255.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Node type codes are sparse and include -1, so ordinal and list position are not the same.
 */
public final class BNodeTypeEnum
    extends BFrozenEnum
{
    public static final int ON_OFF_INPUT    = 0;
    public static final int RELAY_OUTPUT    = 1;
    public static final int SENSOR_INPUT    = 2;
    public static final int VARIABLE_OUTPUT = 3;
    /**
     * Ordinals 4 to 15 are not defined; make(int) with those values finds no frozen entry.
     */
    public static final int GENERIC_DEVICE  = 16;
    public static final int EMPTY_NODE      = 255;
    /**
     * NOT_DEF is the only negative ordinal, used for a node type that is not defined.
     */
    public static final int NOT_DEF         = -1;
    
    public static final BNodeTypeEnum onOffInput = new BNodeTypeEnum(ON_OFF_INPUT);
    public static final BNodeTypeEnum relayOutput = new BNodeTypeEnum(RELAY_OUTPUT);
    public static final BNodeTypeEnum sensorInput = new BNodeTypeEnum(SENSOR_INPUT);
    public static final BNodeTypeEnum variableOutput = new BNodeTypeEnum(VARIABLE_OUTPUT);
    public static final BNodeTypeEnum genericDevice = new BNodeTypeEnum(GENERIC_DEVICE);
    public static final BNodeTypeEnum emptyNode = new BNodeTypeEnum(EMPTY_NODE);
    public static final BNodeTypeEnum notDef = new BNodeTypeEnum(NOT_DEF);

    public final Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNodeTypeEnum.class);
    
    /**
     * Get the singleton instance based on ordinal value.
     * @param ordinal used to identify the desired instance.
     */
    public final static BNodeTypeEnum make(int ordinal)
    {
        // The lookup goes by the ordinal value itself, so 16, 255 and -1 resolve even though the
        // values are not contiguous.
        return (BNodeTypeEnum)onOffInput.getRange().get(ordinal, false);
    }

    /**
     * Get the singleton instance based on tag.
     * @param tag used to identify the desired instance.
     */
    public final static BNodeTypeEnum make(String tag)    
    {
        return (BNodeTypeEnum)onOffInput.getRange().get(tag);
    }
    
    /**
     * Private constructor; instances are created only when the
     * class itself is static initializing.
     */
    private BNodeTypeEnum(int ordinal) { super(ordinal); }
}
