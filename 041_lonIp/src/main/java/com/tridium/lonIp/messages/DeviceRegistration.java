/*
 * Carries a device registration body: station flags, a unicast address, server and time-server
 * addresses, multicast address and port pairs, an id and a name. fromInputStream and
 * toOutputStream walk the same field order, so a field added to one must be added at the same
 * place in the other. Both constructors preset the fields through this_. The no-argument form
 * leaves packetType to be filled from the header when make() parses a packet of type 3 or 113.
 * mcIps, mcPorts, id and name are not preset, and they must be assigned before toOutputStream is
 * called.
 */
package com.tridium.lonIp.messages;

import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.lonIp.datatypes.BIpAddress;
import com.tridium.lonIp.enums.BIpLonCnFlagsEnum;
import com.tridium.lonIp.enums.BIpLonIpFlagsEnum;
import com.tridium.lonIp.enums.BIpLonNodeTypeEnum;
import com.tridium.lonIp.enums.BIpLonRouterTypeEnum;
import com.tridium.lonworks.util.LonByteArrayUtil;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

public class DeviceRegistration
  extends LonIpMessage
{

  public DeviceRegistration()
  {
    this_();
  }

  /**
   * Used when building an outgoing registration; the type given here is what toNetworkBytes writes
   * into the header.
   */
  public DeviceRegistration( int packetType )
  {
    this_();

    this.packetType = packetType;
  }

  public String toString()
  {
    StringBuffer text = new StringBuffer();

    text.append( "dateTime=" ).append( dateTime ).append( "\n" );
    text.append( ipFlags ).append( ":" ).append( routerType ).append( ":" ).append( cnFlags ).append( ":" ).append( nodeType ).append( "\n" );
    text.append( "ipAddress=" ).append( ucIpAdr ).append( ":" ).append( ucIpPort ).append( "\n" );
    // An address still equal to BIpAddress.DEFAULT is treated as unset and is left out of the
    // text, together with its port.
    if( !BIpAddress.DEFAULT.equals( configServerIp ) )
      text.append( "configServer=" ).append( configServerIp ).append( ":" ).append( configServerPort ).append( "\n" );
    if( !BIpAddress.DEFAULT.equals( primaryTimeIp ) )
      text.append( "primaryTime=" ).append( primaryTimeIp ).append( ":" ).append( primaryTimePort ).append( "\n" );
    if( !BIpAddress.DEFAULT.equals( secondaryTimeIp ) )
      text.append( "secondaryTime=" ).append( secondaryTimeIp ).append( ":" ).append( secondaryTimePort ).append( "\n" );
    text.append( "chanMembershipDt=" ).append( chanMembershipDt ).append( "\n" );
    text.append( "sendlistDt=" ).append( sendlistDt ).append( "\n" );
    text.append( "id=" ).append( LonByteArrayUtil.toString( id ) ).append( "\n" );
    return text.toString();
  }

  public void fromInputStream( LonInputStream is )
    throws LonException
  {
    dateTime = BDateTime.fromInputStream( is );
    ipFlags = BIpLonIpFlagsEnum.makeValid( is.readUnsigned8() );
    routerType = BIpLonRouterTypeEnum.makeValid( is.readUnsigned8() );
    cnFlags = BIpLonCnFlagsEnum.makeValid( is.readUnsigned8() );
    nodeType = BIpLonNodeTypeEnum.makeValid( is.readUnsigned8() );
    // The multicast count and the id length arrive in the fixed part, but their data comes only
    // after all fixed fields, so both are held until then.
    int numIps = is.readUnsigned8();
    is.readUnsigned8(); //rtrMaxIstRate
    channelTimeout = is.readUnsigned16();
    int idLen = is.readUnsigned16();
    ucIpPort = is.readUnsigned16();
    ucIpAdr = BIpAddress.fromInputStream( is );
    chanMembershipDt = BDateTime.fromInputStream( is );
    sendlistDt = BDateTime.fromInputStream( is );
    configServerIp = BIpAddress.fromInputStream( is );
    primaryTimeIp = BIpAddress.fromInputStream( is );
    secondaryTimeIp = BIpAddress.fromInputStream( is );
    configServerPort = is.readUnsigned16();
    primaryTimePort = is.readUnsigned16();
    secondaryTimePort = is.readUnsigned16();
    // A 16-bit field that is read and discarded; toOutputStream writes zero in its place.
    is.readUnsigned16();

    //read mc IPs
    mcIps = new BIpAddress[numIps];
    mcPorts = new int[numIps];
    for( int i = 0; i < numIps; i++ )
    {
      mcIps[i] = BIpAddress.fromInputStream( is );
      mcPorts[i] = is.readUnsigned16();
      is.readUnsigned16(); //mcIpIdx
    }

    //read id
    id = is.readByteArray( idLen );

    //read name
    int nameLen = is.readUnsigned8();
    name = is.readCharArray( nameLen );
  }

  public void toOutputStream( LonOutputStream os )
  {
    // The count is written as one byte, and mcPorts must hold at least as many entries as mcIps.
    int numMcIps = mcIps.length;

    dateTime.toOutputStream( os );
    os.writeUnsigned8( ipFlags.getOrdinal() );
    os.writeUnsigned8( routerType.getOrdinal() );
    os.writeUnsigned8( cnFlags.getOrdinal() );
    os.writeUnsigned8( nodeType.getOrdinal() );
    os.writeUnsigned8( numMcIps );
    os.writeUnsigned8( 0 );//rtrMaxIstRate
    os.writeUnsigned16( channelTimeout );
    os.writeUnsigned16( id.length );
    os.writeUnsigned16( ucIpPort );
    ucIpAdr.toOutputStream( os );
    chanMembershipDt.toOutputStream( os );
    sendlistDt.toOutputStream( os );
    configServerIp.toOutputStream( os );
    primaryTimeIp.toOutputStream( os );
    secondaryTimeIp.toOutputStream( os );
    os.writeUnsigned16( configServerPort );
    os.writeUnsigned16( primaryTimePort );
    os.writeUnsigned16( secondaryTimePort );
    os.writeUnsigned16( 0 );
    for( int i = 0; i < numMcIps; i++ )
    {
      mcIps[i].toOutputStream( os );
      os.writeUnsigned16( mcPorts[i] );
      os.writeUnsigned16( 0 ); //mcIpIdx
    }
    os.writeByteArray( id );
    // The count written is one more than the string length, and it is passed unchanged to
    // writeCharArray; for the name "abc" the count byte is 4.
    int nameLen = name.length() + 1;
    os.writeUnsigned8( nameLen );
    os.writeCharArray( name, nameLen );
  }

  /**
   * Presets shared by both constructors; configServerPort, ucIpPort, the arrays and name keep the
   * Java defaults of zero or null.
   */
  private final void this_()
  {
    dateTime = BDateTime.DEFAULT;
    ipFlags = LonIp.STATION_IP_FLAG;
    routerType = LonIp.STATION_ROUTER_TYPE;
    cnFlags = LonIp.STATION_FLAG;
    nodeType = LonIp.STATION_NODE_TYPE;
    channelTimeout = 0;
    ucIpAdr = BIpAddress.DEFAULT;
    chanMembershipDt = BDateTime.DEFAULT;
    sendlistDt = BDateTime.DEFAULT;
    configServerIp = BIpAddress.DEFAULT;
    primaryTimeIp = BIpAddress.DEFAULT;
    secondaryTimeIp = BIpAddress.DEFAULT;
    primaryTimePort = 0;
    secondaryTimePort = 0;
  }

  public BDateTime dateTime;
  public BIpLonIpFlagsEnum ipFlags;
  public BIpLonRouterTypeEnum routerType;
  public BIpLonCnFlagsEnum cnFlags;
  public BIpLonNodeTypeEnum nodeType;
  public int channelTimeout;
  public int ucIpPort;
  public BIpAddress ucIpAdr;
  public BDateTime chanMembershipDt;
  public BDateTime sendlistDt;
  public BIpAddress configServerIp;
  public BIpAddress primaryTimeIp;
  public BIpAddress secondaryTimeIp;
  public int configServerPort;
  public int primaryTimePort;
  public int secondaryTimePort;

  //mc data
  public BIpAddress[] mcIps;
  public int[] mcPorts;

  public byte[] id;
  public String name;
}
