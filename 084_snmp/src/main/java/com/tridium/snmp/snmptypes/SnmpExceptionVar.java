package com.tridium.snmp.snmptypes;

/**
 * An exception value used for SNMP v2c
 * This value type corresponds to a response value if there was a problem
 * retrieving an actual value.
 */
public class SnmpExceptionVar extends SnmpVar
{
  public SnmpExceptionVar()
  {
  }
  
  public SnmpExceptionVar(int type)
  {
    this.type = type;
  }
  
  public void encode(ASNOutput out)
  {
    // An exception carries no content: just the type byte followed by a zero length.
    out.write(type);
    out.write(0);
  }
  
  //################################################################
  //############## Implementation methods ##########################
  //################################################################

  public String toTagString()
  {
    String exception;
    // Only 128 to 130 are known. Any other type shows as unknown.
    switch(type)
    {
      case 128:
      {
        exception = "SNMPv2 noSuchObject";
        break;
      }
      case 129:
      {
        exception = "SNMPv2 noSuchInstance";
        break;
      }
      case 130:
      {
        exception = "SNMPv2 endOfMibView";
        break;
      }  
      default:
      {
        exception = "unknown";
        break;
      }
    }
    return "EXCEPTION "+exception;
  }
}
