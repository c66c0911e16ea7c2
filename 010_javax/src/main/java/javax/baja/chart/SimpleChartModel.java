package javax.baja.chart;

import java.util.ArrayList;

/**
 * A basic model that holds a list of {@link ChartSpec}s that 
 * specify options for rendering a chart.
 *
 * @see javax.baja.chart.ChartSpec
 */
public class SimpleChartModel
  extends ChartModel
{
  
  /**
   * Get the number of chart specs managed by this model.
   */
  public int getSpecCount()
  {
    return specs.size();
  }
  
  /**
   * Get a chart spec by its zero based index.
   */
  public ChartSpec getSpec(int i)
  {
    return (ChartSpec)specs.get(i);
  }
  
  /**
   * Add a chart spec to this model and return its index.
   */
  public int add(ChartSpec spec)
  {
    // The spec is bound to this model after it is added. Removing a spec does not unbind it.
    specs.add(spec);
    spec.setModel(this);
    // Indexes after a removed entry shift down, so returned indexes are only valid until the next
    // remove.
    return specs.size() - 1;
  }
  
  /**
   * Remove a spec at the specified index.
   */
  public void remove(int index)
  {
    specs.remove(index);
  }

////////////////////////////////////////////////////////////////  
// Attribute
////////////////////////////////////////////////////////////////  

  private ArrayList specs;
  
////////////////////////////////////////////////////////////////  
// Constructor
////////////////////////////////////////////////////////////////
  
  private final void initSpecs()
  {
    specs= new ArrayList(3);
  }
  
  public SimpleChartModel()
  {
    initSpecs();
  }
  
}
