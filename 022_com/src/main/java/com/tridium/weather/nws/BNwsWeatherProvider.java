package com.tridium.weather.nws;

import com.tridium.weather.nws.advisory.BNwsAdvisoryAlarmExt;

import javax.baja.data.BIDataValue;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.weather.BForecast;
import javax.baja.weather.BWeatherProvider;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.BWeatherService;

/**
 * BNwsWeatherProvider implements the weather conditions provider object.
 *
 */
public class BNwsWeatherProvider extends BWeatherProvider {

  /*
   The weather station identification string
   */
  public static final Property stationId = newProperty(0, "KRIC", null);

  /*
   The forecast outlook passed to the forecast reader.
   */
  public static final Property outlook = newProperty(0, 7, null);

  /*
   The name of the location.  This cannot be edited directly and is
   cleared when the station id changes.
   */
  public static final Property location = newProperty(Flags.READONLY, "", null);

  /*
   The actual longitude.
   */
  public static final Property longitude = newProperty(Flags.READONLY, 0.0,
      BFacets.make(new String[]{"units", "precision", "max", "min"},
          new BIDataValue[]{BUnit.getUnit("degrees angular"), BInteger.make(5), BDouble.make(180.0),
              BDouble.make(-180.0)}));

  /*
   The actual latitude.
   */
  public static final Property latitude = newProperty(Flags.READONLY, 0.0,
      BFacets.make(new String[]{"units", "precision", "max", "min"},
          new BIDataValue[]{BUnit.getUnit("degrees angular"), BInteger.make(5), BDouble.make(180.0),
              BDouble.make(-180.0)}));

  /*
   AirQuality Current and Forecast feeds enabled.
   */
  public static final Property airQualityEnabled = newProperty(0, true, null);

  /*
   The host to the xml feed supplying the forecast.
   */
  public static final Property forecastServer = newProperty(Flags.HIDDEN, "graphical.weather.gov", null);

  /*
   The path/query to the xml feed supplying the forecast.
   */
  public static final Property forecastPath = newProperty(Flags.HIDDEN,
      "/xml/sample_products/browser_interface/ndfdBrowserClientByDay.php", null);

  /*
   The host to the xml feed supplying conditions.
   */
  public static final Property conditionsServer = newProperty(Flags.HIDDEN, "www.weather.gov", null);

  /*
   The path/query to the xml feed supplying conditions.
   */
  public static final Property conditionsPath = newProperty(Flags.HIDDEN, "/xml/current_obs/", null);

  /*
   The host to the xml feed supplying advisories
   */
  public static final Property advisoriesServer = newProperty(Flags.HIDDEN, "alerts.weather.gov", null);

  /*
   The path/query to the xml feed supplying advisories
   */
  public static final Property advisoriesPath = newProperty(Flags.HIDDEN, "/cap/", null);

  /*
   The host for the air quality feeds.
   */
  public static final Property airQualityHost = newProperty(Flags.HIDDEN, "www.airnowapi.org", null);

  /*
   The path/query to the airnow for current air quality feed.
   */
  public static final Property airQualityCurrentPath = newProperty(Flags.HIDDEN,
      "/aq/observation/zipCode/current/?format=application/xml&zipCode=", null);

  /*
   The path/query to the airnow for forecasted air quality feed.
   */
  public static final Property airQualityForecastPath = newProperty(Flags.HIDDEN,
      "/aq/forecast/zipCode/?format=application/xml&zipCode=", null);

  /*
   The query field that precedes the air quality API key.
   */
  public static final Property airQualityApiKeyField = newProperty(Flags.HIDDEN, "&API_KEY=", null);

  /*
   The extension handling advisory/alarm handling.
   */
  public static final Property advisoriesAlarmExt = newProperty(0, new BNwsAdvisoryAlarmExt(), null);

  /**
   * The timeouts below are read once from system properties when the class loads, and a value that
   * is not a whole number makes class loading fail.
   */
  public static final Type TYPE = Sys.loadType(BNwsWeatherProvider.class);

  /*
   The amount of time to wait on a read from XML servers before failing.  15000 is the default timeout time.
  */
  public final static int READ_TIMEOUT = Integer.parseInt(System.getProperty("weather.nws.readTimeout", "15000"));

  /*
   The amount of time to wait on a connection to XML servers before failing.  15000 is the default timeout time.
  */
  public final static int CONNECT_TIMEOUT = Integer.parseInt(System.getProperty("weather.nws.connectTimeout", "15000"));

  //////////////////////////////////////////////////////////////////
// Property Accessors
//////////////////////////////////////////////////////////////////

  /**
   * Get the {@code stationId} property.
   * The weather station identification string
   * @see #stationId
   */
  public String getStationId() {
    return getString(stationId);
  }

  /**
   * Set the {@code stationId} property.
   * The weather station identification string
   * @see #stationId
   */
  public void setStationId(String v) {
    setString(stationId, v, null);
  }

  /**
   * Get the {@code outlook} property.
   * The forecast outlook passed to the forecast reader.
   * @see #outlook
   */
  public int getOutlook() {
    return getInt(outlook);
  }

  /**
   * Set the {@code outlook} property.
   * The forecast outlook passed to the forecast reader.
   * @see #outlook
   */
  public void setOutlook(int v) {
    setInt(outlook, v, null);
  }

  /**
   * Get the {@code location} property.
   * The name of the location.  This cannot be edited directly and is
   * cleared when the station id changes.
   * @see #location
   */
  public String getLocation() {
    return getString(location);
  }

  /**
   * Set the {@code location} property.
   * The name of the location.  This cannot be edited directly and is
   * cleared when the station id changes.
   * @see #location
   */
  public void setLocation(String v) {
    setString(location, v, null);
  }

  /**
   * Get the {@code longitude} property.
   * The actual longitude.
   * @see #longitude
   */
  public double getLongitude() {
    return getDouble(longitude);
  }

  /**
   * Set the {@code longitude} property.
   * The actual longitude.
   * @see #longitude
   */
  public void setLongitude(double v) {
    setDouble(longitude, v, null);
  }

  /**
   * Get the {@code latitude} property.
   * The actual latitude.
   * @see #latitude
   */
  public double getLatitude() {
    return getDouble(latitude);
  }

  /**
   * Set the {@code latitude} property.
   * The actual latitude.
   * @see #latitude
   */
  public void setLatitude(double v) {
    setDouble(latitude, v, null);
  }

  /**
   * Get the {@code airQualityEnabled} property.
   * AirQuality Current and Forecast feeds enabled.
   * @see #airQualityEnabled
   */
  public boolean getAirQualityEnabled() {
    return getBoolean(airQualityEnabled);
  }

  /**
   * Set the {@code airQualityEnabled} property.
   * AirQuality Current and Forecast feeds enabled.
   * @see #airQualityEnabled
   */
  public void setAirQualityEnabled(boolean v) {
    setBoolean(airQualityEnabled, v, null);
  }

  /**
   * Get the {@code forecastServer} property.
   * The host to the xml feed supplying the forecast.
   * @see #forecastServer
   */
  public String getForecastServer() {
    return getString(forecastServer);
  }

  /**
   * Set the {@code forecastServer} property.
   * The host to the xml feed supplying the forecast.
   * @see #forecastServer
   */
  public void setForecastServer(String v) {
    setString(forecastServer, v, null);
  }

  /**
   * Get the {@code forecastPath} property.
   * The path/query to the xml feed supplying the forecast.
   * @see #forecastPath
   */
  public String getForecastPath() {
    return getString(forecastPath);
  }

  /**
   * Set the {@code forecastPath} property.
   * The path/query to the xml feed supplying the forecast.
   * @see #forecastPath
   */
  public void setForecastPath(String v) {
    setString(forecastPath, v, null);
  }

  /**
   * Get the {@code conditionsServer} property.
   * The host to the xml feed supplying conditions.
   * @see #conditionsServer
   */
  public String getConditionsServer() {
    return getString(conditionsServer);
  }

  /**
   * Set the {@code conditionsServer} property.
   * The host to the xml feed supplying conditions.
   * @see #conditionsServer
   */
  public void setConditionsServer(String v) {
    setString(conditionsServer, v, null);
  }

  /**
   * Get the {@code conditionsPath} property.
   * The path/query to the xml feed supplying conditions.
   * @see #conditionsPath
   */
  public String getConditionsPath() {
    return getString(conditionsPath);
  }

  /**
   * Set the {@code conditionsPath} property.
   * The path/query to the xml feed supplying conditions.
   * @see #conditionsPath
   */
  public void setConditionsPath(String v) {
    setString(conditionsPath, v, null);
  }

  /**
   * Get the {@code advisoriesServer} property.
   * The host to the xml feed supplying advisories
   * @see #advisoriesServer
   */
  public String getAdvisoriesServer() {
    return getString(advisoriesServer);
  }

  /**
   * Set the {@code advisoriesServer} property.
   * The host to the xml feed supplying advisories
   * @see #advisoriesServer
   */
  public void setAdvisoriesServer(String v) {
    setString(advisoriesServer, v, null);
  }

  /**
   * Get the {@code advisoriesPath} property.
   * The path/query to the xml feed supplying advisories
   * @see #advisoriesPath
   */
  public String getAdvisoriesPath() {
    return getString(advisoriesPath);
  }

  /**
   * Set the {@code advisoriesPath} property.
   * The path/query to the xml feed supplying advisories
   * @see #advisoriesPath
   */
  public void setAdvisoriesPath(String v) {
    setString(advisoriesPath, v, null);
  }

  /**
   * Get the {@code airQualityHost} property.
   * The host for the air quality feeds.
   * @see #airQualityHost
   */
  public String getAirQualityHost() {
    return getString(airQualityHost);
  }

  /**
   * Set the {@code airQualityHost} property.
   * The host for the air quality feeds.
   * @see #airQualityHost
   */
  public void setAirQualityHost(String v) {
    setString(airQualityHost, v, null);
  }

  /**
   * Get the {@code airQualityCurrentPath} property.
   * The path/query to the airnow for current air quality feed.
   * @see #airQualityCurrentPath
   */
  public String getAirQualityCurrentPath() {
    return getString(airQualityCurrentPath);
  }

  /**
   * Set the {@code airQualityCurrentPath} property.
   * The path/query to the airnow for current air quality feed.
   * @see #airQualityCurrentPath
   */
  public void setAirQualityCurrentPath(String v) {
    setString(airQualityCurrentPath, v, null);
  }

  /**
   * Get the {@code airQualityForecastPath} property.
   * The path/query to the airnow for forecasted air quality feed.
   * @see #airQualityForecastPath
   */
  public String getAirQualityForecastPath() {
    return getString(airQualityForecastPath);
  }

  /**
   * Set the {@code airQualityForecastPath} property.
   * The path/query to the airnow for forecasted air quality feed.
   * @see #airQualityForecastPath
   */
  public void setAirQualityForecastPath(String v) {
    setString(airQualityForecastPath, v, null);
  }

  /**
   * Get the {@code airQualityApiKeyField} property.
   * The query field that precedes the air quality API key.
   * @see #airQualityApiKeyField
   */
  public String getAirQualityApiKeyField() {
    return getString(airQualityApiKeyField);
  }

  /**
   * Set the {@code airQualityApiKeyField} property.
   * The query field that precedes the air quality API key.
   * @see #airQualityApiKeyField
   */
  public void setAirQualityApiKeyField(String v) {
    setString(airQualityApiKeyField, v, null);
  }

  /**
   * Get the {@code advisoriesAlarmExt} property.
   * The extension handling advisory/alarm handling.
   * @see #advisoriesAlarmExt
   */
  public BNwsAdvisoryAlarmExt getAdvisoriesAlarmExt() {
    return (BNwsAdvisoryAlarmExt) get(advisoriesAlarmExt);
  }

  /**
   * Set the {@code advisoriesAlarmExt} property.
   * The extension handling advisory/alarm handling.
   * @see #advisoriesAlarmExt
   */
  public void setAdvisoriesAlarmExt(BNwsAdvisoryAlarmExt v) {
    set(advisoriesAlarmExt, v, null);
  }

  //////////////////////////////////////////////////////////////////
// Overrides
//////////////////////////////////////////////////////////////////

  /**
   * Get the type of this provider.
   */
  public Type getType() {
    return TYPE;
  }

  /**
   * Update the weather report using observation data from this provider.
   * Someone should catch errors if neccessary.
   */
  public void updateReport() {
    // The parent is cast to a weather report without a check, so this provider must only ever be
    // placed directly under a BWeatherReport or the cast throws.
    BWeatherReport report = (BWeatherReport) getParent();
    // A station id that is not in the shared station list gives null here, and that is the only
    // case that faults the report instead of marking it stale.
    NwsStationList.Station station = stationList.getStation(getStationId());
    if (station == null) {
      BWeatherService.log.error("Invalid weather station for " + report.getName());
      //Fault appropriate slots for the invalid station
      BForecast[] forecast = (BForecast[]) report.getChildren(BForecast.class);
      // An unknown station faults every forecast child, the current conditions and the report
      // itself, then returns before any feed is read, so no slot keeps a value that looks fresh.
      for (int i = 0; i < forecast.length; ++i) {
        forecast[i].setStatus(BStatus.makeFault(forecast[i].getStatus(), true));
      }
      report.getCurrent().setStatus(BStatus.makeFault(report.getCurrent().getStatus(), true));
      report.setStatus(BStatus.makeFault(report.getStatus(), true));
      return;
    }

    //Clear the fault for the station
    BForecast[] forecast = (BForecast[]) report.getChildren(BForecast.class);
    // The fault flag is cleared on every update with a known station, so a corrected station id
    // recovers the slots on the next poll without any manual reset.
    for (int i = 0; i < forecast.length; ++i) {
      forecast[i].setStatus(BStatus.makeFault(forecast[i].getStatus(), false));
    }
    report.getCurrent().setStatus(BStatus.makeFault(report.getCurrent().getStatus(), false));
    report.setStatus(BStatus.makeFault(report.getStatus(), false));

    //Set lat and long for later lookups
    setLongitude(station.longitude);
    setLatitude(station.latitude);

    //Update Advisories
    try {
      //Update advisories.
      BNwsAdvisoryAlarmExt advExt = getAdvisoriesAlarmExt();
      // Disabling the advisory extension skips the fetch, but the advisory status is still cleared
      // of stale below, so a disabled extension never shows as a failure.
      if (advExt.getEnabled()) {
        advExt.getAdvisories(this, report.getCurrent(), station);
      }
      //Handle Status
      report.getCurrent().getAdvisories().setStatus(BStatus.makeStale(report.getCurrent().getAdvisories().getStatus(), false));
    } catch (Exception err) {
      // An advisory failure also marks the whole current conditions slot stale, and the block
      // below may clear that again when the conditions read succeeds.
      report.getCurrent().setStatus(BStatus.makeStale(report.getCurrent().getStatus(), true));
      BWeatherService.log.warning("Updating advisories failed for " + report.getName(), err);
      report.getCurrent().getAdvisories().setStatus(BStatus.makeStale(report.getCurrent().getAdvisories().getStatus(), true));
    }

    //Update current conditions
    try {
      (new NwsCurrentReader(this)).getCurrent(this, report.getCurrent(), station);
      (new EpaCurrentReader(this)).getCurrent(this, report.getCurrent(), station);

      //If the current conditions are older than three hours, mark as stale.
      boolean stale = false;
      // A null observation time is never counted as stale here; only a real time more than three
      // hours old is.
      if (!report.getCurrent().getObserved().isNull()) {
        // For example, an observation at 09:00 checked at 12:30 is before 09:30, so it is stale;
        // checked at 11:59 it is not.
        if (report.getCurrent().getObserved().isBefore(BAbsTime.now().subtract(BRelTime.makeHours(3)))) {
          stale = true;
        }
      }
      report.getCurrent().setStatus(BStatus.makeStale(report.getCurrent().getStatus(), stale));

      if (BWeatherService.log.isTraceOn()) {
        BWeatherService.log.trace("Updated current conditions for " + report.getName());
      }
    } catch (Exception err) {
      report.getCurrent().setStatus(BStatus.makeStale(report.getCurrent().getStatus(), true));
      BWeatherService.log.warning("Updating current conditions failed for " + report.getName(), err);
    }

    // The three blocks each catch their own errors, so a failure in advisories or current
    // conditions never stops the forecast update.
    try {
      //We need to update the forecasts.
      forecast = (new NwsForecastReader(this)).getForecast(station, getOutlook());

      //Epa forecast pass.
      forecast = (new EpaForecastReader(this)).getForecast(station, forecast);

      // The forecast children are set from the new array, then fetched again below so the stale
      // flag is cleared on the slots the report now holds.
      report.setForecast(forecast);

      if (BWeatherService.log.isTraceOn()) {
        BWeatherService.log.trace("Updated forecast for " + report.getName());
      }

      forecast = (BForecast[]) report.getChildren(BForecast.class);
      //Clear the stale flag on the forecast slots.
      for (int i = 0; i < forecast.length; ++i) {
        forecast[i].setStatus(BStatus.makeStale(forecast[i].getStatus(), false));
      }
    } catch (Exception err) {

      //Mark the slots stale, we failed to update
      forecast = (BForecast[]) report.getChildren(BForecast.class);
      for (int i = 0; i < forecast.length; ++i) {
        forecast[i].setStatus(BStatus.makeStale(forecast[i].getStatus(), true));
      }

      BWeatherService.log.warning("Updating forecast failed for " + report.getName(), err);

    }
  }

  //////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////////

  public String toString(Context context) {
    // This shows "name, state" for a known station and falls back to the raw station id when the
    // id is not in the station list.
    NwsStationList.Station station = stationList.getStation(getStationId());
    if (station != null) {
      StringBuffer buff = new StringBuffer();
      buff.append(station.name);
      buff.append(", ").append(station.state);
      return buff.toString();
    } else {
      return getStationId();
    }
  }

  public void changed(Property property, Context context) {
    super.changed(property, context);

    // Changes made while the component is not running, such as during load, do not clear the
    // location or trigger an update.
    if (!isRunning()) {
      return;
    }

    // A new station id clears the location and asks the parent report for an update right away,
    // instead of waiting for the next poll.
    if (property.equals(stationId)) {
      setLocation("");
      BWeatherReport report = (BWeatherReport) getParent();
      report.updateWeatherReport();
    }
  }

///////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////

  /**
   * Get the icon.
   * @return The icon.
   */
  public BIcon getIcon() {
    return icon;
  }
  private static final BIcon icon = BIcon.make("module://weather/icons/weatherProvider.png");
  ////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static NwsStationList stationList = new NwsStationList();
}
