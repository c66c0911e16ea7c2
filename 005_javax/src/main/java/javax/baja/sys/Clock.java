/*
 * Gives static access to the platform clocks and passes callback scheduling to the engine manager.
 * millis, ticks and nanoTicks read raw counters, while time() hands out a cached BAbsTime guarded
 * by timeLock so frequent callers share one instance until the clock moves past a tolerance.
 * Scheduling calls return a Ticket for cancelling or inspecting the callback, and expiredTicket is
 * a ready-made ticket that is already expired.
 */
package javax.baja.sys;

import com.tridium.nre.util.PlatformUtil;
import com.tridium.sys.Nre;
import com.tridium.sys.NreLib;

import javax.baja.log.Log;

/**
  * Clock is used to retrieve the system time or to schedule a callback
  * in terms of a future time or relative time.
  *
  */
public class Clock
{

  public static long ticks()  { return PlatformUtil.ticks(); }

  public static long nanoTicks()  
  { 
    // Uses the native counter only when natives are loaded; any failure is printed and the code
    // falls through to wall-clock millis scaled to nanoseconds, so resolution drops to one
    // millisecond.
    try{if (NreLib.nativesLoaded) return nanoTicks0();}
    catch(Throwable t){System.out.println("ERROR: Clock.nanoTicks(): " + t);}
    return System.currentTimeMillis() * 1000000;
  }
    
  private static final native long nanoTicks0();

  public static long millis() { return System.currentTimeMillis(); }

  public static  BAbsTime time(int tolerance)
  {
    synchronized(timeLock)
    {
      long now = millis();
      long delta = now - lastMillis;
      // Refreshes the cache when the clock moved more than tolerance ms in either direction, so a
      // backward clock change also refreshes; with tolerance 100, a call 60 ms after the last
      // refresh returns the same instance. On the first call lastMillis is 0, so the delta is the
      // whole current time.
      if (delta > tolerance || -delta > tolerance)
      {
        lastMillis = now;
        lastTime = BAbsTime.make(lastMillis);
      }
      return lastTime;
    }
  }  

  public static  BAbsTime time() { return time(100); }

  public static  BAbsTime nextTopOfMinute() 
  {
    long millis = millis();
    BAbsTime abs = BAbsTime.make(millis);
    // Adds a minute and subtracts the elapsed seconds and millis; for example 10:15:42.300 moves
    // forward 17700 ms to 10:16:00.000.
    return BAbsTime.make(millis + 60000L - (abs.getSecond()*1000) - abs.getMillisecond());
  }

  public static  void setTime(BAbsTime now)
  { 
    // Logs before the change, and time(0) makes the logged old value current to the millisecond
    // rather than up to 100 ms stale.
    log.message("Changing system time " + time(0) + " -> " + now);
    setTime0(now.getMillis());
  }

  private static final native void setTime0(long millis);
  
  public static  Ticket schedule(BComponent c, BRelTime time, Action action, BValue arg)
  {                                                                                 
    // Each schedule overload hands its arguments unchanged to the engine manager and returns the
    // ticket it gives back.
    return Nre.engineManager.schedule(c, time, action, arg);
  }            

  public static  Ticket schedule(BComponent c, BAbsTime time, Action action, BValue arg)
  {                                                                                 
    return Nre.engineManager.schedule(c, time, action, arg);
  } 
                      
  public static  Ticket schedulePeriodically(BComponent c, BRelTime interval, Action action, BValue arg)
  {                                                                                 
    return Nre.engineManager.schedulePeriodically(c, interval, action, arg);
  }               
      
  public static  Ticket schedulePeriodically(BComponent c, BAbsTime firstTime, BRelTime interval, Action action, BValue arg)
  {                                                                                 
    return Nre.engineManager.schedulePeriodically(c, firstTime, interval, action, arg);
  }  
  
  private static Log log = Log.getLog("sys.clock");  

  private static Object timeLock = new Object();
  private static long lastMillis;
  private static BAbsTime lastTime;

////////////////////////////////////////////////////////////////
// Ticket
////////////////////////////////////////////////////////////////  

  public interface Ticket
  {
    void          cancel();
    boolean       isExpired();
    BComponent        getComponent();
    Action          getAction();
    BValue          getActionArgument();
  }   
  
////////////////////////////////////////////////////////////////
// ExpiredTicket
////////////////////////////////////////////////////////////////  

  private static class ExpiredTicket implements Ticket
  {
    /**
     * Null-object ticket: cancel does nothing, it always reports expired, and every accessor
     * returns null.
     */
    public void cancel() {}
    public boolean isExpired() { return true; }
    public BComponent getComponent() { return null; }
    public Action getAction() { return null; }
    public BValue getActionArgument() { return null; }
    public String toString() { return "Ticket: expired"; }
  }           

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////  

  public static final Ticket expiredTicket = new ExpiredTicket();
}
