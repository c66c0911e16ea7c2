package javax.baja.chart.binding;

import com.tridium.chart.BoundChartSpec;

import java.util.ArrayList;

import javax.baja.chart.BAxis;
import javax.baja.chart.BAxisDimension;
import javax.baja.chart.BChart;
import javax.baja.chart.BDiscreteAxis;
import javax.baja.chart.ChartModel;
import javax.baja.chart.ChartSpec;
import javax.baja.chart.Series;
import javax.baja.log.Log;
import javax.baja.ui.BBinding;

/**
  * BoundChartModel implements ChartModel by mapping itself to a
  * separate ChartSpec instance for each BChartBinding defined
  * under the chart.
  *
  */
public class BoundChartModel
  extends ChartModel
{

////////////////////////////////////////////////////////////////
// Specs
////////////////////////////////////////////////////////////////

  /**
   * Return number of chart specs.
   */
  public synchronized int getSpecCount() 
  {
    return (specs == null)? 0 : specs.size();
  }
  
  /**
   * Return the concrete specification at the specified index.
   */
  public synchronized ChartSpec getSpec(int index) 
  {
    // An index outside 0..getSpecCount()-1 throws from the list.
    return (ChartSpec)specs.get(index);
  }

  /**
   * Remove all specs.
   */
  public synchronized void removeAllSpecs() 
  {
    specs.clear();
  }

////////////////////////////////////////////////////////////////
// Binding
////////////////////////////////////////////////////////////////

  public void syncBindings()          
  { 
    BChart chart = getChart();
    if (chart == null) return;
    // No-op when the model is not attached to a chart.
    chart.syncBindings();
  }

  /**
   * Rebuild the specs to match the chart's currently bound
   * chart bindings, then fire modelModified.
   */
  public synchronized void doSyncBindings()
  {
    // get the chart
    BChart chart = getChart();
    if (chart == null) return;

    ///////////////////////////////////////////////////////     
    // get snapshot of current valid bindings
    ///////////////////////////////////////////////////////
    
    // snapshot the current chart bindings
    BBinding[] bindings = chart.getBindings();
    
    // get list of bound chart bindings from snapshot 
    ArrayList newBindings = new ArrayList(bindings.length);
    // Only bound chart bindings get specs; unbound or non-chart bindings are dropped here.
    for (int i=0; i<bindings.length; i++)
    {
      BBinding b = bindings[i];
      if (!(b instanceof BChartBinding)) continue;
      if (!b.isBound()) continue;
      newBindings.add(b);      
    }

    ///////////////////////////////////////////////////////     
    // remove all invalid chart specs
    ///////////////////////////////////////////////////////

    // remove any specs which are no longer in our snapshot
    int nold = specs.size();
    int nvalid = newBindings.size();
    // Walk backwards so remove(i) does not shift entries still to be checked.
    for (int i = nold-1; i >= 0; --i)
    {
      BoundChartSpec spec = (BoundChartSpec)specs.get(i);
      BChartBinding b = spec.getBinding();
      boolean found = false;
      for (int j=0; j<nvalid; ++j)
      {
        BChartBinding b2 = (BChartBinding)newBindings.get(j);
        // Identity match: an equal but distinct binding object counts as a different binding.
        if (b == b2)
        {
          found = true;
          break;
        }
      }
      if (!found) 
      {
        specs.remove(i);
      }
    }

    ///////////////////////////////////////////////////////     
    // remove valid bindings which already have a spec,
    // what we have left are new binding and chart specs
    ///////////////////////////////////////////////////////

    // remove old bindings from our snapshot
    nold = specs.size(); 
    // Backwards for the same reason; afterwards newBindings holds only bindings that have no spec
    // yet.
    for (int i = nvalid-1; i >= 0; --i)
    {
      BChartBinding b = (BChartBinding)newBindings.get(i);
      boolean found = false;
      for (int j=0; j<nold; ++j)
      {
        BoundChartSpec spec = (BoundChartSpec)specs.get(j);
        if (spec.getBinding() == b)
        {
          found = true;
          break;
        }
      }
      if (found) newBindings.remove(i);
    }

    ////////////////////////////////////////////////////////
    // add new chart specs
    ////////////////////////////////////////////////////////

    // add the new bindings
    nvalid = newBindings.size();
    // A collection binding may add several specs, one per series.
    for (int i=0; i<nvalid; ++i)
    {
      BChartBinding b = (BChartBinding)newBindings.get(i);
      addSpec(b);
    }

    // notify model I've been modified
    fireModelModified();
  }


////////////////////////////////////////////////////////////////
// Add Spec
////////////////////////////////////////////////////////////////
    
  /**
   * Add the chart specs for the binding by calling 
   * createSeries() and getXAxis()/getYAxis().
   */
  public synchronized void addSpec(BChartBinding b)
  {
    // get reference to chart
    BChart chart = getChart();
    if (chart == null) return;

    // skip if binding is not currently bound
    if (!b.isBound()) return;

    // create the series or series set
    Series series[];
    // A collection supplies one series per member, each getting its own spec and axes.
    if (b instanceof BChartBindingCollection)
    {
      series = ((BChartBindingCollection)b).createSeriesSet();
    }
    else
    {
      series = new Series[] { b.createSeries() };
    }

    // process mapping for each series
    for (int i=0; i<series.length; ++i)
    {
      // first map x axis (if used)
      Series s = series[i];
      BAxis x = null;
      // x stays null when the chart has no x axis.
      if (chart.usesXAxis())
        x = b.getXAxis().toAxis(s, 0, BAxisDimension.x);
        
      // if there is another x axis which is "equal"
      // to our x axis, then just use that axis
      if (x != null)
      {
        // Reusing an equal axis already on the pane lets several series share one axis.
        BAxis pointX = getChart().getPane().findAxis(x);
        if (pointX != null) x = pointX;
      }

      // next map y axis (if defined)
      BAxis y = null;
      if (chart.usesYAxis())
      {
        BAxisSpec ys = null;
        if (b instanceof BChartBindingCollection)
          ys = ((BChartBindingCollection)b).getYAxis(s);
        else
          ys = b.getYAxis();
        // ys is not null-checked, so a binding must supply a y axis spec when the chart uses y.
        y = ys.toAxis(s, 1, BAxisDimension.y);
      }
      
      // if there is another y axis which is "equal"
      // to our y axis, then just use that axis
      if (y != null)
      {
        BAxis pointY = getChart().getPane().findAxis(y);
        if (pointY != null)
        {
          // The new discrete axis's values are merged into the shared one before it replaces y, so
          // the shared axis covers both series.
          if (pointY instanceof BDiscreteAxis)
            ((BDiscreteAxis)pointY).merge((BDiscreteAxis)y);
          y = pointY;
        }
      }

      // create the spec for this pair
      BoundChartSpec spec = new BoundChartSpec(b, s, x, y);
      spec.setModel(this);
      specs.add(spec);
    }
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private final void initSpecs() { specs = new ArrayList(); }
  private ArrayList specs;

  /**
   * specs is assigned only here, so the other methods use it without a null check.
   */
  public BoundChartModel() { initSpecs(); }
  
  public static Log log = Log.getLog("chart.binding");
}
