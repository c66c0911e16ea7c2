/*
 * Paints each series as steps: each visible point is reached by a horizontal segment at the
 * previous height, then a vertical one. Series are shifted diagonally into per-series offset
 * slots, set through setStartIndex, so they do not overlap. The previous point is kept in lastX
 * and lastY from row to row.
 */
package javax.baja.chart;

import javax.baja.gx.BPen;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDiscreteLineChart draws each series as steps, offsetting the
 * series from each other so that they don't overlap.
 */
public class BDiscreteLineChart
  extends BChart
{

//////////////////////////////////////////////////////////////////
// BChart
//////////////////////////////////////////////////////////////////

  public BDiscreteLineChart() { init(); }
  
  public BDiscreteLineChart(ChartModel model)
  {
    super(model);
    init();
  }

  private void init()
  {
    // Stands in for a null series pen.
    this.defaultPen = BPen.make(1);

    this.startIndex = 0;
    this.discreteCount = 1;
  }
  
  public void setStartIndex(int beginIndex, int discreteCount)
  {
    this.startIndex = beginIndex;
    this.discreteCount = discreteCount;
  }
  
  public void doPaint(Graphics g)
  {
    double w = getWidth();
    double h = getHeight();

    BAxis axisX = null;
    BAxis axisY = null;
    Series series = null;
    BPen pen = null;
    
    int colX = 0;
    int colY = 1;
    
    double dx = 0;
    double dy = 0;
    
    g.push();
    try
    {      
      ChartModel model = getModel();
      int n = model.getSpecCount();
      
      // A local copy advances per series, so each repaint gives the same offsets.
      int startIndex = this.startIndex;
      for(int i=0; i<n; ++i)
      {
        ChartSpec spec = model.getSpec(i);
        axisX = spec.getXAxis();
        axisY = spec.getYAxis(); 
        series = spec.getSeries();
        g.setBrush(series.getBrush());
      
        pen = series.getPen(); if (pen == null) pen = defaultPen;
        g.setPen(pen);
        
        // offset each series by one pen width plus a pixel, centered on the discrete count
        dx = -1 * (discreteCount / 2) * (pen.getWidth() + 1) + (pen.getWidth() + 1)*startIndex++;
        // The shift is diagonal. With discreteCount 3, pen width 1 and startIndex 0, the integer
        // half is 1 and the slot is 2 pixels, so three series get -2, 0 and 2.
        dy = dx;
        
        boolean afterGap = false;
        int rows = series.getRowCount();
        for(int row=0; row<rows; ++row)
        {
          int trendFlag = series.getTrendFlags(row);
          if (TrendFlags.isHidden(trendFlag))
          {
            // Marks a break so the next visible row starts a fresh step.
            afterGap = true;
            continue;
          }
          
          double x1 = axisX.toDisplaySpace(series.getValue(row, colX));
          double y1 = axisY.toDisplaySpace(series.getValue(row, colY));
          
          // Only y is shifted on the first row.
          if (row != 0)
          {
            x1 = x1 + dx;
          }
          y1 = y1 + dy;
          
          // No segment is drawn for the first row, right after a hidden row, or on a row flagged
          // as a start.
          if (row != 0 && !afterGap && !TrendFlags.isStart(trendFlag))
          {
            g.strokeLine(lastX, lastY, x1, lastY);
            g.strokeLine(x1,    lastY, x1, y1);
          }
          
          afterGap = false;
          lastX = x1;
          lastY = y1;
        }
      }  
    }
    finally
    {
      g.pop();
    }
  }
  
  private double lastX;
  private double lastY;
  private BPen defaultPen;  
  private int startIndex;
  private int discreteCount;
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDiscreteLineChart.class);

}
