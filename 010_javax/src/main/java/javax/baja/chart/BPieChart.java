/*
 * Draws one pie per row of a join over all the model's series, keyed on column 0, with each
 * column's number in that row becoming a slice sized by its share of the row total. setModel
 * clears the cached join; updateAxes and doLayout rebuild it. doLayout splits the widget into a
 * grid of equal cells and builds a Pie for each join row with makePie, storing wedge geometry and
 * label anchors in pies. doPaint walks pies in the same row-major order, painting a grey
 * placeholder circle for any pie with no positive slice, and formats the percentage labels at
 * paint time.
 */
package javax.baja.chart;

import com.tridium.ui.theme.Theme;

import java.text.DecimalFormat;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BEllipseGeom;
import javax.baja.gx.BFont;
import javax.baja.gx.BGeom;
import javax.baja.gx.BPathGeom;
import javax.baja.gx.BPen;
import javax.baja.gx.EllipseGeom;
import javax.baja.gx.Graphics;
import javax.baja.gx.IPathGeom;
import javax.baja.sys.BDouble;
import javax.baja.sys.BINumeric;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BPieChart is used to display Series data as pie slices: one pie per record.  
 * BPieChart does not use any axes.
 *
 */
public class BPieChart extends BChart
{

////////////////////////////////////////////////////////////////
//Static Properties
////////////////////////////////////////////////////////////////
  
  /**
   * font for pie labels
   */
  public static final Property font = newProperty(0, BFont.NULL, null);
  
  /**
   * Should labels for pie slices be displayed.
   */
  public static final Property showSliceLabels = newProperty(0, true, null);

  /**
   * Pen to stroke the outline of the pie.
   */
  public static final Property pen = newProperty(0, BPen.make(1.0), null);

  /**
   * Brush to stroke the pie slice
   */
  public static final Property stroke = newProperty(0, BColor.black.toBrush(), null);

  /**
   * BPieChart is used to display Series data as pie slices: one pie per 
   * record.  BPieChart does not use any axes.
   */
  public static final Type TYPE = Sys.loadType(BPieChart.class);

////////////////////////////////////////////////////////////////
//Property Accessors
////////////////////////////////////////////////////////////////
  
  /**
   * font for pie labels
   */
  public BFont getFont() { return (BFont)get(font); }
  
  /**
   * font for pie labels
   */
  public void setFont(BFont v) { set(font, v, null); }
  
  /**
   * Should labels for pie slices be displayed.
   */
  public boolean getShowSliceLabels() { return getBoolean(showSliceLabels); }
  
  /**
   * Should labels for pie slices be displayed.
   */
  public void setShowSliceLabels(boolean v) { setBoolean(showSliceLabels, v, null); }

  /**
   * Pen to stroke the outline of the pie.
   */
  public BPen getPen() { return (BPen)get(pen); }
  
  /**
   * Pen to stroke the outline of the pie.
   */
  public void setPen(BPen v) { set(pen, v, null); }

  /**
   * Brush to stroke the slices
   */
  public BBrush getStroke() { return (BBrush)get(stroke); }
  
  /**
   * Brush to stroke the slices
   */
  public void setStroke(BBrush v) { set(stroke, v, null); }
  
////////////////////////////////////////////////////////////////
//Convenience Methods
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  
  public void setModel(ChartModel model)
  {
    // Clearing the join makes the next doLayout join the new model's series instead of reusing
    // rows built from the old model.
    joinTable = null;
    super.setModel(model);
  }
  
  /**
   * Calls setModel() on a new SimpleChartModel with the given labels
   * and values.
   * 
   * @param labels - a list of labels to use for each slice of the pie
   * @param values - a list of values to use for the slices of the pie
   */
  public ChartModel setModel(String[] labels, double[] values)
  {
    SimpleChartModel model = new SimpleChartModel();
    // The check throws before anything is added or installed, so the chart keeps its old model; 3
    // labels with 2 values give the message ending "(3 != 2)".
    if(labels.length != values.length)
    {
      String message = "Label list and value list must have equal lengths. ("
          + labels.length + " != " + values.length + ')';
      throw new IllegalArgumentException(message);
    }
    
    for(int i = 0; i < labels.length; i++)
    {
      // Each pair becomes its own spec holding a one-row series whose column 0 is always ZERO, the
      // column the join is keyed on.
      model.add(new ChartSpec(new SingleValueSeries(labels[i], values[i])));
    }
    
    setModel(model);
    return model;
  }
  
  /**
   * sets the number of columns to use to layout the pies;
   * @param columns number of pie columns, or a value below 1 to size the grid automatically
   */
  public void setPieLayout(int columns) { this.pieColumns = columns; }
  
  
  public boolean usesXAxis() { return false; }

  public boolean usesYAxis() { return false; }

  /**
   * The join is rebuilt on each axis update, so it follows changes to the model.
   */
  public void updateAxes()
  {
    joinTable = JoinTable.make(getModel().getAllSeries(), 0);
    super.updateAxes();
  }
  
  
  public void doLayout(BWidget[] kids)
  {
    double width = getWidth();
    double height = getHeight();
    ChartModel model = getModel();
    // With no specs, pies is emptied so doPaint draws nothing; the join is left as it was.
    if(model.getSpecCount() == 0)
    {
      pies = new Pie[0];
      return;
    }
    
    if(joinTable == null) 
    {
      // The join is cached between axis updates, which rebuild it, because layout runs again on
      // every resize.
      joinTable = JoinTable.make(model.getAllSeries(), 0);
    }
    
    // One pie is made per join row.
    pieCount = joinTable.getRowCount();
    
    int columns = 1;
    
    //determine the size of the grid
    if(pieColumns > 0) columns = pieColumns;
    else
    {
      // The automatic grid is ceil(sqrt(pieCount)) columns: 5 pies give root 2.236 and 3 columns,
      // 4 pies give exactly 2, and 0 pies give 0.
      double root = Math.sqrt(pieCount);
      if(((int)root) < root)
        columns = ((int)root) + 1;
      else
        columns = (int)root;
    }
    // The clamp keeps the row and cell-width divisions off zero columns when there are no pies.
    if(columns < 1) columns = 1;
    // Saved so doPaint can rebuild each pie's cell position from its index.
    gridColumns = columns;
    
    // Rows round up: 5 pies in 3 columns give 1 row, then 2 because 3 < 5.
    rows = pieCount / columns;
    if(rows * columns < pieCount) rows++;
    
    cellWidth = width / columns;
    cellHeight = height / rows;
    
    //create all of the pies, cell origins are truncated to whole pixels
    pies = new Pie[pieCount];
    int pieIndex = 0;
    int top = 0;
    // Cells fill left to right, row by row, stopping once every pie is made, so the last row may
    // be partly empty; 5 pies in a 3x2 grid leave one cell unused.
    for(int i = 0; i < rows; i++)
    {
      int left = 0;
      for(int j = 0; j < columns; j++)
      {
        // The pie index doubles as the join row, so pies follow the join's row order.
        pies[pieIndex] = makePie(left, top, cellWidth, cellHeight, joinTable, pieIndex);

        pieIndex++;
        // Origins are truncated after each step: a cell width of 33.3 gives lefts 0, 33 and 66.
        left = (int)(left + cellWidth);
        
        if(pieIndex == pieCount) break;
      }
      
      top = (int)(top + cellHeight);
      if(pieIndex == pieCount) break;
    }
  }
  
  public void doPaint(Graphics g)
  {
    // Placeholder positions come from the index and the column count of the last layout, using
    // untruncated multiples of the cell size.
    int columnCount = gridColumns;
    int xPie = 0;
    int yPie = 0;
    for(int i = 0; i < pies.length; i++)
    {
      Pie pie = pies[i];
      
      // A pie counts as empty when every slice is null or has a ratio that is not positive; an
      // all-zero row gives 0/0 = NaN ratios, and NaN > 0 is false.
      boolean emptyPie = true;
      for(int j = 0; j < pie.slices.length; j++)
      {
        Slice slice = pie.slices[j];
        if(slice != null && slice.ratio > 0)
        {
          emptyPie = false;
          break;
        }
      }
      
      if(emptyPie)
      {
        double maxWidth = cellWidth;
        double maxHeight = cellHeight;
        // Same radius rule as makePie: half the smaller cell side minus 20; a 200x100 cell gives
        // radius 30, diameter 60, and offsets 70 and 20 that center the circle.
        double radius = Math.min(maxWidth / 2, maxHeight / 2) - 20;
        double diameter = radius * 2;
        double xOffset = (maxWidth - diameter) / 2;
        double yOffset = (maxHeight - diameter) / 2;
        double x = xOffset + xPie * cellWidth;
        double y = yOffset + yPie * cellHeight;
        
        EllipseGeom circle = new EllipseGeom(x, y, diameter, diameter);
        g.setBrush(BColor.make("#eee"));
        g.fill(circle);
        g.setBrush(BColor.black);
        g.stroke(circle);
      }
      else pie.paint(g);
      
      // Advance to the next cell, wrapping to the next row after columnCount pies.
      xPie++;
      if(xPie >= columnCount)
      {
        xPie = 0;
        yPie++;
      }
    }
  }
  
////////////////////////////////////////////////////////////////
//Inner Classes
////////////////////////////////////////////////////////////////
  
  private class Pie
  {
    
    /**
     * Fills every visible wedge first, then strokes and labels in a second pass, so outlines and
     * text are drawn over all fills.
     */
    public void paint(Graphics g)
    {
      for(int i = 0; i < slices.length; i++)
      {
        if(slices[i] == null || slices[i].ratio == 0) continue;
        BBrush brush = slices[i].series.getBrush();
        // A slice whose series has no brush ends painting of the whole pie, outlines and labels
        // included.
        if(brush == null) return;
        g.setBrush(brush);
        g.fill(slices[i].path);
      }
      
      BFont font = getFont();
      // A null font property falls back to the theme's widget text font.
      if(font.isNull()) font = Theme.widget().getTextFont();
      
      g.setFont(font);
      
      BPen pen = getPen();
      g.setPen(pen);
      BBrush stroke = getStroke();
      g.setBrush(stroke);
      
      for(int i = 0; i < slices.length; i++)
      {
        if(slices[i] == null || slices[i].ratio == 0) continue;
        
        g.stroke(slices[i].path);
        if(!getShowSliceLabels()) continue;
        
        LabelLocation labelLoc = slices[i].labelLoc;
        // The "#" pattern prints whole percentages: a ratio of 0.257 gives 25.7, shown as "26%".
        String label = ratioFormat.format(slices[i].ratio * 100) + '%';
        
        double width = 0;
        double height = 0;
        
        double for_x = 0;
        // LEFT puts the text's right end at the anchor, CENTER centers it, and RIGHT starts it at
        // the anchor, so text runs away from the pie on either side.
        if(labelLoc.halign == LEFT)
          for_x = labelLoc.x - font.width(label);
        else if(labelLoc.halign == CENTER)
          for_x = labelLoc.x - (font.width(label) / 2);
        else for_x = labelLoc.x;
        
        double for_y = 0;
        // ABOVE puts the baseline on the anchor, CENTER lowers it by half the ascent, and BELOW by
        // a full ascent so the text's top touches the anchor.
        if(labelLoc.valign == ABOVE)
          for_y = labelLoc.y;
        else if(labelLoc.valign == CENTER)
          for_y = labelLoc.y + (font.getAscent() / 2);
        else for_y = labelLoc.y + font.getAscent();
        
        g.drawString(label, for_x, for_y);
      }
    }
    
///////////////////////////////////////////////////////////////////////////
//                            Fields
///////////////////////////////////////////////////////////////////////////
    
    protected Slice[] slices;
    
    
///////////////////////////////////////////////////////////////////////////
//                            Constructor
///////////////////////////////////////////////////////////////////////////
    
    public Pie(Slice[] slices)
    {
      this.slices = slices;
    }
    
  }
  
  /**
   * One wedge: the raw value, its share of the row total, the series that supplies its brush, its
   * geometry and its label anchor.
   */
  private class Slice
  {
///////////////////////////////////////////////////////////////////////////
//                            Fields
///////////////////////////////////////////////////////////////////////////
    
    double value;
    /**
     * value divided by the row total; NaN when the total is zero.
     */
    double ratio;
    BGeom path;
    LabelLocation labelLoc;
    Series series;
    
    public Slice(double value, double ratio, Series series, BGeom path, LabelLocation labelLoc)
    {
      this.value = value;
      this.ratio = ratio;
      this.series = series;
      this.path = path;
      this.labelLoc = labelLoc;
    }
  }
  
  
  /**
   * A label anchor just outside the rim, with alignment codes from getTextHAlign and
   * getTextVAlign.
   */
  private class LabelLocation
  {
///////////////////////////////////////////////////////////////////////////
//Fields
///////////////////////////////////////////////////////////////////////////
    double x;
    double y;
    int halign;
    int valign;
    
///////////////////////////////////////////////////////////////////////////
//  Constructors
///////////////////////////////////////////////////////////////////////////
    public LabelLocation(double x, double y, int halign, int valign)
    {
      this.x = x;
      this.y = y;
      this.halign = halign;
      this.valign = valign;
    }
  }
  
//////////////////////////////////////////////////////////////////////////
// Private Methods
//////////////////////////////////////////////////////////////////////////
  
  private final Pie makePie(double x, double y, double width, double height,
      JoinTable src, int row)
  {
    // Null cells add nothing to the total and are taken as zero-value slices below.
    double total = 0.0d;
    int cols = src.getColumnCount();
    
    for(int col = 0; col < cols; col++)
    {
      BINumeric number = (BINumeric)src.getValue(row, col);
      if(number != null) total += number.getNumeric();
    }

    // The pie is centered in its cell, with a 20-pixel margin around the radius that leaves room
    // for labels.
    double xC = x + (width / 2);
    double yC = y + (height / 2);
    double radius = Math.min(width / 2, height / 2) - 20;
    
    // Angles are radians measured clockwise from twelve o'clock: x uses sin and y uses -cos
    // because screen y grows downward, so pi/2 maps to (xC + radius, yC).
    double angle = 0;
    Slice[] slices = new Slice[cols];
    for(int col = 0; col < cols; col++)
    {
      BINumeric v = (BINumeric)src.getValue(row, col);
      double val = 0d;
      LabelLocation location = null;
      if(v != null) val = v.getNumeric();
      double ratio = val / total;

      BGeom path = null;
      // A slice holding the whole total is drawn as a full circle, because its arc would start and
      // end at the same point.
      if(ratio == 1) 
      {
        path = BEllipseGeom.make(xC - radius, yC - radius, radius * 2, radius * 2);
        double reference = ratio * 2 * Math.PI;
        angle += reference;
        
        location = creatLabelLocation(xC, yC, radius, angle, reference);
      }
      else 
      {
        // The wedge is a move to the center, a line to the rim at the start angle, a clockwise arc
        // to the end angle, and a line back to the center.
        IPathGeom.Segment[] segments = new IPathGeom.Segment[4];
        segments[0] = new IPathGeom.MoveTo(true, xC, yC);
        double endX = xC + radius * Math.sin(angle);
        double endY = yC - radius * Math.cos(angle);
        segments[1] = new IPathGeom.LineTo(true, 
            endX, endY);

        
        double reference = ratio * 2 * Math.PI;
        angle += reference;
        double arcX = xC + radius * Math.sin(angle);
        double arcY = yC - radius * Math.cos(angle);
        boolean isLarge = false;
        // The large-arc flag is set for wedges over half the pie: a ratio of 0.6 gives 1.2 pi.
        if(reference > Math.PI) isLarge = true; 
        segments[2] = new IPathGeom.ArcTo(true, radius, radius, 0, isLarge, true, arcX, arcY);
        segments[3] = new IPathGeom.LineTo(true, xC, yC);
        
        location = creatLabelLocation(xC, yC, radius, angle, reference);
        
        path = BPathGeom.make(segments);
      }

      // Slices are indexed by join column, so zero and null columns keep their place with a zero
      // ratio.
      slices[col] = new Slice(val, ratio, src.getSeries(col), path, location);      
    }    
    
    return new Pie(slices);
  }
  
  /**
   * The anchor sits at the wedge's middle angle, 5 pixels past the rim; a wedge from 0 to pi/2 is
   * labelled at pi/4.
   */
  private final LabelLocation creatLabelLocation(double xC, double yC, double radius, double angle, double reference)
  {
    double slice = angle - reference / 2;

    double locX = xC + (radius + 5) * Math.sin(slice);
    double locY = yC - (radius + 5) * Math.cos(slice);
    
    return new LabelLocation(locX, locY, getTextHAlign(slice), getTextVAlign(slice));
  }
  
  private final int getTextHAlign(double angle)
  {
    // Mid-angles within 0.1 pi of the top or the bottom are centered; other angles on the right
    // half return RIGHT and on the left half return LEFT. For example, pi/2 gives RIGHT.
    if(angle > Math.PI * 1.9 || angle < Math.PI * .1 || angle > Math.PI * .9 && angle < Math.PI * 1.1) return CENTER;
    else if(angle < Math.PI) return RIGHT;
    else return LEFT;
  }
  
  private final int getTextVAlign(double angle)
  {
    // The top quarter (at or above 1.75 pi, or at or below 0.25 pi) gives ABOVE, the side quarters
    // give CENTER and the bottom quarter gives BELOW. For example, pi gives BELOW.
    if(angle >= Math.PI * 1.75 || angle <= Math.PI * .25) return ABOVE;
    else if(angle > Math.PI * .25 && angle < Math.PI * .75 || angle > Math.PI * 1.25 && angle < Math.PI * 1.75) return CENTER;
    else return BELOW;
  }
  
////////////////////////////////////////////////////////////////
//Inner Classes
////////////////////////////////////////////////////////////////
  
  private class SingleValueSeries extends Series
  {
///////////////////////////////////////////////////////////////////////////
//Fields
///////////////////////////////////////////////////////////////////////////
    String label;
    BDouble value;
 
///////////////////////////////////////////////////////////////////////////
//Methods
///////////////////////////////////////////////////////////////////////////
    public String getName() { return label; }
    /**
     * Column 0 is the "id" key column; every other index reports the label.
     */
    public String getColumnName(int i) { if(i == 0) return "id"; else return label; }
    public String getColumnDisplayName(int i) { return getColumnName(i); }
    public Type getColumnType(int i) { return BDouble.TYPE; }
    public int getRowCount() { return 1; }
    /**
     * Only column 1 carries the value; every other column, the key among them, returns ZERO.
     */
    public Object getValue(int row, int col) { if(col == 1) return value; else return ZERO; }
    /**
     * With a single row, the minimum and maximum are both that row's cell.
     */
    public Object getMin(int col) { return getValue(0, col); }
    public Object getMax(int col) { return getValue(0, col); }

///////////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////////
    public SingleValueSeries(String label, double value)
    {
      this.label = label;
      this.value = BDouble.make(value);
    }

  }  

////////////////////////////////////////////////////////////////
//Statics
////////////////////////////////////////////////////////////////
  
  static Class classForName(String name, boolean isClass)
  {
    try
    {
      // When isClass is false, the array class's element type is returned; a missing class becomes
      // a NoClassDefFoundError.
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
private final void init()
{
  // Whole-number pattern used for slice percentages.
  ratioFormat = new DecimalFormat("#");
  // A negative column count selects the automatic square-ish grid.
  pieColumns = -1;
}

public BPieChart() { init(); }

public BPieChart(ChartModel model) { super(model); init(); }

/**
 * init runs first so the format and grid setting exist before the model is installed.
 */
public BPieChart(String[] labels, double[] values) { init(); setModel(labels, values); }


// Private Fields
///////////////////////////////////////////////////////////////////////////
  
  private DecimalFormat ratioFormat;
  /**
   * Null until doLayout or updateAxes builds it, and reset by setModel.
   */
  private JoinTable joinTable;
  private int pieCount;
  /**
   * A fixed column count, or below 1 for the automatic grid.
   */
  private int pieColumns;
  /**
   * Pies from the last layout, in row-major cell order.
   */
  private Pie[] pies;
  private double cellWidth;
  private double cellHeight;
  private int rows;
  private int gridColumns;
  
///////////////////////////////////////////////////////////////////////////
// Statics
///////////////////////////////////////////////////////////////////////////

  private static final int ABOVE = 0;
  /**
   * Horizontal and vertical codes share values (RIGHT equals ABOVE, LEFT equals BELOW); each is
   * compared only with codes of its own kind.
   */
  private static final int BELOW = 2;
  private static final int RIGHT = 0;
  private static final int LEFT = 2;
  private static final int CENTER = 1;

  /**
   * The key every SingleValueSeries reports in column 0.
   */
  private static final BDouble ZERO = BDouble.make(0.0);
  
}
