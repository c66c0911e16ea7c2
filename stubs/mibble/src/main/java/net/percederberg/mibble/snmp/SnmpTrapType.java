// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.snmp;

import java.util.ArrayList;

import net.percederberg.mibble.MibValue;

/**
 * A TRAP-TYPE (SNMPv1): its ENTERPRISE, VARIABLES, description and reference; the value of its
 * symbol is the specific trap number.
 */
public class SnmpTrapType extends SnmpType
{
  public SnmpTrapType(MibValue enterprise, ArrayList variables, String description, String reference)
  {
    super("TRAP-TYPE", description, reference);
    this.enterprise = enterprise;
    this.variables = variables;
  }

  public MibValue getEnterprise() { return enterprise; }

  /** The values (object identifiers) of the VARIABLES clause. */
  public ArrayList getVariables() { return variables; }

  private final MibValue enterprise;
  private final ArrayList variables;
}
