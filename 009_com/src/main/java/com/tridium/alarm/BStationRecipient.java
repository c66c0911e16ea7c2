package com.tridium.alarm;

import com.tridium.fox.sys.NiagaraNetwork;
import com.tridium.fox.sys.NiagaraStation;

import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.BIRemoteAlarmRecipient;
import javax.baja.log.Log;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

//This class routes alarms to another station.

public class BStationRecipient extends BAlarmRecipient {
  /**
   * Slot for the transitions property.
   * @see #getTransitions
   * @see #setTransitions
   */
  public static final Property transitions = newProperty(
    /*  flags   */ 0,
    /*  default */ BAlarmTransitionBits.ALL,
    /*  facets  */ BFacets.make(new String[]{"showNormal"}, new BBoolean[]{BBoolean.FALSE})
  );
  
  /**
   * Slot for the routeAcks property.
   * @see #getRouteAcks
   * @see #setRouteAcks
   */
  public static final Property routeAcks = newProperty(
    /*  flags   */ 1,
    /*  default */ true,
    /*  facets  */ null
  );
  
  /**
   * Slot for the remoteStation property.  
   * @see #getRemoteStation         
   * @see #setRemoteStation
   */
  public static final Property remoteStation = newProperty(
    /*  flags   */ 0,
    /*  default */ "",
    /*  facets  */ BFacets.make("fieldEditor", BString.make("alarm:RemoteStationFE"))
  );
  

  ////////////////////////////////////////////////////////////////
  // Property accessors
  ////////////////////////////////////////////////////////////////
  
  /**
   * Get the transitions property.  This bit mask specifies which transitions
   * should cause the recipient to get triggered.
   * @see #transitions
   */
  public BAlarmTransitionBits getTransitions() { return (BAlarmTransitionBits)get(transitions); }
  
  /**
   * Set the transitions property.  This bit mask specifies which transitions
   * should cause the recipient to get triggered.
   * @see #transitions
   */
  public void setTransitions(BAlarmTransitionBits v) { set(transitions, v, null); }
  
  /**
   * Get the routeAcks property.  If true then a request for the 
   * acknowledgment of the alarm is automatically routed to the source
   * of the alarm if it is a supervisor network, this will occur only
   * if the source implements BIRemoteAlarmRecipient.
   * @see #routeAcks
   */
  public boolean getRouteAcks() { return getBoolean(routeAcks); }
  
  /**
   * Set the routeAcks property.  If true then a request for the 
   * acknowledgment of the alarm is automatically routed to the source
   * of the alarm if it is a supervisor network, this will occur only
   * if the source implements BIRemoteAlarmRecipient.
   * @see #routeAcks
   */
  public void setRouteAcks(boolean b) { setBoolean(routeAcks, b, null); }
  
  /**
   * Get the remoteStation property.  Specifies the name of the remote station
   * that this recipient should route all alarms too.
   * @see #remoteStation
   */
  public String getRemoteStation() { return getString(remoteStation); }
  
  /**
   * Set the remoteStation property.  Specifies the name of the remote station
   * that this recipient should route all alarms too.
   * @see #remoteStation
   */
  public void setRemoteStation(String v) { setString(remoteStation, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // BAlarmRecipient
  ////////////////////////////////////////////////////////////////

  /**
   * This method is called when the alarm source receives an
   * alarm that should be sent to this recipient.  It is important
   * to catch all types of exceptions so that the alarming system
   * does not bail on other recipients.
   */
  public void handleAlarm(BAlarmRecord alarm)
  {
    // Any exception raised while locating the station or routing is swallowed here, so one failing
    // recipient never stops delivery to the other recipients of the same alarm.
    try
    {
      // Returns null when the configured station exists but is disabled; a station that cannot be
      // found throws instead.
      BIRemoteAlarmRecipient recipient = getAlarmDeviceExt();
      if (recipient == null)
      {
        // A disabled station is skipped silently, without a log entry or an exception.
        return;
      }
      
      // Routing is handed to the station's alarm extension; whether acks travel back depends on
      // that extension, not on this call.
      recipient.routeAlarm(alarm);
    }
    catch(Exception e)
    {
      
      // The failure is dropped without logging here; only a missing station has already been
      // logged, by getStation.
      return;
    }
  }
  
  /**
   * Get the station that this recipient is configured to send alarms too
   */
  private final NiagaraStation getStation() throws Exception
  {
    // Use the existing network to search for this station
    NiagaraNetwork network = (NiagaraNetwork)Sys.getService(Sys.getType("niagaraDriver:NiagaraNetwork"));
    // The lookup is by the remoteStation name exactly as configured; an empty name goes through
    // the same lookup.
    NiagaraStation station = (NiagaraStation)network.getStation(getRemoteStation());
    if (station == null)
    {
      // Logs before throwing because handleAlarm discards the exception, so this log line is the
      // only trace of a misconfigured station name.
      log.error(getName() + ": Station '" + getRemoteStation() + "' not Configured in the Database");
      throw new Exception("Station '" + getRemoteStation() + "' not Configured in the Database");      
    }

    return station;
  }
  
  /**
   * Reads the "enabled" and "alarms" slots by name; the casts fail with an exception, which
   * handleAlarm swallows, if those slots hold other types.
   */
  private final BIRemoteAlarmRecipient getAlarmDeviceExt() throws Exception
  {
    // first get the station
    BComponent station = (BComponent)getStation();
    
    // if the station has been disabled we don't send notifications to it.
    if (((BBoolean)station.get("enabled")).getBoolean() == false) return null;
    
    // now get the alarms device extension from the station
    return (BIRemoteAlarmRecipient)station.get("alarms");
  }
    
  ////////////////////////////////////////////////////////////////
  // Object
  ////////////////////////////////////////////////////////////////
  
  public BIcon getIcon() { return icon; }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  /**
   * Type for this component instance.
   *
   * @see #getType
   */
  public static final Type TYPE = Sys.loadType(BStationRecipient.class);
  /**
   * Get the runtime type info for this object instance.
   *
   * @see #TYPE
   */
  public Type getType() { return TYPE; }

  /**
   * Lexicon is the resource bundle for the "baja" namespace.
   */
  public final static Lexicon lex = Lexicon.make("baja");

  /**
   * The icon is the standard device icon with an alarm badge over it.
   */
  private final static BIcon icon = BIcon.make(BIcon.std("device.png"), BIcon.std("badges/alarm.png"));

  private final static Log log = Log.getLog("alarm");
}
