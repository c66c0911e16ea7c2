/*
 * Draws a bar chart for the chart's series onto this canvas. doLayout sets barWidth, from the row
 * count for a TimeSeries or from the x-axis tick spacing otherwise, and sets showLabels if the
 * largest row total fits inside one bar; paint reads both fields, so layout must run before
 * painting. A TimeSeries draws each value as its own bar at the row's timestamp, while other
 * series stack a row's values and print the row total above the stack. main shows a random
 * TestSeries in a frame.
 */
package com.tridium.eas.ui.chart;

import com.tridium.eas.ui.DecimalFormatter;
import com.tridium.ui.theme.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Random;

import javax.baja.units.BUnit;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class BarCanvas
    extends ChartCanvas
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BarCanvas(Chart chart, Id id)
  {
    super(chart, id);
  }

////////////////////////////////////////////////////////////////

  public boolean useRowTotals()
  {
    // A series with one value per row reports false; two or more values per row report true.
    return getSeries().getValueCount() > 1;
  }
  

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  private void checkFont()
  {
    // The font and its metrics are built once and kept, because both doLayout and the label
    // painting measure text with labelFm.
    if ( labelFont == null )
    {
      Font font = UIManager.getFont( "Table.font" );
      // The font name comes from the theme's text font, but the style and size come from the Swing
      // table font.
      labelFont = new Font( Theme.widget().getTextFont().getName(), font.getStyle(), font.getSize() );
      labelFm = Toolkit.getDefaultToolkit().getFontMetrics( labelFont );
    }
  }
  
  public void doLayout()
  {
    int w = getWidth();
    int h = getHeight();

    Series s = getSeries();
    if ( s instanceof TimeSeries )
    {
      // Divides the width evenly among rows, less one pixel, but never below MIN_BAR_GAP; e.g. 500
      // px over 5 rows gives 99. A zero row count is treated as one row.
      barWidth = Math.max( MIN_BAR_GAP, w / Math.max( 1, getSeries().getRowCount() ) - 1 );

      // If the chart is getting narrow but there's only one bar,
      // don't let barWidth be greater than 1/4 of the canvas width.
      barWidth = Math.min( barWidth, w / 4 );
    }
    else
    {
      Axis xAxis = getXAxis();
      // The bar takes three quarters of the tick spacing, so a spacing of 40 gives 40 - 10 = 30
      // px, leaving the remaining quarter as the gap.
      barWidth = xAxis.getTickSpacing() - xAxis.getTickSpacing() / 4;
    }

    checkFont();
    // The widest label is taken to be the maximum row total. If its formatted width exceeds
    // barWidth, no total labels are drawn on any row.
    String str = DecimalFormatter.format( s.getMaxRowTotal() );
    int labelWidth = labelFm.stringWidth( str );
    showLabels = labelWidth <= barWidth;
  }

////////////////////////////////////////////////////////////////
// Painting
////////////////////////////////////////////////////////////////

  public void paint( Graphics g )
  {
    Series s = getSeries();

    if ( s instanceof TimeSeries )
      paintSeries( g, (TimeAxis)getXAxis(), (FloatAxis)getYAxis(), (TimeSeries)s );
    else
      if ( s instanceof Series )
      {
        // The instanceof test fails only for a null series, so a null series paints nothing.
        paintSeries( g, (SeriesAxis)getXAxis(), (FloatAxis)getYAxis(), s );
      }
  }

  private void paintSeries( Graphics g, TimeAxis xAxis, FloatAxis yAxis, TimeSeries s )
  {
    final int rowCount = s.getRowCount();
    final int valueCount = s.getValueCount();
    if ( rowCount == 0 )
      return;

    // Every bar runs from its value's pixel down to the canvas bottom, so its height is yZero - y.
    int yZero = getHeight(); // Pixel location of y=0
    int x, y;

    BarConfig config = (BarConfig)getConfig();
    Color borderColor = config.getBorderColor();

    // The outer loop runs over values, and all of a row's values share one x. Bars drawn for later
    // values therefore paint over earlier ones at the same timestamp.
    for ( int valueIndex = 0; valueIndex < valueCount; ++valueIndex )
    {
      g.setColor( config.getValueColor( valueIndex ) );

      for ( int rowIndex = 0; rowIndex < rowCount; ++rowIndex )
      {
        x = xAxis.valueToPixel( s.getTimestamp( rowIndex ) );
        y = yAxis.valueToPixel( s.getValue( rowIndex, valueIndex ) );

        g.setColor( getConfig().getValueColor( valueIndex ) );
        // The bar is centred on the timestamp pixel; for example, x = 100 and barWidth = 9 give a
        // left edge of 96.
        g.fillRect( x - barWidth / 2, y, barWidth, yZero - y );

        // A one-pixel bar gets no outline, and a null border colour means no outline at all.
        if ( ( barWidth != 1 ) && ( borderColor != null ) )
        {
          g.setColor( borderColor );
          g.drawRect( x - barWidth / 2, y, barWidth, yZero - y );
        }
      }
    }
  }

  private void paintSeries( Graphics g, SeriesAxis xAxis, FloatAxis yAxis, Series s )
  {
    final int rowCount = s.getRowCount();
    final int valueCount = s.getValueCount();
    if ( rowCount == 0 )
      return;

    int yZero = getHeight(); // Pixel location of y=0
    int x, y1, y2;
    double cumulativeValue;
    String label;

    BarConfig config = (BarConfig)getConfig();
    Color borderColor = config.getBorderColor();

    for ( int rowIndex = 0; rowIndex < rowCount; ++rowIndex )
    {
      // Each row restarts its stack at the bottom edge with a running total of zero.
      cumulativeValue = 0.0;
      y2 = yZero;

      x = xAxis.valueToPixel( rowIndex );

      for ( int valueIndex = 0; valueIndex < valueCount; ++valueIndex )
      {
        // The values are stacked. For values 10 and 20, the first segment runs from yZero up to
        // pixel(10) and the second from pixel(10) up to pixel(30). y2 always holds the top of the
        // previous segment.
        cumulativeValue += s.getValue( rowIndex, valueIndex );
        y1 = yAxis.valueToPixel( cumulativeValue );

        g.setColor( config.getValueColor( valueIndex ) );
        g.fillRect( x - barWidth / 2, y1, barWidth, y2 - y1 );

        if ( ( barWidth != 1 ) && ( borderColor != null ) )
        {
          g.setColor( borderColor );
          g.drawRect( x - barWidth / 2, y1, barWidth, y2 - y1 );
        }
        y2 = y1;
      }

      if ( showLabels )
      {
        checkFont();
        label = DecimalFormatter.format( cumulativeValue );
        g.setFont( labelFont );
        // The label is centred on the bar, and its baseline is raised by the descent so that the
        // text sits just above the top of the stack.
        g.drawString( label, x - labelFm.stringWidth( label ) / 2, y2 - labelFm.getDescent() );
      }
    }
  }

////////////////////////////////////////////////////////////////
// Test
////////////////////////////////////////////////////////////////

  public static void main( String[] args )
  {
    // main shows five bars of three stacked values each in a 500 by 500 frame; closing the window
    // ends the JVM.
    Chart chart = new Chart();
    ChartModel m = chart.getModel();
    m.addSeries( new TestSeries( 5, 3 ), // # of bars, # of values per bar
      new DefaultBarConfig(),
      new AxisInfo( ),
      new AxisInfo( ) );

    JFrame f = new JFrame();
    f.setBounds( 200, 200, 500, 500 );
    JComponent p = ( JComponent )f.getContentPane();
    p.setLayout( new BorderLayout() );
    p.add( chart, "Center" );

    f.addWindowListener( new WindowAdapter()
        {
          public void windowClosing( WindowEvent e )
          {
            System.exit( 0 );
          }
        } );
    f.setVisible( true );
  }

  /**
   * TestSeries fills its table with random numbers and precomputes the per-value min and max and
   * the row-total range that the axes and label sizing query.
   */
  public static class TestSeries
      extends Series
  {
    public TestSeries( int barCount, int itemsPerBar )
    {
      Random gen = new Random();

      // Each cell gets a value in the range 100 up to, but not including, 120.
      values = new double[barCount][itemsPerBar];
      min = new double[itemsPerBar];
      max = new double[itemsPerBar];

      int i, j;

      for ( j = 0; j < itemsPerBar; ++j )
      {
        // These sentinels make the first real value replace both min and max.
        min[j] = Double.MAX_VALUE;
        max[j] = -Double.MAX_VALUE;
      }

      double total;
      for ( i = 0; i < barCount; ++i )
      {
        total = 0;

        for ( j = 0; j < itemsPerBar; ++j )
        {
          values[i][j] = 100 + 20 * gen.nextFloat();

          min[j] = Math.min( min[j], values[i][j] );
          max[j] = Math.max( max[j], values[i][j] );

          total += values[i][j];
        }

        minTotal = Math.min( minTotal, total );
        maxTotal = Math.max( maxTotal, total );
      }

      System.out.println( "minTotal = " + minTotal );
      System.out.println( "maxTotal = " + maxTotal );
    }

    public String getSeriesName() { return "TestSeries"; }

    public int getRowCount() { return values.length; }
    public String getRowName( int rowIndex ) { return "rowName" + rowIndex; }

    /**
     * getValueCount reads the first row, so the series needs at least one bar.
     */
    public int getValueCount() { return values[0].length; }
    public String getValueName( int valueIndex ) { return "valueName" + valueIndex; }
    public int getValueType() { return 0; }

    public double getValue( int rowIndex, int valueIndex ) { return values[rowIndex][valueIndex]; }
    public String getValueLabel( int rowIndex, int valueIndex ) { return "VL" + rowIndex + "," + valueIndex; }

    public double getMin( int valueIndex ) { return min[valueIndex]; }
    public double getMax( int valueIndex ) { return max[valueIndex]; }

    public double getMinRowTotal() { return minTotal; }
    public double getMaxRowTotal() { return maxTotal; }

    public BUnit getValueUnits() { return BUnit.getUnit( "kilowatt hour" ); }

    double[][] values;
    double[] min;
    double[] max;
    double minTotal, maxTotal;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final int MIN_BAR_GAP = 1;

  /**
   * barWidth is written by doLayout and read by both paintSeries overloads.
   */
  private int barWidth;
  private boolean showLabels;
  private Font labelFont;
  private FontMetrics labelFm;

}
