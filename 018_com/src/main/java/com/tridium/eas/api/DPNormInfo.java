package com.tridium.eas.api;

import com.tridium.eas.xml.XmlMessage;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

/**
 * What the server needs to normalize one data point of an aggregated summary: the point (name,
 * time zone, unit, sampling interval), the factor its values are divided by (its floor area in
 * the unit asked for, or 1), and the temperature point its values are weather normalized by (null
 * when there is none).
 */
public class DPNormInfo
{
  public DPNormInfo(String name, BTimeZone timeZone, double floorArea, BUnit unit, TimeInterval interval,
                    String temperatureName, BUnit temperatureUnit, TimeInterval temperatureInterval)
  {
    this.name = name;
    this.tz = timeZone;
    this.floorArea = floorArea;
    this.unit = unit;
    this.interval = interval;
    this.temperatureName = temperatureName;
    this.temperatureUnit = temperatureUnit;
    this.temperatureInterval = temperatureInterval;
  }

  /** The message the client sends for the point. */
  public XmlMessage toXmlMessage()
  {
    XmlMessage m = new XmlMessage("dpNormInfo");
    m.add("name", name);
    // tz, unit and interval must be non-null here, as they are read without a check.
    m.add("tz", tz.getId());
    // The divisor of the values; 1 when no floor area applies.
    m.add("floorArea", floorArea);
    m.add("unit", unit.getUnitName());
    m.add("intl", interval.getNUnits());
    m.add("intl_unit", interval.getUnit());
    // The temperature fields are written only with a name, and then its unit and interval must be
    // non-null.
    if (temperatureName != null)
    {
      m.add("tempName", temperatureName);
      m.add("tempUnit", temperatureUnit.getUnitName());
      m.add("tempIntl", temperatureInterval.getNUnits());
      m.add("tempIntlUnit", temperatureInterval.getUnit());
    }
    return m;
  }

  /** The point of a message made by toXmlMessage. */
  public static DPNormInfo fromXmlMessage(XmlMessage m) throws java.io.IOException
  {
    // With no tempName, all three temperature fields stay null, as toXmlMessage leaves them out.
    String tempName = m.getString("tempName", null);
    // The keys must match those written by toXmlMessage.
    return new DPNormInfo(m.getString("name"), BTimeZone.getTimeZone(m.getString("tz")),
      m.getDouble("floorArea"), BUnit.getUnit(m.getString("unit")),
      new TimeInterval(m.getLong("intl"), m.getInt("intl_unit")),
      tempName,
      tempName == null ? null : BUnit.getUnit(m.getString("tempUnit")),
      tempName == null ? null : new TimeInterval(m.getLong("tempIntl"), m.getInt("tempIntlUnit")));
  }

  public String getName() { return name; }
  public double getFloorArea() { return floorArea; }
  public BUnit getUnit() { return unit; }
  public TimeInterval getInterval() { return interval; }
  /** The temperature point's name, or null. */
  public String getTemperatureName() { return temperatureName; }
  public BUnit getTemperatureUnit() { return temperatureUnit; }

  /** The point's time zone (the client's summary is made in the first point's). */
  public BTimeZone tz;

  private String name;
  private double floorArea;
  private BUnit unit;
  private TimeInterval interval;
  private String temperatureName;
  private BUnit temperatureUnit;
  private TimeInterval temperatureInterval;
}
