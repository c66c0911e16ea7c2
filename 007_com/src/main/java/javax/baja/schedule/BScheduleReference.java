package javax.baja.schedule;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BComponentEventMask;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * ScheduleReference stores an ord to another schedule, and
 * queries that schedule if possible.
 *
 */
public class BScheduleReference
  extends BAbstractSchedule
{       
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//  Properties  -----------------------------------------------------------

  /**
   * Slot for the {@code ref} property.
   * @see javax.baja.schedule.BScheduleReference#getRef
   * @see javax.baja.schedule.BScheduleReference#setRef
   */
  public static final Property ref = newProperty(268435456, BOrd.NULL, null);
  
  /**
   * Get the {@code ref} property.
   * @see javax.baja.schedule.BScheduleReference#ref
   */
  public BOrd getRef() { return (BOrd)get(ref); }
  
  /**
   * Set the {@code ref} property.
   * @see javax.baja.schedule.BScheduleReference#ref
   */
  public void setRef(BOrd v) { set(ref, v, null); }

//  Type  ------------------------------------------------------------------

  /** 
   * Return the Type for this class.
   */
  public Type getType() { return TYPE; }
  /**
   * The ref ord is resolved lazily by getSchedule and the result is cached in instance until ref
   * changes or the component stops.
   */
  public static final Type TYPE = Sys.loadType(BScheduleReference.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
   
  public void changed(Property prop, Context cx)
  {
    // A change to ref drops the cached schedule and resolves the new one at once; if nothing was
    // cached yet, resolution waits for the next getSchedule call.
    if (prop==ref)
    {
      // If the ref has changed then we need to drop our 
      // reference to the previous and get the new target
      if (instance!=null) 
      { 
        // The back reference is only removed while running, because addReference is only called on
        // the running path.
        if (isRunning()) instance.removeReference(this);
        instance = null;
        subscriber.unsubscribeAll();
        getSchedule();   
      }
    } 
    super.changed(prop, cx);  
  }
  
  /**
   * Resolve and return my BAbstractSchedule component instance.
   */
  public BAbstractSchedule getSchedule()
  {      
    // see if we have schedule
    BAbstractSchedule s = instance;  

    // A running component resolves ref relative to itself and registers with the target; a stopped
    // one resolves an absolute ord and leases the target.
    boolean isRunning = isRunning();

    try
    {
      // resolve reference to schedule    
      if (s==null)
      {  
        // first get the ord
        BOrd ord = getRef();
        // An empty ref is not an error: it returns null and logs nothing.
        if (ord.isNull()) return null;
        
        // we handle runtime and persistent references differently
        if (isRunning)
        {
          s = (BAbstractSchedule)ord.get(this);
          // If the ord does not lead to a BAbstractSchedule, the cast throws and the catch block
          // logs the bad reference.
          s.addReference(this); 
        }
        else
        {                  
          // resolve against the root schedule's "refBase" ord,
          // or against this component's absolute ord if there is none
          BOrd g = (BOrd)getRootSchedule().get("refBase");
          // The refBase ord of the root schedule, if present, is the base that ref is resolved
          // against.
          if (g == null) g = getAbsoluteOrd();
          s = (BAbstractSchedule) BOrd.make(g, ord).get();
  
          // The lease keeps the target loaded while this component is not running; it is renewed
          // below whenever the target is no longer subscribed.
          s.lease(Integer.MAX_VALUE);
        }
  
        instance = s;  
        // Subscribes to the target and every ancestor so that renames and removals anywhere up the
        // tree reach handleComponentEvent.
        subscribeToCalendar();  
      }
      else
      {
        // if we aren't running, check the lease
        if (!isRunning && !s.isSubscribed())
        {
          s.lease(Integer.MAX_VALUE);
        }
      }
    }
    catch(Exception e)
    {
      // errorLogged limits the log to one entry per failure streak; it resets as soon as a
      // schedule resolves again.
      if (!errorLogged)
      {
        log.error("("+this+") Bad Reference: " + getRef(), e);
      
        errorLogged = true;
      }
    }

    // A non-empty ref that resolved to nothing without an exception is also logged, once.
    if (s==null && !getRef().equals(BOrd.NULL) && !errorLogged)
    {
      log.error("("+this+") Bad Reference: " + getRef());
      
      errorLogged = true;
    }
    else if (s!=null)
    {
      errorLogged = false;
    }

    return s;
  }
        
  /**
   * Forward to schedule stored in reference.
   */
  public boolean isEffective(BAbsTime time)
  {
    // An unresolved or empty reference is never effective.
    BAbstractSchedule cal = getSchedule(); 
    if (cal == null) return false;
    else return cal.isEffective(time); 
  }

  /**
   * Forward to schedule stored in reference.
   */
  public BAbsTime nextEvent(BAbsTime time)
  {
    BAbstractSchedule cal = getSchedule(); 
    // An unresolved or empty reference has no next event.
    if (cal == null) return null;
    else return cal.nextEvent(time);
  }
    
  /**
   * If station is running, resolve reference.
   */
  public void started()
    throws Exception
  {
    super.started();
    // Before the station has started, resolution waits for stationStarted.
    if (Sys.isStationStarted()) getSchedule();
  }
  
  /**
   * Doesn't matter if schedule is running
   * so once station is started resolve reference.
   */
  public void stationStarted()
    throws Exception
  {
    super.stationStarted();
    getSchedule();
  }
       
  /**
   * Unsubscribe.
   */
  public void stopped()
    throws Exception
  {      
    // Stopping drops the cached schedule and every subscription, so a later start resolves ref
    // again.
    if (instance != null) instance.removeReference(this);
    instance = null;
    subscriber.unsubscribeAll();
    super.stopped();
  }
       
  /**
   * Return the lexicon's schedule reference label followed by the ref.
   */
  public String toString(Context cx)
  {
    Lexicon lex = Lexicon.make(BAbstractSchedule.class);
    return lex.get("type.scheduleReference") + ": " + getRef().toString(cx);
  }
  
////////////////////////////////////////////////////////////////
// Calendar Subscriptions
////////////////////////////////////////////////////////////////
  
  private final void subscribeToCalendar()
  {
    subscriber.unsubscribeAll();
    if (this.instance == null) return;
    
    // Walks from the target up through its parents and subscribes each component it finds.
    BComplex complex = instance;
    while(complex != null) 
    {
      if (complex instanceof BComponent)
        subscriber.subscribe((BComponent)complex);
        
      complex = complex.getParent();
    }    
  }
  
  /**
   * Forwards component events from the target and its ancestors to the outer reference.
   */
  class CalendarSubscriber extends Subscriber
  {
    public void event(BComponentEvent event) { owner.handleComponentEvent(event); }
    
    final BScheduleReference owner;
    
    public CalendarSubscriber()
    {
      this.owner = BScheduleReference.this;
      setMask(mask);
    }    
  }
  
  void handleComponentEvent(BComponentEvent event)
  {
    // event id 13: follow the schedule to its new slot path
    if (event.getId()==13)
    {
      // The new slot path of the target is written back into ref; that change clears the cache and
      // resolves the schedule again.
      if (instance != null) 
        setRef(instance.getSlotPathOrd());
    }
    // event id 2: drop the ref if the schedule or one of its ancestors went away
    else if (event.getId()==2)
    {
      // If the removed value is the target or one of its ancestors, ref is cleared and the walk
      // stops.
      BValue val = event.getValue();
      BComplex complex = instance;
      while(complex != null)
      {
        if (complex.equals(val)) 
        {
          setRef(BOrd.NULL);
          complex = null;
        }
        else
          complex = complex.getParent();
      }
    }
  }  

  /**
   * Called from the constructor so every instance starts with no cached schedule and its own
   * subscriber.
   */
  private final void initialize()
  {
    this.instance = null;
    this.errorLogged = false;
    this.subscriber = new CalendarSubscriber();
  }

  public BScheduleReference() { initialize(); }

  private BAbstractSchedule instance;
  private boolean errorLogged;
  Subscriber subscriber; 
  
  // mask bits for event ids 2 and 13
  private static final BComponentEventMask mask = 
    BComponentEventMask.make(8196);  


}
