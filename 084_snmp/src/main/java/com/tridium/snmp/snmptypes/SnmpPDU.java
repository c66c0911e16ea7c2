package com.tridium.snmp.snmptypes;

import com.tridium.snmp.BSnmpDevice;
import com.tridium.snmp.util.SnmpUtil;

import java.net.InetAddress;
import java.util.Vector;

import javax.baja.sys.BAbsTime;

/**
 *
 *         Container for SNMP Pdu data.  The SNMP Baja driver will be
 *         using this class to contain both inbound and outbound
 *         SNMP pdu's.
 */

public class SnmpPDU implements SnmpConst
{
  /////////////////////////////////////////////////////////////////
  // Class SnmpPDUConstructors
  /////////////////////////////////////////////////////////////////

  /**
   * Constructor for an empty SnmpPDU.
   */
  public SnmpPDU()
  {
    vars = new Vector(); // of SnmpVar
  }

  /**
   * Constructor for creating outbound SnmpPDU data from BSnmpDevice information
   */
  public SnmpPDU(BSnmpDevice dev, int command)
  {
    setVersion(dev.getVersion());
    setReqid(dev.snmpNet().getNextReqid());
    setCommand(command);
    setRemotePort(dev.getPort());
    setDestinationIp(dev.getInetAddress());
    setCommunity(dev.getCommunity());
    vars = new Vector(); // of SnmpVar
  }

  /**
   * Decodes a received datagram. If decoding fails part way, the fields read so far keep their
   * values and the rest stay at their defaults, so vars may be null.
   */
  public SnmpPDU(byte pdu[])
  {
    decodeData(pdu);
  }

  /////////////////////////////////////////////////////////////////
  // Class SnmpPDU public methods
  /////////////////////////////////////////////////////////////////

  /**
   * Set full (for a datagram: preventing partially-decoded SNMP pdu's from being sent up the pipe.
   */
  public void setFull(boolean full)
  {
    this.full = full;
  }

  /**
   * Check if datagram is full.
   */
  public boolean isFull()
  {
    return full;
  }

  /**
   * Set the PDU version.
   */
  public void setVersion(int version)
  {
    this.version = version;
  }

  /**
   * Set the PDU command.
   */
  public void setCommand(int pduType)
  {
    this.pduType = pduType;
  }

  /**
   * Set the community.  ( getCommunity() reports "public" if null. )
   */
  public void setCommunity(String community)
  {
    this.community = community;
  }

  /**
   * Set the request id.
   */
  public void setReqid(int reqId)
  {
    this.reqId = reqId;
  }

  /**
   * Set the remote port - eg. 161.
   */
  public void setRemotePort(int remotePort)
  {
    this.remotePort = remotePort;
  }

  /**
   * Set the error index for the outgoing PDU.
   */
  public void setErrindex(int errIndex)
  {
    this.errIndex = errIndex;
  }

  /**
   * Set the error status for the outgoing PDU.
   */
  public void setErrstat(int errStat)
  {
    this.errStat = errStat;
  }

  /**
   * Set the number of non-repeaters for the outgoing PDU.
   */
  public void setNonRepeaters(int nonRepeaters)
  {
    this.nonRepeaters = nonRepeaters;
  }

  /**
   * Set the number of max repetitions for the outgoing PDU.
   */
  public void setMaxRepetitions(int maxRepetitions)
  {
    this.maxRepetitions = maxRepetitions;
  }

  ////////////////////////////////////////////
  // Trap Generation Methods
  ////////////////////////////////////////////

  /**
   * Set the trap type for the outgoing SNMPv1 PDU.
   * Used when this SnmpPDU is being sent as an
   * SNMP V1 Trap.
   */
  public void setTrapType(int trapType)
  {
    this.trapType = trapType;
  }

  /**
   * Set the specific type for the outgoing SNMPv1 PDU.
   * Used when this SnmpPDU is being sent as an
   * SNMP V1 Trap.
   */
  public void setSpecificType(int specificType)
  {
    this.specificType = specificType;
  }

  /**
   * Set the uptime for the outgoing SNMPv1 PDU.
   * Used when this SnmpPDU is being sent as an
   * SNMP V1 Trap.
   */
  public void setUpTime(long upTime)
  {
    this.upTime = upTime;
  }

  /**
   * Set the enterprise for the outgoing SNMPv1 PDU.
   * Used when this SnmpPDU is being sent as an
   * SNMP V1 Trap.
   */
  public void setEnterprise(SnmpOID enterprise)
  {
    this.enterprise = enterprise;
  }

  /**
   * Set the destination for the outgoing PDU.
   */
  public void setDestinationIp(InetAddress destAddr)
  {
    this.destAddr = destAddr;
  }

  /**
   * Set the source for the outgoing PDU.
   */
  public void setSourceIp(InetAddress srcAddr)
  {
    this.srcAddr = srcAddr;
  }

  ////////////////////////////


  /**
   * Get the remote port - eg. 161.
   */
  public int getRemotePort()
  {
    return remotePort;
  }

  /**
   * Get the pdu type (get request, get response, etc)
   */
  public int getCommand()
  {
    return pduType;
  }

  /**
   * Get the version
   */
  public int getVersion()
  {
    return version;
  }

  /**
   * Get the request id.
   */
  public int getReqid()
  {
    return reqId;
  }

  /**
   * Get the error status for the outgoing PDU.
   */
  public int getErrstat()
  {
    return errStat;
  }

  /**
   * Get the number of non-repeaters for the outgoing PDU.
   */
  public int getNonRepeaters()
  {
    return nonRepeaters;
  }

  /**
   * Get the number of max repetitions for the outgoing PDU.
   */
  public int getMaxRepetitions()
  {
    return maxRepetitions;
  }

  /**
   * Get the error index for the outgoing PDU.
   */
  public int getErrindex()
  {
    return errIndex;
  }

  /**
   * Get the source IP address.
   */
  public InetAddress getSourceIp()
  {
    return srcAddr;
  }

  /**
   * Get the dest IP address.
   */
  public InetAddress getDestinationIp()
  {
    return destAddr;
  }

  /**
   * Get the community string - default is 'public'.
   */
  public String getCommunity()
  {
    return (community != null) ? community : "public";
  }

  /**
   * Return a byte array snmp encoded of the data within this PDU.
   */
  public byte[] getData()
  {
    return encodeData();
  }

  /**
   * Get vector of variable bindings.
   *
   * @return a vector of <tt>SnmpVarBind</tt>.
   */
  public Vector getVariableBindings()
  {
    return vars;
  }

  /**
   * Set the vector of variable bindings. The Vector contains
   * <tt>SnmpVarBind</tt> objects.
   *
   * @param vars a vector of <tt>SnmpVarBind</tt>.
   */
  public void setVariableBindings(Vector vars)
  {
    this.vars = vars;
  }

  ////////////////////////////////////////////
  //  Clear the varbind table
  ////////////////////////////////////////////

  public void clearVariableBindings()
  {
    vars.clear();
  }

  ////////////////////////////////////////////
  //  Add a single varbind to the varbind table
  ////////////////////////////////////////////

  public void addVariableBinding(SnmpVarBind varBind)
  {
    vars.addElement(varBind);
  }

  ////////////////////////////////////////////
  // Get info from trap messages
  ////////////////////////////////////////////
  public String getTrapEnterprise()
  {
    if (trapEnterprise == null)
    {
      return "null";
    }
    return SnmpUtil.longArrayToString(trapEnterprise);
  }

  public String getAgentAddr()
  {
    if (trapAgentAddr == null)
    {
      return "null";
    }
    return SnmpUtil.byteArrayToString(trapAgentAddr);
  }

  public String getGenericTrap()
  {
    return Integer.toString(trapGeneric);
  }

  public String getSpecificTrap()
  {
    return Integer.toString(trapSpecific);
  }

  public int getGenericTrapAsInt()
  {
    return trapGeneric;
  }

  public int getSpecificTrapAsInt()
  {
    return trapSpecific;
  }

  /**
   * Timeticks are hundredths of a second, so they are multiplied by 10 to get milliseconds for
   * BAbsTime. For example, 6000 ticks gives 60000 ms.
   */
  public String getTrapTimeStamp()
  {
    return Long.toString(trapTimeStamp) + "(" + BAbsTime.make(trapTimeStamp * 10) + ")";
  }

  /////////////////////////////////////////////////////////////////
  // Class SnmpPDU private methods
  /////////////////////////////////////////////////////////////////

  /**
   * Decode the data.
   */
  private void decodeData(byte[] data)
  {
    try
    {
      ASNInput asnIn = new ASNInput(data);
      // Skips the outer message SEQUENCE header. Only its length is consumed; its value is not
      // used to bound the reads.
      asnIn.getSequenceLength();

      version = asnIn.getInt();
      community = asnIn.getString();

      pduType = asnIn.getCommand();
      // Skips the length of the PDU body that follows the command tag.
      asnIn.readLength();

      // The SNMPv1 trap PDU (tag 164) has no request id or error fields. Its fixed fields are
      // enterprise, agent address, generic type, specific type and timestamp, read in that order.
      if (pduType == 164) // SNMPv1 trap
      {
        trapEnterprise = asnIn.getObjectID();
        trapAgentAddr = asnIn.getIpAddress();
        trapGeneric = asnIn.getInt();
        trapSpecific = asnIn.getInt();
        trapTimeStamp = asnIn.getTimetick();
      }
      else
      {
        reqId = asnIn.getInt();
        // GetBulk (tag 165) reuses the error-status and error-index slots for non-repeaters and
        // max-repetitions.
        if (pduType == 165) // get bulk request
        {
          nonRepeaters = asnIn.getInt();
          // A negative non-repeaters count is clamped to 0. Max-repetitions is stored as received.
          if (nonRepeaters < 0)
          {
            nonRepeaters = 0;
          }
          maxRepetitions = asnIn.getInt();
        }
        else
        {
          errStat = asnIn.getInt();
          errIndex = asnIn.getInt();
        }
      }

      // Reading the varbind-list SEQUENCE header leaves the position at its first byte, so adding
      // the two gives the absolute end offset. For example, length 20 at position 50 gives endSeq
      // 70.
      int endSeq = asnIn.getSequenceLength() + asnIn.getPosition();

      vars = new Vector();
      while (endSeq > asnIn.getPosition())
      {
        // Each varbind is its own SEQUENCE. Only its header is skipped here; SnmpVarBind reads the
        // OID and then the value.
        asnIn.getSequenceLength();
        vars.addElement(new SnmpVarBind(asnIn));
      }
    }
    catch (ASNException ee)
    {
      // Decode errors are only printed and not rethrown, so the caller gets a partly filled PDU.
      System.out.println(" error in SnmpPDU.decodeData: " + ee);
      ee.printStackTrace();
    }
  }

  /**
   * Encode the data.
   */
  private byte[] encodeData()
  {
    ASNOutput asnOut = new ASNOutput();

    asnOut.addInt(version);
    asnOut.addString(community);

    // Marks where the PDU body starts. The PDU tag is inserted here at the end so that it wraps
    // everything written after the community.
    int len = asnOut.getPosition();

    if (pduType == 164) // SNMPv1 trap
    {
      // Outbound v1 traps use the set* trap fields (enterprise, srcAddr, trapType, specificType,
      // upTime), not the trap* fields filled by decodeData. enterprise and srcAddr must be set, or
      // a NullPointerException is thrown here, outside the try block.
      asnOut.addObjectId(enterprise.toValue());
      asnOut.addIpAddress(srcAddr.getAddress());
      asnOut.addInt(trapType);
      asnOut.addInt(specificType);
      asnOut.addTimeticks(upTime);
    }
    else
    {
      asnOut.addInt(reqId);

      if (pduType == 165) // get bulk request
      {
        asnOut.addInt(nonRepeaters);
        asnOut.addInt(maxRepetitions);
      }
      else
      {
        asnOut.addInt(errStat);
        asnOut.addInt(errIndex);
      }
    }
    try
    {
      // Start of the varbind list. Its SEQUENCE tag is inserted here once every binding has been
      // written.
      int varstart = asnOut.getPosition();
      SnmpVarBind vba[] = new SnmpVarBind[vars.size()];
      vars.copyInto(vba);
      for (int i = 0; i < vba.length; i++)
      {
        int nstart = asnOut.getPosition();
        // A binding with a null entry, a null OID or a null value is reported and left out. The
        // list is still encoded without it.
        if (vba[i] == null)
        {
          System.out.println("a[i]==null");
        }
        else if (vba[i].getObjectID() == null)
        {
          System.out.println("a[i].getObjectID()==null");
        }
        else if (vba[i].getVariable() == null)
        {
          System.out.println("a[i].getVariable()==null");
        }
        else
        {
          asnOut.addObjectId(vba[i].getObjectID().toValue());
          vba[i].getVariable().encode(asnOut);
          // Wraps this one OID/value pair in a SEQUENCE (0x30) starting at the position where the
          // pair began.
          asnOut.insertTag(0x30, nstart);
        }
      }
      asnOut.insertTag(0x30, varstart);
    }
    catch (Throwable e)
    {
      System.out.println(toString());
      e.printStackTrace();
    }
    // Tags are inserted from the inside out: varbinds, then the PDU tag at len, then the outer
    // message SEQUENCE at 0. Each insert wraps all bytes written after its offset, so reversing
    // the order would nest them wrongly.
    asnOut.insertTag(pduType, len);
    asnOut.insertTag(0x30, 0);

    byte[] data = asnOut.getBytes();

    return data;
  }

  /////////////////////////////////////////////////////////////////
  // Class SnmpPDU overrides
  /////////////////////////////////////////////////////////////////

  /**
   * Return a string with the contents of the PDU.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    // The on-wire version is 0-based (0 = v1, 1 = v2c), so 1 is added for display.
    sb.append("version: ").append(version + 1);
    sb.append("\ncommunity: ").append(community);
    sb.append("\npdu type: ").append(translatePduType(pduType));

    if (pduType == 164) // SNMPv1 trap
    {
      sb.append("\nenterprise: ").append(enterprise);
      sb.append("\nsrcAddr: ").append(srcAddr);
      sb.append("\ntrapType: ").append(trapType);
      sb.append("\nspecificType: ").append(specificType);
      sb.append("\nupTime: ").append(upTime);
    }
    else
    {
      sb.append("\nreqId: ").append(reqId);
      if (pduType == 165) // get bulk request
      {
        sb.append("\nnonRepeaters: ").append(nonRepeaters);
        sb.append("\nmaxRepetitions: ").append(maxRepetitions);
      }
      else if (errStat != 0)
      {
        sb.append("\nerrStat: ").append(translateErrorStatus(errStat));
        sb.append("\nerrIndex: ").append(errIndex);
      }
    }
    sb.append("\nvariables:\n");
    scanVarBinds(sb);

    return sb.toString();
  }

  /**
   * Return a string with just the var binds
   */
  public String printVarBinds()
  {
    StringBuffer sb = new StringBuffer();
    scanVarBinds(sb);

    return sb.toString();
  }

  /**
   * Returns a copy of the list as an array. The SnmpVarBind objects inside are shared with this
   * PDU.
   */
  public SnmpVarBind[] getVaribleBindingArray()
  {
    SnmpVarBind vba[] = new SnmpVarBind[vars.size()];
    vars.copyInto(vba);
    return vba;
  }

  /**
   * Entries are appended through their toString and null entries are skipped. A null vars adds
   * nothing.
   */
  private void scanVarBinds(StringBuffer sb)
  {
    if (vars != null)
    {
      for (int i = 0; i < vars.size(); ++i)
      {
        if (vars.elementAt(i) != null)
        {
          sb.append(vars.elementAt(i)).append("\n");
        }
      }
    }
  }

  public static String translatePduType(int pduType)
  {
    switch (pduType)
    {
      case 160:
        return "GET_REQUEST";
      case 161:
        return "GET_NEXT_REQUEST";
      case 162:
        return "GET_RESPONSE";
      case 163:
        return "SET_REQUEST";
      case 164:
        return "TRAP_V1";
      case 165:
        return "GET_BULK_REQUEST";
      case 166:
        return "INFORM_REQUEST";
      case 167:
        return "TRAP_V2";
      case 168:
        return "REPORT";
      default:
        // Only the low byte of an unknown tag is shown, in hex.
        return "Unknown 0x" + Integer.toString(pduType & 0xFF, 16);
    }
  }

  public static String translateErrorStatus(int error)
  {
    switch (error)
    {
    case 0:
      return "no error";
    case 1:
      return "too big";
    case 2:
      return "no such name";
    case 3:
      return "bad value";
    case 4:
      return "readonly";
    case 5:
      return "general error";
    case 6:
      return "no access";
    case 7:
      return "wrong type";
    case 8:
      return "wrong length";
    case 9:
      return "wrong encoding";
    case 10:
      return "wrong value";
    case 11:
      return "no creation";
    case 12:
      return "inconsistent value";
    case 13:
      return "resource unavailable";
    case 14:
      return "commit failed";
    case 15:
      return "undo failed";
    case 16:
      return "authorization error";
    case 17:
      return "not writable";
    case 18:
      return "inconsistent name";
    case 128:
      return "no such object";
    case 129:
      return "no such instance";
    case 130:
      return "end of mib view";
    default:
      return "unknown";
    }
  }

  /////////////////////////////////////////////////////////////////
  // Class SnmpPDU fields
  /////////////////////////////////////////////////////////////////

  private InetAddress destAddr = null; // Destination address
  private InetAddress srcAddr = null; // Source address (for traps)
  private int version = -1; // SNMP version
  private String community = null; // SNMP community
  private int pduType = 0; // PDU type
  private int nonRepeaters = 0; // "Non repeaters" field
  private int maxRepetitions = 0; // "Max repetitions" field
  private int errIndex = 0; // Error index field
  private int errStat = 0; // Error status field
  private int remotePort = 0; // Remote Port
  private int reqId = 0; // Request ID field
  private long upTime = 0; // Uptime; for trap
  private int trapType = 0; // Trap type; for trap
  private int specificType = 0; // Specific type; for trap
  private SnmpOID enterprise; // Enterprise; for trap
  private Vector vars; // Variable bindings field
  private boolean full = false; // Flag to indicate SnmpPDU is sufficiently decoded for export

  // below are fields used when received a trap

  private long[] trapEnterprise = null;
  private byte[] trapAgentAddr = null;
  private int trapGeneric = 0;
  private int trapSpecific = 0;
  private long trapTimeStamp = 0;

}
