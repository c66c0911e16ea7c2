package javax.baja.schedule;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BFacets;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * BNumericScheduleSelector selects at any moment one of its input
 * values as the output, if any of the inputs are active at that
 * moment.
 *
 */
public class BNumericScheduleSelector
  extends BAbstractScheduleSelector
  implements BIStatus, BINumeric
{       

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//  Properties  -----------------------------------------------------------

  /**
   * Slot for the {@code facets} property.
   * @see javax.baja.schedule.BNumericScheduleSelector#getFacets
   * @see javax.baja.schedule.BNumericScheduleSelector#setFacets
   */
  public static final Property facets = newProperty(0, BFacets.make("units", BUnit.NULL, "precision", BInteger.make(1)), null);
  
  /**
   * Get the {@code facets} property.
   * @see javax.baja.schedule.BNumericScheduleSelector#facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }
  
  /**
   * Set the {@code facets} property.
   * @see javax.baja.schedule.BNumericScheduleSelector#facets
   */
  public void setFacets(BFacets v) { set(facets, v, null); }

  /**
   * Slot for the {@code in} property.
   * @see javax.baja.schedule.BNumericScheduleSelector#getIn
   * @see javax.baja.schedule.BNumericScheduleSelector#setIn
   */
  public static final Property in = newProperty(258, new BStatusNumeric(0.0, BStatus.nullStatus), null);
  
  /**
   * Get the {@code in} property.
   * @see javax.baja.schedule.BNumericScheduleSelector#in
   */
  public BStatusNumeric getIn() { return (BStatusNumeric)get(in); }
  
  /**
   * Set the {@code in} property.
   * @see javax.baja.schedule.BNumericScheduleSelector#in
   */
  public void setIn(BStatusNumeric v) { set(in, v, null); }

  /**
   * Slot for the {@code out} property.
   * @see javax.baja.schedule.BNumericScheduleSelector#getOut
   * @see javax.baja.schedule.BNumericScheduleSelector#setOut
   */
  public static final Property out = newProperty(259, new BStatusNumeric(0.0, BStatus.nullStatus), null);
  
  /**
   * Get the {@code out} property.
   * @see javax.baja.schedule.BNumericScheduleSelector#out
   */
  public BStatusNumeric getOut() { return (BStatusNumeric)get(out); }
  
  /**
   * Set the {@code out} property.
   * @see javax.baja.schedule.BNumericScheduleSelector#out
   */
  public void setOut(BStatusNumeric v) { set(out, v, null); }

//  Type  ------------------------------------------------------------------

  /** 
   * Return the Type for this class.
   */
  public Type getType() { return TYPE; }
  /**
   * The in and out slots share the single facets slot, so changing units or precision there
   * affects both.
   */
  public static final Type TYPE = Sys.loadType(BNumericScheduleSelector.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public void started()
    throws Exception
  {
    // Runs the base start-up first, then copies the input so out holds a current value as soon as
    // the component starts.
    super.started();

    updateOut();
  }

  /**
   * Handle changes to the in property.
   */
  public void changed(Property property, Context context)
  {
    // Changes made before steady state, during decoding, through noWriteContext or while stopped
    // are ignored, so the output is not recomputed until the station is settled.
    if (!Sys.atSteadyState()) return;
    
    if (context==noWriteContext ||
        context==Context.decoding ||
        !isRunning())
      return;
    
    // Let the base class react to the change,
    // then recompute the output slot
    super.changed(property, context);
    
    // Only a change to in recomputes the output; other properties are left to the base class.
    if (property.equals(in))
    {
      updateOut();
    }  
  }
  
  /**
   * Set the output to the current input value
   */
  private final void updateOut()
  {
    try
    { 
      // A valid input is copied with a cleared null flag; any other status only sets the null
      // flag, so out keeps its last value with null status.
      if (getIn().getStatus().isValid())
      {
        // This changes the out struct in place instead of replacing it with setOut.
        getOut().setValue(getIn().getValue());
        getOut().setStatusNull(false);
      }
      else
      {
        getOut().setStatusNull(true);
      }
    }

    catch(Exception e)
    {
      // An exception here is printed and swallowed, so a failed update leaves out as it was and
      // does not stop start-up or change handling.
      e.printStackTrace();
    }
  }

  /**
   * Override to set slot facets for "in" and "out" slots
   */
  public BFacets getSlotFacets(Slot slot)
  {
    // Both in and out use the facets of this selector; other slots use whatever the base class
    // reports.
    if (slot==in || slot==out)
      return getFacets();
    else
      return super.getSlotFacets(slot);
  }  
    
  /**
   * Match the output.
   */
  public BStatus getStatus()
  {
    // The status reported for this component is the status of out, not of in.
    return getOut().getStatus();
  }
  
  /**
   * Match the output.
   */
  public double getNumeric() { return getOut().getValue(); }

  /**
   * Match the output.
   */
  public final BFacets getNumericFacets() { return getFacets(); }
}
