package com.tridium.platDataRecovery.test;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BDataRecoveryAction is used to dictate what kind of data should be sent to the
 * data recovery Service.  The action Update is used for BOrd, CUR, and CSV.  Append is used
 * only for CUR, and CSV.
 */
public final class BDataRecoveryAction
        extends BFrozenEnum
{
/* ----------------------------- Constants  ------------------------------ */
public static final int APPEND = 0;
/**
 * These ordinals must match the static instances below, because make(int) looks instances up by
 * ordinal in the range.
 */
public static final int UPDATE = 1;
public static final int PURGE  = 2;

/*
 * The following is a patrial list of static instances which represent the valid
 * ranges for the enum.  Generated code will have a list for each tag.  This
 * defines a program constant and a ui label tag.
 */

public static final BDataRecoveryAction  append = new BDataRecoveryAction(APPEND);
/**
 * Each instance's position in the range is its ordinal, so reordering these instances changes what
 * stored values decode to.
 */
public static final BDataRecoveryAction  update = new BDataRecoveryAction(UPDATE);
public static final BDataRecoveryAction  purge  = new BDataRecoveryAction(PURGE);

/* ------------------------------------------------------------
 *  Type
 * ------------------------------------------------------------ */

public static final Type TYPE = Sys.loadType(BDataRecoveryAction.class);
/**
 * The default is append, so a value that is never set acts as an append.
 */
public static final BDataRecoveryAction DEFAULT = append;

/*
 * Type internal implementation
 */
public final Type getType() { return TYPE; }

/* ------------------------------------------------------------
 *  Factory Methods
 * ------------------------------------------------------------ */
/*
 * Make methods use the Description meta data info to lookup static instances.
 */
public static final BDataRecoveryAction make(int ordinal) {return (BDataRecoveryAction) append.getRange().get(ordinal, false);}
/**
 * The lookup goes through the append instance's range, which holds every instance of this enum;
 * any instance would give the same range.
 */
public static final BDataRecoveryAction make(String tag)  {return (BDataRecoveryAction) append.getRange().get(tag);}

/**
 * The constructor is private so the static instances above are the only values that exist.
 */
private BDataRecoveryAction(int ordinal) { super(ordinal); }

}
