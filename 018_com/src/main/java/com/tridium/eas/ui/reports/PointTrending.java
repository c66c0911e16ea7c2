/*
 * Runs the point trending report. The Config panel gathers the period, baseline, rollup interval,
 * normalization and an optional x/y correlation pair, and getReportParameters packs them into
 * PointTrendingParameters. runReport turns those parameters into a new time-series ChartModel and
 * a filled detail table, plus a scatter chart with its correlation coefficient when both
 * correlation inputs are chosen. Input list events reach refreshInputListEnabledStates, which
 * disables inputs that lack the data the chosen normalization needs and keeps the Config combo
 * boxes in step with the list. The chart, the detail split pane and the Config panel are each
 * built lazily on first request, and initReport and runReport dereference them, so those getters
 * must run first.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.BEasService;
import com.tridium.eas.api.BaselineReportPeriod;
import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.function.Population;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.chart.AxisInfo;
import com.tridium.eas.ui.chart.Chart;
import com.tridium.eas.ui.chart.ChartColorCellRenderer;
import com.tridium.eas.ui.chart.ChartColors;
import com.tridium.eas.ui.chart.ChartModel;
import com.tridium.eas.ui.chart.DefaultLineConfig;
import com.tridium.eas.ui.chart.DefaultScatterConfig;
import com.tridium.eas.ui.chart.Id;
import com.tridium.eas.ui.chart.RangeOverlay;
import com.tridium.eas.ui.chart.Series;
import com.tridium.eas.ui.chart.TimeSeries;
import com.tridium.eas.ui.widgets.BaselineReportPeriodEditor;
import com.tridium.eas.ui.widgets.DataEditedEvent;
import com.tridium.eas.ui.widgets.EasDataListener;
import com.tridium.eas.ui.widgets.FixedSizePanel;
import com.tridium.eas.ui.widgets.IntervalEditor;
import com.tridium.eas.ui.widgets.MaxSizePanel;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.ui.widgets.ReportPeriodEditor;
import com.tridium.eas.ui.widgets.UnitComboBox;
import com.tridium.eas.ui.widgets.XpComboBox;
import com.tridium.eas.util.CompoundUnitUtil;
import com.tridium.ui.theme.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * Provides the UI to run a point trending report.
 */
public class PointTrending extends EasReport implements EasDataListener
{
  /**
   * Returned by getId, and also used as the lexicon key for the chart title and the detail table
   * title.
   */
  public static final String TEMPLATE_ID = "pointTrending";

  private JPanel main;
  private Chart chart;
  private Chart scatterChart;
  private Config config;
  /**
   * Maps a unit, or a compound of unit and normalizing-point unit, to the one
   * InterpolatedTimeSeries that holds every input of that kind. runReport replaces it at the start
   * of each run and getTimeSeries fills it, so two inputs with the same unit become two lines of
   * one series.
   */
  private HashMap timeSeriesByUnit = null;
  private JSplitPane scatterSplitPane;
  private PointTrendingTable detailTable;
  /**
   * Last pixel position of the scatter split divider. It is -1 until the scatter side has been
   * shown once, which tells setScatterVisible to apply the initial proportional split instead of a
   * saved one.
   */
  private int scatterSplitLoc = -1;
  /**
   * True only while refreshInputListEnabledStates runs. dataChanged and the Config radio button
   * handlers skip their refresh while it is set, so the enable and disable calls made during a
   * refresh cannot start a nested refresh.
   */
  private boolean refreshingInputListDisabled = false;
  
  /**
   * Lexicon key for the correlation coefficient symbol, used in the scatter chart subtitle and in
   * the regression checkbox label.
   */
  private static final String RHO = "r";

  public String getName()
  {
    return BEasApplet.lex.getText("pointTrendAnalysis");
  }

  public String getId()
  {
    return TEMPLATE_ID;
  }

  /**
   * Creates the main panel and its time-series chart on the first call and returns the same panel
   * on every later call. The chart reports its status through this report. initReport and
   * runReport need this chart to exist.
   */
  protected JComponent getReportContent()
  {
    Lexicon lex = BEasApplet.lex;

    if (main == null)
    {
      main = new JPanel(false);
      main.setLayout(new BorderLayout());
      chart = new Chart(lex);
      chart.setTitle(lex.getText(TEMPLATE_ID));
      chart.setChartStatus(this);
      main.add(chart, BorderLayout.CENTER);
    }

    return main;
  }

  /**
   * Lazily builds the detail table and the scatter chart and puts them side by side in a
   * horizontal split pane, scatter chart on the left and table on the right. setScatterVisible
   * later collapses or restores the left side.
   */
  protected JComponent getReportDetails()
  {
    Lexicon lex = BEasApplet.lex;
    
    if (scatterSplitPane == null)
    {
      detailTable = new PointTrendingTable(lex);

      scatterChart = new Chart(lex);
      scatterChart.setChartStatus(this);
      scatterSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(scatterChart),
          detailTable.getScrollPane());
    }

    return scatterSplitPane;
  }

  /**
   * Builds the Config panel once. getReportParameters, the data listeners and runReport all
   * dereference config, so this must run before any of them.
   */
  protected JComponent getReportConfig()
  {
    if (config == null)
      config = new Config(this);

    return config;
  }

  /**
   * Installs an empty model on the chart, so the chart must already exist from getReportContent.
   * It then subscribes to input list edits and keeps running disabled until an insertion brings an
   * input in.
   */
  protected void initReport()
  {
    // start with empty model
    ChartModel model = new ChartModel();
    chart.setModel(model);
    model.setTitle(getName());
    getInputList().getModel().addEasDataListener(this);

    // disable the create report button until an input is added
    setRunReportEnabled(false);

    lex = BEasApplet.lex;
  }

  /**
   * Shows the scatter side when a run starts. runReport hides it again when no correlation pair is
   * selected.
   */
  protected void startReport()
  {
    setScatterVisible(true);
  }

  protected ReportParameters createEmptyParameters()
  {
    return new PointTrendingParameters(lex);
  }

  /**
   * Takes a snapshot of the current widgets. readOnly is passed inverted as the collapse flag of
   * both period editors. The baseline entry comes from getBaselineSeries, a renamed and recoloured
   * copy of the source. The source itself is passed separately.
   */
  protected ReportParameters getReportParameters(boolean readOnly)
  {
    // Expected...
    // input
    // time period
    // interval
    // normalization
    // correlation
    return new PointTrendingParameters(getInputList().getModel().getInputs(), config.getPeriod(!readOnly),
                                       config.getInterval(), config.getNormalization(),
                                       config.getNormalTemperature(), config.getNormalTemperatureUnit(),
                                       config.getCorrelationInput1(), config.getCorrelationInput2(),
                                       config.getCorrelation2Lag(), config.showRegressionLine(),
                                       config.getBaselinePeriod(!readOnly), config.getBaselineSourceSeries(),
                                       config.getBaselineSeries(), config.getApplyBaseline(), config.getBaselineColor(),
                                       lex, getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage());
  }

  /**
   * Pushes a saved parameter set back into the widgets. Inputs are restored first, because the
   * correlation and baseline combos can only select inputs they already contain. A null saved
   * correlation or baseline input selects the "no correlation" or "no baseline" entry.
   */
  protected void setReportParameters(ReportParameters parameters)
  {
    PointTrendingParameters p = (PointTrendingParameters) parameters;

    getInputList().getModel().setInputs(p.getInputs());
    config.setPeriod(p.getPeriod());
    config.setInterval(p.getInterval());
    config.setNormalization(p.getNormalization());
    config.setNormalTemperature(p.getNormalTemperature());
    config.setNormalTemperatureUnit(p.getNormalTemperatureUnit());
    config.setCorrelationInput1(p.getCorrelationInput1());
    config.setCorrelationInput2(p.getCorrelationInput2());
    config.setCorrelation2Lag(p.getCorrelation2Lag());
    config.setShowRegressionLine(p.showRegressionLine());
    config.setBaselinePeriod(p.getBaselinePeriod());
    config.setBaselineSeries(p.getBaselineSource());
    config.setBaselineColor(p.getBaselineColor());
    config.setApplyBaseline(p.getApplyBaseline());
    setDataCleanse(p.getDataCleanse());
    setDataCleanseWindow(p.getDataCleanseWindow());
    setDataCleansePercentage(p.getDataCleansePercentage());

  }

  /**
   * Accepts every data point. This listener does no filtering.
   */
  public boolean allowDataPoint(DataPoint dp)
  {
    return true;
  }

  public void dataToBeRemoved(DataEditedEvent event)
  {
  }

  /**
   * Each removed input leaves all three Config combos. Running stays enabled only while the rollup
   * interval is above zero and at least one input remains, so removing the last input disables it.
   */
  public void dataRemoved(DataEditedEvent event)
  {
    for (int i = 0; i < event.getEditedData().length; ++i)
    {
      config.removeInput((ReportInput) event.getEditedData()[i]);
    }

    setRunReportEnabled(config.getInterval() > 0 && getInputList().getModel().getInputCount() > 0);
  }

  /**
   * Insertion goes through dataChanged, which refreshes the enabled states and so adds the new
   * inputs to the combos. Running is then re-evaluated by the same interval-and-count rule as
   * removal.
   */
  public void dataInserted(DataEditedEvent event)
  {
    dataChanged(event);

    setRunReportEnabled(config.getInterval() > 0 && getInputList().getModel().getInputCount() > 0);
  }

  public void dataChanged(DataEditedEvent event)
  {
    // Reacts only to events from this report's own input list model that carry at least one edited
    // item, and never while a refresh is already running.
    if (event.getSource() == getInputList().getModel() && !refreshingInputListDisabled)
    {
      if (event.getEditedData().length > 0)
        refreshInputListEnabledStates();
    }
  }

  /**
   * Enable/Disable the inputs from the data plan table based upon whether they have the correct values for floor area or
   * outside air temperature. This function also manages these tables.
   */
  protected void refreshInputListEnabledStates()
  {
    // Raised before any list changes, so events the enable and disable calls may raise are ignored
    // by dataChanged instead of recursing into this method.
    refreshingInputListDisabled = true;
    // start with the declaration that everyone is enabled
    getInputList().getModel().enableAllInputs();

    // Each pass offers every input to the Config combos (addInput ignores duplicates) and then
    // takes it back out if a normalization check below disables it. The combos therefore end up
    // listing only enabled inputs. With both checks failing, an input is disabled and removed
    // twice, which has no further effect.
    ReportInput inputs[] = getInputList().getModel().getInputs();
    int length = inputs == null ? 0 : inputs.length;
    for (int i = 0; i < length; ++i)
    {
      config.addInput(inputs[i]);
      // 4 = degree day normalization
      if ((config.getNormalization() & 4) > 0)
      {
        // Degree-day normalization needs an outdoor air temperature point. One item without one is
        // enough to disable the whole input. Each item is cast to SiteDataPoint.
        ReportInputItem items[] = inputs[i].getInputItems();
        for (int j = 0; j < items.length; ++j)
        {
          if (((SiteDataPoint) items[j]).getOutdoorAirTempDataPoint() == null)
          {
            getInputList().getModel().disableInput(i);
            config.removeInput(inputs[i]);
          }
        }
      }
      // 2 = floor area normalization
      if ((config.getNormalization() & 2) > 0)
      {
        // Floor-area normalization disables the input when any item's floor area is exactly 0.0,
        // or when reading the area throws EasException.
        ReportInputItem items[] = inputs[i].getInputItems();
        for (int j = 0; j < items.length; ++j)
        {
          try
          {
            if (((SiteDataPoint) items[j]).getDataPoint().getFloorAreaValue() == 0.0)
            {
              getInputList().getModel().disableInput(i);
              config.removeInput(inputs[i]);
            }
          }
          catch (EasException e)
          {
            // A failed floor area read is handled exactly like a zero area: the trace is printed
            // and the input is disabled.
            e.printStackTrace();
            getInputList().getModel().disableInput(i);
            config.removeInput(inputs[i]);
          }
        }
      }
    }
    // Cleared only after every input has been handled, so dataChanged ignores the whole batch of
    // list changes made above.
    refreshingInputListDisabled = false;
  }

  /**
   * Builds a new ChartModel from the parameters. Inputs are grouped into series by unit,
   * invalid-data ranges of the first series are shaded, the baseline is added on its own axis, and
   * the scatter chart is built if correlating. Only then is the new model installed. The
   * correlation choice and the regression checkbox are read from the live Config rather than from
   * the parameters.
   */
  public void runReport(ReportParameters parameters)
  {
    try
    {
      // generate chart and table model from the parameters
      Lexicon lex = BEasApplet.lex;
      PointTrendingParameters p = (PointTrendingParameters) parameters;
      RangeBounds rb;
      // A zero interval returns before anything changes, leaving the previous chart and table in
      // place.
      if (p.getInterval() == 0)
        // there is nothing to do with an interval = 0.
        return;

      ChartModel model = new ChartModel(); // create (and then apply at the
      // end) so we don't flicker between
      // charts while the report is
      // preparing
      model.setTitle(lex.getText(TEMPLATE_ID));

      // clear the detail table
      detailTable.clear();

      // for creating series in this report, we need only one of each unit type:
      // the first time we create a time series with an input whose unit is not
      // null, add it to this map,
      // and when other series with that unit are created, add their inputs to
      // that series.
      // Multistate inputs get a series of their own.
      timeSeriesByUnit = new java.util.HashMap();

      // daysOfWeek comes from the report period and is passed unchanged to every series built
      // below, including the baseline series.
      ReportPeriod reportPeriod = p.getPeriod();
      int daysOfWeek = reportPeriod.getDaysOfWeek();

      ReportInput[] inputs = p.getInputs();
      // A null input array returns after the detail table has already been cleared, so the table
      // is empty while the chart keeps its previous model.
      if (inputs == null)
        return;

      // declare variables to hold the series and input to use for correlation
      TimeSeries correlation1Series = null;
      // A correlation target is a series plus the position of the input inside it. Stand-alone
      // series use index 0, and shared unit series use the index that addInput returned. If the
      // chosen input is skipped or disabled, these stay null and -1.
      int correlation1InputIndex = -1;
      TimeSeries correlation2Series = null;
      int correlation2InputIndex = -1;

      // create input series for each non-null unit we encounter
      for (int i = 0; i < inputs.length; ++i)
      {
        // check if input is enabled
        if (!inputs[i].isEnabled())

          continue;

        // skip the input if it is the baseline source and the user does not
        // want to display both
        if (p.getBaselineSource() != null && inputs[i].equals(p.getBaselineSource()) && !p.getApplyBaseline())

          continue;

        // Three cases follow. A multistate unit gets its own series. Any other non-null unit
        // shares a series keyed by unit. A null or null-valued unit gets its own interpolated
        // scalar series.
        if (inputs[i].getUnit() != null && !(inputs[i].getUnit().isNull()))
        {
          if (inputs[i].getUnit().equals(BEasService.MULTISTATE))
          {
            // event counter and multistate points
            MultistateTimeSeries series = new MultistateTimeSeries(p.getPeriod().getStartTime(), p.getPeriod()
                .getEndTime(), inputs[i], daysOfWeek, lex);
            InputValueColors ivc = new InputValueColors(inputs[i]);
            model.addSeries(series, new DefaultLineConfig(true, ivc), null, null);
            this.detailTable.addSeries(series, ivc);
            // The input is matched by reference to the Config selection. When the selection is
            // "use baseline", getCorrelationInput returns a fresh copy that matches no input here,
            // and the baseline block further down sets the correlation target instead.
            if (config.isCorrelating() && config.getCorrelationInput1() == inputs[i])
            {
              correlation1Series = series;
              correlation1InputIndex = 0;
            }
            if (config.isCorrelating() && config.getCorrelationInput2() == inputs[i])
            {
              correlation2Series = series;
              correlation2InputIndex = 0;
            }
          }
          else
          {
            // getTimeSeries finds or creates the shared series for this unit and normalizing
            // point. addInput returns the input's position in that series. The repeated
            // getTimeSeries calls below hit the same map entry and return the same series object.
            int index = getTimeSeries(inputs[i].getUnit(), p, inputs[i].hasNormalizingPoint(),
                inputs[i].getNormalizingPoint()).addInput(inputs[i], false, 0);
            if (config.isCorrelating() && config.getCorrelationInput1() == inputs[i])
            {
              correlation1Series = getTimeSeries(inputs[i].getUnit(), p, inputs[i].hasNormalizingPoint(),
                  inputs[i].getNormalizingPoint());
              correlation1InputIndex = index;
            }
            if (config.isCorrelating() && config.getCorrelationInput2() == inputs[i])
            {
              correlation2Series = getTimeSeries(inputs[i].getUnit(), p, inputs[i].hasNormalizingPoint(),
                  inputs[i].getNormalizingPoint());
              correlation2InputIndex = index;
            }
          }
        }
        else
        {
          // scalar point
          InterpolatedScalarTimeSeries series = new InterpolatedScalarTimeSeries(p.getTimeParameters(), inputs[i],
              p.isNormalizedByFloorArea(), p.isNormalizedByTemperature(), p.getNormalTemperature(), p
                  .getNormalTemperatureUnit(), daysOfWeek, lex, p.getDataCleanse(), p.getDataCleanseWindow(), p
                  .getDataCleansePercentage(), inputs[i].hasNormalizingPoint(), inputs[i].getNormalizingPoint());
          // Each null-unit input gets its own scalar series carrying the cleanse and normalization
          // options. Like multistate inputs, it is added to the chart and table immediately,
          // before the shared unit series.
          InputValueColors ivc = new InputValueColors(inputs[i]);
          model.addSeries(series, new DefaultLineConfig(ivc), null, null);
          detailTable.addSeries(series, ivc);
          if (config.isCorrelating() && config.getCorrelationInput1() == inputs[i])
          {
            correlation1Series = series;
            correlation1InputIndex = 0;
          }
          if (config.isCorrelating() && config.getCorrelationInput2() == inputs[i])
          {
            correlation2Series = series;
            correlation2InputIndex = 0;
          }
        }
      }

      // add the TimeSeries related to this report to the model
      Iterator ts = timeSeriesByUnit.values().iterator();
      // Shared unit series are added only after every input has been grouped, and only if they
      // produced values. HashMap iteration means their order in the model does not follow input
      // order.
      while (ts.hasNext())
      {
        InterpolatedTimeSeries series = (InterpolatedTimeSeries) ts.next();
        List l = series.getInputList();
        ReportInput[] libInputs = (ReportInput[]) l.toArray(new ReportInput[l.size()]);
        if (series.getValueCount() > 0)
        {
          InputValueColors ivc = new InputValueColors(libInputs);
          model.addSeries(series, new DefaultLineConfig(2, false, ivc), null, null);
          detailTable.addSeries(series, ivc);
        }
      }

      // put the invalid ranges from other intervals into the ChartModel
      Population valuePopulation = null;
      Population timestampPopulation = null;
      Id firstSeriesId = null;
      // Only the first series id from the model supplies the timestamps and the first value
      // population used to find invalid ranges, so overlays mark gaps in that series alone. With
      // an empty model both populations stay null and no range is drawn.
      Iterator ii = model.getSeriesIds();
      if (ii.hasNext())
      {
        firstSeriesId = (Id) ii.next();

        Series firstSeries = model.getSeries(firstSeriesId);
        if (firstSeries != null)
        {
          timestampPopulation = ((TimeSeries) firstSeries).getTimestampPopulation();
          Population[] valuePopulations = firstSeries.getValuePopulations();
          if (valuePopulations != null && valuePopulations.length > 0)
            valuePopulation = valuePopulations[0];
        }
      }
      
      // Each invalid run [x1, x2] is widened by one rollup interval but capped at the last
      // timestamp. With 15-minute rollups and data ending at 12:00, a run from 10:00 to 10:30
      // shades 10:00 to 10:45, while a run ending at 12:00 stays at 12:00. Ranges are non-empty
      // only when both populations exist, so timestampPopulation is non-null inside this loop.
      Collection ranges = getInvalidRanges(valuePopulation, timestampPopulation);
      ii = ranges.iterator();
      while (ii.hasNext())
      {
        rb = ((RangeBounds) ii.next());
        // extend each range by one interval, but not past the last timestamp
        RangeOverlay overlay = new RangeOverlay(1, rb.getX1(), 
                                                Math.min((long) timestampPopulation.getSample(timestampPopulation.getSize() - 1), 
                                                         rb.getX2() + p.getIntervalMillis()));
        // Main-series gaps use a darker grey than the baseline gaps further down.
        overlay.setXORColor(new Color(0xCC, 0xCC, 0xCC));
        model.addOverlay(overlay, firstSeriesId);
      }

      // add the baseline series to the chart and finish the baseline report
      // period
      ReportInput baseline = p.getBaseline();
      // The baseline is drawn only when it is set and enabled. Every baseline series reads data
      // over the baseline period but is re-timed onto the report period, so both share one time
      // axis on the chart.
      if (baseline != null && baseline.isEnabled())
      {
        Series baselineSeriesForAdd = null;
        Population baselineTimestampPopulation = null;
        Population baselineValuePopulation = null;
        Id baselineId = null;
        // Both sharing checks of this axis return false, and the same instance is passed for
        // whichever baseline series is built, so the baseline is not placed on an input's axis
        // even when the units match.
        AxisInfo sharedAxis = new PointTrendingBaselineAxisInfo();
        if (baseline.getUnit() != null && !(baseline.getUnit().isNull()))
        {
          // The multistate baseline is sized by a throwaway series over the report period. Its row
          // count is then passed to the series read over the baseline period, together with the
          // report time parameters, so both line up row for row.
          if (baseline.getUnit().equals(BEasService.MULTISTATE))
          {
            // event counter and multistate points
            int rowCount = new MultistateTimeSeries(p.getPeriod().getStartTime(), p.getPeriod().getEndTime(), baseline,
                daysOfWeek, lex).getRowCount();

            Series tempSeries = new MultistateTimeSeries(p.getBaselinePeriod().getStartTime(), p
                .getBaselinePeriod().getEndTime(), baseline, lex, true, rowCount, p.getTimeParameters(), daysOfWeek,
                true);

            // adjust the chart and table time period to match the reload
            ((MultistateTimeSeries) tempSeries).setStartTime(p.getPeriod().getStartTime());
            ((MultistateTimeSeries) tempSeries).setEndTime(p.getPeriod().getEndTime());
            InputValueColors ivc = new InputValueColors(baseline);
            baselineId = model.addSeries(tempSeries, new DefaultLineConfig(true, ivc), sharedAxis, null);
            detailTable.addSeries(tempSeries, ivc);
            baselineSeriesForAdd = tempSeries;
            if (config.isCorrelating() && config.isCorrelationInput1Baseline())
            {
              correlation1Series = (TimeSeries) baselineSeriesForAdd;
              correlation1InputIndex = 0;
            }
            if (config.isCorrelating() && config.isCorrelationInput2Baseline())
            {
              correlation2Series = (TimeSeries) baselineSeriesForAdd;
              correlation2InputIndex = 0;
            }
          }
          else
          {
            // The interpolated baseline is built with the baseline time parameters, and the input
            // is added with the sample count of the report period's local time population. It then
            // switches to the report time parameters so its points plot against report timestamps.
            InterpolatedTimeSeries tempSeries = new InterpolatedTimeSeries(p.getBaselineTimeParameters(), baseline
                .getUnit(), p.isNormalizedByFloorArea(), p.isNormalizedByTemperature(), p.getNormalTemperature(), p
                .getNormalTemperatureUnit(), daysOfWeek, p.getBaselineTimeParameters(), lex, p.getDataCleanse(), p
                .getDataCleanseWindow(), p.getDataCleansePercentage(), baseline.hasNormalizingPoint(), baseline
                .getNormalizingPoint());
            int index = tempSeries.addInput(baseline, true, p.getTimeParameters().getLocalTimePopulation().getSize());
            tempSeries.setTimeParameters(p.getTimeParameters());
            // The correlation target is set even when the series produced no values and is
            // therefore not added to the chart below.
            if (config.isCorrelating() && config.isCorrelationInput1Baseline())
            {
              correlation1Series = tempSeries;
              correlation1InputIndex = index;
            }
            if (config.isCorrelating() && config.isCorrelationInput2Baseline())
            {
              correlation2Series = tempSeries;
              correlation2InputIndex = index;
            }

            List l = tempSeries.getInputList();
            ReportInput[] libInputs = (ReportInput[]) l.toArray(new ReportInput[l.size()]);
            // An empty baseline series is not added, which leaves baselineSeriesForAdd and
            // baselineId null.
            if (tempSeries.getValueCount() > 0)
            {
              baselineSeriesForAdd = tempSeries;
              InputValueColors ivc = new InputValueColors(libInputs);
              baselineId = model.addSeries(baselineSeriesForAdd, new DefaultLineConfig(2, false,
                  ivc), sharedAxis, null);
              detailTable.addSeries(baselineSeriesForAdd, ivc);
            }
          }
        }
        else
        {
          // The scalar baseline uses the same row-count approach as the multistate one: a
          // report-period series is built only to obtain getRowCount for the baseline-period
          // series.
          int rowCount = new InterpolatedScalarTimeSeries(p.getTimeParameters(), baseline, p
              .isNormalizedByFloorArea(), p.isNormalizedByTemperature(), p.getNormalTemperature(), p
              .getNormalTemperatureUnit(), daysOfWeek, lex, p.getDataCleanse(), p.getDataCleanseWindow(), p
              .getDataCleansePercentage(), baseline.hasNormalizingPoint(), baseline.getNormalizingPoint()).getRowCount();
          TimeSeries tempSeries = new InterpolatedScalarTimeSeries(p.getBaselineTimeParameters(), baseline, p
              .isNormalizedByFloorArea(), p.isNormalizedByTemperature(), p.getNormalTemperature(), p
              .getNormalTemperatureUnit(), lex, true, rowCount, p.getTimeParameters(), daysOfWeek, p
              .getBaselineTimeParameters(), p.getDataCleanse(), p.getDataCleanseWindow(), p
              .getDataCleansePercentage(), baseline.hasNormalizingPoint(), baseline.getNormalizingPoint());
          ((InterpolatedScalarTimeSeries) tempSeries).setTimeParameters(p.getTimeParameters());
          InputValueColors ivc = new InputValueColors(baseline);
          baselineId = model.addSeries(tempSeries, new DefaultLineConfig(ivc), sharedAxis, null);
          detailTable.addSeries(tempSeries, ivc);
          baselineSeriesForAdd = tempSeries;
          if (config.isCorrelating() && config.isCorrelationInput1Baseline())
          {
            correlation1Series = (TimeSeries) baselineSeriesForAdd;
            correlation1InputIndex = 0;
          }
          if (config.isCorrelating() && config.isCorrelationInput2Baseline())
          {
            correlation2Series = (TimeSeries) baselineSeriesForAdd;
            correlation2InputIndex = 0;
          }
        }
        
        // Draw invalid ranges for the baseline series ********************************************************
        // get the data points required to iterate over the invalid ranges
        if (baselineSeriesForAdd != null)
        {
          // The populations come from the baseline series that was actually added. When none was
          // added, both stay null, getInvalidRanges returns an empty list, and no overlay needs
          // baselineId.
          baselineTimestampPopulation = ((TimeSeries) baselineSeriesForAdd).getTimestampPopulation();
          Population[] valuePopulations = baselineSeriesForAdd.getValuePopulations();
          if (valuePopulations != null && valuePopulations.length > 0)
            baselineValuePopulation = valuePopulations[0];
        }
        ranges = getInvalidRanges(baselineValuePopulation, baselineTimestampPopulation);
        ii = ranges.iterator();
        while (ii.hasNext())
        {
          rb = ((RangeBounds) ii.next());
          // extend each range by one interval, but not past the last timestamp
          RangeOverlay overlay = new RangeOverlay(1, rb.getX1(), 
                                                  Math.min((long) baselineTimestampPopulation.getSample(baselineTimestampPopulation.getSize() - 1), 
                                                          rb.getX2() + p.getIntervalMillis()));
          // Baseline gaps use a lighter grey so they can be told apart from the main series gaps.
          overlay.setXORColor(new Color(0xE6, 0xE6, 0xE6));
          model.addOverlay(overlay, baselineId  );
        }
      }

      // insert the Scatter chart if (inputs have been selected)
      if (config.isCorrelating())
      {
        // create a bivariate series to hold the data for the calculations
        BivariateSeries bv = new BivariateSeries(correlation1Series, correlation1InputIndex, correlation2Series,
            correlation2InputIndex, config.getCorrelation2LagRollups(), Color.BLACK, lex);

        // update the chartmodel in the scatter chart
        ChartModel scatterModel = new ChartModel();

        // create the axes
        AxisInfo input1axis = new AxisInfo();
        // Axis titles come from the current Config selections. A baseline correlation shows the
        // copy's name, which carries the baseline prefix.
        input1axis.setTitle(config.getCorrelationInput1().getName());
        AxisInfo input2axis = new AxisInfo();
        input2axis.setTitle(config.getCorrelationInput2().getName());

        scatterModel.setSeries(bv, new DefaultScatterConfig(Color.BLACK), input1axis, input2axis);

        // r is taken for the first pair of the bivariate series. The regression line is added only
        // when the checkbox is set and |r| exceeds 0.5: r = -0.62 draws it, r = 0.48 does not.
        double rValue = bv.getCorrelation(0);
        DecimalFormat format = new DecimalFormat("#.0000");

        if (config.showRegressionLine() && Math.abs(rValue) > .5)
        {
          LinearRegressionSeries regressionSeries = bv.getLinearRegressionSeries(0,
              Color.DARK_GRAY);
          scatterModel.addSeries(regressionSeries, new DefaultLineConfig(1, false, Color.DARK_GRAY),
              null, null);

          // With r = 0.8234, slope 1.5 and offset 4, the subtitle reads "r = .8234", then a new
          // line with "y = 1.500x + 4" (r, y and x come from the lexicon). A negative offset such
          // as -2.3 drops the "+ " and prints "-2.3".
          scatterModel.setSubtitle(new StringBuffer().append(lex.getText(RHO)).append(" = ").append(
              format.format(rValue)).append("\n").append(lex.getText("y")).append(" = ").append(
              new DecimalFormat("#.000").format(regressionSeries.getRegressionFunction().getSlope())).append(
              lex.getText("x")).append(" ").append(regressionSeries.getRegressionFunction().getOffset() < 0 ? "" : "+ ")
              .append(new DecimalFormat("0.##").format(regressionSeries.getRegressionFunction().getOffset())).toString());
        }
        else
        {
          // Without a regression line, the subtitle shows only the formatted r value.
          scatterModel.setSubtitle(new StringBuffer().append(lex.getText(RHO)).append(" = ").append(
              format.format(rValue)).toString());
        }
        scatterChart.setModel(scatterModel);
        setScatterVisible(true);
      }
      else
      {
        // Collapses the scatter side when no complete correlation pair is chosen.
        setScatterVisible(false);
      }

      // insert the chart
      StringBuffer subtitle = new StringBuffer();
      // One subtitle serves both the chart and the detail table: the report date range, plus a
      // second line naming the baseline date range when a baseline is enabled.
      subtitle.append(reportPeriod.getDateRangeString());

      if (p.getBaseline() != null && p.getBaseline().isEnabled())
        subtitle.append(new StringBuffer().append("\n(").append(lex.getText("baseline")).append(" ").toString()).append(
            p.getBaselinePeriod().getDateRangeString()).append(")");

      // The finished model replaces the old one in a single call, so the chart switches charts
      // only once.
      chart.setModel(model);
      chart.setSubtitle(subtitle.toString());

      detailTable.setTitle(lex.getText(TEMPLATE_ID));
      detailTable.setSubtitle(subtitle.toString());
    }
    catch (EasException e)
    {
      // An EasException at any step aborts the run with only a printed trace. The chart then keeps
      // its old model while the table may be partly filled.
      e.printStackTrace();
    }
  }

  /**
   * Get the interpolated time series that handle this unit, and create a new one if a compatible one does not exist.
   * 
   * @param unit
   *          the unit to get a time series for.
   * @param p
   *          the parameters for this request (period/interval...)
   * @param normalize
   *          true if the point should be normalized...
   * @param normPoint
   *          a possible normalization point.
   * @return a TimeSeries that should add data for this unit.
   */
  private InterpolatedTimeSeries getTimeSeries(BUnit unit, PointTrendingParameters p, boolean normalize,
      DataPoint normPoint)
  {
    // Called for each inserted input, and again to find the correlation series. Inputs with equal
    // keys all land in one series.
    Lexicon lex = BEasApplet.lex;
    InterpolatedTimeSeries series;

    // A null unit is keyed and built as BUnit.NULL.
    if (unit == null)
      unit = BUnit.NULL;

    // An input normalized by a point is keyed by the compound of its own unit and that point's
    // unit. It therefore gets a separate line from un-normalized inputs with the same unit. If
    // building the compound fails, the plain unit is used as the key.
    BUnit key = unit;
    // if we are normalizing, we should add these inputs to
    // different line shifted from any similar with out normalization
    if (normalize && normPoint != null)
    {
      try
      {
        // compound unit key creates a key from the 2 units
        key = CompoundUnitUtil.make(key, normPoint.getUnit());
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

    if (timeSeriesByUnit.containsKey(key))
    {
      series = (InterpolatedTimeSeries) timeSeriesByUnit.get(key);
    }
    else
    {
      // A new series takes the report time parameters and the normalize flag and point of the
      // first input with this key. Later inputs that share the key are added to that same series.
      int daysOfWeek = p.getPeriod().getDaysOfWeek();
      series = new InterpolatedTimeSeries(p.getTimeParameters(), unit, p.isNormalizedByFloorArea(), p
          .isNormalizedByTemperature(), p.getNormalTemperature(), p.getNormalTemperatureUnit(), daysOfWeek, lex, p
          .getDataCleanse(), p.getDataCleanseWindow(), p.getDataCleansePercentage(), normalize, normPoint);
      if (normalize && normPoint != null)
      {
        try
        {
          // The new series is stored under the same compound key computed above. If building it
          // fails, it falls back to the plain unit, so later lookups with the same arguments find
          // it.
          timeSeriesByUnit.put(CompoundUnitUtil.make(unit, normPoint.getUnit()), series);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          timeSeriesByUnit.put(unit, series);
        }
      }
      else
      {
        timeSeriesByUnit.put(unit, series);
      }
    }
    return series;
  }

  /**
   * Zoom-out applies to the time chart and the scatter chart together. Other buttons go to
   * EasReport.
   */
  public void buttonPressed(JButton b)
  {
    if (b == zoomOutButton)
    {
      chart.zoomOut();
      scatterChart.zoomOut();
    }
    else
      super.buttonPressed(b);
  }

  /**
   * The grid toggle applies to both charts. The scatter chart is checked for null because it is
   * built lazily by getReportDetails.
   */
  public void buttonToggled(JToggleButton button, boolean selected)
  {
    if (button == toggleGrid)
    {
      chart.setShowGrid(selected);
      if (scatterChart != null)
        scatterChart.setShowGrid(selected);
    }
    else
      super.buttonToggled(button, selected);
  }

  /**
   * Shows or collapses the scatter chart, and restores or saves the divider position so the user's
   * split survives a hide and show. Before getReportDetails has run it does nothing.
   */
  public void setScatterVisible(boolean b)
  {
    if (scatterChart == null)
      return;

    // Nothing happens when the chart is already in the requested state, but only once a split
    // position has been recorded. The very first call always proceeds.
    if (b == scatterChart.isVisible() && scatterSplitLoc != -1)
      return;
    int loc = scatterSplitPane.getDividerLocation();
    if (b)
    {
      // maintain the location of the scatter chart when not visible
      if (scatterSplitLoc == -1)
      {
        // 40-60 split initially
        scatterSplitPane.setDividerLocation(0.4);
        // The first show uses a 0.4 proportional split, then reads back the resulting pixel
        // position for later restores.
        scatterSplitLoc = scatterSplitPane.getDividerLocation();
      }
      else
      {
        scatterSplitPane.setDividerLocation(scatterSplitLoc);
      }
      scatterSplitPane.setDividerSize(4);
    }
    else
    {
      // Saves the current pixel position before collapsing, so the next show returns to the same
      // split.
      if (loc != -1)
        scatterSplitLoc = scatterSplitPane.getDividerLocation();
      // A zero-sized divider at position 0 hides the left component completely.
      scatterSplitPane.setDividerSize(0);
      scatterSplitPane.setDividerLocation(0);
    }
    scatterChart.setVisible(b);
    repaint();
  }

  /**
   * Walks the value population and collects runs of consecutive invalid samples as timestamp
   * bounds. For validity [ok, bad, bad, ok, bad] at times 100 to 500, the result is [200, 300] and
   * [500, 500]. A missing population gives an empty list.
   */
  protected Collection getInvalidRanges(Population valuePopulation, Population timestampPopulation)
  {
    ArrayList rangesList;
    
    if (valuePopulation != null && timestampPopulation != null)
    {
      rangesList = new ArrayList(5);
      try
      {
        long range1 = -1;
        long range2 = -1;
        RangeBounds rb;
        
        // put the invalid ranges from other intervals into the range list
        for (int i = 0; i < valuePopulation.getSize(); ++i)
        {
          if (valuePopulation.isValid(i))
          {
            // A run counts as open only while range1 is positive. A valid sample closes the open
            // run and resets both bounds.
            if (range1 > 0)
            {
              rb = new RangeBounds(range1, range2);
              rangesList.add(rb);
            }
            range1 = -1;
            range2 = -1;
          }
          else
          {
            if (range1 < 0)
              range1 = (long) timestampPopulation.getSample(i);
            range2 = (long) timestampPopulation.getSample(i);
          }
        }
        // A run still open after the last sample reaches the end of the data and is closed here.
        if (range1 > 0)
        {
          rb = new RangeBounds(range1, range2);
          rangesList.add(rb);
        }
      }
      catch (Exception e)
      {
        // On an exception, the runs collected so far are still returned.
        e.printStackTrace();
      }
    }
    else
      rangesList = new ArrayList(0);

    return rangesList;
  }

  /**
   * Produces print pages only when the report can run. The order is the time chart, then the
   * detail table pages, then the scatter chart when a correlation pair is set.
   */
  protected Pageable getPageable(PageFormat pf)
  {
    Book book = new Book();

    if (isRunReportEnabled())
    {
      book.append(chart, pf);

      List<Printable> printers = detailTable.getPagePrinters(pf);
      for (Printable p : printers)
      {
        book.append(p, pf);
      }

      if (config.isCorrelating())
        book.append(scatterChart, pf);
    }

    return book;
  }
  
  /**
   * Utility class for holding the bounds for a range (x-axis) so we can do an x-or paint 
   * over the range using the Chart's overlay functionality.
   */
  private static class RangeBounds
  {
    /**
     * First and last invalid timestamps of a run as epoch milliseconds, both inclusive. runReport
     * widens x2 when it builds the overlay.
     */
    private long x1;
    private long x2;
    
    public RangeBounds(long x1, long x2)
    {
      this.x1 = x1;
      this.x2 = x2;
    }
    
    public long getX1()
    {
      return this.x1;
    }
    
    public long getX2()
    {
      return this.x2;
    }
  }

  /**
   * Settings panel for the report. Getters read the live widgets, and setters push saved parameter
   * values back into them. actionPerformed keeps the baseline choice, the display mode and the two
   * correlation combos consistent with one another.
   */
  static class Config extends JComponent implements ActionListener
  {
    /**
     * Lexicon key for the "do not correlate" entry in both correlation combos. While it is
     * selected, the getter returns null.
     */
    private final static String NO_CORRELATION = "doNotCorrelate";

    /**
     * Rollup interval in milliseconds. getInterval converts it to whole minutes, and the lag
     * editor's step follows it.
     */
    IntervalEditor interval;
    private ReportPeriodEditor periodEditor;
    private JCheckBox normFloorArea;
    private JCheckBox normWeather;
    private XpComboBox series1;
    private XpComboBox series2;
    /**
     * Lag applied to the y input of the correlation. getCorrelation2LagRollups expresses it as a
     * count of rollup intervals.
     */
    IntervalEditor correlation2Lag;
    private JCheckBox showRegressionLine;
    private NumberTextField normTemperatureTextBox;
    private UnitComboBox normTemperatureUnitComboBox;
    
    private JPanel baselinePanel;
    private JToggleButton showBaselineDetails;
    private JLabel baselineSummary;
    private BaselineReportPeriodEditor baselinePeriodEditor;
    private XpComboBox baselineSeries;
    private JRadioButton displayBaseline;
    private JRadioButton displayBoth;
    private XpComboBox baselineColorCombo;

    /**
     * Back reference used for the lexicon, the input list refresh, its re-entry flag and the main
     * split layout.
     */
    final PointTrending trending;

    /**
     * Lays out four rows: period, baseline, interval beside normalization, and correlation. Small
     * controls use a 10-point font built from the theme text font and the table font style.
     */
    public Config(PointTrending trending)
    {
      this.trending = trending;
      Lexicon lex = BEasApplet.lex;
      Font tFont = UIManager.getFont("Table.font");
      Font cFont = new Font(Theme.widget().getTextFont().getName(), tFont.getStyle(), 10);
      
      GridBagConstraints c = new GridBagConstraints();
      setLayout(new GridBagLayout());
      int y = 0;
      c.insets = new Insets(0, 0, 0, 0);
      c.anchor = GridBagConstraints.NORTHWEST;
      c.weighty = 1.0;
      c.gridheight = 1;

      // period (y = 0)
      c.gridy = y++;
      periodEditor = new ReportPeriodEditor(lex);
      periodEditor.setBorder(BorderFactory.createTitledBorder(lex.getText("period")));
      c.gridx = 0;
      c.weightx = 100;
      c.gridwidth = 2;
      c.fill = GridBagConstraints.HORIZONTAL;
      add(periodEditor, c);

      // Baseline (y = 1)
      c.gridy = y++;
      JPanel baseline = new JPanel(false);
      GridBagLayout bl = new GridBagLayout();
      GridBagConstraints bc = new GridBagConstraints();
      baseline.setLayout(bl);
      int by = 0;
      bc.insets = new Insets(0, 0, 0, 0);
      bc.weightx = 100;
      bc.weighty = 0;
      bc.gridwidth = 1;
      bc.gridheight = 1;
      bc.gridx = 0;
      bc.gridy = 0;
      bc.anchor = GridBagConstraints.NORTHWEST;
      bc.fill = GridBagConstraints.HORIZONTAL;

      // baseline summary
      JPanel baseTemp = new MaxSizePanel(200, 600);
      baseTemp.setLayout(new java.awt.BorderLayout());
      showBaselineDetails = new JToggleButton(lex.getText("showDetails"));
      showBaselineDetails.setFont(cFont);
      showBaselineDetails.addActionListener(this);
      baselineSummary = new JLabel("  " + lex.getText("noBaseline"));
      baselineSummary.setForeground(UIManager.getColor("Table.foreground"));
      baselineSummary.setFont(cFont);
      baseTemp.add(showBaselineDetails, BorderLayout.WEST);
      baseTemp.add(baselineSummary, BorderLayout.CENTER);

      baseline.add(baseTemp);
      bc.gridy = by++;
      bl.setConstraints(baseTemp, bc);

      baselinePanel = new JPanel(false);
      GridBagLayout bpl = new GridBagLayout();
      GridBagConstraints bpc = new GridBagConstraints();
      baselinePanel.setLayout(bpl);
      int bpy = 0;
      bpc.insets = new Insets(0, 0, 0, 0);
      bpc.weightx = 100;
      bpc.weighty = 0;
      bpc.gridwidth = 1;
      bpc.gridheight = 1;
      bpc.gridx = 0;
      bpc.gridy = 0;
      bpc.anchor = GridBagConstraints.NORTHWEST;
      bpc.fill = GridBagConstraints.HORIZONTAL;

      // baseline date range
      baselinePeriodEditor = new BaselineReportPeriodEditor(false, lex, periodEditor, true);
      // The default baseline period is tied to the current report period. getPeriod reads
      // periodEditor, so the report period editor must be built before this line.
      BaselineReportPeriod defaultRange = (BaselineReportPeriod) baselinePeriodEditor.getValue(true);
      defaultRange.setReferencePeriod(getPeriod(true));
      baselinePeriodEditor.setValue(defaultRange);
      baselinePeriodEditor.setBorder(BorderFactory.createTitledBorder(lex.getText("period")));
      baselinePanel.add(baselinePeriodEditor);
      bpc.gridy = bpy++;
      bpl.setConstraints(baselinePeriodEditor, bpc);

      // baseline source
      baselineSeries = new XpComboBox();
      // The first entry is the "no baseline" text. Because it is not a ReportInput,
      // getBaselineSourceSeries and getBaselineSeries return null while it is selected.
      baselineSeries.addItem(lex.getText("noBaseline"));
      baselineSeries.setRenderer(new ReportInputListCellRenderer(30));
      baselineSeries.addActionListener(this);

      FixedSizePanel tempFix = new FixedSizePanel(baselineSeries);
      baselinePanel.add(tempFix);
      bpc.gridy = bpy++;
      bpl.setConstraints(tempFix, bpc);

      // apply baseline field
      JPanel applyBaselinePanel = new JPanel(new GridBagLayout(), false);
      GridBagConstraints applyBaselineConstraints = new GridBagConstraints();

      applyBaselineConstraints.anchor = GridBagConstraints.WEST;
      applyBaselineConstraints.weighty = 0;
      applyBaselineConstraints.gridheight = 1;
      applyBaselineConstraints.gridy = 0;
      applyBaselineConstraints.insets = new Insets(2, 2, 0, 0);

      applyBaselineConstraints.gridx = 0;
      applyBaselineConstraints.weightx = 0;
      applyBaselineConstraints.fill = GridBagConstraints.NONE;

      // baseline color selection
      JPanel bcp = new JPanel(false);
      GridBagLayout bcl = new GridBagLayout();
      GridBagConstraints bcc = new GridBagConstraints();
      bcp.setLayout(bcl);
      int bcy = 0;
      bcc.insets = new Insets(0, 0, 0, 0);
      bcc.weightx = 100;
      bcc.weighty = 0;
      bcc.gridwidth = 1;
      bcc.gridheight = 1;
      bcc.gridx = 0;
      bcc.gridy = 0;
      bcc.anchor = GridBagConstraints.NORTHWEST;
      bcc.fill = GridBagConstraints.HORIZONTAL;

      JLabel colorLabel = new JLabel(lex.getText("baselineColor"));
      colorLabel.setForeground(UIManager.getColor("Table.foreground"));
      colorLabel.setFont(cFont);
      bcp.add(colorLabel);
      bcc.gridy = bcy++;
      bcl.setConstraints(colorLabel, bcc);
      baselineColorCombo = new XpComboBox();
      baselineColorCombo.setFont(cFont);
      ChartColorCellRenderer renderer = new ChartColorCellRenderer();
      baselineColorCombo.setRenderer(renderer);
      
      // Items are Integer indexes 0 to n-1, rendered as chart colours. The last index is selected
      // by default, so with 12 colours the baseline starts at index 11. getBaselineColor returns
      // that index and ChartColors.getColor maps it to a colour.
      int maxColor = 0;
      // associate each color with its index (an integer)
      for (int i = 0; i < ChartColors.getColorCount(); ++i)
      {
        baselineColorCombo.addItem(new Integer(i));
        maxColor = i;
      }
      baselineColorCombo.setSelectedIndex(maxColor);// inital value

      bcp.add(baselineColorCombo);
      bcc.gridy = bcy++;
      bcl.setConstraints(baselineColorCombo, bcc);

      applyBaselinePanel.add(bcp, applyBaselineConstraints);
      
      // radio buttons choosing how the baseline is displayed
      applyBaselineConstraints.gridx = 3;
      applyBaselineConstraints.weightx = 100;
      applyBaselineConstraints.fill = GridBagConstraints.HORIZONTAL;
      JPanel rg = new JPanel(false);
      GridBagLayout rgl = new GridBagLayout();
      GridBagConstraints rgc = new GridBagConstraints();
      rg.setLayout(rgl);
      int rgy = 0;
      rgc.insets = new Insets(0, 0, 0, 0);
      rgc.weightx = 100;
      rgc.weighty = 0;
      rgc.gridwidth = 1;
      rgc.gridheight = 1;
      rgc.gridx = 0;
      rgc.gridy = 0;
      rgc.anchor = GridBagConstraints.NORTHWEST;
      rgc.fill = GridBagConstraints.HORIZONTAL;
      // The two radio buttons are not grouped. actionPerformed sets each to the opposite of the
      // other to keep them exclusive, and setApplyBaseline sets both.
      displayBoth = new JRadioButton(lex.getText("displayBoth"), true);
      displayBoth.addActionListener(this);
      displayBoth.setFont(cFont);
      rg.add(displayBoth);
      rgc.gridy = rgy++;
      rgl.setConstraints(displayBoth, rgc);
      displayBaseline = new JRadioButton(lex.getText("displayBaseline"), false);
      displayBaseline.addActionListener(this);
      displayBaseline.setFont(cFont);
      rg.add(displayBaseline);
      rgc.gridy = rgy++;
      rgl.setConstraints(displayBaseline, rgc);

      rg.setBorder(BorderFactory.createEtchedBorder());
      
      applyBaselinePanel.add(rg, applyBaselineConstraints);
      
      
      baselinePanel.add(applyBaselinePanel);
      bpc.gridy = bpy++;
      bpl.setConstraints(applyBaselinePanel, bpc);

      // set the baseline to the default visible state (not visible)
      baselinePanel.setVisible(showBaselineDetails.isSelected());
      baseline.add(baselinePanel);
      bc.gridy = by++;
      bl.setConstraints(baselinePanel, bc);
      // end baseline editor

      // baseline superpanel
      baseline.setBorder(BorderFactory.createTitledBorder(lex.getText("baseline")));
      add(baseline);
      c.gridx = 0;
      c.weightx = 100;
      c.gridwidth = 2;
      c.fill = GridBagConstraints.HORIZONTAL;
      add(baseline, c);

      // interval (y = 2)
      c.gridy = y++;
      JPanel intervalPanel = new JPanel(false);
      intervalPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      interval = new IntervalEditor(lex);
      // Step of 15 minutes, or 900000 ms.
      interval.setStep(15 * 60 * 1000);
      // Interval changes go to a listener that also holds this panel and the report.
      interval.addActionListener(new PointTrendingConfigIntervalListener(this, trending));
      intervalPanel.add(interval);
      intervalPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("rollupInterval")));

      c.gridx = 0;
      c.weightx = 100;
      c.gridwidth = 1;
      c.fill = GridBagConstraints.BOTH;
      add(intervalPanel, c);

      // normalization (y = 2)
      JPanel normPanel = new JPanel(false);
      add(normPanel);
      GridBagLayout normLayout = new GridBagLayout();
      normPanel.setLayout(normLayout);
      // Both normalization checkboxes share one listener.
      ActionListener normListener = new PointTrendingConfigNormalizationListener(this, trending);

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.weighty = 0;
      int normY = 0;
      // floor area checkbox
      gbc.gridx = 0;
      gbc.gridy = normY++;
      gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0;
      normFloorArea = new JCheckBox(lex.getText("floorArea"));
      normFloorArea.setFont(cFont);
      normFloorArea.addActionListener(normListener);
      normFloorArea.setSelected(false);
      normPanel.add(normFloorArea, gbc);

      // weather normalization checkbox
      gbc.gridx = 0;
      gbc.gridy = normY++;
      gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 0;
      normWeather = new JCheckBox(lex.getText("degreeDay"));
      normWeather.setFont(cFont);
      normWeather.addActionListener(normListener);
      normWeather.setSelected(false);
      normPanel.add(normWeather, gbc);

      // normal temperature value
      gbc.gridx = 1;
      gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0;
      normTemperatureTextBox = new NumberTextField(3);
      // Degree-day normalization starts at 65 °F. The unit combo lists only units of the same
      // quantity as Fahrenheit.
      normTemperatureTextBox.setText(65);
      normPanel.add(normTemperatureTextBox, gbc);

      // normal temperature units
      gbc.gridx = 2;
      gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0;
      normTemperatureUnitComboBox = new UnitComboBox(UnitDatabase.getDefault().getQuantity(BUnit.getUnit("fahrenheit")),
          lex);
      normTemperatureUnitComboBox.setSelectedUnit(BUnit.getUnit("fahrenheit"));
      normPanel.add(normTemperatureUnitComboBox, gbc);

      // add line to fill out the "etched in" line until the end.
      gbc.gridx = 3;
      gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 100;
      normPanel.add(Box.createHorizontalGlue(), gbc);
      
      normPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("normalization")));

      c.gridx = 1;
      c.weightx = 100;
      c.gridwidth = 1;
      c.fill = GridBagConstraints.BOTH;
      add(normPanel, c);

      // correlation (y = 3)
      c.gridy = y++;

      JPanel correlation = new JPanel(new GridBagLayout(), false);
      correlation.setBorder(BorderFactory.createTitledBorder(lex.getText("correlation")));

      GridBagConstraints cgbc = new GridBagConstraints();

      cgbc.anchor = GridBagConstraints.NORTHWEST;
      cgbc.insets = new Insets(2, 2, 2, 2);

      cgbc.gridy = 0;
      cgbc.gridheight = 1;

      cgbc.gridx = 0;
      cgbc.gridwidth = 1;
      cgbc.weightx = 0;
      cgbc.fill = GridBagConstraints.NONE;
      correlation.add(new JLabel(lex.getText("x")), cgbc);

      cgbc.gridx = 1;
      cgbc.gridwidth = 1;
      cgbc.weightx = 100;
      cgbc.fill = GridBagConstraints.HORIZONTAL;
      series1 = new XpComboBox();
      // Each correlation combo starts with the "use baseline" and "do not correlate" texts, with
      // "do not correlate" selected. addInput appends the actual inputs.
      series1.addItem(lex.getText("useBaseline"));
      series1.addItem(lex.getText(NO_CORRELATION));
      series1.setSelectedItem(lex.getText(NO_CORRELATION));
      series1.setRenderer(new ReportInputListCellRenderer(30));
      series1.addActionListener(this);
      correlation.add(new FixedSizePanel(series1), cgbc);

      cgbc.gridy = 1;
      cgbc.gridheight = 1;

      cgbc.gridx = 0;
      cgbc.gridwidth = 1;
      cgbc.weightx = 0;
      cgbc.fill = GridBagConstraints.NONE;
      correlation.add(new JLabel(lex.getText("y")), cgbc);

      series2 = new XpComboBox();
      series2.addItem(lex.getText("useBaseline"));
      series2.addItem(lex.getText(NO_CORRELATION));
      series2.setSelectedItem(lex.getText(NO_CORRELATION));
      series2.setRenderer(new ReportInputListCellRenderer(30));
      series2.addActionListener(this);

      cgbc.gridx = 1;
      cgbc.gridwidth = 1;
      cgbc.weightx = 100;
      cgbc.fill = GridBagConstraints.HORIZONTAL;
      correlation.add(new FixedSizePanel(series2), cgbc);

      cgbc.gridy = 2;
      cgbc.gridheight = 1;

      cgbc.gridx = 0;
      cgbc.gridwidth = 1;
      cgbc.weightx = 0;
      cgbc.fill = GridBagConstraints.NONE;
      correlation.add(new JLabel(lex.getText("lag")), cgbc);

      cgbc.gridx = 1;
      cgbc.gridwidth = 1;
      cgbc.weightx = 100;
      cgbc.fill = GridBagConstraints.HORIZONTAL;
      correlation2Lag = new IntervalEditor(lex);
      correlation.add(correlation2Lag, cgbc);

      cgbc.gridy = 3;
      cgbc.gridheight = 1;

      cgbc.gridx = 0;
      cgbc.gridwidth = 2;
      cgbc.weightx = 0;
      cgbc.fill = GridBagConstraints.NONE;
      
      // The label states the 0.5 threshold on |r| that runReport applies before drawing the
      // regression line.
      showRegressionLine = new JCheckBox(
          new StringBuffer().append(lex.getText("showRegression")).append(" |").append(lex.getText( RHO)).append("| > .5?").toString(), true);
      correlation.add(new FixedSizePanel(showRegressionLine), cgbc);

      c.gridx = 0;
      c.weightx = 100;
      c.gridwidth = 2;
      c.fill = GridBagConstraints.HORIZONTAL;
      add(correlation, c);

      // The interval is set last because setInterval also sets the lag editor's step, and that
      // editor is created just above.
      setInterval(15);
    }

    public ReportPeriod getPeriod(boolean collapse)
    {
      return (ReportPeriod) periodEditor.getValue(collapse);
    }

    public void setPeriod(ReportPeriod period)
    {
      periodEditor.setValue(period);
    }

    public void setShowRegressionLine(boolean b)
    {
      showRegressionLine.setSelected(b);
    }

    public boolean showRegressionLine()
    {
      return showRegressionLine.isSelected();
    }

    /**
     * Packs the checkboxes into bit flags: floor area is 2 and degree day is 4, so both selected
     * give 6. refreshInputListEnabledStates tests the same bits.
     */
    public int getNormalization()
    {
      int norm = 0;

      // 2 = floor area normalization
      if (normFloorArea.isSelected())
        norm |= 2;

      // 4 = degree day normalization
      if (normWeather.isSelected())
        norm |= 4;

      return norm;
    }

    public void setNormalization(int value)
    {
      // Any other bits in the value are ignored.
      normFloorArea.setSelected((value & 2) > 0);
      normWeather.setSelected((value & 4) > 0);
    }

    public int getInterval()
    {
      // Milliseconds to minutes with truncation: 900000 ms gives 15.
      return (int) (interval.getValue() / (60 * 1000));
    }

    public void setInterval(int minutes)
    {
      // Minutes to milliseconds in long arithmetic. The lag editor then steps by one rollup
      // interval.
      interval.setValue(minutes * 1000L * 60L);
      correlation2Lag.setStep(interval.getValue());
    }

    public long getIntervalMillis()
    {
      return interval.getValue();
    }

    /**
     * Remove this input from the config combo boxes it is in.
     */
    public void removeInput(ReportInput input)
    {
      // Removes the input from the baseline combo and both correlation combos. An input absent
      // from a combo leaves it unchanged.
      baselineSeries.removeItem(input);
      series1.removeItem(input);
      series2.removeItem(input);
    }

    /**
     * Add this input to the comboboxes, but only once.
     */
    public void addInput(ReportInput input)
    {
      // Presence in series1 stands for both correlation combos. Multistate inputs are never
      // offered for correlation but can still be chosen as the baseline source.
      if (indexOf(series1, input) < 0 && !BEasService.MULTISTATE.equals(input.getUnit()))
      {
        series1.addItem(input);
        series2.addItem(input);
      }
      if (indexOf(baselineSeries, input) < 0)
      {
        baselineSeries.addItem(input);
      }
    }

    /**
     * Find the index of this object in this combobox, or -1 if it is not there.
     */
    public int indexOf(XpComboBox box, Object object)
    {
      int i;
      for (i = 0; i < box.getItemCount(); ++i)
      {
        // Uses the item's equals, so an input matches any equal input, and the fixed text entries
        // match only equal text.
        if (box.getItemAt(i).equals(object))
          return i;
      }
      return -1;
    }

    public boolean isCorrelating()
    {
      // Both sides must resolve to an input. "Use baseline" with no baseline selected resolves to
      // null, so it does not count.
      return getCorrelationInput1() != null && getCorrelationInput2() != null;
    }

    public boolean isCorrelationInput1Baseline()
    {
      // True only when the selected item is the same object as the lexicon's "use baseline" text.
      // runReport then correlates against the baseline series.
      return series1.getSelectedItem() == trending.lex.getText("useBaseline");
    }

    public void setCorrelationInput1(ReportInput input)
    {
      // null selects "do not correlate".
      if (input == null)
      {
        series1.setSelectedItem(trending.lex.getText(NO_CORRELATION));
      }
      else
      {
        // If the input is not in the list and the selection was "do not correlate", the method
        // picks "use baseline". This covers a saved baseline copy that is not itself a list item.
        series1.setSelectedItem(input);
        if (series1.getSelectedItem() == trending.lex.getText(NO_CORRELATION))
        {
          series1.setSelectedItem(trending.lex.getText("useBaseline"));
        }
      }
    }

    public ReportInput getCorrelationInput1()
    {
      // A listed input is returned as is. "Use baseline" yields a fresh baseline copy from
      // getBaselineSeries on every call.
      if (series1.getSelectedItem() instanceof ReportInput)
        return (ReportInput) series1.getSelectedItem();
      if (series1.getSelectedItem() == trending.lex.getText("useBaseline"))
        return getBaselineSeries();
      return null;
    }

    public boolean isCorrelationInput2Baseline()
    {
      return series2.getSelectedItem() == trending.lex.getText("useBaseline");
    }

    /**
     * Same rules as setCorrelationInput1, applied to the y combo.
     */
    public void setCorrelationInput2(ReportInput input)
    {
      if (input == null)
      {
        series2.setSelectedItem(trending.lex.getText(NO_CORRELATION));
      }
      else
      {
        series2.setSelectedItem(input);
        if (series2.getSelectedItem() == trending.lex.getText(NO_CORRELATION))
        {
          series2.setSelectedItem(trending.lex.getText("useBaseline"));
        }
      }
    }

    /**
     * Same resolution as getCorrelationInput1, applied to the y combo.
     */
    public ReportInput getCorrelationInput2()
    {
      if (series2.getSelectedItem() instanceof ReportInput)
        return (ReportInput) series2.getSelectedItem();
      if (series2.getSelectedItem() == trending.lex.getText("useBaseline"))
        return getBaselineSeries();
      return null;
    }

    public void setCorrelation2Lag(int lagMinutes)
    {
      // Minutes to milliseconds: 30 gives 1800000.
      this.correlation2Lag.setValue(lagMinutes * 60 * 1000);
    }

    public int getCorrelation2Lag()
    {
      // Milliseconds back to whole minutes with truncation.
      return (int) (correlation2Lag.getValue() / (60 * 1000));
    }

    public int getCorrelation2LagRollups()
    {
      // Lag counted in whole rollup intervals with truncation: a 60-minute lag at 15-minute
      // rollups gives 4, and a 20-minute lag gives 1.
      return (int) (correlation2Lag.getValue() / interval.getValue());
    }

    public double getNormalTemperature()
    {
      return normTemperatureTextBox.getDoubleValue();
    }

    public void setNormalTemperature(double x)
    {
      normTemperatureTextBox.setText(x);
    }

    public BUnit getNormalTemperatureUnit()
    {
      return normTemperatureUnitComboBox.getSelectedUnit();
    }

    public void setNormalTemperatureUnit(BUnit unit)
    {
      normTemperatureUnitComboBox.setSelectedUnit(unit);
    }

    public void actionPerformed(ActionEvent e)
    {
      Object source = e.getSource();

      if (source == showBaselineDetails)
      {
        // Showing or hiding the details panel changes this panel's size, so the report's main
        // split is revalidated.
        baselinePanel.setVisible(showBaselineDetails.isSelected());
        trending.getMainSplit().validate();
        if (showBaselineDetails.isSelected())
        {
          showBaselineDetails.setText(trending.lex.getText("hideDetails"));
        }
        else
        {
          showBaselineDetails.setText(trending.lex.getText("showDetails"));
        }
      }
      else if (source == displayBoth)
      {
        // In baseline-only mode with a source selected, correlations that pointed at the source
        // move to "use baseline" and the source leaves both correlation combos. Returning to
        // both-mode refreshes the list, which adds the source back.
        displayBaseline.setSelected(!displayBoth.isSelected());

        // check to see if we are removing the selected baseline
        ReportInput base;
        if ((base = getBaselineSourceSeries()) != null && displayBaseline.isSelected())
        {
          // switch correlations away from baseline if needed
          if (base.equals(getCorrelationInput1()))
            series1.setSelectedItem(trending.lex.getText("useBaseline"));
          if (base.equals(getCorrelationInput2()))
            series2.setSelectedItem(trending.lex.getText("useBaseline"));
          series1.removeItem(base);
          series2.removeItem(base);
        }
        else if (displayBoth.isSelected())
        {
          if (!trending.refreshingInputListDisabled)
            trending.refreshInputListEnabledStates();
        }
      }
      else if (source == displayBaseline)
      {
        // Mirrors the displayBoth branch for the other radio button.
        displayBoth.setSelected(!displayBaseline.isSelected());

        // check to see if we are removing the selected baseline
        ReportInput base;
        if ((base = getBaselineSourceSeries()) != null && displayBaseline.isSelected())
        {
          // switch correlations away from baseline if needed
          if (base.equals(getCorrelationInput1()))
            series1.setSelectedItem(trending.lex.getText("useBaseline"));
          if (base.equals(getCorrelationInput2()))
            series2.setSelectedItem(trending.lex.getText("useBaseline"));
          series1.removeItem(base);
          series2.removeItem(base);
        }
        else if (displayBoth.isSelected())
        {
          if (!trending.refreshingInputListDisabled)
            trending.refreshInputListEnabledStates();
        }
      }
      else if (source == baselineSeries)
      {
        if (getBaselineSeries() != null)
        {
          // The summary shows the source's plain name, not the prefixed copy name.
          baselineSummary.setText("  " + getBaselineSourceSeries().getName());
        }
        else
        {
          baselineSummary.setText("  " + trending.lex.getText("noBaseline"));
        }

        if (displayBaseline.isSelected())
        {
          // switch correlations away from baseline if needed
          if (getBaselineSourceSeries() != null && getBaselineSourceSeries().equals(getCorrelationInput1()))
            series1.setSelectedItem(trending.lex.getText("useBaseline"));
          if (getBaselineSourceSeries() != null && getBaselineSourceSeries().equals(getCorrelationInput2()))
            series2.setSelectedItem(trending.lex.getText("useBaseline"));

          // The refresh runs before the source is removed, because its addInput calls would
          // otherwise put the source back into the correlation combos.
          trending.refreshInputListEnabledStates();
          if (getBaselineSourceSeries() != null)
          {
            series1.removeItem(getBaselineSourceSeries());
            series2.removeItem(getBaselineSourceSeries());
          }
        }

        // A multistate baseline cannot be correlated, so "use baseline" falls back to "do not
        // correlate" on either axis.
        if (series1.getSelectedItem() == trending.lex.getText("useBaseline") && getBaselineSourceSeries() != null
            && BEasService.MULTISTATE.equals(getBaselineSourceSeries().getUnit()))
        {
          series1.setSelectedItem(trending.lex.getText(NO_CORRELATION));
        }
        if (series2.getSelectedItem() == trending.lex.getText("useBaseline") && getBaselineSourceSeries() != null
            && BEasService.MULTISTATE.equals(getBaselineSourceSeries().getUnit()))
        {
          series2.setSelectedItem(trending.lex.getText(NO_CORRELATION));
        }
      }
      else if (source == series1)
      {
        // Picking "use baseline" while the baseline source is multistate is reverted to "do not
        // correlate".
        if (series1.getSelectedItem() == trending.lex.getText("useBaseline") && getBaselineSourceSeries() != null
            && BEasService.MULTISTATE.equals(getBaselineSourceSeries().getUnit()))
        {
          series1.setSelectedItem(trending.lex.getText(NO_CORRELATION));
        }
      }
      else if (source == series2)
      {
        // Same multistate guard for the y combo.
        if (series2.getSelectedItem() == trending.lex.getText("useBaseline") && getBaselineSourceSeries() != null
            && BEasService.MULTISTATE.equals(getBaselineSourceSeries().getUnit()))
        {
          series2.setSelectedItem(trending.lex.getText(NO_CORRELATION));
        }
      }
    }

    public BaselineReportPeriod getBaselinePeriod(boolean collapse)
    {
      return (BaselineReportPeriod) baselinePeriodEditor.getValue(collapse);
    }

    public void setBaselinePeriod(BaselineReportPeriod brp)
    {
      // A null period creates a default running from the current time to the current time, with
      // the report's days of week, tied to the report period.
      if (brp == null)
      {
        // construct a default baseline period and set it.
        BaselineReportPeriod defaultRange = new BaselineReportPeriod(EasLocalTime.getCurrentTime(), EasLocalTime
            .getCurrentTime(), getPeriod(true).getDaysOfWeek(), trending.lex);
        defaultRange.setReferencePeriod(getPeriod(true));
        baselinePeriodEditor.setValue(defaultRange);
      }
      else
      {
        baselinePeriodEditor.setValue(brp);
      }
    }

    public void setBaselineSeries(ReportInput base)
    {
      if (base == null)
      {
        // null selects the "no baseline" entry.
        baselineSeries.setSelectedItem(trending.lex.getText("noBaseline"));
      }
      else
      {
        baselineSeries.setSelectedItem(base);
      }
    }

    public ReportInput getBaselineSourceSeries()
    {
      // Returns the listed input itself. getBaselineSeries below returns a modified copy instead.
      if (baselineSeries.getSelectedItem() instanceof ReportInput)
        return (ReportInput) baselineSeries.getSelectedItem();
      else
        return null;
    }

    public ReportInput getBaselineSeries()
    {
      if (baselineSeries.getSelectedItem() instanceof ReportInput)
      {
        // Works on a copy, so renaming it "baseline: name" and giving it the chosen colour leaves
        // the listed input untouched. Each call creates a new copy.
        ReportInput ret = ((ReportInput) baselineSeries.getSelectedItem()).getCopy();
        ret.setName(trending.lex.getText("baseline") + ": " + ret.getName());
        ret.setColor(ChartColors.getColor(this.getBaselineColor()));
        return ret;
      }
      else
      {
        return null;
      }
    }

    public void setBaselineColor(int colorIndex)
    {
      baselineColorCombo.setSelectedIndex(colorIndex);
    }

    public int getBaselineColor()
    {
      return baselineColorCombo.getSelectedIndex();
    }

    public void setApplyBaseline(boolean apply)
    {
      // true selects "display both" and false selects baseline only. Both buttons are set
      // directly, with no action events handled here.
      if (apply)
      {
        displayBoth.setSelected(true);
        displayBaseline.setSelected(false);
      }
      else
      {
        displayBoth.setSelected(false);
        displayBaseline.setSelected(true);
      }
    }

    public boolean getApplyBaseline()
    {
      return displayBoth.isSelected();
    }

  }
  
  /**
   * Axis for baseline series. Both sharing checks return false, so runReport's baseline stays on
   * its own axis.
   */
  private class PointTrendingBaselineAxisInfo extends AxisInfo
  {
    public PointTrendingBaselineAxisInfo()
    {
      super();
    }
    
    public boolean isShareable()
    {
      return false;
    }
    
    public boolean isShareableWith(AxisInfo other)
    {
      return false;
    }
  }
  
}
