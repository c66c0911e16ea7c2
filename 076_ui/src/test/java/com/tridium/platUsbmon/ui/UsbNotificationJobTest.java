package com.tridium.platUsbmon.ui;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.baja.job.BJobService;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BStation;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.util.BNotification;
import javax.baja.util.BServiceContainer;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;
import com.tridium.workbench.job.NotificationQueue;
import com.tridium.workbench.shell.WbMain;

/**
 * The USB monitor of a station polls a USB device folder that the test wrote (a flash drive and
 * a keyboard come, then the keyboard goes); each change is raised as a notification on the
 * station's job service, which the shell hands (as its job monitor does) to the notification
 * handler of this part: its notice opens with the device and whether it came or went.
 */
@RunWith(ModuleTestHome.InModule.class)
public class UsbNotificationJobTest
{
  public static class Checks
  {
    /**
     * Writes a device folder with one attribute file per entry, each ending in a newline, and one
     * interface folder whose class and protocol are the arguments, written without a newline.
     */
    static void device(File dir, String cls, String proto) throws Exception
    {
      dir.mkdirs();
      String[][] f = { {"idVendor","0781"}, {"idProduct","5567"}, {"bDeviceClass","00"}, {"bDeviceSubClass","00"},
        {"bDeviceProtocol","00"}, {"busnum","1"}, {"devnum","4"} };
      for (String[] x : f) Files.write(new File(dir, x[0]).toPath(), (x[1] + "\n").getBytes("UTF-8"));
      // The interface folder is named after its device, so for "1-1" it is "1-1:1.0".
      File i = new File(dir, dir.getName() + ":1.0");
      i.mkdirs();
      Files.write(new File(i, "bInterfaceClass").toPath(), cls.getBytes("UTF-8"));
      Files.write(new File(i, "bInterfaceSubClass").toPath(), "01".getBytes("UTF-8"));
      Files.write(new File(i, "bInterfaceProtocol").toPath(), proto.getBytes("UTF-8"));
    }

    /** The texts of the labels of the shells' widget trees. */
    static void labels(BWidget w, StringBuffer acc)
    {
      // The '|' after each label lets an expected string span labels that are adjacent in tree
      // order.
      if (w instanceof BLabel) acc.append(((BLabel)w).getText()).append('|');
      BWidget[] kids = (BWidget[])w.getChildren(BWidget.class);
      for (int i=0; i<kids.length; ++i) labels(kids[i], acc);
    }

    @Test public void deviceChangesReachTheShellsNotificationHandler()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      File devices = new File(Sys.getBajaHome(), "usb");
      device(new File(devices, "1-1"), "08", "50");
      device(new File(devices, "1-2"), "03", "01");
      // This folder has no attribute files, and the poll must make no device of it, since only two
      // children are expected.
      new File(devices, "usb1").mkdirs();
      System.setProperty("usbmon.devices", devices.getPath());

      BStation station = new BStation();
      BServiceContainer services = new BServiceContainer();
      BJobService jobs = new BJobService();
      services.add("JobService", jobs);
      BComponent usb = (BComponent)Sys.getType("usbmon:UsbMonitorService").getInstance();
      services.add("UsbMonitorService", usb);
      station.add("Services", services);
      BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
      Station.space = space;
      space.setRootComponent(station);
      station.start();
      Nre.serviceManager.startAllServices();

      WbMain.boot();
      final ArrayList<BNotification> raised = new ArrayList<BNotification>();
      // Records each notification fired on the job service and queues it for the shell, with no
      // owner.
      new Subscriber()
      {
        public void event(BComponentEvent e)
        {
          if (e.getId() == BComponentEvent.TOPIC_FIRED && e.getValue() instanceof BNotification)
          {
            raised.add((BNotification)e.getValue());
            NotificationQueue.enqueue((BNotification)e.getValue(), null);
          }
        }
      }.subscribe(jobs);

      // The first poll finds both devices, in folder order: 1-1 becomes the flash drive and 1-2
      // the keyboard.
      usb.invoke(usb.getAction("poll"), null);
      BComponent[] kids = (BComponent[])usb.getChildren(BComponent.class);
      assertEquals(2, kids.length);
      assertEquals("usbmon:UsbFlashDrive", kids[0].getType().toString());
      assertEquals("usbmon:UsbKeyboard", kids[1].getType().toString());

      FileHelper.delete(new File(devices, "1-2"));
      usb.invoke(usb.getAction("poll"), null);
      assertEquals(1, usb.getChildren(BComponent.class).length);
      // There are two insertions from the first poll and one removal from the second, so index 2
      // is the removal.
      assertEquals(3, raised.size());
      assertEquals("false", raised.get(2).get("inserted").toString());

      // each notice opens in a window of its own, for a few seconds, once the event thread has run
      // its handler: wait until each notice asserted has been seen
      String[] expected = { "Usb Flash Drive|inserted|", "Usb Keyboard|removed|" };
      boolean[] seen = new boolean[expected.length];
      StringBuffer shown = new StringBuffer();
      // Polls every 100 ms for up to 20 s. The flags are ORed, so a notice that has already closed
      // still counts. The buffer is rebuilt on each pass, so a failure reports the last pass.
      for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !(seen[0] && seen[1]); )
      {
        Thread.sleep(100);
        shown.setLength(0);
        BWidgetShell[] shells = BWidget.getApplication().getShells();
        for (int i=0; i<shells.length; ++i) if (shells[i].getContent() != null) labels(shells[i].getContent(), shown);
        for (int i=0; i<expected.length; ++i) seen[i] |= shown.indexOf(expected[i]) >= 0;
      }
      for (int i=0; i<expected.length; ++i) assertTrue(expected[i] + " never shown, last: " + shown, seen[i]);
      Nre.serviceManager.stopAllServices();
      station.stop();
    }
  }

  /** Deletes a folder with what it holds. */
  static class FileHelper
  {
    static void delete(File f)
    {
      File[] kids = f.listFiles();
      if (kids != null) for (File k : kids) delete(k);
      // Children are deleted first because File.delete fails on a folder that is not empty. A
      // plain file lists as null, which ends the recursion.
      f.delete();
    }
  }
}
