/*
 * Draws one vertical bar per join row, at the x position of that row's key, stacking one segment
 * per series column on the previous one. updateAxes rebuilds the join and gives the first spec's
 * axes their facets and automatic range; doLayout picks a bar width; doPaint draws the stacks with
 * those axes. joinTable and barWidth carry state between these three methods.
 */
package javax.baja.chart;

import javax.baja.gx.BColor;
import javax.baja.gx.BPen;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * Draws a set of stacked vertical bars to represent a model.
 *
 */
public class BStackedBarChart extends BChart
{

////////////////////////////////////////////////////////////////
//Static Properties
////////////////////////////////////////////////////////////////

  /**
   * BStackedBarChart draws a set of stacked vertical bars to represent a model.
   */
  public static final Type TYPE = Sys.loadType(BStackedBarChart.class);

////////////////////////////////////////////////////////////////
//Convenience Methods
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
  
  /**
   * Returns without touching the join when there are no specs or the first spec lacks either axis.
   */
  public void updateAxes()
  {
    ChartModel model = getModel();
    if(model.getSpecCount() == 0) return;
    BAxis yAxis = model.getSpec(0).getYAxis();
    BAxis xAxis = model.getSpec(0).getXAxis();
    
    if(xAxis == null || yAxis == null) return;
    
    // The join is rebuilt on each axis update, so it follows changes to the model.
    joinTable = JoinTable.make(model.getAllSeries(), 0);
    
    if(xAxis != null)
    {
      xAxis.updateFacets(joinTable.getSeries(0).getColumnFacets(0));
      if(xAxis.isMinAuto())
      {
        // The x range comes from column 0 of the first joined series only.
        Object newMin = joinTable.getSeries(0).getMin(0);
        if(newMin != null) xAxis.updateAutoMin(newMin);
      }
      if(xAxis.isMaxAuto())
      {
        Object newMin = joinTable.getSeries(0).getMax(0);
        if(newMin != null) xAxis.updateAutoMax(newMin);
      }
    }
    
    if(yAxis != null)
    {
      yAxis.updateFacets(joinTable.getSeries(0).getColumnFacets(1));
      if(yAxis.isMinAuto())
      {
        // The y range comes from the join's row extremes rather than from any single series.
        Object newMin = joinTable.getMinRow();
        if(newMin != null) yAxis.updateAutoMin(newMin);
      }
      if(yAxis.isMaxAuto())
      {
        Object newMax = joinTable.getMaxRow();
        if(newMax != null) yAxis.updateAutoMax(newMax);
      }
    }
  }
  
  public void doLayout(BWidget[] kids)
  {
    double width = getWidth();
    ChartModel model = getModel();
    if(model.getSpecCount() == 0) return;
    if(joinTable == null) joinTable = JoinTable.make(model.getAllSeries(), 0);
    
    BAxis xAxis = model.getSpec(0).getXAxis();
    
    // On a discrete axis bars take two thirds of the gap between the first two ticks (ticks at 100
    // and 160 give 40), or two thirds of the widget width with one tick; otherwise a sixteenth of
    // the width.
    barWidth = 0.;
    
    if(xAxis instanceof BDiscreteAxis)
    {
      Object[] info = xAxis.getTickValues();
      if(info.length == 1) barWidth = width * 2 / 3;
      else barWidth = (xAxis.toDisplaySpace(info[1]) - xAxis.toDisplaySpace(info[0])) * 2 / 3;
    }
    else barWidth = width / 16.;
  }
  
  public void doPaint(Graphics g)
  {
    ChartModel model = getModel();
    if(model.getSpecCount() == 0) return;
    BAxis xAxis = model.getSpec(0).getXAxis();
    BContinuousAxis yAxis = (BContinuousAxis) model.getSpec(0).getYAxis();
    // Built with join(0) if neither layout nor an axis update has set it yet.
    if(joinTable == null) joinTable = join(0);
    
    int rowCount = joinTable.getRowCount();
    int colCount = joinTable.getColumnCount();
    
    // Pixel row of the value zero, where every stack starts.
    double zeroY = yAxis.toDisplaySpace(yAxis.getZero());
    
    for(int i = 0; i < rowCount; i++)
    {
      // Each bar is centered on its row key's x position.
      double left = xAxis.toDisplaySpace(joinTable.getKey(i)) - barWidth / 2;
      double previousTop = zeroY;
      for(int j = 0; j < colCount; j++)
      {
        if(joinTable.getValue(i, j) == null) continue;
        double y = yAxis.toDisplaySpace(joinTable.getValue(i, j));
        // Values that map below the zero line (greater screen y) are skipped.
        if(y > zeroY) continue;
        
        Series series = joinTable.getSeries(j);
        BPen dataPen = series.getPen();
        g.setPen(dataPen != null ? dataPen : BPen.DEFAULT);
        g.setBrush(series.getBrush());
        // The segment's height is its own value's height, zeroY - y, lifted by what is already
        // stacked (zeroY - previousTop). With zeroY 300, a first y of 250 spans 250 to 300; a
        // second y of 280 spans 230 to 250.
        g.fillRect(left, y - (zeroY - previousTop), barWidth, zeroY - y);
        // The outline is stroked with a black brush over the series fill.
        g.setBrush(BColor.black.toBrush());
        g.strokeRect(left, y - (zeroY - previousTop), barWidth, zeroY - y);
        previousTop = y - (zeroY - previousTop);
      }
    }
  }
 
////////////////////////////////////////////////////////////////
//Statics
////////////////////////////////////////////////////////////////
  
  static Class classForName(String name, boolean isClass)
  {
    try
    {
      Class c = Class.forName(name);
      return (isClass ? c : c.getComponentType());
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
//Constructor
////////////////////////////////////////////////////////////////

  public BStackedBarChart() { super(); }

  public BStackedBarChart(ChartModel model) { super(model); }
  

// Private Fields
///////////////////////////////////////////////////////////////////////////
  
  private JoinTable joinTable;
  /**
   * Pixel width set by doLayout and used by doPaint.
   */
  private double barWidth;
  
}
