package com.tridium.snmp.mib.table;

import com.tridium.snmp.snmptypes.SnmpVar;

/**
 * PointEntry is a point served in an input or output table of the agent: its value as an SNMP
 * variable and, for a settable point, a set from a manager.
 */
public interface PointEntry
  extends TableEntry
{
  /** Settable points are served in the input table, the others in the output table. */
  public boolean isSettablePoint();

  public SnmpVar getValue();

  /** Throws when the variable cannot be decoded into the point's value. */
  public void tryDecodeForSet(SnmpVar var) throws Exception;

  /** Sets the point from the variable; returns the new value, or null when it failed. */
  public SnmpVar setValue(SnmpVar var);
}
