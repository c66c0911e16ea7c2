/*
 * Keeps the parent weather report's sun-down flag in step with today's sunrise and sunset, and
 * schedules the updateSunStatus action to run again at the next sun event. doUpdateSunStatus reads
 * the parent's current conditions, sets sunDown, and books a new Clock ticket only when none is
 * pending. The updateSun ticket is shared with stopped and clockChanged, which cancel it.
 * Subclasses supply updateReport to fetch the data itself.
 */
package javax.baja.weather;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class for weather providers.
 */
public abstract class BWeatherProvider extends BComponent {

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
  
  /**
   * Update the sun status.
   **/
  public void updateSunStatus() {
    // Runs the updateSunStatus action, whose handler is doUpdateSunStatus.
    invoke(updateSunStatus, null, null);
  }
  
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////
  
  /**
   * Update the local weather report from any external source.
   */
  public abstract void updateReport();

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////
  
  /**
   * Unschedule if running.
   */
  public void stopped() throws Exception {
    // The ticket stays null until doUpdateSunStatus has scheduled at least once.
    if (updateSun != null) {
      updateSun.cancel();
    }
    super.stopped();
  }  

////////////////////////////////////////////////////////////////
// Clock
////////////////////////////////////////////////////////////////
  
  /**
   * Clock changed notification handler.
   */
  public void clockChanged(BRelTime delta) 
  {
    // A clock change can leave the pending wake-up time wrong, so it is cancelled before the
    // status is recomputed at once.
    if (updateSun != null && !updateSun.isExpired())
      updateSun.cancel();
      
    // do it now
    updateSunStatus();
    
  } // clockChanged

  ////////////////////////////////////////////////////////////////
  // doUpdateSunStatus
  ////////////////////////////////////////////////////////////////

  public void doUpdateSunStatus()
  {
    BAbsTime now = BAbsTime.now();
    // The parent must be a BWeatherReport, or this cast throws ClassCastException.
    BCurrentConditions cc  = ((BWeatherReport)getParent()).getCurrent();
    
    // Pull the sunrise and sunset times from Current Conditions
    if (!cc.getSunrise().equals(cc.getSunset()))
    {
      // Each time of day is placed on today's date. For example, with sunrise 06:30, sunset 19:45
      // and now 21:00, now is after sunset, so isDark is true. Equal sunrise and sunset times are
      // treated as having no data, and the flag is left as it is.
      boolean isDark = (now.isBefore(BAbsTime.make(now, cc.getSunrise())) |
                            now.isAfter(BAbsTime.make(now, cc.getSunset())));
      // Writes the property only when the computed value differs from the stored one.
      if (cc.getSunDown().getValue() != isDark)
        cc.setSunDown(new BStatusBoolean(isDark));
    }
    else
      BWeatherService.log.trace("Location " + getParent().getName() + " has no sunrise or sunset.");
        
    // Each flag is true when that event is still ahead today.
    boolean afterSunset = false;
    boolean afterSunrise = false;
        
    // Schedule the next DoUpdateSunStatus to occur when the sun either sets or rises (whichever comes first)
    if (updateSun == null || updateSun.isExpired())
    {
      if (BAbsTime.make(now, cc.getSunset()).isAfter(now))
        afterSunset = true;
      if (BAbsTime.make(now, cc.getSunrise()).isAfter(now))
        afterSunrise = true;
        
      // When both events are ahead (before sunrise), the earlier one is used. For example, at
      // 05:00 with sunrise 06:30 and sunset 19:45, the update is set for 06:30. When neither event
      // is ahead, nothing is scheduled; the next run must come from another updateSunStatus call,
      // such as the one made after each report update.
      if (afterSunrise && afterSunset)
      {
        BTime nextSun = BTime.make(BRelTime.make(Math.min(cc.getSunset().getTimeOfDayMillis(), cc.getSunrise().getTimeOfDayMillis())));
        updateSun = Clock.schedule(this, BAbsTime.make(now, nextSun), updateSunStatus, null);
        BWeatherService.log.trace("Scheduled sun status update for " + getParent().getName() + " at " + nextSun);
      }
      else if (afterSunrise)
      {
        updateSun = Clock.schedule(this, BAbsTime.make(now, cc.getSunrise()), updateSunStatus, null);
        BWeatherService.log.trace("Scheduled sun status update for " + getParent().getName() + " at " + cc.getSunrise());
      }
      else if (afterSunset)
      {
        updateSun = Clock.schedule(this, BAbsTime.make(now, cc.getSunset()), updateSunStatus, null);
        BWeatherService.log.trace("Scheduled sun status update for " + getParent().getName() + " at " + cc.getSunset());
      }
    }
    
    BWeatherService.log.trace("Updated sun status for " + getParent().getName());
  } // doUpdateSunStatus
  
  public BIcon getIcon() { return icon; }
  
////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////
  
  public static final Action updateSunStatus = newAction(4, null);

////////////////////////////////////////////////////////////////
// Class Cache
////////////////////////////////////////////////////////////////
  
  static Class weatherProviderClass; // cache

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Clock.Ticket updateSun;

////////////////////////////////////////////////////////////////
// Static Initialization
////////////////////////////////////////////////////////////////
  
  /**
   * Load a class by name, taking the component type when
   * the name denotes an array and keepArray is false.
   */
  static Class classFor(String name, boolean keepArray)
  {
    try
    {
      // The name is an array descriptor, so loading it never depends on the element class's static
      // initializer having finished.
      Class c = Class.forName(name);
      // getComponentType turns the array class into its element class.
      if (!keepArray) c = c.getComponentType();
      return c;
    }
    catch (ClassNotFoundException e)
    {
      // Turns the checked lookup failure into an error, so static initialization fails loudly.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  static {
    if(weatherProviderClass == null) {
      weatherProviderClass = classFor("[Ljavax.baja.weather.BWeatherProvider;", false);
    }
    // TYPE is assigned from the element class resolved above.
    TYPE = Sys.loadType(weatherProviderClass);
  }
  private static final BIcon icon = BIcon.make("module://weather/icons/weatherProvider.png");

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE;
}
