/*
 * Draws one pie per row of the chart's series, arranged in a near-square grid of equal cells.
 * doLayout works out the grid size and cell size, builds each row's slice angles once, and decides
 * whether pie and slice labels will fit. paint then walks the rows in row-major order and hands
 * each cell to drawChart, which reads the shared cols, rowHeight, colWidth, specs and label
 * fields. For that reason doLayout must run on a non-empty series before paint. LabelBounds and
 * labelCollision drop any slice label that would overlap a label already drawn in the same pie.
 */
package com.tridium.eas.ui.chart;

import com.tridium.ui.theme.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.util.Random;

import javax.baja.units.BUnit;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class PieCanvas extends ChartCanvas
{
  /**
    * PieCanvas constructor.
    */
  public PieCanvas(Chart chart, Id plotId) { super(chart, plotId); }
  
  /**
   * Tells the chart that this canvas draws without x or y axes.
   */
  public boolean requiresAxes() {
    return false;
  }
  
  /**
   * Creates the label font lazily, taking the family of the theme text font and the style and size
   * of Table.font, and caches its metrics. Any code that reads labelFm must call this first.
   */
  protected void checkFont() {
    if (labelFont == null) {
      Font f = UIManager.getFont("Table.font");
      labelFont = new Font(Theme.widget().getTextFont().getName(), f.getStyle(), f.getSize());
      labelFm = Toolkit.getDefaultToolkit().getFontMetrics(labelFont);
    }
  }
  
  public void doLayout() {
    Series s = getSeries();
    int rowCount = s.getRowCount();
    if (rowCount == 0) {
      return;
    }  

    // The number of columns is the ceiling of the square root of the row count: 5 pies give sqrt
    // 2.236, so 3 columns; 4 pies give exactly 2.
    double sqrt = Math.sqrt(rowCount);
    if ((int)sqrt < sqrt ) {
      cols = (int)sqrt+1;       
    } else {
      cols = (int)sqrt;
    }
    
    // The number of rows is the ceiling of rowCount/cols: for 5 pies, 5/3 gives 1, and since 1*3 <
    // 5 the result becomes 2 rows.
    int rows = rowCount/cols;
    if (rows*cols < rowCount) {
      rows++;
    }
    
    // Integer division, so any leftover pixels at the right and bottom edges stay unused.
    rowHeight = getHeight()/rows;
    colWidth = getWidth()/cols;    
    
    // Build our default PieSpecs.
    if (specs == null) {
      // The specs are built only on the first layout; later layouts keep the existing angle
      // tables.
      specs = new PieSpec[rowCount];
      for (int i=0; i<rowCount; i++) {
        specs[i] = new PieSpec(i);
        specs[i].rebuild();
      }
    } 
    
    // Check for pie labels.
    showPieLabels = s.getRowName(0) != null;
    
    // Check for slice labels.
    showSliceLabels = s.getValueLabel(0,0) != null;
    // Slice labels are kept only when a cell's shorter side exceeds five text ascents and four
    // widths of "00000". For example, with an ascent of 12 and a width of 35, the shorter side
    // must be more than 140.
    if (showSliceLabels) {
      checkFont();
      int min = Math.min(rowHeight, colWidth);
      showSliceLabels = min > labelFm.getAscent()*5 && min > labelFm.stringWidth("00000")*4;
    }
  }

  /**
   * The loop index is a series row. Each index advances one cell to the right and wraps when the
   * column count is reached. With cols=3, index 4 lands at column 1, row 1, offset (colWidth,
   * rowHeight).
   */
  public void paint(Graphics g) {
    Graphics2D g2 = (Graphics2D)g;
    
    getWidth();
    getHeight();
    
    int rowCount = getSeries().getRowCount();
    int width = 0;
    int height = 0;
    int offsetX = 0;
    int offsetY = 0;
    int currentRow = 0;
    int currentCol = 0;    
    for (int col=0; col<rowCount; col++) {
      width = colWidth;
      height = rowHeight;
      offsetX = currentCol*colWidth;
      offsetY = currentRow*rowHeight;
      drawChart(g2, col, specs[col], offsetX, offsetY, width, height);
      currentCol++;
      if (currentCol == cols) {
        currentCol = 0;
        currentRow++;   
      }
    }
  }
    
  /**
   * Turns antialiasing on for the slices after saving the previous hint so it can be put back. It
   * then fits a square pie inside the cell, centers it, and fills the slices counterclockwise from
   * 3 o'clock using spec.degrees.
   */
  private void drawChart(Graphics2D g, int row, PieSpec spec, int chartX, int chartY, int chartWidth, int chartHeight) {
    Object previousAAState = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // Allocate space for label before drawing the pie.
    int labelHeight = 0;
    if (showPieLabels) {
      checkFont();
      labelHeight = labelFm.getAscent();
    }

    // Reserves the pie-label ascent and a margin on both sides in each dimension. For example, a
    // 200x150 cell with an ascent of 12 leaves 178x128.
    int pieWidth = chartWidth - labelHeight - (PIE_MARGIN*2);
    int pieHeight = chartHeight - labelHeight - (PIE_MARGIN*2);

    // Allocate space for slice labels before drawing the pie.
    int labelOffsetX = 0;
    int labelOffsetY = 0;
    
    // Makes room for slice labels: the width of "000000" on the left and right, and one ascent at
    // the top and bottom. labelFm is already set here because doLayout calls checkFont whenever it
    // enables slice labels.
    if (showSliceLabels) {
      String longLabel = "000000";
      int longLabelWidth = labelFm.stringWidth(longLabel);  
      int labelHeight2 = labelFm.getAscent();
      pieWidth -= longLabelWidth*2;
      pieHeight -= labelHeight2*2;
    }

    // Shrinks the larger side to match the smaller one, so the arc is a circle.
    if (pieWidth > pieHeight) {
      pieWidth = pieHeight;
    } else {
      pieHeight = pieWidth;
    }

    int pieOffsetX = chartX + ((chartWidth-pieWidth)/2);
    int pieOffsetY;
    if (showPieLabels) {
      // Centers the pie vertically in the space above the label band at the bottom of the cell.
      pieOffsetY = chartY + ((chartHeight-pieHeight-labelHeight)/2);
    } else {
      pieOffsetY = chartY + ((chartHeight-pieHeight)/2);    
    }
    int pieCenterX = pieOffsetX+(pieWidth/2);
    int pieCenterY = pieOffsetY+(pieHeight/2);

    Series s = getSeries();
    int numSlices = s.getValueCount();

    int currentAngle = 0;
    // This arc is PIE_MARGIN larger on every side, so a point on its edge falls just outside the
    // pie; slice labels are anchored there.
    Arc2D.Float marginArc = new Arc2D.Float(pieOffsetX-PIE_MARGIN, pieOffsetY-PIE_MARGIN, pieWidth+PIE_MARGIN*2, pieHeight+PIE_MARGIN*2, 0.0f, 0.0f, Arc2D.PIE);
    Arc2D.Float pieArc = new Arc2D.Float(pieOffsetX, pieOffsetY, pieWidth, pieHeight, 0.0f, 0.0f, Arc2D.PIE);
    PieConfig pieConfig = (PieConfig)getConfig();
    Color borderColor = pieConfig.getBorderColor();

    // Labels that have been drawn are stored in order from index 0, and numNeighbors is the next
    // free slot. labelCollision relies on this and stops at the first null entry.
    LabelBounds[] neighborBounds = new LabelBounds[numSlices];
    int numNeighbors = 0;

    for (int i=0; i<numSlices; i++) {
      // A slice of zero degrees is skipped entirely: it is not filled, gets no label, and does not
      // advance the angle.
      if (spec.degrees[i] != 0) {
        g.setColor(pieConfig.getValueColor(i));
        pieArc.setAngleStart(currentAngle);
        pieArc.setAngleExtent(spec.degrees[i]);
        g.fill(pieArc);
        if (borderColor != null) {
          g.setColor(borderColor);
          g.draw(pieArc);
        }
        if (showSliceLabels) {
          String sliceLabel = s.getValueLabel(row, i);
          if (sliceLabel != null) {
            // Restore the previous anti-aliasing state while drawing the label.
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousAAState);
            g.setColor(Color.black);            
            // The end of a half-extent arc is the slice's middle angle. For example, a slice
            // starting at 90 with extent 60 is anchored at 120 degrees, just outside the pie.
            marginArc.setAngleStart(currentAngle);
            marginArc.setAngleExtent(spec.degrees[i]/2);
            Point2D endPoint = marginArc.getEndPoint();            
            int labelX = (int)endPoint.getX(); 
            int labelY = (int)endPoint.getY(); 
            // Screen y grows downward, so bottomSide is true when the anchor is at or above the
            // center. In that case the baseline sits on the anchor and the text rises away from
            // the pie; otherwise the baseline is moved down one ascent.
            boolean rightSide = (pieCenterX-labelX) <= 0;
            boolean bottomSide = (pieCenterY-labelY) >= 0;
            if (rightSide) {
              if (bottomSide) {
                // A label that collides with an earlier one is dropped, not moved, and it is not
                // recorded as a neighbor.
                LabelBounds currentBounds = new LabelBounds(labelX, labelY, labelFm.stringWidth(sliceLabel), labelFm.getHeight());
                if (!labelCollision(neighborBounds, currentBounds)) {
                  g.drawString(sliceLabel, labelX, labelY);
                  neighborBounds[numNeighbors] = currentBounds;
                  numNeighbors++;
                }
              } else {
                labelY = labelY + labelFm.getAscent();              
                LabelBounds currentBounds = new LabelBounds(labelX, labelY, labelFm.stringWidth(sliceLabel), labelFm.getHeight());
                if (!labelCollision(neighborBounds, currentBounds)) {
                  g.drawString(sliceLabel, labelX, labelY);
                  neighborBounds[numNeighbors] = currentBounds;
                  numNeighbors++;
                }
              }
            } else {
              // On the left half the text is shifted left by its full width, so it ends at the
              // anchor and extends away from the pie.
              labelX = labelX - labelFm.stringWidth(sliceLabel);
              if (bottomSide) {
                LabelBounds currentBounds = new LabelBounds(labelX, labelY, labelFm.stringWidth(sliceLabel), labelFm.getHeight());
                if (!labelCollision(neighborBounds, currentBounds)) {
                  g.drawString(sliceLabel, labelX, labelY);
                  neighborBounds[numNeighbors] = currentBounds;
                  numNeighbors++;
                }
              } else {
                labelY = labelY + labelFm.getAscent();              
                LabelBounds currentBounds = new LabelBounds(labelX, labelY, labelFm.stringWidth(sliceLabel), labelFm.getHeight());
                if (!labelCollision(neighborBounds, currentBounds)) {
                  g.drawString(sliceLabel, labelX, labelY);
                  neighborBounds[numNeighbors] = currentBounds;
                  numNeighbors++;
                }
              }
            }
            // Turns antialiasing back on for the next slice's fill.
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          }
        }
        // The angle is an int. Since the slice degrees add up to 360, the last slice drawn closes
        // the circle.
        currentAngle += spec.degrees[i];
      }
    } 

    // Restore our previous AA state.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousAAState);

    // Display the pie label, if applicable.
    if (showPieLabels) {
      // The row name is centered horizontally, with its baseline 4 pixels above the bottom of the
      // cell, inside the reserved label band.
      g.setColor(Color.black);
      g.setFont(labelFont);
      String rowName = s.getRowName(row);
      
      g.drawString(rowName, chartX+(((chartWidth-labelFm.stringWidth(rowName))/2)), chartY+chartHeight-4);
    }
  }  
    
  /**
   * Returns true at the first stored label that intersects lb. The scan stops at the first empty
   * slot, and a null list or a null lb counts as no collision.
   */
  private static boolean labelCollision(LabelBounds[] list, LabelBounds lb) {
    if (list == null || lb == null) {
      return false;
    }
      
    for (int i=0; i<list.length; i++) {
      if (list[i] == null) {
        return false;
      }
      
      if (list[i].intersects(lb)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Opens a 500x500 window showing a pie chart of 3 rows with 5 random values each; closing the
   * window exits the JVM.
   */
  public static void main(String[] a) {
    Chart chart = new Chart();
    chart.getModel().addSeries(new TestSeries(3,5),new DefaultPieConfig(), null, null);
    JFrame frame = new JFrame();
    frame.setBounds(200,200,500,500);
    JComponent pane = (JComponent)frame.getContentPane();
    pane.setLayout(new BorderLayout());
    pane.add(chart, BorderLayout.CENTER);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) { System.exit(0); }
    });
    frame.setVisible(true);
  }
  
  /**
   * Fixed-size demo data in which every row name and value label is non-null, so both kinds of
   * label are enabled whenever the cells are large enough.
   */
  public static class TestSeries extends Series {     
    public TestSeries(int rows, int values) {    
      Random r = new Random();
      this.values = new double[rows][values];
      for (int m=0; m<rows; m++) {
        for (int n=0; n<values; n++) {
          // nextFloat is in [0,1), so each value is in [100,120) and the slices come out of
          // similar size.
          this.values[m][n] = 100.0f+r.nextFloat()*20.0f;
        }
      }
    }
    
    public String getSeriesName() {
      return "TestSeries";
    }
    
    public int getRowCount() {
      return values.length;
    }
    public String getRowName(int row) {
      return "rowName"+row;
    }
    public int getValueCount() {
      // The count is taken from the first row, so at least one row is required.
      return values[0].length;
    }

    public String getValueName(int value) {
      return "valueName"+value;
    }
    public int getValueType() {
      return 0;
    }
    public double getValue(int i, int j) {     
      return values[i][j];
    }
    public String getValueLabel(int row, int col) {
      return "valueLabel"+row+","+col;
    }
    public double getMin(int value) {
      return getMin();
    }
    public double getMax(int value) {
      return getMax();
    }
    public double getMin() {
      return 0;
    }
    public double getMax() {
      return 1;
    }
    public BUnit getValueUnits() {
      return BUnit.getUnit("kilowatt hour");
    }
    double[][] values;
  }
      
  /**
   * Converts one series row into whole-degree slice angles, one per value.
   */
  private class PieSpec {
    public PieSpec(int row) {
      this.row = row;
    }
    
    public void rebuild() {
      Series s = getSeries();
      int len = s.getValueCount();
      if (len == 0) {
        return;
      }
      double total = 0.0;
      // Only positive values count toward the total; zero or negative values are treated as empty
      // slices.
      for (int i=0; i<len; i++) {
        double value = s.getValue(row, i);
        if (value > 0.0) {
          total += value;
        }  
      }      
      degrees = new int[len];
      if (len > 0) {
        int currentTotalDegrees = 0;
        // Every slice except the last is truncated to whole degrees, and the last one takes
        // whatever remains. For example, values 1, 2, 4 (total 7) give 51 and 102, so the last
        // slice is 360-153=207 degrees, absorbing the truncation. The last slot gets this
        // remainder even if its own value is not positive.
        for (int i=0; i<len-1; i++) {
          double value = s.getValue(row, i);
          if (value > 0.0) {
            degrees[i] = (int)(value/total * 360);
            currentTotalDegrees += degrees[i];
          } else {
            degrees[i] = 0; 
          }        
        }
        // When no value is positive, every angle stays 0 and drawChart draws no slices.
        if (total > 0.0) {
          degrees[degrees.length-1] = 360 - currentTotalDegrees;
        } else {
          degrees[degrees.length-1] = 0;
        }
      }
    }

    public int row;
    public int[] degrees;
  }
  
  private class LabelBounds {
    public LabelBounds(int x, int y, int width, int height) {
      // The stored rectangle starts one text height below y. Every label is offset the same way,
      // so their intersection tests stay consistent with each other.
      rect = new Rectangle(x, y+height, width, height);
    }
    public boolean intersects(LabelBounds lb) {
      return rect.intersects(lb.rect);
    }
    
    private Rectangle rect;
  }

  /**
   * The gap between the pie and its cell; it is also how far label anchors sit outside the pie.
   */
  private static final int PIE_MARGIN = 5;  
  private int rows = 0;
  private int cols = 0;
  private int rowHeight;
  private int colWidth;
  /**
   * One angle table per series row, indexed by row in paint.
   */
  private PieSpec[] specs;
  private boolean showPieLabels;  
  private boolean showSliceLabels;
  private Font labelFont;
  private FontMetrics labelFm;  
}
