/*
 * Builds and sends an SNMP trap, taking manager address, port, version and community either from
 * the network's default settings or from one recipient's network manager configuration. Both
 * constructors store these values and then call init, which maps them onto the inherited PDU
 * fields. Variable bindings are added afterwards, before send stamps the port and current uptime
 * and hands the PDU to ComUtil.send. Failures in init and send are logged rather than thrown, so a
 * trap can be left partly configured.
 */
package com.tridium.snmp.snmptypes;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.datatypes.BNetworkManagerConfiguration;
import com.tridium.snmp.services.BSnmpRecipient;
import com.tridium.snmp.services.ComUtil;

import java.net.InetAddress;

import javax.baja.sys.Sys;

public class SnmpTrap extends SnmpPDU
{
  protected BSnmpNetwork snmp;

  public SnmpTrap(BSnmpNetwork snmp, int genericType, int specificType)
  {
    this.genericType = genericType;
    this.specificType = specificType;
    this.snmp = snmp;
    managerIp = snmp.getManagerIp();
    port = snmp.getDefaultNetworkManagerTrapsPort();
    snmpVersion = snmp.getDefaultNetworkManagerSnmpVersion();
    community = snmp.getDefaultNetworkManagerTrapsCommunity();
    init();
  }

  public SnmpTrap(BSnmpRecipient recipient, int genericType, int specificType)
  {
    this.genericType = genericType;
    this.specificType = specificType;
    snmp = recipient.snmp();

    BNetworkManagerConfiguration configuration = recipient.getNetworkManagerConfig();
    managerIp = configuration.getManagerIp();
    port = configuration.getNetworkManagerTrapsPort();
    snmpVersion = configuration.getNetworkManagerSnmpVersion();
    community = configuration.getNetworkManagerTrapsCommunity();
    init();
  }

  /**
   * Must run after the constructor has filled managerIp, snmpVersion, community and both trap
   * types, because it copies them into the PDU.
   */
  private void init()
  {
    // A snmpVersion of 2 gives wire version 1 with command 167; any other value gives version 0
    // with command 164. For 167, the inherited encoder writes request id and error fields instead
    // of the enterprise, source and trap-type fields set below.
    if (snmpVersion == 2)
    {
      setVersion(1);    // SNMPv2c on the wire
      setCommand(167);  // SNMPv2 trap
    }
    else
    {
      setVersion(0);    // SNMPv1 on the wire
      setCommand(164);  // SNMPv1 trap
    }
    setCommunity(community);

    try
    {
      // Generic types 0 through 5 get the first OID; ENTERPRISE_SPECIFIC (6) or any out-of-range
      // value gets the second.
      setEnterprise(new SnmpOID((((genericType >= 0) && (genericType <= 5)) ? "1.3.6.1.2.1.11" : "1.3.6.1.4.1.4131.1") ));
      setSourceIp(Sys.getLocalHost());
      setDestinationIp(managerIp);
      setTrapType(genericType);
      setSpecificType(specificType);
    }
    catch(Exception e)
    {
      if (snmp != null)
        snmp.getSnmpLog().error("Unable to create SnmpTrap - ",e);
    }
  }

  public synchronized void send()
  {
    try
    {
      setRemotePort(port);
      // Uptime is read at send time, so resending the same trap carries a fresh tick count.
      setUpTime(snmp.getTimeTick());
      ComUtil.send(snmp, this);
    }
    catch(Exception e)
    {
      if (snmp != null)
        snmp.getSnmpLog().error("Unable to send SnmpTrap - ",e);
    }
  }

  public void addStringVariable(String oid, String value)
  {
    SnmpOID s = new SnmpOID(oid);
    SnmpString sv = new SnmpString(value);
    addVariableBinding(new SnmpVarBind(s, sv));
  }

  public void addIntegerVariable(String oid, int value)
  {
    SnmpOID s = new SnmpOID(oid);
    SnmpInt si = new SnmpInt(value);
    addVariableBinding(new SnmpVarBind(s, si));
  }

  private InetAddress managerIp;
  private int port = 162;
  private int snmpVersion;
  private String community;
  private int genericType;
  private int specificType;

  public static final int COLD_START = 0;
  public static final int WARM_START = 1;
  public static final int LINK_DOWN = 2;
  public static final int LINK_UP = 3;
  public static final int AUTHENTICATION_FAILURE = 4;
  public static final int EGP_NEIGHBOR_LOSS = 5;
  public static final int ENTERPRISE_SPECIFIC = 6;

}
