package com.tridium.snmp.snmptypes;

/**
 * Encoder/decoder for Snmp Strings.
 *
 */
public class SnmpString extends SnmpVar implements SnmpConst
{
  /////////////////////////////////////////////////////////////////
  // Class SnmpStringConstructors
  /////////////////////////////////////////////////////////////////

  /**
   * Constructs with the supplied byte array.
   */
  public SnmpString(byte b[])
  {
    type = 4; // octet string
    bytes = b;
  }

  /**
   * Constructs with the supplied string.
   */
  public SnmpString(String s)
  {
    type = 4; // octet string
    // Uses the platform default charset. The toString, toValue and toStringValue methods decode
    // with the same default.
    bytes = s.getBytes();
  }

  /////////////////////////////////////////////////////////////////
  // Class SnmpString public methods.
  /////////////////////////////////////////////////////////////////

  /**
   * Return a string with the tag and value.
   */
  public String toTagString()
  {
    return "STRING: " + new String(bytes);
  }

  /**
   * ASN encoder.
   */
  public void encode(ASNOutput asn)
  {
    asn.addOctetString(bytes);
  }

  /////////////////////////////////////////////////////////////////
  // Class SnmpString method overrides
  /////////////////////////////////////////////////////////////////

  /**
   * Return a string representation of this encoder.
   */
  public String toValue()
  {
    return new String(bytes);
  }

  /**
   * Return a string representation of this encoder.
   */
  public String toString()
  {
    return new String(bytes);
  }
  
  /**
   * Return a string representation of this encoder.
   */
  public String toStringValue()
  {
    return new String(bytes);
  }
  
  /**
   * Return the first run of numeric characters (digits, sign,
   * decimal point and exponent) found in the string.
   */
  public String toNumericStringValue()
  {
    StringBuffer buf = new StringBuffer();
    boolean foundNum = false;

    for (int i = 0; i < bytes.length; i++)
    {
      if (Character.isDigit((char)bytes[i]))
      {
        buf.append((char)bytes[i]);
        foundNum = true;
      }
      else if ((bytes[i] == (byte)'.') && foundNum)
      {
        buf.append((char)bytes[i]);
      }
      else if ((bytes[i] == (byte)'-') && (i+1 < bytes.length) && Character.isDigit((char)bytes[i+1]))
      {
        buf.append((char)bytes[i]);
      }
      else if
        (((bytes[i] == (byte)'e') || (bytes[i] == (byte)'E')) && 
        foundNum &&
        (
          ((i+1 < bytes.length) && Character.isDigit((char)bytes[i+1])) ||
          ((i+2 < bytes.length) && (bytes[i+1] == (byte)'-') && Character.isDigit((char)bytes[i+2]))
        )
      )
      {
        buf.append((char)bytes[i]);
      }
      else
      {
        // Scanning stops at the first character that is not accepted once a digit has been seen.
        // Before that, such characters are skipped.
        if (foundNum)
          break;
      }
    }
    
    return buf.toString();
  }
  
  /**
   * Get the internal byte[] storage
   */
  public byte[] getRawData()
  {
    // Returns the stored array itself, not a copy, so changes made through it change this value.
    return bytes;
  }

  /////////////////////////////////////////////////////////////////
  // Class SnmpString fields
  /////////////////////////////////////////////////////////////////

  private byte[] bytes;

}
