/*
 * Serializes a channel routing packet, type 8. The header holds a date-time, multicast and unicast
 * ports and addresses, and four one-byte flags mapped to enums. Three tables follow: neuron ids,
 * subnet/node records and domain records. Table sizes travel as byte lengths and are converted to
 * and from record counts by dividing or multiplying by each record's size. Each subnet/node record
 * points into the neuron id and domain tables by index, and toString resolves those indices to
 * print a readable routing summary.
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
import javax.baja.lonworks.datatypes.BDomainId;
import javax.baja.lonworks.datatypes.BNeuronId;
import javax.baja.lonworks.datatypes.BSubnetNode;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

public class ChannelRouting extends LonIpMessage
{

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("dateTime=").append(dateTime).append("\n");
    sb.append(ipFlags).append(":").append(routerType).append(":").append(cnFlags).append(":").append(nodeType).append("\n");
    sb.append("ucIpAdr=").append(ucIpAdr).append(":").append(ucIpPort).append("\n");

    for (int i=0; i<snRec.length; i++)
    {
      SubnetNodeRecord rec = snRec[i];
      sb.append("s\\n=").append(rec.sn).append(":");
      // Indices come straight from the wire and are not checked on read. An index past a table's
      // end just omits that part of the text.
      if (nids.length > rec.nidNdx)
      {
        BNeuronId id = nids[rec.nidNdx];
        sb.append("id=").append(id.toString()).append("\n");
      }
      if (domRec.length > rec.domainNdx)
      {
        DomainRecord dRec = domRec[rec.domainNdx];
        sb.append("s\\n mask=").append(LonByteArrayUtil.toString(dRec.subnetMask)).append("\n");
        sb.append("grp mask=").append(LonByteArrayUtil.toString(dRec.groupMask)).append("\n");
        sb.append("domainId=").append(dRec.domainId).append("\n");
      }
    }
    return sb.toString();
  }

  public void fromInputStream(LonInputStream in) throws LonException
  {
    dateTime = BDateTime.fromInputStream(in);
    mcIpPort = in.readUnsigned16();
    ucIpPort = in.readUnsigned16();
    mcIpAdr = BIpAddress.fromInputStream(in);
    ucIpAdr = BIpAddress.fromInputStream(in);
    // Each flag byte is turned into its enum through makeValid; toOutputStream writes the enum
    // back with getOrdinal.
    ipFlags = BIpLonIpFlagsEnum.makeValid(in.readUnsigned8());
    routerType = BIpLonRouterTypeEnum.makeValid(in.readUnsigned8());
    cnFlags =  BIpLonCnFlagsEnum.makeValid(in.readUnsigned8());
    nodeType =  BIpLonNodeTypeEnum.makeValid(in.readUnsigned8());
    // The wire carries byte lengths, so they are divided by record size: 18 gives 3 neuron ids of
    // 6 bytes. Integer division drops any remainder, and only whole records are read.
    int nidLen = in.readUnsigned16()/6;
    in.readUnsigned16(); //reserved
    int snRecLen = in.readUnsigned16()/6;
    // A domain record is 72 bytes: two 32-byte masks, a length byte, a reserved byte and a 6-byte
    // domain id.
    int domRecLen = in.readUnsigned16()/72;
    nids = new BNeuronId[nidLen];
    for (int i=0; i<nidLen; i++)
    {
      nids[i] = BNeuronId.make(in.readByteArray(6));
    }

    snRec = new SubnetNodeRecord[snRecLen];
    for (int i=0; i<snRecLen; i++)
    {
      SubnetNodeRecord rec = new SubnetNodeRecord();
      // Subnet byte then node byte, followed by two 16-bit indices: 6 bytes per record.
      rec.sn = BSubnetNode.make(in.readUnsigned8(), in.readUnsigned8());
      rec.domainNdx = in.readUnsigned16();
      rec.nidNdx = in.readUnsigned16();
      snRec[i] = rec;
    }

    domRec = new DomainRecord[domRecLen];
    for (int i=0; i<domRecLen; i++)
    {
      DomainRecord rec = new DomainRecord();
      rec.subnetMask = in.readByteArray(32);
      rec.groupMask = in.readByteArray(32);
      // The length byte is passed to BDomainId while all 6 id bytes are always consumed, keeping
      // the record at 72 bytes.
      int length = in.readUnsigned8();
      in.readUnsigned8(); //reserved
      rec.domainId = BDomainId.make(length, in.readByteArray(6));
      domRec[i] = rec;
    }


  }

  public void toOutputStream(LonOutputStream out)
  {
    dateTime.toOutputStream(out);
    out.writeUnsigned16(mcIpPort);
    out.writeUnsigned16(ucIpPort);
    mcIpAdr.toOutputStream(out);
    ucIpAdr.toOutputStream(out);
    out.writeUnsigned8(ipFlags.getOrdinal());
    out.writeUnsigned8(routerType.getOrdinal());
    out.writeUnsigned8(cnFlags.getOrdinal());
    out.writeUnsigned8(nodeType.getOrdinal());
    // Counts come from the array lengths. The constructor leaves nids, snRec, domRec and dateTime
    // null, so all must be set before writing.
    int nidLen = nids.length;
    int snRecLen = snRec.length;
    int domRecLen = domRec.length;
    // Inverse of the division in fromInputStream: 3 domain records are written as 216, and 4
    // neuron ids as 24.
    out.writeUnsigned16(nidLen*6);
    out.writeUnsigned16(0); //reserved
    out.writeUnsigned16(snRecLen*6);
    out.writeUnsigned16(domRecLen*72);

    //nids
    for (int i=0; i<nidLen; i++)
    {
      // Exactly 6 bytes per neuron id, matching the 6-byte record size used in the length field.
      out.writeByteArray(nids[i].getByteArray(), 6);
    }

    //subnet node records
    for (int i=0; i<snRecLen; i++)
    {
      SubnetNodeRecord rec = snRec[i];
      out.writeUnsigned8(rec.sn.getSubnetId());
      out.writeUnsigned8(rec.sn.getNodeId());
      out.writeUnsigned16(rec.domainNdx);
      out.writeUnsigned16(rec.nidNdx);
    }

    //domain records
    for (int i=0; i<domRecLen; i++)
    {
      DomainRecord rec = domRec[i];
      out.writeByteArray(rec.subnetMask, 32);
      out.writeByteArray(rec.groupMask, 32);
      out.writeUnsigned8(rec.domainId.getLength());
      out.writeUnsigned8(0); //reserved
      // Always 6 id bytes, whatever the domain length, so each record stays 72 bytes.
      out.writeByteArray(rec.domainId.getDomainId(), 6);
    }
  }

  /**
   * Defaults describe a station: the flags come from LonIp constants, while ports are zero and
   * addresses take BIpAddress.DEFAULT.
   */
  private final void initialize()
  {
    mcIpPort = 0;
    ucIpPort = 0;
    mcIpAdr = BIpAddress.DEFAULT;
    ucIpAdr = BIpAddress.DEFAULT;
    ipFlags = LonIp.STATION_IP_FLAG;
    routerType = LonIp.STATION_ROUTER_TYPE;
    cnFlags = LonIp.STATION_FLAG;
    nodeType = LonIp.STATION_NODE_TYPE;
  }

  public BDateTime dateTime;
  public int mcIpPort;
  public int ucIpPort;
  public BIpAddress mcIpAdr;
  public BIpAddress ucIpAdr;
  public BIpLonIpFlagsEnum ipFlags;
  public BIpLonRouterTypeEnum routerType;
  public BIpLonCnFlagsEnum cnFlags;
  public BIpLonNodeTypeEnum nodeType;
  public BNeuronId[] nids;
  public SubnetNodeRecord[] snRec;
  public DomainRecord[] domRec;

  public ChannelRouting()
  {
    initialize();
    this.packetType = 8;
  }

  /**
   * The index fields select entries in nids and domRec of the same message.
   */
  public static class SubnetNodeRecord
  {
    public BSubnetNode sn;
    public int domainNdx;
    public int nidNdx;
  }

  /**
   * Both masks are read as 32 bytes each, and writing emits 32 bytes of each.
   */
  public static class DomainRecord
  {
    public byte[] subnetMask;
    public byte[] groupMask;
    public BDomainId domainId;
  }

}
