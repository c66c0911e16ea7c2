package com.tridium.videoDriver.ui.alarm.monitoring;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *    This class is the notification object for video alarms.
 */

public class BAlarmNotification extends BMonitorNotification {



/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  /**
   * Alarm notifications are handled by BAlarmNotificationHandler and attach to
   * BConsoleRecipientMonitor; the two overrides below bind this pairing.
   */
  public static final Type TYPE = Sys.loadType(BAlarmNotification.class);
  
  //////////////////////////////////////////////////////////////////
  // Handling User Notifications
  //////////////////////////////////////////////////////////////////
  
  protected Type getNotificationHandlerType() { return BAlarmNotificationHandler.TYPE; }
  
  /**
   * The monitor type must match the class that casts its monitor to BConsoleRecipientMonitor in
   * processNotification.
   */
  protected Type getMonitorType() { return BConsoleRecipientMonitor.TYPE; }
    
/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/
  
  
}
