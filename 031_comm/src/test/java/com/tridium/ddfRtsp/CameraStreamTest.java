package com.tridium.ddfRtsp;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDriverContainer;
import javax.baja.rtsp.RtpStream;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryJob;
import com.tridium.ddf.discover.auto.BDdfDeviceDiscoveryPreferences;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddfVideo.BDdfVideoNetwork;
import com.tridium.ddfVideo.camera.BDdfVideoCamera;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestStation;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.IVideoStream;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import videostandins.RtspCamera;

/**
 * A camera driver of the test module (ddfVideoTest) on a station the test mounts, with the RTSP
 * camera stand-in on loopback (port from rtsp.camera.port, 0: a free one): the video network
 * checks the videoDriver licence feature as it starts, and this runtime holds none, so the
 * network is fatally faulted, discovery of the camera and its OPTIONS ping are refused and the
 * camera hears no OPTIONS. Behind that check ({@link Checks#behindLicence}), discovery finds the
 * camera and its ping is answered. The camera's live stream (the RTSP stream request of 031_comm, which
 * sends no bytes through the communicator) is opened from the communicator's settings: the camera
 * is asked DESCRIBE, SETUP and PLAY, the stream brings RTP packets, and closing it tears it down.
 */
@RunWith(ModuleTestHome.InModule.class)
public class CameraStreamTest
{
  public static class Checks
  {
    @Test public void discoveryIsRefusedAndTheStreamOpens()
      throws Exception
    {
      File picture = new File(System.getProperty("test.picture"));
      BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.green);
      g.fillRect(0, 0, 160, 120);
      g.dispose();
      picture.getParentFile().mkdirs();
      ImageIO.write(img, "jpeg", picture);
      int port = Integer.getInteger("rtsp.camera.port", 0);
      if (port == 0) try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }

      try (RtspCamera device = new RtspCamera(port, picture, 1))
      {
        BStation station = new BStation();
        BComponent services = new BComponent();
        BDriverContainer drivers = new BDriverContainer();
        BDdfVideoNetwork net = (BDdfVideoNetwork)Sys.getType("ddfVideoTest:TestVideoNetwork").getInstance();
        BDdfVideoCamera cam = (BDdfVideoCamera)Sys.getType("ddfVideoTest:TestCamera").getInstance();
        cam.getDeviceId().set("address", BString.make("127.0.0.1:" + port));
        BComponent comm = (BComponent)cam.get("communicator");
        comm.set("hostName", BString.make("127.0.0.1/lobby"));
        comm.set("controlPort", BInteger.make(port));
        comm.set("dataPort", BInteger.make(freeUdpPort()));
        net.add("lobby", cam);
        drivers.add("VideoNetwork", net);
        services.add("Drivers", drivers);
        station.add("Services", services);
        TestStation.mount(station);
        try
        {
          String refused = "javax.baja.license.FeatureNotLicensedException: tridium:videodriver";
          assertTrue(net.isFatalFault());
          assertTrue(net.getFaultCause(), net.getFaultCause().endsWith(refused));

          BDdfAutoDiscoveryJob job = new BDdfAutoDiscoveryJob(net);
          BDdfDeviceDiscoveryPreferences prefs = (BDdfDeviceDiscoveryPreferences)net.getDiscoveryPreferences().newCopy();
          prefs.set("min", (BDdfIdParams)cam.getDeviceId().newCopy());
          prefs.set("max", (BDdfIdParams)cam.getDeviceId().newCopy());
          job.setDiscoveryPreferences(prefs);
          try { job.run(null); fail("discovered on an unlicensed network"); }
          catch (Exception e) { assertEquals("Not communicating: " + refused, e.getMessage()); }
          cam.doPing();
          assertTrue(cam.isDown());
          assertNull("no OPTIONS reached the camera", device.requests.get("OPTIONS"));

          behindLicence(net);
          job = new BDdfAutoDiscoveryJob(net);
          job.setDiscoveryPreferences((BDdfDeviceDiscoveryPreferences)prefs.newCopy());
          job.run(null);
          assertEquals(1, job.getDiscoveryObjects().length);
          assertEquals("127.0.0.1:" + port, ((BComplex)job.getDiscoveryObjects()[0]).get("address").toString());
          cam.doPing();
          assertFalse(cam.isDown());
          assertEquals("discovery and ping asked OPTIONS", Integer.valueOf(2), device.requests.get("OPTIONS"));

          Destination dest = new Destination();
          cam.streamToDestination(new BPlaybackParams(), dest);
          IVideoStream stream = dest.await();
          assertNotNull("the live stream", stream);
          RtpStream rtp = (RtpStream)stream.getInputStream();
          long end = System.currentTimeMillis() + 30000;
          while (rtp.getPacketCount() < 20 && System.currentTimeMillis() < end) rtp.readFrame();
          assertTrue("RTP packets: " + rtp.getPacketCount(), rtp.getPacketCount() >= 20);
          assertEquals(Integer.valueOf(1), device.requests.get("PLAY"));
          stream.closeVideoStream();
          for (int i = 0; i < 600 && !device.requests.containsKey("TEARDOWN"); ++i) Thread.sleep(50);
          System.out.println("camera was asked " + device.requests + ", sent " + device.packetsSent + " packets");
          assertEquals(Integer.valueOf(1), device.requests.get("TEARDOWN"));
        }
        finally
        {
          TestStation.unmount(station);
        }
      }
    }

    /**
     * Goes on where a licensed start would be: the network's start that the licence check skipped
     * is run, the fatal fault the check left (in its fatalCause) is cleared (TestStation.behindLicence), its devices with it,
     * and their communicators, which refused to start, start.
     */
    static void behindLicence(BDdfVideoNetwork net)
      throws Exception
    {
      net.videoNetworkStarted();
      TestStation.behindLicence(net);
      for (BDevice d : net.getDevices()) ((BDdfDevice)d).getDdfCommunicator().startCommunicating();
    }

    /** Takes the stream the camera's stream request hands over (or its timeout). */
    static class Destination
      implements IVideoDestination
    {
      public synchronized void receiveVideoStream(IVideoStream s) { stream = s; done = true; notifyAll(); }
      public synchronized void videoStreamTimeout() { done = true; notifyAll(); }
      public IVideoSession getVideoSession() { return null; }
      public IVideoDecoder getVideoDecoder() { return null; }

      synchronized IVideoStream await()
        throws InterruptedException
      {
        long end = System.currentTimeMillis() + 30000;
        while (!done && System.currentTimeMillis() < end) wait(500);
        return stream;
      }

      private IVideoStream stream;
      private boolean done;
    }

    /** An even UDP port whose next port is free too (RTP and RTCP). */
    static int freeUdpPort()
      throws Exception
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
