/*
 * Builds a trap that carries the fields of one AlarmEntry as variables and sends it, either to the
 * network's default manager or to a single recipient. Both constructors pass generic type 6 and
 * specific type 1 to SnmpTrap. They then call init with an SNMP version taken from the network
 * default or from the recipient's manager config. The static helpers construct and send in one
 * call.
 */
package com.tridium.snmp.snmptypes;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.mib.table.AlarmEntry;
import com.tridium.snmp.services.BSnmpRecipient;

/**
 * This class is use to send alarms
 */
public class AlarmTrap extends SnmpTrap
{
  public AlarmTrap(BSnmpNetwork network, AlarmEntry alarmEntry)
  {
    super(network, 6, 1);//not using an enterpriseID (use 6), specific type is 1
    init(alarmEntry, network.getDefaultNetworkManagerSnmpVersion());
  }

  public AlarmTrap(BSnmpRecipient r, AlarmEntry alarmEntry)
  {
    super(r, 6, 1);//not using an enterpriseID (use 6), specific type is 1
    init(alarmEntry, r.getNetworkManagerConfig().getNetworkManagerSnmpVersion());
  }
  
  /**
   * Variables are appended in call order. For version 2, the two leading entries come first, then
   * fourteen alarm fields under sub-identifiers 1 to 14. Any other version, such as 1, gets only
   * the fourteen fields.
   */
  private void init(AlarmEntry alarmEntry, int snmpVersion)
  {
    //only add sysuptime and trap oid if version 2
    if (snmpVersion == 2)
    {
      // The time tick becomes a decimal string by concatenation, so it is added as a string
      // variable, not a timetick.
      addStringVariable("1.3.6.1.2.1.1.3.0", ""+(snmp.getTimeTick()));
      addStringVariable("1.3.6.1.6.3.1.1.4.1.0", "1.3.6.1.4.1.4131.1.8.1");
    }
    addStringVariable("1.3.6.1.4.1.4131.1.3.1.1", alarmEntry.getTimestampString());
    addStringVariable("1.3.6.1.4.1.4131.1.3.1.2", alarmEntry.getUuid());
    addIntegerVariable("1.3.6.1.4.1.4131.1.3.1.3", alarmEntry.getSourceState());
    addIntegerVariable("1.3.6.1.4.1.4131.1.3.1.4", alarmEntry.getAckState());
    addIntegerVariable("1.3.6.1.4.1.4131.1.3.1.5", alarmEntry.getAckRequired());
    addStringVariable("1.3.6.1.4.1.4131.1.3.1.6", alarmEntry.getSource());
    addStringVariable("1.3.6.1.4.1.4131.1.3.1.7", alarmEntry.getAlarmClass());
    addIntegerVariable("1.3.6.1.4.1.4131.1.3.1.8", alarmEntry.getPriority());
    addStringVariable("1.3.6.1.4.1.4131.1.3.1.9", alarmEntry.getNormalTime());
    addStringVariable("1.3.6.1.4.1.4131.1.3.1.10", alarmEntry.getAckTime());
    addStringVariable("1.3.6.1.4.1.4131.1.3.1.11", alarmEntry.getUser());
    addStringVariable("1.3.6.1.4.1.4131.1.3.1.12", alarmEntry.getAlarmData());
    addIntegerVariable("1.3.6.1.4.1.4131.1.3.1.13", alarmEntry.getAlarmTransition());
    addStringVariable("1.3.6.1.4.1.4131.1.3.1.14", alarmEntry.getLastUpdate());
  }
  
  public static void sendAlarmTrap(BSnmpNetwork network, AlarmEntry alarmEntry)
  {
    new AlarmTrap(network, alarmEntry).send();
  }
  
  public static void sendAlarmTrap(BSnmpRecipient r, AlarmEntry alarmEntry)
  {
    new AlarmTrap(r, alarmEntry).send();
  }
}
