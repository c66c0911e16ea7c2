package com.tridium.snmp.mib.table;

/**
 * PointContainer holds an input table (settable points) and an output table under its object
 * identifier (at .1 and .2).
 */
public interface PointContainer
{
  public PointTable getTable(boolean input);

  public String getObjectIdentifier();

  public void registerIoObject(PointEntry point);

  public void unregisterIoObject(PointEntry point);
}
