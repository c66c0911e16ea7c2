// Stands in for a part this project does not ship (com.tridium.bacnet.asn).
package com.tridium.bacnet.asn;

/**
 * AsnException: BACnet encoded data that cannot be read as expected.
 */
public class AsnException
  extends RuntimeException
{
  public AsnException(String msg) { super(msg); }
}
