/*
 * Keeps the lifecycle of a SysDef provider on a Niagara network and controls access to it through
 * sessions. Startup moves the state to running, opens session creation, runs the local station's
 * persist task and triggers a purge. Shutdown stops new sessions and, when forced, closes the open
 * ones. Local sessions are kept in a set guarded by sessionLock, while callers in a proxy
 * component space get untracked Fox sessions. The purge deletes station entries that cannot be
 * reached from the local station, tells supervisors to purge too, and schedules itself again after
 * twelve hours.
 */
package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.util.ReentrantReadWriteLock;

import java.util.HashSet;
import java.util.Iterator;

import javax.baja.driver.BDevice;
import javax.baja.driver.BNetworkExt;
import javax.baja.log.Log;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Version;
import javax.baja.xml.XWriter;

/**
 * BSysDefProvider is the abstract base for SysDef providers, which hold the
 * stations and their roles (peer, supervisor or subordinate) and hand out sessions.
 */
public abstract class BSysDefProvider 
  extends BNetworkExt
{
  
  public BProviderState getState() { return (BProviderState)get(state); }
  public void setState(BProviderState v) { set(state,v,null); }
  public static final Property state = newProperty(3, BProviderState.stopped, null);

  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause,v,null); }
  public static final Property faultCause = newProperty(3, "", null);

  public void startup() { invoke(startup, null, null); }
  public static final Action startup = newAction(16, null);

  public void shutdown(BBoolean force) { invoke(shutdown, force, null); }
  public static final Action shutdown = newAction(16, BBoolean.FALSE, null);

  public void purge() { invoke(purge, null, null); }
  public static final Action purge = newAction(16, null);

  public void fireProviderEvent(BProviderEvent v) { fire(providerEvent, v, null); }
  public static final Topic providerEvent = newTopic(0, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSysDefProvider.class);

  public final BNiagaraNetwork getNiagaraNetwork() { return (BNiagaraNetwork) getNetwork(); }
  
  /**
   * Any version that is not null counts as compatible; the version number itself is not compared.
   */
  public boolean isCompatible(Version dependency) { return !dependency.isNull(); }
  
  /**
   * Leaves no pending scheduled purge; does nothing when none is pending. Both doPurge and
   * doShutdown call it before they change the schedule or stop.
   */
  private final void cancelTicket()
  {
    if (ticket != null)
    {
      ticket.cancel();
      ticket = null;
    }
  }
  
  /////////////////////////////////////////////////////////////////
  // Sessions
  /////////////////////////////////////////////////////////////////

  public final ProviderSession createSession(String name, Context cxt)
  {
    // The session name is passed as the "sessionName_" facet on a BasicContext chained to the
    // caller's context.
    return createSession( new BasicContext( cxt, BFacets.make( "sessionName_", name ) ) );
  }

  public final ProviderSession createSession(Context cxt)
  {
    // Proxy callers get a Fox-backed session after a one-level lease refreshes state. These
    // sessions are never added to the sessions set, so shutdown and spy do not see them.
    if (getComponentSpace().isProxyComponentSpace())
    {
      lease(1);
      if (!getState().isRunning())
      {
        throw new SysDefException("Provider is not running.");
      }
      return new FoxProviderSession(getNiagaraNetwork(), this, cxt);
    }
    else
    {
      ProviderSession session;
      // Checking allowSessions and adding to the set under one lock means shutdown cannot miss a
      // session created while it is stopping.
      synchronized (sessionLock)
      {
        if (!allowSessions)
        {
          throw new SysDefException("Provider is not running.");
        }
        session = makeSession(cxt);
        sessions.add(session);
      }
       return session;
    }
  }

  /**
   * Called while sessionLock is held, so implementations must not wait on anything that needs that
   * lock.
   */
  protected abstract ProviderSession makeSession(Context cxt);

  public final void sessionClosed(ProviderSession session)
  {
    if (getComponentSpace().isProxyComponentSpace())
    {
      return;
    }
    
    // Locks this and then sessionLock, the same order doShutdown uses, so the two cannot deadlock
    // against each other.
    synchronized (this)
    {
      synchronized (sessionLock)
      {
        sessions.remove(session);
        // Only while a shutdown is pending does removing the last session complete it; in any
        // other state, closing a session only removes it.
        if (!allowSessions && getState().isStopping() && sessions.size() == 0)
        {
          setState(BProviderState.stopped);
        }
      }
    }
  }

  /////////////////////////////////////////////////////////////////
  // Lifecycle
  /////////////////////////////////////////////////////////////////

  public void doStartup()
  {
    synchronized (this)
    {
      // Ordinals 0 and 3 return quietly, ordinals 1 and 4 throw SysDefException with a reason, and
      // any other ordinal throws IllegalStateException.
      if (!getState().isStopped())
      {
        StringBuffer buf = new StringBuffer().append("Cannot startup the provider: ");
        switch (getState().getOrdinal())
        {
          case 0:
          case 3:
          {
            return;
          }
          case 1:
          {
            buf.append("It is in the process of shutting down.");
              break;
          }
          case 4:
          {
            buf.append("An unrecoverable error has occured.");
            break;
          }
          default:
          {
            throw new IllegalStateException(getState().toString());
          }
        }
        
        throw new SysDefException(buf.toString());
      }
      
      setState(BProviderState.starting);
      synchronized (sessionLock)
      {
        // Sessions are enabled before the persist task runs and before the purge, because both
        // create sessions through this provider.
        allowSessions = true;
      }
      
      ((BNiagaraNetwork)getNetwork()).getLocalStation().getPersistTask().execute();
      
      setState(BProviderState.running);
      
      // The state must already be running here, because the purge's createSession rejects the call
      // while allowSessions is false.
      purge();
    }
  }
  
  /**
   * Stop accepting sessions; when forced, close all open sessions and
   * return the provider to stopped.
   */
  public void doShutdown(BBoolean force)
  {
    synchronized (this)
    {
      // Ordinal 3 throws, ordinals 2 and 4 return quietly, and ordinal 1 returns unless forced. A
      // forced call while stopping falls through and closes sessions again.
      if (!getState().isRunning())
      {
        StringBuffer buf = new StringBuffer().append("Cannot shutdown the provider: ");
        switch (getState().getOrdinal())
        {
          case 3:
          {
            buf.append("It is in the process of starting.");
            throw new SysDefException(buf.toString());
          }
          case 2:
          case 4:
          {
            return;
          }
          case 1:
          {
            // if we are stopping and not forcing
            // ignore the request, otherwise force close
            if (!force.getBoolean()) 
            {
              return;
            }
            break;
          }
          default:
          {
            throw new IllegalStateException(getState().toString());
          }
        }
      }
      
      setState(BProviderState.stopping);
      // Cancelling the ticket stops the twelve-hour purge from firing into a provider that is
      // shutting down.
      cancelTicket();
      
      synchronized (sessionLock)
      {
        allowSessions = false;
        // A shutdown that is not forced, with sessions still open, stays in the stopping state
        // until sessionClosed removes the last one.
        if (sessions.size() == 0) 
        {
          setState(BProviderState.stopped);
        }
        else if (force.getBoolean())
        {
          // The loop works on a copy, so it stays valid even if close() removes the session from
          // the set through sessionClosed.
          ProviderSession[] sessions = new ProviderSession[this.sessions.size()];
          this.sessions.toArray(sessions);
          for (int i = 0; i < sessions.length; i++)
          {
            if (log.isTraceOn())
            {
              log.trace("Forcing close of session: " + sessions[i].getSessionName());
            }
            sessions[i].close();
          }
          BFoxServerConnection[] conns = (BFoxServerConnection[]) getNiagaraNetwork().getFoxService().getServerConnections().getChildren(BFoxServerConnection.class);
          for (int i = 0; i < conns.length; i++)
          {
            // Each connection is handled on its own, so a failure on one sysdef channel does not
            // stop the others from being told.
            try
            {
              ((BSysDefChannel)conns[i].getChannels().get("sysdef", BSysDefChannel.TYPE)).sessionClosed(null);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
          setState(BProviderState.stopped);
        }
      }
    }
  }

  final void blockPurge()
  {
    // Holds the read side of purgeLock, so any number of holders can run together while doPurge's
    // write side waits for all of them; callers pair it with unblockPurge.
    purgeLock.readLock().lock();
  }

  final void unblockPurge()
  {
    purgeLock.readLock().unlock();
  }

  public void doPurge()
  {
    ProviderSession session = null;
    try
    {
      // Cancels first, so rescheduling in the finally block never leaves two purges pending.
      cancelTicket();
      session = createSession("Purge", null);
      BProviderStation local = (BProviderStation) session.getLocalStation();
      if (local != null)
      {
        // reap starts with every known station name. The local station, its supervisors and
        // everything reachable through subordinate links are removed, and whatever remains is
        // deleted. Example: for names {L, S, X, Y, Z}, where S supervises L, X is under L and Y is
        // under X, only Z is deleted.
        HashSet reap = new HashSet();
        loadStationNames(reap);
        purgeLock.writeLock().lock();
        try
        {
          reap.remove(local.getStationName());
          String[] supervisors = session.getRoleRefs(local, BStationRole.supervisor);
          for (int i = 0; i < supervisors.length; i++)
          {
            reap.remove(supervisors[i]);
          }
          findReachable(local, reap, session);
          Iterator iter = reap.iterator();
          while (iter.hasNext())
          {
            String next = (String) iter.next();
            if (log.isTraceOn()) { log.trace("Purging orphan: " + next); }
            session.delete(next);
          }
        }
        finally
        {
          purgeLock.writeLock().unlock();
        }

        // signal all the supervisors to purge as well
        if (reap.size() != 0)
        {
          BDevice[] devices = getNiagaraNetwork().getDevices();
          for (int i = 0; i < devices.length; i++)
          {
            BNiagaraStation station = (BNiagaraStation) devices[i];
            if (station.getSysDef().getRole().isSupervisor())
            {
              if (log.isTraceOn()) { log.trace("Forcing supervisor " + devices[i].getName() + " to purge."); }
              station.getSysDef().getSyncTask().setSignalPurge(true);
            }
          }
        }

      }
      else
      {
        log.trace("Nothing to purge, the local host is not in the provider yet.");
      }
    }
    catch (Exception ex)
    {
      // Failures, including createSession rejecting a stopped provider, are only logged at trace
      // level; the finally block still closes the session and reschedules.
      if (log.isTraceOn())
      {
        log.trace("Purge failed: " + ex.getMessage());
      }
    }
    finally
    {
      if (session != null)
      {
        session.close();
      }

      // Reschedules the purge action to run again twelve hours from now, whether or not this run
      // succeeded.
      ticket = Clock.schedule(this, BRelTime.makeHours(12), purge, null);
    }
  }

  /**
   * Implementations add every known station name to the given set; doPurge treats each one as a
   * candidate for deletion.
   */
  protected abstract void loadStationNames(HashSet names);

  /**
   * Removes every station reachable through subordinate references. Visited stations are
   * skipped, so a cycle of references ends.
   */
  private final void findReachable(BINiagaraStation station, HashSet orphans, ProviderSession session)
  {
    findReachable(station, orphans, session, new HashSet());
  }

  private final void findReachable(BINiagaraStation station, HashSet orphans, ProviderSession session, HashSet visited)
  {
    // A subordinate name with no matching station returns here, which ends that branch.
    if (station == null)
    {
      return;
    }
    String[] subordinates = session.getRoleRefs(station, BStationRole.subordinate);
    for (int i = 0; i < subordinates.length; i++)
    {
      orphans.remove(subordinates[i]);
      // A name is removed from the orphans on every visit, but it is recursed into only the first
      // time, so shared or circular subordinate links are walked once.
      if (visited.add(subordinates[i]))
      {
        findReachable(session.getStation(subordinates[i]), orphans, session, visited);
      }
    }
  }

  /**
   * Service lifecycle
   */
  public void started() throws Exception
  {
    super.started();
  }

  /**
   * Service lifecycle
   */
  public void stopped() throws Exception
  {
    super.stopped();
    // A forced shutdown when the service stops closes any open sessions, so none are left waiting
    // for sessionClosed.
    shutdown(BBoolean.TRUE);
  } 

  /////////////////////////////////////////////////////////////////
  // Components
  /////////////////////////////////////////////////////////////////

  public IFuture post(Action action, BValue arg, Context cxt)
  {
    if (action == purge || action == startup || action == shutdown)
    {
      try
      {
        BNiagaraNetwork net = (BNiagaraNetwork) getNetwork();
        Invocation invoke = new Invocation(this, action, arg, cxt);
        try
        {
          // The three lifecycle actions run on the network's workers and return no future. If the
          // workers are not running, or anything else fails, the default post handles the action.
          net.getWorkers().process(invoke);
          return null;
        }
        catch (NotRunningException ex)
        {
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return super.post(action, arg, cxt);
  }

  /////////////////////////////////////////////////////////////////
  // Spy
  /////////////////////////////////////////////////////////////////

  protected static final Log log = Log.getLog("niagara.sysdef");  

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("cloud.png");

  /**
   * Spy
   */
  public void spy(SpyWriter out)
    throws Exception
  {
    BAbsTime now = BAbsTime.now();
    out.startTable(true);
    out.trTitle("Open Sessions", 3);
    out.w("<tr>");
    out.thTitle("Session Name");
    out.thTitle("Creation Time");
    out.thTitle("Time Open");
    out.w("</tr>");
    synchronized (sessionLock)
    {
      // Copies the set under sessionLock so the table is built from a snapshot while sessions keep
      // opening and closing.
      ProviderSession[] sessionArray = new ProviderSession[sessions.size()];
      sessions.toArray(sessionArray);

  
      for( int i = 0; i < sessionArray.length; i++)
      {
        ProviderSession session = sessionArray[i];
        BAbsTime cTime = session.getCreation();
  
        out.w("<tr>");
        out.td(XWriter.safeToString(session.getSessionName(), false));
        out.td(cTime);
        // Time open is measured from the creation time to now.
        out.td(cTime.delta(now));
        out.w("</tr>");
      }
    }
    
    out.endTable();
    super.spy(out);
  }

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  private ReentrantReadWriteLock purgeLock;
  /**
   * Guards allowSessions and sessions; doShutdown and sessionClosed take it only while already
   * holding the monitor on this.
   */
  private Object sessionLock;
  /**
   * True only between doStartup and doShutdown; createSession checks it to refuse new local
   * sessions.
   */
  private boolean allowSessions;
  private HashSet sessions;
  /**
   * The pending twelve-hour purge, or null; doPurge sets it and cancelTicket clears it.
   */
  private Clock.Ticket ticket;
  private Invocation purgeInvoke;

  private final void initialize()
  {
    purgeLock = new ReentrantReadWriteLock();
    sessionLock = new Object();
    allowSessions = false;
    sessions = new HashSet();
    ticket = null;
    purgeInvoke = new Invocation(this, purge, null, null);
  }

  public BSysDefProvider()
  {
    super();
    // The fields have no initializers, so they are all set up here before the component is used.
    initialize();
  }
}
