// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.snmp;

/**
 * The access of an object (ACCESS or MAX-ACCESS clause).
 */
public class SnmpAccess
{
  public static final SnmpAccess NOT_IMPLEMENTED = new SnmpAccess("not-implemented");
  public static final SnmpAccess NOT_ACCESSIBLE = new SnmpAccess("not-accessible");
  public static final SnmpAccess ACCESSIBLE_FOR_NOTIFY = new SnmpAccess("accessible-for-notify");
  public static final SnmpAccess READ_ONLY = new SnmpAccess("read-only");
  public static final SnmpAccess READ_WRITE = new SnmpAccess("read-write");
  public static final SnmpAccess READ_CREATE = new SnmpAccess("read-create");
  public static final SnmpAccess WRITE_ONLY = new SnmpAccess("write-only");

  private static final SnmpAccess[] ALL = { NOT_IMPLEMENTED, NOT_ACCESSIBLE, ACCESSIBLE_FOR_NOTIFY, READ_ONLY, READ_WRITE, READ_CREATE, WRITE_ONLY };

  private SnmpAccess(String name) { this.name = name; }

  /** The access of the given keyword, or null. */
  public static SnmpAccess of(String keyword)
  {
    for (SnmpAccess a : ALL) if (a.name.equals(keyword)) return a;
    return null;
  }

  public String toString() { return name; }

  private final String name;
}
