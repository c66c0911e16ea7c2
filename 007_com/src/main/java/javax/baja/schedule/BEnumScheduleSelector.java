package javax.baja.schedule;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *    BEnumScheduleSelector is an enum subclass of BAbstractScheduleSelector.
 *
 *    Note:  The facets of the in and out slots are the "facets" property of this object.
 */
public class BEnumScheduleSelector
  extends BAbstractScheduleSelector
  implements BIStatus, BIEnum
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /* 
  | BEnum facets property
  | (type: javax.baja.sys.BFacets)
  */
  public static final Property facets = newProperty(0, BFacets.makeEnum(), null);
  
  /* 
  | BStatusEnum input value.
  | (type: javax.baja.status.BStatusEnum)
  */
  public static final Property in = newProperty(258, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);

  /* 
  | BStatusEnum output value.
  | (type: javax.baja.status.BStatusEnum)
  */
  public static final Property out = newProperty(259, new BStatusEnum(BDynamicEnum.DEFAULT), null);
  
////////////////////////////////////////////////////////////////
// Property-method accessor methods
////////////////////////////////////////////////////////////////

  /**
  * Gets the BFacets facets property.
  * @see javax.baja.schedule.BEnumScheduleSelector#facets
  */
  public BFacets getFacets() { return (BFacets)get(facets); }

  /**
  * Sets the BFacets facets property.
  * @see javax.baja.schedule.BEnumScheduleSelector#facets
  */
  public void setFacets(BFacets facets) { set(BEnumScheduleSelector.facets, facets, null); }

  /**
  Get BStatusEnum in property method.
  @see javax.baja.schedule.BEnumScheduleSelector#in
  */
  public BStatusEnum getIn() { return (BStatusEnum)get(in); }
  
  /**
  Set the BStatusEnum in property method.
  @see javax.baja.schedule.BEnumScheduleSelector#in
  */
  public void setIn(BStatusEnum bse) { set(in, bse, null); }
  
  /**
  Get BStatusEnum output property method.
  @see javax.baja.schedule.BEnumScheduleSelector#out
  */
  public BStatusEnum getOut() { return (BStatusEnum)get(out); }

  /**
  Set the BStatusEnum output property method.
  @see javax.baja.schedule.BEnumScheduleSelector#out
  */
  public void setOut(BStatusEnum val) { set(BEnumScheduleSelector.out, val, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * The Baja type system uses this type to describe the selector. It must match the class passed
   * to Sys.loadType.
   */
  public static final Type TYPE = Sys.loadType(BEnumScheduleSelector.class);

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    // The base class starts first so its own state is ready before the output is derived from the
    // input.
    super.started();
    // Out is computed once at start, because changed() skips events until the component is running
    // and would otherwise leave out at its default.
    updateOut();
  }

  /**
   * Only a change to in recomputes out. Other property changes are handed to the superclass and
   * leave out untouched.
   */
  public void changed(Property prop, Context cx)
  {
    // Changes that arrive before the station reaches steady state are ignored, so out is not
    // recomputed from a partly loaded input.
    if (!Sys.atSteadyState()) return;

    // Writes made with noWriteContext, writes made while decoding and writes made when not running
    // are skipped entirely. In those cases the superclass is not notified either.
    if (cx==noWriteContext || cx==Context.decoding || !isRunning()) return;
    
    // The superclass sees the change before out is recomputed.
    super.changed(prop, cx);
    
    // equals is used against the static property, so only the in slot triggers the copy.
    if (prop.equals(in))
      updateOut();
  }

  /**
   * Out's value and status are changed on the existing object returned by getOut, not by calling
   * setOut. Any exception is printed and swallowed, which leaves out as it was.
   */
  private final void updateOut()
  {
    // copy a valid input to the output, otherwise null the output
    try { if (getIn().getStatus().isValid()) { getOut().setValue(getIn().getValue()); getOut().setStatusNull(false); } else getOut().setStatusNull(true); }
    catch(Exception e) { e.printStackTrace(); }
  }

  
  /**
   * The in and out slots share the facets property, so changing facets changes how both are shown.
   * Every other slot uses the superclass facets.
   */
  public BFacets getSlotFacets(Slot slot)
  {
    if ((slot == in) || (slot == out)) return getFacets();
    else return super.getSlotFacets(slot);
  }

////////////////////////////////////////////////////////////////
// BIStatus / BIEnum
////////////////////////////////////////////////////////////////
  
  public BStatus getStatus() { return getOut().getStatus(); }
  /**
   * The enum is read from out, not in, so it reflects the last copied value even while out's
   * status is null.
   */
  public final BEnum getEnum() { return getOut().getEnum(); }
  /**
   * These are the same facets that getSlotFacets gives to the in and out slots.
   */
  public final BFacets getEnumFacets() { return getFacets(); }
  
}
