// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.comm;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import com.tridium.ndriver.datatypes.BAddress;

import javax.baja.log.Log;

/**
 * NComm exchanges messages with devices over TCP: one link (socket) for each address, opened
 * when a message first goes there, with a thread that reads its link messages, makes messages of
 * them with the message factory and hands each response to the request waiting for it; other
 * messages are unsolicited. A request is sent again when its response does not come in its
 * timeout, as many times as its retry count; then sendRequest fails.
 */
public class NComm
  implements Closeable
{
  public NComm(IMessageFactory factory)
  {
    this.factory = factory;
  }

  /** A new link message for the next message read from a link. */
  protected LinkMessage makeLinkMessage()
  {
    return new LinkMessage(0);
  }

  /** Called with each received message that answers no request; by default it is logged. */
  protected void unsolicited(NMessage msg)
  {
    if (log.isTraceOn()) log.trace("unsolicited " + msg + " from " + msg.getAddress());
  }

  /** Sends the message without waiting for anything. */
  public void sendMessage(NMessage msg)
    throws Exception
  {
    link(msg.getAddress()).write(msg);
  }

  /** Sends the request and returns its response. */
  public NMessage sendRequest(NMessage req)
    throws Exception
  {
    Link link = link(req.getAddress());
    Pending p = new Pending(req);
    synchronized (link.pending) { link.pending.add(p); }
    try
    {
      for (int i = 0; i <= req.getRetryCount(); ++i)
      {
        link.write(req);
        synchronized (p)
        {
          long end = System.currentTimeMillis() + req.getResponseTimeOut();
          for (long w; p.response == null && link.isOpen() && (w = end - System.currentTimeMillis()) > 0; ) p.wait(w);
          if (p.response != null) return p.response;
        }
        if (!link.isOpen()) throw new IOException("Connection to " + req.getAddress() + " closed");
      }
      throw new IOException("No response to " + req.getTag() + " from " + req.getAddress());
    }
    finally
    {
      synchronized (link.pending) { link.pending.remove(p); }
    }
  }

  /** Closes every link. */
  public void close()
  {
    Link[] all;
    synchronized (links) { all = links.values().toArray(new Link[0]); links.clear(); }
    for (int i = 0; i < all.length; ++i) all[i].close();
  }

  private Link link(BAddress address)
    throws IOException
  {
    if (address == null || !(address.getAddress() instanceof InetSocketAddress))
      throw new IOException("No TCP address: " + address);
    InetSocketAddress sa = (InetSocketAddress)address.getAddress();
    String key = sa.getHostString() + ':' + sa.getPort();
    synchronized (links)
    {
      Link link = links.get(key);
      if (link != null && link.isOpen()) return link;
      Socket s = new Socket();
      s.connect(new InetSocketAddress(sa.getHostString(), sa.getPort()), 5000);
      link = new Link(s, (BAddress)address.newCopy());
      links.put(key, link);
      link.start();
      return link;
    }
  }

  private static class Pending
  {
    Pending(NMessage req) { this.req = req; }
    final NMessage req;
    NMessage response;
  }

  private class Link
    extends Thread
  {
    Link(Socket socket, BAddress address)
      throws IOException
    {
      super("NComm:" + address);
      setDaemon(true);
      this.socket = socket;
      this.address = address;
      this.out = socket.getOutputStream();
    }

    boolean isOpen() { return !socket.isClosed(); }

    synchronized void write(NMessage msg)
      throws Exception
    {
      msg.toOutputStream(out);
      out.flush();
    }

    public void run()
    {
      try
      {
        InputStream in = socket.getInputStream();
        while (isOpen())
        {
          LinkMessage lm = makeLinkMessage();
          lm.address = address;
          if (!lm.receive(in)) break;
          dispatch(factory.makeMessage(lm));
        }
      }
      catch (Exception e)
      {
        if (isOpen()) log.error("Link to " + address + " failed", e);
      }
      finally
      {
        close();
      }
    }

    void dispatch(NMessage msg)
      throws Exception
    {
      if (msg.isResponse())
      {
        synchronized (pending)
        {
          for (int i = 0; i < pending.size(); ++i)
          {
            Pending p = pending.get(i);
            if (p.response == null && msg.getTag() != null && msg.getTag().equals(p.req.getTag())
                && p.req.validateResponse(msg) == NMessage.RESPONSE_COMPLETE)
            {
              synchronized (p) { p.response = msg; p.notifyAll(); }
              return;
            }
          }
        }
      }
      unsolicited(msg);
    }

    void close()
    {
      try { socket.close(); } catch (IOException e) { }
      synchronized (pending)
      {
        for (int i = 0; i < pending.size(); ++i)
          synchronized (pending.get(i)) { pending.get(i).notifyAll(); }
      }
    }

    final Socket socket;
    final BAddress address;
    final OutputStream out;
    final ArrayList<Pending> pending = new ArrayList<>();
  }

  private static final Log log = Log.getLog("ndriver.comm");
  private final IMessageFactory factory;
  private final HashMap<String, Link> links = new HashMap<>();
}
