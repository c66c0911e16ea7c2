/*
 * Converts between a LON data packet carried over IP and an NAppBuffer. fromInputStream decodes
 * the bit-packed header, filling a fresh buffer with priority, source address, tag and service
 * type. It also keeps the destination in adrFmt, destSubnetGroup, destNode and destNid, which
 * isMyMessage later tests against a device. toOutputStream builds the header from an existing
 * buffer plus the network's domain and local address, so it needs the two-argument constructor.
 * toNetworkBytes then patches a CRC into the two trailing bytes that toOutputStream wrote as zero.
 */
package com.tridium.lonIp.messages;

import com.tridium.lonworks.enums.BLonCompletionCode;
import com.tridium.lonworks.loncomm.NAppBuffer;

import javax.baja.lonworks.BLonDevice;
import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.LonException;
import javax.baja.lonworks.datatypes.BAddressEntry;
import javax.baja.lonworks.datatypes.BDeviceData;
import javax.baja.lonworks.datatypes.BDomainId;
import javax.baja.lonworks.datatypes.BNeuronId;
import javax.baja.lonworks.datatypes.BSubnetNode;
import javax.baja.lonworks.datatypes.LonAddress;
import javax.baja.lonworks.enums.BLonServiceType;
import javax.baja.lonworks.io.AppBuffer;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * Top level definition message
 * <xmp>
 * Field:
 *  priority         1 bit
 *  flag             1 bit
 *  deltaBl          6 bits
 *  version          2 bits             : 0
 *  pdu type         2 bits
 *  addr Format      2 bits
 *  domain length    2 bits
 *  src Subnet       1 byte
 *  dest flag        1 bit
 *  src Node         7 bits
 *  dest Subnet      1 byte
 *  dest Node / neuron id as needed
 *  domain value
 *  pdu header       1 byte (TPDU/SPDU only)
 *  data
 *  crc              2 bytes
 * </xmp>
 */
public class DataMessage extends LonIpMessage
{

  public boolean isDataMessage() { return true; }

  public void fromInputStream(LonInputStream in) throws LonException
  {
    // Each read builds a new buffer, so the message reflects only the last packet parsed.
    appBuf = NAppBuffer.makeAppBuffer();
    appBuf.setCommand(16);
    // Bit reads below take a byte offset from this mark, a bit position and a width: (0, 7, 1) is
    // the top bit of byte 0.
    in.setBitFieldMark();

    boolean prioritySet = in.readBooleanBit(0, 7, 1);
    appBuf.setPriority(prioritySet);
    // Version sits in the top two bits of byte 1. Anything other than VERSION aborts with a
    // RuntimeException rather than a LonException.
    int version = in.readBit(1, 6, 2);
    if (version != VERSION)
    {
      throw new RuntimeException("Invalid version in DataMessage");
    }

    int pduType = in.readBit(1, 4, 2);
    adrFmt = in.readBit(1, 2, 2);
    int domainLen = in.readBit(1, 0, 2);
    // Maps the 2-bit domain length code to a byte count: 0 stays 0, 1 stays 1, 2 becomes 3, 3
    // becomes 6.
    domainLen = (domainLen == 3) ? 6 : (domainLen == 2) ? 3 : domainLen;

    int sourceSubnet = in.readUnsigned8();
    // Byte 3 holds the destination flag in its top bit and the source node in its low 7 bits.
    boolean isDestNodeAbsent = in.readBooleanBit(3, 7, 1);
    int sourceNode = in.readBit(3, 0, 7);
    BSubnetNode sn = BSubnetNode.make(sourceSubnet, sourceNode);
    appBuf.setSourceAddress(sn);

    // system(subnet) broadcast zero when addressType==BROADCAST
    // group when : addressType == GROUP, GROUP_RESPONSE
    destSubnetGroup = in.readUnsigned8();


    appBuf.getReadBuffer()[5] = (byte)adrFmt;

    // The address format decides what follows. SUBNET_NODE takes the node from the low 7 bits of
    // byte 5 and reads two further bytes when the flag is clear. NEURON_ID reads a 6-byte id.
    // BROADCAST and GROUP read nothing more here.
    switch(adrFmt)
    {
      case SUBNET_NODE:
        destNode = in.readBit(5, 0, 7);
        if (!isDestNodeAbsent) in.readByteArray(2);
        break;
      case NEURON_ID:
        this.destNid = BNeuronId.make(in.readByteArray(6));
    }

    // domain value is read but not kept
    BDomainId.make(domainLen, in.readByteArray(domainLen));

    // Re-marks so the PDU header byte after the domain is addressed as byte 0.
    in.setBitFieldMark();

    int tag, svc;
    // For TPDU and SPDU, the service code is in bits 4 to 6 and the tag in the low 4 bits. Acks
    // and responses go to queue 6 with a success completion code. Service codes not listed leave
    // the service type unset, and APDU is treated as unacked.
    switch (pduType)
    {
      case TPDU:
        svc = in.readBit(0, 4, 3);
        tag = in.readBit(0, 0, 4);
        appBuf.setTag(tag);
        appBuf.setExplicitAddress(true);
        switch (svc)
        {
          case TPDU_ACKD:
            appBuf.setServiceType(BLonServiceType.acked, true);
            break;
          case TPDU_UN_ACKD_RPT:
            appBuf.setServiceType(BLonServiceType.unackedRpt, true);
            break;
          case TPDU_ACK:
            appBuf.setQueue(6);
            appBuf.setComplCode(BLonCompletionCode.succeeds);
            break;
          case TPDU_REMINDER:
          case TPDU_REM_MSG:
            throw new RuntimeException("TPDU not implemented");
        }
        break;
      case SPDU:
        svc = in.readBit(0, 4, 3);
        tag = in.readBit(0, 0, 4);
        appBuf.setTag(tag);
        appBuf.setExplicitAddress(true);
        switch (svc)
        {
          case SPDU_REQUEST:
            appBuf.setServiceType(BLonServiceType.request, true);
            break;
          case SPDU_RESPONSE:
            appBuf.setQueue(6);
            appBuf.setResp(true);
            appBuf.setComplCode(BLonCompletionCode.succeeds);
            break;
          case SPDU_REMINDER:
          case SPDU_REM_MSG:
            throw new RuntimeException("SPDU_REMINDER not implemented");
        }
        break;
      case AuthPDU:
        System.out.println("Authenticated pdu - not implemented.");
        break;
      case APDU:
        appBuf.setServiceType(BLonServiceType.unacked, true);
        break;
    }

    // remaining bytes less the 2 byte crc
    int payload = packetLength - in.position() - 2;
    // Example: packetLength 20 with the stream at 15 leaves 3 data bytes. A negative value means
    // the header overran the packet.
    if (payload < 0)
    {
      throw new RuntimeException("Invalid packet length in DataMessage");
    }
    appBuf.readMessage(in, payload);
  }

  /**
   * Valid only after fromInputStream. BROADCAST to subnet 0 matches every device, otherwise
   * subnets must be equal. GROUP matches any group entry in the device's address table with the
   * same number. SUBNET_NODE needs both subnet and node equal.
   */
  public boolean isMyMessage(BLonDevice device)
  {
    BDeviceData data = device.getDeviceData();
    BSubnetNode sn = data.getSubnetNodeId();
    boolean result = false;
    switch(adrFmt)
    {
      case BROADCAST:
        // system(subnet) broadcast zero when addressType==BROADCAST
        result =  ((destSubnetGroup == 0) || (sn.getSubnetId() == destSubnetGroup));
        break;
      case GROUP:
        BAddressEntry[] adTable = data.getAddressTable().getAddresses();
        for (int i=0; i<adTable.length; i++)
        {
          if (adTable[i].isGroupAddress() && (adTable[i].getGroupOrSubnet() == destSubnetGroup)) return true;
        }
        break;
      case SUBNET_NODE:
        result = (destSubnetGroup == sn.getSubnetId() && destNode == sn.getNodeId());
        break;
      case NEURON_ID:
        return destNid.equals(data.getNeuronId());
    }
    return result;
  }

  public void toOutputStream(LonOutputStream out)
  {
    out.setBitFieldMark();
    // priority
    out.writeBooleanBit(appBuf.isPriority(), 0, 7, 1);
    out.writeBooleanBit(false, 0, 6, 1);  // !sndr_is_local
    out.writeBit(getDeltaBl(), 0, 0, 6); // deltaBl
    // version
    out.writeBit(0, 1, 6, 2);

    // isResp takes precedence over the service type. An unmapped service type throws after the
    // first header byte is already written.
    int lonType = 0;
    int pduType = 0;
    BLonServiceType st = appBuf.getServiceType();
    if (appBuf.isResp()) // SPDU RESPONSE (echo request)
    {
      pduType = SPDU;
      lonType = SPDU_RESPONSE;
    }
    else if (st == BLonServiceType.acked) // tpdu with ack serviceType
    {
      pduType = TPDU;
      lonType = TPDU_ACKD;
    }
    else if (st == BLonServiceType.unackedRpt) // tpdu unackedRpt
    {
      pduType = TPDU;
      lonType = TPDU_UN_ACKD_RPT;
    }
    else if (st == BLonServiceType.request) // spdu request
    {
      pduType = SPDU;
      lonType = SPDU_REQUEST;
    }
    else if (st == BLonServiceType.unacked)
    {
      pduType = APDU;
      lonType = 0; // zeroed
    }
    else // unknown
    {
      throw new RuntimeException("Unknown format type");
    }

    // Write pdu type
    out.writeBit(pduType, 1, 4, 2);

    // Also stores destAddr, which the casts in the address switch below rely on.
    int addrFmt = getAddressFormat();
    // lon must be non-null, which only the two-argument constructor provides.
    BDomainId domain = lon.getLonNetmgmt().getDomainId();

    out.writeBit(addrFmt & 0x03, 1, 2, 2);
    int domainLen = domain.getLength();
    // Inverse of the read mapping: 6 becomes 3, 3 becomes 2, 0 and 1 are unchanged.
    out.writeBit((domainLen == 6) ? 3 : (domainLen == 3) ? 2 : domainLen, 1, 0, 2);

    BSubnetNode loc = lon.getLocalLonDevice().getSubnetNodeAddress();
    // Every format writes the local subnet and node with the flag bit set. BROADCAST then writes a
    // zero destination subnet. SUBNET_NODE writes the destination subnet and node. NEURON_ID
    // writes a zero subnet and the 6-byte id.
    switch(addrFmt)
    {
      case BROADCAST:
        out.writeUnsigned8(loc.getSubnetId());
        out.writeBit(1, 3, 7, 1);
        out.writeBit(loc.getNodeId(), 3, 0, 7);
        //Subnet dest bits if not broadcast else 0 for subnet
        out.writeUnsigned8(0);
        break;
      case SUBNET_NODE:
        BSubnetNode dst = (BSubnetNode)destAddr;
        out.writeUnsigned8(loc.getSubnetId());
        out.writeBit(1, 3, 7, 1);
        out.writeBit(loc.getNodeId(), 3, 0, 7);

        out.writeUnsigned8(dst.getSubnetId());
        out.writeBit(1, 5, 7, 1);
        out.writeBit(dst.getNodeId(), 5, 0, 7);
        break;
      case NEURON_ID:
        BNeuronId nid = (BNeuronId)destAddr;
        out.writeUnsigned8(loc.getSubnetId());
        out.writeBit(1, 3, 7, 1);
        out.writeBit(loc.getNodeId(), 3, 0, 7);

        out.writeUnsigned8(0);  // dest subnet zero
        out.writeByteArray(nid.getByteArray(), 6);
    }

    // A zero-length domain adds no bytes, matching the zero-byte domain read on input.
    if (domain.getLength() > 0)
    {
      out.writeByteArray(domain.getDomainId());
    }

    //start of bit field
    out.setBitFieldMark();

    // Only TPDU and SPDU carry the header byte: auth flag in the top bit, service code in bits 4
    // to 6, tag in the low 4 bits.
    switch(pduType)
    {
      case TPDU:
      case SPDU:
        out.writeBooleanBit(appBuf.isAuthenticate(), 0, 7, 1); //auth octet bits
        out.writeBit(lonType, 0, 4, 3);
        out.writeBit(appBuf.getTag(), 0, 0, 4);
        break;
      case AuthPDU:
        // not implemented
        break;
    }

    //write payload
    appBuf.writeMessage(out);
    //write crc as zero
    out.writeUnsigned16(0);
  }

  /**
   * Computes the CRC over everything except the two placeholder bytes and stores it high byte
   * first. For example, 0x1A2B becomes 0x1A then 0x2B.
   */
  public byte[] toNetworkBytes()
  {
    byte[] buf = super.toNetworkBytes();
    int chksum = calculateChecksum(buf, buf.length - 2);
    buf[buf.length-2] = (byte)(chksum>>8 & 0xff);
    buf[buf.length-1] = (byte)(chksum & 0xff);
    return buf;
  }

    // returns the deltaBl field
  private final int getDeltaBl()
  {
    // The deltaBl field written into the low 6 bits of byte 0 is always 1.
    return 1;
  }

  // CRC-16 (polynomial 0x1021, initial 0xFFFF, result inverted)
  private static final int calculateChecksum(byte[] buf, int length)
  {
    int crc = 0xFFFF;

    for(int i = 0; i < length; i++)
    {
      // Java bytes are signed, so 0x80 arrives as -128; masking restores 128 before bit tests.
      int bites = buf[i];
      bites &= 0xFF;

      for (int k=0; k<8; k++)
      {
        // Bit-serial form: when the CRC's top bit differs from the next data bit, the shifted CRC
        // is XORed with the polynomial. The 0xFFFF masks keep the int at 16 bits.
        int tmp1 = (crc & 0x8000)>0?1:0;
        int tmp2 = (bites & 0x80)>0?1:0;
        crc = (crc<<1) & 0xFFFF;
        if (tmp1 != tmp2)
        {
          crc ^= 0x1021;
          crc &= 0xFFFF;
        }
        bites = (bites<<1) & 0xFF;
      }
    }
    return crc ^ 0xFFFF;
  }

  /**
   * Maps the buffer's address type to a wire format: 1 to SUBNET_NODE, 2 to NEURON_ID, 3 to
   * BROADCAST. Type 127, the local device, and any other value throw.
   */
  private final int getAddressFormat()
  {
    destAddr = appBuf.getDestAddress();
    byte adrType = (byte)destAddr.getAddressType();
    switch(adrType)
    {
      case 1:
        return SUBNET_NODE;
      case 2:
        return NEURON_ID;
      case 3:
        return BROADCAST;
      case 127:
        throw new RuntimeException("Attempt to communicate with local device. " + appBuf);
    }
    throw new RuntimeException("Invalid address type in app buffer. " + appBuf);

  }

  private final void initialize()
  {
    appBuf = null;
    lon = null;
  }

  // protocol constants
  private static final int VERSION = 0;
  /**
   * PDU type codes held in bits 4 and 5 of header byte 1.
   */
  private static final int TPDU = 0;
  private static final int SPDU = 1;
  private static final int AuthPDU = 2;
  private static final int APDU = 3;

  private static final int TPDU_ACKD = 0;
  private static final int TPDU_UN_ACKD_RPT = 1;
  private static final int TPDU_ACK = 2;
  private static final int TPDU_REMINDER = 4;
  private static final int TPDU_REM_MSG = 5;

  private static final int SPDU_REQUEST = 0;
  private static final int SPDU_RESPONSE = 2;
  private static final int SPDU_REMINDER = 4;
  private static final int SPDU_REM_MSG = 5;

  /**
   * Address format codes held in bits 2 and 3 of header byte 1.
   */
  private static final int BROADCAST = 0;
  private static final int GROUP = 1;
  private static final int SUBNET_NODE = 2;
  private static final int GROUP_RESPONSE = 2;
  private static final int NEURON_ID = 3;

  //address format type
  int adrFmt;

  //subnet groupId
  int destSubnetGroup;
  //on SUBNET_NODE
  int destNode;
  //neuron id of remote device
  BNeuronId destNid;
  //address
  LonAddress destAddr;
  //application buffer
  NAppBuffer appBuf;
  //lon
  BLonNetwork lon;

  /**
   * Zero argument (default) constructor.
   */
  public DataMessage()
  {
    // Sets neither packetType nor lon. It suits parsing, since toOutputStream dereferences lon.
    initialize();
  }

  /**
   * Construct a data message from the appBuf and lon arguments.
   */
  public DataMessage(NAppBuffer appBuf, BLonNetwork lon)
  {
    initialize();
    this.packetType = 1;
    this.lon = lon;
    this.appBuf = appBuf;
  }

  /**
   * Returns the buffer passed to the constructor or built by the last fromInputStream.
   */
  public AppBuffer getAppBuffer()
  {
    return appBuf;
  }

}
