package com.tridium.nmilestone;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BRelTime;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;
import com.tridium.videoDriver.enums.BVideoZoomEnum;
import com.tridium.videoDriver.ui.BVideoPlayer;
import com.tridium.videoDriver.ui.playback.BLiveVideo;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.BVideoStreamBinding;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

/**
 * The video framework's camera job on the Milestone camera (the video framework has no camera of
 * its own): a camera of the stand-in server, found by its ping, shows its live stream in the
 * shell's live video view over fox (screenshot target/live-video.png), and its PTZ commands (pan,
 * zoom, a preset) reach the server's camera. The licence checks of the network, DVR and camera
 * stay in force: they fault them, and the test goes on behind them.
 */
@RunWith(com.tridium.sys.ModuleTestHome.InModule.class)
public class LiveVideoJobTest
{
  public static class Checks
  {
    static { javax.baja.ui.BWidget.getApplication(); }

    @Test public void streamsToTheVideoViewAndTakesPtz()
      throws Exception
    {
      // Skipped rather than failed without a display, because it opens shell frames and takes
      // screenshots.
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      VideoTestStation s = new VideoTestStation("video");
      BNiagaraWbFrame frame = null;
      com.tridium.fox.sys.BFoxSession session = null;
      try
      {
        BMilestoneCamera cam = s.addCamera("Lobby");
        // Waits until the ping has filled in both the database id and pan/tilt support, before any
        // PTZ command is sent.
        VideoTestStation.await("the camera found on the server", () -> cam.getMilestoneDatabaseId().equals("Lobby") && cam.getCameraInfo().getSupportsPanTilt());
        // the licence checks ran and faulted the network, DVR and camera before the test went on
        System.out.println("licence checks: " + s.checkedUnlicensed);
        // The camera stays faulted by its licence. These lines check only that both feature checks
        // ran.
        assertTrue(s.checkedUnlicensed.contains("FeatureNotLicensedException: tridium:milestonevideo"));
        assertTrue(s.checkedUnlicensed.contains("FeatureNotLicensedException: tridium:videodriver"));
        session = s.connect();
        String ord = s.foxOrd(cam);
        // The shell is booted before any frame is opened.
        WbMain.boot();
        frame = WbMain.openFrame(null, BOrdList.make(BOrd.make(ord)), WbMain.defaultProfileType);
        frame.hyperlink(BOrd.make(ord + "|view:videoDriver:LiveVideo"));
        BNiagaraWbFrame f = frame;
        VideoTestStation.await("the live video view", () -> f.getActiveView() instanceof BLiveVideo);
        VideoTestStation.await("the live stream", () -> s.server.received.contains("live Lobby"));
        // Gives the view time to paint frames before the screenshot.
        Thread.sleep(2000);
        System.out.println("live video: " + VideoTestStation.screenshot("live-video"));

        cam.move(BVideoPanTiltEnum.panLeftFast);
        VideoTestStation.await("pan left at the camera", () -> s.server.received.contains("ptz left Lobby"));
        cam.zoom(BVideoZoomEnum.zoomInSlow);
        VideoTestStation.await("zoom in at the camera", () -> s.server.received.contains("ptz zoomin Lobby"));
        // Preset ordinal 1, from the camera's preset text, is expected at the server as "preset
        // Desk Lobby".
        cam.moveToPreset(BDynamicEnum.make(1, cam.getPresetText()));
        VideoTestStation.await("preset at the camera", () -> s.server.received.contains("preset Desk Lobby"));
        System.out.println("server received: " + s.server.received);

        // live video of high compression is decoded by ffmpeg, whose native libraries are not
        // shipped: its decoder cannot start
        BPlaybackParams high = new BPlaybackParams();
        high.setCompression(BVideoCompressionEnum.high);
        IVideoDecoder ffmpeg = cam.makeVideoDecoder(high);
        assertTrue(ffmpeg instanceof MilestoneFfmpegMpeg4Decoder);
        try
        {
          // fail throws an AssertionError, and the catch below catches that too. The test still
          // fails, because that message does not contain "avutil".
          ffmpeg.init(cam, null, BRelTime.makeSeconds(1), null);
          fail("ffmpeg started without its native libraries");
        }
        catch (Throwable e)
        {
          String causes = "";
          // The whole cause chain is joined, so "avutil" is found whether it appears in the top
          // exception or in a nested cause.
          for (Throwable c = e; c != null; c = c.getCause()) causes += c + "; ";
          System.out.println("ffmpeg: " + causes);
          assertTrue(causes, causes.contains("avutil"));
        }
      }
      finally
      {
        // Teardown order is frame, then fox session, then station. The null checks cover setup
        // that failed partway.
        if (frame != null) frame.close();
        if (session != null) session.disconnect();
        s.stop();
      }
    }

    @Test public void aReattachedStreamBindingStreamsAgain()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      VideoTestStation s = new VideoTestStation("reattach");
      BNiagaraWbFrame frame = null;
      com.tridium.fox.sys.BFoxSession session = null;
      try
      {
        BMilestoneCamera cam = s.addCamera("Lobby");
        VideoTestStation.await("the camera found on the server", () -> cam.getMilestoneDatabaseId().equals("Lobby"));
        session = s.connect();
        WbMain.boot();
        frame = WbMain.openFrame(null, BOrdList.make(BOrd.make(s.foxOrd(cam) + "|view:videoDriver:LiveVideo")), WbMain.defaultProfileType);
        BNiagaraWbFrame f = frame;
        // The binding is looked up only once the stream has started, because the view's widgets
        // are built after it opens.
        VideoTestStation.await("the live stream", () -> s.server.received.contains("live Lobby") && binding(f.getActiveView()) != null);
        // the player's stream binding is stopped and started again, as when its widget is
        // reattached, and the player reloads its video
        BVideoStreamBinding b = binding(f.getActiveView());
        BVideoPlayer player = (BVideoPlayer)b.getParent();
        player.remove(b.getName());
        player.add("cameraBinding", b);
        player.fireReloadVideo(null);
        // True only once a second "live Lobby" request comes after the first one.
        VideoTestStation.await("the live stream again", () -> s.server.received.lastIndexOf("live Lobby") > s.server.received.indexOf("live Lobby"));
      }
      finally
      {
        if (frame != null) frame.close();
        if (session != null) session.disconnect();
        s.stop();
      }
    }

    /**
     * A depth-first search that returns the first binding found, or null when there is none (await
     * keeps waiting on null).
     */
    static BVideoStreamBinding binding(BComponent c)
    {
      if (c instanceof BVideoStreamBinding) return (BVideoStreamBinding)c;
      for (BComponent k : c.getChildComponents())
      {
        BVideoStreamBinding b = binding(k);
        if (b != null) return b;
      }
      return null;
    }

    /**
     * Needs no display, so it is not skipped when headless.
     */
    @Test public void aRemovedCameraStopsMaintainingItsConnection()
      throws Exception
    {
      VideoTestStation s = new VideoTestStation("removed");
      try
      {
        BMilestoneCamera cam = s.addCamera("Dock");
        VideoTestStation.await("the camera's connection maintainer", () -> maintained(cam));
        s.dvr.getCameras().remove(cam);
        // The camera is matched by identity, so a new camera with the same name does not count.
        VideoTestStation.await("the maintainer of the removed camera to stop", () -> !maintained(cam));
      }
      finally
      {
        s.stop();
      }
    }

    /**
     * Looks at every thread in the JVM for a live ConnectionMaintainer of this exact camera.
     */
    static boolean maintained(BMilestoneCamera cam)
    {
      for (Thread t : Thread.getAllStackTraces().keySet())
        if (t instanceof BMilestoneCamera.ConnectionMaintainer && t.isAlive() && ((BMilestoneCamera.ConnectionMaintainer)t).getMilestoneCamera() == cam)
          return true;
      return false;
    }
  }
}
