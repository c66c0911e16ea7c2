package com.tridium.history.ui;

import com.tridium.fox.sys.NiagaraStation;

import java.lang.reflect.Field;

import javax.baja.history.ext.BHistoryExt;
import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.ICoalesceable;
import javax.baja.util.ThreadPoolWorker;

/**
 * HistorySourceSubscriber provides a base classe to listen for
 * interesting events from history sources and process them
 * asynchronously on a thread pool.
 */
abstract public class HistorySourceSubscriber extends Subscriber
{
  /**
   * Base class that filters history source events and hands them to one thread pool shared by
   * every subscriber.
   */
  static Log log = Log.getLog("history");

  /**
   * One queue and pool are shared by all subscribers. The queue is created with 1000 and the pool
   * allows at most 100 threads.
   */
  private static CoalesceQueue queue = new CoalesceQueue(1000);
  private static ThreadPoolWorker threadPool = new ThreadPoolWorker(queue);
  
  static 
  {
    threadPool.setMaxThreads(100);
  }
  
  public HistorySourceSubscriber()
  {
    this.historyImportClass = null;
    this.lastSuccessSlot = null;
  }

  /** 
   * Filters the event and queues it for asynchronous processing.
   * Errors while enqueuing are logged and not propagated.
   * @param event the source event
   */
  final public void event(BComponentEvent event)
  {
    BComponentEvent filteredEvent = filterHistorySourceEvent(event);
    if (filteredEvent == null) return;
    try 
    { 
      // The pool starts on the first event that passes the filter.
      if (!threadPool.isRunning())
      {
        threadPool.start("HistorySourceSubscriber");
      }
      // If enqueuing fails, the event is dropped and is logged only when trace logging is on.
      queue.enqueue(new EventProcessor(this, filteredEvent));
    }
    catch(Exception e) 
    { 
      if (log.isTraceOn())
        log.trace("Encountered error enqueuing history source event" + event, e);
    }
  }
  
  /**
   * Override this method to eliminate unwanted history source
   * events. 
   * <p/>
   * <b>Note:</b> this method runs within the context of {@link #event(BComponentEvent)}
   * and is expected to be light weight and non-blocking.
   * @param event the history source event.
   * @return history source event or null if event should be ignored.
   */
  protected BComponentEvent filterHistorySourceEvent(BComponentEvent event)
  {
    BComponent sourceComponent = event.getSourceComponent();

    if (sourceComponent instanceof BHistoryExt)
    {
      if (!BHistoryExt.lastRecord.equals(event.getSlot()))
      {
        // Ignore all history extension events 
        // other than lastRecord changes.
        return null;
      }
    }
    else
    {
      if (sourceComponent instanceof NiagaraStation)
      {
        // Ignore events from stations.
        return null;
      }
      
      // attempt to verify if the source component is a driver history
      // import otherwise let the event pass through.
      try
      {
        // The driver import class is loaded by name through reflection, so this class does not
        // need the driver classes at build time.
        if (historyImportClass == null)
          historyImportClass = Sys.loadClass("driver", "javax.baja.driver.history.BHistoryImport");

        if (!historyImportClass.isInstance(sourceComponent))
          return event;    

        if (lastSuccessSlot == null)
          lastSuccessSlot = historyImportClass.getField("lastSuccess");

        // lastSuccess is read from the import class as a static field holding a slot and compared
        // with the event's slot.
        if (!lastSuccessSlot.get(sourceComponent).equals(event.getSlot()))
        {
          // ignore history import changes other than lastSuccess
          return null;
        }
      } 
      catch (Throwable t) 
      {
      }
    }
      
    return event;
  }

  /**
   * All event processing is offloaded on a thread pool in order to unblock
   * the event delivery thread.
   * @return true to coalesce history source events, false to process every event individually.
   */
  protected boolean allowCoalescedEvents()
  {
    return false;
  }
  
  /** 
   * Called on a worker thread for each event that passed
   * {@link #filterHistorySourceEvent(BComponentEvent)} while
   * this subscriber still has subscriptions.
   * @param event the source event
   */
  abstract public void historySourceEvent(BComponentEvent event);
  
  static class EventProcessor implements Runnable, ICoalesceable {
    
    public EventProcessor(HistorySourceSubscriber subscriber, BComponentEvent event)
    {
      this.subscriber = subscriber;
      this.event = event;
    }
    
    public void run() 
    { 
      try
      { 
        // Events that were queued after every subscription was removed are dropped here.
        if (subscriber.getSubscriptionCount() > 0)
        {
          subscriber.historySourceEvent(event); 
        }
      }
      catch (Exception e)
      { 
        if (log.isTraceOn())
          log.trace("Encountered error processing history source event" + event, e);
      }
    }
    
    /**
     * Coalesce history source events to avoid building up a large backlog of
     * events.
     */
    public Object getCoalesceKey()
    {
      // 
      // Note: when coalescing, the key is the actual HistorySourceSubscriber
      //       so only one event per HistorySourceSubscriber can be in the
      //       queue at once.
    
      return (subscriber.allowCoalescedEvents()) ? subscriber : (Object)this;
    }

    /**
     * Replaces the queued processor with the newer one.
     */
    public ICoalesceable coalesce(ICoalesceable o) 
    { 
      // The newer processor replaces the queued one, so only the latest event is kept.
      return o;
    }
      
    
    HistorySourceSubscriber subscriber;
    BComponentEvent event;
  }
    
  public static final Context makeAsyncContext(Context cx)
  {
    // Adds the asyncHistorySubscribe facet set to true on top of the given context.
    return new BasicContext(cx, BFacets.make("asyncHistorySubscribe", true));
  }

  Class historyImportClass;
  Field lastSuccessSlot;

}
