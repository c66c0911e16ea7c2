// Stands in for a part this project does not ship (com.tridium.lonworks.loncomm).
package com.tridium.lonworks.loncomm;

import com.tridium.lonworks.netmessages.NetMessages;

import java.util.ArrayList;

import javax.baja.log.Log;
import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.LonComm;
import javax.baja.lonworks.LonException;
import javax.baja.lonworks.LonMessage;
import javax.baja.lonworks.datatypes.LonAddress;
import javax.baja.lonworks.enums.BLonServiceType;
import javax.baja.lonworks.io.AppBuffer;
import javax.baja.lonworks.io.LonLinkLayer;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * NLonComm is the LonWorks stack of a network: start() opens the link layer that the
 * network's comm config makes; sendRequest() sends a message with a transaction tag of its own
 * and waits for the acknowledgement or response of that tag; what the link receives otherwise
 * goes to the listeners registered for its message code.
 */
public class NLonComm
  implements LonComm
{
  public NLonComm(BLonNetwork network)
  {
    this.network = network;
    this.log = Log.getLog(network.getLogName() + ".comm");
  }

  public synchronized void start()
    throws Exception
  {
    if (link != null) return;
    LonLinkLayer l = network.getLonCommConfig().makeLonLinkLayer(this, network);
    l.start();
    link = l;
  }

  public synchronized void stop()
  {
    if (link == null) return;
    link.stop();
    link = null;
  }

  public synchronized boolean isRunning() { return link != null; }

  /**
   * Sends the message to dest with the service and returns the answer: the response of a
   * request, the acknowledgement of an acknowledged message, null for the other services.
   * Throws LonException when none comes.
   */
  public NAppBuffer sendRequest(LonAddress dest, LonMessage msg, BLonServiceType service)
  {
    LonLinkLayer l;
    synchronized (this) { l = link; }
    if (l == null) throw new LonException("LonWorks stack of " + network.getName() + " is not running");
    LonOutputStream out = new LonOutputStream();
    msg.toOutputStream(out);
    NAppBuffer buf = NAppBuffer.make(dest, service, msg.getMessageCode(), out.toByteArray());
    boolean answered = service == BLonServiceType.acked || service == BLonServiceType.request;
    Pending p = null;
    synchronized (pending)
    {
      buf.setTag(nextTag++);
      if (answered) pending.add(p = new Pending(buf.getTag()));
    }
    try
    {
      l.send(buf);
      if (p == null) return null;
      synchronized (p)
      {
        if (p.answer == null) p.wait(500);
      }
      if (p.answer == null) throw new LonException("No answer from " + dest + " to " + buf);
      return p.answer;
    }
    catch (InterruptedException e)
    {
      throw new LonException("Interrupted waiting for " + dest);
    }
    finally
    {
      if (p != null) synchronized (pending) { pending.remove(p); }
    }
  }

  public void registerLonListener(NetMessages listener, int messageCode, LonAddress source, Class messageClass)
  {
    synchronized (listeners) { listeners.add(new Listener(listener, messageCode, source, messageClass)); }
  }

  /** A completion goes to the transaction of its tag; any other message to its listeners. */
  public void receive(AppBuffer b)
  {
    NAppBuffer buf = (NAppBuffer)b;
    if (buf.getComplCode() != null)
    {
      Pending p = null;
      synchronized (pending)
      {
        for (int i=0; i<pending.size() && p == null; ++i)
          if (pending.get(i).tag == buf.getTag()) p = pending.get(i);
      }
      if (p == null) { log.trace("no transaction for " + buf); return; }
      synchronized (p) { p.answer = buf; p.notifyAll(); }
      return;
    }
    Listener[] ls;
    synchronized (listeners) { ls = listeners.toArray(new Listener[listeners.size()]); }
    for (int i=0; i<ls.length; ++i)
      if (ls[i].code == buf.getMessageCode() && (ls[i].source == null || ls[i].source.equals(buf.getSourceAddress()))
          && ls[i].listener.receiveLonMessage(buf))
        return;
    log.trace("unhandled " + buf);
  }

  /** The message class registered for the message code, or null. */
  public Class getMessageClass(int messageCode)
  {
    synchronized (listeners)
    {
      for (int i=0; i<listeners.size(); ++i)
        if (listeners.get(i).code == messageCode) return listeners.get(i).messageClass;
    }
    return null;
  }

  private static final class Pending
  {
    Pending(int tag) { this.tag = tag; }
    final int tag;
    NAppBuffer answer;
  }

  private static final class Listener
  {
    Listener(NetMessages listener, int code, LonAddress source, Class messageClass)
    {
      this.listener = listener; this.code = code; this.source = source; this.messageClass = messageClass;
    }
    final NetMessages listener;
    final int code;
    final LonAddress source;
    final Class messageClass;
  }

  private final BLonNetwork network;
  private final Log log;
  private LonLinkLayer link;
  private int nextTag;
  private final ArrayList<Pending> pending = new ArrayList<Pending>();
  private final ArrayList<Listener> listeners = new ArrayList<Listener>();
}
