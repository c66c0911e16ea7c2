/*
 * Edits a time of day by passing write, update and save to the absolute-time editor. makeTimeOp
 * pairs the edited BTime with the date of Clock.time(), marks the new op read-only when the
 * original can't write, and merges facets that hide the date. save keeps only the time part of the
 * BAbsTime that the parent returns.
 */
package com.tridium.hx.fieldeditors;

import javax.baja.hx.HxOp;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Field editor for a BTime, built on the BAbsTime field editor
 * with the date part hidden.
 */
public class BHxTimeFE
  extends BHxAbsTimeFE
{

  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BHxTimeFE.class);

  public void write(HxOp op) throws Exception
  {
    super.write(makeTimeOp(op));
  }

  public BObject save(HxOp op) throws Exception
  {
    // The parent returns a BAbsTime, and BTime.make drops its date part.
    return BTime.make((BAbsTime)super.save(makeTimeOp(op)));
  }
  
  public void update(HxOp op) throws Exception
  {
    super.update(makeTimeOp(op));
  }
  
  private final HxOp makeTimeOp(HxOp op)
  {
    // re-purpose to a BAbsTimeFE
    BBoolean showSeconds = BBoolean.TRUE;
    // showSeconds stays true unless the op has facets that include a showSeconds value.
    if (op.getFacets() != null)
    {
      BBoolean b =  (BBoolean)op.getFacets().getFacet("showSeconds");
      
      if (b != null)
        showSeconds = b;
    }
    // write, update and save each rebuild the op under the same name "time", so what the parent
    // scopes under it matches between calls.
    HxOp timeFE = op.make("time",
        new OrdTarget(op, BAbsTime.make(Clock.time(), (BTime)op.get())));

    // Read-only is copied over because the parent is given the new op, not the original.
    timeFE.setReadonly(!op.canWrite());
    return timeFE.mergeFacets(BFacets.make("showDate", BBoolean.FALSE, "showSeconds", showSeconds));
  }

  ///////////////////////////////////////////////////////////////
  // Singletons
  ///////////////////////////////////////////////////////////////

  protected BHxTimeFE() {}
  public static final BHxTimeFE INSTANCE = new BHxTimeFE();
  
}
