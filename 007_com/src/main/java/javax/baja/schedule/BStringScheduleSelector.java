package javax.baja.schedule;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStringScheduleSelector copies its string input to its
 * output whenever the input is valid.
 */
public class BStringScheduleSelector extends BAbstractScheduleSelector
  implements BIStatus
{

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public static final Property facets = newProperty(0, BFacets.DEFAULT, null);

  public static final Property in = newProperty(258, new BStatusString("", BStatus.nullStatus), null);

  public static final Property out = newProperty(259, new BStatusString(), null);

  /** Get the facets slot. */
  public BFacets getFacets() { return (BFacets)get(facets); }
  
  /** Set the facets slot. */
  public void setFacets(BFacets v) { set(facets, v, null); }

  /** Get the in slot. */
  public BStatusString getIn() { return (BStatusString)get(in); }
  
  /** Set the in slot. */
  public void setIn(BStatusString v) { set(in, v, null); }

  /** Get the out slot. */
  public BStatusString getOut() { return (BStatusString)get(out); }
  
  /** Set the out slot. */
  public void setOut(BStatusString v) { set(out, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringScheduleSelector.class);

////////////////////////////////////////////////////////////////
// Component Overrides
////////////////////////////////////////////////////////////////

  /**
   * After loading, synchronize on the input.
   */
  public void started()
    throws Exception
  {
    super.started();
    updateOut();
  }
  
  /**
   * Execute the selector when the input is updated.
   */
  public void changed(Property prop, Context cx) 
  {
    // Changes made before the station reaches steady state, while decoding, through
    // noWriteContext, or while stopped are ignored; started() performs the first sync instead.
    if (!Sys.atSteadyState()) return;
    if ((cx == noWriteContext) 
      || (cx == Context.decoding) 
      || !isRunning()) 
    { 
      return;
    }
    
    super.changed(prop, cx);
    // Only a change to in recomputes out, so editing facets or out directly leaves out as it is
    // until in changes.
    if (prop.equals(in))
      updateOut();
  }
  
  /**
   * If the input is valid then copy the input value to the
   * output, otherwise set the output status to null.
   */
  private final void updateOut()
  {
    try
    {
      // When the input is invalid the previous output value is kept and only its null status is
      // set.
      if (getIn().getStatus().isValid())
      {
        // The value is copied before the null flag is cleared, so the output is never marked
        // non-null while it still holds the old value.
        getOut().setValue(getIn().getValue());
        getOut().setStatusNull(false);
      }
      else
      {
        getOut().setStatusNull(true); 
      }
    }         
    catch(Exception e) { e.printStackTrace(); }
  }

////////////////////////////////////////////////////////////////
// SlotCursor Overrides
////////////////////////////////////////////////////////////////

  /**
   * Provide facets for the input and output slots.
   */
  public BFacets getSlotFacets(Slot slot)
  {
    // The in and out slots share the single facets property; every other slot falls back to the
    // parent's facets.
    if ((slot == in) || (slot == out))
      return getFacets();

    return super.getSlotFacets(slot);
  }

////////////////////////////////////////////////////////////////
// BIStatus  Overrides
////////////////////////////////////////////////////////////////

  /**
   * Get the out's status.
   */
  public BStatus getStatus()
  {
    // The component's status mirrors the output, not the input.
    return getOut().getStatus();
  }

}
