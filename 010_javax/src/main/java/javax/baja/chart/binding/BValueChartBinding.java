package javax.baja.chart.binding;

import com.tridium.chart.BoundTimeSeries;

import javax.baja.chart.Series;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Binds to a live component slot to feed this series.
 *
 */
public class BValueChartBinding
  extends BChartBinding
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "timeWindow"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>timeWindow</code> property.
   * @see #getTimeWindow
   * @see #setTimeWindow
   */
  public static final Property timeWindow = newProperty(0, BRelTime.makeMinutes(5), null);

////////////////////////////////////////////////////////////////
// Property "timeWindow" -- Extra Accessors
////////////////////////////////////////////////////////////////

  public BRelTime getTimeWindow() { return (BRelTime)get(timeWindow); }
  public void setTimeWindow(BRelTime v) { set(timeWindow, v, null); }

////////////////////////////////////////////////////////////////
// Action "sample"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>sample</code> action.
   * @see #sample()
   */
  public static final Action sample = newAction(0x04, null);
  
  /**  
   * Invoke the <code>sample</code> action.
   * @see #sample
   */
  public void sample() { invoke(sample, null, null); }

////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////
    
  public Type getType() { return TYPE; }
  /**
   * The name is an array descriptor; loadClass with primitive false returns its component type, so
   * TYPE is loaded for this class itself, and bindingClass caches it after the first call.
   */
  public static final Type TYPE = Sys.loadType(BValueChartBinding.bindingClass == null ? (BValueChartBinding.bindingClass = BValueChartBinding.loadClass(("[Ljavax.baja.chart.binding.BValueChartBinding;"), false)) : BValueChartBinding.bindingClass);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  

  /**
    * Get the series for this binding, creating
    * it on first use.
    */
  public Series createSeries()
  {
    // Built lazily and reused on later calls; unbound clears it, so the next call after a rebind
    // creates a fresh series.
    if (series == null)
      series = new BoundTimeSeries(this);
    return series;
  }

////////////////////////////////////////////////////////////////
// BValueBinding
////////////////////////////////////////////////////////////////
  
  protected void bound()
  {
    super.bound();

    // Samples every 500 ms so the series gains points even while the value is steady; the ticket
    // is kept so unbound can stop it.
    ticket = Clock.schedulePeriodically(this, BRelTime.make(500L), sample, null);
  }

  protected void unbound()
  {
    if (ticket != null)
    {
      // Cancel before dropping the reference, otherwise the periodic sample would keep firing
      // after unbinding.
      ticket.cancel();
      ticket = null;
    }
    // After this doSample finds no series and records nothing until createSeries runs again.
    series = null;
    super.unbound();
  }

  /**
   * Changes are sampled at once, in addition to the periodic tick.
   */
  protected void valueChanged() { sample(); }

////////////////////////////////////////////////////////////////
// Sampling
////////////////////////////////////////////////////////////////

  public void doSample()
  {
    // The bound object may not be a value yet; such samples are skipped.
    BObject val = get();

    // if not a value yet then bail
    if (!val.isValue()) return;

    // If there is a valid series, sample into it.
    if (series != null) series.sample(val.asValue());
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Clock.Ticket ticket;
  private BoundTimeSeries series;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  static Class bindingClass;

  /**
   * Helper for bindingClass.
   */
  static Class loadClass(String className, boolean primitive)
  {
    try
    {
      if (primitive) return Class.forName(className);
      // Class.forName on an "[L...;" name yields the array class, and getComponentType strips it
      // back to the element class.
      return Class.forName(className).getComponentType();
    }
    catch(ClassNotFoundException e) 
    { 
      String err = e.getMessage(); 
      // Rethrown as an Error so the static TYPE initializer needs no checked exception handling;
      // class loading of this type then fails.
      throw new NoClassDefFoundError(err); 
    }
  }
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
