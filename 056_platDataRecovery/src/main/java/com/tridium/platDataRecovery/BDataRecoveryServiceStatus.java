/*
 * Defines the data recovery service's lifecycle statuses as a frozen enumeration with ordinals 0
 * to 8, each backed by one shared static instance. Both make factories resolve through the enum
 * range held by the unknown instance, so lookups return these existing constants instead of
 * building new objects. The constructor is private and the class is final, so the nine static
 * instances are the only values that can exist, and identity comparison against them works.
 */
package com.tridium.platDataRecovery;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataRecoveryServiceStatus is an enumerated list of
 * the possible data recovery service statuses.
 *
 */
public final class BDataRecoveryServiceStatus
  extends BFrozenEnum
{

    ////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////

    public static final int UNKNOWN = 0;
    /**
     * Ordinals run contiguously from 0 to 8, and each one is wrapped by exactly one instance field
     * below.
     */
    public static final int STARTING = 1;
    public static final int CONFIGURING = 2;
    public static final int REPLAYING = 3;
    public static final int READY = 4;
    public static final int SAVING = 5;
    public static final int STOPPING = 6;
    public static final int STOPPED = 7;
    public static final int FAULT = 8;

    ////////////////////////////////////////////////////////////////
    // Static fields
    ////////////////////////////////////////////////////////////////

    public static final BDataRecoveryServiceStatus unknown = new BDataRecoveryServiceStatus(UNKNOWN);
    public static final BDataRecoveryServiceStatus starting = new BDataRecoveryServiceStatus(STARTING);
    public static final BDataRecoveryServiceStatus configuring = new BDataRecoveryServiceStatus(CONFIGURING);
    public static final BDataRecoveryServiceStatus replaying = new BDataRecoveryServiceStatus(REPLAYING);
    public static final BDataRecoveryServiceStatus ready = new BDataRecoveryServiceStatus(READY);
    public static final BDataRecoveryServiceStatus saving = new BDataRecoveryServiceStatus(SAVING);
    public static final BDataRecoveryServiceStatus stopping = new BDataRecoveryServiceStatus(STOPPING);
    public static final BDataRecoveryServiceStatus stopped = new BDataRecoveryServiceStatus(STOPPED);
    public static final BDataRecoveryServiceStatus fault = new BDataRecoveryServiceStatus(FAULT);

    /**
     * @Override
     */
    public final Type getType() {
        return TYPE;
    }

    /**
     * Factory.
     */
    public static final BDataRecoveryServiceStatus make(int ordinal) {
        // Resolves the ordinal through the range of the unknown instance, so make(4) returns the
        // shared ready constant rather than a new object.
        return (BDataRecoveryServiceStatus)unknown.getRange().get(ordinal, false);
    }

    /**
     * Factory.
     */
    public static final BDataRecoveryServiceStatus make(String tag) {
        // Tag lookup goes through the same range as the ordinal factory and returns the same
        // shared instances.
        return (BDataRecoveryServiceStatus)unknown.getRange().get(tag);
    }

    public static final Type TYPE = Sys.loadType(BDataRecoveryServiceStatus.class);


    /**
     * DEFAULT is the unknown instance with ordinal 0, so it is the same object as unknown.
     */
    public static final BDataRecoveryServiceStatus DEFAULT = unknown;

    /**
     * Private constructor.
     */
    private BDataRecoveryServiceStatus(int ordinal) {
        super(ordinal);
    }
}
