/*
 * Declares the test arguments as framework properties, each with a default value, and the two
 * counts carry min/max facets. Every typed getter reads through the property system, and every
 * setter writes back through it with a null context, so the struct holds no state outside its
 * properties.
 */
package com.tridium.platDataRecovery.test;

import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BDataRecoveryTestArguments holds the arguments of a data recovery test run: the
 * payload and key to send, the source ord, the action, and the thread and loop counts.
 */
public class BDataRecoveryTestArguments
        extends BStruct
{
/*-embedded-*/
public static final Property  emptyPayload           = newProperty(0, false, null);

/**
 * Defaults to true, unlike the other two flags, which default to false.
 */
public static final Property  randomPayload          = newProperty(0, true, null);

/**
 * Text payload, starting from a placeholder string that a user is expected to overwrite.
 */
public static final Property  payload                = newProperty(0, "Enter test string here", null);

/**
 * Starts as BOrd.NULL, so no source is chosen until one is set.
 */
public static final Property  sourceOrd              = newProperty(0, BOrd.NULL, null);

public static final Property  randomKey              = newProperty(0, false, null);

public static final Property  key                    = newProperty(0, "key", null);

/**
 * Defaults to update, although BDataRecoveryAction.DEFAULT is append; this default is set here and
 * does not follow the enum.
 */
public static final Property  action                 = newProperty(0, BDataRecoveryAction.update, null);

/**
 * Defaults to 1, and its facets declare a range of 1 to 15 threads.
 */
public static final Property  threadCount            = newProperty(0, 1, BFacets.make(new String[] {"min", "max"}, new BIDataValue[] {BInteger.make(1), BInteger.make(15)}));

/**
 * Defaults to 1, and its facets declare a minimum of 1 with BInteger.MAX as the upper bound.
 */
public static final Property  testLoopIterations     = newProperty(0, 1, BFacets.make(new String[] {"min", "max"}, new BIDataValue[] {BInteger.make(1), BInteger.MAX}));

public boolean getEmptyPayload() { return getBoolean(emptyPayload); }
public void setEmptyPayload(boolean v) { setBoolean(emptyPayload, v, null); }

public boolean getRandomPayload() { return getBoolean(randomPayload); }
public void setRandomPayload(boolean v) { setBoolean(randomPayload, v, null); }

public String getPayload() { return getString(payload); }
public void setPayload(String s) { setString(payload, s, null); }

public BOrd getSourceOrd() { return (BOrd) get(sourceOrd); }
public void setSourceOrd(BOrd v) { set(sourceOrd, v, null); }

public boolean getRandomKey() { return getBoolean(randomKey); }
public void setRandomKey(boolean v) { setBoolean(randomKey, v, null); }

public String getKey() { return getString(key); }
public void setKey(String v) { setString(key, v, null); }

/**
 * Casts the stored value, which relies on the action slot only ever holding a BDataRecoveryAction.
 */
public BDataRecoveryAction getAction() { return (BDataRecoveryAction) get(action); }
public void setAction(BDataRecoveryAction v) { set(action, v, null); }

public int getThreadCount() { return getInt(threadCount); }
public void setThreadCount(int v) { setInt(threadCount, v, null); }

public int getTestLoopIterations() { return getInt(testLoopIterations); }
public void setTestLoopIterations(int v) { setInt(testLoopIterations, v, null); }
/*-end-*/

/*-type-*/
public static final Type TYPE = Sys.loadType(BDataRecoveryTestArguments.class);

/**
 * Returns the TYPE loaded once from this class.
 */
public Type getType() { return TYPE; }


/*-typeend-*/
}
