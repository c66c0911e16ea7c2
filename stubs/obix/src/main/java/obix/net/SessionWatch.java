// Stands in for a part this project does not ship: the oBIX toolkit (obix.net).
package obix.net;

import java.util.LinkedHashMap;

import obix.Contract;
import obix.List;
import obix.Obj;
import obix.Reltime;
import obix.Uri;

/**
 * SessionWatch is an oBIX watch (obix:Watch) of a session: hrefs are added
 * and removed through the watch's ops, a thread of its own polls its changes
 * every poll period and tells the listener of each changed object, and its
 * lease is written to the server. When a poll fails, or the watch is deleted,
 * the watch closes: its session is dropped and the listener is told.
 */
public class SessionWatch
{
  SessionWatch(ObixSession session, String name, Obj watchObj, long pollPeriod, WatchListener listener)
  {
    this.session = session;
    this.watchObj = watchObj;
    this.pollPeriod = pollPeriod;
    this.listener = listener;
    Obj l = watchObj.get("lease");
    if (l instanceof Reltime) lease = ((Reltime)l).get();
    poller = new Thread(this::poll, "ObixWatch:" + name);
    poller.setDaemon(true);
    poller.start();
  }

  /** The session of this watch, or null once it is closed. */
  public ObixSession getSession() { return session; }

  /** The watch object as the server made it. */
  public Obj getWatchObj() { return watchObj; }

  public synchronized int size() { return objs.size(); }

  /** The last state polled of the href added, or null. */
  public synchronized Obj get(Uri href) { return objs.get(href.get()); }

  public long getLease() { return lease; }

  /** Write the lease (milliseconds) to the watch's lease. */
  public void setLease(long millis)
    throws Exception
  {
    Reltime r = new Reltime(null, millis);
    r.setHref(href("lease"));
    Obj answer = live().write(r);
    if (answer.isErr()) throw new ErrException((obix.Err)answer);
    lease = millis;
  }

  public long getPollPeriod() { return pollPeriod; }

  public void setPollPeriod(long millis)
  {
    pollPeriod = millis;
    poller.interrupt();
  }

  /** When the last poll was tried and when one last succeeded (millis, 0 for never). */
  public long lastPollAttempt() { return lastAttempt; }
  public long lastPollSuccess() { return lastSuccess; }

  /**
   * Add the href to the watch: the object the server answers for it (an err
   * if it cannot watch that href).
   */
  public Obj add(Uri href)
    throws Exception
  {
    Obj out = invoke("add", watchIn(new Uri[] { href }));
    Obj[] values = values(out);
    if (values.length == 0) throw new java.io.IOException("Watch add answered no value for " + href.get());
    synchronized (this) { objs.put(href.get(), values[0]); }
    return values[0];
  }

  public void remove(Uri[] hrefs)
    throws Exception
  {
    invoke("remove", watchIn(hrefs));
    synchronized (this) { for (Uri u : hrefs) objs.remove(u.get()); }
  }

  /** Poll every object of the watch and tell the listener of each. */
  public void pollRefresh()
    throws Exception
  {
    poll("pollRefresh");
  }

  /** Poll the objects that changed and tell the listener of each. */
  public void pollChanges()
    throws Exception
  {
    poll("pollChanges");
  }

  /** Delete the watch on the server and close it. */
  public void delete()
  {
    try { if (session != null) invoke("delete", null); }
    catch (Exception e) { /* the watch is closed all the same */ }
    close();
  }

  private void poll(String op)
    throws Exception
  {
    lastAttempt = System.currentTimeMillis();
    Obj[] values = values(invoke(op, null));
    lastSuccess = System.currentTimeMillis();
    for (Obj v : values)
    {
      if (v.getHref() != null) synchronized (this) { objs.put(v.getHref().get(), v); }
      listener.changed(v);
    }
  }

  private void poll()
  {
    while (session != null)
    {
      try
      {
        Thread.sleep(Math.max(pollPeriod, 10));
      }
      catch (InterruptedException e)
      {
        continue;
      }
      if (session == null) return;
      try
      {
        pollChanges();
      }
      catch (Exception e)
      {
        if (session == null) return;
        close();
        listener.closed(this);
        return;
      }
    }
  }

  private void close()
  {
    session = null;
    poller.interrupt();
  }

  private ObixSession live()
    throws java.io.IOException
  {
    ObixSession s = session;
    if (s == null) throw new java.io.IOException("Watch closed");
    return s;
  }

  private Obj invoke(String op, Obj in)
    throws Exception
  {
    Obj out = live().invoke(href(op), in);
    if (out.isErr()) throw new ErrException((obix.Err)out);
    return out;
  }

  private Uri href(String child)
    throws java.io.IOException
  {
    Obj kid = watchObj.get(child);
    if (kid == null || kid.getHref() == null) throw new java.io.IOException("Watch has no " + child);
    return kid.getNormalizedHref();
  }

  private static Obj watchIn(Uri[] hrefs)
  {
    Obj in = new Obj();
    in.setIs(new Contract("obix:WatchIn"));
    List list = new List("hrefs", new Contract("obix:uri"));
    for (Uri u : hrefs) list.add(new Uri(null, u.get()));
    in.add(list);
    return in;
  }

  private static Obj[] values(Obj out)
  {
    Obj values = out.get("values");
    return values == null ? new Obj[0] : values.list();
  }

  private volatile ObixSession session;
  private final Obj watchObj;
  private final WatchListener listener;
  private final Thread poller;
  private final LinkedHashMap<String, Obj> objs = new LinkedHashMap<String, Obj>();
  private volatile long pollPeriod;
  private long lease;
  private volatile long lastAttempt, lastSuccess;
}
