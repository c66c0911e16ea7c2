package javax.baja.schedule;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An implementation of a BooleanScheduleSelector.
 */
public class BBooleanScheduleSelector
    extends BAbstractScheduleSelector
    implements BIStatus, BIBoolean
{

////////////////////////////////////////////////////////////////
// Definitions
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@link #getFacets facets} property.
   * Facets for the controlled points.
   * @see BFacets
   */
  public static final Property facets = newProperty(0, BFacets.makeBoolean(), null);

  /**
   * Slot for the {@link #getIn in} property.
   * The input value.
   * @see javax.baja.status.BStatusBoolean
   */
  public static final Property in = newProperty(258, new BStatusBoolean(false, BStatus.nullStatus), null);

  /**
   * Slot for the {@link #getOut out} property.
   * The output value.
   * @see BStatusBoolean
   */
  public static final Property out = newProperty(259, new BStatusBoolean(false), null);

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Get the {@link #facets facets} property.
   * Facets for the controlled points.
   * @see BFacets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }

  /**
   * Set the {@link #facets facets} property.
   * Facets for the controlled points.
   * @see BFacets
   */
  public void setFacets(BFacets v) { set(facets, v, null); }

  /**
   * Get the {@link #in in} property.
   * The input value.
   * @see javax.baja.status.BStatusBoolean
   */
  public BStatusBoolean getIn() { return (BStatusBoolean)get(in); }

  /**
   * Set the {@link #in in} property.
   * The input value.
   * @see javax.baja.status.BStatusBoolean
   */
  public void setIn(BStatusBoolean v) { set(in, v, null); }

  /**
   * Get the {@link #out out} property.
   * The output value.
   * @see BStatusBoolean
   */
  public BStatusBoolean getOut() { return (BStatusBoolean)get(out); }

  /**
   * Set the {@link #out out} property.
   * The output value.
   * @see BStatusBoolean
   */
  public void setOut(BStatusBoolean v) { set(out, v, null); }

/*
/ Type
/*
*/

  public Type getType() { return TYPE; }

  /**
   * Get the instance type for this object.
   */
  public static final Type TYPE = Sys.loadType(BBooleanScheduleSelector.class);

  /**
   * Out is recomputed after the parent has started, so it reflects whatever value in held before
   * the start.
   */
  public void started()
      throws Exception
  {
    super.started();
    updateOut();
  }

  /**
   * Property changes are ignored until the station reaches steady state, for the noWriteContext
   * and decoding contexts, and while the component is not running. Only the in property triggers a
   * recompute of out.
   */
  public void changed(Property property, Context context)
  {
    // only react once the station is at steady state
    if (!Sys.atSteadyState())
       return;

    // Returning before super.changed means the parent also never sees these changes.
    if (context == noWriteContext || context == Context.decoding ||!isRunning())
    {
        return;
    }

    super.changed(property, context);
    if (property.equals(in))
    {
      updateOut();
    }
  }

  /**
   * While in has a valid status, out copies its value and clears the null flag. Otherwise out
   * keeps its last value but is flagged null. The value and status are changed on the existing out
   * object rather than by setting a new one.
   */
  private final void updateOut()
  {
    try
    {
      if (getIn().getStatus().isValid())
      {
        getOut().setValue(getIn().getValue());
        getOut().setStatusNull(false);
      }
      else
      {
        getOut().setStatusNull(true);
      }
    }
    catch (Exception ex) {ex.printStackTrace();}
  }

  /**
   * In and out both show this component's facets, so their true and false labels follow the facets
   * property.
   */
  public BFacets getSlotFacets(Slot slot)
  {
    if (slot == BBooleanScheduleSelector.in || slot==BBooleanScheduleSelector.out)
    {
      return getFacets();
    }
    return super.getSlotFacets(slot);
  }

  /**
   * The component's status is the status of out, so it turns null whenever in is invalid.
   */
  public BStatus getStatus()
  {
    return getOut().getStatus();
  }

  public boolean getBoolean()
  {
    return getOut().getValue();
  }

  public final BFacets getBooleanFacets()
  {
    return getFacets();
  }

  public final BFacets getEnumFacets()
  {
    return getFacets();
  }

  public final BEnum getEnum()
  {
    return getOut().getEnum();
  }

}
