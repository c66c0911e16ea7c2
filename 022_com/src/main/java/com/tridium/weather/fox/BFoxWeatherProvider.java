/*
 * Fills a local weather report by copying one held by another station reached over a Fox session.
 * updateReport opens a session through getSession, using the station's host, port and credentials
 * from the Niagara Network. It then resolves the configured ord inside that station's space and
 * copies the forecasts and current conditions into the parent report. Failures set the report
 * status and mark its data stale. Any property change while running triggers a fresh update of the
 * parent report.
 */
package com.tridium.weather.fox;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.broker.BFoxStationSpace;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import java.net.ConnectException;

import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.weather.BForecast;
import javax.baja.weather.BWeatherProvider;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.BWeatherService;

public class BFoxWeatherProvider
    extends BWeatherProvider
{

    ////////////////////////////////////////////////////////////////
    // Property: stationName
    ////////////////////////////////////////////////////////////////

    public static final Property stationName = newProperty(0, "", null);

    public String getStationName()
    {
        return getString(stationName);
    }

    public void setStationName(String name)
    {
        setString(stationName, name, null);
    }

    ////////////////////////////////////////////////////////////////
    // Property: ord
    ////////////////////////////////////////////////////////////////

    public static final Property ord = newProperty(0, BOrd.NULL, null);

    public BOrd getOrd()
    {
        return (BOrd)get(ord);
    }

    public void setOrd(BOrd o)
    {
        set(ord, o, null);
    }

    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

    public static final Type TYPE
        = Sys.loadType(BFoxWeatherProvider.class);

    /**
     * The parent is cast to BWeatherReport, so this provider must sit directly under a report.
     */
    @Override
    public void updateReport()
    {
        BWeatherReport report = (BWeatherReport)getParent();
        // The fault status set below for an unresolved source ord stops later fetches at this
        // point.
        if( report.getStatus().isFault() )
        {
            return;
        }
        BNiagaraNetwork network = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
        if( !network.isRunning() )
        {
            return;
        }
        try
        {
            // get session for station
            BFoxSession s = null;
            try
            {
                s = getSession(getStationName());
                // The type name is the engage key; the finally block disengages with the same key,
                // so the session is released on every path once it was obtained.
                s.engageNoRetry(getType().toString());

                // resolve ORD
                BFoxStationSpace baseStation = (BFoxStationSpace)BOrd.make("station:").get(s);
                // The ord is resolved relative to the remote station's space, not the local
                // station.
                BWeatherReport orig = (BWeatherReport)getOrd().resolve(baseStation).get();
                orig.lease(3);

                // update current report from source
                BForecast[] forecast = orig.getForecast();
                // Each value is copied with newCopy(true) into new local BForecast objects, so the
                // local report does not share objects with the remote proxy.
                BForecast[] tmp = new BForecast[forecast.length];
                for( int i = 0; i < tmp.length; ++i )
                {
                    SlotCursor c = forecast[i].getProperties();
                    tmp[i] = new BForecast();
                    while( c.next() )
                    {
                        Property p = (Property)c.property();
                        tmp[i].set(p, forecast[i].get(p).newCopy(true));
                    }
                }
                report.setForecast(tmp);

                // Iterates the local current-conditions properties and reads the same-named
                // property from the remote report.
                SlotCursor c = report.getCurrent().getProperties();
                while( c.next() )
                {
                    Property p = (Property)c.property();
                    report.getCurrent().set(p, orig.getCurrent().get(p).newCopy(true));
                }

                // Status becomes ok only after both the forecasts and the current conditions have
                // been copied.
                report.setStatus(BStatus.ok);
            }

            // handle exceptions and disengage session
            catch( UnresolvedException e )
            {
                BWeatherService.log.error("Weather source not found for " + report.getName(), e);
                report.setStatus(BStatus.fault);
                // Each handler logs and sets a status, then rethrows so the outer catch marks the
                // data stale. An unresolved source is a fault; connection and other errors are
                // down.
                throw e;
            }
            catch( ConnectException e )
            {
                BWeatherService.log.error("Unable to connect to station " + getStationName(), e);
                report.setStatus(BStatus.down);
                throw e;
            }
            catch( Exception e )
            {
                BWeatherService.log.error("Updating failed for " + report.getName(), e);
                report.setStatus(BStatus.down);
                throw e;
            }
            finally
            {
                // s is still null when getSession threw, so there is nothing to disengage.
                if( s != null )
                {
                    s.disengage(getType().toString());
                }
            }
        }
        catch( Exception ignore )
        {
            // already logged above; mark forecasts and current conditions stale
            BForecast[] forecast = (BForecast[])report.getChildren(BForecast.class);
            // Existing values are kept; only their status changes to stale, for every forecast
            // child and for the current conditions.
            for( int i = 0; i < forecast.length; ++i )
            {
                forecast[i].setStatus(BStatus.stale);
            }
            report.getCurrent().setStatus(BStatus.stale);
        }
    }

    /**
     * A lookup error is rewrapped with the station name. A null result from BFoxSession.make
     * becomes a RuntimeException. Returns null without connecting when the network is not running.
     */
    private final BFoxSession getSession(String stationName)
        throws Exception
    {
        BNiagaraNetwork network = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
        if( !network.isRunning() )
        {
            return null;
        }
        BNiagaraStation station = null;
        try
        {
            station = (BNiagaraStation)network.getStation(stationName);
        }
        catch( Exception e )
        {
            throw new Exception("Station not found in Niagara Network: " + stationName, e);
        }

        station.lease(1);
        BIpHost host = (BIpHost)station.getRemoteHost();
        BFoxSession s;
        if( ( s = BFoxSession.make(station.getName(), host, station.getFoxPort(),
            station.getClientConnection().getUseFoxs()) ) == null )
        {
            throw new RuntimeException("Unable to connect to station " + stationName);
        }
        // The station's client username and password are applied to both the session and its
        // connection.
        BUsernameAndPassword creds = new BUsernameAndPassword(
            station.getClientConnection().getUsername(), station.getClientConnection().getPassword());
        s.setCredentials(creds);
        s.getConnection().setUsername(creds.getUsername());
        s.getConnection().setPassword(creds.getPassword());
        return s;
    }

    /**
     * Renders "station:" plus the station name, followed by "|" and the ord when the ord is set.
     * For example, station A with ord slot:/x gives "station:A|slot:/x". Returns an empty string
     * when no station name is set.
     */
    public String toString(Context cx)
    {
        StringBuffer sb = new StringBuffer();
        if( getStationName().length() != 0 )
        {
            sb.append("station:").append(getStationName());
            if( !getOrd().isNull() )
            {
                sb.append("|").append(getOrd().toString());
            }
        }
        return sb.toString();
    }

    public void changed(Property p, Context c)
    {
        super.changed(p, c);
        // Before the component is running, a change only gets the base handling and fetches
        // nothing.
        if( !isRunning() )
        {
            return;
        }
        // indicate change and update
        ((BWeatherReport)getParent()).updateWeatherReport();
    }

    @Override
    public BIcon getIcon() { return icon; }
    private static final BIcon icon = BIcon.std("fox.png");

}
