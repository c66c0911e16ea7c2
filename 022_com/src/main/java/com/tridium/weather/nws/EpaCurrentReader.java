package com.tridium.weather.nws;

import com.tridium.weather.AirQualityIndexUtil;

import java.io.IOException;

import javax.baja.log.Log;
import javax.baja.status.BStatus;
import javax.baja.sys.BajaException;
import javax.baja.sys.Sys;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BWeatherService;
import javax.baja.xml.XElem;

/** 
 * EpaCurrentReader
 * Reads the current air quality xml feed, and updates an BCurrentConditions slot.
 */
public class EpaCurrentReader {

  /**
   * @param provider The provider to update.
   * @param current  The current slot to update.
   * @param station  The configured station for this provider.
   */
  public void getCurrent(BNwsWeatherProvider provider, BCurrentConditions current, NwsStationList.Station station) throws Exception {
///////Quickly hack out null stations.///////
    if (station.zipCode == null) {
      return;
    }
    
    // With air quality turned off, both values are set to NaN with a null status, so they read as
    // absent rather than stale.
    if (!provider.getAirQualityEnabled()) {
      current.getOzone().setValue(Double.NaN);
      current.getOzone().setStatus(BStatus.nullStatus);
      current.getParticulateMatter().setValue(Double.NaN);
      current.getParticulateMatter().setStatus(BStatus.nullStatus);
      return;
    }
    ////////////////////////////////////////

    XElem[] conditions = new XElem[0];
    boolean webServiceError = false;

    try {
      //Try to get feed, then try to get properties.
      XElem feed = getFeed(station);
      //elem() only returns first elem matching, we need them all.
      conditions = feed.elems("ObsByZip");

      //Bad feed returned, issue warnings.
      if (conditions.length == 0) {
        // An empty result is told apart by the root element: a service error, an empty list when
        // no station reports, or anything else.
        if (feed.name().equals("WebServiceError")) {
          if (feed.elem("Message").text().string().indexOf("Web service request limit exceeded") != -1) {
            log.warning("Exceeded Air quality request limit. "
                    + "Change the poll frequency, or request a new API key from http://airnowapi.org/");
          } else {
            log.warning("Air quality web service error.");
          }
        } else if (feed.name().equals("ObsByZipList")) {
          //There were no reporting stations.
          log.warning("No air quality reporting stations nearby.");
        } else {
          log.warning("Air quality unknown error.");
        }
        webServiceError = true;
      }

    } catch (Exception err) {
      log.error("Unable to retrieve EPA current air quality.", err);
      webServiceError = true;
    }

    //Mark the air quality values stale if the feed could not be used.
    if (webServiceError) {
      // A feed that cannot be used only marks the values stale, so their last good values stay
      // visible.
      current.getOzone().setStatus(BStatus.makeStale(current.getOzone().getStatus(), true));
      current.getParticulateMatter().setStatus(BStatus.makeStale(current.getParticulateMatter().getStatus(), true));
      return;
    }

    try {
      //Get the properties we want.
      boolean ozoneFound = false;
      boolean pmFound = false;
      for (int i = 0; i < conditions.length; ++i) {
        XElem condition = conditions[i];
        try {
          {//Handle Ozone
            // Every matching observation is applied in turn, so when the feed holds several
            // entries for one parameter, the last one that parses wins.
            if (condition.elem("ParameterName").text().string().equalsIgnoreCase("ozone")) {
              try {
                // An AQI that is not a whole number is skipped quietly, leaving that parameter not
                // found unless a later entry parses.
                double ozoneValue = AirQualityIndexUtil.aqiToOzoneConcentration(Integer.parseInt(condition.elem("AQI").text().string()));
                current.getOzone().setValue(ozoneValue);
                current.getOzone().setStatus(BStatus.ok);
                ozoneFound = true;
              } catch (NumberFormatException ignore) {
              }
            }
          }
          {//Handle PM2.5
            if (condition.elem("ParameterName").text().string().equalsIgnoreCase("pm2.5")) {
              try {
                double pmValue = AirQualityIndexUtil.aqiToParticulateConcentration(Integer.parseInt(condition.elem("AQI").text().string()));
                current.getParticulateMatter().setValue(pmValue);
                current.getParticulateMatter().setStatus(BStatus.ok);
                pmFound = true;
              } catch (NumberFormatException ignore) {
              }
            }
          }
        } catch (Exception err) {
          log.warning("Difficulty parsing current air quality data.", err);
        }
      }
      //If we didn't update them, then we can at least set them to null, which implies no reports available.
      if (!ozoneFound) {
        current.getOzone().setValue(Double.NaN);
        current.getOzone().setStatus(BStatus.nullStatus);
      }
      if (!pmFound) {
        current.getParticulateMatter().setValue(Double.NaN);
        current.getParticulateMatter().setStatus(BStatus.nullStatus);
      }
    } catch (Exception err) {
      log.error("Unable to get current air quality data.", err);
      current.getOzone().setValue(Double.NaN);
      current.getOzone().setStatus(BStatus.fault);
      current.getParticulateMatter().setValue(Double.NaN);
      current.getParticulateMatter().setStatus(BStatus.fault);
    }
  }

  /**
   * @param station  The configured station for this provider.
   * @return The current air quality feed for the station's zip code.
   */
  XElem getFeed(NwsStationList.Station station) throws Exception {
    String apiKey = ((BWeatherService) Sys.getService(BWeatherService.TYPE)).getAirQualityApiKey();
    // With no API key set, no request is sent; the thrown error makes the caller mark the values
    // stale.
    if (apiKey.equals("")) {
      throw new Exception("Air Quality API key has not been set.");
    }
    // The query is the path, the zip code, the key field and then the key, so the path has to end
    // in "zipCode=" for the zip code to land in the right field.
    String sQuery = provider.getAirQualityCurrentPath() + station.zipCode + provider.getAirQualityApiKeyField() + apiKey;
    return getFeed(station, provider.getAirQualityHost(), sQuery);
  }

  /**
   * @param station  The configured station for this provider.
   * @param host     The host serving the feed.
   * @param query    The path/query of the feed.
   * @return The downloaded feed.
   */
  XElem getFeed(NwsStationList.Station station, String host, String query) throws Exception {
    //Download feed.
    try {
      return FeedReader.getFeed(host, query, MAX_REDIRECTS, false);
    } catch (IOException ioe) {
      throw new BajaException("Unable to get EPA Current Conditions feed", ioe);
    }
  }

  public EpaCurrentReader(BNwsWeatherProvider provider) {
    this.provider = provider;
  }

  /////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////
  static final Log log = Log.getLog("weather");
  private static final int MAX_REDIRECTS = 5;
  BNwsWeatherProvider provider;
}
