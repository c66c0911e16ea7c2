/*
 * Client-side implementation of the data point operations. Each public method packs its arguments
 * into an XmlMessage whose "request" is "eas", whose "classname" is "DataPoint" and whose
 * "command" names the operation, sends it synchronously through the EasClientSession held in mgr,
 * and turns the reply into DataPoint objects, status codes, sample arrays, time series or
 * summaries. Results come back either as child XML objects or as named fields on the reply. When
 * the reply is null, most methods return null, -1, 0 or false rather than throwing. The data
 * access methods that declare EasException first look for a "server exception" field and throw if
 * it is present. Units are sent as a quantity name plus a unit name, looked up in a UnitDatabase
 * that is fetched on first use and kept in a field.
 */
package com.tridium.eas.api;

import com.tridium.eas.util.BoolArray;
import com.tridium.eas.util.CompoundUnitUtil;
import com.tridium.eas.xml.XmlMessage;
import com.tridium.eas.xml.XmlString;
import com.tridium.eas.xml.XmlSupport;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;

/**
 * Client version of DataPoint execution manager
 */
public class DataPointExecCli implements DataPointExec
{

// 
// get utilities
// 
  private EasClientSession mgr;
  /**
   * Keeps the session that carries every request this object sends; all methods share it and none
   * replace it.
   */
  public DataPointExecCli(EasClientSession mgr) { this.mgr = mgr; }

  /**
   * Asks the server for the data points of group grp_id and builds one DataPoint per child object
   * of the reply, resolving each point's Site from its "dpSite" id with Site.get. Returns null
   * when there is no reply or when any member fails to parse, and an empty Vector when the reply
   * has no children.
   */
  public Vector getGroupDataPoints(int grp_id)
  {
    XmlMessage req = new XmlMessage("getGroupDataPoints");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "getGroupDataPoints");
    req.add("group", grp_id);

    // send request to server; data is returned from the function as elements
    // of an XML array
    XmlMessage data = mgr.sendRequest(req);
    // A null reply from sendRequest yields null, so callers cannot tell "no answer" from a failure
    // while parsing members.
    if (data == null) return null;
    // getChildObjects may return null; length then stays 0 and the method returns an empty Vector
    // instead of failing.
    XmlSupport[] xArray = data.getChildObjects();
    int         length = 0;
    if (xArray != null) length = xArray.length;

    // create Vector out of the members
    Vector vector = new Vector();
    try
    {
      boolean is_main;
      double fa = 0.0;
      XmlMessage member;

      for (int i = 0; i < length; i++)
      {
        // Each child is cast to XmlMessage; a child of any other type throws ClassCastException,
        // which the catch below turns into a null result for the whole call.
        member =  (XmlMessage) xArray[i];

        int dpid = member.getInt("dpid");
        String name = member.getString("dpName");
        String stationName = member.getString("dpStationName");
        String descr = member.getString("dpDescr");
        int rcType = member.getInt("dpRcType");
        int rcSubType = member.getInt("dpRcSubType");
        is_main = member.getBoolean("dpIsMain");
        String vType = member.getString("dpVType");
        String vUnit = member.getString("dpVUnit");
        int site = member.getInt("dpSite");
        int meter = member.getInt("dpMeter");
        String faVUnit = member.getString("dpFAVUnit");
        fa = member.getDouble("dpFAValue");
        String pTZ = member.getString("dpTZ");
        // Only "dpFlags" has a default (1 when absent); every other field is read without a
        // default, so one missing field in one member discards the entire list.
        int flags = member.getInt("dpFlags", 1);

        // create one object out of each
        DataPoint pt = DataPoint.get(dpid, name, stationName, descr, flags,
                                      rcType, rcSubType, is_main, vType, vUnit,
                                      (Site) Site.get(site, mgr), meter,
                                      faVUnit, fa, pTZ, true);
        vector.addElement(pt);
      }
    }
    catch (Exception ex)
    {
      // One bad member loses every point already built, because the partly filled Vector is
      // dropped and null is returned.
      ex.printStackTrace();
      return null;
    }
    return vector;
  }


  /**
   * Returns the names of all data points. The reply's child count gives the number of names, but
   * the names themselves are read from flat fields on the reply named "dpName0", "dpName1" and so
   * on.
   */
  public Vector getAllDataPointNames()
  {
    XmlMessage req = new XmlMessage("getAllDataPointNames");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "getAllDataPointNames");

    //send request to server; data is returned from the function as elements
    // of an XML array
    XmlMessage data = mgr.sendRequest(req);
    // No reply gives null; a reply with no children gives an empty Vector.
    if (data == null) return null;
    XmlSupport[] xArray = data.getChildObjects();
    int         length = 0;
    if (xArray != null) length = xArray.length;

    // create Vector out of the members
    Vector vector = new Vector();
    try
    {
      for (int i = 0; i < length; i++)
      {
        // For example, a reply with three children is read as "dpName0", "dpName1" and "dpName2";
        // if any of these fields is missing, the catch returns null for the whole list.
        String name = data.getString("dpName" + i);
        // create one object out of each
        vector.addElement(name);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }

    return vector;
  }


  /**
   * Passes a null Site, so the worker looks up each point's Site from the numeric index with
   * Site.get.
   */
  public Vector getDataPoints(int index)
  {
    return getDataPoints(index, null);
  }


  /**
   * A null site sends -1 as the site id and leaves the Site argument null, so the worker resolves
   * it with Site.get(-1, mgr); a non-null site is attached as it is to every returned point.
   */
  public Vector getDataPoints(Site site)
  {
    int id = -1;
    if (site != null)
      id = site.getId();
    return getDataPoints(id, site);
  }


  /**
   * Shared worker for both public overloads: it sends the site id as "site" and parses each child
   * of the reply into a DataPoint. The members' "dpSite" field is never read here; the Site always
   * comes from the argument or from index.
   */
  private Vector getDataPoints(int index, Site site)
  {
    XmlMessage req = new XmlMessage("getDataPoints");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "getDataPoints");
    req.add("site", index);

    // send request to server; data is returned from the function as elements
    // of an XML array
    XmlMessage data = mgr.sendRequest(req);
    // No reply gives null; any parse failure below also gives null, and an empty child list gives
    // an empty Vector.
    if (data == null) return null;
    XmlSupport[] xArray = data.getChildObjects();
    int  length = 0;
    if (xArray != null) length = xArray.length;

    // create Vector out of the members
    Vector vector = new Vector();
    try
    {
      boolean is_main;
      double fa = 0.0;
      XmlMessage member;

      for (int i = 0; i < length; i++)
      {
        member =  (XmlMessage) xArray[i];

        int dpid = member.getInt("dpid");
        String name = member.getString("dpName");
        String stationName = member.getString("dpStationName");
        String descr = member.getString("dpDescr");
        int rcType = member.getInt("dpRcType");
        int rcSubType = member.getInt("dpRcSubType");
        is_main = member.getBoolean("dpIsMain");
        String vType = member.getString("dpVType");
        String vUnit = member.getString("dpVUnit");
        int meter = member.getInt("dpMeter");
        String faVUnit = member.getString("dpFAVUnit");
        fa = member.getDouble("dpFAValue");
        String pTZ = member.getString("dpTZ");
        // "dpFlags" falls back to 1 when absent, as in the other parsers in this class.
        int flags = member.getInt("dpFlags", 1);
        DataPoint pt;
        // A caller-supplied Site is reused on every point, avoiding one Site.get per point;
        // otherwise the Site is looked up from index on each iteration.
        if (site == null)
          // create one encapsulating object out of each XML node
          pt = DataPoint.get(dpid, name, stationName, descr, flags, rcType,
                                 rcSubType, is_main, vType, vUnit,
                                 (Site) Site.get(index, mgr), meter,
                                 faVUnit, fa, pTZ, true);
        else
          pt = DataPoint.get(dpid, name, stationName, descr, flags, rcType, rcSubType,
                                 is_main, vType, vUnit, site, meter, faVUnit, fa,
                                 pTZ, true);
        vector.addElement(pt);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }

    return vector;
  }


  /**
   * Passes a null Meter, so the worker hands the numeric index to DataPoint.get as the meter of
   * every point.
   */
  public Vector getMeterDPs(int index)
  {
    return getMeterDPs(index, null);
  }


  /**
   * A null meter sends -1 as the meter id; a non-null meter is attached as it is to every returned
   * point.
   */
  public Vector getMeterDPs(Meter meter)
  {
    int id = -1;
    if (meter != null) id = meter.getId();
    return getMeterDPs(id, meter);
  }


  /**
   * Shared worker for the meter queries: it sends the meter id as "meter" and builds a DataPoint
   * from each child. The meter given to DataPoint.get comes from the argument, never from the
   * reply, while the Site is always looked up from each member's "dpSite".
   */
  private Vector getMeterDPs(int index, Meter meter)
  {
    XmlMessage req = new XmlMessage("getMeterDPs");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "getMeterDPs");
    req.add("meter", index);

    // send request to server; data is returned from the function as elements
    // of an XML array
    XmlMessage data = mgr.sendRequest(req);
    // No reply gives null; a parse failure in any member also gives null for the whole result.
    if (data == null) return null;
    XmlSupport[] xArray = data.getChildObjects();
    int         length = 0;
    if (xArray != null) length = xArray.length;

    // create Vector out of the members
    Vector vector = new Vector();
    try
    {
      boolean is_main;
      double fa = 0.0;
      XmlMessage member;

      for (int i = 0; i < length; i++)
      {
        member =  (XmlMessage) xArray[i];

        int dpid = member.getInt("dpid");
        String name = member.getString("dpName");
        String stationName = member.getString("dpStationName");
        String descr = member.getString("dpDescr");
        int rcType = member.getInt("dpRcType");
        int rcSubType = member.getInt("dpRcSubType");
        is_main = member.getBoolean("dpIsMain");
        String vType = member.getString("dpVType");
        String vUnit = member.getString("dpVUnit");
        int site = member.getInt("dpSite");
        String faVUnit = member.getString("dpFAVUnit");
        fa = member.getDouble("dpFAValue");
        String pTZ = member.getString("dpTZ");
        int flags = member.getInt("dpFlags", 1);
        DataPoint pt;
        // With no Meter object the int index is passed as the meter argument; with one, the Meter
        // itself is passed, so the two branches call DataPoint.get with different argument types
        // in that position.
        if (meter == null)
        {
          // create one object out of each
          pt = DataPoint.get(dpid, name, stationName, descr, flags,
                                 rcType, rcSubType, is_main, vType,
                                 vUnit, (Site) Site.get(site, mgr),
                                 index, faVUnit, fa, pTZ, true);
        }
        else
        {
          pt = DataPoint.get(dpid, name, stationName, descr, flags,
                                 rcType, rcSubType, is_main, vType,
                                 vUnit, (Site) Site.get(site, mgr), meter,
                                 faVUnit, fa, pTZ, true);
        }
        vector.addElement(pt);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }

    return vector;
  }


  /**
   * Loads one data point by id. The reply is parsed with the same per-member loop as the list
   * queries, and only the first resulting DataPoint is returned; null comes back for no reply, a
   * reply with no children, or any parse failure.
   */
  public DataPoint load(int index)
  {
    XmlMessage req = new XmlMessage("load");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "load");
    req.add("dpid", index);

    // send request to server; data is returned from the function as elements
    // of an XML array
    XmlMessage data = mgr.sendRequest(req);
    // A null reply gives null here, the same result as a reply with an empty child list.
    if (data == null) return null;
    XmlSupport[] xArray = data.getChildObjects();
    int length = 0;
    if (xArray != null) length = xArray.length;

    Vector   vector = new Vector();
    try
    {
      boolean is_main;
      double fa = 0.0;
      XmlMessage member;

      for (int i = 0; i < length; i++)
      {
        member =  (XmlMessage) xArray[i];

        int dpid = member.getInt("dpid");
        String name = member.getString("dpName");
        String stationName = member.getString("dpStationName");
        String descr = member.getString("dpDescr");
        int rcType = member.getInt("dpRcType");
        int rcSubType = member.getInt("dpRcSubType");
        is_main = member.getBoolean("dpIsMain");
        String vType = member.getString("dpVType");
        String vUnit = member.getString("dpVUnit");
        int site = member.getInt("dpSite");
        int meter = member.getInt("dpMeter");
        String faVUnit = member.getString("dpFAVUnit");
        fa = member.getDouble("dpFAValue");
        String pTZ = member.getString("dpTZ");
        int flags = member.getInt("dpFlags", 1);

        // create one object out of each
        DataPoint pt = DataPoint.get(dpid, name, stationName, descr, flags,
                                       rcType, rcSubType, is_main, vType, vUnit,
                                       (Site) Site.get(site, mgr), meter, faVUnit, fa,
                                       pTZ, true);
        vector.addElement(pt);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
    // When the server returns more than one member, every member is still built, but only element
    // 0 is returned and the rest are dropped.
    if (vector.size() > 0)
      return (DataPoint) vector.elementAt(0);
    else
      return null;
  }


  /**
   * Sends the caller's string unchanged as the "points" field of a "getDataPointsFromList"
   * command; the format of the list is left to the server. Each child of the reply becomes a
   * DataPoint with Site and meter ids taken from the member.
   */
  public Vector getDataPoints(String points)
  {
    XmlMessage req = new XmlMessage("getDataPointsFromList");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "getDataPointsFromList");
    req.add("points", points);

    // send request to server; data is returned from the function as elements
    // of an XML array
    XmlMessage dataMessage = mgr.sendRequest(req);
    // No reply gives null; an empty child list gives an empty Vector.
    if (dataMessage == null) return null;
    XmlSupport[] xArray = dataMessage.getChildObjects();
    int         length = 0;
    if (xArray != null) length = xArray.length;

    // create Vector out of the members
    Vector vector = new Vector();
    try
    {
      boolean is_main;
      double fa = 0.0;
      XmlMessage member;

      for (int i = 0; i < length; i++)
      {
        member =  (XmlMessage) xArray[i];

        int dpid = member.getInt("dpid");
        String name = member.getString("dpName");
        String stationName = member.getString("dpStationName");
        String descr = member.getString("dpDescr");
        int rcType = member.getInt("dpRcType");
        int rcSubType = member.getInt("dpRcSubType");
        is_main = member.getBoolean("dpIsMain");
        String vType = member.getString("dpVType");
        String vUnit = member.getString("dpVUnit");
        int site = member.getInt("dpSite");
        int meter = member.getInt("dpMeter");
        String faVUnit = member.getString("dpFAVUnit");
        fa = member.getDouble("dpFAValue");
        String pTZ = member.getString("dpTZ");
        // Flags default to 1 when the member has no "dpFlags" field.
        int flags = member.getInt("dpFlags", 1);

        DataPoint pt;

        // create one object out of each
        pt = DataPoint.get(dpid, name, stationName, descr, flags, rcType,
                               rcSubType, is_main, vType, vUnit,
                               (Site) Site.get(site, mgr), meter,
                               faVUnit, fa, pTZ, true);
        vector.addElement(pt);
      }
    }
    catch (Exception ex)
    {
      // Any failure while parsing a member discards the whole result and returns null.
      ex.printStackTrace();
      return null;
    }

    return vector;
  }


  /**
   * Asks the server whether the named data point is multistate. The result is false for a null
   * reply, a missing "multistate" field or any read error, so false does not tell the caller
   * whether the server answered at all.
   */
  public boolean isMultistate(String dpName)
  {
    boolean multistate = false;

    XmlMessage req = new XmlMessage("isMultistate");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "isMultistate");
    req.add("dpName", dpName);

    // send request to server; data is returned from the function as elements
    XmlMessage data = mgr.sendRequest(req);
    try
    {
      // A null reply skips the read and leaves the initial false.
      if (data != null)
        multistate = data.getBoolean("multistate");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return false;
    }
    return multistate;
  }
  ////////////////////////////    SPECIAL METHODS  /////////////////////////////

  public final int getAvailableLicensedDataPointCount()
  {
    // Starts at 0; that value is returned for a null reply and, after printing the stack trace,
    // for a reply without a readable "count" field.
    int count = 0;
    XmlMessage req = new XmlMessage("availableLicensed");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "availableLicensed");

    XmlMessage response = mgr.sendRequest(req);
    try
    {
      // The reply carries the number of licensed data points still available in a single "count"
      // field.
      if (response != null)
        count = response.getInt("count");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    return count;
  }


  ////////////////////////////////////////////////////////////////////////////
  //////////////////////////////  CRUD METHODS  //////////////////////////////
  ////////////////////////////////////////////////////////////////////////////

//
// link management utility
//
  public int remGroupLink(int dpid, int grpid)
  {
    // Removes the link between data point dpid and group grpid. The reply is not examined, so this
    // always returns 0, whether the server removed the link, refused it or sent nothing back.
    XmlMessage req = new XmlMessage("remGroupLink");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "remGroupLink");
    req.add("grpid", grpid);
    req.add("dpid", dpid);

    // send request synchronously to server
    mgr.sendRequest(req);
    return 0;
  }


  /**
   * Adds a link between data point dpid and group grpid. Like remGroupLink, it ignores the reply
   * and always returns 0.
   */
  public int addGroupLink(int dpid, int grpid)
  {
    XmlMessage req = new XmlMessage("addGroupLink");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "addGroupLink");
    req.add("grpid", grpid);
    req.add("dpid", dpid);

    // send request synchronously to server
    mgr.sendRequest(req);
    return 0;
  }


  /**
   * Creates a data point on the server and returns the new id from the reply's "dpid" field. It
   * returns -1 when there is no reply, when the reply carries a "server exception" field (the
   * message is printed to standard output), or when "dpid" cannot be read.
   */
  public int create(
    String name,
    String station_name,
    String descr,
    int flags,
    int rc_type,
    int rc_subtype,
    boolean is_main,
    String vtype,
    String vunit,
    int site,
    int meter,
    String floorarea_vunit,
    double floorarea_value,
    String time_zone)
  {
    XmlMessage req = new XmlMessage("create");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "create");
    req.add("name", name);
    req.add("station_name", station_name);
    req.add("descr", descr);
    req.add("rc_type", rc_type);
    req.add("rc_subtype", rc_subtype);
    req.add("is_main", is_main);
    req.add("vtype", vtype);
    req.add("vunit", vunit);
    req.add("site", site);
    req.add("meter", meter);
    req.add("floorarea_vunit", floorarea_vunit);
    req.add("floorarea_value", floorarea_value);
    req.add("time_zone", time_zone);
    req.add("flags", flags);
    // send request synchronously to server
    XmlMessage    data = mgr.sendRequest(req);

    // A null reply is reported as -1, the same value used for server-side and parse failures.
    if (data == null) return -1;

    String server_exception;
    int dpid = -1;

    try
    {
      // The two-argument getString returns null when the field is absent, so a normal reply does
      // not go through the catch block here.
      server_exception = data.getString("server exception", null);
      if (server_exception != null)
      {
        System.out.println(server_exception);
        return dpid;
      }

      // Only reached when no server exception was reported; if this read throws, dpid stays -1 and
      // that is returned.
      dpid = data.getInt("dpid");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return dpid;
  }


  /**
   * Sends the full set of data point fields for dpid and returns the server's integer "status". It
   * returns -1 when there is no reply or when the status cannot be read.
   */
  public int update(
    int dpid,
    String name,
    String station_name,
    String descr,
    int flags,
    int rc_type,
    int rc_subtype,
    boolean is_main,
    String vtype,
    String vunit,
    int site,
    int meter,
    String floorarea_vunit,
    double floorarea_value,
    String time_zone)
  {
    XmlMessage req = new XmlMessage("update");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "update");
    req.add("dpid", dpid);
    req.add("name", name);
    req.add("station_name", station_name);
    req.add("descr", descr);
    req.add("rc_type", rc_type);
    req.add("rc_subtype", rc_subtype);
    req.add("is_main", is_main);
    req.add("vtype", vtype);
    req.add("vunit", vunit);
    req.add("site", site);
    req.add("meter", meter);
    req.add("floorarea_vunit", floorarea_vunit);
    req.add("floorarea_value", floorarea_value);
    req.add("time_zone", time_zone);
    req.add("flags", flags);
    // send request synchronously to server
    XmlMessage dataMsg = mgr.sendRequest(req);
    // A null reply returns -1 before any parsing.
    if (dataMsg == null) return -1;

    try
    {
      // The status is passed through as the server sends it; this method does not interpret it.
      return dataMsg.getInt("status");
    }

    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return -1;
  }


  /**
   * Asks the server to erase the data point, sending both its id and its name. It returns the
   * reply's "status", or -1 for no reply or an unreadable status.
   */
  public int erase(int dpid, String name)
  {
    XmlMessage req = new XmlMessage("erase");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "erase");
    req.add("dpid", dpid);
    req.add("name", name);

    // send request synchronously to server
    XmlMessage    data = mgr.sendRequest(req);
    if (data == null) return -1;

    try
    {
      return data.getInt("status");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return -1;
  }               // end erase


  //////////////////////////// DATA ACCESS METHODS  /////////////////////////////

  public double getTotal(
    String name,
    EasLocalTime first,
    EasLocalTime last,
    BTimeZone timeZone)
  {
    // Requests the server-computed total for the named point between first and last. first, last
    // and timeZone are dereferenced while the request is built, so a null for any of them throws
    // before anything is sent.
    XmlMessage req = new XmlMessage("getTotal");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "getTotal");
    req.add("name", name);
    // Times go over the wire as EasLocalTime.toSerializedLong values, and the time zone as its id.
    req.add("first", first.toSerializedLong());
    req.add("last", last.toSerializedLong());
    req.add("tz", timeZone.getId());

    // send request synchronously to server
    XmlMessage data = mgr.sendRequest(req);
    // 0.0 is returned for a null reply and for an unreadable "total", so a genuine zero total
    // looks the same as a failure.
    double total = 0.0;
    if (data == null) return total;

    try
    {
      total = data.getDouble("total");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return total;
  }


  public DataSample[]  getRawData(
    String dpName,
    EasLocalTime first,
    EasLocalTime last,
    BTimeZone timeZone,
    BUnit unit)
      throws EasException
  {
    // Builds a request for the stored samples of dpName in [first, last], asking for values in the
    // given unit. The reply's children each become one DataSample of timestamp, value and status,
    // in reply order.
    XmlMessage xml = new XmlMessage("getRawData");
    xml.add("request", "eas");
    xml.add("classname", "DataPoint");
    xml.add("command", "getRawData");
    xml.add("name", dpName);
    xml.add("first", first.toSerializedLong());
    xml.add("last", last.toSerializedLong());
    xml.add("tz", timeZone.getId());

    // The unit database is fetched on first use and kept in the field, so later calls from any
    // method of this object reuse it.
    if (unitDatabase == null)
      unitDatabase = UnitDatabase.getDefault();

    // A null unit is replaced with BUnit.NULL. vtype becomes the unit's quantity name, or the
    // empty string when the database has no quantity for that unit; vunit is the unit's own name.
    if (unit == null) unit = BUnit.NULL;
    String unitTag = (unitDatabase.getQuantity(unit) != null) ? unitDatabase.getQuantity(unit).getName() : "";
    xml.add("vtype", unitTag);
    xml.add("vunit", unit.getUnitName());

    // send request synchronously to server; data is returned from the function
    // as elements of an XML array
    XmlMessage data = mgr.sendRequest(xml);
    DataSample[] datarray = null;

    // A null reply returns a null array instead of throwing.
    if (data == null) return datarray;

    //sniff for server side exception before proceeding
    String serExMsg = null;
    // The one-argument getString is read inside a try with an empty catch, so when the lookup
    // fails serExMsg stays null and parsing goes on as normal.
    try
    {
      serExMsg = data.getString("server exception");
    }
    catch (Exception e)
    {
    } // OK, no exception
    if (serExMsg != null)
    {
      // When the server also names a lexicon module, the error is raised as a
      // LocalizableRuntimeException built from that module, the "lexiconKey" and every
      // "lexiconArgument" entry converted to a string; without a module it becomes an EasException
      // carrying the raw message.
      String lexiconModule;
      if ((lexiconModule = data.getString("lexiconModule", null)) != null)
      {
        String lexiconKey = data.getString("lexiconKey", null);
        XmlSupport[] arglist = data.list("lexiconArgument");
        int alen = (arglist != null) ? arglist.length : 0;
        // argv is null rather than empty when there are no arguments; for example, two
        // "lexiconArgument" entries give argv of length 2 in the order returned by list.
        String argv[] = (alen > 0) ? new String[alen] : null;
        for (int i = 0; i < alen; ++i)
        {
          argv[i] = ((XmlString) arglist[i]).getValue();
        }
        throw new LocalizableRuntimeException(lexiconModule, lexiconKey, argv);
      }
      else
        throw new EasException(serExMsg);
    }

    XmlSupport[] xArray = data.getChildObjects();
    int           length = 0;
    if (xArray != null) length = xArray.length;

    // The array is sized from the child count before parsing; if member i fails, the error is
    // printed and the array is still returned, with entries i and beyond left null.
    datarray = new DataSample[length];
    try
    {
      long timestamp = 0;
      double value = 0.0;
      int status = 0;
      XmlMessage member;

      for (int i = 0; i < length; i++)
      {
        // extract data from each XML node
        member =  (XmlMessage) xArray[i];
        timestamp = member.getLong("timestamp");
        value = member.getDouble("value");
        status = member.getInt("status");

        // create DataSample out of each
        datarray[i] = new DataSample(timestamp, value, status);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    return datarray;
  }


  public TSDataFloat getData(
    String dpName,
    EasLocalTime first,
    EasLocalTime last,
    BTimeZone timeZone,
    RestorationMethod method,
    BUnit unit,
    TimeInterval interval,
    boolean dataCleanse, int cleanseFlag, double cleanseCutoff,
    boolean dpNormalization, DataPoint normalizeDP)
      throws EasException
  {
    // Requests an interval time series for dpName from first to last, using the restoration
    // method, interval, unit, cleansing options and optional normalizer. The result is a
    // TSDataFloat starting at first, with one value per reply child and an optional quality mask.
    XmlMessage xml = new XmlMessage("getData");
    xml.add("request", "eas");
    xml.add("classname", "DataPoint");
    xml.add("command", "getData");
    xml.add("name", dpName);
    xml.add("first", first.toSerializedLong());
    xml.add("last", last.toSerializedLong());
    xml.add("tz", timeZone.getId());
    xml.add("accum", method.getId());
    xml.add("interval", interval.getNUnits());
    xml.add("intl_unit", interval.getUnit());
    // The "incremental" flag is always sent as true from this client.
    xml.add("incremental", true);
    if (unitDatabase == null)
      unitDatabase = UnitDatabase.getDefault();

    // The same unit handling as getRawData: a null unit becomes BUnit.NULL, and an unknown
    // quantity is sent as the empty string.
    if (unit == null) unit = BUnit.NULL;
    String unitTag = (unitDatabase.getQuantity(unit) != null) ? unitDatabase.getQuantity(unit).getName() : "";
    xml.add("vtype", unitTag);
    xml.add("vunit", unit.getUnitName());
    xml.add("data_cleanse", dataCleanse);
    xml.add("cleanse_w", cleanseFlag);
    xml.add("cleanse_p", cleanseCutoff);
    xml.add("dpNormalization", dpNormalization);
    // The "dpNormalization" flag is always sent, but the normalizer id only when the flag is set
    // and a normalizing point is given.
    if (dpNormalization && normalizeDP != null)
      xml.add("normalizer", normalizeDP.getId());
    XmlMessage data = mgr.sendRequest(xml);

    TSDataFloat tsdata = null;
    // A null reply gives a null series.
    if (data == null) return tsdata;

    //sniff for server side exception before proceeding
    String serExMsg = null;
    try
    {
      serExMsg = data.getString("server exception");
    }
    catch (Exception e)
    {
    }	// OK, no exception
    // Unlike getRawData, a server exception here always becomes an EasException, with no lexicon
    // lookup.
    if (serExMsg != null) throw new EasException(serExMsg);

    try
    {
      XmlSupport[] xArray = data.getChildObjects();
      int           length = 0;
      if (xArray != null) length = xArray.length;

      // Values follow reply order. After the loop, when normalization is on and a normalizing
      // point was given, the returned unit is the compound of the requested unit and that point's
      // unit, built with CompoundUnitUtil.make.
      double[] values = new double[length];
      BoolArray quality = null;
      XmlMessage member;

      for (int i = 0; i < length; i++)
      {
        // read the value and validity of each
        member =  (XmlMessage) xArray[i];
        values[i] = member.getDouble("value");
        if (!member.getBoolean("valid"))
        {
          // The quality mask is created only when the first invalid value appears: it is allocated
          // with one slot per value, every slot is set true, and setf is applied to each invalid
          // index. For example, four values with only index 2 invalid produce a mask of length 4
          // where setf was applied to slot 2 alone. When every value is valid, quality stays null.
          if (quality == null)
          {
            quality = new BoolArray(length);
            quality.setAll(true);
          }
          quality.setf(i);
        }
      }

      // correct the units on the TS we are about to return
      if (dpNormalization && normalizeDP != null)
        unit = CompoundUnitUtil.make(unit, normalizeDP.getUnit());

      // create TSDataFloat out of the values
      tsdata = new TSDataFloat(first, timeZone, interval, unit,
                                               values, quality);
    }
    catch (Exception ex)
    {
      // A parse failure is printed and tsdata, still null, is returned.
      ex.printStackTrace();
    }
    return tsdata;
  }


  public TSDataSummary getAggregatedSummaryNorm(
                DPNormInfo[] dpNormInfoList,
                EasLocalTime first,
                EasLocalTime last,
                RestorationMethod method,
                RollupMethod rollupMethod,
                BUnit outputUnit,
                boolean normByFloorArea,
                BUnit floorAreaUnit,
                boolean doTemperature,
                double normTemperature,
                BUnit temperatureUnit,
                int incl_wdays, int excl_wdays,
                TimeInterval rollupInterval,
                int cycle,
                boolean dataCleanse, int cleanseFlag, double cleanseCutoff,
                boolean dpNormalization, DataPoint normalizeDP)
      throws EasException
  {
    // Requests one combined summary over several data points, each described by a DPNormInfo, with
    // optional weather normalization, floor-area normalization, cleansing and normalization by
    // another data point. Each child of the reply becomes one DataSummaryElement of the returned
    // TSDataSummary.
    XmlMessage xml = new XmlMessage("getAggregatedSummaryNorm");
    xml.add("request", "eas");
    xml.add("classname", "DataPoint");
    xml.add("command", "getAggregatedSummaryNorm");
    xml.add("first", first.toSerializedLong());
    xml.add("last", last.toSerializedLong());
    xml.add("accum", method.getId());
    xml.add("rollupMethod", rollupMethod.getId());
    xml.add("incl_wdays", incl_wdays);
    xml.add("excl_wdays", excl_wdays);
    xml.add("rollup_intl", rollupInterval.getNUnits());
    xml.add("rollup_unit", rollupInterval.getUnit());

    if (unitDatabase == null)
      unitDatabase = UnitDatabase.getDefault();

    // A null output unit is sent as BUnit.NULL, with its quantity name or the empty string as the
    // tag.
    if (outputUnit == null) outputUnit = BUnit.NULL;
    String unitTag = (unitDatabase.getQuantity(outputUnit) != null) ? unitDatabase.getQuantity(outputUnit).getName() : "";
    xml.add("ounit_tag", unitTag);
    xml.add("ounit_id", outputUnit.getUnitName());
    xml.add("cycle", cycle);
    //Start Weather Normalization 
    xml.add("doTemperature", doTemperature);
    xml.add("normTemperature", normTemperature);
    // The temperature unit is looked up only when doTemperature is true; otherwise the
    // placeholders "misc" and the literal string "null" are sent. When it is true, temperatureUnit
    // must be non-null and have a quantity in the database, or the lookup throws while the request
    // is built.
    xml.add("temperatureUnitOutTag", doTemperature ? unitDatabase.getQuantity(temperatureUnit).getName() : "misc");
    xml.add("temperatureUnitOutId", doTemperature ? temperatureUnit.getUnitName() : "null");

    /*Floor area change*/
    xml.add("normByFloorArea", normByFloorArea);
    // The floor-area unit follows the same pattern: looked up only when normByFloorArea is true,
    // otherwise sent as "misc" and "null".
    xml.add("floorAreaUnitTag", (normByFloorArea ? unitDatabase.getQuantity(floorAreaUnit).getName() : "misc"));
    xml.add("floorAreaUnitId", (normByFloorArea ? floorAreaUnit.getUnitName() : "null"));

    xml.add("data_cleanse", dataCleanse);
    xml.add("cleanse_w", cleanseFlag);
    xml.add("cleanse_p", cleanseCutoff);
    xml.add("dpNormalization", dpNormalization);
    if (dpNormalization && normalizeDP != null)
      xml.add("normalizer", normalizeDP.getId());
    // Each DPNormInfo serializes itself with toXmlMessage and is attached as nested message
    // "dps0", "dps1" and so on; dpNormInfoList must be non-null.
    for (int i = 0; i < dpNormInfoList.length; i++)
    {
      XmlMessage dpNormalizationXml = dpNormInfoList[i].toXmlMessage();
      xml.add("dps" + i, dpNormalizationXml);
    }
    XmlMessage data = mgr.sendRequest(xml);

    // A null reply returns null without any check for a server exception field.
    if (data == null) return null;

    try
    {
      XmlMessage member;
      // Each child is read as the nine summary fields: total consumption, average, minimum and
      // peak demand with the dates of the minimum and peak, count, good count and number of
      // cycles.
      XmlSupport[] xArray = data.getChildObjects();
      int           length = 0;
      if (xArray != null) length = xArray.length;
      DataSummaryElement[] elements = new DataSummaryElement[length];
      double totalConsumption = 0.0;
      double avgDemand = 0.0;
      double minDemand = 0.0;
      long dateOfMinDemand = 0;
      double peakDemand = 0.0;
      long dateOfPeakDemand = 0;
      int count = 0;
      int goodCount = 0;
      int ncycles = 0;

      for (int i = 0; i < length; i++)
      {
        // create a DataSummaryElement out of each
        member =  (XmlMessage) xArray[i];
        totalConsumption = member.getDouble("dtSumTotalConsumption");
        avgDemand = member.getDouble("dtSumAvgDemand");
        minDemand = member.getDouble("dtSumMinDemand");
        dateOfMinDemand = member.getLong("dtSumDateOfMinDemand");
        peakDemand = member.getDouble("dtSumPeakDemand");
        dateOfPeakDemand = member.getLong("dtSumDateOfPeakDemand");
        count = member.getInt("dtSumCount");
        goodCount = member.getInt("dtGoodCount");
        ncycles = member.getInt("dtSumNCycles");

        elements[i] = new DataSummaryElement(
          totalConsumption,
          avgDemand,
          minDemand,
          dateOfMinDemand,
          peakDemand,
          dateOfPeakDemand,
          count,
          goodCount,
          ncycles);
      }

      // correct the units on the TS we are about to return
      if (dpNormalization && normalizeDP != null)
        outputUnit = CompoundUnitUtil.make(outputUnit, normalizeDP.getUnit());

      // The output unit is first combined with the normalizing point's unit and then with the
      // floor-area unit, in that order. The result takes its time zone from the first DPNormInfo;
      // an empty list makes that index fail inside the try, so the method prints the error and
      // returns null.
      if (normByFloorArea)
        outputUnit = CompoundUnitUtil.make(outputUnit, floorAreaUnit);
      // create the TSDataSummary from the DataSummaryElements
      return new TSDataSummary(first, dpNormInfoList[0].tz,
                               rollupInterval, outputUnit, elements);
    }
    catch (Exception ex)
    {
      // Any parse failure, including a missing summary field in one child, gives null for the
      // whole summary.
      ex.printStackTrace();
    }

    return null;
  }

  public TSDataSummary getAggregatedSummary(
    String[] dpNames,
    EasLocalTime first,
    EasLocalTime last,
    BTimeZone[] tzs,
    RestorationMethod method,
    int incl_wdays, int excl_wdays,
    TimeInterval rollupInterval,
    int cycle,
    double[] coeffs,
    BUnit[] units,
    BUnit outputUnit,
    int aggregationMethod,
    TimeInterval interval,
    boolean dataCleanse, int cleanseFlag, double cleanseCutoff,
    boolean dpNormalization, DataPoint normalizeDP)
  {
    // Requests a summary that aggregates several data points, described by parallel arrays
    // dpNames, coeffs, units and tzs. Every array must be at least as long as dpNames. This method
    // does not look for a "server exception" field before parsing.
    XmlMessage xml = new XmlMessage("getAggregatedSummary");
    xml.add("request", "eas");
    xml.add("classname", "DataPoint");
    xml.add("command", "getAggregatedSummary");

    // Each point becomes a nested "row" message holding its name, coefficient, unit tag, unit id
    // and time-zone id; for example, two names give "row0" and "row1" on the request.
    for (int i = 0; i < dpNames.length; i++)
    {
      XmlMessage row = new XmlMessage("row" + i);
      row.add("names", dpNames[i]);
      row.add("coeffs", coeffs[i]);

      if (unitDatabase == null)
        unitDatabase = UnitDatabase.getDefault();

      // A null entry in units is replaced with BUnit.NULL in the caller's own array, so the caller
      // sees the change after the call.
      if (units[i] == null) units[i] = BUnit.NULL;
      String unitTag2 = (unitDatabase.getQuantity(units[i]) != null) ? unitDatabase.getQuantity(units[i]).getName() : "";
      row.add("unit_tag", unitTag2);
      row.add("unit_id", units[i].getUnitName());
      row.add("tz", tzs[i].getId());
      xml.add("row" + i, row);
    }

    xml.add("first", first.toSerializedLong());
    xml.add("last", last.toSerializedLong());
    xml.add("accum", method.getId());
    xml.add("incl_wdays", incl_wdays);
    xml.add("excl_wdays", excl_wdays);
    xml.add("aggregation_method", aggregationMethod);
    xml.add("rollup_intl", rollupInterval.getNUnits());
    xml.add("rollup_unit", rollupInterval.getUnit());
    xml.add("interval", interval.getNUnits());
    xml.add("intl_unit", interval.getUnit());

    // The loop above has already set the database whenever dpNames is non-empty, so this check
    // only acts when there are no rows.
    if (unitDatabase == null)
      unitDatabase = UnitDatabase.getDefault();

    if (outputUnit == null) outputUnit = BUnit.NULL;
    String unitTag = (unitDatabase.getQuantity(outputUnit) != null) ? unitDatabase.getQuantity(outputUnit).getName() : "";
    xml.add("ounit_tag", unitTag);
    xml.add("ounit_id", outputUnit.getUnitName());
    xml.add("cycle", cycle);
    xml.add("data_cleanse", dataCleanse);
    xml.add("cleanse_w", cleanseFlag);
    xml.add("cleanse_p", cleanseCutoff);
    xml.add("dpNormalization", dpNormalization);
    if (dpNormalization && normalizeDP != null)
      xml.add("normalizer", normalizeDP.getId());
    XmlMessage data = mgr.sendRequest(xml);

    // No reply gives null.
    if (data == null) return null;

    // The summary elements are parsed as in getAggregatedSummaryNorm; the result uses tzs[0] as
    // its time zone, and its unit is combined with the normalizer's unit only when normalization
    // is on and a normalizer is given. An empty tzs throws inside this try and leads to a null
    // result.
    try
    {
      XmlMessage member;
      XmlSupport[] xArray = data.getChildObjects();
      int           length = 0;
      if (xArray != null) length = xArray.length;
      DataSummaryElement[] elements = new DataSummaryElement[length];
      double totalConsumption = 0.0;
      double avgDemand = 0.0;
      double minDemand = 0.0;
      long dateOfMinDemand = 0;
      double peakDemand = 0.0;
      long dateOfPeakDemand = 0;
      int count = 0;
      int goodCount = 0;
      int ncycles = 0;

      for (int i = 0; i < length; i++)
      {
        // create a DataSummaryElement out of each
        member =  (XmlMessage) xArray[i];
        totalConsumption = member.getDouble("dtSumTotalConsumption");
        avgDemand = member.getDouble("dtSumAvgDemand");
        minDemand = member.getDouble("dtSumMinDemand");
        dateOfMinDemand = member.getLong("dtSumDateOfMinDemand");
        peakDemand = member.getDouble("dtSumPeakDemand");
        dateOfPeakDemand = member.getLong("dtSumDateOfPeakDemand");
        count = member.getInt("dtSumCount");
        goodCount = member.getInt("dtGoodCount");
        ncycles = member.getInt("dtSumNCycles");

        elements[i] = new DataSummaryElement(
          totalConsumption,
          avgDemand,
          minDemand,
          dateOfMinDemand,
          peakDemand,
          dateOfPeakDemand,
          count,
          goodCount,
          ncycles);
      }

      // correct the units on the TS we are about to return
      if (dpNormalization && normalizeDP != null)
        outputUnit = CompoundUnitUtil.make(outputUnit, normalizeDP.getUnit());
      // create the TSDataSummary from the DataSummaryElements
      return new TSDataSummary(first, tzs[0],
                               rollupInterval, outputUnit, elements);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    return null;
  }


  public TSDataSummary getDataSummary(
    String name,
    EasLocalTime first,
    EasLocalTime last,
    BTimeZone timeZone,
    RestorationMethod method,
    int incl_wdays, int excl_wdays,
    BUnit inUnit,
    BUnit outUnit,
    TimeInterval rollupInterval,
    int cycle,
    double normCoeff,
    BUnit normUnit,
    String temperatureLogName,
    BUnit temperatureUnit,
    double normTemperature,
    TimeInterval interval,
    boolean dataCleanse, int cleanseFlag, double cleanseCutoff,
    boolean dpNormalization, DataPoint normalizeDP)
      throws EasException
  {
    // Requests the rolled-up summary of one data point, with separate input and output units, an
    // optional normalization coefficient and unit, optional weather normalization from a
    // temperature log, and cleansing and normalizer options. Reply children become the elements of
    // a TSDataSummary in timeZone.
    XmlMessage req = new XmlMessage("getDataSummary");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "getDataSummary");
    req.add("name", name);
    req.add("first", first.toSerializedLong());
    req.add("last", last.toSerializedLong());
    req.add("tz", timeZone.getId());
    req.add("accum", method.getId());
    req.add("incl_wdays", incl_wdays);
    req.add("excl_wdays", excl_wdays);
    req.add("rollup_intl", rollupInterval.getNUnits());
    req.add("rollup_unit", rollupInterval.getUnit());
    req.add("cycle", cycle);
    req.add("interval", interval.getNUnits());
    req.add("intl_unit", interval.getUnit());

    if (unitDatabase == null)
      unitDatabase = UnitDatabase.getDefault();

    // The input unit goes out as "vtype"/"vunit" and the output unit as "otype"/"ounit"; each
    // becomes BUnit.NULL when null, with an empty tag when its quantity is unknown.
    if (inUnit == null) inUnit = BUnit.NULL;
    String unitTag = (unitDatabase.getQuantity(inUnit) != null) ? unitDatabase.getQuantity(inUnit).getName() : "";
    req.add("vtype", unitTag);
    req.add("vunit", inUnit.getUnitName());

    if (outUnit == null) outUnit = BUnit.NULL;
    String tag = (unitDatabase.getQuantity(outUnit) != null) ? unitDatabase.getQuantity(outUnit).getName() : "";
    req.add("otype", tag);
    req.add("ounit", outUnit.getUnitName());

    req.add("normCoeff", normCoeff);

    // A non-null temperature log name turns weather normalization on. temperatureUnit must then be
    // non-null and have a quantity, because its tag is looked up without a fallback.
    if (temperatureLogName != null)
    {
      req.add("doWeather", true);

      req.add("temperatureLog", temperatureLogName);
      req.add("temperatureUnitTag", unitDatabase.getQuantity(temperatureUnit).getName());
      req.add("temperatureUnitId", temperatureUnit.getUnitName());
      req.add("normTemperature", normTemperature);
    }
    else
      req.add("doWeather", false);

    // The normalization unit is sent only when the coefficient is neither 1 nor 0; for example 0.5
    // sends the tags, while 1.0 or 0.0 sends the coefficient alone. In that case a null normUnit
    // is replaced with BUnit.NULL first.
    if (normCoeff != 1. && normCoeff != 0.)
    {
      if (normUnit == null) normUnit = BUnit.NULL;
      String normTag = (unitDatabase.getQuantity(normUnit) != null) ?
                          unitDatabase.getQuantity(normUnit).getName() : "";
      req.add("normUnitTag", normTag);
      req.add("normUnitId", normUnit.getUnitName());
    }

    req.add("data_cleanse", dataCleanse);
    req.add("cleanse_w", cleanseFlag);
    req.add("cleanse_p", cleanseCutoff);
    req.add("dpNormalization", dpNormalization);

    if (dpNormalization && normalizeDP != null)
      req.add("normalizer", normalizeDP.getId());

    XmlMessage data = mgr.sendRequest(req);

    // A null reply gives null.
    if (data == null) return null;

    //sniff for server side exception before proceeding
    String serExMsg = null;
    try
    {
      serExMsg = data.getString("server exception");
    }
    catch (Exception e)
    {
    } // OK, no exception
    // A server exception becomes an EasException before any child is parsed.
    if (serExMsg != null) throw new EasException(serExMsg);

    try
    {
      XmlMessage member;
      XmlSupport[] xArray = data.getChildObjects();
      int           length = 0;
      if (xArray != null) length = xArray.length;
      // One element is built per child, with the same nine summary fields read by the other
      // summary methods.
      DataSummaryElement[] elements = new DataSummaryElement[length];
      double totalConsumption = 0.0;
      double avgDemand = 0.0;
      double minDemand = 0.0;
      long dateOfMinDemand = 0;
      double peakDemand = 0.0;
      long dateOfPeakDemand = 0;
      int count = 0;
      int goodCount = 0;
      int ncycles = 0;

      for (int i = 0; i < length; i++)
      {
        // create a DataSummaryElement out of each
        member =  (XmlMessage) xArray[i];
        totalConsumption = member.getDouble("dtSumTotalConsumption");
        avgDemand = member.getDouble("dtSumAvgDemand");
        minDemand = member.getDouble("dtSumMinDemand");
        dateOfMinDemand = member.getLong("dtSumDateOfMinDemand");
        peakDemand = member.getDouble("dtSumPeakDemand");
        dateOfPeakDemand = member.getLong("dtSumDateOfPeakDemand");
        count = member.getInt("dtSumCount");
        goodCount = member.getInt("dtGoodCount");
        ncycles = member.getInt("dtSumNCycles");

        elements[i] = new DataSummaryElement(
          totalConsumption,
          avgDemand,
          minDemand,
          dateOfMinDemand,
          peakDemand,
          dateOfPeakDemand,
          count,
          goodCount,
          ncycles);
      }

      // correct the units on the TS we are about to return
      if (dpNormalization && normalizeDP != null)
        outUnit = CompoundUnitUtil.make(outUnit, normalizeDP.getUnit());

      // The output unit is combined first with the normalizing point's unit and then, under the
      // same coefficient test as the request, with normUnit, so the returned unit matches the
      // normalization the server was asked to apply.
      if (normCoeff != 1. && normCoeff != 0. && normUnit != null)
        outUnit = CompoundUnitUtil.make(outUnit, normUnit);
      // create the TSDataSummary from the DataSummaryElements
      return new TSDataSummary(first, timeZone,
                               rollupInterval, outUnit, elements);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    return null;

  }


  public SiteSummary[] getRankedSummaries(
    String points,
    int rcType,
    int rcSubType,
    boolean isMain,
    int nSites,
    String category,
    int[] categoryIds,
    EasLocalTime first, EasLocalTime last,
    int incl_wdays, int excl_wdays,
    boolean normalized,
    double temperature,
    BUnit tUnit,
    TimeInterval interval,
    boolean dataCleanse, int cleanseFlag, double cleanseCutoff,
    boolean dpNormalizations[], DataPoint normalizeDPs[])
      throws EasException
  {
    // Requests per-site summaries ranked by the server over the comma-separated site ids in
    // points. The reply carries destination and normalization unit fields plus one "row" message
    // per site, and each row becomes a SiteSummary whose unit may be combined with that site's
    // normalizing point.
    XmlMessage req = new XmlMessage("getRankedSummaries");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "getRankedSummaries");
    // Each category id becomes a nested row "row0", "row1" and so on, with the id widened to long
    // and "what" set false; nfields tells the server how many rows follow, and is 0 for a null
    // array.
    int nfields = ((categoryIds == null) ? 0 : categoryIds.length);
    for (int i = 0; i < nfields; i++)
    {
      XmlMessage xrow = new XmlMessage("row" + i);
      xrow.add("value", (long) categoryIds[i]);
      xrow.add("what", false);
      req.add("row" + i, xrow);
    }
    // The same points string is sent as "sites" and is later split on commas to find each returned
    // site's position.
    req.add("sites", points);
    req.add("rc_type", rcType);
    req.add("rc_subtype", rcSubType);
    req.add("is_main", isMain);
    req.add("maxSites", nSites);
    req.add("normPropName", category);
    req.add("interval", interval.getNUnits());
    req.add("intl_unit", interval.getUnit());
    req.add("first", first.toSerializedLong());
    req.add("last", last.toSerializedLong());
    req.add("incl_wdays", incl_wdays);
    req.add("excl_wdays", excl_wdays);
    req.add("nfields", nfields);
    req.add("weatherNorm", normalized);
    req.add("normTemperature", temperature);

    if (unitDatabase == null)
      unitDatabase = UnitDatabase.getDefault();

    // The temperature unit is looked up only when weather normalization is requested, otherwise
    // "misc" and "null" are sent; tUnit must then have a quantity.
    req.add("temperatureUnitTag", (normalized ? unitDatabase.getQuantity(tUnit).getName() : "misc"));
    req.add("temperatureUnitId", (normalized ? tUnit.getUnitName() : "null"));
    req.add("data_cleanse", dataCleanse);
    req.add("cleanse_w", cleanseFlag);
    req.add("cleanse_p", cleanseCutoff);

    // The per-site normalization flags are sent as "dpNormalization0", "dpNormalization1" and so
    // on, with a normalizer id only where the flag is set; normalizeDPs must be at least as long
    // as dpNormalizations.
    int normSize = ((dpNormalizations == null) ? 0 : dpNormalizations.length);
    req.add("dpNormSize", normSize);

    for (int i = 0; i < normSize; i++)
    {
      req.add("dpNormalization" + i, dpNormalizations[i]);
      if (dpNormalizations[i] && normalizeDPs[i] != null)
        req.add("normalizer" + i, normalizeDPs[i].getId());
    }

    XmlMessage data = mgr.sendRequest(req);
    if (data == null) return null;

    //sniff for server side exception before proceeding
    String serExMsg = null;
    try
    {
      serExMsg = data.getString("server exception");
    }
    catch (Exception e)
    {
    } // OK, no exception

    // A server exception stops processing with an EasException.
    if (serExMsg != null) throw new EasException(serExMsg);

    try
    {
      // The tag value is not kept, but the read still throws when "unitTag" is missing, which
      // sends control to the catch and returns null.
      data.getString("unitTag");
      String sUnitId  = data.getString("unitId");
      BUnit destUnit = BUnit.getUnit(sUnitId);

      BUnit normUnit = null;
      // The normalization unit is read only for a non-empty category; otherwise every SiteSummary
      // gets a null normUnit.
      if (category != null && category.length() != 0)
      {
        data.getString("normUnitTag");
        String sNormId = data.getString("normUnitId");
        normUnit = BUnit.getUnit(sNormId);
      }

      XmlSupport[] xArray = data.getChildObjects();
      int           length = 0;
      // The reply's children are the site rows plus four other fields, hence the subtraction; for
      // example nine children give five rows. Rows are then fetched by name, "row0" up to
      // "row(length-1)", not by position.
      if (xArray != null) length = xArray.length - 4;          // correct for the added fields
      SiteSummary[] summarys = new SiteSummary[length];

      XmlMessage row;
      double totalConsumption = 0.0;
      double avgDemand = 0.0;
      double minDemand = 0.0;
      long   dateOfMinDemand =0;
      double peakDemand = 0.0;
      long   dateOfPeakDemand =0;
      int    count = 0;
      int    goodCount = 0;
      int    ncycles = 0;

      for (int i = 0; i < length; i++)
      {
        // create a SiteSummary
        row = data.getMessage("row" + i);
        totalConsumption = row.getDouble("dtSumTotalConsumption");
        avgDemand = row.getDouble("dtSumAvgDemand");
        minDemand = row.getDouble("dtSumMinDemand");
        dateOfMinDemand = row.getLong("dtSumDateOfMinDemand");
        peakDemand = row.getDouble("dtSumPeakDemand");
        dateOfPeakDemand = row.getLong("dtSumDateOfPeakDemand");
        count = row.getInt("dtSumCount");
        goodCount = row.getInt("dtGoodCount");
        ncycles = row.getInt("dtSumNCycles");
        // Each row carries the id of the site it summarizes.
        int siteId = row.getInt("dtSiteId");
        // find the position of this site in the requested site list
        int j = 0;
        // The loop advances j until the token equals siteId, then stops before incrementing. With
        // points "12,7,30" and siteId 7, it reads 12 (j becomes 1), then 7, and ends with j at 1.
        // A site not in the list leaves j equal to the token count, and a non-numeric token throws
        // NumberFormatException, which the catch turns into a null result.
        for (StringTokenizer st = new StringTokenizer(points, ","); st.hasMoreElements() &&
                                      (Integer.valueOf(st.nextToken()).intValue() != siteId); ++j);

        BUnit siteUnit = destUnit;
        // The site keeps the plain destination unit unless j indexes a set normalization flag with
        // a normalizing point, in which case its unit becomes the compound of the destination unit
        // and that point's unit.
        if (dpNormalizations != null && j < dpNormalizations.length && dpNormalizations[j] && normalizeDPs[j] != null)
          siteUnit = CompoundUnitUtil.make(destUnit, normalizeDPs[j].getUnit());
        summarys[i]= new SiteSummary(
                                    siteId, siteUnit, normUnit,
                                    totalConsumption,
                                    avgDemand,
                                    minDemand,
                                    dateOfMinDemand,
                                    peakDemand,
                                    dateOfPeakDemand,
                                    count,
                                    goodCount,
                                    ncycles);
      }
      return summarys;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    return null;
  }

//Start Exception Report
  public ExceptionSummaryData getExceptionSummaryData(
    String dpName,
    EasLocalTime start, EasLocalTime end,
    BTimeZone tz,
    int incl_wdays, int excl_wdays,
    int start_hour, int start_minute, int end_hour, int end_minute,
    boolean update,
    TimeInterval ru,
    BUnit unit,
    boolean weather_norm, String temp_log_name,
    int rule,
    EasLocalTime bStart,
    int bLength,
    int type,
    double upper,
    double lower,
    int maxConsecutive,
    int maxTotal,
    RestorationMethod method,
    TimeInterval interval,
    boolean dataCleanse, int cleanseFlag, double cleanseCutoff,
    boolean dpNormalization, DataPoint normalizeDP)
      throws EasException
  {
    // Requests an exception report for one data point: counts of samples above and below limits,
    // per-row violation counts, totals and SPC limits, for a time-of-day window, rollup, optional
    // weather normalization and a baseline period. Parameters map to fields by position: update is
    // sent as "exclusive", rule as "rollup_method", maxConsecutive as "max_ex" and maxTotal as
    // "rules".
    XmlMessage req = new XmlMessage("getExceptionSummary");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "getExceptionSummary");
    req.add("name", dpName);
    req.add("data_start", start.toSerializedLong());
    req.add("data_end", end.toSerializedLong());
    req.add("tz", tz.getId());
    req.add("incl_wdays", incl_wdays);
    req.add("excl_wdays", excl_wdays);
    req.add("startHr", start_hour);
    req.add("startMin", start_minute);
    req.add("endHr", end_hour);
    req.add("endMin", end_minute);
    req.add("exclusive", update);
    req.add("rollup_n_units", ru.getNUnits());
    req.add("rollup_unit", ru.getUnit());
    req.add("weather_norm", weather_norm);
    req.add("temp_log_name", temp_log_name);
    req.add("rollup_method", rule);
    req.add("base_start", bStart.toSerializedLong());
    req.add("base_len", bLength);
    req.add("limit_type", type);
    req.add("upper_limit", upper);
    req.add("lower_limit", lower);
    req.add("max_ex", maxConsecutive);
    req.add("rules", maxTotal);
    // "send_summary" true asks for the summary form of this command; getExceptionSeries sends the
    // same command with false.
    req.add("send_summary", true);
    req.add("accum", method.getId());
    req.add("interval", interval.getNUnits());
    req.add("intl_unit", interval.getUnit());

    if (unitDatabase == null)
      unitDatabase = UnitDatabase.getDefault();

    // A null unit becomes BUnit.NULL, with an empty quantity tag when none is found.
    if (unit == null) unit = BUnit.NULL;
    String unitTag = (unitDatabase.getQuantity(unit) != null) ? unitDatabase.getQuantity(unit).getName() : "";
    req.add("vtype", unitTag);
    req.add("vunit", unit.getUnitName());
    req.add("data_cleanse", dataCleanse);
    req.add("cleanse_w", cleanseFlag);
    req.add("cleanse_p", cleanseCutoff);
    req.add("dpNormalization", dpNormalization);

    if (dpNormalization && normalizeDP != null)
      req.add("normalizer", normalizeDP.getId());

    XmlMessage data = mgr.sendRequest(req);
    if (data == null) return null;

    //sniff for server side exception before proceeding
    String serExMsg = null;
    try
    {
      serExMsg = data.getString("server exception");
    }
    catch (Exception e) {} // OK, no exception

    // A server exception becomes an EasException before any field is read.
    if (serExMsg != null) throw new EasException(serExMsg);

    try
    {
      // The eight scalar results are read first; a missing one throws, is printed, and gives null.
      int violationsAbove = data.getInt("violationsAbove");
      int violationsBelow = data.getInt("violationsBelow");
      int total_count     = data.getInt("total_count");
      double total        = data.getDouble("total");
      double total_diff   = data.getDouble("total_diff");
      double positive_diff  = data.getDouble("positive_diff");
      double spc_upper_limit = data.getDouble("spc_upper");
      double spc_lower_limit = data.getDouble("spc_lower");

      XmlSupport[] xArray = data.getChildObjects();
      int           length = 0;
      // The child count includes the eight scalar fields, so they are subtracted to get the number
      // of violation rows; for example eleven children give three rows, read by name as "row0" to
      // "row2".
      if (xArray != null) length = xArray.length - 8;          // correct for the added fields

      int violations[] = new int[length];

      XmlMessage row;

      for (int i = 0; i < length; i++)
      {
        // read the violation count of each row
        row = data.getMessage("row" + i);
        violations[i] = row.getInt("violation");
      }
      // create the ExceptionSummaryData
      return new ExceptionSummaryData(
        violationsAbove,
        violationsBelow,
        violations,
        total_count,
        total,
        total_diff,
        positive_diff,
        spc_upper_limit,
        spc_lower_limit);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    return null;
  }


/**
  getExceptionSeries()  -- Same request as getExceptionSummaryData above,
                        but returns the exception series instead of a summary.
**/
  public TSDataFloat getExceptionSeries(
    String dpName,
    boolean update,
    EasLocalTime start,
    EasLocalTime end,
    BTimeZone tz,
    int incl_wdays, int excl_wdays,
    int start_hour, int start_minute,
    int end_hour, int end_minute,
    boolean exclusive,
    TimeInterval ru,
    BUnit unit,
    boolean weather_norm, String temp_log_name,
    int rollup_method,
    EasLocalTime base_start,
    int base_len,
    RestorationMethod method,
    TimeInterval interval,
    boolean dataCleanse, int cleanseFlag, double cleanseCutoff,
    boolean dpNormalization, DataPoint normalizeDP)
      throws EasException
  {
    // Sends the same "getExceptionSummary" command as getExceptionSummaryData but with
    // "send_summary" false, so the reply carries the series values as children. The series is
    // returned as a TSDataFloat that starts at start and steps by the rollup interval ru.
    XmlMessage req = new XmlMessage("getExceptionSummary");
    req.add("request", "eas");
    req.add("classname", "DataPoint");
    req.add("command", "getExceptionSummary");
    req.add("name", dpName);
    // Here update is sent as "current" and exclusive as "exclusive", unlike
    // getExceptionSummaryData, which sends update as "exclusive" and sends no "current" field.
    req.add("current", update);
    req.add("data_start", start.toSerializedLong());
    req.add("data_end", end.toSerializedLong());
    req.add("tz", tz.getId());
    req.add("incl_wdays", incl_wdays);
    req.add("excl_wdays", excl_wdays);
    req.add("startHr", start_hour);
    req.add("startMin", start_minute);
    req.add("endHr", end_hour);
    req.add("endMin", end_minute);
    req.add("exclusive", exclusive);
    req.add("rollup_n_units", ru.getNUnits());
    req.add("rollup_unit", ru.getUnit());
    req.add("rollup_method", rollup_method);
    req.add("weather_norm", weather_norm);
    req.add("temp_log_name", temp_log_name);
    req.add("base_start", base_start.toSerializedLong());
    req.add("base_len", base_len);
    // The limit and rule fields are sent as zeros because this request asks for the series rather
    // than the limit evaluation.
    req.add("limit_type", 0);
    req.add("upper_limit", 0.0);
    req.add("lower_limit", 0.0);
    req.add("max_ex", 0);
    req.add("rules", 0);
    req.add("send_summary", false);
    req.add("accum", method.getId());
    req.add("interval", interval.getNUnits());
    req.add("intl_unit", interval.getUnit());

    if (unitDatabase == null)
      unitDatabase = UnitDatabase.getDefault();

    // A null unit becomes BUnit.NULL; an unknown quantity is sent as an empty tag.
    if (unit == null) unit = BUnit.NULL;

    String unitTag = (unitDatabase.getQuantity(unit) != null) ? unitDatabase.getQuantity(unit).getName() : "";

    req.add("vtype", unitTag);
    req.add("vunit", unit.getUnitName());
    req.add("data_cleanse", dataCleanse);
    req.add("cleanse_w", cleanseFlag);
    req.add("cleanse_p", cleanseCutoff);
    req.add("dpNormalization", dpNormalization);

    if (dpNormalization && normalizeDP != null)
      req.add("normalizer", normalizeDP.getId());

    XmlMessage data = mgr.sendRequest(req);
    if (data == null) return null;

    //sniff for server side exception before proceeding
    String serExMsg = null;
    try
    {
      serExMsg = data.getString("server exception");
    }
    catch (Exception e) {} // OK, no exception

    // A server exception stops processing with an EasException.
    if (serExMsg != null) throw new EasException(serExMsg);

    try
    {
      // as an exception series rather than a report, the time series values
      // come back as an array of data points rather than a report summary
      XmlSupport[] xArray = data.getChildObjects();
      int          length = 0;
      // Unlike the summary form, every child is a value node, so nothing is subtracted from the
      // count.
      if (xArray != null) length = xArray.length;
      double[] values = new double[length];
      BoolArray quality = null;

      for (int i = 0; i < length; i++)
      {
        // Each child supplies "value" and "valid"; the quality mask is created only at the first
        // invalid value, with all slots set true and setf applied to each invalid index, and stays
        // null if every value is valid. The returned unit is combined with the normalizing point's
        // unit when normalization is on.
        values[i] = ((XmlMessage)xArray[i]).getDouble("value");
        if (!((XmlMessage)xArray[i]).getBoolean("valid"))    // process valid flag
        {
          if (quality == null)          // allocate quality array if necessary
          {
            quality = new BoolArray(length);
            quality.setAll(true);
          }
          quality.setf(i);
        }
      }

      // correct the units on the TS we are about to return
      if (dpNormalization && normalizeDP != null)
        unit = CompoundUnitUtil.make(unit, normalizeDP.getUnit());
      // create the TSDataFloat over the rollup interval
      return new TSDataFloat(start, tz, ru, unit, values, quality);
    }
    catch (Exception ex)
    {
      // A parse failure is printed and null is returned.
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Unit database shared by every data access method of this instance; it stays null until the
   * first method that needs a unit lookup fetches UnitDatabase.getDefault().
   */
  private UnitDatabase unitDatabase = null;
}
