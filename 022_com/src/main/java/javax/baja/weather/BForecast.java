/*
 * Holds one forecast period as a component whose slots carry the date, sun times, high and low
 * temperatures, precipitation chance, summary text, weather state and several air and wind
 * readings, each reading wrapped with its own status and shown through unit and precision facets.
 * A caller fills the slots through the setters and may call setSun to derive sunrise and sunset
 * from coordinates and the forecast time. Writing the status slot pushes that status down onto the
 * status-valued children through changed. toString renders a short high/low, state, chance line,
 * and compareTo sorts forecasts by high temperature, highest first.
 */
package javax.baja.weather;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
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

/**
 * Comparable to other BForecast instances by high temperature; compareTo treats any other object
 * as equal.
 */
public class BForecast
  extends BComponent
  implements BIComparable
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  public static final Property status          = newProperty(11, BStatus.ok,  null);
  /**
   * Starts as BAbsTime.NULL, so the forecast reports no update time until setLastUpdate writes
   * one.
   */
  public static final Property lastUpdate      = newProperty(3, BAbsTime.NULL, null);
  /**
   * The default BAbsTime.now() is evaluated once, when the class is initialized, so every new
   * forecast starts with that same instant until setDate runs; the facets limit display to the
   * date part.
   */
  public static final Property date            = newProperty(3, BAbsTime.now(), BFacets.make(BFacets.SHOW_DATE, BBoolean.TRUE, BFacets.SHOW_TIME, BBoolean.FALSE));
  public static final Property sunrise         = newProperty(3, BTime.DEFAULT, null);
  public static final Property sunset          = newProperty(3, BTime.DEFAULT, null);
  /**
   * High and low share fahrenheit units with one decimal of precision; both start at 0.0 with a
   * null status, which toString prints as "-" until a real value and status are written.
   */
  public static final Property high            = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("fahrenheit"), BFacets.PRECISION, BInteger.make(1)));
  public static final Property low             = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("fahrenheit"), BFacets.PRECISION, BInteger.make(1)));
  /**
   * Precision 0 shows the chance as a whole percent, so a stored 40.0 is displayed with no
   * decimals.
   */
  public static final Property precipChance    = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("percent"), BFacets.PRECISION, BInteger.make(0)));
  public static final Property weatherSummary  = newProperty(3, new BStatusString("", BStatus.nullStatus), null);
  public static final Property state           = newProperty(3, new BStatusEnum(BWeatherState.clear), null);
  public static final Property ozone           = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("parts per million"), BFacets.PRECISION, BInteger.make(3)));
  public static final Property particulateMatter = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("micrograms per cubic meter"), BFacets.PRECISION, BDouble.make(1.0D)));
  public static final Property humidity        = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("percent relative humidity"), BFacets.PRECISION, BInteger.make(1)));
  public static final Property windSpeed       = newProperty(3, new BStatusNumeric(0.0D, BStatus.nullStatus), BFacets.make(BFacets.UNITS, BUnit.getUnit("miles per hour")));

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
// date
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>date</code> property.
   * @see #date
   */
  public BAbsTime getDate() { return (BAbsTime)get(date); }
  
  /**
   * Set the <code>date</code> property.
   * @see #date
   */
  public void setDate(BAbsTime v) { set(date, v, null); }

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
// high
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>high</code> property.
   * @see #high
   */
  public BStatusNumeric getHigh() { return (BStatusNumeric)get(high); }
  
  /**
   * Set the <code>high</code> property.
   * @see #high
   */
  public void setHigh(BStatusNumeric v) { set(high, v, null); }

////////////////////////////////////////////////////////////////
// low
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>low</code> property.
   * @see #low
   */
  public BStatusNumeric getLow() { return (BStatusNumeric)get(low); }
  
  /**
   * Set the <code>low</code> property.
   * @see #low
   */
  public void setLow(BStatusNumeric v) { set(low, v, null); }

////////////////////////////////////////////////////////////////
// precipChance
////////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>precipChance</code> property.
   * @see #precipChance
   */
  public BStatusNumeric getPrecipChance() { return (BStatusNumeric)get(precipChance); }
  
  /**
   * Set the <code>precipChance</code> property.
   * @see #precipChance
   */
  public void setPrecipChance(BStatusNumeric v) { set(precipChance, v, null); }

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
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Registers the class with the type system once; getType returns this shared instance for every
   * forecast.
   */
  public static final Type TYPE = Sys.loadType(BForecast.class);

////////////////////////////////////////////////////////////////
// Class members
////////////////////////////////////////////////////////////////
  
  public final void setSun(BAbsTime t, double latitude, double longitude)
  {
    // Builds a sun position from the coordinates and the given time t, so each forecast day gets
    // sunrise and sunset for its own date rather than for the current moment.
    BSunPosition sp = BSunPosition.make(latitude, longitude, t);

    // Only sunrise and sunset are stored here; unlike setSun in BCurrentConditions, no sunDown
    // value is derived.
    setSunrise(BTime.make(sp.getSunrise()));
    setSunset(BTime.make(sp.getSunset()));

  }

////////////////////////////////////////////////////////////////
// Changed
////////////////////////////////////////////////////////////////
  
  public void changed(Property changed, Context cx)
  {
    // When the status slot itself changes, each BStatusValue child receives that whole status,
    // replacing what it held, including the null status the readings start with, whereas
    // BCurrentConditions merges selected bits. For example, setting status to ok gives high an ok
    // status, so toString then prints its stored 0.0 rather than "-". Slots such as date and
    // sunrise are not status values and are left alone.
    if (changed.equals(status))
      for (BStatusValue v : (BStatusValue[])getChildren(BStatusValue.class))
        v.setStatus(getStatus());

    // The base handling runs for every changed slot, status or not, after the children have been
    // updated.
    super.changed(changed, cx);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////
   
  public String toString(Context cx)
  {
    // Each numeric value is formatted with its slot facets, so the units and precision from the
    // property definitions shape the text.
    String high = getHigh().getValueValue().toString(getSlotFacets(BForecast.high));
    String low = getLow().getValueValue().toString(getSlotFacets(BForecast.low));
    String precipChance = getPrecipChance().getValueValue().toString(getSlotFacets(BForecast.precipChance));
    // The state is formatted without facets, using the enum's plain string form.
    String state = getState().getValueValue().toString();
    
    // A null status replaces the formatted text with "-", so a slot still holding the default 0.0
    // is not shown as a reading; the same rule applies to low, chance and state below.
    if (getHigh().getStatus().isNull())
      high = "-";

    if (getLow().getStatus().isNull())
      low = "-";

    if (getPrecipChance().getStatus().isNull())
      precipChance = "-";
    
    if (getState().getStatus().isNull())
      state = "-";
    
    StringBuffer sb = new StringBuffer();
  
    // The layout is high/low, state, chance, then a space and the component status; with high, low
    // and chance all null the text reads "-/-, " then the state, ", -" and the status text.
    sb.append(high).append("/").append(low);
    sb.append(", ").append(state);
    sb.append(", ").append(precipChance);
    sb.append(" ").append(getStatus().toString(cx));
  
    return sb.toString();
  }

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  
  /**
   * One static icon is shared and returned by getIcon for every forecast.
   */
  private static final BIcon icon = BIcon.make("module://weather/icons/weather.png");

////////////////////////////////////////////////////////////////
// Comparable
////////////////////////////////////////////////////////////////
  
  public int compareTo(Object that)
  {  
    // Any object that is not a BForecast compares as equal, returning 0, instead of raising a
    // ClassCastException.
    if (!(that instanceof BForecast))
      return 0;
  
    // The arguments below are reversed so a higher high sorts first: with this high at 80 and that
    // high at 70, Double.compare(70, 80) returns -1 and this forecast comes earlier. Status is not
    // checked, so a null high compares by its stored value, 0.0 by default.
    BForecast aThat = (BForecast)that;
  
    // ordered by forecast high, highest first
    return Double.compare(aThat.getHigh().getValue(), this.getHigh().getValue());
  }

}
