package javax.baja.category;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCategory defines a specific category.
 *
 */
public final class BCategory
  extends BComponent
  implements BIStatus
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $javax.baja.category.BCategory(3468703193)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "status"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>status</code> Property.
   * Current status
   */
  @SuppressWarnings("all")
  public static final Property status = 
    newProperty(3, BStatus.disabled, null);
  
  /**
   * Get the <code>status</code> Property.
   * Current status
   */
  @SuppressWarnings("all")
  public final BStatus getStatus() { return (BStatus)get(status); }
  
  /**
   * Set the <code>status</code> Property.
   * Current status
   */
  @SuppressWarnings("all")
  public final void setStatus(BStatus v) { set(status, v, null); }

////////////////////////////////////////////////////////////////
// Property "index"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>index</code> Property.
   * Index in system 0-100.
   */
  @SuppressWarnings("all")
  public static final Property index = 
    newProperty(64, 0, BFacets.makeInt(0, 100));
  
  /**
   * Get the <code>index</code> Property.
   * Index in system 0-100.
   */
  @SuppressWarnings("all")
  public final int getIndex() { return getInt(index); }
  
  /**
   * Set the <code>index</code> Property.
   * Index in system 0-100.
   */
  @SuppressWarnings("all")
  public final void setIndex(int v) { setInt(index, v, null); }

////////////////////////////////////////////////////////////////
// Property "mode"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>mode</code> Property.
   * When deriving from multiple categories,
   * this mode must be union or intersection.
   * @see javax.baja.category.BCategoryMode
   */
  @SuppressWarnings("all")
  public static final Property mode = 
    newProperty(0, BCategoryMode.union, null);
  
  /**
   * Get the <code>mode</code> Property.
   * When deriving from multiple categories,
   * this mode must be union or intersection.
   * @see javax.baja.category.BCategoryMode
   */
  @SuppressWarnings("all")
  public final BCategoryMode getMode() { return (BCategoryMode)get(mode); }
  
  /**
   * Set the <code>mode</code> Property.
   * When deriving from multiple categories,
   * this mode must be union or intersection.
   * @see javax.baja.category.BCategoryMode
   */
  @SuppressWarnings("all")
  public final void setMode(BCategoryMode v) { set(mode, v, null); }

////////////////////////////////////////////////////////////////
// Property "faultCause"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>faultCause</code> Property.
   * Text fault cause if status is fault.
   */
  @SuppressWarnings("all")
  public static final Property faultCause = 
    newProperty(3, "", null);
  
  /**
   * Get the <code>faultCause</code> Property.
   * Text fault cause if status is fault.
   */
  @SuppressWarnings("all")
  public final String getFaultCause() { return getString(faultCause); }
  
  /**
   * Set the <code>faultCause</code> Property.
   * Text fault cause if status is fault.
   */
  @SuppressWarnings("all")
  public final void setFaultCause(String v) { setString(faultCause, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /*@ $javax.baja.category.BCategory(3468703193)1.0$ @*/
  @SuppressWarnings("all")
  public final Type getType() { return TYPE; }
  /**
   * Registers this class with the type system when the class is loaded.
   */
  public final static Type TYPE = Sys.loadType(BCategory.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  public final void changed(Property prop, Context cx)
  {
    // The super call runs first, so the base component still sees every change, including changes
    // made while not running.
    super.changed(prop, cx);

    // check if running
    if (!isRunning())
      return;

    // if our index has changed, then we need rebuild via lookup
    if (prop == index)
      if (getParent() instanceof BCategoryService)
        ((BCategoryService)getParent()).rebuildLookup();
  }

////////////////////////////////////////////////////////////////
// Miscellaneous
////////////////////////////////////////////////////////////////

  public final String toString(Context cx)
  {
    // Example output: a category named "Lights" with index 5 prints as "Lights[5]".
    return getDisplayName(cx) + '[' + getIndex() + ']';
  }

  public final BIcon getIcon()
  {
    return icon;
  }

  /**
   * One icon instance is shared by all categories.
   */
  private static final BIcon icon = BIcon.std("category.png");
}
