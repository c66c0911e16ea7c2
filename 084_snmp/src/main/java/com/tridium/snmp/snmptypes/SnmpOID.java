/*
 * Holds an object identifier as a long array of sub-identifiers, encoded through
 * ASNOutput.addObjectId and turned to text through SnmpUtil.longArrayToString. The long-array
 * constructor sets valid and type 6. The string constructor parses with SnmpUtil.getLongArray and
 * sets valid false on a RuntimeException.
 */
package com.tridium.snmp.snmptypes;

import com.tridium.snmp.util.SnmpUtil;

/**
 * An SNMP ObjectID value type.
 */
public class SnmpOID extends SnmpVar
{
  public SnmpOID(long[] value)
  {
    this.aVal = value;
    valid = true;
    type = 6;
  }

  public SnmpOID(String value)
  {
    try
    {
      aVal = SnmpUtil.getLongArray(value);
    }
    catch(RuntimeException ex)
    {
      valid = false;
    }
  }

  public boolean isValid()
  {
    return valid;
  }

  /**
   * Stores the reference without copying, so later changes to the caller's array show through this
   * object.
   */
  public void setValue(long[] value)
  {
    this.aVal = value;
  }

  /**
   * Returns the stored array itself, not a copy; use toLongArrayCopy to change values without
   * altering this OID.
   */
  public long[] toValue()
  {
    return aVal;
  }

  public long[] toLongArray()
  {
    return aVal;
  }

  /**
   * Return the oid as a copy (used for oid increments so we don't modify
   * the real oid)
   */
  public long[] toLongArrayCopy()
  {
    long[] c = new long[aVal.length];
    System.arraycopy(aVal, 0, c, 0, aVal.length);
    return c;
  }

  public void encode(ASNOutput out)
  {
    out.addObjectId(aVal);
  }

  public String toString()
  {
    return SnmpUtil.longArrayToString(aVal);
  }

  public String toStringValue()
  {
    return SnmpUtil.longArrayToString(aVal);
  }

  //################################################################
  //############## Implementation methods ##########################
  //################################################################

  public String toTagString()
  {
    return "OBJECT ID: " + toString();
  }

  //####################################################################
  //############## Overridden methods for Vectors ######################
  //####################################################################

  public boolean equals(Object o)
  {
    if (!(o instanceof SnmpOID))
      return false;
    SnmpOID id = (SnmpOID)o;
    if (id.aVal.length != aVal.length)
      return false;
    for(int i=0; i<aVal.length; i++)
    {
      if (id.aVal[i] != aVal[i])
        return false;
    }
    return true;
  }

  //################################################################
  //############## Data Members ####################################
  //################################################################
  
  protected long[] aVal;
  private boolean valid = true;
}
