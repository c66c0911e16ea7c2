package javax.baja.chart;

import javax.baja.gx.BPen;
import javax.baja.gx.Graphics;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLineChart
 *
 */
public class BLineChart
  extends BChart
{

//////////////////////////////////////////////////////////////////
// BChart
////////////////////////////////////////////////////////////////// 

  public BLineChart() { init(); }
  
  public BLineChart(ChartModel model)
  {
    super(model);
    init();
  }
  private void init()
  {
    defaultPen = BPen.make(1);
    dashedPen  = BPen.make(1, DASHED);
  }

  public synchronized void doPaint(Graphics g)
  {
    int colX = 0;
    int colY = 1;
    
    g.push();
    try
    {      
      ChartModel model = getModel();
      int n = model.getSpecCount();
      for(int i=0; i<n; ++i)
      {
        ChartSpec spec = model.getSpec(i);        
        BAxis axisX = spec.getXAxis();
        BAxis axisY = spec.getYAxis();
        Series series = spec.getSeries();
        g.setBrush(series.getBrush());
        
        // Only a TableSeries can ask for its tail to be projected out to the present time.
        boolean interpolateTail = interpolateTail(series);        
        boolean xAxisTimeBased = axisX.getValueType().is(BAbsTime.TYPE);
        
        // NaN in xNext and yNext means no point read ahead is pending; any other value is reused
        // as the current point on the next row.
        double xNext = Double.NaN;
        double yNext = Double.NaN;
        double xLast = Double.NaN;
        double yLast = Double.NaN;
        
        BPen pen = series.getPen(); 
        if (pen == null) pen = defaultPen;
        g.setPen(pen);

        boolean afterGap = false;
        
        int rows = series.getRowCount();
        for(int row=0; row<rows; ++row)
        {
          int trendFlag = series.getTrendFlags(row);
          if (TrendFlags.isHidden(trendFlag))
          {
            afterGap = true;
            continue;
          }

          double x1, y1;
          // A point read ahead by the merge loop but not merged is taken here instead of reading
          // the row again.
          if (!Double.isNaN(xNext) && !Double.isNaN(yNext))
          {
            // setup next state
            x1 = xNext;
            y1 = yNext;
            xNext = Double.NaN;
            yNext = Double.NaN;
          }
          else
          {
            // regular interleaving, read next actual series value
            Object x = series.getValue(row, colX);
            Object y = series.getValue(row, colY);
            // Rows with a null x or y are skipped without breaking the line, so the segment joins
            // across them.
            if (x == null || y == null)
            {
              continue;
            }
            x1 = axisX.toDisplaySpace(x);
            y1 = axisY.toDisplaySpace(y);
          }
                  
          // check for an opportunity to optimize projection of points
          // into two dimensional line segments            
          if (!afterGap && row > 0 && !Double.isNaN(yLast) && !Double.isNaN(xLast) && !TrendFlags.isStart(trendFlag))
          {                          
            // try to optimize next points to find a smaller span if
            // they fall along the same line
            for(int nextRow=row+1; nextRow<rows; ++nextRow)
            {  
              int nextTrendFlag = series.getTrendFlags(nextRow);
              // stop considering future points if we hit a hidden or start
              if (TrendFlags.isHidden(nextTrendFlag) || TrendFlags.isStart(nextTrendFlag)) break;
              
              Object x = series.getValue(nextRow, colX);
              Object y = series.getValue(nextRow, colY);
              if (x == null || y == null) break;
              // Each merge advances row, so the loop consumes points that fall on nearly the same
              // screen line and one longer segment replaces several short ones.
              xNext = axisX.toDisplaySpace(x);
              yNext = axisY.toDisplaySpace(y);

              // single pixel variance tolerance check to see if prior or
              // next points can be merged into current line
              if (
                  // PREVIOUS points can be merged if the next point lies
                  // close to the line through previous and current points
                  (x1 - xLast != 0 && y1 - yLast != 0 &&
                   Math.abs((x1 - xLast) / (y1 - yLast) * (yNext - y1) + x1 - xNext) < 2 &&
                   Math.abs((y1 - yLast) / (x1 - xLast) * (xNext - x1) + y1 - yNext) < 2) ||
                  // NEXT points can be merged in if reducing the end point doesn't
                  // change signum of angle for line segement
                  ((int) (x1 - xLast) == 0 && (int) (xLast - xNext) == 0 && signum(y1 - yLast) == signum(yNext - y1)) ||
                  ((int) (y1 - yLast) == 0 && (int) (yLast - yNext) == 0 && signum(x1 - xLast) == signum(xNext - x1)) ||
                  // CURRENT (or previous) points can be merged if it collapses
                  // to the same following x,y point
                  ((int) (x1 - xLast) == 0 && (int) (y1 - yLast) == 0)
                 ) 
              { 
                // merge x1, y1 with xLast,yLast to project
                // trough following point currently at xNext,yNext
                x1 = xNext;
                y1 = yNext;      
                xNext = Double.NaN;
                yNext = Double.NaN;
                // Skips the merged row so it is not drawn a second time.
                ++row;
              }
              else break;
            }         
          }
        
          
          if (row != 0 && !afterGap && !TrendFlags.isStart(trendFlag))
          {            
            g.strokeLine(xLast, yLast, x1, y1);
          }
          
          afterGap = false;
          xLast = x1;
          yLast = y1;
        }  
       
        // project the last value out to now when the tail should be interpolated
        if (interpolateTail && xAxisTimeBased && !Double.isNaN(xLast) && !Double.isNaN(yLast))
        {
            BPen oldPen = g.getPen();
            g.setPen(dashedPen);                        
            BAbsTime now = BAbsTime.now();
            double xNow = axisX.toDisplaySpace(now);
            double xMax = axisX.getFullLength();
            if (xNow > xMax) xNow = xMax;
            g.strokeLine(xLast, yLast, xNow, yLast);
            // The pen is restored because later series set their own pen only once before their
            // rows.
            g.setPen(oldPen);
        }  
      }  
    }
    finally
    {
      g.pop();
    }
  }

  /**
   * Return true if the tail of the series should be
   * interpolated out to now.
   */
  protected static boolean interpolateTail(Series series)
  {
    if (series instanceof TableSeries)
      return ((TableSeries)series).shouldInterpolateTail();
    return false;
  }

  /**
   * Get the context of this series, or null if it has none.
   */
  protected static Context getContext(Series series)
  {
    // Series other than TableSeries carry no context.
    if (series instanceof TableSeries)
    {      
      return ((TableSeries)series).getContext();
    }
    return null;
  }
  
  /**
   * Returns 0 for zero and also for NaN, since both comparisons fail.
   */
  private final int signum(double x)
  {
    if (x < 0) return -1;
    if (x > 0) return 1;
    return 0;
  }
    
  private BPen defaultPen;
  private BPen dashedPen;
  private static final double[] DASHED = new double[] { 1, 2 };

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLineChart.class);

}
