// Stands in for a part this project does not ship (com.tridium.bacnet.stack).
package com.tridium.bacnet.stack;

import com.tridium.bacnet.asn.AsnInputStream;
import com.tridium.bacnet.asn.AsnOutputStream;
import com.tridium.bacnet.stack.client.BBacnetClientLayer;
import com.tridium.bacnet.stack.network.BBacnetNetworkLayer;
import com.tridium.bacnet.stack.server.BBacnetServerLayer;

import java.util.HashMap;

import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.export.BLocalBacnetDevice;
import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetStack is the BACnet stack of a network: its client (requests to other devices), its
 * server (the local device's answers) and its network layer (the ports). It matches answers
 * to confirmed requests by invoke id and source, and repeats a request that gets none within
 * the local device's APDU timeout, as many times as its retries say (ASHRAE 135, clause 5).
 */
public class BBacnetStack
  extends BComponent
{
  public static final Property client = newProperty(0, new BBacnetClientLayer(), null);
  public BBacnetClientLayer getClient() { return (BBacnetClientLayer)get(client); }
  public void setClient(BBacnetClientLayer v) { set(client, v, null); }

  public static final Property server = newProperty(0, new BBacnetServerLayer(), null);
  public BBacnetServerLayer getServer() { return (BBacnetServerLayer)get(server); }
  public void setServer(BBacnetServerLayer v) { set(server, v, null); }

  public static final Property network = newProperty(0, new BBacnetNetworkLayer(), null);
  public BBacnetNetworkLayer getNetwork() { return (BBacnetNetworkLayer)get(network); }
  public void setNetwork(BBacnetNetworkLayer v) { set(network, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetStack.class);

  public BBacnetNetwork getBacnetNetwork() { return (BBacnetNetwork)getParent(); }

  public BLocalBacnetDevice getLocalDevice() { return getBacnetNetwork().getLocalDevice(); }

////////////////////////////////////////////////////////////////
// Send
////////////////////////////////////////////////////////////////

  /**
   * The confirmed request of the service to dest: the parameters of its complex
   * acknowledgement (none for a simple one).
   */
  public byte[] sendConfirmed(BBacnetAddress dest, int service, byte[] params)
    throws BacnetException
  {
    Transaction tx;
    synchronized (transactions)
    {
      int id = nextInvokeId;
      while (transactions.containsKey(id)) id = (id + 1) & 0xff;
      nextInvokeId = (id + 1) & 0xff;
      tx = new Transaction(id, dest);
      transactions.put(id, tx);
    }
    byte[] apdu = new byte[4 + params.length];
    apdu[1] = 0x05;
    apdu[2] = (byte)tx.invokeId;
    apdu[3] = (byte)service;
    System.arraycopy(params, 0, apdu, 4, params.length);
    BLocalBacnetDevice local = getLocalDevice();
    try
    {
      for (int attempt = 0; attempt <= local.getNumberOfApduRetries(); ++attempt)
      {
        getNetwork().send(dest, apdu, false, true);
        synchronized (tx)
        {
          if (tx.answer == null) tx.wait(local.getApduTimeout());
          if (tx.answer != null) break;
        }
      }
    }
    catch (InterruptedException e)
    {
      throw new BacnetException("Interrupted waiting for " + dest);
    }
    finally
    {
      synchronized (transactions) { transactions.remove(tx.invokeId); }
    }
    byte[] a = tx.answer;
    if (a == null) throw new BacnetException("No answer from " + dest + " to service " + service);
    int type = (a[0] & 0xff) >> 4;
    if (type == 2) return new byte[0];
    if (type == 3)
    {
      byte[] r = new byte[a.length - 3];
      System.arraycopy(a, 3, r, 0, r.length);
      return r;
    }
    if (type == BacnetException.ERROR)
    {
      AsnInputStream in = new AsnInputStream(a, 3, a.length - 3);
      throw BacnetException.error(in.readEnumerated(), in.readEnumerated());
    }
    throw new BacnetException((type == BacnetException.REJECT ? "Rejected" : "Aborted") + " by " + dest + ": reason " + (a[2] & 0xff),
      type, a[2] & 0xff, -1);
  }

  /** The unconfirmed request of the service to dest (to the port's network when broadcast). */
  public void sendUnconfirmed(BBacnetAddress dest, int service, byte[] params, boolean broadcast)
  {
    byte[] apdu = new byte[2 + params.length];
    apdu[0] = 0x10;
    apdu[1] = (byte)service;
    System.arraycopy(params, 0, apdu, 2, params.length);
    getNetwork().send(dest, apdu, broadcast, false);
  }

////////////////////////////////////////////////////////////////
// Receive
////////////////////////////////////////////////////////////////

  /** An application data unit from a port. */
  public void receive(byte[] apdu, BBacnetAddress from)
  {
    int type = (apdu[0] & 0xff) >> 4;
    if (type == 0)
    {
      int invokeId = apdu[2] & 0xff;
      if ((apdu[0] & 0x08) != 0) { reply(from, new byte[] { 0x70, (byte)invokeId, 4 }); return; }
      int service = apdu[3] & 0xff;
      AsnInputStream in = new AsnInputStream(apdu, 4, apdu.length - 4);
      try
      {
        byte[] ack = getServer().confirmed(service, in, from);
        if (ack == null) { reply(from, new byte[] { 0x20, (byte)invokeId, (byte)service }); return; }
        byte[] r = new byte[3 + ack.length];
        r[0] = 0x30; r[1] = (byte)invokeId; r[2] = (byte)service;
        System.arraycopy(ack, 0, r, 3, ack.length);
        reply(from, r);
      }
      catch (BacnetException e)
      {
        if (e.pduType == BacnetException.REJECT) { reply(from, new byte[] { 0x60, (byte)invokeId, (byte)e.errorClass }); return; }
        AsnOutputStream out = new AsnOutputStream();
        out.write(0x50); out.write(invokeId); out.write(service);
        out.writeEnumerated(e.errorClass);
        out.writeEnumerated(e.errorCode);
        reply(from, out.toByteArray());
      }
      catch (RuntimeException e)
      {
        // parameters the server cannot read: rejected as invalid (reason 5: invalid parameter data type)
        log.trace("Request from " + from + " rejected: " + e);
        reply(from, new byte[] { 0x60, (byte)invokeId, 5 });
      }
      return;
    }
    if (type == 1)
    {
      int service = apdu[1] & 0xff;
      getServer().unconfirmed(service, new AsnInputStream(apdu, 2, apdu.length - 2), from);
      return;
    }
    int invokeId = apdu[1] & 0xff;
    Transaction tx;
    synchronized (transactions) { tx = transactions.get(invokeId); }
    if (tx == null || !tx.dest.equals(from)) { log.trace("No transaction " + invokeId + " for " + from); return; }
    synchronized (tx) { tx.answer = apdu; tx.notifyAll(); }
  }

  private void reply(BBacnetAddress to, byte[] apdu) { getNetwork().send(to, apdu, false, false); }

  private static final class Transaction
  {
    Transaction(int invokeId, BBacnetAddress dest) { this.invokeId = invokeId; this.dest = dest; }
    final int invokeId;
    final BBacnetAddress dest;
    byte[] answer;
  }

  private static final Log log = Log.getLog("bacnet.stack");
  private final HashMap<Integer, Transaction> transactions = new HashMap<Integer, Transaction>();
  private int nextInvokeId;
}
