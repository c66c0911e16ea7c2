/*
 * Defines the lifecycle statuses of a block manager as a frozen enumeration with ordinals 0 to 9,
 * one shared static instance per ordinal. The make factories resolve an ordinal or a tag through
 * the range held by unknown and return those existing instances. The private constructor keeps the
 * ten constants as the only values. The append manager's appendData compares the current status by
 * reference against active and reserved before it writes anything.
 */
package com.tridium.platDataRecovery.block;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataRecoveryBlockManagerStatus defines the lifecycle status of a
 * BDataRecoveryBlockManager specialization.
 *
 */
public final class BDataRecoveryBlockManagerStatus
    extends BFrozenEnum
{

    public static final int UNKNOWN = 0;
    public static final int FAIL = 1;
    /**
     * appendData accepts writes only while the status is ACTIVE or RESERVED; any other value makes
     * it throw DataRecoveryBlockInactiveException before any block is touched.
     */
    public static final int ACTIVE = 2;
    public static final int AWAITING_IDLE = 3;
    public static final int RESERVED = 4;
    public static final int IDLE = 5;
    public static final int PURGING = 6;
    public static final int FLUSH_QUEUED = 7;
    public static final int FLUSHING = 8;
    public static final int DEFRAGMENTING = 9;

    public static final BDataRecoveryBlockManagerStatus unknown = new BDataRecoveryBlockManagerStatus(UNKNOWN);
    public static final BDataRecoveryBlockManagerStatus fail = new BDataRecoveryBlockManagerStatus(FAIL);
    public static final BDataRecoveryBlockManagerStatus active = new BDataRecoveryBlockManagerStatus(ACTIVE);
    public static final BDataRecoveryBlockManagerStatus awaitingIdle = new BDataRecoveryBlockManagerStatus(AWAITING_IDLE);
    public static final BDataRecoveryBlockManagerStatus reserved = new BDataRecoveryBlockManagerStatus(RESERVED);
    public static final BDataRecoveryBlockManagerStatus idle = new BDataRecoveryBlockManagerStatus(IDLE);
    public static final BDataRecoveryBlockManagerStatus purging = new BDataRecoveryBlockManagerStatus(PURGING);
    public static final BDataRecoveryBlockManagerStatus flushQueued = new BDataRecoveryBlockManagerStatus(FLUSH_QUEUED);
    public static final BDataRecoveryBlockManagerStatus flushing = new BDataRecoveryBlockManagerStatus(FLUSHING);
    public static final BDataRecoveryBlockManagerStatus defragmenting = new BDataRecoveryBlockManagerStatus(DEFRAGMENTING);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////


    public final Type getType() {
        return TYPE;
    }



    public static final BDataRecoveryBlockManagerStatus make(int ordinal) {
        // Resolves through unknown's range, so make(2) returns the shared active instance.
        return (BDataRecoveryBlockManagerStatus)unknown.getRange().get(ordinal, false);
    }




    public static final BDataRecoveryBlockManagerStatus make(String tag) {
        return (BDataRecoveryBlockManagerStatus)unknown.getRange().get(tag);
    }


    public static final Type TYPE = Sys.loadType(BDataRecoveryBlockManagerStatus.class);

    /**
     * Expects an array class name: with array false it returns the element type, so a name for
     * String[] yields String, and a missing class is rethrown as NoClassDefFoundError.
     */
    static Class loadClass(String className, boolean array)
    {
        try
        {
            Class clazz = Class.forName(className);
            if (!array) clazz = clazz.getComponentType();
            return clazz;
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    /**
     * DEFAULT is the unknown instance, ordinal 0.
     */
    public static final BDataRecoveryBlockManagerStatus DEFAULT = unknown;

    private BDataRecoveryBlockManagerStatus(int ordinal)
    {
        super(ordinal);
    }



}
