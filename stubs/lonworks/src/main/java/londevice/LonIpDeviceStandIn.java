// Stand-in for a LonWorks/IP device, which these machines lack: it answers on UDP what a
// station's LonWorks/IP link layer sends it.
package londevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;

import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * LonIpDeviceStandIn is one LonWorks node on a LonWorks/IP channel (UDP at the address and
 * port it is given). It reads the data packets sent to it (the 20 byte packet header, then the
 * LonWorks frame: address fields, domain, protocol data unit, message, CRC) and answers those
 * addressed to its subnet/node, its neuron id or a broadcast of its subnet:
 * <ul>
 * <li>a network variable update (message codes 0x80..0xBF, the selector of an unbound variable
 * being 0x3FFF - index) stores the value and, sent acknowledged, is acknowledged;</li>
 * <li>a network variable fetch (0x73) is answered 0x33 with the index and the value, or 0x13
 * when the node has no such variable;</li>
 * <li>a query status (0x51) is answered 0x31: the node is configured.</li>
 * </ul>
 * Other packets are left unanswered. Start: java -Dlon.device.address=127.0.0.1
 * -Dlon.device.port=1628 londevice.LonIpDeviceStandIn (on the class path of the lonworks module
 * and the core).
 */
public class LonIpDeviceStandIn
{
  public static void main(String[] args)
    throws Exception
  {
    LonIpDeviceStandIn d = new LonIpDeviceStandIn(InetAddress.getByName(System.getProperty("lon.device.address", "127.0.0.1")),
      Integer.getInteger("lon.device.port", 1628).intValue(), 1, 5, new byte[] { 1, 2, 3, 4, 5, 6 });
    d.start();
    System.out.println("LonWorks/IP device stand-in, subnet/node 1/5, on " + d.socket.getLocalSocketAddress());
    Thread.currentThread().join();
  }

  public LonIpDeviceStandIn(InetAddress address, int port, int subnet, int node, byte[] neuronId)
    throws IOException
  {
    this.socket = new DatagramSocket(port, address);
    this.subnet = subnet;
    this.node = node;
    this.neuronId = neuronId;
  }

  public void start()
  {
    Thread t = new Thread("LonIpDeviceStandIn:" + socket.getLocalPort())
    {
      public void run()
      {
        byte[] b = new byte[1600];
        while (!socket.isClosed())
        {
          try
          {
            DatagramPacket p = new DatagramPacket(b, b.length);
            socket.receive(p);
            byte[] answer = answer(b, p.getLength());
            if (answer != null) socket.send(new DatagramPacket(answer, answer.length, p.getAddress(), p.getPort()));
          }
          catch (Exception e)
          {
            if (!socket.isClosed()) System.out.println("LonIpDeviceStandIn: " + e);
          }
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  public void stop() { socket.close(); }

  /** The value of the network variable of the index, or null. */
  public synchronized byte[] getNv(int index) { return nvs.get(index); }

  /** The node has a network variable of the index (a fetch of any other fails). */
  public synchronized void setNv(int index, byte[] value) { nvs.put(index, value); }

////////////////////////////////////////////////////////////////
// Frames
////////////////////////////////////////////////////////////////

  /** The answer to the packet, or null. */
  byte[] answer(byte[] b, int len)
  {
    LonInputStream in = new LonInputStream(b, 0, len);
    int size = in.readUnsigned16();
    in.readUnsigned8();
    int type = in.readUnsigned8();
    int ext = in.readUnsigned8();
    in.readByteArray(15 + 4 * ext);
    if (type != 1 || size != len) return null;

    in.setBitFieldMark();
    int pduType = in.readBit(1, 4, 2);
    int format = in.readBit(1, 2, 2);
    int domainLen = in.readBit(1, 0, 2);
    domainLen = (domainLen == 3) ? 6 : (domainLen == 2) ? 3 : domainLen;
    int srcSubnet = in.readUnsigned8();
    int srcNode = in.readBit(3, 0, 7);
    boolean mine;
    if (format == 2)
    {
      int destSubnet = in.readUnsigned8();
      boolean noGroup = in.readBooleanBit(5, 7, 1);
      mine = destSubnet == subnet && in.readBit(5, 0, 7) == node;
      if (!noGroup) in.readByteArray(2);
    }
    else if (format == 3)
    {
      in.readUnsigned8();
      mine = java.util.Arrays.equals(in.readByteArray(6), neuronId);
    }
    else
    {
      int destSubnet = in.readUnsigned8();
      mine = format == 0 && (destSubnet == 0 || destSubnet == subnet);
    }
    byte[] domain = in.readByteArray(domainLen);
    int service = 0, tag = 0;
    if (pduType < 2)
    {
      in.setBitFieldMark();
      service = in.readBit(0, 4, 3);
      tag = in.readBit(0, 0, 4);
    }
    if (!mine || in.available() < 3) return null;
    int code = in.readUnsigned8();
    byte[] data = in.readByteArray(in.available() - 2);

    if (code >= 0x80 && code < 0xC0 && data.length >= 1)
    {
      int index = 0x3FFF - (((code & 0x3F) << 8) | (data[0] & 0xff));
      byte[] value = new byte[data.length - 1];
      System.arraycopy(data, 1, value, 0, value.length);
      setNv(index, value);
      return pduType == 0 && service == 0 ? frame(srcSubnet, srcNode, domain, 0, 2, tag, -1, null) : null;
    }
    if (pduType != 1 || service != 0 || data.length < 1 && code != 0x51) return null;
    if (code == 0x73)
    {
      byte[] value = getNv(data[0] & 0xff);
      if (value == null) return frame(srcSubnet, srcNode, domain, 1, 2, tag, 0x13, new byte[] { data[0] });
      byte[] r = new byte[1 + value.length];
      r[0] = data[0];
      System.arraycopy(value, 0, r, 1, value.length);
      return frame(srcSubnet, srcNode, domain, 1, 2, tag, 0x33, r);
    }
    if (code == 0x51)
    {
      byte[] status = new byte[15];
      status[11] = 4;
      return frame(srcSubnet, srcNode, domain, 1, 2, tag, 0x31, status);
    }
    return null;
  }

  /**
   * A data packet from this node to subnet/node: the protocol data unit of the type and the
   * service, with the tag and (code -1: none) the message.
   */
  private byte[] frame(int toSubnet, int toNode, byte[] domain, int pduType, int service, int tag, int code, byte[] data)
  {
    LonOutputStream out = new LonOutputStream();
    out.writeUnsigned16(0);
    out.writeUnsigned8(1);
    out.writeUnsigned8(1);
    out.writeUnsigned8(0);
    out.writeUnsigned8(0);
    out.writeUnsigned16(0);
    out.writeSigned32(0);
    out.writeSigned32(++sequence);
    out.writeSigned32(0);
    out.setBitFieldMark();
    out.writeBit(1, 0, 0, 6);
    out.writeBit((pduType << 4) | (2 << 2) | ((domain.length == 6) ? 3 : (domain.length == 3) ? 2 : domain.length), 1, 0, 8);
    out.writeUnsigned8(subnet);
    out.writeBit(0x80 | node, 3, 0, 8);
    out.writeUnsigned8(toSubnet);
    out.writeBit(0x80 | toNode, 5, 0, 8);
    out.writeByteArray(domain);
    out.writeUnsigned8((service << 4) | tag);
    if (code >= 0) { out.writeUnsigned8(code); out.writeByteArray(data); }
    out.writeUnsigned16(0);
    byte[] f = out.toByteArray();
    f[0] = (byte)(f.length >> 8);
    f[1] = (byte)f.length;
    int crc = 0xFFFF;
    for (int i=0; i<f.length-2; ++i)
      for (int bit=7; bit>=0; --bit)
      {
        boolean x = ((crc >> 15) & 1) != ((f[i] >> bit) & 1);
        crc = (crc << 1) & 0xFFFF;
        if (x) crc ^= 0x1021;
      }
    crc ^= 0xFFFF;
    f[f.length-2] = (byte)(crc >> 8);
    f[f.length-1] = (byte)crc;
    return f;
  }

  private final DatagramSocket socket;
  private final int subnet;
  private final int node;
  private final byte[] neuronId;
  private int sequence;
  private final HashMap<Integer, byte[]> nvs = new HashMap<Integer, byte[]>();
}
