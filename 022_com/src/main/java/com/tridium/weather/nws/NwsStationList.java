/*
 * Holds the NWS station catalogue, loaded once from an XML resource in the weather module into a
 * static array that all instances share. Lookups scan that array linearly: the lists of states and
 * locations for a state, the station id by exact or partial name match, and the full Station
 * record by id. Stations with an empty name or a zero latitude or longitude are left out of the
 * state and location lists but can still be found by id or name.
 */
package com.tridium.weather.nws;

import java.util.ArrayList;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public final class NwsStationList
{

  public NwsStationList()
  {
    // The array is static, so only the first construction reads the file. If loading fails, the
    // exception is printed and later instances try again.
    if(list == null)
      loadStationList();
  }

  public final String[] getStates() {
    
    ArrayList<String> states = new ArrayList<String>();

    for(int i = 0; i < list.length; i++) {
      Station s = list[i];
      if(!states.contains(s.state)) {
        // States are returned in file order without duplicates. A state appears only if at least
        // one of its stations has a name and non-zero coordinates.
        if(s.name.length() <= 0 || s.latitude == 0 || s.longitude == 0) {
          continue;
        }
        else
        {
          states.add(s.state);
        }
      }    
    }

    return states.<String>toArray(new String[states.size()]);
  }

  public final String[] getLocations(final String state) {
    ArrayList<String> locations = new ArrayList<String>();
    for(int i = 0; i < list.length; i++) {
      Station s = list[i];
      if(state.equals(s.state))
      {
        if(s.name.length() <= 0 || s.latitude == 0 || s.longitude == 0) {
          continue;
        } else {
          locations.add(s.name);
        }
      }    
    }
    return locations.<String>toArray(new String[locations.size()]);
  }

  /**
   * Both the name and the state must match exactly and case-sensitively. A null argument or no
   * match returns an empty string, not null.
   */
  public final String getStationId(String loc, final String state)  {
    if(loc == null || state == null) {
      return "";
    }

    for(int i = 0; i < list.length; i++) {
      Station s = list[i];
      if(loc.equals(s.name) && state.equals(s.state)){
        return s.id;
      }
    }
    return "";
  }

  public final String searchStationId(String loc, String state)  {
    
    for(int i = 0; i < list.length; i++) {
      Station s = list[i];
      // The name is matched as a case-insensitive substring and the state ignoring case, so "rich"
      // finds the first station in the state whose name contains "Rich". No match returns null.
      if(s.name.toLowerCase().indexOf(loc.toLowerCase()) > -1 && state.equalsIgnoreCase(s.state)) {
        return s.id;
      }
    }
    return null;
  }

  public final Station getStation(String id) {

    for(int i = 0; i < list.length; i++) {
      Station s = list[i];
      if(s.id.equals(id)) {
        return s;
      }
    }
    return null;
  }

  private final void loadStationList() {
    try
    {
        // Attributes map as s=state, i=id, n=name, x=latitude, y=longitude, z=zone and c=zip code.
        // Missing coordinates become NaN, and a missing zone or zip code becomes null.
        XParser p = XParser.make(((BIFile)BOrd.make("module://weather/com/tridium/weather/nws/nwsStationList.xml").resolve().get()).getInputStream());
      XElem stationList = p.parse();

      XElem stations[] = stationList.elems();

      list = new Station[stations.length];

      for(int i = 0; i < list.length; i++) {
        Station nws = new Station();
        nws.state = stations[i].get("s", "");
        nws.id = stations[i].get("i", "");
        nws.name = stations[i].get("n", "");
        nws.latitude = stations[i].getd("x", Double.NaN);
        nws.longitude = stations[i].getd("y", Double.NaN);
        nws.zone = stations[i].get("z", null);
        nws.zipCode = stations[i].get("c", null);
        list[i] = nws;
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  private static Station list[] = null;

  public static class Station {
    
    public String state;
    public String id;
    public String name;
    public double latitude;
    public double longitude;
    public String zone;
    public String zipCode;

    public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append(name);
      buf.append(", ").append(state);
      return buf.toString();
    }
  }

}
