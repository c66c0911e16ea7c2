/*
 * Turns XML request messages into calls on the session's data point backend and packs the results
 * into XML replies. A request enters through process, which reads its "command" string, matches it
 * against a fixed set of names without regard to case, and hands the whole message to one handler.
 * Each handler reads named parameters from the message, makes one backend call through
 * srv.getDataPointExec(), and turns the returned data points, samples or summaries into child
 * messages named row0, row1 and so on. Most lookup and edit handlers catch their own failures, log
 * them and return null, while the query handlers let exceptions rise to process, which turns them
 * into an "error" reply. The only state changed after construction is a unit database that is
 * looked up lazily and then reused by later ranked-summary replies.
 */
package com.tridium.eas.db;

import com.tridium.eas.BEasService;
import com.tridium.eas.api.DPNormInfo;
import com.tridium.eas.api.DataPointExec;
import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.DataSample;
import com.tridium.eas.api.DataSummaryElement;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.ExceptionSummaryData;
import com.tridium.eas.api.RestorationMethod;
import com.tridium.eas.api.RollupMethod;
import com.tridium.eas.api.SiteSummary;
import com.tridium.eas.api.TSDataFloat;
import com.tridium.eas.api.TSDataSummary;
import com.tridium.eas.api.TimeInterval;
import com.tridium.eas.xml.XmlMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.baja.log.Log;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;

/**
 * Each instance serves one session: every handler reaches the backend through the same EasSession,
 * and the service reference is used only for the demo-mode check before a create.
 */
public class DataPointDxDispatch
{

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public DataPointDxDispatch(BEasService eas, EasSession srv) 
  {
    // Both references are stored as given, with no null check, so a null session shows up later as
    // an exception in the first handler that calls getDataPointExec.
    this.eas = eas;
    this.srv = srv;
  }

//////////////////////////////////////////////////////////////////////////
// Dispatch
//////////////////////////////////////////////////////////////////////////

  public XmlMessage process(XmlMessage req)
  {
    // A message without a command yields null rather than an error reply, so callers must treat
    // null as "nothing to send back".
    String cmd = req.getString("command", null); 
    if (cmd == null) return null;

    try 
    {
      // Matching uses equalsIgnoreCase, so "GETDATA" and "getData" reach the same handler; the
      // checks run in order and the first match returns, so each command name maps to exactly one
      // handler.
      if(cmd.equalsIgnoreCase("create")) return(create(req));
      if(cmd.equalsIgnoreCase("erase")) return(erase(req));
      if(cmd.equalsIgnoreCase("update")) return(update(req));
      if(cmd.equalsIgnoreCase("getData")) return(getData(req));
      if(cmd.equalsIgnoreCase("getExceptionSummary")) return(getExceptionSummary(req));
      if(cmd.equalsIgnoreCase("getRawData")) return(getRawData(req));
      if(cmd.equalsIgnoreCase("getTotal")) return(getTotal(req));
      if(cmd.equalsIgnoreCase("getDataSummary")) return(getDataSummary(req));
      if(cmd.equalsIgnoreCase("getAggregatedSummary")) return(getAggregatedSummary(req));
      if(cmd.equalsIgnoreCase("getAggregatedSummaryNorm")) return(getAggregatedSummaryNorm(req));
      if(cmd.equalsIgnoreCase("getRankedSummaries")) return(getRankedSummaries(req));
      if(cmd.equalsIgnoreCase("remGroupLink")) return(remGroupLink(req));
      if(cmd.equalsIgnoreCase("addGroupLink")) return(addGroupLink(req));
      if(cmd.equalsIgnoreCase("getDataPoints")) return(getDataPoints(req));
      if(cmd.equalsIgnoreCase("getGroupDataPoints")) return(getGroupDataPoints(req));
      if(cmd.equalsIgnoreCase("getDataPointsFromList")) return(getDataPointsFromList(req));
      if(cmd.equalsIgnoreCase("load")) return(load(req));
      if(cmd.equalsIgnoreCase("getMeterDPs")) return(getMeterDPs(req));
      // These two commands take no parameters, so the request is not passed on.
      if(cmd.equalsIgnoreCase("availableLicensed")) return(getAvailableLicensedDataPointCount());
      if(cmd.equalsIgnoreCase("getAllDataPointNames")) return(getAllDataPointNames());
      if(cmd.equalsIgnoreCase("isMultistate")) return(isMultistate(req));

    }
    catch (LocalizableRuntimeException e)
    {
      // A localizable failure becomes a structured error reply carrying the lexicon module, the
      // key and each argument as its own "lexiconArgument" entry, so the client can build a
      // translated message; this branch does not log.
      XmlMessage rep = new XmlMessage("error");
      rep.add("server exception", e.toString(null));
      rep.add("lexiconModule", e.getLexiconModule());
      rep.add("lexiconKey", e.getLexiconKey());
      Object[] args = e.getLexiconArguments();
      // A null or empty argument array adds no lexiconArgument entries.
      if (args != null && args.length > 0)
      {
        for (int i = 0; i < args.length; i++)
        {
          rep.add("lexiconArgument", args[i].toString());
        }
      }
      return rep;
    }
    catch(Exception e) 
    {
      // Any other exception is logged with the command name, and its full stack trace is printed
      // into a byte buffer and sent back as the "server exception" text.
      log.error(new StringBuffer().append("DxDispatch: Server exception in ").append(cmd).toString(), e);

      XmlMessage rep = new XmlMessage("error");
      ByteArrayOutputStream s = new ByteArrayOutputStream();
      e.printStackTrace(new PrintStream(s));
      rep.add("server exception",s.toString());
      return(rep);
    }
    
    // Reached only when the command matched none of the names above; like a missing command, an
    // unknown one produces no reply.
    return null;
  }
  
  
  /**
   * Reads the data point id from "dpid" and the group id from "grpid" and asks the backend to drop
   * the link between them. rep is never assigned, so this handler returns null on success and on
   * failure alike; exceptions are logged here and are not reported to the client.
   */
  public XmlMessage remGroupLink(XmlMessage req) {
    XmlMessage rep = null;

    try
    {
      int dpid = req.getInt("dpid");
      int grid = req.getInt("grpid");
           
      // pass request on to backend
      DataPointExec dpe = srv.getDataPointExec();
      dpe.remGroupLink(dpid, grid);
    }
    catch(Exception e) {
      log.error("Problem removing group link",e);
    }
    return rep;
  }
  
  /**
   * Mirrors remGroupLink with the same two keys but adds the link instead; it also returns null in
   * every case and logs any exception.
   */
  public XmlMessage addGroupLink(XmlMessage req) {
    XmlMessage rep = null;

    try
    {
      int dpid = req.getInt("dpid");
      int grid = req.getInt("grpid");
      
   
      // pass request on to backend
      DataPointExec dpe = srv.getDataPointExec();
      dpe.addGroupLink(dpid, grid);
    }
    catch(Exception e) {
      log.error("Problem adding group link",e);
    }
    return rep;
  }
  
  public XmlMessage getDataPointsFromList(XmlMessage req) {
    XmlMessage rep = null;

    try
    {
      // they provide a list of the data point names
      // we return a list of the data point records, such as the one we use in getDataPoints

      String dplist = req.getString("points");      
   
      // pass request on to backend
      DataPointExec dpe = srv.getDataPointExec();
      // This is the String overload of getDataPoints: the "points" text goes to the backend
      // unparsed, while getDataPoints(XmlMessage) calls the int overload with a site id.
      Vector dataPoints = dpe.getDataPoints(dplist);
      
      // create response
      rep = new XmlMessage("getDataPointsFromList");
      // The array only holds each row while it is filled; rep.add is what makes a row part of the
      // reply.
      XmlMessage[] dpslist = new XmlMessage[dataPoints.size()];

      // add each data point to response XmlMessage
      for (int c=0; c<dataPoints.size(); c++) {
        DataPoint dp = (DataPoint)dataPoints.elementAt(c);
        dpslist[c] = new XmlMessage("row"+c);
        // These fifteen dp* fields form the row layout shared by load, getGroupDataPoints,
        // getMeterDPs and getDataPoints, so a change to the field set has to be made in all five
        // places to keep clients consistent.
        dpslist[c].add("dpid", dp.getId()); 
        dpslist[c].add("dpName", dp.getName());
        dpslist[c].add("dpStationName", dp.getStationName());
        dpslist[c].add("dpDescr", dp.getDescr());
        dpslist[c].add("dpRcType", dp.getRcType());
        dpslist[c].add("dpRcSubType", dp.getRcSubType());
        dpslist[c].add("dpIsMain", dp.isMain());
        dpslist[c].add("dpVType", dp.getVType());
        dpslist[c].add("dpVUnit", dp.getVUnit());
        dpslist[c].add("dpSite", dp.getSite().getId());
        // A point with no meter is sent with meter id -1, so clients must read -1 as "no meter"
        // and not as a real id.
        dpslist[c].add("dpMeter", (dp.getMeter()==null)?-1:dp.getMeter().getId());
        dpslist[c].add("dpFAVUnit", dp.getFloorAreaVUnit());
        dpslist[c].add("dpFAValue", dp.getFloorAreaValue());
        dpslist[c].add("dpTZ", dp.getTimeZoneString());
        dpslist[c].add("dpFlags", dp.getFlags());
        rep.add("row"+c,dpslist[c]);
                    
      }
   
    }
    catch(Exception e) {
      // If the failure comes after rep was created, the partly filled reply holding the rows built
      // so far is still returned; only a failure before that point gives null.
      log.error("Problem getting data points from list",e);
    }
    return rep;
  }

  /**
   * Replies with a single row0 in the shared dp* layout, or with null when the backend finds no
   * point for the id or when anything throws.
   */
  public XmlMessage load(XmlMessage req) {
    XmlMessage rep = null;
    try
    {
      int dpid = req.getInt("dpid");
     
      // pass request on to backend
      DataPointExec dpe = srv.getDataPointExec();      
      DataPoint dp = dpe.load(dpid);                 
      
      if (dp!=null) {      
        rep = new XmlMessage("load");
        XmlMessage temp = new XmlMessage("row0");      
        
        temp.add("dpid", dp.getId()); 
        temp.add("dpName", dp.getName());
        temp.add("dpStationName", dp.getStationName());
        temp.add("dpDescr", dp.getDescr());
        temp.add("dpRcType", dp.getRcType());
        temp.add("dpRcSubType", dp.getRcSubType());
        temp.add("dpIsMain", dp.isMain());
        temp.add("dpVType", dp.getVType());
        temp.add("dpVUnit", dp.getVUnit());
        temp.add("dpSite", dp.getSite().getId());
        temp.add("dpMeter", (dp.getMeter()==null)?-1:dp.getMeter().getId());
        temp.add("dpFAVUnit", dp.getFloorAreaVUnit());
        temp.add("dpFAValue", dp.getFloorAreaValue());
        temp.add("dpTZ", dp.getTimeZoneString());
        temp.add("dpFlags", dp.getFlags());
        rep.add("row0",temp);      
      }
    }
    catch(Exception e) {
      log.error("Cannot load data point",e);
    }
    return rep;
  }

  public XmlMessage getGroupDataPoints(XmlMessage req) {
    XmlMessage rep = null;

    try
    {
      // they provide the id of a group
      // we return a list of the data point records, such as the one we use in getDataPoints

      int grpid = req.getInt("group");

    
      // pass request on to backend
      DataPointExec dpe = srv.getDataPointExec();
      // The group id comes from the "group" key here, while the link handlers read "grpid", so
      // clients must use the key each command expects.
      Vector dataPoints = dpe.getGroupDataPoints(grpid);
      
      // create response
      rep = new XmlMessage("getGroupDataPoints");
      XmlMessage[] dpslist = new XmlMessage[dataPoints.size()];

      // add each data point to response XmlMessage
      for (int c=0; c<dataPoints.size(); c++) {
        DataPoint dp = (DataPoint)dataPoints.elementAt(c);
        dpslist[c] = new XmlMessage("row"+c);
        dpslist[c].add("dpid", dp.getId()); 
        dpslist[c].add("dpName", dp.getName());
        dpslist[c].add("dpStationName", dp.getStationName());
        dpslist[c].add("dpDescr", dp.getDescr());
        dpslist[c].add("dpRcType", dp.getRcType());
        dpslist[c].add("dpRcSubType", dp.getRcSubType());
        dpslist[c].add("dpIsMain", dp.isMain());
        dpslist[c].add("dpVType", dp.getVType());
        dpslist[c].add("dpVUnit", dp.getVUnit());
        dpslist[c].add("dpSite", dp.getSite().getId());
        dpslist[c].add("dpMeter", (dp.getMeter()==null)?-1:dp.getMeter().getId());
        dpslist[c].add("dpFAVUnit", dp.getFloorAreaVUnit());
        dpslist[c].add("dpFAValue", dp.getFloorAreaValue());
        dpslist[c].add("dpTZ", dp.getTimeZoneString());
        dpslist[c].add("dpFlags", dp.getFlags());
        rep.add("row"+c,dpslist[c]);
                    
      }
   
    }
    catch(Exception e) {
      log.error("Can't get group data points",e);
    }
    return rep;
  }

  public XmlMessage getMeterDPs(XmlMessage req) {
    XmlMessage rep = null;
    
    try
    {
      // they provide id of meter
      // we return a list of the data point records, such as the one we use in getDataPoints

      int mid = req.getInt("meter");      
   
      // pass request on to backend
      DataPointExec dpe = srv.getDataPointExec();
      // The meter id comes from "meter"; the reply carries each point the backend returns for it,
      // in the backend's order, as row0 upward.
      Vector dataPoints = dpe.getMeterDPs(mid);
      
      // create response
      rep = new XmlMessage("getMeterDPs");
      XmlMessage[] dpslist = new XmlMessage[dataPoints.size()];

      // add each data point to response XmlMessage
      for (int c=0; c<dataPoints.size(); c++) {
        DataPoint dp = (DataPoint)dataPoints.elementAt(c);
        dpslist[c] = new XmlMessage("row"+c);
        dpslist[c].add("dpid", dp.getId()); 
        dpslist[c].add("dpName", dp.getName());
        dpslist[c].add("dpStationName", dp.getStationName());
        dpslist[c].add("dpDescr", dp.getDescr());
        dpslist[c].add("dpRcType", dp.getRcType());
        dpslist[c].add("dpRcSubType", dp.getRcSubType());
        dpslist[c].add("dpIsMain", dp.isMain());
        dpslist[c].add("dpVType", dp.getVType());
        dpslist[c].add("dpVUnit", dp.getVUnit());
        dpslist[c].add("dpSite", dp.getSite().getId());
        dpslist[c].add("dpMeter", (dp.getMeter()==null)?-1:dp.getMeter().getId());
        dpslist[c].add("dpFAVUnit", dp.getFloorAreaVUnit());
        dpslist[c].add("dpFAValue", dp.getFloorAreaValue());
        dpslist[c].add("dpTZ", dp.getTimeZoneString());
        dpslist[c].add("dpFlags", dp.getFlags());
        rep.add("row"+c,dpslist[c]);
                    
      }
   
    }
    catch(Exception e) {
      log.error("Problem getting meter data points",e);
    }
    return rep;
  }

  
  /**
   * Lists the points of the site given in "site" in the shared row layout; a site with no points
   * gives a reply with no rows, not null.
   */
  public XmlMessage getDataPoints(XmlMessage req)
  {
    XmlMessage rep = null;

    try
    {
      int siteid = req.getInt("site");
      // pass request on to backend
      DataPointExec dpe = srv.getDataPointExec();
      Vector dataPoints = dpe.getDataPoints(siteid);
      // create response
      rep = new XmlMessage("getDataPoints");
      XmlMessage[] dpslist = new XmlMessage[dataPoints.size()];

      // add each data point to response XmlMessage
      for (int c=0; c<dataPoints.size(); c++) {
        DataPoint dp = (DataPoint)dataPoints.elementAt(c);
        dpslist[c] = new XmlMessage("row"+c);
        dpslist[c].add("dpid", dp.getId()); 
        dpslist[c].add("dpName", dp.getName());
        dpslist[c].add("dpStationName", dp.getStationName());
        dpslist[c].add("dpDescr", dp.getDescr());
        dpslist[c].add("dpRcType", dp.getRcType());
        dpslist[c].add("dpRcSubType", dp.getRcSubType());
        dpslist[c].add("dpIsMain", dp.isMain());
        dpslist[c].add("dpVType", dp.getVType());
        dpslist[c].add("dpVUnit", dp.getVUnit());
        dpslist[c].add("dpSite", dp.getSite().getId());
        dpslist[c].add("dpMeter", (dp.getMeter()==null)?-1:dp.getMeter().getId());
        dpslist[c].add("dpFAVUnit", dp.getFloorAreaVUnit());
        dpslist[c].add("dpFAValue", dp.getFloorAreaValue());
        dpslist[c].add("dpTZ", dp.getTimeZoneString());
        dpslist[c].add("dpFlags", dp.getFlags());
        rep.add("row"+c,dpslist[c]);
                    
      }
   
    }
    catch(Exception e) {
      log.error("Can't get data points",e);
    }
    return rep;
  }
  
  /**
   * Returns names only, as flat entries dpName0, dpName1 and so on directly on the reply rather
   * than nested row messages; each element is turned into text with toString.
   */
  public XmlMessage getAllDataPointNames()
  {
    XmlMessage rep = null;

    try
    {
      // pass request on to backend
      DataPointExec dpe = srv.getDataPointExec();
      Vector dataPoints = dpe.getAllDataPointNames();
      // create response
      rep = new XmlMessage("getAllDataPointNames");

      // add each data point to response XmlMessage
      for (int c=0; c<dataPoints.size(); c++) {
        String dpName = dataPoints.elementAt(c).toString();
        rep.add("dpName"+c,dpName);
      }
   
    }
    catch(Exception e) {
      log.error("Problem getting all data point names.",e);
    }
    return rep;
  }

  /**
   * Looks up a point by name rather than id and replies with a single boolean "multistate", or
   * with null when the lookup throws.
   */
  public XmlMessage isMultistate(XmlMessage req) {
    XmlMessage rep = null;

    try
    {
      String dpName = req.getString("dpName");
      DataPointExec dpe = srv.getDataPointExec();
      boolean multistate = dpe.isMultistate(dpName);
      rep = new XmlMessage("isMultistate");
      rep.add("multistate", multistate);
      
    }
    catch(Exception e) {
      log.error("Problem with isMultistate.",e);
    }
    return rep;
  }
  
  /**
   * The demo-mode check sits before the try block, so that refusal is not logged here and reaches
   * the caller as an EasException; any failure while reading parameters or creating the point is
   * logged and gives a null reply.
   */
  public XmlMessage create(XmlMessage req)
    throws EasException
  {
    if (eas.isDemo()) throw new EasException("Cannot create data points in demo mode.");
    
    XmlMessage rep = null;

    try
    {
      String name          = req.getString("name");
      String stationName   = req.getString("station_name");
      String descr         = req.getString("descr");
      int rcType           = req.getInt("rc_type");
      int rcSubtype        = req.getInt("rc_subtype");
      boolean is_main         = req.getBoolean("is_main");
      String vtype         = req.getString("vtype");
      String vunit         = req.getString("vunit");
      int site             = req.getInt("site");
      int meter            = req.getInt("meter");
      String floorarea_vunit = req.getString("floorarea_vunit");
      double floorarea_value = req.getDouble("floorarea_value");
      String time_zone     = req.getString("time_zone");
      // Only flags has a default: a request without "flags" creates the point with flags 1, while
      // the other keys are read through the getters without a default.
      int flags            = req.getInt("flags", 1);
      
      DataPointExec dpe = srv.getDataPointExec();
      // The argument order differs from the read order, with flags passed fourth right after
      // descr; the backend returns the new point's id, which is echoed back as "dpid".
      int dpid = dpe.create(name, stationName, descr, flags, rcType, rcSubtype, is_main, vtype, vunit, site, meter, floorarea_vunit, floorarea_value, time_zone); 

      rep = new XmlMessage("create");
      rep.add("dpid", dpid);
    }
    catch(Exception e) 
    {
      log.error("Problem creating data point",e);
    }
    return rep;
  }
  
  /**
   * Takes the same fields as create plus "dpid", with flags again defaulting to 1, and replies
   * with the backend's integer status. There is no demo-mode check here, and failures are logged
   * and give null.
   */
  public XmlMessage update(XmlMessage req) 
  {
    XmlMessage rep = null;
    
    try
    {
      int     dpid         = req.getInt("dpid");
      String  name         = req.getString("name");
      String  stationName  = req.getString("station_name");
      String  descr        = req.getString("descr");
      int     rctype       = req.getInt("rc_type");
      int     rcsubtype    = req.getInt("rc_subtype");
      boolean is_main      = req.getBoolean("is_main");
      String  vtype        = req.getString("vtype");
      String  vunit        = req.getString("vunit");
      int     site         = req.getInt("site");
      int     meter        = req.getInt("meter");
      String  floorarea_vunit = req.getString("floorarea_vunit");
      double  floorarea_value = req.getDouble("floorarea_value");
      String  time_zone    = req.getString("time_zone");
      int     flags        = req.getInt("flags", 1);
     
      // pass request on to backend
      DataPointExec dpe = srv.getDataPointExec();
      int status = dpe.update(dpid, name, stationName, descr, flags, rctype, rcsubtype, is_main, vtype, vunit, site, meter, floorarea_vunit, floorarea_value, time_zone); 

      rep = new XmlMessage("update");
      rep.add("status", status);
    }
    catch(Exception e) {
      log.error("Problem updating data point",e);
    }
    return rep;
  }  

  /**
   * Passes both the id and the name to the backend and sends back the status it returns,
   * unchanged. Every Exception raised in the body is caught and logged, so failures come back as
   * null.
   */
  public XmlMessage erase(XmlMessage req)
    throws EasException
  {
    XmlMessage rep = null;
    
    try
    {
      int dpid = req.getInt("dpid");
      String tag = req.getString("name");
     
      // pass request on to backend
      DataPointExec dpe = srv.getDataPointExec();
      int status = dpe.erase(dpid, tag); 

      rep = new XmlMessage("erase");
      rep.add("status", status);
    }
    catch(Exception e) {
      log.error("Problem erasing data point",e);
    }
    return rep;
  }
  
  /**
   * Reads one point's time series between two serialized local times, converted to the requested
   * unit, interval and restoration method, and returns each sample as rowN with its value and a
   * validity flag. Nothing is caught here, so a bad parameter or a backend failure reaches process
   * and becomes an error reply.
   */
  public XmlMessage getData(XmlMessage req)
    throws Exception
  {
    TSDataFloat           data = null;
    BTimeZone         timeZone = null;
    BUnit                 unit = null;
    XmlMessage            rep = null;
    RestorationMethod restore = null;
    EasLocalTime        first = null;
    EasLocalTime         last = null;
    int                    i = 0;
    long                 intl = 0;
    int               intUnit = 0;

    String              dpTag = req.getString("name");
    intl                      = req.getLong("interval");
    intUnit                   = req.getInt("intl_unit");
    String             vtypes = req.getString("vtype");

    //create requested unit for the data
    String vunit = req.getString("vunit");
    // The target unit is looked up by the name given in "vunit".
    unit = BUnit.getUnit(vunit);

    int historian_id = req.getInt("accum");
    // The "accum" key selects the restoration method by its numeric id.
    restore = RestorationMethod.getById(historian_id);
    // Both ends of the range travel as longs and are rebuilt with EasLocalTime.fromSerializedLong;
    // the time zone comes separately in "tz".
    first = EasLocalTime.fromSerializedLong(req.getLong("first"));
    last  = EasLocalTime.fromSerializedLong(req.getLong("last"));
    timeZone = BTimeZone.getTimeZone(req.getString("tz"));
    boolean  clean      = req.getBoolean("data_cleanse");
    int clean_win       = req.getInt("cleanse_w");
    double clean_per    = req.getDouble("cleanse_p");

    //Data Point Normalization Info
    DataPoint nDp = null;    
    // Normalization by another point is optional: "normalizer" is read and resolved with
    // DataPoint.get only when "dpNormalization" is true, and otherwise nDp stays null and false is
    // passed to the backend.
    boolean normDPSet = req.getBoolean("dpNormalization");
    if (normDPSet)
    {
      int normDpId = req.getInt("normalizer");
      nDp = DataPoint.get(normDpId, srv);
    }

    DataPointExec dpe = srv.getDataPointExec();
    // The interval length and its unit code are paired into one TimeInterval, and the cleansing
    // flag, window and percentage are passed through as read.
    data = dpe.getData(dpTag, first, last, timeZone, restore, unit, new TimeInterval(intl, intUnit), clean, clean_win, clean_per, normDPSet, nDp);
      
    // create response
    rep = new XmlMessage("getData");

    // fill result
    for (i=0; i<data.getSize(); i++) {
      XmlMessage temp = new XmlMessage("row"+i);
      temp.add("value", data.getDouble(i));
      temp.add("valid", data.isValid(i));
      rep.add("row"+i,temp);
    }
    return rep;
}
 
  /**
   * Replies with one number under "total": the backend's total for the named point over the range
   * in the given zone. Unlike getData, no unit, interval or restoration method is sent.
   */
  public XmlMessage getTotal(XmlMessage req)
    throws Exception
  {
    BTimeZone         timeZone = null;
    XmlMessage            rep = null;
    EasLocalTime        first = null;
    EasLocalTime         last = null;

    String              dpTag = req.getString("name");
    first = EasLocalTime.fromSerializedLong(req.getLong("first"));
    last  = EasLocalTime.fromSerializedLong(req.getLong("last"));
    timeZone = BTimeZone.getTimeZone(req.getString("tz"));

    DataPointExec dpe   = srv.getDataPointExec();
    double total = dpe.getTotal(dpTag, first, last, timeZone);
      
    // create response
    rep = new XmlMessage("getTotal");

    // fill result
    rep.add("total", total);
    return rep;
  }
  

  /**
   * Returns the raw samples of one point in the requested unit, each as rowN with timestamp, value
   * and status, after trimming the nulls at both ends of the backend's array.
   */
  public XmlMessage getRawData(XmlMessage req)
    throws Exception
  {
    DataSample[] data = null;
    BTimeZone         timeZone = null;
    BUnit                 unit = null;
    String               vtype = null;
    XmlMessage            rep = null;
    EasLocalTime        first = null;
    EasLocalTime         last = null;
    int               dataLen = 0;
    int              firstRow = 0;
    boolean       firstBitSet = true;

    String              dpTag = req.getString("name");
    first = EasLocalTime.fromSerializedLong(req.getLong("first"));
    last  = EasLocalTime.fromSerializedLong(req.getLong("last"));
    timeZone = BTimeZone.getTimeZone(req.getString("tz"));
    vtype = req.getString("vtype");
    
    //create requested unit for the data
    String vunit = req.getString("vunit");
    unit = BUnit.getUnit(vunit);
    
    DataPointExec dpe   = srv.getDataPointExec();
    data = dpe.getRawData(dpTag, first, last, timeZone, unit);

    //trim off extra nulls from the beginning and the end of the array
    int rawLen = (data==null)?0:data.length;
    dataLen = 0;
    // dataLen ends up as the length from the first sample to the last. firstRow counts only the
    // nulls before the first sample. For example, [null, A, null, B, null] gives dataLen 3 and
    // firstRow 1, so the second loop reads indexes 1 to 3.
    for (int c = 0; c < rawLen; c++)
    {
      if (data [c] == null)
      {
        if (firstBitSet == true)
        {
          firstRow++;
        }
      }
      else
      {
        firstBitSet = false;
        // This is recomputed at every non-null entry, so after the loop it reflects the last
        // sample; if every entry is null it stays 0 and no rows are written.
        dataLen = c + 1 - firstRow;
      }
    }

    // create response
    rep = new XmlMessage("getRawData");

    // fill result
    for (int c = 0; c < dataLen; c++) 
    {
      DataSample sample = data [firstRow+c];
      // Needed because nulls in the middle are still inside the window. A skipped index leaves a
      // gap in the row names.
      if (sample != null)
      {
        XmlMessage temp = new XmlMessage("row"+c);
        temp.add("timestamp", sample.getTime());
        temp.add("value", sample.getDouble());
        temp.add("status", sample.getStatus());
        rep.add("row"+c,temp);
      }
    }
    return rep;
  }


  /**
   * Combines several points into one summary series. Each point has its own coefficient, unit and
   * zone, the backend merges them by the aggregation method, and each resulting summary element
   * becomes a row of consumption, demand and count figures.
   */
  public XmlMessage getAggregatedSummary(XmlMessage req)
    throws Exception
  {
    TSDataSummary      data = null;
    XmlMessage          rep = null;
    double[]      coeffs = null;
    BUnit[]            unit = null;
    BUnit             ounit = null;
    long               interval;
    int                intlUnit;
    EasLocalTime      first;
    EasLocalTime       last;
    BTimeZone[]       timezone = null;
    String[]      point_names = null;
    int           inclWDays;
    int           exclWDays;
    RestorationMethod aMethod;
    int                    c;  

    boolean          normDPSet = req.getBoolean("dpNormalization");
    // The number of point rows is not sent but inferred from the message size: the code takes 20
    // children as non-row parameters, or 21 when normalization is on, and treats the rest as point
    // rows. A message with 23 children and no normalization therefore yields 3 rows, row0 to row2.
    int             paramsSize = (normDPSet)?21:20;
    int              dataCount = ((req.getChildObjects()).length) - paramsSize;

    point_names = new String [dataCount];
    coeffs = new double [dataCount];
    timezone = new BTimeZone [dataCount];
              
    unit        = new BUnit [dataCount];

    //get params for each point of data
    for (c=0; c<dataCount; c++) {
      // Rows are read as row0 to row(dataCount-1), so the client must number them from 0 without
      // gaps.
      XmlMessage temp = req.getMessage("row"+c);

      point_names[c] = temp.getString("names");
      coeffs[c]    = temp.getDouble("coeffs");
      String unitTag = temp.getString("unit_tag");
      String unitID = temp.getString("unit_id");
      // Each point's unit is resolved only from its "unit_id" name, through BUnit.getUnit.
      unit[c] = BUnit.getUnit(unitID);     
      timezone[c] = BTimeZone.getTimeZone(temp.getString("tz"));
    }
      
    int addMeth = req.getInt("aggregation_method");
    //create requested unit for the data
    String ounitTag = req.getString("ounit_tag");
    String ounitID = req.getString("ounit_id");
    // The output unit for the combined series is resolved the same way, from "ounit_id".
    ounit = BUnit.getUnit(ounitID);

    interval    = req.getLong("interval");
    intlUnit    = req.getInt("intl_unit");
    first       = EasLocalTime.fromSerializedLong(req.getLong("first"));
    last        = EasLocalTime.fromSerializedLong(req.getLong("last"));
    aMethod     = RestorationMethod.getById(req.getInt("accum"));
    inclWDays   = req.getInt("incl_wdays");
    exclWDays   = req.getInt("excl_wdays");
    // These three rollup values go to the backend as their own TimeInterval plus a cycle count,
    // separate from the data interval built from "interval" and "intl_unit".
    long promeInterval = req.getLong("rollup_intl");
    int promeUnits  = req.getInt("rollup_unit");
    int promeCycle  = req.getInt("cycle");
    boolean     clean = req.getBoolean("data_cleanse");
    int       clean_w = req.getInt("cleanse_w");
    double    clean_p = req.getDouble("cleanse_p");
                  
    //Data Point Normalization Info
    DataPoint nDp = null;
    if (normDPSet) {
      int normDpId = req.getInt("normalizer");
      nDp = DataPoint.get(normDpId, srv);
    }

    DataPointExec dpe = srv.getDataPointExec();
    data = dpe.getAggregatedSummary(point_names, first, last, timezone, aMethod, inclWDays, exclWDays, new TimeInterval(promeInterval, promeUnits), promeCycle, coeffs, unit, ounit, addMeth, new TimeInterval(interval, intlUnit), clean, clean_w, clean_p, normDPSet, nDp);
    // A null result is treated as an empty series, giving a reply with no rows.
    int size = (data==null)?0:data.getSize();
      
    // create response
    rep = new XmlMessage("getAggregatedSummary");

    // fill result
    for (c=0; c<size; c++) 
    {
      DataSummaryElement sumEl = data.getDataSummary(c);
      // doFinal is called on each element before its totals and demand values are read.
      sumEl.doFinal();
      XmlMessage dtSum = new XmlMessage("row"+c);
      // getTotalConsumption is always called with 1, and dtSiteId is fixed at -1 because these
      // rows belong to no single site; getRankedSummaries fills the same field with a real site
      // id.
      dtSum.add("dtSumTotalConsumption",      sumEl.getTotalConsumption(1));
      dtSum.add("dtSumAvgDemand",             sumEl.getAvgDemand());
      dtSum.add("dtSumMinDemand",             sumEl.getMinDemand());
      dtSum.add("dtSumDateOfMinDemand",       sumEl.getDateOfMinDemand().getTime());
      dtSum.add("dtSumPeakDemand",            sumEl.getPeakDemand());
      dtSum.add("dtSumDateOfPeakDemand",      sumEl.getDateOfPeakDemand().getTime());
      dtSum.add("dtSumCount",                 sumEl.getCount());
      dtSum.add("dtGoodCount",                sumEl.getGoodCount());
      dtSum.add("dtSumNCycles",               sumEl.getNCycles());
      dtSum.add("dtSiteId",                   -1);
      rep.add("row"+c,dtSum);
    }
    return rep;
  }

  /**
   * Has the same reply shape as getAggregatedSummary, but each point arrives as a complete nested
   * message named dpsN, and the request can add floor-area and temperature normalization and a
   * rollup method.
   */
  public XmlMessage getAggregatedSummaryNorm(XmlMessage req)
    throws Exception
  {
    TSDataSummary      data = null;
    XmlMessage          rep = null;

    long          interval;
    int                intlUnit;
    EasLocalTime      first;
    EasLocalTime       last;

    BUnit          ounit = null;

    
    boolean          normDPSet = req.getBoolean("dpNormalization");
    // As in getAggregatedSummary, the entry count is the child count minus the fixed parameters,
    // here 25, or 26 with normalization; 28 children without normalization mean 3 entries, dps0 to
    // dps2.
    int            paramsSize  = (normDPSet) ? 26 : 25;
    int              dataCount = ((req.getChildObjects()).length) - paramsSize;
    DPNormInfo[]      data_points = new DPNormInfo [dataCount];

   // get params for each point of data
    for (int c=0; c<dataCount; c++) 
    {
      String id = "dps" + c;
      XmlMessage temp = req.getMessage(id);
      // DPNormInfo.fromXmlMessage turns each nested message into the per-point settings object the
      // backend takes.
      data_points[c] = DPNormInfo.fromXmlMessage(temp);
    }

    first       = EasLocalTime.fromSerializedLong(req.getLong("first"));
    last        = EasLocalTime.fromSerializedLong(req.getLong("last"));
    RestorationMethod    aMethod = RestorationMethod.getById(req.getInt("accum"));
    RollupMethod             rollupMethod = RollupMethod.getById(req.getInt("rollupMethod"));
    int                      inclWDays = req.getInt("incl_wdays");
    int                      exclWDays = req.getInt("excl_wdays");
    long                     promeInterval = req.getLong("rollup_intl");
    int                      promeUnits  = req.getInt("rollup_unit");
    int                      promeCycle  = req.getInt("cycle");
    //create requested unit for the data
    String ounitID = req.getString("ounit_id");
    ounit = BUnit.getUnit(ounitID);
    //Weather normalization
    double normTempF        = req.getDouble("normTemperature");
    BUnit temperatureUnitOut = null;
    boolean doTemperature    = req.getBoolean("doTemperature");
    if (doTemperature)
    {
      String temperatureUnitOutId  = req.getString("temperatureUnitOutId");
      temperatureUnitOut           = BUnit.getUnit(temperatureUnitOutId);
    }

    //Normalized by floor area stuff
    BUnit floorAreaUnitOut   = null;
    // The floor-area output unit follows the same pattern: "floorAreaUnitId" is read only when
    // "normByFloorArea" is true.
    boolean normByFloorArea  = req.getBoolean("normByFloorArea");
    if (normByFloorArea)
    {
      String floorAreaUnitOutId    = req.getString("floorAreaUnitId");
      floorAreaUnitOut             = BUnit.getUnit(floorAreaUnitOutId);
    }
    
    boolean     clean   = req.getBoolean("data_cleanse");
    int         clean_w = req.getInt("cleanse_w");
    double      clean_p = req.getDouble("cleanse_p");
                      
    //Data Point Normalization Info
    DataPoint nDp = null;
    if (normDPSet)
    {
      int normDpId = req.getInt("normalizer");
      nDp = DataPoint.get(normDpId, srv);
    }
    
    DataPointExec dpe = srv.getDataPointExec();
    data = dpe.getAggregatedSummaryNorm(data_points, first, last, aMethod, rollupMethod,
      ounit, normByFloorArea, floorAreaUnitOut,
      doTemperature, normTempF, temperatureUnitOut,
      inclWDays, exclWDays, new TimeInterval(promeInterval, promeUnits), promeCycle,
       clean, clean_w, clean_p, normDPSet, nDp);
    int size = (data==null)?0:data.getSize();

    // create response
    rep = new XmlMessage("getAggregatedSummaryNorm");

    // fill result
    for (int c=0; c<size; c++)
    {
      DataSummaryElement sumEl = data.getDataSummary(c);
      sumEl.doFinal();
      XmlMessage dtSum = new XmlMessage("row"+c);
      dtSum.add("dtSumTotalConsumption",      sumEl.getTotalConsumption(1));
      dtSum.add("dtSumAvgDemand",             sumEl.getAvgDemand());
      dtSum.add("dtSumMinDemand",             sumEl.getMinDemand());
      dtSum.add("dtSumDateOfMinDemand",       sumEl.getDateOfMinDemand().getTime());
      dtSum.add("dtSumPeakDemand",            sumEl.getPeakDemand());
      dtSum.add("dtSumDateOfPeakDemand",      sumEl.getDateOfPeakDemand().getTime());
      dtSum.add("dtSumCount",                 sumEl.getCount());
      dtSum.add("dtGoodCount",                sumEl.getGoodCount());
      dtSum.add("dtSumNCycles",               sumEl.getNCycles());
      dtSum.add("dtSiteId",                   -1);
      rep.add("row"+c,dtSum);
    }
    return rep;
  }

  /**
   * Summarizes one point over the range, with optional unit conversion, renormalization by a
   * coefficient and weather normalization against a temperature log, and returns one row per
   * summary element in the same layout as the aggregated summaries.
   */
  public XmlMessage getDataSummary(XmlMessage req)
    throws Exception
  {
    TSDataSummary   data = null;
    XmlMessage       rep = null;
    double       renormC = 0.0;
    BUnit             in = null;
    BUnit             ot = null;
    BUnit             st = null;

    String         dpTag = req.getString("name");
    BTimeZone timeZone = BTimeZone.getTimeZone(req.getString("tz"));
    long            intl = req.getLong("interval");
    int         intlUnit = req.getInt("intl_unit");
    EasLocalTime       first = EasLocalTime.fromSerializedLong(req.getLong("first"));
    EasLocalTime       last = EasLocalTime.fromSerializedLong(req.getLong("last"));
    int aMethod =  req.getInt("accum");
    RestorationMethod rMethod = RestorationMethod.getById(aMethod);
    int          promeCycle = req.getInt("cycle");
    int           inclWDays = req.getInt("incl_wdays");
    int           exclWDays = req.getInt("excl_wdays");
    long promeInterval = req.getLong("rollup_intl");
    int promeUnits  = req.getInt("rollup_unit");

    //create requested unit for the data
    String vtype = req.getString("vtype");

    String vunit = req.getString("vunit");
    in = BUnit.getUnit(vunit);
          
    String otype = req.getString("otype");

    String ounit = req.getString("ounit");
    // in is the unit the data is requested in and ot is the output unit; both are resolved from
    // unit names.
    ot = BUnit.getUnit(ounit);

    //Renormalization
    renormC                  = req.getDouble("normCoeff");
    // A coefficient of 1.0 or 0.0 counts as no renormalization and leaves st null; any other
    // value, for example 2.5, makes the handler read "normUnitId" and resolve it into st.
    if (renormC != 1.0 && renormC != 0.0)
    {
      String stId = req.getString("normUnitId");
      st = BUnit.getUnit(stId);
    }

    //Weather normalization
    boolean doWeather       = req.getBoolean("doWeather");
    String temperatureLog  = null;
    BUnit temperatureUnit  = null;
    double normTemperature = 0.0;
    // The weather inputs are read only when doWeather is true; otherwise the log name and unit
    // stay null and the temperature stays 0.0, and those defaults are what the backend receives.
    if (doWeather)
    {
      String temperatureUnitTag  = req.getString("temperatureUnitTag");
      String temperatureUnitId   = req.getString("temperatureUnitId");
      temperatureUnit            = BUnit.getUnit(temperatureUnitId);
      normTemperature            = req.getDouble("normTemperature");
      temperatureLog             = req.getString("temperatureLog");
    }
    boolean     clean   = req.getBoolean("data_cleanse");
    int         clean_w = req.getInt("cleanse_w");
    double      clean_p = req.getDouble("cleanse_p");

    //Data Point Normalization Info
    boolean normDPSet = req.getBoolean("dpNormalization");
    DataPoint nDp = null;
    if (normDPSet)
    {
      int normDpId = req.getInt("normalizer");
      nDp = DataPoint.get(normDpId, srv);
    }

    DataPointExec dpe = srv.getDataPointExec();
    // The rollup TimeInterval and cycle come before the renormalization and weather values, while
    // the data interval built from "interval" and "intl_unit" comes after them.
    data = dpe.getDataSummary(dpTag, first, last, timeZone, rMethod, inclWDays, exclWDays, in, ot, new TimeInterval(promeInterval, promeUnits), promeCycle, renormC, st, temperatureLog, temperatureUnit, normTemperature, new TimeInterval(intl, intlUnit), clean, clean_w, clean_p, normDPSet, nDp); 

    int size = (data==null)?0:data.getSize();
    if (size != 0) data.getValueUnit();

    // create response
    rep = new XmlMessage("getDataSummary");

    // fill result
    for (int i=0; i<size; i++) {
      DataSummaryElement sumEl = data.getDataSummary(i);
      XmlMessage dtSum = new XmlMessage("row"+i);
      dtSum.add("dtSumTotalConsumption",      sumEl.getTotalConsumption(1));
      dtSum.add("dtSumAvgDemand",             sumEl.getAvgDemand());
      dtSum.add("dtSumMinDemand",             sumEl.getMinDemand());
      dtSum.add("dtSumDateOfMinDemand",       sumEl.getDateOfMinDemand().getTime());
      dtSum.add("dtSumPeakDemand",            sumEl.getPeakDemand());
      dtSum.add("dtSumDateOfPeakDemand",      sumEl.getDateOfPeakDemand().getTime());
      dtSum.add("dtSumCount",                 sumEl.getCount());
      dtSum.add("dtGoodCount",                sumEl.getGoodCount());
      dtSum.add("dtSumNCycles",               sumEl.getNCycles());
      dtSum.add("dtSiteId",                   -1);
      rep.add("row"+i,dtSum);
    }
    return rep;
  }
  
  
  /**
   * Ranks the sites in the "sites" list by summaries of their points of one resource type and
   * subtype, up to "maxSites". Each site becomes a row with its real site id, followed by base and
   * normalization unit descriptions taken from the first row.
   */
  public XmlMessage getRankedSummaries(XmlMessage req)
    throws Exception
  {
    SiteSummary[]        data = null;
    XmlMessage      rep = null;

    String           siteList;
    long            interval;
    int             intlUnit;
    EasLocalTime       first;
    EasLocalTime       last;
    int           inclWDays;
    int           exclWDays;
    int           rcType;
    int           rcSubType;
    int           maxSites;
    boolean       is_main;
    int           i;  

    String normPropName = "";
    double normTempF = 0.0;
    BUnit temperatureUnit = null;

    siteList   = req.getString("sites");
    interval   = req.getLong("interval");
    intlUnit   = req.getInt("intl_unit");
    first      = EasLocalTime.fromSerializedLong(req.getLong("first"));
    last       = EasLocalTime.fromSerializedLong(req.getLong("last"));
    inclWDays  = req.getInt("incl_wdays");
    exclWDays  = req.getInt("excl_wdays");
    rcType     = req.getInt("rc_type");
    rcSubType  = req.getInt("rc_subtype");
    is_main    = req.getBoolean("is_main");

    maxSites   = req.getInt("maxSites");
    normPropName = req.getString("normPropName");
    // An empty property name is turned into null, so an empty name and a null one reach the
    // backend the same way.
    if ((normPropName != null) && (normPropName.length()==0))
      normPropName = null;

    boolean weatherNorm = req.getBoolean("weatherNorm");
    // normTemperature is always read, but the temperature unit only when weatherNorm is true.
    normTempF = req.getDouble("normTemperature");
    if (weatherNorm)
    {
      String temperatureUnitId   = req.getString("temperatureUnitId");
      temperatureUnit            = BUnit.getUnit(temperatureUnitId);
    }

    boolean     clean = req.getBoolean("data_cleanse");
    int       clean_w = req.getInt("cleanse_w");
    double    clean_p = req.getDouble("cleanse_p");

    //Data Point Normalization Info
    int normDPSize = checkCount(req, req.getInt("dpNormSize"));
    boolean[] normDPSet = new boolean[normDPSize];
    DataPoint[] nDps = new DataPoint[normDPSize];
    for(int w=0; w<normDPSize; w++)
    {
      normDPSet[w] = req.getBoolean("dpNormalization" + w);
      nDps[w] = null;
      if (normDPSet[w])
      {
        int normDpId = req.getInt("normalizer" + w);
        nDps[w] = DataPoint.get(normDpId, srv);
      }
    }

    // nfields is checked the same way, so a count larger than the message throws EasException
    // instead of allocating an oversized array.
    int nfields = checkCount(req, req.getInt("nfields")); 
    int[] fields = new int [nfields];
    for (i=0; i < nfields; i++) {
      XmlMessage temp = req.getMessage("row"+i);
      // A row flagged as text is skipped and its slot keeps Java's default 0, so rows [number 5,
      // text, number 9] give the field array {5, 0, 9}.
      boolean isText = temp.getBoolean("what");
      if (!isText) {
        // The value is read as a long and narrowed to int, so values outside the int range wrap.
        fields[i] = (int)temp.getLong("value");
      }
    }
   
    DataPointExec dpe   = srv.getDataPointExec();
    data = dpe.getRankedSummaries(siteList, rcType, rcSubType, is_main, maxSites, normPropName, fields, first, last, inclWDays, exclWDays, weatherNorm, normTempF, temperatureUnit, new TimeInterval(interval, intlUnit), clean, clean_w, clean_p, normDPSet, nDps);

    // collect the non-null elements of data, in order
    int len = 0;
    // The backend's array may hold nulls, which are squeezed out in order, so [S1, null, S2]
    // becomes S1, S2 with len 2 and rows row0 and row1 with no gap. The trailing slots of ranked
    // stay null and are never read, because the loop below stops at len.
    SiteSummary[] ranked = new SiteSummary[(data == null) ? 0 : data.length];
    for (i = 0; i < ranked.length; i++)
    {
      if (data[i] != null) ranked[len++] = data[i];
    }
    data = ranked;

    // create response
    rep = new XmlMessage("getRankedSummaries");

    // fill result
    for (i=0; i<len; i++) 
    {
      SiteSummary site = data[i];
      XmlMessage temp = new XmlMessage("row"+i);
      temp.add("dtSumTotalConsumption",      site.getTotalConsumption(1));
      temp.add("dtSumAvgDemand",             site.getAvgDemand());
      temp.add("dtSumMinDemand",             site.getMinDemand());
      temp.add("dtSumDateOfMinDemand",       site.getDateOfMinDemand().getTime());
      temp.add("dtSumPeakDemand",            site.getPeakDemand());
      temp.add("dtSumDateOfPeakDemand",      site.getDateOfPeakDemand().getTime());
      temp.add("dtSumCount",                 site.getCount());
      temp.add("dtGoodCount",                site.getGoodCount());
      temp.add("dtSumNCycles",               site.getNCycles());
      temp.add("dtSiteId",                   site.getSiteId());
      rep.add("row"+i,temp);
    }
    String unitTag = "misc";
    String normUnitTag = "misc";
    String unitId = "null";
    String normUnitId = "null";
    // Only the first ranked site's units are reported; when no site comes back, the reply carries
    // the placeholders "misc" and "null".
    if (len > 0)
    {
      // The default unit database is fetched on first use and kept in the field for later calls on
      // this instance.
      if (unitDatabase == null) unitDatabase = UnitDatabase.getDefault();
      String quantityName;
      // A base unit with no known quantity gets an empty tag rather than "misc", so "misc" appears
      // only when no site came back.
      if (unitDatabase.getQuantity(data[0].getBaseUnit()) != null)
        quantityName = unitDatabase.getQuantity(data[0].getBaseUnit()).getName();
      else
        quantityName = "";
      unitTag = quantityName;
      unitId    = data[0].getBaseUnit().getUnitName();
      BUnit normalizationUnit = data[0].getNormalizationUnit();
      // Without a normalization unit, the norm entries keep their "misc" and "null" placeholders
      // even when sites were returned.
      if (normalizationUnit != null)
      {
        if (unitDatabase.getQuantity(normalizationUnit) != null)
          quantityName = unitDatabase.getQuantity(normalizationUnit).getName();
        else
          quantityName = "";
        normUnitTag = quantityName;
        normUnitId  = normalizationUnit.getUnitName();
      }
    }
    rep.add("unitTag", unitTag);
    rep.add("unitId", unitId);
    rep.add("normUnitTag", normUnitTag);
    rep.add("normUnitId" , normUnitId);

    return rep;
  }



  /**
   * Serves two kinds of result for one point, chosen by "send_summary": when true, a
   * limit-violation report with counts, totals and control limits; when false, the exception
   * series itself as value/valid rows. Both share the window, weekday, rollup, baseline, weather
   * and cleansing parameters read first.
   */
  public XmlMessage getExceptionSummary(XmlMessage req)
    throws Exception
  {
    BTimeZone           timeZone  = null;
    XmlMessage               rep  = null;
    EasLocalTime        dataStart = null;
    EasLocalTime        dataEnd   = null;
    EasLocalTime        baseStart = null;
    BUnit                   unit  = null;
    TSDataFloat          data     = null;
    ExceptionSummaryData summary  = null;

    String                   tag  = req.getString("name");
    dataStart                     = EasLocalTime.fromSerializedLong(req.getLong("data_start"));
    dataEnd                       = EasLocalTime.fromSerializedLong(req.getLong("data_end"));
    timeZone = BTimeZone.getTimeZone(req.getString("tz"));
    int         inclWDays         = req.getInt("incl_wdays");
    int         exclWDays         = req.getInt("excl_wdays");
    int         start_hour        = req.getInt("startHr");
    int         start_minutes     = req.getInt("startMin");
    int         end_hour          = req.getInt("endHr");
    int         end_minutes       = req.getInt("endMin");
    boolean     exclusive         = req.getBoolean("exclusive");
    // rollup_n_units is read as a long and paired with the unit code from rollup_unit to build the
    // rollup TimeInterval below.
    long        promeUnits        = req.getLong("rollup_n_units");
    int         promeUnit         = req.getInt("rollup_unit");
    int         promeMethod       = req.getInt("rollup_method");
    boolean     useWeather        = req.getBoolean("weather_norm");
    String      tempLogName       = req.getString("temp_log_name");
    // The baseline period is given as a start time plus the length read from "base_len".
    baseStart                     = EasLocalTime.fromSerializedLong(req.getLong("base_start"));
    int         baseMin           = req.getInt("base_len");
    int         violationSetup    = req.getInt("limit_type");
    double      upperLimit        = req.getDouble("upper_limit");
    double      lowerLimit        = req.getDouble("lower_limit");
    int         maxExceptions     = req.getInt("max_ex");
    int         rules             = req.getInt("rules");
    boolean     report            = req.getBoolean("send_summary");
    RestorationMethod aMethod        = RestorationMethod.getById(req.getInt("accum"));
    long interval               = req.getLong("interval");
    int intlUnit                = req.getInt("intl_unit");
    String                vtype   = req.getString("vtype");
    String                vunit   = req.getString("vunit");

    //create requested unit for the data
    unit = BUnit.getUnit(vunit);

    boolean     clean       = req.getBoolean("data_cleanse");
    int       clean_w       = req.getInt("cleanse_w");
    double    clean_p       = req.getDouble("cleanse_p");

    //Data Point Normalization Info
    boolean normDPSet = req.getBoolean("dpNormalization");
    DataPoint nDp = null;
    if (normDPSet)
    {
      int normDpId = req.getInt("normalizer");
      nDp = DataPoint.get(normDpId, srv);
    }

    DataPointExec dpe   = srv.getDataPointExec();
    if (report == true)    // exception report    
    {
      // Only the report branch passes the limit type, the limits, the maximum exception count and
      // the rules; a null result makes the handler return null without building a reply.
      summary = dpe.getExceptionSummaryData(tag, dataStart, dataEnd, timeZone, inclWDays, exclWDays, start_hour, start_minutes, end_hour, end_minutes, exclusive, new TimeInterval(promeUnits, promeUnit), unit, useWeather, tempLogName, promeMethod, baseStart, baseMin, violationSetup, upperLimit, lowerLimit, maxExceptions, rules, aMethod, new TimeInterval(interval, intlUnit), clean, clean_w, clean_p, normDPSet, nDp);

      // create response
      if(summary == null) return(null);

      // Violations are written one per row up to getViolationsTotal rather than the array length,
      // so that total must not exceed the size of the array from getViolations.
      int         violationTotal = summary.getViolationsTotal();
      rep = new XmlMessage("getExceptionSummary");
      int[]       violations     = summary.getViolations();
     
      // fill the result
      for (int i=0; i<violationTotal; i++) 
      { 
        XmlMessage temp = new XmlMessage("row"+i);
        temp.add("violation", violations[i]);
        rep.add("row"+i,temp);
      }

      rep.add("violationsAbove", summary.getUpperLimitViolations());
      rep.add("violationsBelow", summary.getLowerLimitViolations());
      rep.add("total_count",     summary.getTotalCount());
      rep.add("total",           summary.getTotal());
      rep.add("total_diff",      summary.getTotalDiff());
      rep.add("positive_diff",   summary.getPositiveDiff());
      rep.add("spc_upper",       summary.getSPC_UpperLimit());
      rep.add("spc_lower",       summary.getSPC_LowerLimit());
    } 
    else  // exception series
    {
      // Only the series branch reads "current", passed as absolute_time, and the limit and rule
      // parameters read above are not passed on here.
      boolean absolute_time      = req.getBoolean("current");
      data                       = dpe.getExceptionSeries(tag, absolute_time, dataStart, dataEnd, timeZone, inclWDays, exclWDays, start_hour, start_minutes, end_hour, end_minutes, exclusive, new TimeInterval(promeUnits, promeUnit), unit, useWeather, tempLogName, promeMethod, baseStart, baseMin, aMethod, new TimeInterval(interval, intlUnit), clean, clean_w, clean_p, normDPSet, nDp);

      // A null series gives an empty reply, unlike the report branch, which returns null.
      int size = (data==null)?0:data.getSize();
 
      // create response
      rep = new XmlMessage("getExceptionSummary");

      // fill result
      for (int i=0; i<size; i++) {
        XmlMessage temp = new XmlMessage("row"+i);
        temp.add("value", data.getDouble(i));
        temp.add("valid", data.isValid(i));
        rep.add("row"+i,temp);
      }
    }// End if (report == true)...
    return rep;
  }

  /**
   * Bounds a count from the request by the number of child objects in the same message: with 12
   * children, counts 0 to 12 pass and -1 or 13 throw EasException. The rule holds because each
   * counted item takes at least one child, so no valid count can exceed the child total.
   */
  private static int checkCount(XmlMessage req, int count)
    throws EasException
  {
    if (count < 0 || count > req.getChildObjects().length)
      throw new EasException("Invalid element count: " + count);
    return count;
  }

  /**
   * Returns the backend's count under "count". The backend call sits outside the try, so a failure
   * there reaches process and becomes an error reply; only the add is guarded, and if it failed
   * the reply would go back without a count.
   */
  public final XmlMessage getAvailableLicensedDataPointCount()
  {
    DataPointExec dataPointExec = srv.getDataPointExec();
    int available = dataPointExec.getAvailableLicensedDataPointCount();
    XmlMessage result = new XmlMessage("availableLicensed");
    try
    {
      result.add("count", available);
    }
    catch(Exception e)
    {
      log.error("Problem getting available licensed data point count", e);
    }
    return result;
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private EasSession srv;
  /**
   * Service reference, read only by create's demo-mode check.
   */
  private BEasService eas;
  
  /**
   * Set by getRankedSummaries the first time it reports units and reused afterwards; nothing
   * resets it.
   */
  private UnitDatabase unitDatabase = null;

  /**
   * Shared by all instances; every log.error call in this class writes to the "eas" log.
   */
  private final static Log log = Log.getLog("eas");
}
