/*
 * Fetches an NWS 24-hourly forecast for a station's latitude and longitude and converts it into
 * one BForecast per day. getFeed builds the query, calls FeedReader and turns an "error" root into
 * an NwsException. parseDwml then collects the maximum and minimum temperatures, the precipitation
 * values and the weather summaries from the "parameters" element. Finally getForecast sets the sun
 * data for each resulting day.
 */
package com.tridium.weather.nws;

import java.io.IOException;
import java.util.ArrayList;

import javax.baja.log.Log;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BajaException;
import javax.baja.weather.BForecast;
import javax.baja.weather.BWeatherState;
import javax.baja.xml.XElem;
import javax.baja.xml.XText;

import com.tridium.weather.nws.NwsStationList.Station;

public class NwsForecastReader
{
  
  public NwsForecastReader(BNwsWeatherProvider provider) {
    this.provider = provider;
  }

  XElem getFeed(Station station, int days)
    throws Exception
  {
    String forecastPath = provider.getForecastPath();
    XElem feed = getFeed(station, days, provider.getForecastServer(), forecastPath);
    return feed;
  }

  XElem getFeed(Station station, int days, String server, String path)
    throws Exception
  {
    // The query always starts with "?&", for example
    // "<path>?&lat=37.616&lon=-77.636&format=24+hourly&startDate=<today YYYY-MM-DD>&numDays=3".
    String date = BAbsTime.now().toString(BFacets.make("timeFormat", "YYYY-MM-DD"));
    
    StringBuffer query = new StringBuffer(path);
    
    query.append("?");
    query.append("&lat=").append(station.latitude);
    query.append("&lon=").append(station.longitude);
    query.append("&format=24+hourly");
    query.append("&startDate=").append(date);
    query.append("&numDays=").append(days);
    
    XElem feed;
    try
    {
      feed = FeedReader.getFeed(server, query.toString(), 5, false);
    }
    catch(IOException e)
    {
      throw new BajaException("Unable to get NWS Forecast feed", e);
    }
    // For an error document the message is taken from pre/problem text first, then from pre text.
    // If neither is present the exception has no message.
    if(feed.name().equals("error"))
    {
      XElem pre = feed.elem("pre");
      if(pre != null)
      {
        XElem problem = pre.elem("problem");
        if(problem != null)
        {
          XText text = problem.text();
          if(text != null)
            throw new NwsException(text.toString());
        }
        XText text = pre.text();
        if(text != null)
          throw new NwsException(text.toString());
      }
      throw new NwsException();
    } else
    {
      // Only the "data" child is returned. parseDwml expects it to contain a "parameters" element.
      return feed.elem("data");
    }
  }

  public BForecast[] getForecast(Station station, int days)
    throws Exception
  {
    // Each forecast's sun times are computed from its own date and the station's coordinates.
    BForecast dwml[] = parseDwml(getFeed(station, days));
    for(int i = 0; i < dwml.length; i++) {
        dwml[i].setSun(dwml[i].getDate(), station.latitude, station.longitude);
    }
    return dwml;
  }

  @SuppressWarnings("unused")
  private final BForecast[] parseDwml(XElem dwml) {
    
    XElem nodes[] = dwml.elems();
    XElem pNodes[] = null;
    
    BStatusNumeric highs[] = new BStatusNumeric[0];
    BStatusNumeric lows[] = new BStatusNumeric[0];
    BStatusNumeric cops[] = new BStatusNumeric[0];
    BStatusString summaries[] = new BStatusString[0];
    XElem parameters = null;
    
    // If more than one "parameters" element appears, the last one wins.
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i].name().equals("parameters")) {
        parameters = nodes[i];
        pNodes = parameters.elems();   
      }
    }

    for(int i = 0; i < pNodes.length; i++) {

      XElem pNode = pNodes[i];
      String name = pNode.name();
      String type = "";

      if(name.equals("temperature")) {
        type = pNode.get("type", "");
        if(type.equals("maximum")) {
        	highs = parseTemp(pNode);
        } else if(type.equals("minimum")) {
        	lows = parseTemp(pNode);
        }
      } else if(name.equals("probability-of-precipitation")) {
        cops = parseCop(pNode);
      } else if(name.equals("weather")) {
    	  summaries = parseSummary(pNode);
      }
    }

    BAbsTime date = BAbsTime.now();
    // The number of days is the shorter of the high and low temperature lists. For example, 3
    // highs and 2 lows give 2 forecasts.
    int size = Math.min(highs.length, lows.length);
    
    BForecast forecast[] = new BForecast[size];
    for(int i = 0; i < forecast.length; i++)
    {
      forecast[i] = new BForecast();
      forecast[i].setLastUpdate(BAbsTime.now());
      forecast[i].setDate(date);
      forecast[i].setHigh(highs[i]);
      forecast[i].setLow(lows[i]);
      forecast[i].setPrecipChance(cops[i]);
      if (summaries.length > 0) {
        BWeatherState sumStat = BWeatherState.make(summaries[i].getValue());
        forecast[i].setWeatherSummary(summaries[i]);
        forecast[i].setState(new BStatusEnum(sumStat));
      } else {
        forecast[i].setWeatherSummary(new BStatusString("Unknown"));
        forecast[i].setState(new BStatusEnum(BWeatherState.unknown));
      }
      // The first forecast is dated now and each later one is one day further on, whatever dates
      // the feed itself carries.
      date = date.nextDay();
    }

    return forecast;
  }

  private final BStatusNumeric[] parseTemp(XElem tempNode) {
    
    ArrayList<String> temps = new ArrayList<String>();
    XElem nodes[] = tempNode.elems(); 
    
    for(int i = 0; i < nodes.length; i++) {
      if(nodes[i].name().equals("value")) {
         temps.add(nodes[i].string()); 
      }
    }
    
    BStatusNumeric numTemps[] = new BStatusNumeric[temps.size()];
    
    for(int i = 0; i < numTemps.length; i++) {
      try {
        // Temperatures are parsed as floats. An empty or non-numeric value becomes 0 with null
        // status, so one bad day does not drop the rest.
        numTemps[i] = new BStatusNumeric(Float.parseFloat(temps.get(i)));
      }
      catch (Exception e) {
        numTemps[i] = new BStatusNumeric(0, BStatus.nullStatus);
      }
    }
    return numTemps;
  }
  
  private final BStatusNumeric[] parseCop(XElem copNode) {

    ArrayList<String> cops = new ArrayList<String>();
    XElem nodes[] = copNode.elems();

    for(int i = 0; i < nodes.length; i++) {
      if(nodes[i].name().equals("value")) {
        cops.add(nodes[i].string());
      }
    }
    
    BStatusNumeric statCops[] = new BStatusNumeric[cops.size()];
    
    // each result averages two consecutive values
    for(int i = 0, j = 0; j < statCops.length; i++, j++) {
      try {
        int min = Integer.parseInt(cops.get(j++));
        int max = Integer.parseInt(cops.get(j));
        // For example, values 20 and 35 give (20 + 35) / 2 = 27.5, which the int cast truncates to
        // 27. A missing or non-integer value gives 0 with null status.
        int avg = (int)(((double)min + (double)max) / 2);
        statCops[i] = new BStatusNumeric(avg);
      } catch (Exception e) {
        statCops[i] = new BStatusNumeric(0, BStatus.nullStatus);
      }
    }

    return statCops;
  }

  private final BStatusString[] parseSummary(XElem sumNode) {
    ArrayList<BStatusString> wSummaries = new ArrayList<BStatusString>();

    XElem nodes[] = sumNode.elems();
    final String on = "weather-conditions";
    final String an = "weather-summary";
    for(int i = 0; i < nodes.length; i++)
    {
      // Each weather-conditions element yields exactly one entry, so days stay aligned by
      // position. A missing weather-summary attribute becomes an empty string with null status.
      if(nodes[i].name().equals(on))
      {
        String wsumm = nodes[i].get(an, null);
        if(wsumm != null) {
          wSummaries.add(new BStatusString(wsumm));
        } else {
          wSummaries.add(new BStatusString("", BStatus.nullStatus));        
        }
      }
    }

    return wSummaries.<BStatusString>toArray(new BStatusString[wSummaries.size()]);

  }

  /**
   * Command-line check. Three arguments give the latitude, longitude and number of days; otherwise
   * the built-in coordinates and three days are used. Each day's date, high, low, precipitation
   * chance and summary is printed.
   */
  public static void main(String args[])
  throws Exception
  {
    Station station = new Station();
    station.latitude = 37.616;
    station.longitude = -77.636;
    int days = 3;
    if(args.length == 3)
    {
      station.latitude = Double.parseDouble(args[0]);
      station.longitude = Double.parseDouble(args[1]);
      days = Integer.parseInt(args[2]);
    }
    NwsForecastReader forecastReader = new NwsForecastReader(new BNwsWeatherProvider());
    BForecast forecasts[] = forecastReader.getForecast(station, days);
    for(int i = 0; i < forecasts.length; i++)
    {
      BForecast fd = forecasts[i];
      System.out.println("");
      System.out.println(fd.getDate());
      System.out.println("  high: " + fd.getHigh());
      System.out.println("   low: " + fd.getLow());
      System.out.println("   cop: " + fd.getPrecipChance());
      System.out.println("   sum: " + fd.getWeatherSummary());
    }

  }
  
  /**
   * An inner class, so instances are created through a NwsForecastReader instance. It carries the
   * error text taken from an NWS error response.
   */
  public class NwsException extends Exception
  {
    public NwsException(String str) {
      super(str);
    }
    public NwsException() {
      super();
    }
  	
  }
  
  BNwsWeatherProvider provider;
  static final Log log = Log.getLog("weather");
  private static final int MAX_REDIRECTS = 5;



}
