/*
 * Tracks one watched component or slot for a BObixWatch: watchInit records the href, component and
 * slot and registers with the watch's Subscription, whose events set the changed flag. The poll
 * methods re-resolve the href through the watch's server and encode the current value,
 * watchChanges only when flagged, and watchCleanup unregisters the entry.
 */
package com.tridium.obix.watch;

import com.tridium.obix.util.BadUriErr;
import com.tridium.obix.util.ObixConstants;

import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.BIObixWatchable;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BWatchEntry is responsible for managing a poll entry
 * for a single Object or slot.
 */
public class BWatchEntry
  extends BObject
  implements ObixConstants, BIObixWatchable
{

////////////////////////////////////////////////////////////////
// interface BIObixWatchable
////////////////////////////////////////////////////////////////

  public OrdTarget getWatchTarget(Context cx)
  { 
    // Resolves afresh on each call rather than reusing the target given to watchInit.
    return watch.getServer().resolve(href, cx);
  }
    
  public void watchInit(XElem e, OrdTarget target)
  {
    String href = e.get("val");
    
    // Hrefs must end with a slash; otherwise BadUriErr is thrown before anything is stored or
    // subscribed, and BObixWatch then reports the error and keeps no entry.
    if (!href.endsWith("/"))
      throw new BadUriErr("Watched URI must end with '/' - " + href);

    this.href = href;
    this.comp = target.getComponent();
    // A null slot here makes the subscription mark this entry on any handled event for the
    // component.
    this.slot = target.getSlotInComponent();
    
    watch.subscriber.subscribe(this);
  }
    
  public void watchCleanup()
  {
    watch.subscriber.unsubscribe(this);
  }
      
  public void watchChanges(ObixEncoder out, Context cx)
  { 
    // The flag is cleared before encoding, so a change arriving during the encode stays flagged
    // for the next poll.
    if (!changed) return;
    changed = false;

    out.setHref(href);    
    out.encode(watch.getServer().resolve(href, cx));
    out.commit();
  }
  
  public void watchRefresh(ObixEncoder out, Context cx)
  {
    // Always writes, and clears the flag because the reply already holds the current value.
    changed = false;
    out.setHref(href);
    out.encode(watch.getServer().resolve(href, cx));
    out.commit();    
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////  

  private final void init()
  {
    this.watch   = null;
    this.changed = false;
    // next is the chain link managed by the Subscription for entries on the same component.
    this.next    = null;
  }

  /** Construtor: initialize state */
  public BWatchEntry()
  {
    // Leaves watch null; only the other constructor binds the entry to a watch, which the
    // interface methods use.
    init();
  }  

  /** Construtor: initialize state */
  public BWatchEntry(BObixWatch watch)
  {
    init();
    this.watch   = watch;
  }

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////  
  
  public Type getType() { return TYPE; }  

////////////////////////////////////////////////////////////////
// getXXX
////////////////////////////////////////////////////////////////  

  public BComponent getComponent()
  {
    return comp;
  }
    
  public String getWatchHref()
  {
    return href;
  }
  
  public Slot getSlot()
  {
    return slot;
  }

////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////// 
   
   BObixWatch watch;
   /**
    * Set by subscription events and read and cleared by the poll methods.
    */
   boolean changed;
   BComponent comp;
   String href;
   Slot slot;
   BWatchEntry next;
   
////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////// 

  public static final Type TYPE = Sys.loadType(BWatchEntry.class);
}
