package com.tridium.snmp.snmptypes;

/**
 * Encoder/decoder for Varbind.
 *
 */

public class SnmpVarBind
{
  /////////////////////////////////////////////////////////////////
  // Class SnmpVarBindConstructors
  /////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public SnmpVarBind(ASNInput asnIn) throws ASNException
  {
    // The OID is read first and then the value. This follows the wire order inside the varbind
    // SEQUENCE.
    oid = new SnmpOID(asnIn.getObjectID());
    var = SnmpVar.getSnmpVar(asnIn);
  }

  /**
   * Constructs with the supplied SnmpOID and SnmpVar.
   */
  public SnmpVarBind(SnmpOID oid, SnmpVar var)
  {
    this.oid = oid;
    this.var = var;

    // A null OID or value is allowed, but a stack trace is printed. Encoding later skips such
    // bindings.
    if  (oid == null || var == null)
    {
      Thread.dumpStack();
    }
  }

  /////////////////////////////////////////////////////////////////
  // Class SnmpVarBind public methods
  /////////////////////////////////////////////////////////////////

  /**
   * Get the SnmpOID.
   */
  public SnmpOID getObjectID()
  {
    return oid;
  }

  /**
   * Get the SnmpVar.
   */
  public SnmpVar getVariable()
  {
    return var;
  }


  public void setVariable(SnmpVar var)
  {
    this.var = var;
  }

  /**
   * Return a string representation of this encoder.
   */
  public String toString()
  {
    return ((oid != null) ? oid.toTagString() : "") + "  " + ((var != null) ? var.toTagString() : "");
  }

  /////////////////////////////////////////////////////////////////
  // Class Variables
  /////////////////////////////////////////////////////////////////

  SnmpOID oid;
  SnmpVar var;
}
