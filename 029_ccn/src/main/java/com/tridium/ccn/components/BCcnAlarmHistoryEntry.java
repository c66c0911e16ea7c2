package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One stored alarm as two strings: a short summary for list display and the full text form of the
 * alarm. Both slots default to the empty string.
 */
public class BCcnAlarmHistoryEntry extends BComponent {

////////////////////////////////////////////////////////////////
// Property "alarmTextSummary"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>alarmTextSummary</code> property
   * text summary of the alarm - used for display in a list
   */
  public static final Property alarmTextSummary = newProperty(0, "", null);
  
  /**
   * Get the <code>alarmTextSummary</code> property.
   * text summary of the alarm - used for display in a list
   * @see com.tridium.ccn.components.BCcnAlarmHistoryEntry#alarmTextSummary
   */
  public String getAlarmTextSummary() { return getString(alarmTextSummary); }
  
  /** 
   * Set the <code>alarmTextSummary</code> property.
   * text summary of the alarm - used for display in a list
   * @see com.tridium.ccn.components.BCcnAlarmHistoryEntry#alarmTextSummary
   */
  public void setAlarmTextSummary(String v) { setString(alarmTextSummary, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "alarm"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>alarm</code> property
   * complete text summary of the alarm
   * This is actually a complete string representation of the alarm
   */
  public static final Property alarm = newProperty(0, "", null);
  
  /**
   * Get the <code>alarm</code> property.
   * complete text summary of the alarm
   * This is actually a complete string representation of the alarm
   * @see com.tridium.ccn.components.BCcnAlarmHistoryEntry#alarm
   */
  public String getAlarm() { return getString(alarm); }
  
  /** 
   * Set the <code>alarm</code> property.
   * complete text summary of the alarm
   * This is actually a complete string representation of the alarm
   * @see com.tridium.ccn.components.BCcnAlarmHistoryEntry#alarm
   */
  public void setAlarm(String v) { setString(alarm, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnAlarmHistoryEntry.class); 
/*+ ------------ END SLOT-O-MATIC GENERATED CONTENT ------------ +*/
  
  public BCcnAlarmHistoryEntry()
    {
        // These writes store the same empty strings the slots already default to. Summary and
        // alarm text therefore both read as empty until assigned.
        setAlarm("");
        setAlarmTextSummary("");
    }
  
  /**
   * Summary is assigned before the full alarm string. Each value is stored as passed, with no
   * trimming or null substitution.
   */
  public BCcnAlarmHistoryEntry(String summary, String alarmString)
  {
      setAlarmTextSummary(summary);
      setAlarm(alarmString);
  }
}
