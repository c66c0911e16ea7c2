package com.tridium.usbmon;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeMap;

import com.tridium.platform.BPlatformService;

import javax.baja.job.BJobService;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNotification;

/**
 * BUsbMonitorService keeps the USB devices of the host as its children: each poll reads the
 * host's USB device folder (the system property "usbmon.devices", by default the kernel's
 * /sys/bus/usb/devices: one folder a device with idVendor, idProduct, bDeviceClass, busnum,
 * devnum, and its interfaces' bInterfaceClass/SubClass/Protocol). Flash drives (mass storage),
 * keyboards and mice (boot HID) and touchscreens (other HID) are kept. A device that comes or
 * goes is told to the listeners and raised as a notification (title, icon, inserted) for the
 * desktop shell's notification handler.
 */
public class BUsbMonitorService
  extends BPlatformService
  implements BIUsbMonitorService
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUsbMonitorService.class);

  public Type[] getServiceTypes() { return new Type[] { BIUsbMonitorService.TYPE }; }

  public void addListener(UsbMonitorListener listener) { synchronized (listeners) { listeners.add(listener); } }

  public void removeListener(UsbMonitorListener listener) { synchronized (listeners) { listeners.remove(listener); } }

  /** Reads the device folder and tells what came and what went. */
  public synchronized void loadPlatformServiceProperties()
  {
    TreeMap now = new TreeMap();
    // A missing or unreadable folder gives null and counts as no devices, so every kept device is
    // removed.
    File[] dirs = new File(System.getProperty("usbmon.devices", "/sys/bus/usb/devices")).listFiles();
    if (dirs != null)
      for (int i=0; i<dirs.length; ++i)
      {
        BUsbDevice d = read(dirs[i]);
        // Names are escaped so any folder name is a legal slot name; the removal loop compares
        // against these escaped names.
        if (d != null) now.put(SlotPath.escape(dirs[i].getName()), d);
      }
    BUsbDevice[] old = (BUsbDevice[])getChildren(BUsbDevice.class);
    // Departures are handled before arrivals, so listeners hear of removals first.
    for (int i=0; i<old.length; ++i)
      if (!now.containsKey(old[i].getName()))
      {
        remove(old[i]);
        changed(old[i], false);
      }
    for (java.util.Iterator it = now.keySet().iterator(); it.hasNext();)
    {
      String name = (String)it.next();
      // A device already a child is left as it is: neither replaced nor announced again.
      if (get(name) != null) continue;
      BUsbDevice d = (BUsbDevice)now.get(name);
      add(name, d);
      changed(d, true);
    }
  }

  private void changed(BUsbDevice d, boolean inserted)
  {
    Object[] l;
    // Listeners are called on a copy, outside the lock, so they may add or remove listeners while
    // being told.
    synchronized (listeners) { l = listeners.toArray(); }
    for (int i=0; i<l.length; ++i)
      if (inserted) ((UsbMonitorListener)l[i]).deviceInserted(d);
      else ((UsbMonitorListener)l[i]).deviceRemoved(d);
    BNotification n = new BNotification();
    n.add("title", BString.make(d.getType().getDisplayName(null)));
    n.add("icon", d.getIcon());
    n.add("inserted", BBoolean.make(inserted));
    // Without a job service the notification is dropped and only traced; the listeners have
    // already been told.
    try
    {
      ((BJobService)BJobService.getService()).fireNotification(n);
    }
    catch (Exception e)
    {
      log.trace("No job service to raise the USB notification: " + e);
    }
  }

  /** The device of a device folder, or null when it is no device of a kind kept. */
  static BUsbDevice read(File dir)
  {
    try
    {
      int vid = hex(dir, "idVendor"), did = hex(dir, "idProduct");
      int cls = hex(dir, "bDeviceClass"), sub = hex(dir, "bDeviceSubClass"), proto = hex(dir, "bDeviceProtocol");
      // Bus and device numbers are decimal, while the ids and class codes are hex.
      int path = Integer.parseInt(text(dir, "busnum")), devno = Integer.parseInt(text(dir, "devnum"));
      File[] ifs = dir.listFiles();
      // Device class 0 means the class is given per interface, and only then are interfaces looked
      // at.
      boolean byInterface = cls == 0;
      for (int i=0; byInterface && ifs != null && i<ifs.length; ++i)
        if (new File(ifs[i], "bInterfaceClass").isFile())
        {
          int c = hex(ifs[i], "bInterfaceClass"), s = hex(ifs[i], "bInterfaceSubClass"), p = hex(ifs[i], "bInterfaceProtocol");
          // The highest rank wins: keyboard 4, mouse 3, mass storage 2, other HID 1; a device with
          // keyboard and mouse interfaces becomes a keyboard.
          if (rank(c, p) > rank(cls, proto)) { cls = c; sub = s; proto = p; }
        }
      if (cls == MASS_STORAGE) return new BUsbFlashDrive(path, devno, vid, did, cls, sub, proto);
      if (cls != HID) return null;
      // HID boot protocol 1 is a keyboard and 2 a mouse; any other HID protocol is kept as a
      // touchscreen.
      if (proto == 1) return new BUsbKeyboard(path, devno, vid, did, cls, sub, proto);
      if (proto == 2) return new BUsbMouse(path, devno, vid, did, cls, sub, proto);
      return new BUsbTouchscreen(path, devno, vid, did, cls, sub, proto);
    }
    catch (Exception e)
    {
      // A folder lacking any of these files, or with text that is not a number, is treated as no
      // kept device.
      return null;
    }
  }

  /** How strongly an interface tells the kind of its device; 0 for a kind not kept. */
  private static int rank(int cls, int proto)
  {
    if (cls == HID) return proto == 1 ? 4 : proto == 2 ? 3 : 1;
    return cls == MASS_STORAGE ? 2 : 0;
  }

  static String text(File dir, String name)
    throws Exception
  {
    // Trimmed because these files end with a line break.
    return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8").trim();
  }

  static int hex(File dir, String name)
    throws Exception
  {
    return Integer.parseInt(text(dir, name), 16);
  }

  static final int MASS_STORAGE = 0x08;
  static final int HID = 0x03;

  public static final javax.baja.log.Log log = javax.baja.log.Log.getLog("usbmon");

  private final ArrayList listeners = new ArrayList();
}
