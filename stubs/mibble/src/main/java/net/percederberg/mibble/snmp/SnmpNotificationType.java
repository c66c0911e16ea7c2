// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.snmp;

import java.util.ArrayList;

/**
 * A NOTIFICATION-TYPE: the objects it carries, its status, description and reference.
 */
public class SnmpNotificationType extends SnmpType
{
  public SnmpNotificationType(ArrayList objects, SnmpStatus status, String description, String reference)
  {
    super("NOTIFICATION-TYPE", description, reference);
    this.objects = objects;
    this.status = status;
  }

  /** The values (object identifiers) of the OBJECTS clause. */
  public ArrayList getObjects() { return objects; }

  public SnmpStatus getStatus() { return status; }

  private final ArrayList objects;
  private final SnmpStatus status;
}
