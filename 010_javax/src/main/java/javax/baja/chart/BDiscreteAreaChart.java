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
 * A discrete area chart paints the series using distinct step for
 * each value, closing to the bottom axis for each step.  If multiple
 * series are present, the series are overlayed so that only the upper
 * respresentation is visible unless the series have transparency.
 *
 */
  
  public class BDiscreteAreaChart
  extends BChart
{
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
    
  static BPen defaultPen = BPen.make(1.0);
  private int startIndex;
  private int discreteCount;
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  public BDiscreteAreaChart() 
  { 
    initFields();
  }
  public BDiscreteAreaChart(ChartModel cm) 
  { 
    super(cm);
    initFields();
  }
  private final void initFields()
  {             
    this.startIndex = 0;
    this.discreteCount = 1;     
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
    
  /**
   * Set the start index and characteristic size.
   */
  public void setStartIndex(int startIndex, int discreteCount)
  { 
    this.startIndex = startIndex;
    this.discreteCount = discreteCount; 
  }
  
////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////
    
  /**
   * Paint the chart in a rectangular coordinate space with
   * (0,0) located in the top left corner.
   */
  public void doPaint(Graphics g)   
  {              
    double width = getWidth();         
    double height = getHeight();                                     
      
    // Column 0 supplies x and column 1 supplies y.
    int disx = 0;
    int disy = 1;
              
    ChartModel cm = getModel();      
    int specCount = cm.getSpecCount();
    int index = startIndex;
    for(int i=0; i<specCount; ++i)
    {
      ChartSpec spec = cm.getSpec(i);
      BAxis xAxis = spec.getXAxis();
      BAxis yAxis = spec.getYAxis();
      Series series = spec.getSeries();
      BPen pen = series.getPen();
      if (pen == null) pen = defaultPen;
      g.setPen(pen);

      int rows = series.getRowCount();        
      ArrayList x = new ArrayList();
      ArrayList y = new ArrayList();
      double lastX = 0;
      // The polygon starts at the bottom-left corner, on the baseline.
      double lastY = height;
      boolean firstHidden = false;
      x.add(new Double(lastX));
      y.add(new Double(lastY));
      for(int row=0; row<rows; ++row)
      {
        int flags = series.getTrendFlags(row);
        // Hidden rows add no points; the next visible row first drops to the baseline.
        if (TrendFlags.isHidden(flags)) 
        {
          firstHidden = true;
          continue;
        }                            
        double curX = xAxis.toDisplaySpace(series.getValue(row, disx));
        double curY = yAxis.toDisplaySpace(series.getValue(row, disy));   
        // At a trend start or after hidden rows, the outline drops to the baseline at the last x
        // and rises at the current x, leaving an empty gap.
        if (firstHidden || TrendFlags.isStart(flags))
        {
          x.add(new Double(lastX));
          y.add(new Double(height));
          x.add(new Double(curX));
          y.add(new Double(height));
        }
        // A horizontal run at the previous level, then a vertical rise to the new value, makes the
        // step. For example, with height 100 and rows (10,50) and (20,30), the points are (0,100),
        // (10,100), (10,50), (20,50), (20,30), (width,30), (width,100).
        x.add(new Double(curX));
        y.add(new Double(lastY));
        x.add(new Double(curX));
        y.add(new Double(curY));
        lastX = curX;
        lastY = curY;      
        firstHidden = false;
      }
      // Holds the last level to the right edge, then closes the polygon at the bottom-right corner.
      x.add(new Double(width));
      y.add(new Double(lastY));
      x.add(new Double(width));
      y.add(new Double(height));
      
      double[] xa = new double[x.size()];
      double[] ya = new double[y.size()];
      for(int j=0; j<xa.length; ++j) 
      {
        xa[j] = ((Double)x.get(j)).doubleValue();
        ya[j] = ((Double)y.get(j)).doubleValue();
      }
      BPolygonGeom r = BPolygonGeom.make(xa, ya);  
      g.setBrush(ChartUtil.makeGradient(series.getBrush()));
      // Gradient fill, then a black outline over it.
      g.fill(r);                                    
      g.setBrush(BColor.black.toBrush());         
      g.stroke(r);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////
     
  public static final Type TYPE = Sys.loadType(BDiscreteAreaChart.class);
  
  public Type getType() { return TYPE; }



}
