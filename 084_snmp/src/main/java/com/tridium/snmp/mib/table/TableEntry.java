package com.tridium.snmp.mib.table;

/**
 * TableEntry is a row of an SMI table: its index in the table, the name it is shown by, and
 * the index it was last hashed under in a PointTable (-1 when it is in none).
 */
public interface TableEntry
{
  public int getIndex();
  public void setIndex(int index);

  public String getPointName();

  public int getLastHash();
  public void setLastHash(int lastHash);
}
