/*
 * BChart is the abstract base widget for charts. It owns one ChartModel, linked back to it through
 * ChartSupport, and paints through doPaint only when its parent is a BChartPane. It pushes each
 * series' facets and min/max into the spec axes, and defers binding resyncs to later animate
 * calls. A model change either refreshes or rebuilds the pane, and setModel always links the model
 * before rebuilding and relaying out.
 */
package javax.baja.chart;

import javax.baja.agent.AgentList;
import javax.baja.chart.binding.BoundChartModel;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * BChart models a graphical representation of data.
 *
 */
public abstract class BChart
    extends BWidget
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //region Type

  /**
   * Type for BChart.
   */
  public static final Type TYPE;

  /**
   * @see javax.baja.sys.Type
   */
  public Type getType() { return TYPE; }

  static { TYPE = Sys.loadType(BChart.class); }
  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  public BChartPane getPane()
  {
    // A parent that is not a BChartPane fails the cast and is reported as IllegalStateException; a
    // null parent casts fine and returns null, which callers check.
    try
    {
      return (BChartPane)getParent();
    }
    catch(Exception e)
    {
      throw new IllegalStateException("ChartPane parent required.");
    }
  }

  /**
   * @return the current ChartModel
   * @see #setModel
   */
  public ChartModel getModel()
  {
    return model;
  }

  /**
   * Install the given model on this chart, then rebuild and relayout.
   * A model may only be installed on one chart at a time.
   */
  public void setModel(ChartModel model)
  {
    // The link must change before the field is assigned, because installSupport compares the old
    // model with the new one; if it throws, this.model keeps its previous value.
    installSupport(this.model, model);
    this.model = model;
    rebuild();
    relayout();
  }

  /**
   * The ChartModel informs the chart via this method of changes
   * to the model.
   */
  public void modelModified(ChartModelEvent e)
  {
    // Returns silently while detached; a parent that is not a pane throws from getPane instead.
    BChartPane p = getPane();
    if (p == null) return;
    // event id 3 only needs a refresh of the pane, anything else a rebuild
    if (e.getId() == 3)
    {
      if (p != null)
        p.refresh();
    }
    else
    {
      rebuild();
    }
  }

  /**
   * Does this chart use the x-axis?  (default=true)
   */
  public boolean usesXAxis()
  {
    return true;
  }

  /**
   * Does this chart use the y-axis?  (default=true)
   */
  public boolean usesYAxis()
  {
    return true;
  }

  public void bindingsChanged() {}

////////////////////////////////////////////////////////////////
// Live updates
////////////////////////////////////////////////////////////////

  public void added(Property property, Context context)
  {
    // Binding additions are ignored while the chart is not running, and only a BoundChartModel is
    // asked to resync.
    if (!isRunning()) return;
    if (property.getType().is(BBinding.TYPE) && model instanceof BoundChartModel)
    {
      BoundChartModel bmodel = (BoundChartModel)model;
      bmodel.syncBindings();
    }
  }

  public void removed(Property property, BValue oldValue, Context context)
  {
    if (!isRunning()) return;
    // The property is already gone, so the removed value's class decides whether it was a binding.
    if (oldValue instanceof BBinding && model instanceof BoundChartModel)
    {
      BoundChartModel bmodel = (BoundChartModel)model;
      bmodel.syncBindings();
    }

  }

  public void syncBindings()
  {
    // Defers the real sync: after this call the first animate drops the countdown to 0 and the
    // second runs doSyncBindings, so repeated calls in between collapse into one sync.
    syncRequired = true;
    syncCountDown = 1;
  }

  public void animate()
  {
    if (syncRequired)
    {
      if (syncCountDown == 0)
      {
        syncRequired = false;
        // The pending flag is cleared even when the model is not a BoundChartModel, so such a
        // model is never synced here.
        if (model instanceof BoundChartModel)
        {
          BoundChartModel bmodel = (BoundChartModel)model;
          bmodel.doSyncBindings();
          relayout();
        }
      }
      else
      {
        syncCountDown--;
      }
    }
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /**
   * Base for objects that belong to a single chart, such as the
   * chart model.  A support may only be installed on one chart
   * at a time.
   */
  public abstract static class ChartSupport
  {
    public final BChart getChart() { return chart; }
    public final void setChart(BChart chart) { this.chart = chart; }
    /**
     * Reads the owning chart's field, so it needs the support to be installed first; with no chart
     * it throws NullPointerException.
     */
    public ChartModel getModel() { return chart.model; }

    /**
     * installSupport reads this field to detect a support already owned by another chart.
     */
    public BChart chart;
  }

////////////////////////////////////////////////////////////////
// javax.baja.ui
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    double w = 300;
    double h = 300;
    setPreferredSize(w, h);
  }

  public void rebuild()
  {
    BChartPane p = getPane();
    if (p != null)
    {
      p.rebuild();
    }
  }

  public final void paint(Graphics g)
  {
    BWidget p = (BWidget)getParent();

    // Without a pane parent, draws an error naming the concrete class at the font's height instead
    // of calling doPaint.
    if (p == null || !(p instanceof BChartPane))
    {
      g.setFont(errFont);
      g.setBrush(BColor.black.toBrush());
      g.drawString(getClass().getName() + ": ChartPane required.", 5, errFont.getHeight());
    }
    else
    {
      doPaint(g);
    }
  }

  public void doPaint(Graphics g)
  {

  }

  public void updateAxes()
  {
    // For each spec, the x axis takes column 0 and the y axis column 1 of its series; auto bounds
    // move only when the series reports a non-null min or max, and a spec is skipped when the
    // chart uses neither axis.
    int count = model.getSpecCount();
    for(int i=0; i<count; ++i)
    {
      ChartSpec spec = model.getSpec(i);
      Series series = spec.getSeries();

      BAxis ax = usesXAxis()?spec.getXAxis():null;
      BAxis ay = usesYAxis()?spec.getYAxis():null;
      if (ax == null && ay == null) continue;

      if (ax != null)
      {
        ax.updateFacets(series.getColumnFacets(0));
        if (ax.isMinAuto())
        {
          Object min = series.getMin(0);
          if (min != null)
            ax.updateAutoMin(min);
        }
        if (ax.isMaxAuto())
        {
          Object max = series.getMax(0);
          if (max != null)
            ax.updateAutoMax(max);
        }
      }
      if (ay != null)
      {
        // Only the y axis also receives the whole series.
        ay.updateSeries(series);
        ay.updateFacets(series.getColumnFacets(1));
        if (ay.isMinAuto())
        {
          Object min = series.getMin(1);
          if (min != null)
            ay.updateAutoMin(min);
        }
        if (ay.isMaxAuto())
        {
          Object max = series.getMax(1);
          if (max != null)
            ay.updateAutoMax(max);
        }
      }
    }
  }

  public JoinTable join(int flags)
  {
    return JoinTable.make(model.getAllSeries(), flags);
  }

  public boolean receiveInputEvents()
  {
    return false;
  }

  public AgentList getAgents(Context cx)
  {
    AgentList agents = super.getAgents(cx);
    agents.toTop("chart:ValueChartBinding");
    return agents;
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private final void installSupport(ChartSupport oldSupport, ChartSupport newSupport)
  {
    // Null is rejected before the identity check, and reinstalling the current support returns
    // early so it does not trip the ownership check.
    if (newSupport == null)
      throw new NullPointerException();

    if (oldSupport == newSupport)
      return;

    if (newSupport.chart != null)
      throw new IllegalArgumentException("Already installed on another chart.");

    // The old support is detached only after every check on the new one has passed.
    if (oldSupport != null)
      oldSupport.setChart(null);

    newSupport.setChart(this);
  }

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    // Both constructors call this before setModel so no sync is pending when the first model is
    // installed.
    syncRequired = false;
    syncCountDown = 0;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("chart");

  private static final BFont errFont = BFont.make(lex.getText("chart.err.font"));

  private boolean syncRequired;
  private int syncCountDown;

  public BChart()
  {
    initFields();
    // The no-argument constructor installs a fresh BoundChartModel, so getModel is non-null from
    // construction.
    setModel(new BoundChartModel());
  }

  public BChart(ChartModel model)
  {
    initFields();
    setModel(model);
  }

  /**
   * Assigned only by setModel, which keeps the model's chart link pointing at this chart.
   */
  private ChartModel model;
}
