/*
 * Keeps a device's SNMP trap definitions as BTrapType child properties and turns received traps
 * into alerts. Six default trap types are declared as properties and repeated in the static
 * genericTrapList, which the static lookups search, while the instance lookups search the live
 * children gathered by getTrapList. addTrapsToList and removeTrapsFromList rebuild the children
 * through setTrapList, which clears them and re-adds each entry through addEntry so every name is
 * a unique, valid slot name. issueTrapAlert builds an alert through alarmSupport on the current
 * alarm class, records its time and name, and fires the receivedTrap topic; doAckAlarm stamps the
 * acknowledgement and routes the record to the alarm service.
 */
package com.tridium.snmp.alarm;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.driver.alarm.BAlarmDeviceExt;
import javax.baja.naming.SlotPath;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 *  Alarm device extension for SNMP devices. It holds the known trap
 *  types and turns received traps into alerts.
 */
public class BSnmpAlarmDeviceExt
  extends BAlarmDeviceExt
{
  //ObjectID's for generic SNMP traps  
  private static long[] coldStartOid = {1, 3, 6, 1, 6, 3, 1, 1, 5, 1};
  /**
   * These OID arrays are shared by the default trap properties and by genericTrapList, so changing
   * one array changes both, and they must stay declared above their first use because static
   * fields initialize in textual order.
   */
  private static long[] warmStartOid = {1, 3, 6, 1, 6, 3, 1, 1, 5, 2};
  private static long[] linkDownOid = {1, 3, 6, 1, 6, 3, 1, 1, 5, 3};
  private static long[] linkUpOid = {1, 3, 6, 1, 6, 3, 1, 1, 5, 4};
  private static long[] authenticationFailureOid = {1, 3, 6, 1, 6, 3, 1, 1, 5, 5};
  private static long[] egpNeighborLossOid = {1, 3, 6, 1, 6, 3, 1, 1, 5, 6};
  
  /**
   * Supplies the display names of the default traps; it must be initialized before the trap
   * properties and genericTrapList that read it.
   */
  private static Lexicon lex = Lexicon.make("snmp");
  /**
   * Holds the alarm name passed to the most recent successful issueTrapAlert call; the multiLine
   * facet lets long names display over several lines.
   */
  public static final Property lastReceivedTrap = newProperty(267, "", BFacets.make("multiLine", BBoolean.TRUE));
  
  /**
   * Defaults to false.
   */
  public static final Property ignoreUnrecognizedTraps = newProperty(0,    //flags
                                                                     false, //default value
                                                                     null); //facets
  /**
   * Each default trap type is a frozen BTrapType property, so getTrapList returns it along with
   * any trap entries added later.
   */
  public static final Property coldStart = newProperty(0,
                                                       new BTrapType(lex.getText("traps.strings.coldStart"),
                                                                     "",
                                                                     "null",
                                                                     new String[0],
                                                                     coldStartOid,
                                                                     0,
                                                                     0),
                                                       null);

  /**
   * The same trap name, OID and trailing numbers appear in the matching genericTrapList entry;
   * keep both in step when editing either.
   */
  public static final Property warmStart = newProperty(0,
                                                       new BTrapType(lex.getText("traps.strings.warmStart"),
                                                                                                         "",
                                                                                                         "null",
                                                                                                         new String[0],
                                                                                                         warmStartOid,
                                                                                                         1,
                                                                                                         0),
                                                       null);                                                            

  public static final Property linkDown = newProperty(0,
                                                      new BTrapType(lex.getText("traps.strings.linkDown"),
                                                                    "",
                                                                    "null",
                                                                    new String[0],
                                                                    linkDownOid,
                                                                    2,
                                                                    0),
                                                      null);                                                            

  public static final Property linkUp = newProperty(0,
                                                    new BTrapType(lex.getText("traps.strings.linkUp"),
                                                                      "",
                                                                      "null",
                                                                      new String[0],
                                                                      linkUpOid,
                                                                      3,
                                                                      0),
                                                      null);                                                            

  public static final Property authenticationFailure = newProperty(0,
                                                                   new BTrapType(lex.getText("traps.strings.authenticationFailure"),
                                                                                                                     "",
                                                                                                                     "null",
                                                                                                                     new String[0],
                                                                                                                     authenticationFailureOid,
                                                                                                                     4,
                                                                                                                     0),
                                                                                                                     null);                                                            

  public static final Property egpNeighborLoss = newProperty(0,
                                                             new BTrapType(lex.getText("traps.strings.egpNeighborLoss"),
                                                                                                                          "",
                                                                                                                          "null",
                                                                                                                          new String[0],
                                                                                                                          egpNeighborLossOid,
                                                                                                                          5,
                                                                                                                          0),
                                                             null);                                                            

  /**
   * Invoking this action runs doClear.
   */
  public static final Action clear = newAction(128,
                                               null);                                                            


  /**
   * Fired by issueTrapAlert with the new alert record once the last-received fields have been
   * updated.
   */
  public static final Topic receivedTrap = newTopic(8,
                                                    null);                                                            

  /**
   * Get the lastReceivedTrap property.
   * The last received trap alarm.
   */
  public String getLastReceivedTrap() { return getString(lastReceivedTrap); }

  /**
   * Set the lastReceivedTrap property.
   * The last received trap alarm.
   */
  public void setLastReceivedTrap(String v) { setString(lastReceivedTrap, v, null); }

  /**
   * Get the ignoreUnrecognizedTraps property.
   */
  public boolean getIgnoreUnrecognizedTraps() { return getBoolean(ignoreUnrecognizedTraps); }

  /**
   * Set the ignoreUnrecognizedTraps property.
   */
  public void setIgnoreUnrecognizedTraps(boolean v) { setBoolean(ignoreUnrecognizedTraps, v, null); }
  
  /**
   * Get the coldStart property.
   */
  public BTrapType getColdStart() { return (BTrapType)get(coldStart); }
  
  /**
   * Set the coldStart property.
   */
  public void setColdStart(BTrapType v) { set(coldStart, v, null); }  

  /**
   * Get the warmStart property.
   */
  public BTrapType getWarmStart() { return (BTrapType)get(warmStart); }
  
  /**
   * Set the warmStart property.
   */
  public void setWarmStart(BTrapType v) { set(warmStart, v, null); }  
  
  /**
   * Get the linkDown property.
   */
  public BTrapType getLinkDown() { return (BTrapType)get(linkDown); }
  
  /**
   * Set the linkDown property.
   */
  public void setLinkDown(BTrapType v) { set(linkDown, v, null); }  
  
  /**
   * Get the linkUp property.
   */
  public BTrapType getLinkUp() { return (BTrapType)get(linkUp); }
  
  /**
   * Set the linkUp property.
   */
  public void setLinkUp(BTrapType v) { set(linkUp, v, null); }  

  /**
   * Get the authenticationFailure property.
   */
  public BTrapType getAuthenticationFailure() { return (BTrapType)get(authenticationFailure); }
  
  /**
   * Set the authenticationFailure property.
   */
  public void setAuthenticationFailure(BTrapType v) { set(authenticationFailure, v, null); }  
  
  /**
   * Get the egpNeighborLoss property.
   */
  public BTrapType getEgpNeighborLoss() { return (BTrapType)get(egpNeighborLoss); }
  
  /**
   * Set the egpNeighborLoss property.
   */
  public void setEgpNeighborLoss(BTrapType v) { set(egpNeighborLoss, v, null); }  
  
  /**
   * Remove all trap type entries.
   */
  public void clear() { invoke(clear, null, null); }
  
  
  /**
   * Fire a received trap alarm.
   * @param t The alarm information for the trap that was received.
   */
  public void fireReceivedTrap(BAlarmRecord t) { fire(receivedTrap, t, null); } 
  
  ////////////////////////////////////////////////////////////////
  // Definitions
  ////////////////////////////////////////////////////////////////

   
  /**
   * Get the Type for this extension.
   */
  public Type getType() { return TYPE; }
 
  //////////////////////////////////////////////////////////////////////////////////////////////////////
  //The following are overridden methods from the BAlarmDeviceExt class
  //////////////////////////////////////////////////////////////////////////////////////////////////////
  
  /**
   * Called to route an Alarm record; only prints a message.
   * @param alarm Alarm record to be routed
   */
  public void doRouteAlarm(BAlarmRecord alarm) throws Exception 
  {
    System.out.println("To doRouteAlarm");
  }
  
  
  /**
   * Acknowledges the alarm and routes it back to the alarm service.
   */
    public BBoolean doAckAlarm(BAlarmRecord alarm) throws Exception
    {
        // Any failure, whether finding the alarm service or routing, is caught, logged when a
        // network is present and reported as false, so callers see a result instead of an
        // exception.
        try
        {
            BAlarmService alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
            // The ack time, ack state and cleared ack-required flag are set before routing so the
            // alarm service receives the record already marked acknowledged.
            alarm.setAckTime(Clock.time());
            alarm.setAckState(BAckState.acked);
            alarm.setAckRequired(false);
            alarmService.routeAlarm(alarm);
        }
        catch (Exception e)
        {
            if (this.getNetwork() != null)
            {
                ((BSnmpNetwork)this.getNetwork()).getSnmpLog().error("Could not route acknowledgement to alarm class: ", e);
            }
            return BBoolean.make(false);
        }
        return BBoolean.make(true);
    }
  
  /**
   * Only BTrapType children are accepted, which keeps every dynamic child a trap entry that
   * getTrapList and the lookups can read.
   */
  public boolean isChildLegal(BComponent kid)
  {
    if(kid instanceof BTrapType)
      return true;
 
    return false;
  }
  
  /**
   * Construct an SNMP alarm and inject it into the alarm service.
   */
  public void issueTrapAlert(BFacets alarmFacets, String alarmName)
  {
    /*
     * Set the alarm class to route on.
     */
    alarmSupport.setAlarmClass(getAlarmClass());
     
    // Stays null when newAlert throws, which is how the code below knows to skip recording and
    // firing.
    BAlarmRecord alarm = null;
     
    try
    {
      // The alarm class is set just above so the alert carries the extension's current alarm
      // class.
      alarm = alarmSupport.newAlert(alarmFacets);
    }
    catch (Exception e) 
    {
      // The network may be absent, for example before the extension is placed under a device, so
      // logging is skipped then and the failure is otherwise silent.
      if(this.getNetwork() != null)
      {
        ((BSnmpNetwork)getNetwork()).getSnmpLog().error("Could not generate SNMP trap alert for " +
                                                          getDevice().getName(), e);
      }
    }       
    // The last received time, the trap name and the topic change only for an alert that was
    // actually built, so a failed alert leaves the previous trap recorded.
    if (alarm != null)
    {
         setLastReceivedTime(BAbsTime.make());
         setLastReceivedTrap(alarmName);
         fireReceivedTrap(alarm);
    }
  }   
    
  /**
   * Default SnmpAlarmExt constructor
   */
  public BSnmpAlarmDeviceExt()
  {
    // Created once per extension; issueTrapAlert reuses it for every alert.
    alarmSupport = new AlarmSupport(this, "");
  }
    
    
    ////////////////////////////////////////////////////////////////
    // Trap Table
    ////////////////////////////////////////////////////////////////
  public synchronized BTrapType[] getTrapList() 
  {
    // The slot count is an upper bound because every BTrapType property is also a slot; the cursor
    // keeps only BTrapType values, and the result is trimmed to the count found, so with the six
    // defaults alone it returns six entries in slot order.
    BTrapType[] tempList = new BTrapType[getSlotCount()];
    SlotCursor cursor;
    int count = 0;
    
    //Get all of the trap type properties and add them to an array
    cursor = getProperties();
    while(cursor.next(BTrapType.class))
    {
      tempList[count] = (BTrapType)cursor.get();
      count++;
    }
    
    //Actual array of traps that is returned
    BTrapType[] trapList = new BTrapType[count];
    
    //Transfer the trap references found into this list
    System.arraycopy(tempList, 0, trapList, 0, count);
    return trapList;   
    
  }
  
  /**
   * Stores the entry under its trap name, escaped if it is not a valid slot name, with a numeric
   * suffix added until it no longer clashes: if linkDown and linkDown_2 exist, the first pass
   * tries linkDown_2, then the part after the last underscore is replaced to give linkDown_3.
   */
  public void addEntry(BTrapType entry)
  {
    String entryName = entry.getTrapName();
    
    if (!SlotPath.isValidName(entryName))
    {
      entryName = SlotPath.escape(entryName);
    }
    
    int i = 2;
    boolean first = true;
    
    while (getSlot(entryName) != null)
    {
      if (first)
      {
        entryName = entryName + "_" + i;
        first = false;
      }
      else
      {
        // Cutting at the last underscore removes only the suffix added on the first pass, so names
        // that already contain underscores keep them.
        entryName = entryName.substring(0, entryName.lastIndexOf('_')) + "_" + i;
      }
      ++i;
    }
    
    add(entryName, entry);
  }
  
  /**
   * Used by doClear and setTrapList before the children are rebuilt.
   */
  public void clearEntries()
  {
    removeAll(null);
  }
  
  public void doClear()
  {
    clearEntries();
    
    // The component space is null when the extension is not mounted; otherwise the update pushes
    // the emptied state.
    BComponentSpace cs = getComponentSpace();
    if (cs != null)
      cs.update(this, 0);
  }
  
  /**
   * Replaces every entry with the given list; a null list just leaves the extension cleared, and
   * each entry goes through addEntry so duplicate names get suffixes.
   */
  public void setTrapList(BTrapType[] list)
  {
    clearEntries();
    BComponentSpace cs = getComponentSpace();
    if (cs != null)
      cs.update(this, 0);
    if (list != null)
    {
      for (int i=0; i < list.length; i++)
        addEntry(list[i]);
    }
    if (cs != null)
      cs.update(this, 0);
  }
  
  /**
   * Two passes over list: the first counts traps already present to size copyList, the second
   * collects the rest; for existing [A, B] and list [B, C], the count is 1, copyList is [C] and
   * the rebuilt list is [A, B, C].
   */
  public void addTrapsToList(BTrapType[] list)
  {
    BTrapType[] nList = getTrapList();
    BTrapType[] copyList;
    int counter = 0;
    
    //Count the traps that are already in the list
    for (int i = 0; i < list.length; i++)
    {
      if (listContainsTrap(nList, list[i]))
        counter++;
    }
    copyList = new BTrapType[list.length - counter];
    counter = 0;
    
    //Sort out the unique traps for the addition list
    for (int i = 0; i < list.length; i++)
    {
      if (!listContainsTrap(nList, list[i]))
      {
        // Copies are taken because nList holds the live children, which setTrapList removes before
        // adding the combined entries back.
        copyList[counter] = (BTrapType)(list[i].newCopy());
        counter++;
      }
    }
    
    //Append the new traps to the combined list
    BTrapType[] combinedList = new BTrapType[nList.length + copyList.length];
    for (int i = 0; i < nList.length; i++)
    {
      combinedList[i] = (BTrapType)(nList[i].newCopy());
    }
    for (int i = nList.length; i < nList.length + copyList.length; i++)
    {
      combinedList[i] = (BTrapType)(copyList[i - nList.length].newCopy()); 
    }
    // Traps repeated within list itself are not filtered here; addEntry gives a later repeat a
    // suffixed name.
    setTrapList(combinedList);
  }
  
  /**
   * The first loop counts distinct traps of list that are present, subtracting one for each later
   * repeat: for existing [A, B, C] and list [B, B], i=0 adds 1 and the repeat subtracts 1, i=1
   * adds 1, so counter is 1 and copyList holds [A, C].
   */
  public void removeTrapsFromList(BTrapType[] list)
  {
    BTrapType[] nList = getTrapList();
    BTrapType[] copyList;
    int counter = 0;
    
    //Get count of unique traps to be removed
    for (int i = 0; i < list.length; i++)
    {
      if (listContainsTrap(nList, list[i]))
      {
        counter++;
        for (int j = i + 1; j < list.length; j++)
        {
          if (list[i].compareTraps(list[j]))
            counter--;
        }
      }
    }
    copyList = new BTrapType[nList.length - counter];
    counter = 0;
    
    //Generate list for duplicate removal
    for (int i = 0; i < nList.length; i++)
    {
      // Keeps only existing entries that match nothing in list, copied because setTrapList removes
      // the originals first.
      if (!listContainsTrap(list, nList[i]))
      {
        copyList[counter] = (BTrapType)(nList[i].newCopy());
        counter++;
      }
    }
    
    setTrapList(copyList);
  }
  
  /**
   * Matches by compareTraps, not by reference; the scan does not stop early, and an empty list
   * returns false.
   */
  private static boolean listContainsTrap(BTrapType[] list, BTrapType trap)
  {
    boolean contains = false;
    
    for (int i = 0; i < list.length; i++)
    {
      if (trap.compareTraps(list[i]))
        contains = true;
    }
    return contains;
  }
  
  /**
   * Searches the live children in getTrapList order and returns the first whose OID has the same
   * length and every element equal; a null value from the OID returns null.
   */
  public BTrapType getTrapTypeByOID(SnmpOID oid)
  {
    BTrapType[] list = getTrapList();
    long[] index = oid.toValue();
    long[] tempIndex;
    boolean found;
    
    if (index == null)
      return null;
    
    for (int i = 0; i < list.length; i++)
    {
      found = true;
      tempIndex = list[i].getOid();
      // A length mismatch fails at once, so a prefix of a stored OID never matches.
      if (index.length == tempIndex.length)
      {
        for (int j = 0; j < index.length; j++)
        {
          if (index[j] != tempIndex[j])
            found = false;
        }
      }
      else
        found = false;
      
      if (found)
        return list[i];
    }
    return null;
  }
  
  /**
   * An entry matches when its generic and specific types equal the arguments and either its OID,
   * turned into a string by SnmpUtil.longArrayToString, equals oidString or oidString is the fixed
   * string below, in which case the OID is ignored; the first match in getTrapList order wins.
   */
  public BTrapType getTrapTypeByGenericSpecific(String oidString, int generic, int specific)
  {
    BTrapType[] list = getTrapList();
    
    for (int i = 0; i < list.length; i++)
    {
      if (list[i].getGenericType() == generic &&
          list[i].getSpecificType() == specific &&
          (SnmpUtil.longArrayToString(list[i].getOid()).equals(oidString) || "1.3.6.1.2.1.11".equals(oidString)))
          return list[i];
    }
    return null;
  }
  
  /**
   * Searches the static genericTrapList, not the children, so removing or editing the default trap
   * properties does not change what this returns.
   */
  public static final BTrapType getGenericTrapType(int generic, int specific)
  {
    for (int i = 0; i < genericTrapList.length; i++)
    {
      if (genericTrapList[i].getGenericType() == generic &&
          genericTrapList[i].getSpecificType() == specific)
      {
        return genericTrapList[i];
      }
    }
    return null;
  }
  
  /**
   * Same length-then-element OID comparison as getTrapTypeByOID, applied to the static
   * genericTrapList.
   */
  public static final BTrapType getGenericTrapType(SnmpOID oid)
  {
    long[] index = oid.toValue();
    long[] tempIndex;
    boolean found;
    
    if (index == null)
      return null;
    
    for (int i = 0; i < genericTrapList.length; i++)
    {
      found = true;
      tempIndex = genericTrapList[i].getOid();
      if (index.length == tempIndex.length)
      {
        for (int j = 0; j < index.length; j++)
        {
          if (index[j] != tempIndex[j])
            found = false;
        }
      }
      else
        found = false;
      
      if (found)
        return genericTrapList[i];
    }
    return null;
    
  }
  
  // The list of generic trap types recognized
  private static BTrapType[] genericTrapList = 
    {
      new BTrapType(lex.getText("traps.strings.coldStart"), "", "null", new String[0], coldStartOid, 0, 0),
      new BTrapType(lex.getText("traps.strings.warmStart"), "", "null", new String[0], warmStartOid, 1, 0),
      new BTrapType(lex.getText("traps.strings.linkDown"), "", "null", new String[0], linkDownOid, 2, 0),
      new BTrapType(lex.getText("traps.strings.linkUp"), "", "null", new String[0], linkUpOid, 3, 0),
      new BTrapType(lex.getText("traps.strings.authenticationFailure"), "", "null", new String[0], authenticationFailureOid, 4, 0),
      new BTrapType(lex.getText("traps.strings.egpNeighborLoss"), "", "null", new String[0], egpNeighborLossOid, 5, 0)
    };
    
  /**
   * Set in the constructor and used by issueTrapAlert to set the alarm class and build alerts.
   */
  private AlarmSupport alarmSupport;

  public static final Type TYPE = Sys.loadType(BSnmpAlarmDeviceExt.class); 
}
