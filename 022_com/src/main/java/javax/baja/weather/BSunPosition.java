package javax.baja.weather;

import javax.baja.data.BIDataValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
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
 * BSunPosition is a component used to store current sun position information 
 * regarding elevation, Azimuth, and declination, from the latitude and longitude
 * of a site. 
 *
 *
 */
public class BSunPosition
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
  public static final Property updatePeriod = newProperty(0, 
                                                          BRelTime.makeMinutes(1), 
                                                          BFacets.make("min", BRelTime.makeSeconds(0))); 

  /**
   * Slot for the component longitude.
   *
   */
  public static final Property longitude = newProperty(8, 
                                                       -77.4605636597,
                                                       BFacets.make(new String[] {"units", "precision", "max", "min"},
                                                                    new BIDataValue[] {BUnit.getUnit("degrees angular"), 
                                                                                       BInteger.make(5), BDouble.make(180), BDouble.make(-180)}));
  

  /**
   * Slot for the component latitude.
   *
   */
  public static final Property latitude = newProperty(8, 
                                                      37.5536117554,
                                                      BFacets.make(new String[] {"units", "precision", "max", "min"},
                                                                   new BIDataValue[] {BUnit.getUnit("degrees angular"), 
                                                                                      BInteger.make(5), BDouble.make(180), BDouble.make(-180)}));
    
  /**
  * Length of day, in hours.
  */
  public static final Property dayLength = newProperty(11, 0, BFacets.make("units", BUnit.getUnit("hour")));
  
  /**
  * Time Sun Rises at
  */
  public static final Property sunrise = newProperty(11, BAbsTime.NULL, null);

  /**
  * Time Sun Sets at
  */
  public static final Property sunset = newProperty(11, BAbsTime.NULL, null);

  /**
  * Time of solar noon
  */
  public static final Property noon = newProperty(11, BAbsTime.NULL, null);

  /**
  * Time of solar midnight
  */
  public static final Property midnight = newProperty(11, BAbsTime.NULL, null);
  
  /**
  * The maximum elevation of the sun during daylight hours in degrees relative 
  * to the horizon.
  */
  public static final Property maxElevation = newProperty(11, 0, BFacets.make("units", 
                                                                             BUnit.getUnit("degrees angular"),
                                                                             "precision",
                                                                             BInteger.make(3)));
  
  /**
  * The minimum elevation of the sun in degrees relative to the horizon. 
  */
  public static final Property minElevation = newProperty(11, 0, BFacets.make("units", 
                                                                              BUnit.getUnit("degrees angular"),
                                                                              "precision",
                                                                              BInteger.make(3)));
  
  /**
  * The Current elevation of the sun relative to the horizon.
  */
  public static final Property currentElevation = newProperty(11, 0, BFacets.make("units", 
                                                                                  BUnit.getUnit("degrees angular"),
                                                                                  "precision",
                                                                                  BInteger.make(3)));

  /**
  * The Current degrees the sun is clockwise from north
  */
  public static final Property currentAzimuth = newProperty(11, 0, BFacets.make("units", 
                                                                                BUnit.getUnit("degrees angular"),
                                                                                "precision",
                                                                                BInteger.make(3)));
  
  /**
  * The Current declination of the sun.
  */
  public static final Property currentDeclination = newProperty(11, 0, BFacets.make("units", 
                                                                                    BUnit.getUnit("degrees angular"),
                                                                                    "precision",
                                                                                    BInteger.make(3)));

  /**
  * The Current right ascension of the sun.
  */
  public static final Property currentRightAscension = newProperty(11, 0, BFacets.make("units", 
                                                                                        BUnit.getUnit("degrees angular"),
                                                                                        "precision",
                                                                                        BInteger.make(3)));


  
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
   * @see javax.baja.weather.BSunPosition#updatePeriod
   *
   */
  public BRelTime getUpdatePeriod() { return (BRelTime)get(updatePeriod); } 
  public void setUpdatePeriod(BRelTime v) { set(updatePeriod, v, null); } 

  /**
   * Longitude. Negative for the western hemisphere
   *
   */
  public double getLongitude() { return getDouble(longitude); } 
  public void setLongitude(double v) { setDouble(longitude, v, null); } 

  /**
   * Latitude. Negative for the southern hemisphere
   *
   */
  public double getLatitude() { return getDouble(latitude); } 
  public void setLatitude(double v) { setDouble(latitude, v, null); } 

  /**
   * @see javax.baja.weather.BSunPosition.dayLength
   *
   */
  public double getDayLength() { return getDouble(dayLength); } 
  public void setDayLength(double v) { setDouble(dayLength, v, null); } 

  public BAbsTime getSunrise() { return (BAbsTime)get(sunrise); } 
  public void setSunrise(BAbsTime v) { set(sunrise, v, null); } 

  public BAbsTime getSunset() { return (BAbsTime)get(sunset); } 
  public void setSunset(BAbsTime v) { set(sunset, v, null); } 

  public BAbsTime getNoon() { return (BAbsTime)get(noon); } 
  public void setNoon(BAbsTime v) { set(noon, v, null); } 

  public BAbsTime getMidnight() { return (BAbsTime)get(midnight); } 
  public void setMidnight(BAbsTime v) { set(midnight, v, null); } 

  /**
   * @see javax.baja.weather.BSunPosition.maxElevation
   *
   */
  public double getMaxElevation() { return getDouble(maxElevation); } 
  public void setMaxElevation(double v) { setDouble(maxElevation, v, null); } 

  /**
   * @see javax.baja.weather.BSunPosition.minElevation
   *
   */
  public double getMinElevation() { return getDouble(minElevation); } 
  public void setMinElevation(double v) { setDouble(minElevation, v, null); } 

  /**
   * @see javax.baja.weather.BSunPosition.currentElevation
   *
   */
  public double getCurrentElevation() { return getDouble(currentElevation); } 
  public void setCurrentElevation(double v) { setDouble(currentElevation, v, null); } 
  
  /**
   * @see javax.baja.weather.BSunPosition.currentAzimuth
   *
   */
  public double getCurrentAzimuth() { return getDouble(currentAzimuth); } 
  public void setCurrentAzimuth(double v) { setDouble(currentAzimuth, v, null); } 

  /**
   * @see javax.baja.weather.BSunPosition.currentDeclination
   *
   */
  public double getCurrentDeclination() { return getDouble(currentDeclination); } 
  public void setCurrentDeclination(double v) { setDouble(currentDeclination, v, null); } 

  /**
   * @see javax.baja.weather.BSunPosition.currentRightAscension
   *
   */
  public double getCurrentRightAscension() { return getDouble(currentRightAscension); } 
  public void setCurrentRightAscension(double v) { setDouble(currentRightAscension, v, null); } 

  /**
   * recalculate.
   *
   */
  public void recalculate() { invoke(recalculate, null, null); }

//////////////////////////////////////////////////////////////////////////
// Type 
//////////////////////////////////////////////////////////////////////////
 
  public Type getType() { return TYPE; } 
  public static final Type TYPE = Sys.loadType(BSunPosition.class); 


  //////////////////////////////////////////////////////////////////////////
  // Constructors 
  //////////////////////////////////////////////////////////////////////////
  
  public BSunPosition(){}


  //////////////////////////////////////////////////////////////////////////
  // Factory
  //////////////////////////////////////////////////////////////////////////

  /**
   * Prints sunrise, sunset, solar noon and day length at a place on a date, in the local time
   * zone: BSunPosition &lt;latitude&gt; &lt;longitude&gt; [&lt;yyyy-mm-dd&gt;] (today if no date).
   */
  public static void main(String[] args) 
  {
    if (args.length < 2 || args.length > 3)
    {
      System.out.println("usage: BSunPosition <latitude> <longitude> [<yyyy-mm-dd>]");
      return;
    }
    double lat = Double.parseDouble(args[0]);
    double lon = Double.parseDouble(args[1]);
    BAbsTime when = BAbsTime.now();
    if (args.length == 3)
    {
      String[] d = args[2].split("-");
      when = BAbsTime.make(Integer.parseInt(d[0]), BMonth.make(Integer.parseInt(d[1])-1), Integer.parseInt(d[2]), 12, 0);
    }
    BSunPosition p = make(lat, lon, when);
    BAbsTime day = BAbsTime.make(when, BTimeZone.getLocal());
    System.out.println("latitude " + lat + ", longitude " + lon + ", " + day.getYear() + "-" + (day.getMonth().getOrdinal()+1) + "-" + day.getDay() + " (" + BTimeZone.getLocal().getId() + ")");
    System.out.println("  sunrise:    " + p.getSunrise());
    System.out.println("  sunset:     " + p.getSunset());
    System.out.println("  solar noon: " + p.getNoon());
    System.out.println("  day length: " + p.getDayLength() + " h");
  }
 
  public static BSunPosition make(double lat, double lon)
  {
    // Uses the current time, with the default enabled state, so values are filled immediately.
    return make(lat, lon, BAbsTime.now());
  }

  public static BSunPosition make(double lat, double lon, BAbsTime when)
  {
    BSunPosition sunPos = new BSunPosition();
    // Coordinates must be set before doRecalculate, which reads them back from the properties.
    // This component is not running, so changed does nothing here.
    sunPos.setLongitude(lon);
    sunPos.setLatitude(lat);
    sunPos.doRecalculate(when);
    return sunPos;
  }

  //////////////////////////////////////////////////////////////////////////
  // BComponent override
  //////////////////////////////////////////////////////////////////////////

  /**
   * @see javax.baja.sys.BComponent#started
   */
  public void started()
  {
    // Before the station has started, scheduling is left to stationStarted.
    if (Sys.isStationStarted())
    {
      if (getEnabled())
      {
        //Calculate the sunPosition every updatePeriod, starting immediately.
        updateTicket = Clock.schedulePeriodically(this, getUpdatePeriod(), recalculate, null);
        // Immediate calculation, so outputs are valid before the first periodic tick.
        invoke(recalculate, null);
      } 
    } 
  }

  /**
   * @see javax.baja.sys.BComponent#stopped()
   */
  public void stopped() throws Exception 
  {
    // Clearing the ticket lets changed and stationStarted tell that no timer is active.
    if(updateTicket != null)
    {
      updateTicket.cancel();
      updateTicket = null;
    }
  }

  public void stationStarted()
  {
    if (getEnabled()) 
    {
      // Cancels any earlier ticket so a second call cannot leave two periodic timers firing.
      if(updateTicket != null)
      {
        updateTicket.cancel();
      }          
      updateTicket = Clock.schedulePeriodically(this, getUpdatePeriod(), recalculate, null);
      invoke(recalculate, null);
    } 
  }


  private static final BIcon icon = BIcon.make("module://weather/icons/weather.png"); 
  public BIcon getIcon() { return icon; }
  
  
  //////////////////////////////////////////////////////////////////////////
  // Component Callbacks 
  //////////////////////////////////////////////////////////////////////////


  public void changed(Property prop, Context cx)
  {
    // Ignores edits made while not running, including the setters called by make.
    if (!isRunning()) return;
        
    if(prop.equals(latitude) || prop.equals(longitude))
    {
      // The position depends on the coordinates, so a coordinate change recomputes at once instead
      // of waiting for the next tick.
      recalculate();
    }
        
    if(prop.equals(enabled) || prop.equals(updatePeriod))
    {
      if(updateTicket != null)
      {
        updateTicket.cancel();
        updateTicket = null;
      }    
                
      // With enabled false, the old ticket is only cancelled and no new one is made.
      if(getEnabled() && isRunning()) //re-set the timer if it was enabled.
      {
       updateTicket = Clock.schedulePeriodically(this, getUpdatePeriod(), recalculate, null);
      } 
    }
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Sun Calcs
  //////////////////////////////////////////////////////////////////////////

  private final double normalizeRadians(double value)
  {
    // The result lies in [0, 2π]. An input of exactly 2π is kept unchanged, and the loops handle
    // values several turns out of range.
    double twoPI = 2*Math.PI;
    while(value >  twoPI) value-= twoPI;
    while(value <  0    ) value+= twoPI;
    return value;
  }
  
  private final BAbsTime convertTime(int year, int month, int day, double hour)
  {
    // Splits fractional hours into hour and minute. 6.75 gives 6:45, and 24.0 gives hour 0.
    int intHour = Math.abs((int)hour%24); //Must stay within 0 through 23
    int minute  = Math.abs((int)((hour-intHour)*60)%60);
    
    // Comparing midnight with 02:00 local detects a day on which daylight saving starts or ends.
    BAbsTime tempTime = BAbsTime.make(year, BMonth.make(month-1), day, 0, 0); //just used to see if timezone switches between midnight and 2am
    BAbsTime tempTime2= BAbsTime.make(year, BMonth.make(month-1), day, 2, 0);
    boolean shiftedDST  = tempTime.inDaylightTime() ^ tempTime2.inDaylightTime(); //could use either time
    // The offset is truncated to whole hours, so a half-hour zone loses its 30 minutes in the day
    // shift test.
    int timeZoneOffset = tempTime.getTimeZoneOffset()/1000/60/60;

    int actualDay = day;    //May shift the day if past the 24 or earlier than 0 threshold hours.
    // After the 02:00 switch, the offset in force at 02:00 applies instead.
    if(shiftedDST && intHour + timeZoneOffset >= 2) //switched at 2am so adjust the time by a time zone
    {
      timeZoneOffset = tempTime2.getTimeZoneOffset()/1000/60/60;
    }
    // A UTC hour plus a negative offset below 0 means that, for this local date, the UTC instant
    // falls on the next calendar day. At or above 24, it falls on the previous day.
    if(intHour + timeZoneOffset < 0)
    {
      actualDay+=1;  //the UTC time falls on the next day
    }
    else if(intHour+timeZoneOffset>=24)
    {
      actualDay-=1;
    }

    //properly adjust for UTC vs Local time and set the property's
    return BAbsTime.make(BAbsTime.make(year, BMonth.make(month-1), day, intHour, minute, 0, 0, BTimeZone.UTC).add(BRelTime.makeDays(actualDay-day)), BTimeZone.getLocal());
  }

  public void doRecalculate()
  {
    doRecalculate(BAbsTime.now());
  }

  public void doRecalculate(BAbsTime when)
  {
    if(!getEnabled()) return;

    ////////////////////////////////////////////////////////////////////////////////////////////
    //  Prepare Date information
    //////////////////////////////////////////////////////////////////////////////////////////

    //Useful date constants 
    double daysSinceJ2000; //this is the number of days since the epoch 2000 January 1.0
    double hUtDec;
    int year, month, day;
    long yearUt, monthUt, dayUt;

    // The local calendar date is what the output times are attached to.
    BAbsTime localTime = BAbsTime.make(when, BTimeZone.getLocal());  //for calculating daylight savings
    year  = localTime.getYear();  
    month = localTime.getMonth().getOrdinal()+1;
    day   = localTime.getDay();
    
    // All astronomy uses the UT date and hour.
    BAbsTime whenUt = (when.toUtcTime()); //the julian calendar calculated in universal time
    yearUt  = whenUt.getYear();  //convert to populate the julian date format
    monthUt = whenUt.getMonth().getOrdinal() + 1L;
    dayUt   = whenUt.getDay();
    hUtDec  = whenUt.getHour() + whenUt.getMinute()/60.0 + whenUt.getSecond()/3600.0;
        
    // Same day formula as the moon calculation, minus the UT fraction and then floored. 2000-01-01
    // 12:00 UT gives floor(1 - 0.5) = 0.
    daysSinceJ2000 = Math.floor(
                            -7L*(yearUt+(monthUt+9)/12)/4 
                            + 275*monthUt/9 + dayUt + 367L*yearUt
                            -
                            (730530.0 + hUtDec/24)     
                      ); 

    
    if(BWeatherService.log.isTraceOn()) BWeatherService.log.trace("Calculating sun position at " + dayUt + '/' + monthUt + '/' + yearUt);
    
    //////////////////////////////////////////////////////////////////////////////////////////
    //  Convert Earth Surface points (latitude, longitude) into RAD for heliocentric coords
    //////////////////////////////////////////////////////////////////////////////////////////    
    
    double lat  = getLatitude()  * toRadians;
    double lon  = getLongitude() * toRadians;

    
    //////////////////////////////////////////////////////////////////////////////////////////
    //  Sun Orbit around Earth -> heliocentric coords
    //////////////////////////////////////////////////////////////////////////////////////////    
    
    //all orbital elements are date dependent
    double M                = normalizeRadians((356.0470 + 0.9856002585 * daysSinceJ2000) * toRadians); //Mean anomaly
    double w                = normalizeRadians((282.9404 + 0.0000470935 * daysSinceJ2000) * toRadians); //Perihelion argument
    double eccentricity            = 0.016709 - 0.000000001151 * daysSinceJ2000;                           //Eccentricity.  

    //Approximate eccentric anomaly:
    double E = M + eccentricity * Math.sin(M) * (1.0 + eccentricity*Math.cos(M));                                
    E = normalizeRadians(E);
    
    double coordX                 = Math.cos(E)-eccentricity;     //x-coord in orbital plane
    double coordY                 = Math.sin(E)*Math.sqrt(1.0 - eccentricity*eccentricity);     //y-coord in orbital plane    
    double v                      = Math.atan2( coordY, coordX );       //True anomaly (angle to perihelion)
    // Distance in units of the orbit's semi-major axis, close to 1.
    double r                      = Math.sqrt( coordX*coordX + coordY*coordY );  //distance
    double sunLocalEclipticLongitude    = normalizeRadians(v + w); //estimated geocentric sun longitude
    
    
    //////////////////////////////////////////////////////////////////////////////////////////
    //  Ecliptic -> Equatorial coords
    //////////////////////////////////////////////////////////////////////////////////////////    


    double eclipticObliquity;    //The tilt of the Earth's axis (obliquity of the ecliptic), 
                                          // in radians. 
                        
    eclipticObliquity= 23.4393*toRadians - 0.0000003563*toRadians * daysSinceJ2000;    
       
    // 3-dimensional Cartisian coords
    double x    = r*Math.cos(sunLocalEclipticLongitude);
    double y    = r*Math.sin(sunLocalEclipticLongitude)*Math.cos(eclipticObliquity);
    double z    = r*Math.sin(sunLocalEclipticLongitude)*Math.sin(eclipticObliquity);  //the ecliptic z is zero, so z comes from the ecliptic y alone
   
    // atan2 returns values in (-π, π], so right ascension can be negative.
    double sunRightAscension     = Math.atan2( y,x );           //atan2 returns the angle, in radians,
                                                       // between the positive x axis and the point (x,y). 
    double sunDeclination       = Math.atan2( z, Math.sqrt(x*x+y*y) );


    //////////////////////////////////////////////////////////////////////////////////////////
    //  Compute local coords from Equatorial information
    //////////////////////////////////////////////////////////////////////////////////////////    

    //Compute the Local Sidereal time in hours.
    double localSiderealHour =  12.0  + normalizeRadians(w + M)/radiansPerHour + hUtDec + lon/radiansPerHour;
  
    // Hour angle is sidereal time minus right ascension, wrapped to [0, 2π].
    double sunLocalHourAngle = localSiderealHour*radiansPerHour - sunRightAscension;  
    sunLocalHourAngle    = normalizeRadians(sunLocalHourAngle);
    
    //convert polar coords to cartesian ones
    x = Math.cos(sunLocalHourAngle) * Math.cos(sunDeclination);
    y = Math.sin(sunLocalHourAngle) * Math.cos(sunDeclination);
    z = Math.sin(sunDeclination);
      
    //rotate along the y-axis to transform Equatorial coords into horizontal coords.
    double temp = x;
    x       = x * Math.sin(lat) - z*Math.cos(lat);
    z       = temp * Math.cos(lat) + z*Math.sin(lat);

    // Adding π turns the angle so it is measured from north, and normalizing keeps it in [0, 2π].
    double sunAzimuth     = normalizeRadians(Math.atan2( y, x ) + Math.PI); //normalize to 0-360 (angle from north)
    double sunElevation = Math.asin(z);
                    
    //TODO: Correct for atmospheric refraction.
    if(sunElevation > Math.PI) sunElevation = Math.PI - sunElevation;
    if(sunElevation < -Math.PI) sunElevation = -(sunElevation+Math.PI);


    //////////////////////////////////////////////////////////////////////////////////////////
    //  calculate rise and set
    //////////////////////////////////////////////////////////////////////////////////////////    

    //small correction to the traditional 90deg approximation of the horizon
    double refraction = 0.004625;
    // The small horizon correction changes sign with the hemisphere.
    if (lat < 0) refraction = -refraction; //work on the southern hemisphere
    // If |tan(δ) · tan(lat)| exceeds 1, as in polar day or night, asin returns NaN, and NaN flows
    // into every rise, set and day-length value.
    double sunset = Math.asin (Math.tan(sunDeclination+refraction) * Math.tan(lat));
    // The sunset hour angle, measured from π/2. At the equator it is exactly π/2, which is 6
    // hours.
    sunset = Math.PI/2 + sunset;

    //local apparent solar time     
    double ha = normalizeRadians(w + M) - sunRightAscension;
    // 3.819718634 is 24 / 2π, the number of hours per radian.
    double solarTimeReduction = 24 - (ha *  3.819718634) ; //24/TwoPI
    
    // Rise is noon minus the half-day span, shifted by longitude (east positive) and solar time.
    double sunrise = (12 - 12*sunset/Math.PI - lon/radiansPerHour + solarTimeReduction);  //sunrise in UTC hours
    // ha is reused here to hold solar noon: sunrise plus half the day length.
    ha = sunrise + 12*sunset/Math.PI; //solar noon in UTC hours

    // Dividing by 7.5° in radians gives hours. A sunset angle of π/2 gives 12 hours.
    double dayLength      = sunset / (radiansPerHour/2);                       //the length of the day in hours                             
    // Sunset is noon plus the half-day span, shifted by longitude and solar time.
    sunset      = 12 + 12*sunset/Math.PI - lon/radiansPerHour + solarTimeReduction;
    
    
    //////////////////////////////////////////////////////////////////////////////////////////
    //  adjust to the current time zone
    //////////////////////////////////////////////////////////////////////////////////////////    
    double solarNoon = ha;
    // May exceed 24 before the wrap below.
    double solarMidnight = solarNoon + 12.0; //this is in 24hour time so it may be 12 hours ahead of the current time
  

    // A single add or subtract of 24 assumes the value lies within one day of [0, 24]. Exactly 24
    // is left unchanged and becomes hour 0 in convertTime.
    if(sunset > 24)
    {
      sunset-=24;
    }
    
    if(sunset < 0) 
    {
      sunset+=24;
    }

    if(sunrise > 24)
    {
      sunrise-=24;
    }
    
    if(sunrise < 0) 
    {
      sunrise+=24;
    }

    //adjust time for separate day calcs
    if(solarNoon > 24)
    {
       solarNoon-=24;
    }
   
    if(solarNoon < 0) 
    {
      solarNoon+=24;
    }

    //adjust time for separate day calcs
    if(solarMidnight > 24)
    {
      solarMidnight-=24;
    }
   
    if(solarMidnight < 0) 
    {
      solarMidnight+=24;
    }

    // The elevation at upper transit is 90° + declination - latitude. Latitude 37.55° with
    // declination 0 gives 52.45°.
    double sunMaxElevation = Math.PI/2 + sunDeclination - lat;  //this occurs at apparent noon, but which day?
    double sunMinElevation = sunMaxElevation + 2*lat - Math.PI;
    
    // Values above the zenith fold back, for example 100° becomes 80°.
    if(sunMaxElevation > Math.PI/2) sunMaxElevation = Math.PI-sunMaxElevation;
    if(sunMinElevation <-Math.PI/2) sunMinElevation=-(sunMinElevation+Math.PI);
 
    //////////////////////////////////////////////////////////////////////////////////////////
    //  Update the component with the results
    //////////////////////////////////////////////////////////////////////////////////////////
    setCurrentDeclination(      sunDeclination*toDegrees);  
    setDayLength(dayLength);
    // Every event time is attached to the local calendar date of when, even if the event falls on
    // an adjacent day.
    setSunrise(convertTime(year, month, day, sunrise));   
    setSunset(convertTime(year, month, day,  sunset));      
    setMaxElevation(sunMaxElevation * toDegrees);
    setMinElevation(sunMinElevation * toDegrees);
    setNoon(convertTime(year, month, day, solarNoon));
    setMidnight(convertTime(year, month, day, solarMidnight));
    
    setCurrentAzimuth(sunAzimuth            * toDegrees);
    setCurrentElevation(sunElevation    * toDegrees);
    setCurrentRightAscension(       sunRightAscension  * toDegrees);
  }


  private static final double toDegrees  = 180.0/Math.PI;
  private static final double toRadians  = Math.PI / 180.0;
  /**
   * 15° in radians: the sky turns this much per hour.
   */
  private static final double radiansPerHour = 15 * toRadians;

  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////

  private Clock.Ticket updateTicket;


}
