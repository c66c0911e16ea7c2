package com.tridium.nd.test;

import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;

import javax.baja.control.BNumericPoint;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.util.BFolder;
import javax.imageio.ImageIO;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.sys.TestStation;

/**
 * The stations of the jobs between two runtimes: each has a user service (admin, password
 * "secret") and a station network whose fox service listens at the port given; the test mounts
 * one in its own runtime and has a second runtime serve the other (TestStation).
 */
final class Stations
{
  /**
   * Null when the test.fox.host system property is not set.
   */
  static final String HOST = System.getProperty("test.fox.host");

  /** A station of the name with its user service and station network (fox at the port). */
  static BStation make(String name, int port)
  {
    BStation station = TestStation.make(name, "secret");
    BNiagaraNetwork network = new BNiagaraNetwork();
    // The fox port is set on the network before it is added under Services, so the station is
    // complete before anyone mounts it.
    network.getFoxService().setPort(port);
    ((BComponent)station.get("Services")).add("NiagaraNetwork", network);
    return station;
  }

  /**
   * The station mounted in this runtime as the test's own, its station network behind the
   * network's licence check (which refuses here: there is no licence), so the test begins there.
   */
  static BStation mount(BStation home)
    throws Exception
  {
    TestStation.mount(home);
    // The home is mounted first and its station network is put behind the licence check after
    // that, so the test starts from a network the check has refused.
    TestStation.behindLicence(network(home));
    return home;
  }

  /** The station "plant" (fox at the port) with a numeric point Points/temp at 21.5. */
  static BStation plantWithTemp(int port)
  {
    BStation plant = make("plant", port);
    BFolder folder = new BFolder();
    BNumericPoint temp = new BNumericPoint();
    temp.setOut(new BStatusNumeric(21.5));
    folder.add("temp", temp);
    plant.add("Points", folder);
    return plant;
  }

  static BNiagaraNetwork network(BStation station)
  {
    return (BNiagaraNetwork)((BComponent)station.get("Services")).get("NiagaraNetwork");
  }

  /** The station of the local network for the remote one: its address, fox port and login. */
  static BNiagaraStation remote(String host, int port, String password)
  {
    BNiagaraStation s = new BNiagaraStation();
    // The address is an "ip:" ord of the host alone; the fox port goes on the client connection.
    s.setAddress(BOrd.make("ip:" + host));
    s.getClientConnection().setPort(port);
    s.getClientConnection().setUsername("admin");
    s.getClientConnection().setPassword(BPassword.make(password));
    return s;
  }

  static void await(String what, java.util.concurrent.Callable<Boolean> c) throws Exception
  {
    TestStation.await(what, c);
  }

  /** The shell's widget application: the toolkit starts it only when no station runs. */
  static void startShell()
  {
    // Asked for first so the toolkit can start its own application; the block below starts the
    // workbench one only if that left none.
    javax.baja.ui.BWidget.getApplication();
    // The null check and the start happen under appLock, so two callers cannot both start an
    // application.
    synchronized (com.tridium.ui.UiEnv.appLock)
    {
      if (com.tridium.ui.UiEnv.app == null)
      {
        com.tridium.ui.UiEnv.app = (javax.baja.ui.BWidgetApplication)javax.baja.util.BTypeSpec.make("workbench", "WbApplication").getInstance();
        com.tridium.ui.UiEnv.app.start();
      }
    }
  }

  /** Write the screen to the file of that name under the folder of -Dnd.screenshot. */
  static void screenshot(String name) throws Exception
  {
    String dir = System.getProperty("nd.screenshot");
    // Without the property no screenshot is taken and nothing is written.
    if (dir == null) return;
    // Waits one second before the capture so the screen has time to paint.
    Thread.sleep(1000);
    Rectangle screen = new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
    // Captures the whole default screen. The file is written as PNG under the exact name given, so
    // the name should carry its own extension.
    ImageIO.write(new Robot().createScreenCapture(screen), "png", new File(dir, name));
  }

  private Stations() {}
}
