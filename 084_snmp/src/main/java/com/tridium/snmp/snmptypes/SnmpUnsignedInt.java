package com.tridium.snmp.snmptypes;

/**
 * Generic encoder for Long values.
 *
 */
public abstract class SnmpUnsignedInt extends SnmpVar
{
  /////////////////////////////////////////////////////////////////
  // Class SnmpUnsignedIntConstructors
  /////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public SnmpUnsignedInt(long l)
  {
    // type is left unset here. Subclasses using this constructor must set it themselves.
    value = l;
  }

  /**
   * Constructor with type.
   */
  public SnmpUnsignedInt(long l, int type)
  {
    value = l;
    this.type = type;
  }

  /////////////////////////////////////////////////////////////////
  // Class SnmpUnsignedInt public methods
  /////////////////////////////////////////////////////////////////

  /**
   * Return a string with the tag and int value in it.
   */
  public String toTagString()
  {
    return "UNSIGNED_INT: " + value;
  }

  /**
   * Return long value of this encoder.
   */
  public long longValue()
  {
    return value;
  }

  /**
   * Return the value of this encoder.
   */
  public String toStringValue()
  {
    return Long.toString(value);
  }

  /////////////////////////////////////////////////////////////////
  // Class SnmpUnsignedInt fields
  /////////////////////////////////////////////////////////////////

  long value;  // a long can hold an unsigned int
}
