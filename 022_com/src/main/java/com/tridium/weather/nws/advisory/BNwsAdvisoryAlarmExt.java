/*
 * Refreshes the advisory container of a weather report's current conditions from NWS feeds for a
 * station's advisory zone. getAdvisories fetches a zone summary feed, follows each entry's link to
 * a detail feed, and builds one BAdvisory per entry, which it hands to the container. If the
 * summary feed loads, existing advisories have their stale flag cleared; if it fails, they are
 * flagged stale and kept. After a full pass, any advisory whose last update precedes this pass is
 * removed. The component expects a BNwsWeatherProvider parent under a BWeatherReport, because
 * server settings and the target container are both found by walking up the parent chain.
 */
package com.tridium.weather.nws.advisory;

import com.tridium.weather.nws.BNwsWeatherProvider;
import com.tridium.weather.nws.FeedReader;
import com.tridium.weather.nws.NwsStationList;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BajaException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.BWeatherService;
import javax.baja.weather.BWeatherState;
import javax.baja.weather.advisory.BAdvisory;
import javax.baja.weather.advisory.BAdvisoryCertainty;
import javax.baja.weather.advisory.BAdvisoryContainer;
import javax.baja.weather.advisory.BAdvisorySeverity;
import javax.baja.weather.advisory.BAdvisoryUrgency;
import javax.baja.xml.XElem;

/**
 * Loads NWS weather advisories for a station's advisory zone into the
 * advisory container of the current conditions.
 */
public class BNwsAdvisoryAlarmExt extends BComponent
{

////////////////////////////////////////////////////////////////
// Property "enabled"
////////////////////////////////////////////////////////////////
    
    /**
     * Is this extension enabled
     */
    public static final Property enabled = newProperty(0, true, null);
    
    /**
     * Get the {@code enabled} property.
     * Is this extension enabled
     * @see #enabled
     */
    public boolean getEnabled() { return getBoolean(enabled); }
    
    /**
     * Set the {@code enabled} property.
     * Is this extension enabled
     * @see #enabled
     */
    public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
    
////////////////////////////////////////////////////////////////
// Property "advisoryZone"
////////////////////////////////////////////////////////////////
    
    /**
     * The static local weather advisory zone code for this extension.
     */
    public static final Property advisoryZone = newProperty(4, BString.DEFAULT.toString(), null);
    
    /**
     * Get the {@code advisoryZone} property.
     * The static local weather advisory zone code for this extension.
     * @see #advisoryZone
     */
    public String getAdvisoryZone() { return getString(advisoryZone); }
    
    /**
     * Set the {@code advisoryZone} property.
     * The static local weather advisory zone code for this extension.
     * @see #advisoryZone
     */
    public void setAdvisoryZone(String v) { setString(advisoryZone, v, null); }
    
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    
    public static final Type TYPE = Sys.loadType(BNwsAdvisoryAlarmExt.class);

    /**
     * @return The object's {@link Type}.
     */
    @Override
    public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////
    
    XElem getFeed(NwsStationList.Station station)
        throws Exception
    {
        // The provider parent supplies server and base path; the zone code becomes the x query
        // value, so zone KSZ025 yields a path ending wwaatmget.php?x=KSZ025.
        BNwsWeatherProvider parent = (BNwsWeatherProvider)getParent();
        String path = parent.getAdvisoriesPath() + "wwaatmget.php?x=" + station.zone;
        return getFeed(station, parent.getAdvisoriesServer(), path);
    }
    
    XElem getFeed(NwsStationList.Station station, String server, String path)
        throws Exception
    {
        // Feeds are requested with caching turned on by default.
        return getFeed(station, server, path, true);
    }
    
    XElem getFeed(NwsStationList.Station station, String server, String path, boolean cache)
        throws Exception
    {
        try
        {
            // Follows at most MAX_REDIRECTS redirects. An IOException is rewrapped so callers see
            // a BajaException with the original cause attached.
            return FeedReader.getFeed(server, path, MAX_REDIRECTS, cache);
        }
        catch (IOException ioe)
        {
            throw new BajaException("Unable to get NWS Advisory Feed", ioe);
        }
    }
        
    public void getAdvisories(BNwsWeatherProvider provider,
                              BCurrentConditions  conditions, 
                              NwsStationList.Station station)
        throws Exception
    {
        // A disabled extension leaves existing advisories untouched.
        if (!getEnabled()) return;
        // With no zone for the station, the stored zone property is reset to the default, no feed
        // is fetched and existing advisories are left as they are.
        if (station.zone == null || station.zone.length() == 0)
        {
            setAdvisoryZone(BString.DEFAULT.toString());
            return;
        }
        XElem advisoryFeed = null;
        try
        {
            advisoryFeed = getFeed(station);
            // Once the summary feed has loaded, every existing advisory has its stale flag cleared
            // before the entries are processed.
            BAdvisoryContainer advisoryContainer = ((BWeatherReport)getParent().getParent()).getCurrent().getAdvisories();
            BAdvisory[] advisories = (BAdvisory[])advisoryContainer.getChildren(BAdvisory.class);
            for (int i = 0; i < advisories.length; i++)
            {
                BAdvisory advisory = advisories[i];
                advisory.setStatus(BStatus.makeStale(advisory.getStatus(), false));
            }
        }
        catch (Exception e)
        {
            // If the summary feed fails, existing advisories are kept but flagged stale, and the
            // method returns without removing anything.
            BWeatherService.log.warning("Unable to load advisories for zone " + station.zone, e);
            BAdvisoryContainer advisoryContainer = ((BWeatherReport)getParent().getParent()).getCurrent().getAdvisories();
            BAdvisory[] advisories = (BAdvisory[])advisoryContainer.getChildren(BAdvisory.class);
            for (int i = 0; i < advisories.length; i++)
            {
                BAdvisory advisory = advisories[i];
                advisory.setStatus(BStatus.makeStale(advisory.getStatus(), true));
            }
            return;
        }

        XElem[] advisoryList = advisoryFeed.elems("entry");
        // One timestamp is shared by every advisory built in this pass, which lets the cleanup
        // below tell refreshed advisories from leftovers.
        BAbsTime loadTime = BAbsTime.now();
        for (int i = 0; i < advisoryList.length; i++)
        {
            try
            {
                // Entries lacking an urgency element produce no advisory.
                if (advisoryList[i].elem("urgency") == null) continue;
                BAdvisory advisory = new BAdvisory();
                advisory.getUrgency().setValue(BAdvisoryUrgency.make(advisoryList[i].elem("urgency").string().toLowerCase()));
                advisory.setLastUpdate(loadTime);
                // The entry link is split into host and path plus query, so the detail feed is
                // fetched through the same reader as the summary.
                URL advisoryDetailUrl = new URL(advisoryList[i].elem("link").get("href"));
                String path = advisoryDetailUrl.getPath() + '?' + advisoryDetailUrl.getQuery();
                XElem   detailFeed = getFeed(station, advisoryDetailUrl.getHost(), path);
                try
                {
                    XElem info = detailFeed.elem("info");
                    // an advisory without details is still recorded
                    if (info != null)
                    {
                        // A detail feed whose status is not Actual or whose scope is not Public is
                        // dropped, and the advisory is never added.
                        if (!detailFeed.elem("status").string().equals("Actual")) continue;
                        if (!detailFeed.elem("scope").string().equals("Public")) continue;
                        advisory.setId(BString.make(detailFeed.elem("identifier").string()));
                        advisory.getWeatherSummary().setValue(info.elem("event").string());
                        BWeatherState state = BWeatherState.make(info.elem("event").string());
                        // If the event name maps to the unknown weather state, the description
                        // text is tried for a state instead.
                        if (state.equals(BWeatherState.unknown) && info.elem("description") != null && info.elem("description").string() != null)
                        {
                            advisory.getState().setValue(BWeatherState.make(info.elem("description").string()));
                        }
                        else advisory.getState().setValue(state);
                        // Both times are parsed straight from the detail feed; a missing or
                        // unparsable value throws and lands in the handler below.
                        advisory.setExpires(BAbsTime.make(info.elem("expires").string()));
                        advisory.setEffective(BAbsTime.make(info.elem("effective").string()));
                        if (info.elem("description") != null && info.elem("description").string() != null)
                        {
                            advisory.getDescription().setValue(info.elem("description").string());
                        }
                        if (info.elem("instruction") != null && info.elem("instruction").string() != null)
                        {
                            advisory.getInstructions().setValue(info.elem("instruction").string());
                        }
                        if (info.elem("severity") != null)
                        {
                            advisory.getSeverity().setValue(BAdvisorySeverity.make(info.elem("severity").string().toLowerCase()));
                        }
                        if (info.elem("certainty") != null)
                        {
                            advisory.getCertainty().setValue(BAdvisoryCertainty.make(info.elem("certainty").string().toLowerCase()));
                        }
                    }
                    ((BWeatherReport)getParent().getParent()).getCurrent().getAdvisories().advisory(advisory);
                }
                catch (Exception e)
                {
                    // Any failure inside one entry aborts the whole update with a BajaException.
                    // Later entries are then not processed and the cleanup below does not run.
                    throw new BajaException("Unable to process weather advisory details.", e);
                }
            }
            catch (Exception e)
            {
                throw new BajaException("Unable to process weather advisory.", e);
            }
        }
        
        // Advisories whose last update is before loadTime are removed. They are first collected
        // into a list and removed after the cursor finishes, so the container is not changed while
        // it is being walked.
        BAdvisoryContainer advisoryContainer = ((BWeatherReport)getParent().getParent()).getCurrent().getAdvisories();
        SlotCursor cursor = advisoryContainer.getProperties();
        LinkedList remove = new LinkedList();
        while (cursor.next(BAdvisory.class))
        {
            BAdvisory advisory = (BAdvisory)cursor.get();
            if (advisory.getLastUpdate().isBefore(loadTime)) remove.add(advisory);
        }
        for (Iterator i = remove.iterator(); i.hasNext();)
        {
            advisoryContainer.remove((BAdvisory)i.next());
        }
    }
    
    /**
     * Builds alarm source info whose fault and offnormal text slots carry flag 4 and whose source
     * name is formatted from the display name three parents up.
     */
    static BAlarmSourceInfo initAlarmSourceInfo()
    {
      BAlarmSourceInfo asi = new BAlarmSourceInfo();
      asi.setFlags(BAlarmSourceInfo.toFaultText, 4);
      asi.setFlags(BAlarmSourceInfo.toOffnormalText, 4);
      asi.setSourceName(BFormat.make("%parent.parent.parent.displayName%"));
      return asi;
    }

    /**
     * Upper bound on the redirects followed for each feed request.
     */
    private final static int MAX_REDIRECTS = 5;
}
