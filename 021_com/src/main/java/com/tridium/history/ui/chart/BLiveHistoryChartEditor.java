package com.tridium.history.ui.chart;

import com.tridium.bql.util.BDynamicTimeRange;

import java.util.ArrayList;
import java.util.Vector;

import javax.baja.chart.BAbsTimeAxis;
import javax.baja.chart.BAxis;
import javax.baja.chart.BChart;
import javax.baja.chart.BChartPane;
import javax.baja.chart.BDiscreteAxis;
import javax.baja.chart.BDiscreteLineChart;
import javax.baja.chart.BLineChart;
import javax.baja.chart.BNumericAxis;
import javax.baja.chart.ChartSpec;
import javax.baja.chart.SimpleChartModel;
import javax.baja.chart.TableSeries;
import javax.baja.chart.binding.BAxisBound;
import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.control.BControlPoint;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.BPen;
import javax.baja.history.BCollectionInterval;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryPointList;
import javax.baja.history.BHistoryPointListItem;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BSampleRate;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.history.ext.BStringCovHistoryExt;
import javax.baja.history.ext.BStringIntervalHistoryExt;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.IntHashMap;
import javax.baja.nre.util.SortUtil;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.list.ListSelection;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * The BLiveHistoryChartEditor is responsible for maintaining the live history chart builder UI.
 *
 **/
public class BLiveHistoryChartEditor
  extends BWidget
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  public boolean getShowTimeRangeEditor()           { return getBoolean(showTimeRangeEditor); }
  public void setShowTimeRangeEditor(boolean v)     { setBoolean(showTimeRangeEditor, v, null); }

  public BDynamicTimeRange getDefaultTimeRange()    { return (BDynamicTimeRange)get(defaultTimeRange); }
  public void setDefaultTimeRange(BDynamicTimeRange v)    { set(defaultTimeRange, v, null); }

  /**
   * Enable display of the time range editor
   **/
  public static final Property showTimeRangeEditor =
    newProperty(0, false, null);  // default=false

  /**
   * The default time range to apply when first selected
   **/
  public static final Property defaultTimeRange =
    newProperty(0,  BDynamicTimeRange.DEFAULT, null);

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public void buildChart() { invoke(buildChart, null, null); }
  public void selectAll() { invoke(selectAll, null, null); }
  public void recalculateRange() { invoke(recalculateRange, null, null); }
  public void toggleItemListView() { invoke(toggleItemListView, null, null); }

  /**
   * Build (or rebuild) chart
   */
  public static final Action buildChart =
    newAction(0,  null);

  /**
   * Select all items
   */
  public static final Action selectAll =
    newAction(0,  null);

  /**
   * Recalculate the value axis range.
   */
  public static final Action recalculateRange =
    newAction(0,  null);

  /**
   * Toggle the view of the item list
   */
  public static final Action toggleItemListView =
    newAction(0,  null);

  /////////////////////////////////////////////////////////////////
  // Type
  /////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLiveHistoryChartEditor.class);

  private static BColor DEFAULT_COLOR = BColor.blue;
  private static long DEFAULT_START_TIME = 0l;
  private static long DEFAULT_TIME_WINDOW = 1000l * 60l * 10l; // 10 minutes
  private static double SPLIT_DEFAULT_POSITION = 20;

  private static Lexicon lex = Lexicon.make("history");

  /////////////////////////////////////////////////////////////////
  // Command Methods
  /////////////////////////////////////////////////////////////////

  private void initCommands()
  {
    deltaCmd = new ToggleCommand(this, lex.module, "command.delta")
    {
      public final CommandArtifact doInvoke() { BLiveHistoryChartEditor.this.recalculateRange(); return null; }
    };
  }

  /////////////////////////////////////////////////////////////////
  // Data Members
  /////////////////////////////////////////////////////////////////

  /** reference to the parent widget **/
  private BLiveHistoryChart builder;

  /** widget containing the list of items to chart **/
  private BCheckList historyList;

  /** history collection builder pane **/
  private BSplitPane split;

  /** time range object **/
  public BDynamicTimeRange timeRange;

  /** time range editor **/
  private BWbFieldEditor timeRangeEd;

  /** left hand builder pane **/
  private BEdgePane config;

  /** right hand chart viewer pane **/
  private BEdgePane chartPane;

  /** container for chart viewers **/
  private BChartPane pane;

  /** maximum number of samples to be stored internally to the chart **/
  private int maxSamples;

  /**
   * maximum number of points shown within the charts.
   */
  private int maxVisible; 

  /**
   * Time window to display.
   **/
  private BRelTime timeWindow;

  /** the default background color of the chart **/
  private BColor backgroundColor;

  /** horizontal grid lines are displayed **/
  private boolean showHorizontalGridLines;

  /** vertical grid lines are displayed **/
  private boolean showVerticalGridLines;

  /** list of all chart items **/
  private ChartItems[] chartItems;

  /** time zone for this chart **/
  private BTimeZone timeZone;

  /** date time axis **/
  private BAbsTimeAxis absTimeAxis;

  /**
   * the current position of the split divider. This is used by the
   * doToggleItemListView action to toggle between hiding and showing
   * the item list
   **/
  private double splitDividerPosition;

  /** command used to toggle delta values display on and off **/
  private ToggleCommand deltaCmd;

  /** data is in the process of loading **/
  private boolean loading;

  /////////////////////////////////////////////////////////////////
  // Live History Chart Wiring
  /////////////////////////////////////////////////////////////////

  /**
   * loads the chart editor with some values from the point list.
   **/
  public void load(BComponent node)
  {
    // While loading is set, doBuildChart returns at once, so selections made during the load
    // (displayOnStartup, selectionModified links) do not rebuild the chart over and over. The
    // single build happens after loading is cleared.
    loading = true;
    buildLiveHistoryChart(node);
    historyList.relayout();
    loading = false;
    // This is the one build for the whole load. It must run after loading is reset, or
    // doBuildChart would return without building.
    doBuildChart();
  }

  /**
   * builds the live history chart and the list items representing
   * all the live chart items.
   **/
  private final void buildLiveHistoryChart(BComponent node)
  {
    // *** Build all the live history chart items that are contained within the point list. ***
    try
    {
      // *** get up to date chart items for this history. ***
      initializeChartItems(node);

      // With no chart items nothing is resolved or added to the list. The chart pane is still
      // built afterwards and stays empty.
      if(chartItems.length == 0)
      {
        return;
      }

      // *** get a list of the history extensions used as source for the live data. ***
      BComponent [] histories;
      if((histories = getHistoryExtensions(node)) == null)
      {
        return;
      }

      // *** resolve the history paths to their respective BIHistory objects. ***
      if(histories != null && histories.length != 0)
      {
        // Both the point list items and the extensions are leased before any of their properties
        // are read, so values are current. The second argument is the depth.
        Vector leased = new Vector();
        for(int i = 0; i < histories.length; i++)
        {
          if(histories[i] != null)
          {
            leased.add(histories[i]);
          }
        }
        lease((BComponent[])leased.toArray(new BComponent[leased.size()]), 1);  // *** lease the history extensions. ***
        BatchResolve ref;
        if((ref = getHistories(node, histories)) != null)
        {
          // *** add the the history list items to the list of available items. ***
          addHistoryListItems(node, ref);
        }
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private final void initializeChartItems(BComponent node)
  {
    // *** build a cache reflecting the current state of the component. ****
    try
    {
      if(node instanceof BHistoryPointList)   // *** we typically expect a common point list. ***
      {
        maxSamples = ((BHistoryPointList) node).getMaxSamples();
        maxVisible = ((BHistoryPointList) node).getMaxVisible();
        timeWindow = ((BHistoryPointList) node).getTimeWindow();
        backgroundColor = ((BHistoryPointList) node).getBackground();
        showHorizontalGridLines = ((BHistoryPointList) node).getShowHorizontalGridLines();
        showVerticalGridLines = ((BHistoryPointList) node).getShowVerticalGridLines();

        BHistoryPointListItem[] histories;

        // *** get all the history point list items. ***
        if((histories = (BHistoryPointListItem[]) node.getChildren((historyPointListItemClass == null ? historyPointListItemClass = loadClass("[Ljavax.baja.history.BHistoryPointListItem;", false) : historyPointListItemClass))) != null)
        {
          chartItems = new ChartItems[histories.length];
          lease(histories, 0);  // *** lease the point list items. ***

          // *** for each history point list item. ***
          for(int i = 0; i < histories.length; i++)
          {
            try
            {
              chartItems[i] = new ChartItems();
              chartItems[i].name = SlotPath.unescape(histories[i].getName());
              chartItems[i].historyExtensionOrd = histories[i].getHistoryExtension();
              chartItems[i].displayOnStartup = histories[i].getDisplayOnStartup();
              chartItems[i].startTime = histories[i].getStartTime();
              chartItems[i].sampleRate = histories[i].getSampleRate();
              chartItems[i].lineColor = histories[i].getLineColor();
              chartItems[i].pen = histories[i].getPen();
              chartItems[i].minAxisBound = histories[i].getMinValueRange();
              chartItems[i].maxAxisBound = histories[i].getMaxValueRange();
            }
            catch(Exception ex)
            {
              ex.printStackTrace();
            }
          }
        }
      }
      else if(node instanceof BHistoryExt)   // *** when we want to chart the history of a single point. ***
      {
        chartItems = new ChartItems[1];
        chartItems[0] = new ChartItems();
        chartItems[0].name = SlotPath.unescape(node.getName());
        chartItems[0].historyExtensionOrd = node.getAbsoluteOrd();
        chartItems[0].displayOnStartup = true;
        chartItems[0].startTime = BRelTime.make(DEFAULT_START_TIME);
        chartItems[0].sampleRate = BSampleRate.makeAuto();
        chartItems[0].lineColor = DEFAULT_COLOR;
        chartItems[0].pen = BPen.DEFAULT;
        chartItems[0].minAxisBound = BAxisBound.DEFAULT;
        chartItems[0].maxAxisBound = BAxisBound.DEFAULT;
        // A single history extension has nothing to choose from, so the item list is collapsed and
        // the chart fills the editor.
        split.setDividerPosition(0.0);
        // The item is still charted. The error dialog only warns that a disabled or string history
        // gives no chartable value.
        if(!isValidHistoryExtension((BHistoryExt)node))
        {
          BDialog.error(this, lex.getText("historyChart.noChartableValue"));
        }
      }
      else
      {
        chartItems = new ChartItems[0];
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      // Any failure leaves an empty array rather than a partly filled one, so the later loops
      // never index past a short array.
      chartItems = new ChartItems[0];
    }
  }

  /**
   * returns a list of history extensions that will be the source of
   * the live values.
   **/
  private final BComponent[] getHistoryExtensions(BComponent node)
  {
    Vector vector = null;
    boolean found = false;
    try
    {
      try
      {
        vector = new Vector();
        for(int i = 0; i < chartItems.length; i++)
        {
          vector.add(null);
          try
          {
            // Null and null-ord entries, and extensions that fail to resolve, stay as null entries,
            // so the returned array lines up with chartItems by index.
            if(chartItems[i].historyExtensionOrd != null && !chartItems[i].historyExtensionOrd.isNull())
            {
              vector.set(i, chartItems[i].historyExtensionOrd.resolve(node).get());
              found = true;
            }
          }
          catch(Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
    catch(Throwable t)
    {
    }
    if(vector != null && found)
    {
      BComponent[] nodes = new BComponent[vector.size()];
      nodes = (BComponent[])vector.toArray(nodes);
      return(nodes);
    }

    // Returns null rather than an empty array when no extension resolved. The caller treats that
    // as nothing to chart.
    return(null);
  }

  /**
   * returns a resolved batch list of histories.
   **/
  private final BatchResolve getHistories(BComponent node, BComponent[] histories)
  {
    BatchResolve  ref = null;
    BOrd navOrd = node.getNavOrd();
    Vector vec = new Vector();

    // *** For every history point list item (all the chart items configured by the user). ***
    for(int i = 0; i < histories.length; i++)
    {
      boolean gotOneVal = false;

      try
      {
        // *** use the history id of a valid history extension to build the history ord. ***
        if(histories[i].getType().is(BHistoryExt.TYPE) && isValidHistoryExtension((BHistoryExt)histories[i]))
        {
          gotOneVal = true;
          BHistoryId historyId = ((BHistoryExt)histories[i]).getHistoryConfig().getId();
          // Builds a history ord relative to the node's nav ord from the configured history id.
          // For example "history: " followed by the id string.
          vec.add(BOrd.make(navOrd, "history: " + historyId));
        }
      }
      catch(Exception ex)
      {
        // pass on exception.
      }

      // *** if we couldn't find a new path, use the old one instead. ***
      if(!gotOneVal)
      {
        // Keeps vec aligned with chartItems by index: when no history ord can be built for entry
        // i, the stored extension ord is added instead, so a batch result at position i still
        // belongs to chart item i.
        vec.add(chartItems[i].historyExtensionOrd == null ? BOrd.NULL : chartItems[i].historyExtensionOrd);
      }
    }
    BOrd[] ds = new BOrd[vec.size()];

    // *** create a batch to resolve all the history extensions. ***
    ds = (BOrd[])vec.toArray(ds);
    ref = new BatchResolve(ds);
    // All ords are resolved together against the local host. Failures are recorded per index and
    // read back with isResolved.
    ref.resolve(BLocalHost.INSTANCE);
    return(ref);
  }

  /**
   * adds the history collections that were found to the history collection list.
   **/
  private final void addHistoryListItems(BComponent node, BatchResolve ref)
  {
    // *** From all the possible chart items. ***
    for(int i = 0; i < chartItems.length; i++)
    {
      boolean resolved = false;
      try
      {
        // *** Check to see if that history collections was retreived by our getHistories() method. ***
        if(i < ref.size() && ref.isResolved(i))
        {
          // ** IT WAS RESOLVED! **

          chartItems[i].history = (BIHistory) ref.get(i);
          chartItems[i].enabled = true;
          chartItems[i].isValid = true;
          historyList.addItem(chartItems[i].name); // ** add the item to the list. ***

          // ** if the user wanted this history item to be selected on start up, select it. ***
          if(chartItems[i].displayOnStartup)
          {
            // The list index equals the chart item index because every item, resolved or not, is
            // added to historyList in chartItems order.
            historyList.getSelection().select(i);
          }

          // ** can the live data for that history item have deltas? ***
          if((chartItems[i].history.getRecordType()).getResolvedType().is(BNumericTrendRecord.TYPE))
          {
            // Only numeric trend records may show deltas. The delta toggle is passed to the series
            // but has an effect only when this flag is set.
            chartItems[i].deltaEnabled = true;
          }

          // ** set the time zone based on the history collection. (it is assumed that all time zones are the same.) ***
          if(timeZone == null)
          {
            BHistoryExt historyExt = (BHistoryExt) (chartItems[i].historyExtensionOrd.resolve(node).get());
            getHistoryTimeZone(historyExt);
          }
          resolved = true;
        }

      }
      catch(Exception ex)
      {
        // pass on exception
      }

      // ** if the history item was not resolved in our batch, disable it and add it with an error icon. ***
      if(!resolved)
      {
        chartItems[i].enabled = false;
        // Unresolved items are still added, with the error icon, so list positions stay aligned
        // with chartItems. They stay disabled and are never charted.
        historyList.addItem(BImage.make("module://icons/x16/error.png"), chartItems[i].name);
      }
    }
  }

  /////////////////////////////////////////////////////////////////
  // Chart Wiring
  /////////////////////////////////////////////////////////////////


  /**
   * returns a reference to this builders transfer widget.
   **/
  public BTransferWidget getTransferWidget()
  {
    return(historyList);
  }

  /**
   * select all items in the history list.
   **/
  public void doSelectAll()
  {
    ListSelection selection = historyList.getSelection();
    selection.selectAll();
    doBuildChart();
  }

  /**
   * refreshes the selected series with the current delta setting.
   **/
  public void doRecalculateRange()
  {
    refreshView();
  }

  /**
   * hides the item list and shows the chart.
   **/
  public void doToggleItemListView()
  {
    // A position above zero means the list is showing. It is saved before collapsing, so the next
    // toggle restores the same width, or SPLIT_DEFAULT_POSITION if none was saved.
    if(split.getDividerPosition() > 0.0)
    {
      splitDividerPosition = split.getDividerPosition();
      split.setDividerPosition(0.0);
    }
    else
    {
      split.setDividerPosition(splitDividerPosition);
    }
    split.relayout();
  }

  /**
   * builds the chart based on the configuration and changes
   * within the history point list selection.
   **/
  public void doBuildChart()
  {
    try
    {
      if(loading)
      {
        return;
      }
      // A whole new BChartPane is built on each call. Series of items that were already selected
      // are carried over through alreadySelected in buildChart.
      BWidget cp = buildChartPane();
      chartPane.setCenter(cp);
    }
    catch(Exception ex)
    {
      BDialog.error(this, lex.getText("chartBuilder.cannotBuildChart"), lex.getText("chartBuilder.buildError"), ex);
    }
  }


  /**
   * refresh the chart view.
   */
  public void refreshView()
  {
    // *** Show or hide the chartable series based on the user's selection ***
    ListSelection selection = historyList.getSelection();

    // *** for each chart item. ****
    for(int i = 0; i < chartItems.length; i++)
    {
      // *** If the user selected this item and the item is enabled.***
      if(selection.isSelected(i) && (chartItems[i].enabled))
      {
        // *** display the delta value if the user requests it. ****
        chartItems[i].liveChartSeries.setShowDelta(deltaCmd.isSelected());
        // Runs only for items that are selected and enabled. Those are the items whose
        // liveChartSeries buildChartPane left non-null.
        chartItems[i].liveChartSeries.refresh();
      }
    }

  }

  /**
   * builds the chart panel in the editors right hand side panel.
   **/
  private final BWidget buildChartPane()
  {
    BChart chart = null;
    ArrayList chartList = new ArrayList(1);

    // *** retrieve the selected objects from the controlling list widget. ***
    ListSelection selection = historyList.getSelection();

    // *** create a new chart pane ***
    pane = new BChartPane();

    // **** if they specify a background color
    //      then set it.

    if(!backgroundColor.isNull())
    {
      // ** change the background color. ***
      pane.getCanvas().setFill(backgroundColor.toBrush());
    }

    // **** set the gridlines as desired ***

    try
    {
      pane.getCanvas().setShowHorizontalGridLines(showHorizontalGridLines);
      pane.getCanvas().setShowVerticalGridLines(showVerticalGridLines);

    }
    catch(Exception ex)
    {
      // *** pass on exception ***
    }

    // *** For all of the chartable series objects. ****
    for(int i = 0; i < chartItems.length; i++)
    {
      // *** If the user selected this item and the item is enabled.***
      if(selection.isSelected(i) && (chartItems[i].enabled))
      {
        // *** create the new live chart and add it to a list. ***
        chart = buildChart(pane, i);
        chartList.add(chart);
        // Marked after buildChart, so the next rebuild reuses this item's series. getValueAxis
        // also uses the flag to share axes with lower-index items.
        chartItems[i].alreadySelected = true;
      }
      else
      {
        // Deselected items drop their series, so selecting them again builds a fresh series from a
        // new history query.
        chartItems[i].liveChartSeries = null;
        chartItems[i].alreadySelected = false;
      }
    }

    // *** add all the built charts to the chart pane. ***
    for(int i = 0; i < chartList.size(); i++)
    {
      chart = (BChart) chartList.get(i);

      // *** make sure that the user successfully create a chart. ***
      if(chart != null)
      {
        // *** add the chart to the chart pane. ***
        pane.add(null, chart);
      }
    }

    // **** Set the zoom flag back to false. ***
    pane.getCanvas().setZoomed(false);
    return(pane);
  }

  /**
   * builds a new chart (based on the item's definition) and adds it to a chart client.
   **/
  private final BChart buildChart(BChartPane pane, int i)
  {
    BChart chart = null;
    try
    {
      try
      {
        BIHistory h = chartItems[i].history;

        // *** ord of the history within the session. ***
        BOrd history = h.getOrdInSession();

        // *** start time relative to now. ***
        BAbsTime startTime = getCurrentTime().subtract(chartItems[i].startTime);

        BOrd ord;
        // A zero start time means no custom start: the shared time range is used. Any other value
        // queries from now minus startTime. For example, a start time of one hour gives start =
        // now − 1h.
        if(chartItems[i].startTime.getMillis() == 0l)
        {
          // *** create a new ord. use the currently known timerange. ***
          ord = BOrd.make(history.toString() + '?' + timeRange.toOrdParams());
        }
        else
        {
          // *** create a new ord. use the timerange from specified start time to now(). ***
          ord = BOrd.make(history.toString() + "?period=timeRange;start=" + startTime.encodeToString());
        }
        BICollection collHistories = (BICollection)BOrd.make(h.getAbsoluteOrd(), ord).normalize().resolve().get();
        BITable data = null;
        data = collHistories.toTable();
        // When the range has no records, only the record at the last timestamp is fetched, so the
        // series still begins with a value.
        if(data.size() == 0)
        {
          // **** use the last timestamp in the collection to obtain the last data value. ****
          BAbsTime lastTime = h.getLastTimestamp();
          data = h.timeQuery(lastTime, lastTime).toTable();
        }

        if(!chartItems[i].alreadySelected)
        {
          // *** specify that the data is completely new. ****
          chartItems[i].firstLiveData = true;
          TableSeries series = new TableSeries(null, data, "timestamp", "value");
          chartItems[i].liveChartSeries = new LiveChartSeries(this, pane, series, chartItems[i].name, maxSamples, chartItems[i].deltaEnabled, deltaCmd.isSelected());
        }
        else
        {
          // *** reuse the existing series in the new chart pane. ****
          chartItems[i].liveChartSeries.setPane(pane);
        }

        Column valueColumn = data.getColumns().get("value");

        if(valueColumn == null) // *** no value column, nothing to chart. ***
        {
          BDialog.error(this, lex.getText("historyChart.noChartableValue"));
          // Returns null when there is no value column. The series created above is kept, but no
          // chart is added to the pane.
          return(chart);
        }

        BAxis value_Axis;

        // *** numeric records get a line chart, everything else a discrete line chart. ***
        if (h.getConfig().getRecordType().equals(BTypeSpec.make(BNumericTrendRecord.TYPE)))
        {
          // Numeric records get a NumericAxis that may be shared with an earlier selected item
          // that has the same fixed bounds.
          value_Axis = getValueAxis(i);
          chart = new BLineChart();

        }
        else
        {
          value_Axis =  new BDiscreteAxis();
          ((BDiscreteAxis) value_Axis).setRange(getEnumRange(data, valueColumn));

          chart = new BDiscreteLineChart();
        }

        // *** create a new chart model. ***
        SimpleChartModel model = new SimpleChartModel();

        // *** if the time range editor is shown, take the time range from it. ***
        if(getShowTimeRangeEditor())
        {
         try
         {
           // The editor value replaces the shared timeRange, which later buildChart calls also
           // use. A failed save keeps the previous range.
           timeRange = (BDynamicTimeRange) timeRangeEd.saveValue();
         }
         catch(Exception ex)
         {
           ex.printStackTrace();
         }

        }

        BHistoryExt historyExtension = getHistoryExtension(h);

        if(historyExtension == null)
        {
          return(chart);
        }

        // *** based on the user pref for the live points, set the interval. ***
        long interval = 0;

        // Interval stays 0 when the history is irregular (auto) or the sample rate is
        // change-of-value, so the binding gets no fixed period.
        if(chartItems[i].sampleRate.isAuto())
        {
          // *** get the current "fixed" period. ***
          BCollectionInterval collInterval = historyExtension.getHistoryConfig().getInterval();
          if(!collInterval.isIrregular())
          {
            interval = (collInterval.getInterval()).getMillis();
          }
        }
        else
        {
          // *** use the user's specified period. ***
          if(!chartItems[i].sampleRate.isCov())
          {
            interval = (chartItems[i].sampleRate.getValue()).getMillis();
          }
        }
        BLiveValueChartBinding liveBinding = new BLiveValueChartBinding(this, interval, i);

        // *** bind the live chart to the history point. ***
        BControlPoint parentPoint = historyExtension.getParentPoint();
        if(parentPoint != null)
        {
          // **** Add the station specification, (if required) ****
          if(parentPoint.getSlotPathOrd().toString().indexOf("station:|") == -1)
          {
            liveBinding.setOrd(BOrd.make("station:|" + parentPoint.getSlotPathOrd().toString()));
          }
          else
          {
            liveBinding.setOrd(parentPoint.getSlotPathOrd());
          }

          // **** Set the display properties of the LiveChartSeries. ****
          chartItems[i].liveChartSeries.setBrush(chartItems[i].lineColor.toBrush());
          chartItems[i].liveChartSeries.setPen(chartItems[i].pen);
          chartItems[i].liveChartSeries.setMinAxisBound(chartItems[i].minAxisBound);
          chartItems[i].liveChartSeries.setMaxAxisBound(chartItems[i].maxAxisBound);

          // *** add the live binding to the chart. ***
          chart.add(null, liveBinding);

          // *** create the time axis once, using the history's time zone. ***
          if(absTimeAxis == null)
          {
            absTimeAxis = new BAbsTimeAxis(h.getConfig().getTimeZone());
          }
          model.add(new ChartSpec(chartItems[i].liveChartSeries, absTimeAxis, value_Axis));

          // *** Set the model on the chart. ***
          chart.setModel(model);
        }
      }
      catch(Exception ex)
      {
        // *** print stack trace ****
        ex.printStackTrace();
      }
    }
    catch(Throwable t)
    {
    }
    return(chart);
  }

  private final BAxis getValueAxis(int i)
  {
    BAxis value_Axis = null;
    try
    {
      try
      {
        // *** for fixed axis bounds, try to share the axis of a previous item with the same bounds. ***
        if(!chartItems[i].minAxisBound.isAuto() && !chartItems[i].maxAxisBound.isAuto())
        {
          // Only earlier indexes are searched, since they were built first during this pass and
          // their alreadySelected flag is current.
          for(int j = 0; j < i; j++)
          {
            // *** see which item was previously axised and min/max is the same as ours. ***
            if(chartItems[j].alreadySelected && chartItems[j].minAxisBound.equals(chartItems[i].minAxisBound) && chartItems[j].maxAxisBound.equals(chartItems[i].maxAxisBound))
            {
              // Sharing the same BNumericAxis instance puts items with identical fixed bounds on
              // one scale.
              value_Axis = chartItems[j].valueAxis;
              break;
            }
          }
        }
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
    catch(Throwable t)
    {
    }

    // *** did not find a shared axis, so create a new one for this item. ***
    if(value_Axis == null)
    {
      // Auto bounds always get their own axis, so each such item scales on its own.
      chartItems[i].valueAxis = new BNumericAxis();

      value_Axis = chartItems[i].valueAxis;

    }
    return(value_Axis);
  }

  /**
   * Obtain the value column facets range for the specified column. If the
   * range facet value is not defined, obtain it dynamically.
   */
  private final Object[] getEnumRange(BITable data, Column col)
  {
    // Check if the table has the facet defined for the range
    BFacets facets = col.getFacets();
    BObject rangeObj = null;
    if (facets != null) {
      rangeObj = facets.get(BFacets.RANGE);
    }
    // Facet ranges with no ordinals are ignored, and the range falls back to one built from the
    // data.
    if (rangeObj != null &&
      rangeObj instanceof BEnumRange)
    {
      BEnumRange dr = (BEnumRange) rangeObj;
      if (dr.getOrdinals().length != 0)
      {
        return(extractEnumRange((BEnumRange) rangeObj, data, col));
      }
    }
    if (data.size() != 0)
    {
      // if the range is not defined in the facet...
      // iterate through the table to aggregate the range
      BObject firstVal = data.get(0, col);
      if (firstVal instanceof BEnum)
      {
        return(extractEnumRange(((BEnum) firstVal).getRange(), data, col));
      }
      else
      {
        return(extractRange(data, col));
      }
    }

    // check out the column's type (will probably be BFrozenEnum)
    Type type = col.getType();
    // With empty data, a concrete frozen enum column type still provides the full range from a
    // default instance.
    if (!type.isAbstract() && type.is(BFrozenEnum.TYPE))
    {
      BEnum enumType = (BEnum) type.getInstance();
      return(extractEnumRange(enumType.getRange(), data, col));
    }

    // Otherwise nothing
    return(new Object[0]);
  }

  /**
   * Analyze the table to create an enum range
   */
  private final static Object[] extractEnumRange(
    BEnumRange range, BITable data, Column col)
  {
    // Hash based on enum.
    int[] ords = range.getOrdinals();
    // The map capacity is at least 7, even for an empty range.
    IntHashMap map = new IntHashMap(Math.max(7, ords.length));
    for (int i = 0; i < ords.length; i++)
    {
      map.put(ords[i], range.get(ords[i]));
    }

    // Fill in any missing in the enum range with those from
    // the data
    for (int i = 0, sz = data.size(); i < sz; i++)
    {
      BEnum val = (BEnum) data.get(i, col);
      // Range entries come first. Data values add only ordinals the range lacks and never replace
      // a defined tag.
      if (map.get(val.getOrdinal()) == null)
      {
        map.put(val.getOrdinal(), val);
      }
    }

    // then sort by ordinal
    BEnum[] sorted = new BEnum[map.size()];
    sorted = (BEnum[]) map.toArray(sorted);
    SortUtil.sort(sorted);
    return(sorted);
  }

  private final static Object[] extractRange(BITable data, Column col)
  {
    // first build up a list of all values
    int size = data.size();
    ArrayList list = new ArrayList(size);
    for (int i = 0; i < size; i++)
    {
      BObject v = data.get(i, col);
      // Duplicates are removed with a linear contains check, so the cost grows with the square of
      // the row count.
      if (list.contains(v) == false)
      {
        list.add(v);
      }
    }
    Object[] ea = list.toArray();

    // if comparable, then sort
    if (ea[0] instanceof Comparable)
    {
      SortUtil.sort(ea);
    }

    return(ea);
  }

  /**
   * get the current time in the chart's timezone.
   **/
  public BAbsTime getCurrentTime()
  {
     // Uses the chart's time zone, which is null until a history has resolved. BAbsTime.make then
     // decides the zone.
     BAbsTime time = BAbsTime.make(System.currentTimeMillis(), timeZone);
     return(time);
  }

  /**
   * returns the current timezone for this history builder.
   **/
  public BTimeZone getTimeZone()
  {
    return(timeZone);
  }

  /**
   * obtain the time to truncate the chartable series based on the largest time window.
   **/
  public Object getMinTime()
  {
    ArrayList chartList = new ArrayList(1);
    BAbsTime   windowStart = null;
    Object min = null;
    Object minTime = null;
    boolean  firstPass = true;
    ListSelection selection = historyList.getSelection();

    // *** the earliest time allowed by the time window. ***
    windowStart = getCurrentTime().subtract(getTimeWindow());

    for(int i = 0; i < chartItems.length; i++)
    {
      // *** if the user selected this series and this series IS NOT null. ***
      if(selection.isSelected(i) && (chartItems[i].enabled) && chartItems[i] != null && chartItems[i].liveChartSeries != null)
      {
        minTime = (chartItems[i].liveChartSeries).getMinTime();

        // **** use the compare method which will use the correct data type. ****
        if(minTime != null)
        {
          if(firstPass)
          {
            // The first selected series is clamped so it starts no earlier than the window start.
            // For example, with a 10 minute window, a series starting 30 minutes ago is cut to now
            // − 10min.
            if(((BAbsTime)minTime).isAfter(windowStart))
            {
               min = minTime;
            }
            else
            {
               min = windowStart;
            }
            firstPass = false;
          }
          else if((SortUtil.compare(minTime, min)) > 0)
          {
            min = minTime;
          }
        }
      }
    }
    return(min);
  }

  /**
   * returns the time window to display.
   */
  public BRelTime getTimeWindow()
  {
    return(timeWindow);
  }

  /**
   * returns the last known time for the data set within our BTableSeries.
   **/
  public Object getLastTime(int index)
  {
    return(chartItems[index].liveChartSeries.getMaxTime());
  }


  /**
   * adds the current value of the control point to the series of the specified item.
   **/
  public void valueChanged(BObject c, int index)
  {

    try
    {
      // *** the index is passed in by the BLiveValueChartBinding. ***

      if(c.getType().is(BControlPoint.TYPE) && (chartItems[index] != null && chartItems[index].liveChartSeries != null) && isValidValue(c, index))
      {
        // The sample is stamped with local time now, not the point's timestamp, and passes the
        // zoom state so a zoomed view is not disturbed.
        chartItems[index].liveChartSeries.addData(getCurrentTime(), ((BControlPoint) c).getStatusValue().getValueValue(), (((BControlPoint) c).getStatus()).getBits(), pane.getCanvas().isZoomed());
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }

  }

  // *** updates the list item icon based on the point's status and clears the first data flag. always returns true. ***
  public boolean isValidValue(BObject c, int index)
  {
    try
    {
      BStatus currentStatus = BStatus.make(((BControlPoint) c).getStatus().getBits());
      // The list icon changes only when validity flips, so a steady status does not rewrite the
      // list item.
      if(currentStatus.isValid() == true)
      {
        if(!chartItems[index].isValid)
        {
          historyList.setItem(index, chartItems[index].name);
          chartItems[index].isValid = true;
        }
      }
      // *** else the data is not valid... ****
      else if(chartItems[index].isValid)
      {
        // *** change the image to the error icon. ***
        historyList.setItem(index, BImage.make("module://icons/x16/error.png"), chartItems[index].name);
        chartItems[index].isValid = false;
      }

      // *** clear the first data flag. ****
      if(!chartItems[index].firstLiveData)
      {
        return(true);
      }
      else
      {
          chartItems[index].firstLiveData = false;
          return(true);
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      return(true);
    }
  }

  /**
   * returns the history extension for the specified history.
   **/
  protected BHistoryExt getHistoryExtension(BIHistory h)
  {
    try
    {
      BHistoryConfig hc = h.getConfig();

      // *** get the fully qualified path and resolve. ***
      BOrd ord = hc.getSourceHandle();

      // *** no source handle, so there is no history extension to find. ***
      if(ord == null || ord.isNull())
      {
          return(null);
      }

      // *** resolve the history service from the active ord of the shell. ***
      BWbShell shell = builder.getWbShell();

      if(shell == null)
      {
        return(null);
      }

      // The history service is found under the shell's active ord, and the config's source handle
      // is resolved against that service.
      BOrd ordHist = BOrd.make(shell.getActiveOrd(), "service:" + BHistoryService.TYPE.toString());
      BComponent serv = (BComponent)ordHist.get();

      if(serv == null)
      {
        return(null);
      }

      // *** resolve the fully qualified ord. ***
      return((BHistoryExt) ord.resolve(serv).get());
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      return(null);
    }
  }

  /**
   * obtain the timezone from the resolved history extension.
   **/
  private final BTimeZone getHistoryTimeZone(BHistoryExt historyExt)
  {
    try
    {
      try
      {
        // **** By default set the timzone to this machines's timezone. ***
        timeZone = BTimeZone.DEFAULT;

        // **** find the timezone from the history extension. ****
        if(historyExt != null)
        {
          BHistoryConfig historyConfig = historyExt.getHistoryConfig();
          if(historyConfig != null)
          {
            timeZone = historyConfig.getTimeZone();
          }
        }
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
    catch(Throwable t)
    {
    }
    return(timeZone);
  }

  /**
   * ensures that the history extension that is the source for this collection is enabled
   * and is not a string history extension.
   */
  private final boolean isValidHistoryExtension(BHistoryExt historyExt)
  {
    Type type = historyExt.getType();
    // String COV and string interval extensions and disabled extensions have no live numeric or
    // enum values to chart.
    if(type.is(BStringCovHistoryExt.TYPE) || (type.is(BStringIntervalHistoryExt.TYPE)) || historyExt.getEnabled() == false)
    {
      return(false);
    }
    return(true);
  }

  /////////////////////////////////////////////////////////////////
  // Widget
  /////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    split.computePreferredSize();
    setPreferredSize(split.getPreferredWidth(), split.getPreferredHeight());
  }

  public void doLayout(BWidget[] kids)
  {
    split.setBounds(0, 0, getWidth(), getHeight());
  }

  /**
   * Loads a class by name; unless wantArrayClass is set, returns the component type of the loaded array class.
   **/
  static Class loadClass(String className, boolean wantArrayClass)
  {
    try
    {
      Class c = Class.forName(className);
      if (wantArrayClass)
        return c;
      else
        return c.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
    static Class historyPointListItemClass;

  /////////////////////////////////////////////////////////////////
  // Initialization
  /////////////////////////////////////////////////////////////////

  /**
   * Default to 5000 samples, show 5000 points.
   */
  private final void initDefaults()
  {
    // Used when no point list supplies values and for a single extension. A point list overwrites
    // these in initializeChartItems.
    maxSamples                = 5000;
    maxVisible                = 5000;
    timeWindow                = BRelTime.make(DEFAULT_TIME_WINDOW);
    backgroundColor           = BColor.NULL;
    showHorizontalGridLines   = true;
    showVerticalGridLines     = true;
    // Restored by the list toggle when no position was saved. It starts at 0.0 in the constructor,
    // so the first toggle opens the list to this value.
    splitDividerPosition               = SPLIT_DEFAULT_POSITION;
    loading                   = false;
  }

  /**
   * Default constructor.
   */
  public BLiveHistoryChartEditor()
  {
    initDefaults();
  }

  /**
   * public constructor.
   * @param builder editor instance.
   **/
  public BLiveHistoryChartEditor(BLiveHistoryChart builder)
  {
    initDefaults();

    this.builder = builder;

    // ** primary widget layout into a split pane.
    split = new BSplitPane();

    // **** set default to chart view. ****
    split.setDividerPosition(0.0);

    // *** left side is the configuration window. ****
    config = new BEdgePane();
    historyList = new BCheckList();
    // Every check or uncheck in the list invokes buildChart, which is why load suppresses it with
    // the loading flag.
    linkTo("listLink", historyList, BCheckList.selectionModified, buildChart);

    // *** build the controller for picking the history collection. ****
    config.setCenter(new BScrollPane(historyList));
    split.setWidget1(config);

    // ** add the 'split' split pane into the main builder.
    add("split", split);

    // ** right side is the resulting chart view. ****
    chartPane = new BEdgePane();

    BGridPane toolbar = new BGridPane(2);
    toolbar.setStretchColumn(1);
    toolbar.setColumnGap(4);
    toolbar.setHalign(BHalign.fill);

    // *** obtain the default timerange ***
    timeRange = BDynamicTimeRange.DEFAULT;

    // *** initialize commands ***
    initCommands();

    // *** construct a toggle buton for delta values. ****
    BToggleButton tb = new BToggleButton(deltaCmd, false, true);
    tb.setSelected(false);
    tb.setVisible(true);
    toolbar.add(null, tb);

    // *** button to toggle the item list view. ****
    BButton b = new BButton(lex.getText("chartBuilder.toggleItemListView"));
    toolbar.add(null, b);
    add("toggleItemListViewLink", new BLink(b, BButton.actionPerformed, toggleItemListView));

    // *** check to see if the user wants to see the time range bar. ****
    if(getShowTimeRangeEditor())
    {
      toolbar.add(null, new BLabel(lex.getText("chartBuilder.timeRange")));
      // The editor is made for the default type and then loaded with the current range.
      timeRangeEd = BWbFieldEditor.makeFor(BDynamicTimeRange.DEFAULT);
      timeRangeEd.loadValue(timeRange);
      toolbar.add(null, timeRangeEd);
    }

    // **** add the tool bar to the live history panel ***
    chartPane.setTop(new BBorderPane(toolbar, BInsets.make(0.0, 0.0, 4, 0.0)));

    // *** add the chartPaneContainer to the split pane. ***
    split.setWidget2(chartPane);
  }

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  private class ChartItems
  {
    private LiveChartSeries liveChartSeries;
    private BIHistory history;        // *** resolved history collection ***
    private boolean enabled;          // *** valid history occurrence. ***
    /**
     * Set when a series exists from an earlier build and should be reused instead of queried
     * again.
     */
    private boolean alreadySelected;  // *** only create new tableSeries ONCE! ***
    private boolean deltaEnabled;     // *** support delta values. ***
    /**
     * Set when a series is created and cleared on the first live value.
     */
    private boolean firstLiveData;    // *** no live data received yet. ***
    private boolean isValid;          // *** is the latest data known valid or not valid? ***

    // *** HistoryPointListItem variables ***

    private String name;                  // *** name of item to display. ***
    private BOrd historyExtensionOrd;     // *** the source history extension. ***
    private boolean displayOnStartup;     // *** should this be make visible when displaying the chart? ***
    private BRelTime startTime;           // *** the 'start' of a custom timeRange as relative to now. ***
    private BSampleRate sampleRate;       // *** time period. ***
    private BColor lineColor;             // *** the default color of this point's chart. ***
    private BPen pen;                     // *** the pen going used to draw the chart. ***
    private BAxisBound minAxisBound;      // *** axis minimum auto / fixed ***
    private BAxisBound maxAxisBound;      // *** axis maximum auto / fixed ***
    private BAxis valueAxis;              // *** chart axis listing    ***
  }
}
