package com.tridium.obix.server;

import com.tridium.history.rollup.BHistoryRollup;
import com.tridium.obix.util.Obj;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.history.BIHistory;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixHistoryRollup is used to perform a rollup operation
 * on a BIHistory.  It implements the invoke API defined
 * in BIObixInvocable.
 */
public class BObixHistoryRollup extends BObject implements BIObixEncodable, BIObixInvocable
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryRollup.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BObixHistoryRollup()
  {
  }

  public BObixHistoryRollup(BIHistory history)
  {
    this.history = history;
  }

////////////////////////////////////////////////////////////////
// Behavior
////////////////////////////////////////////////////////////////

  /**
   * Encode this object to XML.  The BObixHistoryRollup object
   * just encodes the <op/> element as described in the oBIX spec.
   */
  public void encode(ObixEncoder out, Context cx)
  {
    Obj op = new Obj();
    op.initOp("rollup", "obix:HistoryRollupIn", "obix:HistoryRollupOut");
    op.setHref(out.getHref());
    op.write(out, false);
  }

  /**
   * Invoke the rollup <op/>.  The arguments are a history rollup
   * specification, and we write back the rollup records
   */
  public void invoke(ObixDecoder in, ObixEncoder out)
  {
    // query spec
    BRelTime interval = null;
    // limit starts as MAX but a decoded filter replaces it with its own slot value, which may be
    // null.
    BInteger limit = BInteger.MAX;
    BAbsTime start = null;
    BAbsTime end = null;
    try
    {
      BComponent obj = (BComponent)in.decode();
      if (obj != null)
      {
        limit = (BInteger)obj.get("limit");
        start = (BAbsTime)obj.get("start");
        end = (BAbsTime)obj.get("end");
        // A missing or failed decode leaves interval null and the rollup runs on that.
        interval = (BRelTime)obj.get("interval");
      }
    }
    catch (Exception ignore)
    {
    }

    // encode the response directly to the output stream
    Obj msg = new Obj().setIs("obix:HistoryQueryOut");
    msg.setHref(out.getHref());
    msg.write(out, true);

    // encode <list name="data"
    msg.initList("data", "obix:HistoryRollupRecord").write(out, true);
    // The response header is committed before the rollup is computed.
    out.commit();

    // do the time query to get records to rollup
    BICollection table = history.timeQuery(start, end);
    // The cast assumes timeQuery returns a table, which BHistoryRollup.rollup needs to group rows
    // into buckets of interval length.
    BITable rollup = BHistoryRollup.rollup((BITable)table, interval);

    // resolve to obix: uri
    OrdTarget session = history.getOrdInSession().resolve(null, in);

    // iterate and encode rollup records
    BObixHistoryAgent.RollupResults results2 = BObixHistoryAgent.iterateRollupResults(out, rollup, limit, session);

    // close list
    msg.initList(null, null).endElem(out);

    // encode stats
    msg.initInt("count", results2.count).write(out, false);
    if (results2.first != null)
      msg.initAbstime("start", results2.first.getTimestamp()).write(out, false);
    else if (start != null)
      msg.initAbstime("start", start).write(out, false);

    // The reported end is the end of the last rollup bucket, not its start, so the range covers
    // the whole final interval.
    if (results2.last != null)
      msg.initAbstime("end", results2.last.getEndTimestamp()).write(out, false);
    else if (end != null)
      msg.initAbstime("end", end).write(out, false);

    // close out
    msg.reset().endElem(out);
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  BIHistory history;
}
