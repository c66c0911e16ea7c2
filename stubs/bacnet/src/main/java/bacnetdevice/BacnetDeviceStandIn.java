// Stand-in for a BACnet device, which these machines lack: it answers on UDP what a station's
// BACnet/IP stack sends it.
package bacnetdevice;

import com.tridium.bacnet.asn.AsnInputStream;
import com.tridium.bacnet.asn.AsnOutputStream;
import com.tridium.bacnet.asn.NAlarmSummary;
import com.tridium.bacnet.asn.NEnrollmentSummary;
import com.tridium.bacnet.asn.NEventSummary;
import com.tridium.bacnet.stack.Bvll;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * BacnetDeviceStandIn is one BACnet/IP device (UDP at the address and port it is given) with a
 * device object and the events, alarms and event enrollments its test gives it. It answers
 * Who-Is with I-Am, ReadProperty of its device object (identifier, name, type, vendor, model,
 * services supported, system status; another property: error property/unknown property),
 * GetEventInformation (two summaries an answer, more-events telling of the rest; only while
 * it is to support the service), GetAlarmSummary and GetEnrollmentSummary (by the event state,
 * priority and notification class filters); other confirmed services are rejected. whoIs sends
 * it a Who-Is of its own and waits for the I-Am. Start: java -Dbacnet.device.address=127.0.0.2
 * -Dbacnet.device.port=47808 bacnetdevice.BacnetDeviceStandIn (with the bacnet module and the
 * core on the class path).
 */
public class BacnetDeviceStandIn
{
  public static void main(String[] args)
    throws Exception
  {
    BacnetDeviceStandIn d = new BacnetDeviceStandIn(InetAddress.getByName(System.getProperty("bacnet.device.address", "127.0.0.2")),
      Integer.getInteger("bacnet.device.port", 0xBAC0).intValue(), 1001, "Boiler Plant");
    d.start();
    System.out.println("BACnet device stand-in 8:1001 on " + d.socket.getLocalSocketAddress());
    Thread.currentThread().join();
  }

  public BacnetDeviceStandIn(InetAddress address, int port, int instance, String name)
    throws IOException
  {
    this.socket = new DatagramSocket(new InetSocketAddress(address, port));
    this.instance = instance;
    this.name = name;
  }

  public final List<NEventSummary> events = new ArrayList<NEventSummary>();
  public final List<NAlarmSummary> alarms = new ArrayList<NAlarmSummary>();
  public final List<NEnrollmentSummary> enrollments = new ArrayList<NEnrollmentSummary>();
  /** Does it support GetEventInformation (or only GetAlarmSummary)? */
  public volatile boolean supportsEventInformation = true;

  public void start()
  {
    Thread t = new Thread("BacnetDeviceStandIn:" + socket.getLocalPort())
    {
      public void run()
      {
        byte[] b = new byte[1500];
        while (!socket.isClosed())
        {
          try
          {
            DatagramPacket p = new DatagramPacket(b, b.length);
            socket.receive(p);
            byte[] apdu = Bvll.unwrap(b, p.getLength());
            if (apdu != null) handle(apdu, p.getSocketAddress());
          }
          catch (Exception e)
          {
            if (!socket.isClosed()) System.out.println("BacnetDeviceStandIn: " + e);
          }
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  public void stop() { socket.close(); }

  /** Sends a Who-Is to the address; the instance of the device whose I-Am comes back, -1 when none comes. */
  public int whoIs(SocketAddress to, int timeoutMs)
    throws Exception
  {
    synchronized (this) { iAm = -1; }
    send(to, new byte[] { 0x10, 8 }, false);
    long end = System.currentTimeMillis() + timeoutMs;
    synchronized (this)
    {
      while (iAm < 0 && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
      return iAm;
    }
  }

  void handle(byte[] apdu, SocketAddress from)
    throws IOException
  {
    int type = (apdu[0] & 0xff) >> 4;
    if (type == 1)
    {
      AsnInputStream in = new AsnInputStream(apdu, 2, apdu.length - 2);
      if (apdu[1] == 0) synchronized (this) { iAm = in.readObjectIdentifier() & 0x3FFFFF; notifyAll(); }
      if (apdu[1] != 8) return;
      if (in.available() > 0 && (instance < in.readContextUnsigned(0) || instance > in.readContextUnsigned(1))) return;
      AsnOutputStream out = new AsnOutputStream();
      out.write(0x10); out.write(0);
      out.writeObjectIdentifier(deviceId());
      out.writeUnsigned(1476);
      out.writeEnumerated(3);
      out.writeUnsigned(0);
      send(from, out.toByteArray(), false);
      return;
    }
    if (type != 0) return;
    // The invoke id and service choice are read where an unsegmented request has them. A segmented
    // request, which BACnet gives a sequence number and window size at these places, is not
    // handled.
    int invokeId = apdu[2] & 0xff, service = apdu[3] & 0xff;
    AsnInputStream in = new AsnInputStream(apdu, 4, apdu.length - 4);
    AsnOutputStream out = new AsnOutputStream();
    out.write(0x30); out.write(invokeId); out.write(service);
    switch (service)
    {
      case 12:
        // BACnet allows an optional property array index (context tag 2); it is not read here, so
        // the whole property is always answered.
        int object = in.readContextObjectIdentifier(0), property = in.readContextEnumerated(1);
        out.writeContextObjectIdentifier(0, object);
        out.writeContextEnumerated(1, property);
        out.writeOpeningTag(3);
        if (object != deviceId() || !readProperty(property, out)) { error(from, invokeId, service, object != deviceId() ? 1 : 2, object != deviceId() ? 31 : 32); return; }
        out.writeClosingTag(3);
        break;
      case 29:
        if (!supportsEventInformation) { reject(from, invokeId, 9); return; }
        int after = in.is(0) ? in.readContextObjectIdentifier(0) : -1;
        int start = 0;
        while (after != -1 && start < events.size() && events.get(start++).objectId.getId() != after);
        out.writeOpeningTag(0);
        // At most two summaries go in one answer, whatever room the APDU has; the rest are told of
        // only by more-events.
        for (int i = start; i < start + 2 && i < events.size(); ++i) events.get(i).encode(out);
        out.writeClosingTag(0);
        out.writeContextBoolean(1, start + 2 < events.size());
        break;
      case 3:
        for (NAlarmSummary a : alarms) a.encode(out);
        break;
      case 4:
        in.readContextEnumerated(0);
        if (in.isOpening(1))
        {
          in.readOpeningTag(1); in.readOpeningTag(0); in.readContextObjectIdentifier(0); in.readClosingTag(0);
          in.readContextUnsigned(1); in.readClosingTag(1);
        }
        int state = in.is(2) ? in.readContextEnumerated(2) : 3;
        if (in.is(3)) in.readContextEnumerated(3);
        long min = 0, max = 255;
        if (in.isOpening(4)) { in.readOpeningTag(4); min = in.readContextUnsigned(0); max = in.readContextUnsigned(1); in.readClosingTag(4); }
        long nc = in.is(5) ? in.readContextUnsigned(5) : -1;
        for (NEnrollmentSummary e : enrollments)
          if (passes(state, e.eventState) && e.priority >= min && e.priority <= max && (nc < 0 || nc == e.notificationClass)) e.encode(out);
        break;
      default:
        reject(from, invokeId, 9);
        return;
    }
    send(from, out.toByteArray(), false);
  }

  /** Does the event state pass the filter (offnormal 0, fault 1, normal 2, all 3, active 4)? */
  private static boolean passes(int filter, int state)
  {
    switch (filter)
    {
      case 0: return state >= 2;
      case 1: return state == 1;
      case 2: return state == 0;
      case 4: return state != 0;
    }
    return true;
  }

  private boolean readProperty(int property, AsnOutputStream out)
  {
    switch (property)
    {
      case 75: out.writeObjectIdentifier(deviceId()); return true;
      case 77: out.writeCharacterString(name); return true;
      case 79: out.writeEnumerated(8); return true;
      case 121: out.writeCharacterString("Device stand-in"); return true;
      case 70: out.writeCharacterString("BACnet/IP device stand-in"); return true;
      case 97:
        boolean[] s = new boolean[40];
        s[3] = s[4] = s[12] = s[26] = s[34] = true;
        s[39] = supportsEventInformation;
        out.writeBitString(s);
        return true;
      case 112: out.writeEnumerated(0); return true;
    }
    return false;
  }

  private void error(SocketAddress to, int invokeId, int service, int errorClass, int errorCode) throws IOException
  {
    AsnOutputStream out = new AsnOutputStream();
    out.write(0x50); out.write(invokeId); out.write(service);
    out.writeEnumerated(errorClass);
    out.writeEnumerated(errorCode);
    send(to, out.toByteArray(), false);
  }

  private void reject(SocketAddress to, int invokeId, int reason) throws IOException
  {
    send(to, new byte[] { 0x60, (byte)invokeId, (byte)reason }, false);
  }

  private void send(SocketAddress to, byte[] apdu, boolean expectingReply) throws IOException
  {
    byte[] b = Bvll.wrap(apdu, false, expectingReply);
    socket.send(new DatagramPacket(b, b.length, to));
  }

  private int deviceId() { return (8 << 22) | instance; }

  private final DatagramSocket socket;
  private final int instance;
  private final String name;
  private int iAm = -1;
}
