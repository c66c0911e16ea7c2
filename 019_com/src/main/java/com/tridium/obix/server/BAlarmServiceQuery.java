/*
 * Exposes an alarm query on an alarm service as an oBIX op. Encoding writes the op declaration,
 * with input obix:AlarmFilter and output obix:AlarmQueryOut. Invoking decodes an optional filter
 * and resolves a query ord, built by BAlarmServiceAgent, against the held service. It then streams
 * the matching alarms into a data list. The service and the optional alarm class are set at
 * construction and shared by every invocation. The output is written in order: the result object
 * and list are opened and committed before the query runs, then closed after the count and time
 * range.
 */
package com.tridium.obix.server;

import com.tridium.obix.util.Obj;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmService;
import javax.baja.collection.BICollection;
import javax.baja.naming.BOrd;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmServiceQuery represents queries of alarms upon
 * a BAlarmService instance.
 */
public class BAlarmServiceQuery
  extends BObject
  implements BIObixEncodable, BIObixInvocable
{
  public static final Type TYPE = Sys.loadType(BAlarmServiceQuery.class);
  
//////////////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// BIObixEncodable
////////////////////////////////////////////////////////////////

  public void encode(ObixEncoder out, Context cx)
  {                 
    Obj op  = new Obj();
    op.initOp("query", "obix:AlarmFilter", "obix:AlarmQueryOut");
    // The op takes the encoder's current href, so it is advertised at the same URI the query
    // object was reached through.
    op.setHref(out.getHref());                    
    op.write(out, false);                 
  }
  
////////////////////////////////////////////////////////////////
// BIObixInvocable
////////////////////////////////////////////////////////////////

  public void invoke(ObixDecoder in, ObixEncoder out)
  {
    // decode request arguments
    BAbsTime start = null;
    BAbsTime end   = null;
    BInteger limit = null;
    try
    {                   
      // A null filter, or any exception while decoding or casting its slots, leaves start, end and
      // limit null, and the query still runs with those nulls.
      BComponent filter = (BComponent)in.decode();
      if (filter != null)
      {     
        limit = (BInteger)filter.get("limit");
        start = (BAbsTime)filter.get("start");
        end   = (BAbsTime)filter.get("end");
      }
    }
    catch (Exception e)
    {
    }
     
    // create result list
    Obj result = new Obj().setIs("obix:AlarmQueryOut");
    result.write(out, true);                            
    Obj data = result.initList("data", "obix:Alarm");
    data.write(out, true);        
    // Commits the opened result and list elements before the alarm database is queried, so they
    // precede the streamed alarms.
    out.commit();
    
    // query alarm database
    BICollection c = (BICollection)BOrd.make(BAlarmServiceAgent.queryRefresh(start, end, alarmClass)).resolve(service).get();
    // The helper writes alarms into the open list using limit. It returns the count and the first
    // and last timestamps that the trailing elements report.
    BAlarmServiceAgent.IterationResults results = BAlarmServiceAgent.iterateResults(limit, c, result, out, in);  
    
    // finalize results
    result.initList(null, null).endElem(out);
    result.initInt("count", results.count).write(out, false);
    // The reported start prefers the first alarm's timestamp and falls back to the requested
    // start. With neither, no start element is written.
    if (results.first != null)
      result.initAbstime("start", results.first).write(out, false);
    else if (start != null)
      result.initAbstime("start", start).write(out, false);
    // End follows the same rule as start, using the last alarm's timestamp, then the requested
    // end.
    if (results.last != null)
      result.initAbstime("end", results.last).write(out, false);
    else if (end != null)
      result.initAbstime("end", end).write(out, false);
    // Closes the outer obix:AlarmQueryOut object opened before the list.
    result.reset().endElem(out);  
  }


  BAlarmService service;
  BAlarmClass alarmClass;
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private final void initFields() {
    // The alarm class stays null unless the alarm-class constructor sets it.
    alarmClass = (BAlarmClass)null;
  }


  public BAlarmServiceQuery() { initFields(); }

  public BAlarmServiceQuery(BAlarmService service) {
    initFields();            

    this.service = service;     
  }

  public BAlarmServiceQuery(BAlarmClass ac) {
    initFields();            

    this.alarmClass = ac;             
    // The alarm class must sit directly under its alarm service; otherwise this cast throws
    // ClassCastException.
    this.service = (BAlarmService)ac.getParent();
  }  
}
