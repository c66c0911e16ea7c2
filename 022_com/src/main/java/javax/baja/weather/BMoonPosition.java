package javax.baja.weather;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

/**
 * BMoonPosition is a component used to generate information about the 
 * moon's phase, age and illumination.
 */
public class BMoonPosition
  extends BComponent
{

  ////////////////////////////////////////////////////////////////
  // Properties 
  ////////////////////////////////////////////////////////////////  
  
  /**
   * Slot for the component enabled.
   *
   */
  public static final Property enabled = newProperty(0, true, null);   

  /**
   * Slot for the component update period.
   *
   */
  public static final Property updatePeriod = newProperty(0, BRelTime.makeMinutes(1), BFacets.make("min", BRelTime.makeSeconds(0))); 

  /**
  * Current phase of moon
  */
  public static final Property phase = newProperty(11, BMoonPhase.newMoon, null);
  
  /**
  * Days into the current cycle
  */
  public static final Property age = newProperty(11, 
                                                 BRelTime.DEFAULT, 
                                                 BFacets.make("showSeconds", 
                                                              BBoolean.FALSE, 
                                                              "showDay", 
                                                              BBoolean.TRUE));

  /**
  * Percentage of the moon's disk visible
  */
  public static final Property illumination = newProperty(11, 
                                                          0,
                                                          BFacets.make("units", 
                                                                       BUnit.getUnit("percent")));
  
  /**
   * Slot for the recalculate action.
   *
   */
  public static final Action recalculate = newAction(0, null); 

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////
 
  /**
   * enabled.
   *
   */
  public boolean getEnabled() { return getBoolean(enabled); } 
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); } 

  /**
   * updatePeriod.
   *
   */
  public BRelTime getUpdatePeriod() { return (BRelTime)get(updatePeriod); } 
  public void setUpdatePeriod(BRelTime v) { set(updatePeriod, v, null); } 

  /**
   * @see javax.baja.weather.BMoonPosition.phase
   *
   */
  public BMoonPhase getPhase() { return (BMoonPhase)get(phase); } 
  public void setPhase(BMoonPhase v) { set(phase, v, null); } 

  /**
   * Get the value of the age property. 
   * @see javax.baja.weather.BMoonPosition#age
   *
   */
  public BRelTime getAge() { return (BRelTime)get(age); } 
  public void setAge(BRelTime v) { set(age, v, null); } 

  /**
   * @see javax.baja.weather.BMoonPosition.illumination
   *
   */
  public int getIllumination() { return getInt(illumination); } 
  public void setIllumination(int v) { setInt(illumination, v, null); } 

  /**
   * recalculate.
   *
   */
  public void recalculate() { invoke(recalculate, null, null); }

//////////////////////////////////////////////////////////////////////////
// Type 
//////////////////////////////////////////////////////////////////////////
 
  public Type getType() { return TYPE; } 
  public static final Type TYPE = Sys.loadType(BMoonPosition.class); 


  //////////////////////////////////////////////////////////////////////////
  // Constructors 
  //////////////////////////////////////////////////////////////////////////
  
  public BMoonPosition(){}


  //////////////////////////////////////////////////////////////////////////
  // Factory
  //////////////////////////////////////////////////////////////////////////

  /**
   *
   * Create a moonposition object for the given timestamp.
   *
   */
  public static BMoonPosition make(BAbsTime when) 
  {
    // A new instance has enabled at its default of true, so doRecalculate runs fully here even
    // though the component is never started or scheduled.
    BMoonPosition moonPos = new BMoonPosition();
    moonPos.doRecalculate(when);
    return moonPos;
  } 
    

  //////////////////////////////////////////////////////////////////////////
  // BComponent override
  //////////////////////////////////////////////////////////////////////////

  /**
   * @see javax.baja.sys.BComponent#started
   */
  public void started()
  {
    // While the station is still booting, nothing is scheduled here; stationStarted does that
    // once, so the timer is created only one time.
    if (Sys.isStationStarted()) 
    {
      if (getEnabled()) 
      {
        //Calculate the moon position every updatePeriod, starting immediately.
        updateTicket = Clock.schedulePeriodically(this, getUpdatePeriod(), recalculate, null);
        // Runs a calculation right away, so phase, age and illumination are filled in before the
        // first periodic tick.
        invoke(recalculate, null);
      } 
    } 
  }

  /**
   * @see javax.baja.sys.BComponent#stopped()
   */
  public void stopped()
  {
    // Cancels and clears the ticket so a later start, or a change of enabled or updatePeriod,
    // never leaves a second timer running.
    if(updateTicket != null)
    {
      updateTicket.cancel();
      updateTicket = null;
    }
  }

  /**
   * Handles components that were started before the station finished starting, which started
   * skips.
   */
  public void stationStarted()
  {
    if (getEnabled()) 
    {
      updateTicket = Clock.schedulePeriodically(this, getUpdatePeriod(), recalculate, null);
      invoke(recalculate, null);
    } 
  }


  private static final BIcon icon = BIcon.make("module://weather/icons/moon.png"); 
  public BIcon getIcon() { return icon; }
  
  
  //////////////////////////////////////////////////////////////////////////
  // Component Callbacks 
  //////////////////////////////////////////////////////////////////////////


  public void changed(Property prop, Context cx)
  {
    // Edits made while the component is not running, such as loading from a file or building it in
    // make, must not create timers.
    if (!isRunning()) return;

    // Only the timer is rebuilt here, with no immediate recalculation. The new period applies from
    // the next tick.
    if(prop.equals(enabled) || prop.equals(updatePeriod))
    {
      if(updateTicket != null)
      {
        updateTicket.cancel();
        updateTicket = null;
      }    
      
      if(getEnabled() && isRunning()) //re-set the timer if it was enabled.
      {
       updateTicket = Clock.schedulePeriodically(this, getUpdatePeriod(), recalculate, null);
      } 
    }
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Moon Calcs
  //////////////////////////////////////////////////////////////////////////

  /**
  * Approximates the moon's phase, age and illumination from the time elapsed
  * since a known new moon.
  */  
  
  public void doRecalculate()
  {
    doRecalculate(BAbsTime.now());
  }
  /**
   * A disabled component keeps its last values. Both the explicit action and the factory stop
   * here.
   */
  private final void doRecalculate(BAbsTime when)
  {          
    BWeatherService.log.trace("Calculating moon position");
    if(!getEnabled()) return; 
 
    double jDay = getJulianDay(when); //convert the baja BAbsTime time into a julian date
    // Fractional lunations since the reference new moon. For example, jDay = firstNewMoon + 14.765
    // gives cycle 0.5.
    double cycle = (jDay - firstNewMoon) / moonCycle;  //the number of lunar cycles passed    
    // cycle - floor(cycle) is always in [0, 1), including for times before the reference, so age
    // stays in [0, moonCycle). With cycle 0.5, age is about 14.765 days.
    double age = moonCycle * (cycle-Math.floor(cycle));  //if age is negative, than the last new moon was in the last cycle
    if (age < 0) age+= moonCycle;
    // One sixteenth of a cycle, about 1.8457 days: half of one of the eight phase bins.
    double imco = moonCycle * 0.0625;
    double c = age - imco; //shift by half a phase so each phase is centred on its nominal age
    // Divides by one eighth of a cycle (about 3.6913 days) and rounds up, giving 0 through 8. The
    // % 8 folds 8 back into 0. Age 14.765 gives 12.919 / 3.6913 = 3.5, so c = 4. Age 0.5 gives
    // ceil(-0.36) = 0. Age 29 gives ceil(7.36) = 8, so c = 0.
    c = Math.ceil(c/(moonCycle*0.125));
    c %= 8;
    
    //set the values
    setPhase(BMoonPhase.make((int)c));   
    // Age is in days and is stored as whole minutes. 14.765 days becomes 21261 minutes, with the
    // fraction truncated.
    setAge(BRelTime.makeMinutes((int)(age*24*60))); //age is in days
    // A sine approximation with a period of 2π / 0.22, about 28.56 days. Age 0 gives 0.5 +
    // 0.5·sin(-1.94) ≈ 0.034, so 3 after the int cast truncates toward zero.
    setIllumination((int)((0.5 + 0.5 * Math.sin(-1.940 + 0.22 * age))*100));   
  }

          
  /**
  * Day number of the given time relative to the 2000 epoch, including the fraction of the day.
  */
  private static final double getJulianDay(BAbsTime firstWhen)
  {
    // Converting to UTC first means local offsets and daylight saving shifts never change the day
    // number.
    BAbsTime when = firstWhen.toUtcTime(); //need to handle daylight savings
    int year  = when.getYear();
    // BMonth ordinals start at 0, and the formula expects 1 through 12.
    int month = when.getMonth().getOrdinal()+1;
    int day   = when.getDay();    
    double hour = when.getHour() + when.getMinute()/60.0;
    
    // Integer division in (month+9)/12 and 275*month/9 is required by the formula. (month+9)/12 is
    // 0 for January and February and 1 from March on. Seconds are ignored. Example: 2000-01-01
    // 00:00 UTC gives 734000 - 3500 + 30 + 1 - 730530 = 1.0.
    return 367*year
           - 7L*(year+(month+9)/12)/4
           + 275*month/9 
           + day 
           - 730530
           + (hour/24.0); //730530 is the number of days converting from the Jan 1, 2000 epoch we are 
                          //using in baja to the epoch used in this efficient algorithm
  }

 //These constants are global so they do not have to be re-calculated for every doRecalculate().
 private static final double moonCycle = 29.530588853;
 /**
  * A reference new moon, 2010-01-15 07:11 UTC, expressed on the same day scale, so every age is
  * measured from it.
  */
 private static final double firstNewMoon = getJulianDay(BAbsTime.make(2010, BMonth.january, 15, 7, 11, 0, 0, BTimeZone.UTC));

  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////

  private Clock.Ticket updateTicket;


}
