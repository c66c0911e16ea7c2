package com.tridium.nmilestone;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmService;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.BDriverContainer;
import javax.baja.driver.point.BProxyExt;
import javax.baja.job.BJobService;
import javax.baja.naming.BHost;
import javax.baja.security.BPassword;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.user.BUserService;
import javax.baja.util.BFolder;
import javax.imageio.ImageIO;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nmilestone.datatypes.BMilestoneIpAddress;
import com.tridium.nvideo.BVideoNetwork;
import com.tridium.nvideo.camera.BSimpleVideoCamera;
import com.tridium.nvideo.dvr.BVideoDvr;
import com.tridium.nvideo.event.BVideoEventProxyExt;
import com.tridium.sys.TestStation;

import videostandins.VideoServer;

/**
 * The station of the video tests, mounted in the test's runtime: job and alarm services (an alarm
 * class routed to a console recipient), a Milestone network whose HTTP listener takes the
 * server's events, and a Milestone DVR on the stand-in video server (on loopback, answering from
 * the test data file videoserver.xml with a picture the test draws).
 * <p>
 * There is no licence here: the video driver's checks run as each component starts, and put it in
 * fault ({@link #checkedUnlicensed}); the tests then go on behind the checks ({@link #behindLicence}),
 * starting each component as a licensed start would have and clearing the faults the checks set.
 */
public class VideoTestStation
{
  public final BStation station = new BStation();
  public final BMilestoneNetwork net = new BMilestoneNetwork();
  public final BMilestoneDvr dvr = new BMilestoneDvr();
  public final BAlarmService alarms = new BAlarmService();
  public final BConsoleRecipient recipient = new BConsoleRecipient();
  public final VideoServer server;
  /** What the licence checks left in the faults of the network, DVR and camera, before behindLicence. */
  public String checkedUnlicensed = "";
  final int foxPort;

  public VideoTestStation(String name)
    throws Exception
  {
    // Each station gets its own temporary directory, so two stations never share a data file or
    // picture. The data file is copied from the file named by the test.videoserver system
    // property, and camera.png is written beside it.
    File dir = Files.createTempDirectory("videoserver").toFile();
    File data = new File(dir, "videoserver.xml");
    Files.copy(new File(System.getProperty("test.videoserver")).toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
    ImageIO.write(picture(), "png", new File(dir, "camera.png"));
    server = new VideoServer(data, freePort(), freePort());

    station.setStationName(name);
    BFolder services = new BFolder();
    services.add("JobService", new BJobService());
    BAlarmClass video = new BAlarmClass();
    alarms.add("video", video);
    services.add("AlarmService", alarms);
    BUserService users = new BUserService();
    // The admin password is stored with the PBKDF2 encoder; connect logs in as admin with the same
    // "secret".
    users.getAdmin().setPassword(BPassword.make("secret", BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE));
    services.add("UserService", users);
    BFoxService fox = new BFoxService();
    // The fox port is kept in foxPort because connect and foxOrd need it later.
    fox.setPort(foxPort = freePort());
    services.add("FoxService", fox);
    station.add("Services", services);
    // Alarms of the "video" class are routed to the console recipient. The ord spells the slot
    // names added above, so renaming "Services", "AlarmService" or "video" leaves the link without
    // a source.
    recipient.add("fromVideo", new javax.baja.sys.BLink(javax.baja.naming.BOrd.make("slot:/Services/AlarmService/video"), "alarm", "routeAlarm", true));
    station.add("console", recipient);

    net.getHttpDvrConfig().setListenPort(freePort());
    // A 2 second ping lets the DVR going down or coming back show up well inside the 30 seconds
    // that await allows.
    net.getMonitor().setPingFrequency(BRelTime.makeSeconds(2));
    BMilestoneIpAddress a = new BMilestoneIpAddress();
    a.setIpAddress("127.0.0.1");
    a.setHttpPort(server.getHttpPort());
    dvr.setAddress(a);
    dvr.setMilestoneImageServerPort(server.getImagePort());
    dvr.setCredentials(new BUsernameAndPassword("operator", BPassword.make("secret")));
    net.add("Server", dvr);
    BDriverContainer drivers = new BDriverContainer();
    drivers.add("Milestone", net);
    services.add("Drivers", drivers);
    // Mounting starts the components, and the licence checks run then. That is why the faults can
    // only be read after this line.
    TestStation.mount(station);
    // The faults are read before behindLicence clears them: the network's first, then the DVR's,
    // joined by " | ".
    checkedUnlicensed = net.getFaultCause() + " | " + dvr.getFaultCause();
    behindLicence(net);
    behindLicence(dvr);
  }

  /** The station over fox (on loopback), logged in as its admin, as the shell reaches it. */
  public BFoxSession connect()
    throws Exception
  {
    BFoxSession session = BFoxSession.make(BHost.getHost("127.0.0.1"), foxPort, false);
    session.setCredentials(new BUsernameAndPassword("admin", BPassword.make("secret")));
    return session;
  }

  /** The ord of the station's component over fox. */
  public String foxOrd(BComponent c)
  {
    return "ip:127.0.0.1|fox:" + foxPort + "|station:|" + c.getSlotPathOrd();
  }

  /** A camera of the server added to the DVR, started behind the licence checks. */
  public BMilestoneCamera addCamera(String cameraId)
    throws Exception
  {
    BMilestoneCamera camera = new BMilestoneCamera();
    ((BMilestoneCameraDeviceId)camera.getVideoDeviceId()).setCameraId(cameraId);
    camera.setAutoSetPtzSupport(true);
    // The camera id is also the slot name, so it must be a legal slot name and unique among the
    // DVR's cameras.
    dvr.getCameras().add(cameraId, camera);
    // Adding to the running DVR starts the camera, so its check has already set its fault. It is
    // read here, before behindLicence clears it.
    checkedUnlicensed += " | " + camera.getFaultCause();
    behindLicence(camera);
    return camera;
  }

  /**
   * Goes on where a licensed start would be: the start that the licence check of the component
   * skipped is run (for a camera it runs its own licence limit check again, whose fault is
   * cleared with the others), and the faults the checks set are cleared.
   */
  public static void behindLicence(BComponent c)
    throws Exception
  {
    // The started hooks run first. A camera's hook runs its licence limit check again, and
    // configOk comes last so that check's fault is cleared as well. A component of several of
    // these types gets every matching hook.
    if (c instanceof BVideoNetwork) ((BVideoNetwork)c).videoNetworkStarted();
    if (c instanceof BVideoDvr) ((BVideoDvr)c).videoDvrStarted();
    if (c instanceof BSimpleVideoCamera) ((BSimpleVideoCamera)c).videoCameraStarted();
    if (c instanceof BVideoEventProxyExt) ((BVideoEventProxyExt)c).videoProxyExtStarted();
    TestStation.behindLicence(c);
    if (c instanceof BDeviceNetwork) ((BDeviceNetwork)c).configOk();
    if (c instanceof BDevice) ((BDevice)c).configOk();
    if (c instanceof BProxyExt) ((BProxyExt)c).configOk();
  }

  public void stop()
    throws Exception
  {
    // The station is unmounted before the server closes, so the driver stops before the server it
    // talks to goes away.
    TestStation.unmount(station);
    server.close();
  }

  interface Cond { boolean ok() throws Exception; }

  static void await(String what, Cond c)
    throws Exception
  {
    // This allows at least 1500 × 20 ms = 30 s, plus the time spent in ok().
    for (int i = 0; i < 1500; ++i) { if (c.ok()) return; Thread.sleep(20); }
    fail("timed out waiting for " + what);
  }

  /** A screenshot of the screen into the target folder, named name.png. */
  static File screenshot(String name)
    throws Exception
  {
    File f = new File(System.getProperty("video.screenshot"), name + ".png");
    // Capturing the screen needs a display; Robot cannot be made on a headless one. An existing
    // file of the same name is overwritten.
    ImageIO.write(new Robot().createScreenCapture(new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize())), "png", f);
    return f;
  }

  static int freePort()
    throws Exception
  {
    // Port 0 lets the system pick a port, and the socket is closed on return so the port can be
    // bound again.
    try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  /** The picture the stand-in cameras see: a lobby with a door, a desk and a plant. */
  static BufferedImage picture()
  {
    // The picture is 320×240: a gradient wall over the top 160 rows, the floor below, a door at x
    // 40 to 100, a desk at x 170 to 280, and a plant at the right edge.
    BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setPaint(new GradientPaint(0, 0, new Color(190, 210, 235), 0, 160, new Color(120, 150, 190)));
    g.fillRect(0, 0, 320, 160);
    g.setColor(new Color(150, 120, 90));
    g.fillRect(0, 160, 320, 80);
    g.setColor(new Color(90, 60, 40));
    g.fillRect(40, 50, 60, 110);
    g.setColor(new Color(200, 170, 60));
    g.fillOval(88, 100, 6, 6);
    g.setColor(new Color(60, 60, 70));
    g.fillRect(170, 120, 110, 40);
    g.setColor(new Color(40, 140, 60));
    g.fillOval(290, 90, 26, 50);
    g.setColor(Color.white);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
    g.drawString("LOBBY", 190, 40);
    g.dispose();
    return img;
  }
}
