package com.tridium.nmilestone;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;

import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.offnormal.BBooleanChangeOfStateAlgorithm;
import javax.baja.control.BBooleanPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFormat;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nmilestone.event.BMilestoneEventDiscoveryLeaf;
import com.tridium.nmilestone.event.BMilestoneEventProxyExt;
import com.tridium.videoDriver.alarm.BVideoAlarmExtParameters;
import com.tridium.videoDriver.ui.alarm.BVideoAlarmConsole;
import com.tridium.videoDriver.ui.alarm.BVideoAlarmConsoleLayoutEnum;
import com.tridium.videoDriver.ui.alarm.BVideoAlarmConsoleOptions;
import com.tridium.videoDriver.ui.alarm.BVideoAlarmConsoleSettingPropertySheet;
import com.tridium.videoDriver.ui.alarm.BVideoAlarmConsoleSettingsDialog;
import com.tridium.videoDriver.ui.alarm.monitoring.BAlarmConsoleTypeEnum;
import com.tridium.videoDriver.ui.alarm.monitoring.BConsoleRecipientMonitor;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

/**
 * The video framework's alarm monitoring job: the admin monitors the station's console
 * recipient for offnormal, unacknowledged alarms (its console recipient monitor) and has the video
 * alarm console show the alarm table with the live video of the alarm's camera (its video alarm
 * console options); the shell's video alarm console of the recipient, over fox, gets the alarm
 * that a camera's motion event raises at the station and loads the camera's live video beside it
 * (screenshot target/video-alarm-console.png).
 */
@RunWith(com.tridium.sys.ModuleTestHome.InModule.class)
public class VideoAlarmJobTest
{
  public static class Checks
  {
    static { javax.baja.ui.BWidget.getApplication(); }

    @Test public void videoAlarmShowsInTheVideoAlarmConsole()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      VideoTestStation s = new VideoTestStation("alarms");
      BNiagaraWbFrame frame = null;
      BFoxSession session = null;
      try
      {
        BMilestoneCamera cam = s.addCamera("Lobby");
        VideoTestStation.await("the camera found on the server", () -> cam.getMilestoneDatabaseId().equals("Lobby"));

        // the camera's motion event point, alarming with the camera
        BBooleanPoint point = new BBooleanPoint();
        BMilestoneEventProxyExt ext = new BMilestoneEventProxyExt();
        point.setProxyExt(ext);
        // Fills the proxy extension with the motion detection event before the point is added.
        BMilestoneEventDiscoveryLeaf.makeForMotionDetection().updateTarget(point);
        BAlarmSourceExt alarm = new BAlarmSourceExt();
        alarm.setOffnormalAlgorithm(new BBooleanChangeOfStateAlgorithm());
        alarm.setAlarmClass("video");
        alarm.setAlarmEnable(BAlarmTransitionBits.make(BAlarmTransitionBits.TO_OFFNORMAL | BAlarmTransitionBits.TO_NORMAL));
        alarm.setSourceName(BFormat.make("Lobby motion"));
        alarm.setMetaData(BFacets.make("cameraOrd", BString.make(cam.getHandleOrd().toString())));
        point.add("alarm", alarm);
        // The alarm extension is set up before the point goes under the camera's events.
        cam.getEvents().add("motion", point);
        VideoTestStation.behindLicence(ext);

        // the admin's alarm monitor and video alarm console options
        BUser admin = ((BUserService)s.station.get("Services").asComponent().get("UserService")).getAdmin();
        BConsoleRecipientMonitor monitor = new BConsoleRecipientMonitor();
        // Only alarms routed to the station's console slot are monitored.
        monitor.setSourceToMonitor(BOrd.make("station:|slot:/console"));
        monitor.setAlarmConsoleType(BAlarmConsoleTypeEnum.videoAlarmConsole);
        // Only transitions to offnormal are monitored.
        monitor.setAlarmState(BAlarmTransitionBits.make(BAlarmTransitionBits.TO_OFFNORMAL));
        admin.add("videoDriver_ConsoleRecipientMonitor", monitor);
        BVideoAlarmConsoleOptions options = new BVideoAlarmConsoleOptions();
        options.setLayout(BVideoAlarmConsoleLayoutEnum.alarm_live);
        admin.add("videoDriver_VideoAlarmConsoleOptions", options);

        // the video alarm console of the recipient, in the shell over fox
        session = s.connect();
        String ord = s.foxOrd(s.recipient);
        WbMain.boot();
        frame = WbMain.openFrame(null, BOrdList.make(BOrd.make(ord)), WbMain.defaultProfileType);
        frame.hyperlink(BOrd.make(ord + "|view:videoDriver:VideoAlarmConsole"));
        BNiagaraWbFrame f = frame;
        VideoTestStation.await("the video alarm console", () -> f.getActiveView() instanceof BVideoAlarmConsole);
        BVideoAlarmConsole console = (BVideoAlarmConsole)frame.getActiveView();
        Thread.sleep(1000);

        // the camera's motion raises the alarm: it shows with the camera's live video
        System.out.println("posted: " + s.server.postEvents(s.net.getHttpDvrConfig().getListenPort()));
        // One row: the one motion alarm.
        VideoTestStation.await("the alarm in the console", () -> console.sourceTable.getModel().getRowCount() == 1);
        VideoTestStation.await("the alarm's live video", () -> s.server.received.contains("live Lobby"));
        Thread.sleep(2500);
        System.out.println("console: " + VideoTestStation.screenshot("video-alarm-console"));
        System.out.println("alarm: " + console.sourceTable.getModel().getValueAt(0, 0) + " " + console.sourceTable.getModel().getValueAt(0, 1));

        // the console's popup settings: the user's monitor in the video alarm console settings dialog
        javax.baja.ui.Command popup = settingsCommand(console);
        // invoke runs on its own thread so the test can go on to find the dialog. Its exceptions
        // are printed and do not fail the test.
        new Thread(() -> { try { popup.invoke(); } catch (Exception e) { e.printStackTrace(); } }).start();
        VideoTestStation.await("the settings dialog", () -> settingsDialog() != null);
        BVideoAlarmConsoleSettingsDialog dialog = settingsDialog();
        BVideoAlarmConsoleSettingPropertySheet sheet = (BVideoAlarmConsoleSettingPropertySheet)dialog.getContent();
        // The sheet shows the admin's monitor added above, identified by its type spec.
        assertEquals("videoDriver:ConsoleRecipientMonitor", sheet.getCurrentValue().getType().toString());
        System.out.println("settings: " + VideoTestStation.screenshot("video-alarm-settings"));
        dialog.close();
      }
      finally
      {
        if (frame != null) frame.close();
        if (session != null) session.disconnect();
        s.stop();
      }
    }

    @Test public void theAlarmCameraSetThenClearedLeavesTheMetadata()
      throws Exception
    {
      VideoTestStation s = new VideoTestStation("alarmext");
      try
      {
        BAlarmSourceExt alarm = new BAlarmSourceExt();
        BBooleanPoint point = new BBooleanPoint();
        point.add("alarm", alarm);
        s.station.add("point", point);
        BVideoAlarmExtParameters video = new BVideoAlarmExtParameters();
        alarm.add("video", video);
        // a camera ord that does not resolve is still merged
        video.setVideoCamera(BOrd.make("station:|slot:/noCamera"));
        assertEquals("station:|slot:/noCamera", alarm.getMetaData().gets("cameraOrd", null));
        // a cleared camera leaves the metadata
        video.setVideoCamera(BOrd.NULL);
        // Setting BOrd.NULL removes the key instead of storing an empty ord.
        assertNull(alarm.getMetaData().get("cameraOrd"));
      }
      finally
      {
        s.stop();
      }
    }

    /** The command of the console's popup settings button. */
    static javax.baja.ui.Command settingsCommand(javax.baja.ui.BWidget w)
    {
      // The command is matched by its simple class name, so renaming that class breaks this
      // lookup.
      if (w instanceof javax.baja.ui.BButton && ((javax.baja.ui.BButton)w).getCommand() != null
          && ((javax.baja.ui.BButton)w).getCommand().getClass().getSimpleName().equals("PopupSettingsCommand"))
        return ((javax.baja.ui.BButton)w).getCommand();
      for (javax.baja.ui.BWidget k : w.getChildWidgets()) { javax.baja.ui.Command c = settingsCommand(k); if (c != null) return c; }
      return null;
    }

    static BVideoAlarmConsoleSettingsDialog settingsDialog()
    {
      // Only a showing dialog counts. It stays null until the dialog appears, and await waits on
      // that.
      for (javax.baja.ui.BWidgetShell s : javax.baja.ui.BWidget.getApplication().getShells())
        if (s instanceof BVideoAlarmConsoleSettingsDialog && ((BVideoAlarmConsoleSettingsDialog)s).isShowing()) return (BVideoAlarmConsoleSettingsDialog)s;
      return null;
    }
  }
}
