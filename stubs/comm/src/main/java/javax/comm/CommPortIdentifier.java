// Stands in for a part this project does not ship (the Java communications API, javax.comm).
package javax.comm;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * CommPortIdentifier names a serial port of this machine: the serial device files (ttyS*,
 * ttyUSB*, ttyACM*, COM*) of the folder that the system property "javax.comm.devices" gives
 * (default /dev). open() opens the device file for reading and writing; one owner at a time.
 */
public class CommPortIdentifier
{
  public static final int PORT_SERIAL = 1;

  public static Enumeration getPortIdentifiers()
  {
    Vector ids = new Vector();
    File[] f = new File(System.getProperty("javax.comm.devices", "/dev")).listFiles();
    if (f != null)
    {
      Arrays.sort(f);
      for (int i=0; i<f.length; ++i)
        if (f[i].getName().matches("ttyS\\d+|ttyUSB\\d+|ttyACM\\d+|COM\\d+")) ids.add(new CommPortIdentifier(f[i]));
    }
    return ids.elements();
  }

  CommPortIdentifier(File device)
  {
    this.device = device;
  }

  public String getName() { return device.getName(); }

  public int getPortType() { return PORT_SERIAL; }

  /**
   * Timeout is ignored: a taken port throws at once; javax.comm waits timeout ms first.
   */
  public CommPort open(String owner, int timeout)
    throws PortInUseException
  {
    synchronized (owners)
    {
      String current = (String)owners.get(device.getPath());
      if (current != null) throw new PortInUseException(current);
      SerialPort port = new SerialPort(this, device);
      owners.put(device.getPath(), owner);
      return port;
    }
  }

  void closed()
  {
    synchronized (owners) { owners.remove(device.getPath()); }
  }

  private final File device;
  private static final HashMap owners = new HashMap();
}
