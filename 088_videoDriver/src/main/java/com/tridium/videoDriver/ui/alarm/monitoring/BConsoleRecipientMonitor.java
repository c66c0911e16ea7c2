package com.tridium.videoDriver.ui.alarm.monitoring;

import com.tridium.alarm.BConsoleRecipient;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.view.BWbView;

/**
 * The <code>BConsoleRecipientMonitor</code> class is the console recipient class.
 * Derived from the default monitor, this class overrides the sourceToMonitor, so that it defaults to the alarm service.
 * Additionally, it provides a way to choose the type of alarms to monitor, and the alarm console layout for the recipient.
 *
 */
public class BConsoleRecipientMonitor extends BMonitor
{


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Property "sourceToMonitor"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>sourceToMonitor</code> property.
   * @see #getSourceToMonitor
   * @see #setSourceToMonitor
   */
  public static final Property sourceToMonitor = newProperty(0, BOrd.make("service:alarm:AlarmService"), null);
  
  /**
   * Get the <code>sourceToMonitor</code> property.
   * @see #sourceToMonitor
   */
  public BOrd getSourceToMonitor() { return (BOrd)get(sourceToMonitor); }
  
  /**
   * Set the <code>sourceToMonitor</code> property.
   * @see #sourceToMonitor
   */
  public void setSourceToMonitor(BOrd v) { set(sourceToMonitor,v,null); }

  //////////////////////////////////////////////////////////////////
  // Property "alarmTypeToMonitor"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>alarmTypeToMonitor</code> property.
   * What type of alarms to monitor (all alarms vs video alarms)
   * @see #getAlarmTypeToMonitor
   * @see #setAlarmTypeToMonitor
   */
  public static final Property alarmTypeToMonitor = newProperty(0, BAlarmTypeEnum.allAlarms, null);
  
  /**
   * Get the <code>alarmTypeToMonitor</code> property.
   * What type of alarms to monitor (all alarms vs video alarms)
   * @see #alarmTypeToMonitor
   */
  public BAlarmTypeEnum getAlarmTypeToMonitor() { return (BAlarmTypeEnum)get(alarmTypeToMonitor); }
  
  /**
   * Set the <code>alarmTypeToMonitor</code> property.
   * What type of alarms to monitor (all alarms vs video alarms)
   * @see #alarmTypeToMonitor
   */
  public void setAlarmTypeToMonitor(BAlarmTypeEnum v) { set(alarmTypeToMonitor,v,null); }

  //////////////////////////////////////////////////////////////////
  // Property "alarmState"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>alarmState</code> property.
   * The alarm state bits to use (source state).
   * @see #getAlarmState
   * @see #setAlarmState
   */
  public static final Property alarmState = newProperty(0, BAlarmTransitionBits.DEFAULT, null);
  
  /**
   * Get the <code>alarmState</code> property.
   * The alarm state bits to use (source state).
   * @see #alarmState
   */
  public BAlarmTransitionBits getAlarmState() { return (BAlarmTransitionBits)get(alarmState); }
  
  /**
   * Set the <code>alarmState</code> property.
   * The alarm state bits to use (source state).
   * @see #alarmState
   */
  public void setAlarmState(BAlarmTransitionBits v) { set(alarmState,v,null); }

  //////////////////////////////////////////////////////////////////
  // Property "ackState"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>ackState</code> property.
   * The alarm ACK bits to use. Specify if the alarm is required ACKed, or unACKed.
   * @see #getAckState
   * @see #setAckState
   */
  public static final Property ackState = newProperty(0, BAckState.unacked, null);
  
  /**
   * Get the <code>ackState</code> property.
   * The alarm ACK bits to use. Specify if the alarm is required ACKed, or unACKed.
   * @see #ackState
   */
  public BAckState getAckState() { return (BAckState)get(ackState); }
  
  /**
   * Set the <code>ackState</code> property.
   * The alarm ACK bits to use. Specify if the alarm is required ACKed, or unACKed.
   * @see #ackState
   */
  public void setAckState(BAckState v) { set(ackState,v,null); }

  //////////////////////////////////////////////////////////////////
  // Property "alarmConsoleType"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>alarmConsoleType</code> property.
   * The Alarm Console Type.
   * @see #getAlarmConsoleType
   * @see #setAlarmConsoleType
   */
  public static final Property alarmConsoleType = newProperty(0, BAlarmConsoleTypeEnum.alarmConsole, null);
  
  /**
   * Get the <code>alarmConsoleType</code> property.
   * The Alarm Console Type.
   * @see #alarmConsoleType
   */
  public BAlarmConsoleTypeEnum getAlarmConsoleType() { return (BAlarmConsoleTypeEnum)get(alarmConsoleType); }
  
  /**
   * Set the <code>alarmConsoleType</code> property.
   * The Alarm Console Type.
   * @see #alarmConsoleType
   */
  public void setAlarmConsoleType(BAlarmConsoleTypeEnum v) { set(alarmConsoleType,v,null); }

  //////////////////////////////////////////////////////////////////
  // Property "dialogScaleFactor"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>dialogScaleFactor</code> property.
   * The popup dialog can be scaled via this property
   * @see #getDialogScaleFactor
   * @see #setDialogScaleFactor
   */
  public static final Property dialogScaleFactor = newProperty(0, BAlarmDialogScaleFactorEnum.seventy, null);
  
  /**
   * Get the <code>dialogScaleFactor</code> property.
   * The popup dialog can be scaled via this property
   * @see #dialogScaleFactor
   */
  public BAlarmDialogScaleFactorEnum getDialogScaleFactor() { return (BAlarmDialogScaleFactorEnum)get(dialogScaleFactor); }
  
  /**
   * Set the <code>dialogScaleFactor</code> property.
   * The popup dialog can be scaled via this property
   * @see #dialogScaleFactor
   */
  public void setDialogScaleFactor(BAlarmDialogScaleFactorEnum v) { set(dialogScaleFactor,v,null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConsoleRecipientMonitor.class);

  //////////////////////////////////////////////////////////////////
  // Property changes
  //////////////////////////////////////////////////////////////////

  /**
   * @param property the property on which <code>changed()</code> was called.
   * @param cx the Context.
   */
  public void changed(Property property, Context cx) {
    super.changed(property, cx);

    // Source changes are only acted on while the component is running, so links are not built
    // during load.
    if (!isRunning()) {
      return;
    }

    // The source to monitor property is changed (a new source? ), so monitor that one
    if (property.equals(sourceToMonitor)) {
      // A null ord leaves the existing links in place; they are only cleared once a real source is
      // set.
      if ( getSourceToMonitor().isNull()) {
        return;
      }

      // If there were any previous notification, remove those that are not needed anymore....
      BLink[] links = getLinks(signalNotification);
      // All links into signalNotification are removed before relinking, so switching sources never
      // leaves two recipients driving the same popup.
      for (int i=0; i<links.length; ++i) {
        remove(links[i]);
      }

      final BComponent monitorSource = getMonitorSource().asComponent();
      final Type srcType = monitorSource.getType();

      final Type alarmConsoleRecipientType = BConsoleRecipient.TYPE;
      // Only a console recipient has routeAlarm; any other source is left unlinked, so no
      // notifications arrive from it.
      if ( srcType.is(alarmConsoleRecipientType) ) {
        // link the recipient's routeAlarm to the notification signal
        BConsoleRecipient cr = (BConsoleRecipient) monitorSource;
        BLink link = makeLink(cr, BConsoleRecipient.routeAlarm, BMonitor.signalNotification, cx);
        // The source ord is set to the recipient's handle, so the link still resolves after the
        // recipient is renamed or moved.
        link.setSourceOrd(cr.getHandleOrd());
        // The trailing "?" asks for a unique slot name, so repeated relinking does not collide
        // with an older name.
        add("monitorSourceLink?", link);
        // A link added at runtime has to be activated before it will carry routeAlarm events.
        link.activate();
      }
    }
  }

  //////////////////////////////////////////////////////////////////
  // Scope methods
  //////////////////////////////////////////////////////////////////

  protected Type getMonitorSourceType() {
      return CONSOLE_RECIPIENT_TYPE;
  }

  /**
   * Resolved once from the type spec, so this class does not need to import the alarm module's
   * ConsoleRecipient type directly.
   */
  private static final Type CONSOLE_RECIPIENT_TYPE = (BTypeSpec.make("alarm:ConsoleRecipient").getResolvedType());

  protected Type getNotificationType() {
      return BAlarmNotification.TYPE;
  }



  /**
   * Returns true if the videoDriver module loads and is licensed.
   */
  protected static boolean videoDriverAvailable() {
    // This runs on every video-only check, so its cost is paid once per alarm.
    try {
        // Either call can throw; any exception, whether a load failure or a missing license,
        // counts as unavailable.
        Sys.loadModule("videoDriver");
        Sys.getLicenseManager().checkFeature("tridium", "videoDriver");
        return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  protected BAlarmRecord getLastAlarmRecord() {
      BValue v = getLastValueSignaled();
      // Returns null when nothing has been signalled yet, or when the last value is not an alarm
      // record; callers test for null.
      if (v instanceof BAlarmRecord) {
          return (BAlarmRecord)v;
      }
      return null;
  }

  /**
   * Display name of this monitor in its parent.
   * @param c the context.
   * @return the property display name at runtime.
   */
  public String getDisplayNameInParent(Context c)
  {
    // The display name is fixed, whatever slot name the monitor has in its parent.
    return "Alarm Popup Settings";
  }
    
/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////

  BDialog dialog;

  /**
   * This holds the console last put in the dialog; launchNotification compares its class to avoid
   * reloading the same kind of console.
   */
  BWbView console;

  Log log;

    /** init the logger */
    private final void initLog() {
        log = Log.getLog("monitor.alarm");
    }

    public BConsoleRecipientMonitor() {
        initLog();
  }


}
