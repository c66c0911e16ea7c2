package com.tridium.weather.nws;

import com.tridium.weather.AirQualityIndexUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.baja.log.Log;
import javax.baja.status.BStatus;
import javax.baja.sys.BajaException;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;
import javax.baja.weather.BForecast;
import javax.baja.weather.BWeatherService;
import javax.baja.xml.XElem;

/** Reads the forecast air quality xml feed, and parses out the ozone and PM2.5 parameters. */
public class EpaForecastReader {

  /**
   * @param station   The configured station for this provider.
   * @param forecasts The forecast slots to update.
   * @return The updated forecasts.
   */
  public BForecast[] getForecast(NwsStationList.Station station, BForecast[] forecasts) throws Exception {
///////Quickly hack out null stations.///////
    if (station.zipCode == null) {
      // A station with no zip code returns the array as it came in, leaving the air quality values
      // on each forecast unchanged.
      return forecasts;
    }
    
        if (!provider.getAirQualityEnabled()) {
          for(int i = 0; i < forecasts.length; i++){
            forecasts[i].getOzone().setValue(Double.NaN);
            forecasts[i].getOzone().setStatus(BStatus.nullStatus);
            forecasts[i].getParticulateMatter().setValue(Double.NaN);
            forecasts[i].getParticulateMatter().setStatus(BStatus.nullStatus);
          }
          return forecasts;
        }
    /////////////////////////////////////////

    SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy hh:mm:ss a", Locale.ENGLISH);
    // The calendar uses the station's local Baja time zone so the day and month match the forecast
    // dates it is compared with.
    GregorianCalendar gc = new GregorianCalendar(BTimeZone.getLocal().getJavaTimeZone());

    XElem[] conditions = new XElem[0];
    boolean webServiceError = false;

    try {
      //Try to get feed, then try to get properties.
      XElem feed = getFeed(station, forecasts);
      //elem() only returns first elem matching, we need them all.
      conditions = feed.elems("ForecastByZip");

      //Bad feed returned, issue warnings.
      if (conditions.length == 0) {
        if (feed.name().equals("WebServiceError")) {
          if (feed.elem("Message").text().string().indexOf("Web service request limit exceeded") != -1) {
            log.warning("Exceeded Air Quality request limit. "
                    + "Change the poll frequency, or request a new API key from http://airnowapi.org/");
          } else {
            log.warning("Air Quality web service error.");
          }
        } else if (feed.name().equals("ForecastByZipList")) {
          //There were no reporting stations.
          log.warning("No air quality reporting stations nearby.");
        } else {
          log.warning("Air Quality unknown error.");
        }
        webServiceError = true;
      }

    } catch (Exception err) {
      log.error("Unable to retrieve EPA air quality forecast.", err);
      webServiceError = true;
    }

    //Mark the air quality values stale if the feed could not be used.
    if (webServiceError) {
      for (int i = 0; i < forecasts.length; ++i) {
        forecasts[i].getOzone().setStatus(BStatus.makeStale(forecasts[i].getOzone().getStatus(), true));
        forecasts[i].getParticulateMatter().setStatus(BStatus.makeStale(forecasts[i].getParticulateMatter().getStatus(), true));
      }
      return forecasts;
    }

    // Each forecast scans all of the feed entries, so the cost is the number of forecasts times
    // the number of entries.
    for (int f = 0; f < forecasts.length; ++f) {
      //Get the properties we want.
      boolean ozoneFound = false;
      boolean pmFound = false;
      for (int i = 0; i < conditions.length; ++i) {

        try {
          {//Handle Ozone
            // Once a parameter is found for this forecast, later entries for it are ignored, so
            // the first entry with a matching date wins.
            if (!ozoneFound && conditions[i].elem("ParameterName").text().string().equalsIgnoreCase("ozone")) {
              //Only accept the report for this forecast's date.
              gc.setTime(sdf.parse(conditions[i].elem("DateForecast").text().string()));
              // Only the day of the month and the month are compared, not the year, so entries
              // exactly one year apart would both match. The month ordinal and Calendar.MONTH both
              // count from zero.
              if (forecasts[f].getDate().getDay() != gc.get(Calendar.DAY_OF_MONTH)
                      || forecasts[f].getDate().getMonth().getOrdinal() != gc.get(Calendar.MONTH)) {
                // This continue skips the PM2.5 check for the same entry; that is harmless because
                // an entry holds a single parameter name.
                continue;
              }
              int aqi = Integer.parseInt(conditions[i].elem("AQI").text().string());
              // A negative AQI is not applied, which leaves the parameter not found unless a later
              // entry matches.
              if (aqi >= 0) {
                double ozoneValue = AirQualityIndexUtil.aqiToOzoneConcentration(aqi);
                forecasts[f].getOzone().setValue(ozoneValue);
                forecasts[f].getOzone().setStatus(BStatus.ok);
                ozoneFound = true;
              }
            }
          }
          {//Handle PM2.5
            if (!pmFound && conditions[i].elem("ParameterName").text().string().equalsIgnoreCase("pm2.5")) {
              //Only accept the report for this forecast's date.
              gc.setTime(sdf.parse(conditions[i].elem("DateForecast").text().string()));
              if (forecasts[f].getDate().getDay() != gc.get(Calendar.DAY_OF_MONTH)
                      || forecasts[f].getDate().getMonth().getOrdinal() != gc.get(Calendar.MONTH)) {
                continue;
              }
              int aqi = Integer.parseInt(conditions[i].elem("AQI").text().string());
              if (aqi >= 0) {
                double pmValue = AirQualityIndexUtil.aqiToParticulateConcentration(aqi);
                forecasts[f].getParticulateMatter().setValue(pmValue);
                forecasts[f].getParticulateMatter().setStatus(BStatus.ok);
                pmFound = true;
              }
            }
          }
        } catch (Exception err) {
          // A bad date or AQI in one entry is logged and that entry is skipped, but the other
          // entries are still read.
          log.warning("Difficulty parsing EPA air quality forecast.", err);
        }

      }
      //If we didn't update them, then we can at least set them to null, which implies no reports available.
      if (!ozoneFound) {
        forecasts[f].getOzone().setValue(Double.NaN);
        forecasts[f].getOzone().setStatus(BStatus.NULL);
      }
      if (!pmFound) {
        forecasts[f].getParticulateMatter().setValue(Double.NaN);
        forecasts[f].getParticulateMatter().setStatus(BStatus.NULL);
      }
    }
    return forecasts;
  }

  /**
   * @param station   The configured station for this provider.
   * @param forecasts The forecast slots to update.
   * @return The air quality forecast feed for the station's zip code.
   */
  XElem getFeed(NwsStationList.Station station, BForecast[] forecasts) throws Exception {
    String apiKey = ((BWeatherService) Sys.getService(BWeatherService.TYPE)).getAirQualityApiKey();
    if (apiKey.equals("")) {
      throw new Exception("Air Quality API key has not been set.");
    }
    // This builds the query the same way as the current reader, but uses the forecast path.
    String sQuery = provider.getAirQualityForecastPath() + station.zipCode + provider.getAirQualityApiKeyField() + apiKey;
    return getFeed(station, forecasts, provider.getAirQualityHost(), sQuery);
  }

  /**
   * @param station   The configured station for this provider.
   * @param forecasts The forecast slots to update.
   * @param host      The host serving the feed.
   * @param query     The path/query of the feed.
   * @return The downloaded feed.
   */
  XElem getFeed(NwsStationList.Station station, BForecast[] forecasts, String host, String query) throws Exception {
    //Download feed.
    try {
      return FeedReader.getFeed(host, query, MAX_REDIRECTS, false);
    } catch (IOException ioe) {
      throw new BajaException("Unable to get EPA Forecast feed", ioe);
    }
  }

  public EpaForecastReader(BNwsWeatherProvider provider) {
    this.provider = provider;
  }

/////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////
  private final static Log log = Log.getLog("weather");
  private static final int MAX_REDIRECTS = 5;
  BNwsWeatherProvider provider;
}
