package javax.baja.chart;

import com.tridium.chart.ChartUtil;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BPen;
import javax.baja.gx.Graphics;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BBarChart draws the values of each series as bars, clustered
 * around their x-axis keys.
 */
public class BBarChart
        extends BChart
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //region Property "pen"

  /**
   * Slot for the <code>pen</code> property.
   * Chart line settings.
   * @see javax.baja.chart.BBarChart#getPen
   * @see javax.baja.chart.BBarChart#setPen
   */
  public static final Property pen = newProperty(0, BPen.make(1.0), null);

  /**
   * Get the <code>pen</code> property.
   * Chart line settings.
   * @see javax.baja.chart.BBarChart#pen
   */
  public BPen getPen() { return (BPen)get(pen); }

  /**
   * Set the <code>pen</code> property.
   * Chart line settings.
   * @see javax.baja.chart.BBarChart#pen
   */
  public void setPen(BPen v) { set(pen, v, null); }

  //endregion Property "pen"

  //region Property "stroke"

  /**
   * Slot for the <code>stroke</code> property.
   * Stroke color to draw bar.
   * @see javax.baja.chart.BBarChart#getStroke
   * @see javax.baja.chart.BBarChart#setStroke
   */
  public static final Property stroke = newProperty(0, BColor.black.toBrush(), null);

  /**
   * Get the <code>stroke</code> property.
   * Stroke color to draw bar.
   * @see javax.baja.chart.BBarChart#stroke
   */
  public BBrush getStroke() { return (BBrush)get(stroke); }

  /**
   * Set the <code>stroke</code> property.
   * Stroke color to draw bar.
   * @see javax.baja.chart.BBarChart#stroke
   */
  public void setStroke(BBrush v) { set(stroke, v, null); }

  //endregion Property "stroke"

  //region Type
  public Type getType() { return TYPE; }
  public static final Type TYPE;
  static { TYPE = Sys.loadType(BBarChart.class); }
  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BBarChart()
  {
  }

  public BBarChart(ChartModel model)
  {
    super(model);
  }

////////////////////////////////////////////////////////////////
// Layout / Paint
////////////////////////////////////////////////////////////////

  /**
   * The join is rebuilt on each axis update, so it follows changes to the model.
   */
  public void updateAxes()
  {
    joinTable = JoinTable.make(getModel().getAllSeries(), 0);
    super.updateAxes();
  }

  /**
   * Layout bar widths.
   */
  public void doLayout(BWidget[] kids)
  {
    double width  = getWidth();
    double height = getHeight();

    // lazy
    if (joinTable == null || joinTable.getColumnCount() == 0)
      joinTable = JoinTable.make(getModel().getAllSeries(), 0);

    // axis
    ChartModel model = getModel();
    // With no spec there is no x axis to measure, so layout stops and the bar widths keep their
    // previous values.
    if (model.getSpecCount() == 0) return;
    BAxis axis = model.getSpec(0).getXAxis();

    // compute bar-cluster width
    clusterWidth = Double.MAX_VALUE;
    // Margins are set small before measuring so the pixel spacing is taken from a nearly full axis
    // width; they are widened once the cluster width is known.
    axis.setMinMargin(5);
    axis.setMaxMargin(5);
    if (!(axis instanceof BDiscreteAxis))
    {
      for(int i=0; i<joinTable.getColumnCount(); i++)
      {
        // dmax holds the smallest pixel gap between consecutive non-null keys in this column; the
        // first gap is measured from negative infinity and so never wins.
        double dmax = Double.MAX_VALUE;
        double last = Double.NEGATIVE_INFINITY;
        for(int j=0; j<joinTable.getRowCount(); j++)
        {
          Object y = joinTable.getValue(j, i);
          // Null cells are skipped, so the gap spans the missing keys instead of counting them as
          // zero width.
          if (y == null) continue;
          double px = axis.toDisplaySpace(joinTable.getKey(j));
          double delta = px - last;
          if (delta < dmax) dmax = delta;
          last = px;
        }
        if (dmax < clusterWidth) clusterWidth = dmax;
      }
      // Clusters take two thirds of the tightest gap, leaving one third as space between clusters;
      // a gap of 30 px gives a 20 px cluster.
      clusterWidth = (clusterWidth*2)/3;
    }
    else // discrete axis
    {
      Object[] ticks = axis.getTickValues();
      // With a single tick there is no spacing, so the cluster is sized from that tick's own
      // position: at 60 px it is 60*2*5/6 = 100 px.
      if (ticks.length == 1)
        clusterWidth = (axis.toDisplaySpace(ticks[0])*2*5)/6.0;
      else
        clusterWidth = ((axis.toDisplaySpace(ticks[1])-axis.toDisplaySpace(ticks[0]))*2)/3;
    }

    // compute overlap/intra spacing
    int colCount = joinTable.getColumnCount();
    // Each bar overlaps its neighbor by overlap times an even share of the cluster; with a 60 px
    // cluster, 3 columns and overlap 0.2 that is 4 px.
    overlapWidth = overlap * (clusterWidth/colCount);
    // Bars are widened so that, after overlapping, colCount bars still span exactly clusterWidth:
    // (60 + 4*2)/3 = 22.67 px.
    barWidth = ((clusterWidth+overlapWidth*(colCount-1))/colCount);

    // reset axis margins
    axis.setMinMargin((clusterWidth*2)/3);
    // The final margins keep the first and last clusters, which are centered on their keys, inside
    // the plot area.
    axis.setMaxMargin((clusterWidth*2)/3);
  }

  public void doPaint(Graphics g)
  {
    // axis
    ChartModel model = getModel();
    // doPaint relies on joinTable and the widths set by doLayout, so layout must run before
    // painting.
    if (model.getSpecCount() == 0) return;
    BAxis axis = model.getSpec(0).getXAxis();

    int rowCount = joinTable.getRowCount();
    int colCount = joinTable.getColumnCount();
    for(int i=0; i<rowCount; i++)
    {
      // start of the bar cluster
      double start =
      (
        axis.toDisplaySpace(joinTable.getKey(i)) -
        (clusterWidth/2)
      );

      // draw a bar for each val in the row; missing values still take their slot
      for(int j=0; j<colCount; j++)
      {
        Object val = joinTable.getValue(i, j);
        if (val != null)
        {
          // Each column j is drawn against the y axis of spec j, so column order in the join table
          // must match spec order.
          BAxis axis2 = model.getSpec(j).getYAxis();
          double zeroPx = 0.0;
          // The bar base is the axis zero for continuous axes and the axis minimum for discrete
          // ones; any other axis type uses pixel 0.
          if (axis2 instanceof BContinuousAxis)
            zeroPx = axis2.toDisplaySpace(((BContinuousAxis)axis2).getZero());
          else if (axis2 instanceof BDiscreteAxis)
            zeroPx = axis2.toDisplaySpace(axis2.getAxisMin());

          double yPx  = axis2.toDisplaySpace(val);
          Series s = joinTable.getSeries(j);
          BPen pen = s.getPen();
          g.setPen((pen != null)?pen:BPen.DEFAULT);
          // Display y grows downward, so a value above the base has the smaller pixel; both
          // branches pass a non-negative height.
          if (yPx <= zeroPx)
          {
               g.setBrush(ChartUtil.makeGradient(s.getBrush()));
               g.fillRect(start, yPx, barWidth, zeroPx-yPx);
               // The outline is drawn after the fill so it stays visible over the gradient.
               g.setBrush(getStroke());
               g.strokeRect(start, yPx, barWidth, zeroPx-yPx);
          }
          else
          {
               g.setBrush(ChartUtil.makeGradient(s.getBrush()));
               g.fillRect(start, zeroPx, barWidth, yPx-zeroPx);
               g.setBrush(getStroke());
               g.strokeRect(start, zeroPx, barWidth, yPx-zeroPx);
          }
        }

        // The slot advances even for null values, keeping each series at the same offset in every
        // cluster.
        start += barWidth;
        start -= overlapWidth;
      }
    }
  }

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  private JoinTable joinTable;
  /**
   * Fraction of an even bar share by which adjacent bars overlap.
   */
  private double overlap = 0.2;
  private double clusterWidth;
  private double barWidth;
  private double overlapWidth;
}
