/*
 * Encodes request packets, which make() builds for types 96, 99, 100, 102 and 104. The body is a
 * date-time, a flags byte, request and segment ids, a since date-time, an address and an optional
 * port trailer. The typed constructors stamp the current time and set requestAll. The no-argument
 * form leaves dateTime and since null until fromInputStream fills them.
 */
package com.tridium.lonIp.messages;

import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.lonIp.datatypes.BIpAddress;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

public class RequestMessage
  extends LonIpMessage
{

  public RequestMessage()
  {
    this_();
  }

  public RequestMessage( int packetType )
  {
    this( packetType, BDateTime.DEFAULT );
  }

  public RequestMessage( int packetType, BDateTime since )
  {
    this_();

    this.packetType = packetType;
    this.dateTime = BDateTime.make();
    this.requestId = 1;
    this.reason = 0;
    this.requestAll = 0x04;
    this.since = since;
  }

  public void fromInputStream( LonInputStream is )
    throws LonException
  {
    dateTime = BDateTime.fromInputStream( is );
    int flags = is.readUnsigned8();
    // Bits 0–1 are reason, bit 2 is requestAll and bit 3 is clear. requestAll is kept unshifted so
    // it ORs straight back on output. For example, 0x0D gives reason 1, requestAll 4 and clear
    // true.
    reason = flags & 0x03;
    requestAll = flags & 0x04;
    clear = (flags & 0x08) > 0 ? true : false;
    requestId = is.readUnsigned16();
    segmentId = is.readUnsigned8();
    since = BDateTime.fromInputStream( is );
    ipAddress = BIpAddress.fromInputStream( is );
    // The trailer is optional: four or more remaining bytes mean a skipped 16-bit field, then the
    // port; toOutputStream writes it only for a positive port.
    if( is.available() >= 4 )
    {
      is.readUnsigned16();
      ipUcPort = is.readUnsigned16();
    }
  }

  public void toOutputStream( LonOutputStream os )
  {
    dateTime.toOutputStream( os );
    os.writeUnsigned8( reason | requestAll | (clear ? 0x08 : 0 ) );
    os.writeUnsigned16( requestId );
    os.writeUnsigned8( segmentId );
    since.toOutputStream( os );
    ipAddress.toOutputStream( os );
    if( ipUcPort > 0 )
    {
      os.writeUnsigned16( 0 );
      os.writeUnsigned16( ipUcPort );
    }
  }

  private final void this_()
  {
    ipAddress = BIpAddress.DEFAULT;
    ipUcPort = 0;
  }

  public BDateTime dateTime;
  public int reason;
  public int requestAll;
  public boolean clear;
  public int requestId;
  public int segmentId;
  public BDateTime since;
  public BIpAddress ipAddress;
  public int ipUcPort;
}
