package com.tridium.snmp.snmptypes;

/**
 * Generic SnmpVar encoder/decoder.
 *
 */
public abstract class SnmpVar implements SnmpConst
{

  /////////////////////////////////////////////////////////////////
  // Class SnmpVar public methods
  /////////////////////////////////////////////////////////////////

  /**
   * Return a string containing tag and value.
   */
  public String toTagString()
  {
    return "SNMP VAR";
  }

  /**
   * Return a string containing the value.
   */
  public String toStringValue()
  {
    return "";
  }

  /**
   * Return the correct SnmpVar instance appropriate for the current
   * ASNInput position.
   */
  public static SnmpVar getSnmpVar(ASNInput asnIn) throws ASNException
  {
    // The tag is only peeked at; each case's getter reads the tag itself. Tags 64 to 70 are
    // application types, and 128 to 130 are the context-specific exception values.
    int tag = asnIn.peekTag();

    switch (tag)
    {
      case 2: // Integer
      {
        SnmpVar sv = new SnmpInt(asnIn.getInt());
        sv.type = tag;
        return sv;
      }
      case 4: // Octet string
      {
        SnmpVar sv = new SnmpString(asnIn.getOctetString());
        sv.type = tag;
        return sv;
      }

      case 5: // Null
      {
        asnIn.getNull();
        SnmpVar sv = new SnmpNull();
        sv.type = tag;
        return sv;
      }

      case 6: // Object ID
      {
        SnmpVar sv = new SnmpOID(asnIn.getObjectID());
        sv.type = tag;
        return sv;
      }

      case 64: // IP address
      {
        SnmpVar sv = new SnmpIpAddress(asnIn.getIpAddress());
        sv.type = tag;
        return sv;
      }

      case 65: // Counter
      {
        SnmpVar sv = new SnmpCounter(asnIn.getCounter());
        sv.type = tag;
        return sv;
      }

      case 66: // Gauge
      {
        SnmpVar sv = new SnmpGauge(asnIn.getGauge());
        sv.type = tag;
        return sv;
      }

      case 67: // Time ticks
      {
        SnmpVar timeticks;
        timeticks = new SnmpTimeticks(asnIn.getTimetick());
        timeticks.type = tag;
        return timeticks;
      }

      // The type is not assigned from the tag here, unlike the other cases.
      case 68: // Opaque
      {
        return new SnmpOpaque(asnIn.getOpaque());
      }

      case 70: // Counter64
      {
        // Counter64 is decoded into the same SnmpCounter class, with type set to 70.
        SnmpVar sv = new SnmpCounter(asnIn.getCounter64());
        sv.type = tag;
        return sv;
      }
      case 128: // no such object
      case 129: // no such instance
      case 130: // end of mib view
      {
        // Exception values carry no content. This reads the tag byte and then the length and bytes
        // that follow it, and the result has no value.
        asnIn.read();
        asnIn.readBytes();
        SnmpVar sv = new SnmpExceptionVar();
        sv.type = tag;
        return sv;
      }

    }
    // Any other tag fails the decode, so the caller stops reading the varbind list.
    throw new ASNException();
  }

  /////////////////////////////////////////////////////////////////
  // Class SnmpVar abstract methods
  /////////////////////////////////////////////////////////////////

  /**
   * Encode this variable into the supplied output.
   */
  public abstract void encode(ASNOutput asnOut);

  /////////////////////////////////////////////////////////////////
  // Class Variables
  /////////////////////////////////////////////////////////////////

  public int type;
}
