// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.snmp;

import net.percederberg.mibble.MibType;

/**
 * The type of a value defined by an SMI macro (OBJECT-TYPE, NOTIFICATION-TYPE, TRAP-TYPE,
 * MODULE-IDENTITY, OBJECT-IDENTITY, the conformance macros): the macro's name and its
 * DESCRIPTION and REFERENCE texts.
 */
public class SnmpType extends MibType
{
  public SnmpType(String macro, String description, String reference)
  {
    super(macro, null);
    this.description = description;
    this.reference = reference;
  }

  public String getDescription() { return description; }

  public String getReference() { return reference; }

  protected MibType copy() { return new SnmpType(getName(), description, reference); }

  private final String description;
  private final String reference;
}
