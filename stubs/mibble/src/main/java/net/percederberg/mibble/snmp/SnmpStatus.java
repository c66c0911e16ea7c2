// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.snmp;

/**
 * The status of a definition (STATUS clause).
 */
public class SnmpStatus
{
  public static final SnmpStatus MANDATORY = new SnmpStatus("mandatory");
  public static final SnmpStatus OPTIONAL = new SnmpStatus("optional");
  public static final SnmpStatus CURRENT = new SnmpStatus("current");
  public static final SnmpStatus DEPRECATED = new SnmpStatus("deprecated");
  public static final SnmpStatus OBSOLETE = new SnmpStatus("obsolete");

  private static final SnmpStatus[] ALL = { MANDATORY, OPTIONAL, CURRENT, DEPRECATED, OBSOLETE };

  private SnmpStatus(String name) { this.name = name; }

  /** The status of the given keyword, or null. */
  public static SnmpStatus of(String keyword)
  {
    for (SnmpStatus s : ALL) if (s.name.equals(keyword)) return s;
    return null;
  }

  public String toString() { return name; }

  private final String name;
}
