/*
 * Delivers component events to this workbench view and to a list of attached listeners.
 * Subscriptions go through one lazily created Binder, whose event callback lets the Binder handle
 * the event and then calls route. Route gives each event to the view's own handler and then to
 * every attachment. The attachment list is guarded by synchronizing on it, and attach and unattach
 * call back the attachment while holding that lock.
 */
package javax.baja.workbench.view;

import com.tridium.ui.Binder;

import java.util.ArrayList;

import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWbComponentView
    extends BWbView
{

///////////////////////////////////////////////////////////////////////////
// Interface
///////////////////////////////////////////////////////////////////////////

  public interface Attachable
  {
    void attached(BWbComponentView view);
  
    void detached(BWbComponentView view);

    void handleComponentEvent(BComponentEvent event);
  }


////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  /**
   * Whether this view registers for component events automatically.
   */
  protected boolean autoRegisterForComponentEvents = true;

  /**
   * Get the <code>autoRegisterForComponentEvents</code> flag.
   */
  public final boolean isAutoRegisterForComponentEvents() { return autoRegisterForComponentEvents; }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  public final boolean isRegisteredForComponentEvents(BComponent c)
  {
    Binder binder = getBinder();
    // getBinder can be overridden, so if a subclass returns null each helper here does nothing and
    // reports false, or null from the path variant.
    if (binder == null) return false;
    return binder.isSubscribed(c);
  }
  
  public final void registerForComponentEvents(BComponent c)
  { 
    Binder binder = getBinder();
    if (binder != null) binder.subscribe(c);
  }

  public final void registerForComponentEvents(BComponent c, int mask)
  { 
    Binder binder = getBinder();
    if (binder != null) binder.subscribe(c, mask);
  }

  public final void registerForComponentEvents(BComponent[] c, int mask)
  { 
    Binder binder = getBinder();
    if (binder != null)  binder.subscribe(c, mask, null);
  }

  public final BComponent[] registerForComponentEvents(BComponentSpace space, BOrd[] paths, int mask)
  { 
    Binder binder = getBinder();
    // Returns the components the Binder resolved from the paths, or null when there is no Binder.
    return binder != null ? binder.subscribe(space, paths, mask, null) : null;
  }

  public final void unregisterForComponentEvents(BComponent c)
  {
    Binder binder = getBinder();
    if (binder != null) binder.unsubscribe(c);
  }

  public final void unregisterForAllComponentEvents()
  {
    Binder binder = getBinder();
    if (binder != null) binder.unsubscribeAll();
  }

  /**
   * Route an event to self and all attached.
   */
  final void route(BComponentEvent e)
  {
    // The view's own handler always sees the event before any attachment does.
    handleComponentEvent(e);
    
    // Loops over a snapshot copy, so an attachment can attach or unattach during delivery without
    // disturbing the loop or holding the lock.
    Attachable[] att = getAttached();
    for(int i=0; i<att.length; ++i)
    {
      try
      {
        // A throwing attachment only has its stack trace printed, so the remaining attachments
        // still get the event.
        att[i].handleComponentEvent(e);
      }
      catch(Throwable err) { err.printStackTrace(); }
    }
  }

  public void handleComponentEvent(BComponentEvent event) 
  {
  }

  /**
   * The binder of this view: the events of the components it subscribes are routed to the view
   * and its attachments, after the bindings had them.
   */
  public Binder getBinder()
  {
    // Built on the first call and then reused, so every register and unregister call works on the
    // same Binder.
    if (componentBinder == null)
      componentBinder = new Binder(this)
      {
        public void event(BComponentEvent e)
        {
          // The Binder's own handling runs first, and route then passes the event to the view and
          // its attachments.
          super.event(e);
          route(e);
        }
      };
    return componentBinder;
  }
  
////////////////////////////////////////////////////////////////
// Attachments
////////////////////////////////////////////////////////////////
   
  /**
   * Return all the attached individual attachable components.
   * @return Array of Attachable.
   */
  public Attachable[] getAttached()
  {
    synchronized(attached)
    {
      // Returns a copy, so later attach or unattach calls do not change an array a caller already
      // holds.
      return (Attachable[])attached.toArray(new Attachable[attached.size()]);
    }
  }
  
  public void attach(Attachable x)
  {
    synchronized(attached)
    {
      attached.add(x);    
      // The callback runs inside the lock, so it must not wait on another thread that needs this
      // list.
      x.attached(this);
    }
  }
  
  public void unattach(Attachable x)
  {
    synchronized(attached)
    {
      // Matches by identity and removes only the first match, so an object attached twice needs
      // two calls; an unknown object is ignored and gets no detached call.
      for(int i=0; i<attached.size(); ++i)
        if (attached.get(i) == x)
        {
          attached.remove(i);
          x.detached(this);
          break;
        }
    }
  }
  
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public Object fw(int methodId, Object a, Object b, Object c, Object d)
  {
    switch(methodId)
    {
      // For id 402, each attachment gets detached, with its exceptions swallowed so the rest are
      // still told, and the list is then emptied; the superclass receives every id afterwards.
      case 402:
        // detach and drop all attachments
        synchronized(attached)
        {
          for(int i=0; i<attached.size(); ++i)
          {
            try { ((Attachable)attached.get(i)).detached(this); } catch(Exception e) {}
          }
          attached.clear();
        }
        break;
    }
    return super.fw(methodId, a, b, c, d);
  }
    
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private ArrayList attached = new ArrayList();
  private Binder componentBinder;
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbComponentView.class);

}
