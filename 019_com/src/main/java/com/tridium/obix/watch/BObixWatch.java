/*
 * Serves one oBIX watch: clients post href lists to the add and remove operations, then poll for
 * changed or for all values, and the watch counts as expired unless used within its lease. invoke
 * runs every operation under one lock, renewing the lease before and after, and dispatches to a
 * handler that works on the entries table keyed by href. Each entry is resolved through the
 * nearest BObixServer ancestor and is the target itself, a watchable agent on it, or a new
 * BWatchEntry. BWatchEntry objects register with the inner Subscription, which chains entries per
 * component and sets their changed flags from component events, so pollChanges writes only those.
 */
package com.tridium.obix.watch;

import com.tridium.obix.server.BObixAgent;
import com.tridium.obix.server.BObixOp;
import com.tridium.obix.util.ObixConstants;
import com.tridium.obix.util.Obj;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.driver.BObixServer;
import javax.baja.obix.io.BIObixWatchable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BObixWatch implements the watch feature of the oBIX specification.
 * Clients can watch one or many objects through obix polling.
 *
 */
public class BObixWatch
  extends BObixAgent    
  implements BObixOp.Parent, ObixConstants
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////  

  private final void init()
  {
    // Keyed by the href string exactly as sent in the request, so one point written two different
    // ways becomes two entries.
    entries    = new Hashtable();
    mutex      = new Object();
    // One Subscription per watch, shared by all of its BWatchEntry objects through the subscriber
    // field.
    subscriber = new Subscription();
  }

  public BObixWatch()
  {
    init();
    // Sets expires from the lease in effect at construction; a lease set afterward counts only
    // from the next renewLease.
    renewLease();
  }

////////////////////////////////////////////////////////////////
// Properties
//////////////////////////////////////////////////////////////// 
                                                                
  public BRelTime getLease() { return (BRelTime)get(lease); }  
  public void setLease(BRelTime p) { set(lease, p, null); }  
    
  public BAbsTime getExpires() { return (BAbsTime)get(expires); }  
  public void setExpires(BAbsTime p) { set(expires, p, null); }  

  public BObixOp getAdd() { return (BObixOp)get(add); }  
  public void setAdd(BObixOp p) { set(add, p, null); }  

  public BObixOp getRemove() { return (BObixOp)get(remove); }  
  public void setRemove(BObixOp p) { set(remove, p, null); }  

  public BObixOp getPollChanges() { return (BObixOp)get(pollChanges); }  
  public void setPollChanges(BObixOp p) { set(pollChanges, p, null); }  

  public BObixOp getPollRefresh() { return (BObixOp)get(pollRefresh); }  
  public void setPollRefresh(BObixOp p) { set(pollRefresh, p, null); }  

  public BObixOp getDelete() { return (BObixOp)get(delete); }  
  public void setDelete(BObixOp p) { set(delete, p, null); }  

//////////////////////////////////////////////////////////////////////////
// Property Defs
//////////////////////////////////////////////////////////////////////////

  /** This oBIX object is automatically removed once this expires */
  public static final Property lease = newProperty(256, BRelTime.make(10000L), null);
  
  /** Cached expiration time */
  public static final Property expires = newProperty(260, BAbsTime.DEFAULT, null);
  
  /**
   * Operation contracts: add takes a WatchIn and returns a WatchOut, remove returns Nil, both
   * polls take Nil and return a WatchOut, and delete takes and returns Nil; invoke dispatches on
   * these same names.
   */
  public static final Property add = newProperty(256, new BObixOp("add", BObixWatch.WATCH_IN, BObixWatch.WATCH_OUT), null);
  public static final Property remove = newProperty(256, new BObixOp("remove", BObixWatch.WATCH_IN, "obix:Nil"), null);
  public static final Property pollChanges = newProperty(256, new BObixOp("pollChanges", "obix:Nil", BObixWatch.WATCH_OUT), null);
  public static final Property pollRefresh = newProperty(256, new BObixOp("pollRefresh", "obix:Nil", BObixWatch.WATCH_OUT), null);
  public static final Property delete = newProperty(256, new BObixOp("delete", "obix:Nil", "obix:Nil"), null);

////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////// 

  public Type getType() { return TYPE; } 

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////
  
  Hashtable entries;         // Map<Href, BIObixWatchable>
  private Object mutex;      // mutual exclusion

  /**
   * Filled and cached by getServer on first use; null until then.
   */
  BObixServer server;
  Subscription subscriber;
  
////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////     

  /** Callback for invocation of opName on this object */
  public void invoke(BObixOp op, ObixDecoder in, ObixEncoder out)
  {  
    // The lock spans the whole operation, so a poll never sees entries half added or half removed
    // by another request on this watch.
    synchronized(mutex)
    {    
      // Renewed both before and after, so expiry is counted from when the reply is finished, even
      // for a long operation.
      renewLease();
      
      // An op name matched by none of these writes nothing but still renews the lease.
      if (op.getOpName().equals("add"))
        doAdd(in, out);
      else if (op.getOpName().equals("remove"))
        doRemove(in, out);
      else if (op.getOpName().equals("pollChanges"))
        doPollChanges(out, in);
      else if (op.getOpName().equals("pollRefresh"))
        doPollRefresh(out, in);
      else if (op.getOpName().equals("delete"))
      {
        // The Nil reply is written before the watch removes itself from its parent by slot name;
        // the renew below still runs on the removed object.
        out.encodeNull();
        getParent().asComponent().remove(getName());
      }
        
      renewLease();
    }
  }
    
  /** This lease has expired */
  public boolean isExpired()
  {
    // With a lease of 10 seconds renewed at 12:00:00, expires is 12:00:10 and this turns true only
    // once the clock is past that instant.
    return getExpires().isBefore(Clock.time());
  }

  /**
   * Reset the lease expiration time based on current time
   * plus lease length.
   */
  public void renewLease()
  {
    setExpires(Clock.time().add(getLease()));
  }
  
  public String processAttr(String name, String val)
  {
    // Any encoding of this watch that asks for attributes counts as activity and renews the lease;
    // only the is attribute is replaced.
    renewLease();
  
    if (name.equals("is"))
      return "obix:Watch";
    else
      return val;
  }

  public void stopped()
  {
    // Releases each entry's subscription when the component stops; the entries stay in the table.
    doCleanup();
  }

////////////////////////////////////////////////////////////////
// Handlers
////////////////////////////////////////////////////////////////  

  protected void doAdd(ObixDecoder in, ObixEncoder out)
  {
    try
    {
      // Read first, so a malformed request is reported by the outer catch before any WatchOut
      // output is written.
      XElem[] hrefs = getHrefs(in);
      
      Obj root = new Obj().setIs(WATCH_OUT);
      root.write(out, true);
      root.initList("values", "obix:obj").write(out, true);
      // The header is flushed before the per-href work, so an error for one href appears inside
      // the values list instead of replacing the reply.
      out.commit();
      
      int len = hrefs.length;
      Object ret = null;
      BObixServer server = getServer();
      for(int i=0; i<len; ++i)
      {
        String href = hrefs[i].get("val", null);
        // An element with no val attribute is skipped and produces no output.
        if (href == null) continue;
        
        // get watchEntry for this href
        BIObixWatchable watchEntry = (BIObixWatchable)entries.get(href);
        // A href already watched reuses its entry, so adding it twice only refreshes it.
        if (watchEntry == null)
        {
          OrdTarget target = null; 
          try
          {
            // When resolve or getAgent throws, watchEntry stays null, so only the error, tagged
            // with this href, is written for it.
            target = server.resolve(href, in);

            watchEntry = getAgent(target);
            watchEntry.watchInit(hrefs[i], target);
            // Stored only after watchInit succeeds.
            entries.put(href, watchEntry);
          }
          catch(Exception e)              
          {
            out.setHref(href);
            out.encode(e);
          }
        }
          
        if (watchEntry != null)
        {
          try
          {
            // Writes the current value so the add reply carries initial values; for a BWatchEntry
            // this also clears its changed flag.
            watchEntry.watchRefresh(out, in);
          } 
          catch(Exception e)
          {
            out.setHref(href);
            out.encode(e);
          }
        }  
        
        // Committing per href flushes each value or error as soon as it is produced.
        out.commit();
      }

      // Closes the values list, then the WatchOut root, matching the two opening writes.
      root.setElement("list").endElem(out); // end list
      root.reset().endElem(out);
    }
    catch(Exception e)
    {
      out.encode(e);
    }
  }
  
  protected void doPollChanges(ObixEncoder out, Context cx)
  {    
    // Same envelope as doAdd; each entry decides by its own change tracking whether it writes
    // anything.
    Obj root = new Obj().setIs(WATCH_OUT);
    root.write(out, true);
    root.initList("values", "obix:obj").write(out, true);
    
    for(Enumeration e = entries.elements(); e.hasMoreElements();)
    {
      BIObixWatchable entry = (BIObixWatchable)e.nextElement();
      // The decoder is passed in as the Context; a BWatchEntry writes and clears only when its
      // changed flag is set.
      entry.watchChanges(out, cx);
    }    

    root.setElement("list").endElem(out);
    root.reset().endElem(out);
  }
    
  protected void doPollRefresh(ObixEncoder out, Context cx)
  {
    // Writes every entry whatever its change state; BWatchEntry also clears its flag, so the next
    // pollChanges reports only later changes.
    Obj root = new Obj().setIs(WATCH_OUT);
    root.write(out, true);
    root.initList("values", "obix:obj").write(out, true);
    
    for(Enumeration e = entries.elements(); e.hasMoreElements();)
    {
      BIObixWatchable entry = (BIObixWatchable)e.nextElement();
      entry.watchRefresh(out, cx);
    }
    
    root.setElement("list").endElem(out);
    root.reset().endElem(out);
  }
  
  protected void doRemove(ObixDecoder in, ObixEncoder out)
  {
    try
    {
      // Hrefs not in the table are ignored, so removing one twice still yields a Nil reply.
      XElem[] hrefs = getHrefs(in);
      int len = hrefs.length;
      for(int i=0; i<len; ++i)
      {
        String href = hrefs[i].get("val", null);
        if (href == null) continue;
        
        // Taken out of the table before cleanup, so later polls skip it even if cleanup throws.
        BIObixWatchable pollee = (BIObixWatchable)entries.remove(href);
        if (pollee != null)
          pollee.watchCleanup();
      }
      
      out.encodeNull();  
    }
    catch(Exception e)
    {
      out.encode(e);
    }
  }
  
  void doCleanup()
  {
    for(Enumeration e = entries.elements(); e.hasMoreElements();)
    {
      BIObixWatchable entry = (BIObixWatchable)e.nextElement();
      entry.watchCleanup();
    }
  }
  
////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////// 

  BObixServer getServer()
  {
    // Walks up from this watch through its parents and caches the first BObixServer found; with no
    // such ancestor it returns null and walks again on the next call.
    if (server == null)
    {
      for(BComplex p=this; p != null && server == null; p=p.getParent())
        if (p instanceof BObixServer) 
          server = (BObixServer)p;
    }
    return server;
  }
  
  /**
   * Given a Target get the ObixAgent that
   * managers the lifecycle of the WatchEntry.
   */
  private final BIObixWatchable getAgent(OrdTarget target)
  {
    // Lookup order: the target object itself when watchable, then the first of its agents whose
    // type is BIObixWatchable, else a new BWatchEntry bound to this watch.
    Object obj = target.get();
    if (obj instanceof BIObixWatchable)
      return (BIObixWatchable)obj;
    
    // Reached only when the target is not itself watchable; it is cast to BObject to list its
    // agents.
    AgentList agents = ((BObject)obj).getAgents(target);
    int len = agents.size();
    for(int i=0; i<len; ++i)
    {
      AgentInfo info = agents.get(i);
      if (info.getAgentType().is(BIObixWatchable.TYPE.getTypeInfo()))
        return (BIObixWatchable)info.getInstance();
    }
    
    return new BWatchEntry(this);
  }
  
  /** in Document should be "list" Elem with list of href's to watch */
  protected XElem[] getHrefs(ObixDecoder in)
    throws Exception
  {
    // Expects a list element in the request document and returns all of its child elements, each
    // later read for a val attribute.
    return in.getDocument().elem("list").elems();
  }    
    
////////////////////////////////////////////////////////////////
// Subscriber
////////////////////////////////////////////////////////////////

  class Subscription
    extends Subscriber
  { 
    /**
     * Maps each watched component to the head of a chain of its entries linked through next;
     * created on first subscribe.
     */
    Hashtable subscriptions;

    public void subscribe(BWatchEntry entry)
    { 
      BComponent c = entry.getComponent();
      if (c == null) return;
      
      if (subscriptions == null)
        subscriptions = new Hashtable();
      
      // A newer entry for the same component becomes the head and points at the previous head, so
      // all entries on one component share one map slot.
      BWatchEntry curEntry = (BWatchEntry)subscriptions.get(c);
      if (curEntry != null)
      {
        entry.next = curEntry;
      }
      
      subscriptions.put(c, entry);  
      // Called on every subscribe, even when the component already has entries.
      super.subscribe(c);  
    }
    
    /**
     * Remove entry from subscription list.
     */
    public void unsubscribe(BWatchEntry entry)
    {
      // Three cases follow: a non-head entry is unlinked and the component stays subscribed; a
      // sole head unsubscribes the component and drops it; a head with followers hands the slot to
      // its next entry.
      if(subscriptions == null) return;
      
      BComponent c = entry.getComponent();
      if (c == null) return;

      BWatchEntry curEntry = (BWatchEntry)subscriptions.get(c);
      if (curEntry == null) return;
      
      if (curEntry != entry)
      {
        // prev trails next by one so a found entry can be bypassed by relinking prev.
        BWatchEntry next = curEntry;
        BWatchEntry prev = curEntry;  
        next = next.next;
          
        while(next != null)
        {
          if (next == entry)
          {
            prev.next = next.next; 
            break;
          }
          
          prev = next;
          next = next.next;
        }
        
        return;
      }
      
      if (curEntry.next == null)
      {
        super.unsubscribe(c);  
        subscriptions.remove(c);
      } 
      else
      {
        // the removed entry was the head, the rest of the list stays subscribed
        subscriptions.put(c, curEntry.next);
      }
    }

    /**
     * Handle the component events that may change a watched value.
     */
    public void event(BComponentEvent event)
    {
      switch(event.getId())
      {
        // Only event ids 0, 1, 3 and 4 mark changes; any other id is ignored.
        case 0:
        case 1:
        case 3:
        case 4:
          markChanges(event);
          break;  
        default:
          return;
      }
    }
  
    /**
     * Mark any entries that have changed.
     */
    public void markChanges(BComponentEvent event)
    {
      BComponent c = event.getSourceComponent();
      Slot slot    = event.getSlot();

      BWatchEntry entry = (BWatchEntry)subscriptions.get(c);
      while(entry != null)
      {
        // An entry with no slot watches the whole component and is marked by any handled event;
        // one with a slot is marked only when the event's slot is that same object.
        if (entry.getSlot() == null || 
            entry.getSlot() == slot             // Changed slot?  
           ) 
          entry.changed = true;              
        
        entry = entry.next;
      }      
    }                                                                 
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////   
  
  public static final Type TYPE = Sys.loadType(BObixWatch.class);
  
  /**
   * Contract names used in the op definitions and as the is value of every reply root.
   */
  public static final String WATCH_IN       = "obix:WatchIn";
  public static final String WATCH_OUT      = "obix:WatchOut";
}
