/*
 * Carries a send list: a date-time, then a one-byte count, three pad bytes and that many entries.
 * Each entry is an address, a 16-bit port and a 16-bit field that is discarded on read and written
 * as zero. ips and ports are parallel arrays, and they must be set, with ports at least as long as
 * ips, before toString or toOutputStream.
 */
package com.tridium.lonIp.messages;

import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.lonIp.datatypes.BIpAddress;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

public class SendList
  extends LonIpMessage
{

  public SendList()
  {
    packetType = 6;
  }

  public String toString()
  {
    StringBuffer text = new StringBuffer();

    text.append( "dateTime=" ).append( dateTime ).append( "\n" );
    // Entries are appended one after another with no separator between them.
    for( int i = 0; i < ips.length; i++ )
      text.append( ips[i] ).append( ":" ).append( ports[i] );
    return text.toString();    
  }

  public void fromInputStream( LonInputStream is )
    throws LonException
  {
    dateTime = BDateTime.fromInputStream( is );
    int numIps = is.readUnsigned8();
    is.readUnsigned8();
    is.readUnsigned16();
    ips = new BIpAddress[numIps];
    ports = new int[numIps];
    for( int i = 0; i < numIps; i++ )
    {
      ips[i] = BIpAddress.fromInputStream( is );
      ports[i] = is.readUnsigned16();
      is.readUnsigned16();
    }
  }

  public void toOutputStream( LonOutputStream os )
  {
    dateTime.toOutputStream( os );
    int numIps = ips.length;
    os.writeUnsigned8( numIps );
    os.writeUnsigned8( 0 );
    os.writeUnsigned16( 0 );
    for( int i = 0; i < numIps; i++ )
    {
      ips[i].toOutputStream( os );
      os.writeUnsigned16( ports[i] );
      os.writeUnsigned16( 0 );
    }
  }

  public BDateTime dateTime;
  public BIpAddress[] ips;
  public int[] ports;
}
