package com.tridium.nmilestone;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.offnormal.BBooleanChangeOfStateAlgorithm;
import javax.baja.control.BBooleanPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.util.BFormat;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrLearn;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.ndriver.ui.device.BNDeviceManager;
import com.tridium.nmilestone.event.BMilestoneEventDiscoveryLeaf;
import com.tridium.nmilestone.event.BMilestoneEventProxyExt;
import com.tridium.nmilestone.event.BMilestoneEventTypeEnum;
import com.tridium.nvideo.ui.BVideoEventManager;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

/**
 * The Milestone driver's job: the camera extension of a DVR on the stand-in server discovers the
 * server's two cameras in its device manager (screenshot target/milestone-cameras.png) and adds
 * one, which its ping then finds on the server; the camera's event manager discovers its events
 * and adds the motion event as a point with an alarm extension (showing the camera); the motion
 * event the server posts to the network's HTTP listener turns the point offnormal, and its alarm
 * reaches the alarm service and the console recipient, carrying the camera and the video event.
 */
@RunWith(com.tridium.sys.ModuleTestHome.InModule.class)
public class MilestoneJobTest
{
  public static class Checks
  {
    static { javax.baja.ui.BWidget.getApplication(); }

    @Test public void discoversAddsACameraAndItsEventsBecomeAlarms()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      VideoTestStation s = new VideoTestStation("milestone");
      // The DVR named Server under the Milestone network. All ords below are built on this one.
      String base = "local:|station:|slot:/Services/Drivers/Milestone/Server/cameras";
      WbMain.boot();
      // The frame is opened before the try, so the finally can close it without a null check.
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrdList.make(BOrd.make(base)), WbMain.defaultProfileType);
      try
      {
        // the device manager of the DVR's cameras discovers the server's cameras and adds one
        frame.hyperlink(BOrd.make(base + "|view:ndriver:NDeviceManager"));
        VideoTestStation.await("the device manager", () -> frame.getActiveView() instanceof BNDeviceManager);
        BAbstractManager dm = (BAbstractManager)frame.getActiveView();
        dm.getController().doDiscover(null);
        MgrLearn learn = dm.getLearn();
        // Discovery must be complete with exactly two roots. The two assertions below depend on
        // the order Lobby, then Dock.
        VideoTestStation.await("the cameras discovered", () -> learn.getJob() != null && learn.getJob().getJobState().isComplete() && learn.getRoots().length == 2);
        BMilestoneCameraDiscoveryLeaf lobby = (BMilestoneCameraDiscoveryLeaf)learn.getRoots()[0];
        assertEquals("Lobby", lobby.getId().getCameraId());
        assertEquals("Dock", ((BMilestoneCameraDiscoveryLeaf)learn.getRoots()[1]).getId().getCameraId());
        // Committing adds the camera to the DVR's cameras under the name Lobby, which the next
        // line looks up.
        learn.makeAddEdit("Add", new Object[] { lobby }).commit(null);
        BMilestoneCamera cam = (BMilestoneCamera)s.dvr.getCameras().get("Lobby");
        assertTrue(learn.isExisting(lobby, cam));
        VideoTestStation.behindLicence(cam);
        // The guid comes from the server, so it shows that the ping reached this camera.
        VideoTestStation.await("the added camera found by its ping", () -> cam.getMilestoneGuid().equals("7f1c2a9e-0001") && !cam.isDown());
        Thread.sleep(1000);
        System.out.println("cameras: " + VideoTestStation.screenshot("milestone-cameras"));

        // its event manager discovers the motion and generic events; motion is added as a point
        frame.hyperlink(BOrd.make(base + "/Lobby/events|view:nvideo:VideoEventManager"));
        VideoTestStation.await("the event manager", () -> frame.getActiveView() instanceof BVideoEventManager);
        BAbstractManager em = (BAbstractManager)frame.getActiveView();
        em.getController().doDiscover(null);
        MgrLearn events = em.getLearn();
        // Two events: root 0 is motion and root 1 is generic. Only motion is added.
        VideoTestStation.await("the events discovered", () -> events.getJob() != null && events.getJob().getJobState().isComplete() && events.getRoots().length == 2);
        BMilestoneEventDiscoveryLeaf motion = (BMilestoneEventDiscoveryLeaf)events.getRoots()[0];
        assertEquals(BMilestoneEventTypeEnum.motionDetected, motion.getPointId().getMilestoneEventType());
        events.makeAddEdit("Add", new Object[] { motion }).commit(null);
        // The added point is the only one, at index 0.
        BBooleanPoint point = (BBooleanPoint)cam.getEvents().getPoints()[0];
        BMilestoneEventProxyExt ext = (BMilestoneEventProxyExt)point.getProxyExt();
        assertEquals("MotionDetection", ext.getPointId().getMilestoneEventId());
        VideoTestStation.behindLicence(ext);

        // the alarm extension of the point, with the camera (as its video alarm parameters give it)
        BAlarmSourceExt alarm = new BAlarmSourceExt();
        BBooleanChangeOfStateAlgorithm alg = new BBooleanChangeOfStateAlgorithm();
        alarm.setOffnormalAlgorithm(alg);
        alarm.setAlarmClass("video");
        // Both transitions are enabled. Only the offnormal one is raised and checked here.
        alarm.setAlarmEnable(BAlarmTransitionBits.make(BAlarmTransitionBits.TO_OFFNORMAL | BAlarmTransitionBits.TO_NORMAL));
        alarm.setSourceName(BFormat.make("Lobby motion"));
        // This cameraOrd metadata is what is expected back in the alarm data below.
        alarm.setMetaData(BFacets.make("cameraOrd", BString.make(cam.getHandleOrd().toString())));
        point.add("alarm", alarm);
        Thread.sleep(500);
        System.out.println("events: " + VideoTestStation.screenshot("milestone-events"));

        // the server's motion event reaches the point and raises its alarm
        System.out.println("posted: " + s.server.postEvents(s.net.getHttpDvrConfig().getListenPort()));
        // Exactly one open alarm: a second one would mean the event was taken twice.
        VideoTestStation.await("the motion alarm", () -> openAlarms(s).size() == 1);
        BAlarmRecord rec = openAlarms(s).get(0);
        System.out.println("alarm: " + rec.getSource() + ' ' + rec.getSourceState() + ' ' + rec.getAlarmData());
        assertTrue(point.getOut().getValue());
        assertEquals(BSourceState.offnormal, rec.getSourceState());
        assertEquals(cam.getHandleOrd().toString(), rec.getAlarmData().gets("cameraOrd", null));
        assertEquals("Motion Started", rec.getAlarmData().gets("videoEventType", null));
        assertEquals(1, all(s.recipient.getOpenAlarms(null)).size());
      }
      finally
      {
        frame.close();
        s.stop();
      }
    }

    static ArrayList<BAlarmRecord> openAlarms(VideoTestStation s)
      throws Exception
    {
      // Open alarms are read from the alarm service's own database, not from the recipient.
      return all(s.alarms.getAlarmDb().getOpenAlarms());
    }

    /**
     * Reads the cursor to its end and keeps a copy of each record.
     */
    static ArrayList<BAlarmRecord> all(Cursor c)
    {
      ArrayList<BAlarmRecord> list = new ArrayList<BAlarmRecord>();
      while (c.next()) list.add((BAlarmRecord)((BAlarmRecord)c.get()).newCopy());
      return list;
    }
  }
}
