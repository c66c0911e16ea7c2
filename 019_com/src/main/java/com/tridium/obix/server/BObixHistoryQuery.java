package com.tridium.obix.server;

import com.tridium.obix.naming.ObixTarget;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;

import java.util.StringTokenizer;

import javax.baja.collection.BICollection;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BObixHistoryQuery is used to perform a history query operation.
 */
public class BObixHistoryQuery extends BObject implements BIObixEncodable, BIObixInvocable
{ 

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BObixHistoryQuery(BIHistory history)
  {
    this(history, null);
  }

  public BObixHistoryQuery(BIHistory history, OrdQuery query)
  {
    this.history = history;
    // Only the part after the first question mark is kept; a query with none, or no query, leaves
    // this null and encode writes the op element instead.
    this.query = parseQuery(query);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryQuery.class);

  private static final String parseQuery(OrdQuery q)
  {
    if (q == null) return null;
    String body = q.getBody();
    int nameBegin = body.indexOf("?");
    if (nameBegin < 0) return null;
    return body.substring(nameBegin+1);
  }

////////////////////////////////////////////////////////////////
// Behavior
////////////////////////////////////////////////////////////////

  /**
   * Encode this object to XML.  Without a query this encodes the
   * <op/> element as described in the oBIX spec; with a query it
   * encodes the query results.
   */
  public void encode(ObixEncoder out, Context cx)
  {
    if (query == null)
    {
      Obj op = new Obj();
      op.initOp("query", "obix:HistoryFilter", "obix:HistoryQueryOut");
      op.setHref(out.getHref());
      op.write(out, false);
      return;
    }

    // parse my query spec
    BInteger limit = BInteger.MAX;
    BAbsTime start = null;
    BAbsTime end = null;
    try
    {
      // Pairs are split on ampersand and then at the first equals sign; a pair without one makes
      // indexOf return -1, substring throws, and every pair after it is skipped while earlier ones
      // keep their values.
      StringTokenizer st = new StringTokenizer(query,"&");
      while (st.hasMoreTokens())
      {
        String pair = st.nextToken();
        int p = pair.indexOf("=");
        String name = pair.substring(0,p);
        String val  = pair.substring(p+1);
        if (name.equals("start"))
        {
          start = ObixUtils.dateTime(val);
        }
        else if (name.equals("end"))
        {
          end = ObixUtils.dateTime(val);
        }
        else if (name.equals("limit"))
        {
          // A value ObixUtils.num cannot read falls back to the current limit, which starts at
          // BInteger.MAX.
          limit = BInteger.make(ObixUtils.num(val, limit.getInt()));
        }
      }
    }
    catch (Exception ignore)
    {
      ignore.printStackTrace();
    }

    // encode the HistoryQueryOut directly to the output stream
    Obj msg = new Obj().setIs("obix:HistoryQueryOut");
    msg.setHref(out.getHref());
    msg.write(out, true);

    // encode <list name="data"
    msg.initList("data", "#RecordDef obix:HistoryRecord").write(out, true);
    // The header and open data list are committed before the query runs, so a failure later leaves
    // a partly written response.
    out.commit();

    // do the time query to get records to encode
    BICollection results = history.timeQuery(start, end);

    // resolve to obix: uri
    OrdTarget session = history.getOrdInSession().resolve(null, cx);

    // iterate and encode response
    out.setName(null);
    // Records inside the list take their contract from the list's of attribute, so no href or is
    // attribute is written per record.
    out.setHref(null);
    out.setEncodeIs(false);
    BFacets valueFacets = (BFacets)history.getConfig().get("valueFacets");
    BTimeZone tz = history.getConfig().getTimeZone();
    BObixHistoryAgent.QueryResults results2 = BObixHistoryAgent.iterateQueryResults(out, results, limit, session, tz);

    // close list
    msg.initList(null, null).endElem(out);

    // encode stats
    msg.initInt("count", results2.count).write(out, false);
    // Reported start is the first record's time, or the requested start when nothing matched; with
    // neither, no start element is written.
    if (results2.first != null)
      msg.initAbstime("start", BAbsTime.make(results2.first.getTimestamp(), tz)).write(out, false);
    else if (start != null)
      msg.initAbstime("start", BAbsTime.make(start, tz)).write(out, false);

    if (results2.last != null)
      msg.initAbstime("end", BAbsTime.make(results2.last.getTimestamp(), tz)).write(out, false);
    else if (end != null)
      msg.initAbstime("end", BAbsTime.make(end, tz)).write(out, false);

    // record def comes from the first record, or the last if none
    BHistoryRecord rec = results2.first;
    // With no records both are null and no record def is written.
    if (rec == null) rec = results2.last;

    // encode a full record def
    boolean oldContract = out.isContract();
    if (rec != null)
    {
      // This fragment is what the list's of attribute refers to by the href RecordDef.
      out.setHref("#RecordDef");
      out.setEncodeIs(true);
      out.setEncodeFacets(true);
      // Contract mode makes the record agent write element types and facets with values left out.
      out.setContract(true);

      BFacets facets = BFacets.make(valueFacets, "TimeZone", tz);
      OrdTarget target = new ObixTarget(session, rec, facets);
      out.encode(target);
    }
    // The contract flag is restored even when no def was written so later encoding is not left in
    // contract mode.
    out.setContract(oldContract);

    // close out
    msg.reset().endElem(out);
  }

  /**
   * Invoke the query <op/>.  The arguments are a history
   * query specification, and we write back a history query out.
   */
  public void invoke(ObixDecoder in, ObixEncoder out)
  {
    // query spec
    BInteger limit = BInteger.MAX;
    BAbsTime start = null;
    BAbsTime end = null;
    try
    {
      BComponent obj = (BComponent)in.decode();
      if (obj != null)
      {
        // These casts assume the HistoryFilter slots; a failed decode or cast is swallowed and
        // leaves the values read so far.
        limit = (BInteger)obj.get("limit");
        start = (BAbsTime)obj.get("start");
        end = (BAbsTime)obj.get("end");
      }
    }
    catch (Exception ignore)
    {
    }

    // encode the HistoryQueryOut directly to the output stream
    Obj msg = new Obj().setIs("obix:HistoryQueryOut");
    msg.setHref(out.getHref());
    msg.write(out, true);

    // encode <list name="data"
    msg.initList("data", "#RecordDef obix:HistoryRecord").write(out, true);
    // Committed early so the header is already sent before the history is queried.
    out.commit();

    // do the time query to get records to encode
    BICollection results = history.timeQuery(start, end);

    // resolve to obix: uri
    OrdTarget session = history.getOrdInSession().resolve(null, in);

    // iterate and encode response
    out.setName(null);
    out.setHref(null);
    out.setEncodeIs(false);
    BFacets valueFacets = (BFacets)history.getConfig().get("valueFacets");
    BTimeZone tz = history.getConfig().getTimeZone();
    BObixHistoryAgent.QueryResults results2 = BObixHistoryAgent.iterateQueryResults(out, results, limit, session, tz);

    // close list
    msg.initList(null, null).endElem(out);

    // encode stats
    msg.initInt("count", results2.count).write(out, false);
    if (results2.first != null)
      msg.initAbstime("start", BAbsTime.make(results2.first.getTimestamp(), tz)).write(out, false);
    else if (start != null)
      msg.initAbstime("start", BAbsTime.make(start, tz)).write(out, false);

    if (results2.last != null)
      msg.initAbstime("end", BAbsTime.make(results2.last.getTimestamp(), tz)).write(out, false);
    else if (end != null)
      msg.initAbstime("end", BAbsTime.make(end, tz)).write(out, false);


    // record def comes from the first record, or the last if none
    BHistoryRecord rec = results2.first;
    if (rec == null) rec = results2.last;

    // encode a full record def
    boolean oldContract = out.isContract();
    if (rec != null)
    {
      out.setHref("#RecordDef");
      out.setEncodeIs(true);
      out.setEncodeFacets(true);
      out.setContract(true);

      BFacets facets = BFacets.make(valueFacets, "TimeZone", tz);
      OrdTarget target = new ObixTarget(session, rec, facets);
      out.encode(target);
    }
    out.setContract(oldContract);

    // close out
    msg.reset().endElem(out);
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  BIHistory history;
  String query;

}
