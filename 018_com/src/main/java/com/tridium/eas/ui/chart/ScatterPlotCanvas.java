/*
 * Plots every valid point of the chart's series as a small filled dot, one color per value column.
 * The x position comes from the row's position on the x axis, and the y position comes from the
 * value on the float y axis. paint chooses the x axis type from the kind of series (time, float,
 * or otherwise integer), creates a round stroke once and reuses it, and restores the caller's
 * stroke when drawing is done.
 */
package com.tridium.eas.ui.chart;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
  * ScatterPlotCanvas plots a value against another (1 to 1 mapping).
  *
  */
public class ScatterPlotCanvas extends ChartCanvas
{

  /**
    * ScatterPlotCanvas constructor.
    */
  public ScatterPlotCanvas(Chart chart, Id plotId)
  {
    super(chart, plotId);
  }

  public void paint(Graphics g)
  {
    Graphics2D g2 = (Graphics2D)g;
    Stroke savedStroke = g2.getStroke();
    if (stroke == null)
      stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    
    g2.setStroke(stroke);
    Series s = getSeries();
    // The casts assume the chart built an x axis that matches the series type; all three branches
    // end up in the same paintSeries.
    if (s instanceof TimeSeries)
      paintSeries(g, (TimeAxis)getXAxis(), (FloatAxis)getYAxis(), (TimeSeries)s);
    else if (s instanceof FloatSeries)
      paintSeries(g, (FloatAxis)getXAxis(), (FloatAxis)getYAxis(), (FloatSeries)s);
    else
      paintSeries(g, (IntAxis)getXAxis(), (FloatAxis)getYAxis(), s);
    g2.setStroke(savedStroke);
  }
  
  private void paintSeries(Graphics g, Axis xAxis, FloatAxis yAxis, Series s)
  {
    int rows = s.getRowCount();
    int values = s.getValueCount();
    // A series with no rows draws nothing.
    if( rows == 0 ) return;
    
    // Draw each valid point as a small filled oval centered on its position
    for( int c=0; c<values; c++ )
    {
      g.setColor(getConfig().getValueColor(c));
      for( int k=0; k<rows; k++ )
      {
        if( s.isValid(k, c) )
        {
          // Subtracting OFFSET centers the 3-pixel dot on the computed point: a point at pixel 50
          // produces a dot covering pixels 49 through 51.
          g.fillOval((xAxis.indexToPixel(s, k)-OFFSET), (yAxis.valueToPixel(s.getValue(k,c))-OFFSET), DIAMETER, DIAMETER);
        }
      }
    }  
  }    
    
  private Stroke stroke;
  private static final int OFFSET = 1;
  private static final int DIAMETER = 3;
}
