package com.tridium.nmilestone;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.ndriver.discover.BINDiscoveryObject;
import com.tridium.ndriver.discover.BNDiscoveryJob;
import com.tridium.videoDriver.ui.playback.BVideoPlayback;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

/**
 * The networked video recorder framework's job on the Milestone DVR (the framework has no recorder
 * of its own): the discovery job its camera extension submits finds the stand-in recorder's two
 * cameras; one is added from what was found, and its ping finds it on the recorder; the shell's
 * playback view of it, over fox, plays a recorded range: the recorder is asked for the frames from
 * the time chosen on (screenshot target/playback.png).
 */
@RunWith(com.tridium.sys.ModuleTestHome.InModule.class)
public class RecorderJobTest
{
  public static class Checks
  {
    static { javax.baja.ui.BWidget.getApplication(); }

    @Test public void discoversAddsACameraAndPlaysARecordedRange()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      VideoTestStation s = new VideoTestStation("recorder");
      BNiagaraWbFrame frame = null;
      BFoxSession session = null;
      try
      {
        // the camera extension's discovery job finds the recorder's cameras
        BOrd ord = s.dvr.getCameras().submitDiscoveryJob(new BMilestoneCameraDiscoveryPreferences());
        BNDiscoveryJob job = (BNDiscoveryJob)ord.get(s.station);
        VideoTestStation.await("the discovery job", () -> job.getJobState().isComplete());
        BINDiscoveryObject[] found = job.getDiscoveryObjects();
        assertEquals(2, found.length);
        BMilestoneCameraDiscoveryLeaf dock = (BMilestoneCameraDiscoveryLeaf)found[1];
        assertEquals("Dock", dock.getId().getCameraId());

        // one is added from what was found
        BMilestoneCamera cam = (BMilestoneCamera)dock.getValidDatabaseTypes()[0].getInstance();
        dock.updateTarget(cam);
        assertTrue(dock.isExisting(cam));
        s.dvr.getCameras().add(dock.getDiscoveryName(), cam);
        VideoTestStation.behindLicence(cam);
        VideoTestStation.await("the added camera found by its ping", () -> cam.getMilestoneGuid().equals("7f1c2a9e-0002") && !cam.isDown());

        // its playback view plays from 10:05 UTC, inside the recorded range
        session = s.connect();
        String camOrd = s.foxOrd(cam);
        WbMain.boot();
        frame = WbMain.openFrame(null, BOrdList.make(BOrd.make(camOrd)), WbMain.defaultProfileType);
        frame.hyperlink(BOrd.make(camOrd + "|view:videoDriver:VideoPlayback"));
        BNiagaraWbFrame f = frame;
        VideoTestStation.await("the playback view", () -> f.getActiveView() instanceof BVideoPlayback);
        Thread.sleep(1500);
        ((BVideoPlayback)frame.getActiveView()).playFromTimeIndex("recorded", BAbsTime.make(1767607500000L));
        VideoTestStation.await("the recorded frames", () -> s.server.received.contains("goto Dock 1767607503000"));
        Thread.sleep(1500);
        System.out.println("playback: " + VideoTestStation.screenshot("playback"));
        System.out.println("recorder asked: " + s.server.received);
      }
      finally
      {
        if (frame != null) frame.close();
        if (session != null) session.disconnect();
        s.stop();
      }
    }
  }
}
