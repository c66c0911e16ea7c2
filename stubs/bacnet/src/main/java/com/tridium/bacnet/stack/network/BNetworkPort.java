// Stands in for a part this project does not ship (com.tridium.bacnet.stack.network).
package com.tridium.bacnet.stack.network;

import com.tridium.bacnet.stack.BBacnetMultiPoll;
import com.tridium.bacnet.stack.BBacnetStack;
import com.tridium.bacnet.stack.Bvll;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNetworkPort is a BACnet/IP port: UDP on udpPort at ipAddress (the BACnet/IP port is 47808
 * unless set; an empty address: all of this host's), broadcasts to broadcastAddress. It runs
 * while it is started and enabled; what it receives goes to its stack.
 */
public class BNetworkPort
  extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property ipAddress = newProperty(0, "", null);
  public String getIpAddress() { return getString(ipAddress); }
  public void setIpAddress(String v) { setString(ipAddress, v, null); }

  public static final Property udpPort = newProperty(0, 0xBAC0, null);
  public int getUdpPort() { return getInt(udpPort); }
  public void setUdpPort(int v) { setInt(udpPort, v, null); }

  public static final Property broadcastAddress = newProperty(0, "255.255.255.255", null);
  public String getBroadcastAddress() { return getString(broadcastAddress); }
  public void setBroadcastAddress(String v) { setString(broadcastAddress, v, null); }

  public static final Property pollService = newProperty(0, new BBacnetMultiPoll(), null);
  public BBacnetMultiPoll getPollService() { return (BBacnetMultiPoll)get(pollService); }
  public void setPollService(BBacnetMultiPoll v) { set(pollService, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkPort.class);

  public void started() throws Exception { open(); }

  public void stopped() throws Exception { close(); }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (!isRunning() || !(p == enabled || p == ipAddress || p == udpPort)) return;
    close();
    open();
  }

  private synchronized void open()
  {
    if (!getEnabled() || socket != null) return;
    try
    {
      InetAddress bind = getIpAddress().length() == 0 ? null : InetAddress.getByName(getIpAddress());
      final DatagramSocket s = new DatagramSocket(new InetSocketAddress(bind, getUdpPort()));
      s.setBroadcast(true);
      socket = s;
      receiver = new Thread("BacnetPort:" + getUdpPort()) { public void run() { receive(s); } };
      receiver.setDaemon(true);
      receiver.start();
    }
    catch (IOException e)
    {
      log.error("BACnet/IP port " + getIpAddress() + ":" + getUdpPort() + " does not open", e);
    }
  }

  private synchronized void close()
  {
    if (socket == null) return;
    socket.close();
    socket = null;
    try { receiver.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  public synchronized boolean isOpen() { return socket != null; }

  public void send(BBacnetAddress dest, byte[] apdu, boolean broadcast, boolean expectingReply)
  {
    DatagramSocket s;
    synchronized (this) { s = socket; }
    if (s == null) throw new IllegalStateException("BACnet/IP port " + getUdpPort() + " is not open");
    byte[] b = Bvll.wrap(apdu, broadcast, expectingReply);
    try
    {
      InetSocketAddress to = broadcast ? new InetSocketAddress(InetAddress.getByName(getBroadcastAddress()), getUdpPort()) : dest.getSocketAddress();
      s.send(new DatagramPacket(b, b.length, to));
    }
    catch (IOException e)
    {
      log.warning("Cannot send to " + dest + ": " + e);
    }
  }

  private void receive(DatagramSocket s)
  {
    byte[] b = new byte[1500];
    while (!s.isClosed())
    {
      try
      {
        DatagramPacket p = new DatagramPacket(b, b.length);
        s.receive(p);
        byte[] apdu = Bvll.unwrap(b, p.getLength());
        if (apdu != null) ((BBacnetStack)getParent().getParent()).receive(apdu, BBacnetAddress.make((InetSocketAddress)p.getSocketAddress()));
      }
      catch (IOException e)
      {
        if (!s.isClosed()) log.error("BACnet/IP receive", e);
      }
      catch (Throwable e)
      {
        log.error("BACnet/IP packet", e);
      }
    }
  }

  private static final Log log = Log.getLog("bacnet.port");
  private DatagramSocket socket;
  private Thread receiver;
}
