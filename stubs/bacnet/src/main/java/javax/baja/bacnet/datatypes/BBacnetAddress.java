// Stands in for a part this project does not ship (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetAddress is where a BACnet device is reached: its network number (0: the local
 * network) and, on BACnet/IP, its IP address and UDP port. Its string form is
 * "network:ip:port"; the default is no address ("0::0").
 */
public final class BBacnetAddress
  extends BSimple
{
  public static final BBacnetAddress DEFAULT = new BBacnetAddress(0, "", 0);

  public static BBacnetAddress make(int network, InetAddress ip, int port) { return new BBacnetAddress(network, ip.getHostAddress(), port); }

  public static BBacnetAddress make(InetSocketAddress a) { return make(0, a.getAddress(), a.getPort()); }

  private BBacnetAddress(int network, String ip, int port)
  {
    this.network = network;
    this.ip = ip;
    this.port = port;
  }

  public int getNetworkNumber() { return network; }
  public int getPort() { return port; }

  public InetSocketAddress getSocketAddress()
  {
    try { return new InetSocketAddress(InetAddress.getByName(ip), port); }
    catch (UnknownHostException e) { throw new IllegalStateException("not an IP address: " + ip); }
  }

  public boolean isNull() { return ip.length() == 0; }

  public int hashCode() { return network * 31 + ip.hashCode() * 7 + port; }
  public boolean equals(Object o)
  {
    if (!(o instanceof BBacnetAddress)) return false;
    BBacnetAddress a = (BBacnetAddress)o;
    return a.network == network && a.ip.equals(ip) && a.port == port;
  }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }
  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }
  public String encodeToString() { return network + ":" + ip + ":" + port; }
  public BObject decodeFromString(String s)
  {
    String[] f = s.split(":");
    return new BBacnetAddress(Integer.parseInt(f[0].trim()), f[1].trim(), Integer.parseInt(f[2].trim()));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetAddress.class);

  private final int network;
  private final String ip;
  private final int port;
}
