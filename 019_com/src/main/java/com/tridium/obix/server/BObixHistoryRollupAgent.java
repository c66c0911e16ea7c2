/*
 * Encodes one rollup record as an oBIX object and writes it straight to the encoder. The object
 * holds start and end abstimes, an integer count, and real min, max, avg and sum children, in that
 * order.
 */
package com.tridium.obix.server;

import com.tridium.history.rollup.BHistoryRollupRecord;
import com.tridium.obix.util.Obj;

import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixHistoryRollupAgent is used to encode HistoryRollupRecord's.
 */
public class BObixHistoryRollupAgent extends BObixAgent 
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryRollupAgent.class);

////////////////////////////////////////////////////////////////
// Behavior
////////////////////////////////////////////////////////////////

  /**
   * Encode the rollup record with its start, end, count and statistics.
   */
  public boolean encode(OrdTarget uri, ObixEncoder out) throws Exception
  {
    // cast to rollup record
    BHistoryRollupRecord roll = (BHistoryRollupRecord)uri.get();

    // build <obj/>
    Obj obj = new Obj();
    // The wrapper gets no href or is attribute, unlike the history record agent, so each row
    // carries only its children.
    obj.write(out, true);
    obj.initAbstime("start", roll.getTimestamp()).write(out, false);
    obj.initAbstime("end", roll.getEndTimestamp()).write(out, false);
    obj.initInt("count", roll.getCount()).write(out, false);
    obj.initReal("min", roll.getMin()).write(out, false);
    obj.initReal("max", roll.getMax()).write(out, false);
    obj.initReal("avg", roll.getAvg()).write(out, false);
    obj.initReal("sum", roll.getSum()).write(out, false);
    // Ends the wrapper opened with write(out, true); each child closed itself when written with
    // false.
    obj.reset().endElem(out);

    return false;
  }
}
