/*
 * Base for every LonIP packet: it owns the common header, the optional NAT block, the retry
 * handshake and the link used by LinkedQueue. make() picks a subclass from the packet-type byte.
 * fromNetworkBytes then parses the header and passes the rest of the stream to the subclass's
 * fromInputStream. toNetworkBytes does the reverse: it writes the header and then calls
 * toOutputStream. retry and responseReceived synchronize on the message itself, so a thread
 * blocked in retry is woken by the thread that handles the reply.
 */
package com.tridium.lonIp.messages;

import com.tridium.lonIp.datatypes.BIpAddress;
import com.tridium.lonIp.datatypes.BIpLonNetworkConfig;
import com.tridium.lonIp.datatypes.BTimeStamp;
import com.tridium.lonIp.link.LonIpAddress;
import com.tridium.lonworks.loncomm.LinkedQueue;
import com.tridium.lonworks.util.LonByteArrayUtil;

import java.net.InetAddress;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

public abstract class LonIpMessage
  implements LinkedQueue.Linkable, LonIp
{

  public static LonIpMessage make( byte[] data )
    throws LonException
  {
    LonIpMessage msg = null;

    // byte 3 holds the packet type
    switch( data[3] )
    {
      case 1:
        msg = new DataMessage();
        break;
      case 3:
      case 113:
        msg = new DeviceRegistration();
        break;
      case 4:
        msg = new ChannelMembership();
        break;
      case 6:
        msg = new SendList();
        break;
      case 7:
        msg = new Acknowledge();
        break;
      case 8:
        msg = new ChannelRouting();
        break;
      case 96:
      case 99:
      case 100:
      case 102:
      case 104:
        msg = new RequestMessage();
        break;
      case 112:
        msg = new StatisticsResp();
        break;
      default:
        msg = new Unknown();
        break;
    }
    if( msg != null )
      msg.fromNetworkBytes( data );
    return msg;
  }

  public boolean isDataMessage()
  {
    return false;
  }

  public byte[] toNetworkBytes()
  {
    LonOutputStream os = new LonOutputStream();

    //header
    os.writeUnsigned16( 0 );
    os.writeUnsigned8( version );
    os.writeUnsigned8( packetType );
    // The extended-header size byte is 3 when the NAT block below is written, otherwise 0.
    os.writeUnsigned8( hasExtendedNat ? 3 : 0 );
    os.writeUnsigned8( protocolFlags );
    os.writeUnsigned16( vendorCode );
    os.writeByteArray( sessionId, 4 );
    os.writeSigned32( sequenceNumber );
    timeStamp.toOutputStream( os );

    //extended header
    if( hasExtendedNat )
    {
      ipAdr.toOutputStream( os );
      natAdr.toOutputStream( os );
      os.writeUnsigned16( ipPort );
      os.writeUnsigned16( 0 );
    }

    //body
    toOutputStream( os );

    //set packetLen
    byte[] data = os.toByteArray();
    int len = data.length;
    // Patches the big-endian length covering header and body; a 300-byte packet gives 0x01 and
    // 0x2C.
    data[0] = (byte)((len >> 8) & 0xff);
    data[1] = (byte)(len & 0xff);
    return data;
  }

  public final void fromNetworkBytes( byte[] data )
    throws LonException
  {
    LonInputStream is = new LonInputStream( data );

    //read header
    packetLength = is.readUnsigned16();
    version = is.readUnsigned8();
    packetType = is.readUnsigned8();
    extendedHdrSize = is.readUnsigned8();
    protocolFlags = is.readUnsigned8();
    vendorCode = is.readUnsigned16();
    sessionId = is.readByteArray( 4 );
    sequenceNumber = is.readSigned32();
    timeStamp = BTimeStamp.fromInputStream( is );

    //read extended header
    if( extendedHdrSize == 3 )
    {
      hasExtendedNat = true;
      ipAdr = BIpAddress.fromInputStream( is );
      natAdr = BIpAddress.fromInputStream( is );
      ipPort = is.readUnsigned16();
      is.readUnsigned16();
    }
    else if( extendedHdrSize > 0 )
    {
      //skip remaining extended headers
      for( int i = 0; i < extendedHdrSize; i++ )
        System.out.println( new StringBuffer().append( "**** extended header " ).append( LonByteArrayUtil.toString( is.readByteArray( 4 ) ) ).toString() );
    }

    //read body
    fromInputStream( is );
  }

  public abstract void fromInputStream( LonInputStream is )
    throws LonException;

  public abstract void toOutputStream( LonOutputStream os );

  /**
   * Marks the message to carry the NAT block; the port is the config server port when addSendlist
   * is true, otherwise the receive port.
   */
  public void addExtendedNat( BIpLonNetworkConfig ipConfig, boolean addSendlist )
  {
    hasExtendedNat = true;
    ipAdr = ipConfig.getMyIpAddress();
    natAdr = ipConfig.getNatIpAddress();
    ipPort = addSendlist ? ipConfig.getConfigServerPort() : ipConfig.getRcvPort();
  }

  /**
   * Waits up to repeatTime milliseconds, or until responseReceived notifies, then counts down; a
   * repeatTime of 0 waits until notified. Starting from retries of 2, two calls return true and
   * the third returns false without waiting. A reply during a wait sets retries to 0, so the
   * decrement makes it -1 and the call returns false.
   */
  public synchronized boolean retry()
  {
    if( retries <= 0 )
      return false;

    try
    {
      this.wait( repeatTime );
    }
    catch( Exception e )
    {
    }

    retries--;
    return retries < 0 ? false : true;
  }

  public synchronized void responseReceived()
  {
    retries = 0;
    this.notify();
  }

  public InetAddress getSrcAddress()
  {
    return srcAddress;
  }

  public void setSrcAddress( InetAddress srcAddress )
  {
    this.srcAddress = srcAddress;
  }

  public int getSrcPort()
  {
    return srcPort;
  }

  public void setSrcPort( int srcPort )
  {
    this.srcPort = srcPort;
  }

  public LinkedQueue.Linkable getNext()
  {
    return next;
  }

  public void setNext( LinkedQueue.Linkable next )
  {
    this.next = next;
  }

  public void setInQueue( boolean inQueue )
  {
    this.inQueue = inQueue;
  }

  public boolean getInQueue()
  {
    return inQueue;
  }

  private final void this_()
  {
    retries = 0;
    repeatTime = 0;

    //header
    version = 1;
    extendedHdrSize = 0;
    protocolFlags = 0;
    vendorCode = 0;
    sessionId = DEFAULT_SESSION_ID;
    timeStamp = BTimeStamp.DEFAULT;

    //extended header
    hasExtendedNat = false;
    ipAdr = null;
    natAdr = null;

    sendList = null;
    srcAddress = null;

    inQueue = false;
    next = null;
  }

  public LonIpMessage()
  {
    this_();
  }

  /**
   * One four-byte array shared as the starting sessionId of every message, so it must not be
   * written into through that field.
   */
  private static final byte[] DEFAULT_SESSION_ID = new byte[4];

  public int retries;
  public int repeatTime;

  //header
  public int packetLength;
  public int version;
  public int packetType;
  public int extendedHdrSize;
  public int protocolFlags;
  public int vendorCode;
  public byte[] sessionId;
  public int sequenceNumber;
  public BTimeStamp timeStamp;

  //extended header
  public boolean hasExtendedNat;
  public BIpAddress ipAdr;
  public BIpAddress natAdr;
  public int ipPort;  

  //server data
  public LonIpAddress sendList;

  private InetAddress srcAddress;
  private int srcPort;
  private boolean inQueue;
  public LinkedQueue.Linkable next;
}
