/*
 * Serializes a channel membership packet, type 4: two date-times, then a list of member endpoints.
 * Each member is held across three parallel arrays (address, port, routing date-time) that share
 * one index. fromInputStream sizes all three from a 16-bit count. toOutputStream walks them by the
 * length of ips, skipping reserved fields on read and writing zeros for them on write.
 */
package com.tridium.lonIp.messages;

import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.lonIp.datatypes.BIpAddress;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

public class ChannelMembership extends LonIpMessage
{

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("dateTime=").append(dateTime).append("\n");
    sb.append("sendlistDt=").append(sendlistDt).append("\n");
    // Assumes ports and chanRouteTime have at least ips.length entries; ips is null until a read
    // or an assignment.
    for (int i=0; i<ips.length; i++)
    {
      sb.append(ips[i]).append(":").append(ports[i]).append("  ").append(chanRouteTime[i]).append("\n");
    }
    return sb.toString();
  }

  public void fromInputStream(LonInputStream in) throws LonException
  {
    dateTime = BDateTime.fromInputStream(in);
    sendlistDt = BDateTime.fromInputStream(in);
    in.readSigned32(); //reserved
    // The count ranges 0 to 65535; zero gives empty arrays and no per-member reads.
    int num = in.readUnsigned16();
    in.readUnsigned16(); //reserved
    ips = new BIpAddress[num];
    ports = new int[num];
    chanRouteTime = new BDateTime[num];
    for (int i=0; i<num; i++)
    {
      ips[i] = BIpAddress.fromInputStream(in);
      ports[i] = in.readUnsigned16();
      // Each member occupies address, 2-byte port, 2 reserved bytes and a date-time, in that
      // order.
      in.readUnsigned16(); //reserved
      chanRouteTime[i] = BDateTime.fromInputStream(in);
    }
  }

  public void toOutputStream(LonOutputStream out)
  {
    dateTime.toOutputStream(out);
    sendlistDt.toOutputStream(out);
    out.writeSigned32(0);   //reserved

    // The count comes from ips alone, so the other two arrays must be at least as long.
    int num = ips.length;
    out.writeUnsigned16(num);
    out.writeUnsigned16(0); //reserved
    for (int i=0; i<num; i++)
    {
      ips[i].toOutputStream(out);
      out.writeUnsigned16(ports[i]);
      out.writeUnsigned16(0); //reserved
      chanRouteTime[i].toOutputStream(out);
    }
  }

  /**
   * Sets only the two header date-times; the member arrays stay null.
   */
  private final void initialize()
  {
    dateTime = BDateTime.DEFAULT;
    sendlistDt = BDateTime.DEFAULT;
  }

  public BDateTime dateTime;
  public BDateTime sendlistDt;
  public BIpAddress[] ips;
  public int[] ports;
  public BDateTime[] chanRouteTime;

  public ChannelMembership()
  {
    initialize();
    this.packetType = 4;
  }

}
