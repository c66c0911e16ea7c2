/*
 * Keeps the body of any packet whose type make() does not map as raw bytes, and writes those bytes
 * back unchanged.
 */
package com.tridium.lonIp.messages;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

public class Unknown
  extends LonIpMessage
{

  public void fromInputStream( LonInputStream is )
    throws LonException
  {
    // The body length is the header's packet length less 20, clamped between zero and the bytes
    // left.
    int len = packetLength - 20;
    if( len < 0 )
      len = 0;
    if( len > is.available() )
      len = is.available();
    msg = is.readByteArray( len );
  }

  public void toOutputStream( LonOutputStream os )
  {
    os.writeByteArray( msg );
  }

  public byte[] msg;
}
