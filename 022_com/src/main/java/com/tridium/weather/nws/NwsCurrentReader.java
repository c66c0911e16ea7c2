/*
 * Turns an NWS current-observations XML feed into a BCurrentConditions record. getCurrent fetches
 * the feed for a station and sets the sun position and the observation time. It then copies each
 * recognised child element into the matching status value, chooses the weather state from an
 * urgent advisory or the reported weather text, and recomputes wind chill and heat index from the
 * parsed readings. Values that are unparsable or literally "NULL" become null status instead of
 * raising errors.
 */
package com.tridium.weather.nws;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.baja.log.Log;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnum;
import javax.baja.sys.BMonth;
import javax.baja.sys.BajaException;
import javax.baja.timezone.BTimeZone;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BWeatherState;
import javax.baja.weather.BWindDirection;
import javax.baja.weather.advisory.BAdvisory;
import javax.baja.weather.advisory.BAdvisoryUrgency;
import javax.baja.xml.XElem;

import com.tridium.weather.nws.NwsStationList.Station;

public class NwsCurrentReader
{
    public NwsCurrentReader(BNwsWeatherProvider provider)
    {
        this.provider = provider;
    }

    XElem getFeed(Station station)
        throws Exception
    {
        // The feed path is the provider's conditions path, the station id and ".xml", so an id of
        // ABCD gives "<conditionsPath>ABCD.xml" on the conditions server.
        String stationPath = (new StringBuilder()).append(provider.getConditionsPath()).append(station.id).append(".xml").toString();
        return getFeed(station, provider.getConditionsServer(), stationPath);
    }

    XElem getFeed(Station station, String server, String path)
        throws Exception
    {
        XElem elem;
        try
        {
            // Always plain HTTP with up to five redirect attempts. Transport and parse failures
            // are wrapped in a BajaException so that callers see one error type.
            elem = FeedReader.getFeed(server, path, 5, false);
        }
        catch(IOException e)
        {
            throw new BajaException("Unable to get NWS Current Conditions feed", e);
        }
        return elem;
    }

    /**
     * The provider argument, not the field, receives the location name from the feed. The order
     * matters: the wind chill and heat index at the end read the temperature, wind, dew point and
     * humidity that the element loop has just written.
     */
    public void getCurrent(BNwsWeatherProvider provider, BCurrentConditions current, Station station)
        throws Exception
    {
        XElem feed = getFeed(station);
        current.setSun(station.longitude, station.latitude);
        try
        {
            String date = feed.elem("observation_time_rfc822").string();
            SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yy HH:mm:ss z", Locale.ENGLISH);
            Date d = format.parse(date);
            // Date.getTimezoneOffset gives minutes west of UTC in the JVM's default zone. Negating
            // it and converting to milliseconds gives an offset east of UTC, for example 300
            // minutes becomes -18,000,000 ms. The Date's field getters use the same zone, so the
            // time made below is the observed instant, which is then converted to the station's
            // local zone.
            BTimeZone tz = BTimeZone.makeIgnoringCache("nws_CurrentObservations", -1 * d.getTimezoneOffset() * 60 * 1000);
            BAbsTime absTime = BAbsTime.make(d.getYear() + 1900, BMonth.make(d.getMonth()), d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds(), 0, tz);
            current.setObserved(BAbsTime.make(absTime, BTimeZone.getLocal()));
        }
        catch(Exception exception) {
            // A missing or unparsable observation_time_rfc822 element leaves the observed time as
            // NULL rather than failing the whole update.
            current.setObserved(BAbsTime.NULL);
        }
        XElem nodes[] = feed.elems();
        String wDesc = null;

        for(int i = 0; i < nodes.length; i++) {
            
            String name = nodes[i].name();

            // Elements without content are skipped. Otherwise only the first content child is
            // read, as text, and element names not matched below are ignored.
            if(nodes[i].contentSize() == 0) {
                continue;
            }

            String val = String.valueOf(nodes[i].content(0));

            if(name.equals("temp_f")) {
                setStatusNumeric(current.getTemp(), val);
            } else if(name.equals("weather")) {
                wDesc = val;
                setStatusString(current.getWeatherSummary(), val);
            } else if(name.equals("location")) {
                provider.setLocation(val.toString());
            } else if(name.equals("wind_dir")) {
                setWindDir(current.getWindDirection(), val);
            } else if(name.equals("wind_mph")) {
                setStatusNumeric(current.getWindSpeed(), val);
            } else if(name.equals("wind_gust_mph")) {
                setStatusNumeric(current.getWindGust(), val);
            } else if(name.equals("windchill_f")) {
                setStatusNumeric(current.getWindChill(), val);
            } else if(name.equals("relative_humidity")) {
                setStatusNumeric(current.getHumidity(), val);
            } else if(name.equals("pressure_in")) {
                setStatusNumeric(current.getPressure(), val);
            } else if(name.equals("heat_index_f")) {
                setStatusNumeric(current.getHeatIndex(), val);
            } else if(name.equals("dewpoint_f")) {
                setStatusNumeric(current.getDewPoint(), val);
            } else if(name.equals("visibility_mi")) {
                setStatusNumeric(current.getVisibility(), val);
            }
        }
        
        BAdvisory mostUrgentAdv = current.getAdvisories().getMostUrgent();
        
        // An advisory overrides the reported weather only when its urgency is immediate or
        // expected and its own state is not unknown. In every other case the state comes from the
        // last "weather" text, which is null if the feed had none.
        if(mostUrgentAdv != null && (mostUrgentAdv.getUrgency().equals(BAdvisoryUrgency.immediate) || mostUrgentAdv.getUrgency().equals(BAdvisoryUrgency.expected))) {
            if (!mostUrgentAdv.getState().equals(BWeatherState.unknown))
              current.getState().setValue(mostUrgentAdv.getState().getValue());
            else
              current.getState().setValue(BWeatherState.make(wDesc));
        } else {
            current.getState().setValue(BWeatherState.make(wDesc));
        }
        
        try
        {
            // The feed's windchill_f is overwritten here. For 20 °F and 16 mph the formula gives
            // 35.74 + 12.43 + (8.55 − 35.75) × 16^0.16 ≈ 48.17 − 42.39 ≈ 5.8. Outside the open
            // ranges of −50 to 50 °F and 3 to 110 mph the value is set to NaN with null status.
            if(current.getTemp().getValue() > -50D && current.getTemp().getValue() < 50D && current.getWindSpeed().getValue() > 3D && current.getWindSpeed().getValue() < 110D)
            {
                double windChill = 35.740000000000002D + 0.6215D * current.getTemp().getValue() + (0.42749999999999999D * current.getTemp().getValue() - 35.75D) * Math.pow(current.getWindSpeed().getValue(), 0.16D);
                current.getWindChill().setValue(windChill);
                current.getWindChill().setStatusNull(false);
            } else
            {
                current.getWindChill().setStatusNull(true);
                current.getWindChill().setValue(Double.NaN);
            }
        }
        catch(Exception e)
        {
            log.warning("Unable to calculate wind chill", e);
            current.getWindChill().setStatusNull(true);
            current.getWindChill().setValue(Double.NaN);
        }
        try
        {
            // The feed's heat_index_f is likewise replaced, by a polynomial in temperature (°F)
            // and relative humidity (%). It is applied only when the temperature is above 80, the
            // dew point above 60 and the humidity above 40. Otherwise the heat index is NaN with
            // null status.
            if(current.getTemp().getValue() > 80D && current.getDewPoint().getValue() > 60D && current.getHumidity().getValue() > 40D)
            {
                double rh = current.getHumidity().getValue();
                double t = current.getTemp().getValue();
                double hi = -42.379D + 2.0490152300000001D * t + 10.14333127D * rh + -0.22475540999999999D * t * rh + -6.83783D * Math.pow(10D, -3D) * Math.pow(t, 2D) + -5.481717D * Math.pow(10D, -2D) * Math.pow(rh, 2D) + 1.22874D * Math.pow(10D, -3D) * Math.pow(t, 2D) * rh + 8.5282D * Math.pow(10D, -4D) * t * Math.pow(rh, 2D) + -1.99D * Math.pow(10D, -6D) * Math.pow(t, 2D) * Math.pow(rh, 2D);
                current.getHeatIndex().setStatus(BStatus.ok);
                current.getHeatIndex().setValue(hi);
            } else
            {
                current.getHeatIndex().setStatusNull(true);
                current.getHeatIndex().setValue(Double.NaN);
            }
        }
        catch(Exception e)
        {
            log.warning("Unable to calculate head index", e);
            current.getHeatIndex().setStatusNull(true);
            current.getHeatIndex().setValue(Double.NaN);
        }
        current.setLastUpdate(BAbsTime.now());
    }

    private final void setWindDir(BStatusEnum dir, String str)
        throws Exception
    {
        // Matching is exact and case-sensitive, so any other text, such as "north" or "NNE",
        // leaves the wind direction with null status.
        if(str.equals("North"))
            setStatusEnum(dir, BWindDirection.north);
        else if(str.equals("Northeast"))
            setStatusEnum(dir, BWindDirection.northeast);
        else if(str.equals("East"))
            setStatusEnum(dir, BWindDirection.east);
        else if(str.equals("Southeast"))
            setStatusEnum(dir, BWindDirection.southeast);
        else if(str.equals("South"))
            setStatusEnum(dir, BWindDirection.south);
        else if(str.equals("Southwest"))
            setStatusEnum(dir, BWindDirection.southwest);
        else if(str.equals("West"))
            setStatusEnum(dir, BWindDirection.west);
        else if(str.equals("Northwest"))
            setStatusEnum(dir, BWindDirection.northwest);
        else if(str.equals("Variable"))
            setStatusEnum(dir, BWindDirection.variable);
        else
            setStatusEnum(dir, null);
    }

    private final void setStatusString(BStatusString statStr, String val)
        throws Exception
    {
        try
        {
            // A null value or the text "NULL", in any case, marks the value as null. Any exception
            // while setting it also falls back to null status.
            if(val == null || val.equalsIgnoreCase("NULL"))
            {
                statStr.setStatusNull(true);
            } else
            {
                statStr.setStatusNull(false);
                statStr.setValue(val);
            }
        }
        catch(Exception e)
        {
            statStr.setStatusNull(true);
        }
    }

    private final void setStatusNumeric(BStatusNumeric statNum, String val)
        throws Exception
    {
        try
        {
            if(val == null || val.equalsIgnoreCase("NULL"))
            {
                statNum.setStatusNull(true);
            } else
            {
                statNum.setStatusNull(false);
                // If parsing fails, the catch below turns the null status back on and the previous
                // numeric value is left in place.
                statNum.setValue(Double.parseDouble(val));
            }
        }
        catch(Exception e)
        {
            statNum.setStatusNull(true);
        }
    }

    private final void setStatusEnum(BStatusEnum statEnum, BEnum val)
        throws Exception
    {
        try
        {
            if(val == null)
            {
                statEnum.setStatusNull(true);
            } else
            {
                statEnum.setStatusNull(false);
                statEnum.setValue(val);
            }
        }
        catch(Exception e)
        {
            statEnum.setStatusNull(true);
        }
    }

    BNwsWeatherProvider provider;
    static final Log log = Log.getLog("weather");
    private static final int MAX_REDIRECTS = 5;


}
