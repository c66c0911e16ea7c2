package com.tridium.videoDriver.ui.alarm.monitoring;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.alarm.ui.BAlarmConsole;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.ui.UiEnv;
import com.tridium.videoDriver.ui.alarm.BVideoAlarmConsole;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.gx.IRectGeom;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.user.BUser;

/**
 *  The alarm notification handler class.
 */
public class BAlarmNotificationHandler extends BMonitorNotificationHandler
{


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmNotificationHandler.class);

  //////////////////////////////////////////////////////////////////
  // Scale the alarm popup window relative to the screens width and height
  //////////////////////////////////////////////////////////////////

    private static double DIALOG_SCALE_FACTOR = 1.0;

    /**
     * Width-to-height ratio of the popup dialog.
     */
    private final static double DIALOG_ASPECT_RATIO = 1.618;
  //////////////////////////////////////////////////////////////////
  // Notification handling
  //////////////////////////////////////////////////////////////////

  /** The alarm notification/ monitor */
  protected BConsoleRecipientMonitor crm;

  /**
   * Returns if the alarm record is video alarm (has a cameraOrd or cameraHandleOrd).
   * @param ar Alarm Record
   * @return true/false
   */
  protected static boolean isVideoAlarm(BAlarmRecord ar) {
      if (ar == null) {
          return false;
      }
      boolean b = false;
      // An alarm counts as video if either key is present in the alarm data; the values themselves
      // are not checked.
      String cameraOrd = ar.getAlarmData().gets("cameraOrd", null);
      String cameraHandleOrd = ar.getAlarmData().gets("cameraHandleOrd", null);
      if (cameraOrd != null || cameraHandleOrd!= null) {
          b = true;
      }
      return b;
  }

  /**
   * Is the video driver available?
   * @return true/false
   */
  protected static boolean isVideoDriverAvailable() {
      return BConsoleRecipientMonitor.videoDriverAvailable();
  }

  /**
   * Is this monitor looking for all alarms?
   * @return true/false
   */
  protected boolean monitoringAnyAlarm() {
      return crm.getAlarmTypeToMonitor().equals( BAlarmTypeEnum.allAlarms);
  }

  /**
   * Returns true if it is monitoring only video alarms, and the last alarm received was a video alarm.
   * @return true if it is a valid alarm
   */
  protected boolean monitoringOnlyVideoAlarms() {
      boolean b = false;
      // The driver check runs before the record check, so a video-only monitor never fires when
      // the videoDriver module is missing or unlicensed.
      if (crm.getAlarmTypeToMonitor().equals(BAlarmTypeEnum.videoAlarms) &&
              isVideoDriverAvailable() &&
              isVideoAlarm(crm.getLastAlarmRecord())
              ) {
          b = true;
      }
      return b;
  }

  /**
   * This is true if last alarms transition matches any transition bit that the monitor is looking for.
   * @return true/false
   */
  protected boolean alarmTransitionStateValid( ) {
      BAlarmRecord ar = crm.getLastAlarmRecord();
      if (ar == null) {
          return false;
      }
      // Passes only when the alarm's source state is one of the transition bits set on the
      // monitor.
      return crm.getAlarmState().includes(ar.getSourceState());
  }

    /**
     * This is true if last alarm state matche the ack state set on the monitor.
     * @return true/false
     */
    protected boolean alarmAckStateValid( ) {
        BAlarmRecord ar = crm.getLastAlarmRecord();
        if (ar == null) {
            return false;
        }
        // The ack state must match exactly, so a monitor set to unacked ignores acknowledged
        // alarms.
        return ((ar.getAckState()).equals(crm.getAckState()));
    }

  /**
   * Checks if an alarm is valid.
   * @param ar Alarm Record object
   * @return True if alarm is valid
   */
  protected boolean isValidAlarmForNotification(BAlarmRecord ar) {
      boolean b = false;
      // The ar argument is not used; every check reads the monitor's last alarm record instead.
      if (alarmTransitionStateValid() && alarmAckStateValid() && (monitoringAnyAlarm() || monitoringOnlyVideoAlarms())) {
          b = true;
      }
      return b;
  }

  protected void processNotification() {
      if (getUser() == null) {
          return; // nobody is logged on
      }
      // if the user in the monitor matches the logged in user!
      if (!getUser().getUsername().equals(( (BUser) monitor.getParent()).getUsername()) ) {
          return;
      }

      // crm is assigned here, and the later checks depend on it being set.
      crm = (BConsoleRecipientMonitor) monitor;
      crm.lease();

      BAlarmRecord ar = crm.getLastAlarmRecord();

      if (ar == null) {
          return;
      }
      if (isValidAlarmForNotification(ar)) {
          launchNotification();
      } 
  }

    protected BAlarmConsole getAlarmConsole() {
        int ordinal = crm.getAlarmConsoleType().getOrdinal();
        BAlarmConsole console;
        switch(ordinal ) {
            case BAlarmConsoleTypeEnum.VIDEO_ALARM_CONSOLE:
                console = new BVideoAlarmConsole();
                break;
            case BAlarmConsoleTypeEnum.ALARM_CONSOLE:
                console = new BAlarmConsole();
                break;
            default:
                // Unknown ordinals fall back to the plain alarm console.
                console = new BAlarmConsole();
        }
        return console;
    }

    /**
     * Open the alarm console/link with the notification
     */
    protected void launchNotification() {
        BObject source = crm.getMonitorSource();
        if (source == null) {
            return;
        }
        BComponent mSource = source.asComponent();
        mSource.lease();

        if (!mSource.getType().is(BConsoleRecipient.TYPE)) {
            return;
        }

        final BAlarmConsole console = getAlarmConsole();
        // An open dialog that already shows the same console class is left alone, so a repeated
        // alarm does not reload or retitle it.
        if (crm.dialog != null && crm.dialog.isShowing()) {
            // Have a dialog already apparently...
            if (crm.console.getClass().equals(console.getClass()) ) {
                // Got the same one again!
                return;
            }
            else {
                // apparently it is not the same type of console, so blank out the content for now...
                crm.dialog.setContent(new BNullWidget());
            }
        }
        else {
            if (crm.dialog == null) {
                // The dialog is created once and reused; later opens only resize and reposition
                // it.
                crm.dialog = new BVideoAlarmConsoleDialog(shell, "", false, new BNullWidget() );
            }
            // open a new dialog. Entire content is removed.
            openDialog();
        }
        crm.console = console;
        crm.dialog.setContent(console);

        // add the additional info with title
        BFoxSession fox = getFoxSession();
        String host = fox.getHost().toString();
        String name = fox.getStationName();
        String port = String.valueOf(fox.getPort());
        String key = "alarmPopup.title";
        // The title arguments are host, station name, port and the source's display path, in the
        // order the lexicon key expects.
        String value = getLexicon().getText(key, new Object[]{host, name, port, mSource.toDisplayPathString(cx)});

        // set the dialog title
        crm.dialog.setTitle(value);
        // The load happens after setContent and setTitle, so the new console is already in the
        // dialog when it loads the recipient.
        crm.console.loadValue(mSource);
    }

    protected void openDialog(){
        IRectGeom bounds = UiEnv.get().getScreenBounds(null);
        // Get height and Width of screen from bounds
        double width = bounds.width();
        double height = bounds.height();
        // The ordinal is a percentage, so seventy gives 0.70.
        DIALOG_SCALE_FACTOR = (double) crm.getDialogScaleFactor().getOrdinal()/100;
        double scaledWidth = DIALOG_SCALE_FACTOR * width;
        double scaledHeight = DIALOG_SCALE_FACTOR * height;

        // Width comes from the height and the aspect ratio, not from the screen width; for a
        // 1920x1080 screen at 0.70 the height is 756 and the width is 1223.
        scaledWidth = DIALOG_ASPECT_RATIO * scaledHeight;

        // Clamping keeps the dialog on screen when the aspect ratio would make it wider than the
        // screen.
        if(scaledWidth > bounds.width()){
            scaledWidth = bounds.width();
        }
        if(scaledHeight > bounds.height()){
            scaledHeight = bounds.height();
        }
        // The dialog is centred within the screen bounds, including the bounds' x and y offset.
        double x1 = bounds.x() + (bounds.width() - scaledWidth)/2;
        double y1 = bounds.y() + (bounds.height() - scaledHeight)/2;

        crm.dialog.open(x1, y1, scaledWidth, scaledHeight);
    }

  
/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

    
}
