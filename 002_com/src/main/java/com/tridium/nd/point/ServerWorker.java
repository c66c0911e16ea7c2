/*
 * Tracks the point subscriptions served to one station's fox connection and pushes their changes.
 * sub indexes each entry by message id and by component, subscribing to a component when it is
 * first added. Property-change events mark matching entries as changed. run is registered with the
 * network's worker pool and sends every entry that is due, together in one "change" request on the
 * point channel. Changes to the maps and entry flags synchronize on the worker itself; start
 * registers the loop, and kill unregisters it and drops all subscriptions.
 */
package com.tridium.nd.point;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.spy.FoxLog;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import java.util.HashMap;
import java.util.Iterator;

import javax.baja.net.NotConnectedException;
import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Clock;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.util.ICoalesceable;

/**
 * ServerWorker is a worker for managing the point subscriptions
 * served over the point channel.
 */
public class ServerWorker extends Subscriber implements Runnable, ICoalesceable
{
////////////////////////////////////////////////////////////////
// ServerWorker
////////////////////////////////////////////////////////////////

  private final BNiagaraPointDeviceExt points;         // parent
  /**
   * The owning device of the point extension, cast to a station, which supplies the connection and
   * the network.
   */
  private final BNiagaraStation station;
  private final BFoxServerConnection connection;

  /**
   * The connection's channel named "point", used for making and sending change requests.
   */
  private final BPointChannel channel;
  private final FoxLog log;

////////////////////////////////////////////////////////////////
// Subscriptions Maps
////////////////////////////////////////////////////////////////

  /**
   * Map subscriptions by their unique id.
   */
  private IntHashMap byMessageId;

  /**
   * Map subscriptions by their BComponent.
   * The map value is an array of entries.
   */
  private HashMap byComponent;

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Start worker.
   */
  public void start()
  {
    // Registers with WORKER_SLEEP as the interval; without a Niagara network the loop never
    // starts.
    BNiagaraNetwork network = station.getNiagaraNetwork();

    // start worker loop
    if (network != null)
      network.getWorkers().register(this, WORKER_SLEEP);
  }

  /**
   * Kill worker.
   */
  public void kill()
  {
    // stop worker loop
    BNiagaraNetwork network = station.getNiagaraNetwork();
    if (network != null)
      network.getWorkers().unregister(this);

    // Drops every component subscription and clears both indexes.
    unsubAll();
  }
////////////////////////////////////////////////////////////////
// Worker
////////////////////////////////////////////////////////////////

  /**
   * Worker run loop.
   */
  public void run()
  {
    // Connection loss and interruption are silently ignored; the next run tries again.
    try
    {
      FoxRequest r = getSubscriptionChanges();
      if (r != null) channel.sendChange(r);
    }
    catch (NotConnectedException e) {}
    catch (InterruptedException e) {}
    catch (Throwable e) { log.error("Error sendChange()", e); }
  }

  
  /**
   * Synchronized so that scanning and resetting changed and lastSent cannot interleave with sub,
   * unsub or event. The request is created lazily, so null means no entry was due.
   */
  private final synchronized FoxRequest getSubscriptionChanges ()
  {
    long ticks = Clock.ticks () ;
    FoxRequest request = null ;
    Iterator iterator = this. byMessageId. iterator () ;
    while (iterator. hasNext ()) {
      ServerEntry entry = (ServerEntry) iterator. next () ;
      if (entry. sendUpdate (ticks) == false) continue ;
      if (request == null) { request = channel.makeRequest("change") ; }
      request. add (entry. update (log)) ;
      // Reset only for entries actually included in this request.
      entry. changed = false ;
      entry. lastSent = ticks ;
    }
    return request;
  }

////////////////////////////////////////////////////////////////
// Subscriptions
////////////////////////////////////////////////////////////////

  public ServerEntry getEntry(int messageId)
  {
    return (ServerEntry)this.byMessageId.get(messageId);
  }

  public ServerEntry[] getEntries(BComponent c)
  {
    // Arrays stored in byComponent are replaced, never modified, so a caller's array stays stable.
    // A missing component yields the shared empty array.
    ServerEntry[] x = (ServerEntry[])this.byComponent.get(c);
    return x == null ? noEntries : x;
  }

  public ServerEntry[] getAllEntries()
  {
    return (ServerEntry[])this.byMessageId.toArray(new ServerEntry[this.byMessageId.size()]);
  }

  /**
   * Appends by copying: a component with two entries gets a new array of three. The component is
   * subscribed on each call.
   */
  public synchronized void sub(ServerEntry s)
  {
    // add to messageId map
    this.byMessageId.put(s.messageId, s);

    // add to component map
    ServerEntry[] a = getEntries(s.component);
    ServerEntry[] b = new ServerEntry[a.length+1];
    System.arraycopy(a, 0, b, 0, a.length);
    b[a.length] = s;
    this.byComponent.put(s.component, b);

    // subscribe to BComponent
    try
    {
      // On failure, the entry's id and its component's array are removed from the indexes.
      super.subscribe(s.component);
    } catch(Throwable e) {
      this.byMessageId.remove(s.messageId);
      this.byComponent.remove(s.component);
    }
  }

  /**
   * An unknown id is ignored.
   */
  public synchronized void unsub(int messageId)
  {
    // remove from messageId map
    ServerEntry s = (ServerEntry)this.byMessageId.get(messageId);
    if (s == null) return;
    this.byMessageId.remove(s.messageId);

    // remove from component map
    BComponent comp = s.component;
    ServerEntry[] a = getEntries(comp);
    // When other entries share the component, the array is rebuilt without this entry and the
    // subscription stays.
    if (a.length != 1)
    {
      ServerEntry[] b = new ServerEntry[a.length-1];
      for (int i=0, j=0; i<a.length; ++i)
        if (a[i] != s) b[j++] = a[i];
      this.byComponent.put(comp, b);
      return;
    }

    // remove from component map and unsubscribe
    if (a[0] != s) throw new IllegalStateException();
    // The last entry for the component drops both the array and the component subscription.
    this.byComponent.remove(comp);
    super.unsubscribe(comp);
  }

  public synchronized void unsubAll()
  {
    // Unsubscribes first, then empties both indexes.
    super.unsubscribeAll();
    this.byMessageId.clear();
    this.byComponent.clear();
  }

////////////////////////////////////////////////////////////////
// Event
////////////////////////////////////////////////////////////////

  /**
   * Handle BComponentEvent.
   */
  public void event(BComponentEvent event)
  {
    // only property changed events (id 0)
    int id = event.getId();
    if (id != 0) return;

    ServerEntry[] a = getEntries(event.getSourceComponent());
    for (int i=0; i<a.length; ++i)
    {
      ServerEntry s = a[i];
      // An entry with a path is marked changed only when the changed slot is its first path step.
      // For example, path out/value reacts to changes of out, while an entry without a path reacts
      // to any property change.
      if (s.path != null && s.path.length > 0)
      {
        Slot slot = event.getSlot();
        if (slot == null || !slot.equals(s.path[0])) continue;
      }
      // Guarded with the same monitor as getSubscriptionChanges, which reads and clears the flag.
      synchronized (this)
      {
        s.changed = true;
      }
    }
  }

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return station.getName() + ":Server Worker";
  }

  /**
   * The worker itself is the coalesce key, so duplicate queued entries for this worker merge.
   */
  public Object getCoalesceKey()
  {
    return this;
  }

  public ICoalesceable coalesce(ICoalesceable other)
  {
    // Merging keeps the other instance.
    return other;
  }

////////////////////////////////////////////////////////////////
//Constructors
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  ServerWorker(BNiagaraPointDeviceExt points)
  {
    // Collections are created first; the channel is looked up by name and type from the station's
    // server connection, and its log is shared.
    initCollections();
    this.points  = points;
    this.station = (BNiagaraStation)points.getDevice();
    this.connection = this.station.getServerConnection();

    this.channel = (BPointChannel) connection. getChannels (). get ("point", BPointChannel.TYPE) ;
    this. log = channel. log ;
  }

  /**
   * Initialize our Objects collection.
   */
  private final void initCollections()
  {
    this.byMessageId  = new IntHashMap();
    this.byComponent = new HashMap();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final int WORKER_SLEEP      = 1000;
  /**
   * Shared empty result for components that have no entries.
   */
  public static final ServerEntry[] noEntries = new ServerEntry[0];
}
