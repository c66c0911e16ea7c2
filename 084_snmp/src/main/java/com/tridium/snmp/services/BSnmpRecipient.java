package com.tridium.snmp.services;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.datatypes.BNetworkManagerConfiguration;
import com.tridium.snmp.mib.table.AlarmEntry;
import com.tridium.snmp.snmptypes.AlarmTrap;

import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.BICollection;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * SnmpRecipient processes alarms to generate SNMP traps.
 *
 */
public class BSnmpRecipient extends BAlarmRecipient {

  /**
   * Shared lexicon for the snmp module; it supplies the display text for the snmpAlarmTable
   * facets.
   */
  public static Lexicon lex = Lexicon.make("snmp");

  //region Properties

  /**
   * Slot for the {@code networkManagerConfig} property.
   * @see #getNetworkManagerConfig
   * @see #setNetworkManagerConfig
   */
  public static final Property networkManagerConfig = newProperty(0, new BNetworkManagerConfiguration(), null);

  /**
   * Get the {@code networkManagerConfig} property.
   * @see #networkManagerConfig
   */
  public BNetworkManagerConfiguration getNetworkManagerConfig() { return (BNetworkManagerConfiguration)get(networkManagerConfig); }

  /**
   * Set the {@code networkManagerConfig} property.
   * @see #networkManagerConfig
   */
  public void setNetworkManagerConfig(BNetworkManagerConfiguration v) { set(networkManagerConfig, v, null); }

  //endregion Properties

  //region Property "snmpAlarmTable"

  /**
   * Slot for the {@code snmpAlarmTable} property.
   * @see #getSnmpAlarmTable
   * @see #setSnmpAlarmTable
   */
  public static final Property snmpAlarmTable = newProperty(0, true,
                                                            BFacets.makeBoolean(lex.getText("recipient.strings.storeAlarms"), lex.getText("recipient.strings.discardAlarms")));

  /**
   * Get the {@code snmpAlarmTable} property.
   * @see #snmpAlarmTable
   */
  public boolean getSnmpAlarmTable() { return getBoolean(snmpAlarmTable); }

  /**
   * Set the {@code snmpAlarmTable} property.
   * @see #snmpAlarmTable
   */
  public void setSnmpAlarmTable(boolean v) { setBoolean(snmpAlarmTable, v, null); }

  //endregion Property "snmpAlarmTable"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpRecipient.class);

  /////////////////////////////////////////////////////////////////
  // Lifecycle
  /////////////////////////////////////////////////////////////////

  public void started()
    throws Exception
  {
    // Fills the alarm table with the open alarms at startup, but only when snmpAlarmTable is true.
    initAlarmTable();
  }  

  /**
   * Reloads the alarm table when the snmpAlarmTable property changes.
   */
  public void changed(Property prop, Context cxt)
  {
    super.changed(prop, cxt);

    // Changes made before the component is running are ignored; started() does the initial load.
    if (!isRunning()) return;

    // Turning snmpAlarmTable on reloads the open alarms. Turning it off makes initAlarmTable
    // return at once, so entries already in the table stay there.
    if (prop == snmpAlarmTable) initAlarmTable();
  }   

  /////////////////////////////////////////////////////////////////
  // Alarming
  /////////////////////////////////////////////////////////////////  

  /**
   * Load the open alarms from subscribed classes into the
   * alarm table.
   */
  private void initAlarmTable()
  {            
    if (!getSnmpAlarmTable()) return;

    // Builds an ord from the generated BQL text, which is a select over openAlarms filtered by the
    // subscribed alarm classes.
    BOrd ord = BOrd.make(getInitialAlarmQuery().toString());

    BICollection coll = (BICollection)ord.resolve().get();

    for(Cursor cursor = coll.cursor(); cursor.next();) 
    {
      BAlarmRecord rec = (BAlarmRecord)cursor.get();

      // The query already filters by class, but accept() is still checked so that only records
      // this recipient would take get added.
      if(accept(rec)) 
      { 
        // A copy is stored so that the table entry does not share the record instance with the
        // query result.
        snmp().alarms().addAlarmEntry((BAlarmRecord)rec.newCopy()); 
      }                 
    }
  }  

  /**
   * Send an alarm trap using either the default trap recipient or a specific trap recipient.
   */
  public void handleAlarm(BAlarmRecord alarm)
  {                                       
    try
    {                                                                
      // Acknowledged alarms produce neither a table entry nor a trap.
      if (!alarm.isAcknowledged())
      {
        AlarmEntry entry = null;

        // When the table is disabled, the entry is still built, with 0 as its second argument, so
        // that a trap can be sent from it.
        if(getSnmpAlarmTable())  entry = snmp().alarms().addAlarmEntry(alarm);
        else entry = new AlarmEntry(alarm, 0);

        // Traps go out only when network communication is active and routing to a network manager
        // is turned on.
        if(snmp().isCommActive() &&
           getNetworkManagerConfig().getRouteAlarmsToNetworkManager())
        {
          if(getNetworkManagerConfig().getUseDefaultNetworkManager()) 
          { 
            // With the default manager, the trap is sent through the network object. Otherwise it
            // is sent through this recipient and its own configuration.
            AlarmTrap.sendAlarmTrap(snmp(), entry); 
          }
          else  
          { 
            AlarmTrap.sendAlarmTrap(this, entry); 
          }
        }
      }        
    }
    catch (Exception e)  
    {         
      // snmp() can return null if the network service is absent, so the error then goes to
      // standard output.
      if (snmp() != null) snmp().getSnmpLog().error("Exception generated in SnmpRecipient.", e);         
      else System.out.println("Exception generated in SnmpRecipient.  Could not find SnmpNetwork.  " + e);         
    }               
  }  
  
  /**
   * The alarms table can be populated with a bql query.
   * Essentially a bql query selects from the openAlarms
   * table.  For each subscribed class the query filters on
   * the alarm class.  This way the alarm table can be 
   * initialized with the current status of the station.
   */
  public String getInitialAlarmQuery()
  {
    // Each subscribed class becomes one alarmClass clause in the where part of the query.
    String[] classes = getSubscribedAlarmClasses();

    StringBuffer sb = new StringBuffer();

    boolean multipleClauses = false;

    int openCount = 0;

    StringBuffer inner = new StringBuffer();
    
    sb.append("alarm:|bql:");    
    sb.append("select * from ");
    sb.append("openAlarms");    

    //Filter based on classes subscribed to.
    for(int i = 0; i < classes.length; ++i)
    {      
      String c = classes[i];

      // Every clause after the first is joined with "or" and opens a parenthesis; openCount keeps
      // track of how many need closing. Example: classes a, b, c give alarmClass = 'a' or
      // (alarmClass = 'b' or (alarmClass = 'c')).
      if(multipleClauses)
      {
        inner.append(" or ");
        inner.append("(");
        openCount++;
      }

      multipleClauses = true;

      inner.append("alarmClass = '");

      // Class names are slot-escaped to match the escaped form stored in the alarm records.
      inner.append("" + SlotPath.escape(c) + "");

      inner.append("'");      
    }

    for(int i = 0; i < openCount; ++i)
    {
      inner.append(")");
    }
    
    if(inner.length() > 0)
    {
      sb.append(" where (");
      sb.append("" + inner.toString() + ")");
    }
    else
    {
      // With no subscribed classes, the query compares against the literal 'null', so no class is
      // selected.
      sb.append(" where alarmClass = 'null'");
    }    

    return sb.toString();
  }   

  public BSnmpNetwork snmp() { return (BSnmpNetwork)Sys.getService(BSnmpNetwork.TYPE); }

}
