/*
 * Pairs one Series with its x and y axes and records the owning ChartModel. setModel also points
 * the series at that model, skipping a null series.
 */
package javax.baja.chart;

/**
 * ChartSpec defines the series and axis metadata to display
 * a series.
 *
 */
public class ChartSpec
{
  public Series getSeries() { return series; }
  public BAxis getXAxis() { return xaxis; }
  public BAxis getYAxis() { return yaxis; }
  
  public void setModel(ChartModel model) 
  { 
    this.model = model; 
    if (series != null) series.model = model;
  }
  public ChartModel getModel() { return model; }
  
  
  /**
   * Leaves both axes null; ChartModel.findAxis skips specs whose axis is null.
   */
  public ChartSpec(Series series)
  {
    this.series = series;
  }
  
  public ChartSpec(Series series, BAxis xaxis, BAxis yaxis)
  {
    this.series = series;
    this.xaxis = xaxis;
    this.yaxis = yaxis;
  }

  private Series series;
  private BAxis xaxis;
  private BAxis yaxis;
  private ChartModel model;

}
