package javax.baja.rtsp;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.ServerSocket;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;

import videostandins.RtspCamera;

/**
 * The RTSP connection's job, in the booted runtime, against a stand-in camera on loopback that
 * streams one session: connect (OPTIONS, DESCRIBE), play (SETUP, PLAY) and read the RTP packets
 * it sends (counted, their frames put together again decode to the camera's picture), stop
 * (TEARDOWN); a second connection while the first plays has its SETUP refused, which play
 * reports as "Cannot SETUP".
 */
@RunWith(com.tridium.sys.ModuleTestHome.InModule.class)
public class RtspJobTest
{
  public static class Checks
  {
    @Test public void playsCountsPacketsAndReportsARefusedSetup()
      throws Exception
    {
      File picture = new File(System.getProperty("test.picture"));
      BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.blue);
      g.fillRect(0, 0, 160, 120);
      g.dispose();
      picture.getParentFile().mkdirs();
      ImageIO.write(img, "jpeg", picture);

      int port = freePort();
      try (RtspCamera camera = new RtspCamera(port, picture, 1))
      {
        RtspConnection c = new RtspConnection("127.0.0.1/lobby", port, freeUdpPort(), false);
        c.connect("");
        assertTrue("connected after OPTIONS and DESCRIBE", c.isConnected());
        c.play();
        assertTrue(c.isPlaying());
        RtpStream stream = (RtpStream)c.getInputStream();
        int packets = 0;
        byte[] frame = null;
        BufferedImage got = null;
        long end = System.currentTimeMillis() + 30000;
        // readFrame ends a frame early when no packet comes within its wait (a busy machine): keep
        // reading until a whole frame has come, not only the first one after the first packet
        while ((packets < 40 || got == null) && System.currentTimeMillis() < end)
        {
          byte[] f = stream.readFrame();
          if (f.length > 0 && got == null && packets > 0 && (got = ImageIO.read(new ByteArrayInputStream(f))) != null) frame = f;
          packets = stream.getPacketCount();
        }
        assertTrue("packets counted: " + packets, packets >= 40);
        assertNotNull("a whole frame", frame);
        assertEquals(160, got.getWidth());
        assertEquals(120, got.getHeight());
        System.out.println("RTSP: " + packets + " RTP packets read, " + stream.getFrameCount() + " frames, a frame of " + frame.length + " bytes decodes to " + got.getWidth() + "x" + got.getHeight());

        // the camera streams one session: a second connection's SETUP is refused
        RtspConnection second = new RtspConnection("127.0.0.1/lobby", port, freeUdpPort(), false);
        second.connect("");
        try
        {
          second.play();
          fail("SETUP refused");
        }
        catch (Exception e)
        {
          assertEquals("Cannot SETUP", e.getMessage());
          System.out.println("RTSP: second session refused: " + e.getMessage() + " (" + camera.setupsRefused + " SETUPs refused)");
        }
        assertFalse(second.isPlaying());
        second.cleanUp();

        c.stop();
        assertTrue(c.isStopped());
        for (int i = 0; i < 100 && !camera.requests.containsKey("TEARDOWN"); ++i) Thread.sleep(50);
        System.out.println("RTSP: camera was asked " + camera.requests + ", sent " + camera.packetsSent + " packets");
        assertEquals(Integer.valueOf(1), camera.requests.get("TEARDOWN"));
        assertEquals(2, camera.setupsRefused);
      }
    }

    @Test(timeout = 30000) public void pauseOverUdpEndsPaused()
      throws Exception
    {
      File picture = new File(System.getProperty("test.picture"));
      BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
      picture.getParentFile().mkdirs();
      ImageIO.write(img, "jpeg", picture);
      int port = freePort();
      try (RtspCamera camera = new RtspCamera(port, picture, 1))
      {
        // the stand-in camera knows no PAUSE: this connection has the camera accept it
        RtspConnection c = new RtspConnection("127.0.0.1/lobby", port, freeUdpPort(), false)
        {
          protected int doPause() { return 200; }
        };
        c.connect("");
        Field isPause = RtspConnection.class.getDeclaredField("is_pause");
        isPause.setAccessible(true);
        isPause.setBoolean(c, true);
        c.play();
        assertTrue(c.isPlaying());
        // pause waits for the reader to end: unread, it ends after its dequeue timeout
        c.pause();
        assertTrue(c.isPaused());
      }
    }

    @Test(timeout = 30000) public void connectFailsWhereNoCameraListens()
      throws Exception
    {
      RtspConnection c = new RtspConnection("127.0.0.1/lobby", freePort(), freeUdpPort(), false);
      try { c.connect(""); fail("connected"); }
      catch (Exception e) { assertEquals("Unable to get a proper response to OPTIONS", e.getMessage()); }
    }

    static int freePort() throws Exception
    {
      try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** An even UDP port whose next port is free too (RTP and RTCP). */
    static int freeUdpPort() throws Exception
    {
      for (int i = 0; i < 100; ++i)
      {
        int p;
        try (DatagramSocket s = new DatagramSocket(0)) { p = s.getLocalPort() & ~1; }
        try (DatagramSocket a = new DatagramSocket(p); DatagramSocket b = new DatagramSocket(p + 1)) { return p; }
        catch (Exception e) { }
      }
      throw new IllegalStateException("no UDP ports");
    }
  }
}
