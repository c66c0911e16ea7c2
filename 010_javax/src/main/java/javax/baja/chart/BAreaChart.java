/*
 * Paints each spec's series as a filled polygon whose outline follows the data points and closes
 * on the widget's bottom edge. For every spec, rows are mapped through the spec's x and y axes
 * into pixels and collected as polygon vertices. The polygon is filled with a gradient of the
 * series brush, then stroked with the series pen or a shared one-pixel default pen. Hidden rows
 * and start flags split the area by dropping the outline to the baseline.
 */
package javax.baja.chart;

import com.tridium.chart.ChartUtil;

import java.util.ArrayList;

import javax.baja.gx.BColor;
import javax.baja.gx.BPen;
import javax.baja.gx.BPolygonGeom;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAreaChart fills the area below each series.
 *
 */
public class BAreaChart 
  extends BChart
{
  
  public BAreaChart()
  {
  }
  
  public BAreaChart(ChartModel model)
  {
    super(model);
  }
 
////////////////////////////////////////////////////////////////
// BWidget
////////////////////////////////////////////////////////////////
  
  public void doPaint(Graphics g)
  {
    double w = getWidth();
    double h = getHeight();
       
    // Column 0 holds the x value and column 1 the y value of each row.
    int xcol = 0;
    int ycol = 1;
    
    ChartModel model = getModel();
    
    for (int i=0, len=model.getSpecCount(); i<len; ++i)
    { 
      ChartSpec spec = model.getSpec(i);
      
      BAxis xAxis = spec.getXAxis();
      BAxis yAxis = spec.getYAxis();
      Series s = spec.getSeries();
      
      int rows = s.getRowCount();
      if (rows == 0) continue;
      ArrayList x = new ArrayList();
      ArrayList y = new ArrayList();
      double x1 = 0d, y1 = 0d;
      // udleg records that the row just before was hidden; udgap marks a visible row that must
      // begin a new segment.
      boolean udgap, udleg = false;
      
      // Row 0 and the last row anchor both ends of the polygon at the baseline h; an empty
      // series is skipped above.
      double lastX = xAxis.toDisplaySpace(s.getValue(0, xcol));
      x.add(new Double(lastX));
      y.add(new Double(h));
            
      for (int row=0; row<rows; ++row)
      {
        int flags = s.getTrendFlags(row);
        if (TrendFlags.isHidden(flags))
        {  
          udleg = true; 
        } 
        else 
        { 
          // after a hidden row or at a start, drop the outline to the baseline
          udgap = udleg || TrendFlags.isStart(flags);
          
          // The outline drops to the baseline under the previous visible point, then runs along it
          // to the new x. Before any visible row, x1 is still 0, so a start flag there adds a
          // baseline vertex at pixel 0. For example, visible A, hidden B and visible C produce the
          // vertices: baseline at A, A, baseline at A, baseline at C, C.
          if (udgap)
          {
            x.add(new Double(x1));
            y.add(new Double(h)); 
          }         
          
          x1 = xAxis.toDisplaySpace(s.getValue(row, xcol));
          y1 = yAxis.toDisplaySpace(s.getValue(row, ycol));
          
          if (udgap)
          {
            x.add(new Double(x1));
            y.add(new Double(h)); 
          }
          
          x.add(new Double(x1));       
          y.add(new Double(y1)); 
          
          udleg = false;
        }        
      }
      
      // The closing baseline vertex uses the last row's x, whether or not that row is hidden.
      double lastX2 = xAxis.toDisplaySpace(s.getValue(s.getRowCount()-1, xcol));
      x.add(new Double(lastX2));
      y.add(new Double(h));
      
      // The boxed lists are copied into primitive arrays for BPolygonGeom.make.
      double[] xArray = new double[x.size()];
      double[] yArray = new double[y.size()];
      
      for (int j=0; j<xArray.length; ++j)
      {
        xArray[j] = ((Double)x.get(j)).doubleValue();
        yArray[j] = ((Double)y.get(j)).doubleValue();
      } 
      
      BPolygonGeom poly = BPolygonGeom.make(xArray, yArray);
      
      g.setBrush(ChartUtil.makeGradient(s.getBrush()));
      g.fill(poly);

      BPen pen = s.getPen();
      // Falls back to the shared one-pixel pen when the series has none.
      if (pen == null)
        pen = defaultPen;
              
      g.setPen(pen);
      g.setBrush(BColor.black.toBrush());
      g.stroke(poly);
            
    }
  }
  
  public static final Type TYPE = Sys.loadType(BAreaChart.class);
  /**
   * One-pixel pen shared by every area chart.
   */
  static BPen defaultPen = BPen.make(1.0);

  @Override
  public Type getType() { return TYPE; }

}
