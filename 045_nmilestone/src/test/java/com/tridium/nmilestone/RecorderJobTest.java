package com.tridium.nmilestone;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.EOFException;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.ndriver.discover.BINDiscoveryObject;
import com.tridium.ndriver.discover.BNDiscoveryJob;
import com.tridium.videoDriver.enums.BPlaybackTypeEnum;
import com.tridium.videoDriver.ui.BIVideoPlayer;
import com.tridium.videoDriver.ui.playback.BVideoPlayback;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.IVideoStream;
import com.tridium.videoDriver.videoStream.decoder.VidFrame;
import com.tridium.videoDriver.videoStream.decoder.VideoDecoder;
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
        // Resolving the ord against the station gives the job that was submitted.
        BNDiscoveryJob job = (BNDiscoveryJob)ord.get(s.station);
        VideoTestStation.await("the discovery job", () -> job.getJobState().isComplete());
        BINDiscoveryObject[] found = job.getDiscoveryObjects();
        assertEquals(2, found.length);
        // Index 1 is Dock. This relies on the order in which the recorder reports its cameras.
        BMilestoneCameraDiscoveryLeaf dock = (BMilestoneCameraDiscoveryLeaf)found[1];
        assertEquals("Dock", dock.getId().getCameraId());

        // one is added from what was found
        BMilestoneCamera cam = (BMilestoneCamera)dock.getValidDatabaseTypes()[0].getInstance();
        dock.updateTarget(cam);
        assertTrue(dock.isExisting(cam));
        // The camera is added under its discovery name, before the licence check and the ping.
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
        // Lets the view settle before playback is started.
        Thread.sleep(1500);
        ((BVideoPlayback)frame.getActiveView()).playFromTimeIndex("recorded", BAbsTime.make(1767607500000L));
        // The awaited time, 1767607503000, is 3000 ms after the time chosen, 1767607500000.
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

    /**
     * Needs no display or station: only a decoder, with proxy stubs for the player, stream and
     * session.
     */
    @Test public void theEndOfARecordingPlayedForwardSwitchesToLive()
      throws Exception
    {
      BPlaybackParams play = new BPlaybackParams();
      play.setPlaybackType(BPlaybackTypeEnum.play);
      Object[] changed = new Object[1];
      CountDownLatch shown = new CountDownLatch(1);
      VideoDecoder d = new VideoDecoder()
      {
        int frames;
        // the recording ends once its first frame is shown
        public void readFrameData(VidFrame f) throws Exception
        {
          // The first read passes. The second waits up to 5 s for the first frame to be shown,
          // then throws EOFException even if the wait timed out.
          if (frames++ > 0) { shown.await(5, TimeUnit.SECONDS); throw new EOFException(); }
        }
        public void decodeFrame(VidFrame f) {}
        protected void processImageFromStream(VidFrame f) { shown.countDown(); super.processImageFromStream(f); }
      };
      // The player stub reports that it is running in play mode. The session stub stores the
      // params passed to changePlayback in changed[0].
      d.init(new BMilestoneCamera(), stub(BIVideoPlayer.class, play), BRelTime.makeSeconds(1), stub(IVideoSession.class, changed));
      d.receiveVideoStream(stub(IVideoStream.class, play));
      VideoTestStation.await("the playback change", () -> changed[0] != null);
      assertEquals(BPlaybackTypeEnum.live, ((BPlaybackParams)changed[0]).getPlaybackType());
    }

    /** A running player or stream with params o, or a session keeping changePlayback's argument in o. */
    static <T> T stub(Class<T> i, Object o)
    {
      // Every other method returns null. A stubbed method with a primitive return type other than
      // isRunning would therefore throw a NullPointerException. A changePlayback call on a stub
      // made with params fails its cast.
      return i.cast(Proxy.newProxyInstance(i.getClassLoader(), new Class[] { i }, (p, m, a) -> {
        if (m.getName().equals("changePlayback")) ((Object[])o)[0] = a[0];
        return m.getName().equals("isRunning") ? Boolean.TRUE : m.getName().equals("getPlaybackParams") ? o : null;
      }));
    }
  }
}
