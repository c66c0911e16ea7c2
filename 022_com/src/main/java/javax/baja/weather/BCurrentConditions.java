package javax.baja.weather;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIComparable;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.weather.advisory.BAdvisoryContainer;

/**
 * Holds the latest observed weather for one site as one status value per reading, plus sun times
 * and advisories. Sorting orders instances by temperature.
 */
public class BCurrentConditions extends BComponent implements BIComparable
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  public static final Property status          = newProperty(75, BStatus.ok, null);
  public static final Property lastUpdate      = newProperty(3, BAbsTime.NULL, null);
  public static final Property observed        = newProperty(3, BAbsTime.NULL, null);
  public static final Property sunrise         = newProperty(3, BTime.DEFAULT, null);
  public static final Property sunset          = newProperty(3, BTime.DEFAULT, null);
  /**
   * Every reading defaults to a null status, so toString and consumers can tell "not yet reported"
   * apart from a real 0.0 reading or false.
   */
  public static final Property sunDown         = newProperty(3, new BStatusBoolean(false, BStatus.nullStatus), null);
  /**
   * Temperatures are stored in Fahrenheit with one decimal of display precision. The same facets
   * are repeated on windChill, dewPoint and heatIndex.
   */
  public static final Property temp            = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("fahrenheit"), BFacets.PRECISION, BInteger.make(1)));
  public static final Property weatherSummary  = newProperty(3, new BStatusString("", BStatus.nullStatus), null);
  /**
   * Unlike the other readings, state is built without an explicit status argument.
   */
  public static final Property state           = newProperty(3, new BStatusEnum(BWeatherState.clear), null);
  public static final Property humidity        = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("percent relative humidity"), BFacets.PRECISION, BInteger.make(1)));
  public static final Property windDirection   = newProperty(3, new BStatusEnum(BWindDirection.north, BStatus.nullStatus), null);
  public static final Property windSpeed       = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("miles per hour")));
  public static final Property windGust        = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("miles per hour")));
  public static final Property windChill       = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("fahrenheit"), BFacets.PRECISION, BInteger.make(1)));
  public static final Property pressure        = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("inches of mercury")));
  public static final Property dewPoint        = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("fahrenheit"), BFacets.PRECISION, BInteger.make(1)));
  public static final Property heatIndex       = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("fahrenheit"), BFacets.PRECISION, BInteger.make(1)));
  public static final Property visibility      = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("mile")));
  public static final Property ozone           = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("parts per million"), BFacets.PRECISION, BInteger.make(3)));
  public static final Property particulateMatter = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("micrograms per cubic meter"), BFacets.PRECISION, BDouble.make(1.0D)));
  /**
   * Advisories live in their own child container rather than as a status value, so status changes
   * on this component are not copied into it.
   */
  public static final Property advisories      = newProperty(0, new BAdvisoryContainer(), null);

////////////////////////////////////////////////////////////////
// status
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>status</code> property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  
  /**
   * Set the <code>status</code> property.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

////////////////////////////////////////////////////////////////
// lastUpdate
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>lastUpdate</code> property.
   * @see #lastUpdate
   */
  public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }
  
  /**
   * Set the <code>lastUpdate</code> property.
   * @see #lastUpdate
   */
  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

////////////////////////////////////////////////////////////////
// observed
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>observed</code> property.
   * @see #observed
   */
  public BAbsTime getObserved() { return (BAbsTime)get(observed); }
  
  /**
   * Set the <code>observed</code> property.
   * @see #observed
   */
  public void setObserved(BAbsTime v) { set(observed, v, null); }

////////////////////////////////////////////////////////////////
// sunrise
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>sunrise</code> property.
   * @see #sunrise
   */
  public BTime getSunrise() { return (BTime)get(sunrise); }
  
  /**
   * Set the <code>sunrise</code> property.
   * @see #sunrise
   */
  public void setSunrise(BTime v) { set(sunrise, v, null); }

////////////////////////////////////////////////////////////////
// sunset
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>sunset</code> property.
   * @see #sunset
   */
  public BTime getSunset() { return (BTime)get(sunset); }
  
  /**
   * Set the <code>sunset</code> property.
   * @see #sunset
   */
  public void setSunset(BTime v) { set(sunset, v, null); }

////////////////////////////////////////////////////////////////
// sunDown
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>sunDown</code> property.
   * @see #sunDown
   */
  public BStatusBoolean getSunDown() { return (BStatusBoolean)get(sunDown); }
  
  /**
   * Set the <code>sunDown</code> property.
   * @see #sunDown
   */
  public void setSunDown(BStatusBoolean v) { set(sunDown, v, null); }

////////////////////////////////////////////////////////////////
// temp
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>temp</code> property.
   * @see #temp
   */
  public BStatusNumeric getTemp() { return (BStatusNumeric)get(temp); }
  
  /**
   * Set the <code>temp</code> property.
   * @see #temp
   */
  public void setTemp(BStatusNumeric v) { set(temp, v, null); }

////////////////////////////////////////////////////////////////
// weatherSummary
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>weatherSummary</code> property.
   * @see #weatherSummary
   */
  public BStatusString getWeatherSummary() { return (BStatusString)get(weatherSummary); }
  
  /**
   * Set the <code>weatherSummary</code> property.
   * @see #weatherSummary
   */
  public void setWeatherSummary(BStatusString v) { set(weatherSummary, v, null); }

////////////////////////////////////////////////////////////////
// state
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>state</code> property.
   * @see #state
   */
  public BStatusEnum getState() { return (BStatusEnum)get(state); }
  
  /**
   * Set the <code>state</code> property.
   * @see #state
   */
  public void setState(BStatusEnum v) { set(state, v, null); }

////////////////////////////////////////////////////////////////
// humidity
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>humidity</code> property.
   * @see #humidity
   */
  public BStatusNumeric getHumidity() { return (BStatusNumeric)get(humidity); }
  
  /**
   * Set the <code>humidity</code> property.
   * @see #humidity
   */
  public void setHumidity(BStatusNumeric v) { set(humidity, v, null); }

////////////////////////////////////////////////////////////////
// windDirection
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>windDirection</code> property.
   * @see #windDirection
   */
  public BStatusEnum getWindDirection() { return (BStatusEnum)get(windDirection); }
  
  /**
   * Set the <code>windDirection</code> property.
   * @see #windDirection
   */
  public void setWindDirection(BStatusEnum v) { set(windDirection, v, null); }

////////////////////////////////////////////////////////////////
// windSpeed
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>windSpeed</code> property.
   * @see #windSpeed
   */
  public BStatusNumeric getWindSpeed() { return (BStatusNumeric)get(windSpeed); }
  
  /**
   * Set the <code>windSpeed</code> property.
   * @see #windSpeed
   */
  public void setWindSpeed(BStatusNumeric v) { set(windSpeed, v, null); }

////////////////////////////////////////////////////////////////
// windGust
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>windGust</code> property.
   * @see #windGust
   */
  public BStatusNumeric getWindGust() { return (BStatusNumeric)get(windGust); }
  
  /**
   * Set the <code>windGust</code> property.
   * @see #windGust
   */
  public void setWindGust(BStatusNumeric v) { set(windGust, v, null); }

////////////////////////////////////////////////////////////////
// windChill
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>windChill</code> property.
   * @see #windChill
   */
  public BStatusNumeric getWindChill() { return (BStatusNumeric)get(windChill); }
  
  /**
   * Set the <code>windChill</code> property.
   * @see #windChill
   */
  public void setWindChill(BStatusNumeric v) { set(windChill, v, null); }

////////////////////////////////////////////////////////////////
// pressure
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>pressure</code> property.
   * @see #pressure
   */
  public BStatusNumeric getPressure() { return (BStatusNumeric)get(pressure); }
  
  /**
   * Set the <code>pressure</code> property.
   * @see #pressure
   */
  public void setPressure(BStatusNumeric v) { set(pressure, v, null); }

////////////////////////////////////////////////////////////////
// dewPoint
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>dewPoint</code> property.
   * @see #dewPoint
   */
  public BStatusNumeric getDewPoint() { return (BStatusNumeric)get(dewPoint); }
  
  /**
   * Set the <code>dewPoint</code> property.
   * @see #dewPoint
   */
  public void setDewPoint(BStatusNumeric v) { set(dewPoint, v, null); }

////////////////////////////////////////////////////////////////
// heatIndex
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>heatIndex</code> property.
   * @see #heatIndex
   */
  public BStatusNumeric getHeatIndex() { return (BStatusNumeric)get(heatIndex); }
  
  /**
   * Set the <code>heatIndex</code> property.
   * @see #heatIndex
   */
  public void setHeatIndex(BStatusNumeric v) { set(heatIndex, v, null); }

////////////////////////////////////////////////////////////////
// visibility
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>visibility</code> property.
   * @see #visibility
   */
  public BStatusNumeric getVisibility() { return (BStatusNumeric)get(visibility); }
  
  /**
   * Set the <code>visibility</code> property.
   * @see #visibility
   */
  public void setVisibility(BStatusNumeric v) { set(visibility, v, null); }

////////////////////////////////////////////////////////////////
// ozone
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>ozone</code> property.
   * @see #ozone
   */
  public BStatusNumeric getOzone() { return (BStatusNumeric)get(ozone); }
  
  /**
   * Set the <code>ozone</code> property.
   * @see #ozone
   */
  public void setOzone(BStatusNumeric v) { set(ozone, v, null); }

////////////////////////////////////////////////////////////////
// particulateMatter
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>particulateMatter</code> property.
   * @see #particulateMatter
   */
  public BStatusNumeric getParticulateMatter() { return (BStatusNumeric)get(particulateMatter); }
  
  /**
   * Set the <code>particulateMatter</code> property.
   * @see #particulateMatter
   */
  public void setParticulateMatter(BStatusNumeric v) { set(particulateMatter, v, null); }

////////////////////////////////////////////////////////////////
// advisories
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>advisories</code> property.
   * @see #advisories
   */
  public BAdvisoryContainer getAdvisories() { return (BAdvisoryContainer)get(advisories); }
  
  /**
   * Set the <code>advisories</code> property.
   * @see #advisories
   */
  public void setAdvisories(BAdvisoryContainer v) { set(advisories, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCurrentConditions.class);

////////////////////////////////////////////////////////////////
// Class members
////////////////////////////////////////////////////////////////
  
  public final void setSun(double latitude, double longitude)
  {
    // This uses the current moment only. Sunrise and sunset are stored below as time of day with
    // no date, so they hold today's values until setSun is called again.
    BSunPosition sp = BSunPosition.make(longitude, latitude);

    setSunrise(BTime.make(sp.getSunrise()));
    setSunset(BTime.make(sp.getSunset()));
    
    // The sun counts as down only when its elevation is strictly below the horizon, so an
    // elevation of exactly 0.0 reports sun up.
    boolean wasDown = false;
    if (sp.getCurrentElevation() < 0.0D)
      wasDown = true;

    // The computed flag is always stamped ok, replacing the null status sunDown starts with.
    setSunDown(new BStatusBoolean(wasDown, BStatus.ok));

  }

////////////////////////////////////////////////////////////////
// Changed
////////////////////////////////////////////////////////////////
  
  public void changed(Property changed, Context cx)
  {
    // children keep their own 0x48 status bits and take the 0x16 bits from this status
    if (changed.equals(status))
      for (BStatusValue v : (BStatusValue[])getChildren(BStatusValue.class))
        v.setStatus(BStatus.make((v.getStatus().getBits() & 72) | (getStatus().getBits() & 22)));
    // Children are restamped before super.changed runs, so anything reacting to the status change
    // already sees the new child bits. Only BStatusValue children are touched. For example, with
    // child bits 0x09 and parent bits 0x06, the result is (0x09 & 0x48) | (0x06 & 0x16) = 0x08 |
    // 0x06 = 0x0E.
    super.changed(changed, cx);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////
   
  public String toString(Context cx)
  {
    // Values are formatted with the slot's own facets, so units and precision follow the property
    // definitions above. The formatted text is replaced if the status turns out to be null.
    String temp = getTemp().getValueValue().toString(getSlotFacets(BCurrentConditions.temp));
    String state = getState().getValueValue().toString(getSlotFacets(BCurrentConditions.state));

    // A null status shows "-" instead of the 0.0 default, which would otherwise look like a real
    // reading.
    if (getTemp().getStatus().isNull())
      temp = "-";
    
    if (getState().getStatus().isNull())
      state = "-";
    
    // The result has the form "temp, state status", for example "- , -" followed by the component
    // status before any data arrives.
    StringBuffer sb = new StringBuffer();

    sb.append(temp);
    sb.append(", ").append(state);
    sb.append(" ").append(getStatus().toString(cx));

    return sb.toString();
  }

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  
  private static final BIcon icon = BIcon.make("module://weather/icons/weather.png");

  /**
   * Objects of any other type compare as equal (0) rather than throwing.
   */
  public int compareTo(Object that) 
  {
    if (!(that instanceof BCurrentConditions))
      return 0;

    // Temperatures compare ascending by raw value, ignoring status. An instance with a null temp
    // sorts as 0.0, and Double.compare places NaN after every number.
    BCurrentConditions aThat = (BCurrentConditions)that;

    // ordered by current temperature
    return Double.compare(this.getTemp().getValue(), aThat.getTemp().getValue());

  }
}
