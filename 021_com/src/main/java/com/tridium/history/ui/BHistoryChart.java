/*
 * Workbench view that charts one history's records against time, taking either a history or a
 * history extension as its value. doLoadValue resolves the history, sets up the delta, live-update
 * and interpolate-tail toggles and the time range (from properties, the history's own timestamps
 * or state saved per ord), then queries. doQuery adds time-range and delta parameters to the
 * history ord, resolves it to a table, and hands it to loadData, which builds a line or discrete
 * chart. With live updates on, a nested subscriber on the current history calls doLiveUpdate,
 * which fetches only records after lastTimestamp and combines them with the previous result. A
 * Clock ticket repeats refresh while interpolate tail is selected, and syncObj keeps queries from
 * interleaving.
 */
package com.tridium.history.ui;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.bql.util.BDynamicTimeRangeType;
import com.tridium.history.BHistory;
import com.tridium.history.BHistoryDeltaQuery;
import com.tridium.history.BHistoryTimeQuery;
import com.tridium.history.fox.BFoxHistory;
import com.tridium.workbench.fieldeditors.BDynamicTimeRangeFE;

import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.chart.BAbsTimeAxis;
import javax.baja.chart.BAxis;
import javax.baja.chart.BAxisDimension;
import javax.baja.chart.BChart;
import javax.baja.chart.BChartPane;
import javax.baja.chart.BDiscreteAxis;
import javax.baja.chart.BDiscreteLineChart;
import javax.baja.chart.BLineChart;
import javax.baja.chart.BNumericAxis;
import javax.baja.chart.ChartSpec;
import javax.baja.chart.SimpleChartModel;
import javax.baja.chart.TableSeries;
import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.IntHashMap;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbView;

/**
 * The show* properties decide which widgets rebuildToolbar places in the toolbar. The default*
 * properties seed the toggles and the time range each time a value is loaded.
 */
public class BHistoryChart
  extends BWbView
{
  // Property Support Methods

  public boolean getShowTimeRangeEditor()               { return getBoolean(showTimeRangeEditor); }
  public void setShowTimeRangeEditor(boolean val)       { setBoolean(showTimeRangeEditor, val, null); }

  /**
   * DEFAULT here means no fixed range, and doLoadValue then derives one from the history's own
   * timestamps and record count.
   */
  public BDynamicTimeRange getDefaultTimeRange()               { return (BDynamicTimeRange)get(defaultTimeRange); }
  public void setDefaultTimeRange(BDynamicTimeRange val)       { set(defaultTimeRange, val, null); }

  public boolean getShowDeltaEditor()               { return getBoolean(showDeltaEditor); }
  public void setShowDeltaEditor(boolean val)       { setBoolean(showDeltaEditor, val, null); }

  public boolean getDefaultDelta()               { return getBoolean(defaultDelta); }
  public void setDefaultDelta(boolean val)       { setBoolean(defaultDelta, val, null); }

  public boolean getShowLiveUpdates()               { return getBoolean(showLiveUpdates); }
  public void setShowLiveUpdates(boolean val)       { setBoolean(showLiveUpdates, val, null); }

  public boolean getDefaultLiveUpdates()               { return getBoolean(defaultLiveUpdates); }
  public void setDefaultLiveUpdates(boolean val)       { setBoolean(defaultLiveUpdates, val, null); }

  public boolean getShowInterpolateTail()               { return getBoolean(showInterpolateTail); }
  public void setShowInterpolateTail(boolean val)       { setBoolean(showInterpolateTail, val, null); }

  public boolean getDefaultInterpolateTail()               { return getBoolean(defaultInterpolateTail); }
  public void setDefaultInterpolateTail(boolean val)       { setBoolean(defaultInterpolateTail, val, null); }

  //
  // Action Support Methods

  public void query()               { invoke(query, null, null); }

  /**
   * Runs doLiveUpdate(false), which queries only when an update was put off while the chart was
   * zoomed.
   */
  public void liveUpdate()             { invoke(liveUpdate, null, null); }

  /**
   * Runs doRefresh, which also re-arms or drops the interpolate-tail timer.
   */
  public void refresh()             { invoke(refresh, null, null); }

  // Type

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////////////

  public BHistoryChart()
  {
    // Must run before the buttons below are built, because each toggle button is created from a
    // command this call assigns.
    initCommands();

    BEdgePane edge = new BEdgePane();

    timeRangeEd = new BDynamicTimeRangeFE();
    // TODAY is only a starting value, since doLoadValue always loads a range into this editor
    // before querying.
    timeRangeEd.loadValue(BDynamicTimeRange.TODAY);
    // The show* flags read here are the property defaults at construction time; later changes
    // reach the toolbar through changed() and rebuildToolbar.
    timeRangeEd.setVisible(getShowTimeRangeEditor());

    deltaEd = new BToggleButton(deltaCmd, false, true);
    deltaEd.setSelected(false);
    deltaEd.setVisible(getShowDeltaEditor());

    liveUpdatesToggle = new BToggleButton(liveUpdatesCmd, false, true);
    liveUpdatesToggle.setSelected(false);
    liveUpdatesToggle.setVisible(getShowLiveUpdates());

    interpolateTailToggle = new BToggleButton(interpolateTailCmd, false, true);
    interpolateTailToggle.setSelected(false);
    // getEnableInterpolateTail returns false while the live-updates toggle is unselected, so this
    // toggle always starts disabled.
    interpolateTailToggle.setEnabled(getEnableInterpolateTail());
    interpolateTailToggle.setVisible(true);

    // Shown in the status bar through getViewStatusBarSupplement, and only made visible while live
    // updates run.
    liveUpdatesStatus = new BLabel(
      lex.getText("history.liveUpdates.inProgress"), BHalign.right);
    liveUpdatesStatus.setVisible(false);

    BToolBar toolbar = new BToolBar();
    // getToolbar relies on this exact nesting: edge top, then a border pane with a 5-pixel bottom
    // inset, then the toolbar.
    edge.setTop(new BBorderPane(toolbar, 0.0, 0.0, 5, 0.0));
    edge.getTop().setVisible(getShowDeltaEditor() || getShowLiveUpdates() ||
                             getShowTimeRangeEditor());

    BChartPane chartPane = new BChartPane();
    chartPane.getCanvas().setShowHorizontalGridLines(true);
    chartPane.getCanvas().setShowVerticalGridLines(true);
    // getChartPane and popChartPane rely on the center being a border pane whose content is the
    // chart pane.
    edge.setCenter(new BBorderPane(chartPane, BBorder.inset, BInsets.NULL));
    setContent(edge);

    // Has to follow setContent, because rebuildToolbar finds the toolbar through getContent().
    rebuildToolbar();

    // re-query when the time range changes, live update when zoomed out
    linkTo("rangeLink", timeRangeEd, BWbFieldEditor.setModified, query);
    // A zoom-out fires liveUpdate, which runs any query that doLiveUpdate put off while zoomed.
    linkTo("zoomOutLink", chartPane, BChartPane.hidePanRequested, liveUpdate);
  }

  /**
   * Return the view tool bar with the live updates
   * and delta commands.
   */
  public BToolBar getViewToolBar()
  {
    // Builds a new toolbar on every call and keeps its live-updates button so the command can
    // later swap that button's play and pause image.
    BToolBar newToolBar = new BToolBar();
    toolBarLiveUpdatesButton = newToolBar.add("liveUpdates", liveUpdatesCmd);
    newToolBar.add("delta", deltaCmd);
    return newToolBar;
  }

  public BWidget getViewStatusBarSupplement()
  {
    return liveUpdatesStatus;
  }

////////////////////////////////////////////////////////////////////////
// Command Initializers
////////////////////////////////////////////////////////////////////////

  /**
   * Init all the commands
   */
  private final void initCommands()
  {
    // Toggling delta re-runs the query, and doQuery reads deltaCmd.isSelected() into the ord's
    // delta parameter.
    deltaCmd = new ToggleCommand(this, lex.module, "command.delta")
    {
      final BHistoryChart chart = BHistoryChart.this;

      public final CommandArtifact doInvoke()
      {
        chart.query();
        return null;
      }
    };

    liveUpdatesCmd = new ToggleCommand(this, lex.module, "command.liveUpdates")
    {
      final BHistoryChart chart = BHistoryChart.this;

      public final CommandArtifact doInvoke()
      {
        // The command is disabled when the loaded history cannot be subscribed, so invoking it
        // then does nothing.
        if (!isEnabled()) return null;

        // lastUpdateState remembers the last handled selection, so invoking with an unchanged
        // selection neither subscribes nor unsubscribes a second time.
        boolean b = isSelected();
        // check to see if is current state
        if (b == chart.lastUpdateState) return null;
        chart.lastUpdateState = b;

        if (chart.currentHistory != null)
        {
          if (b)
          {
            // relayoutSync makes the status label appear at once instead of at the next layout
            // pass.
            chart.liveUpdatesStatus.setVisible(true);
            chart.liveUpdatesStatus.relayoutSync();
            // Subscribes the shared subscriber, whose events drive doLiveUpdate(true); the context
            // comes from HistorySourceSubscriber.makeAsyncContext.
            chart.currentHistory.subscribe(
              chart.mySubscriber,
              HistorySourceSubscriber.makeAsyncContext(chart.getCurrentContext()));
          }
          else
          {
            chart.currentHistory.unsubscribe(
              chart.mySubscriber,
              HistorySourceSubscriber.makeAsyncContext(chart.getCurrentContext()));
          }
        }

        if (b)
        {
          // The image shows pause while updates run and play while they are stopped, and is set on
          // the command, the optional view-toolbar button and the embedded toggle.
          icon = PAUSE_ICON;

          if (toolBarLiveUpdatesButton != null)
            toolBarLiveUpdatesButton.setImage(PAUSE_ICON);
          liveUpdatesToggle.setImage(PAUSE_ICON);
          // check to see what we should set
          interpolateTailToggle.setEnabled(getEnableInterpolateTail());
          interpolateTailToggle.setSelected(getDefaultInterpolateTail());
        }
        else
        {
          chart.liveUpdatesStatus.setVisible(false);
          chart.liveUpdatesStatus.relayoutSync();
          icon = PLAY_ICON;
          if (toolBarLiveUpdatesButton != null)
            toolBarLiveUpdatesButton.setImage(PLAY_ICON);
          liveUpdatesToggle.setImage(PLAY_ICON);
          // Turning live updates off always forces interpolate tail off and disabled.
          interpolateTailToggle.setEnabled(false);
          interpolateTailToggle.setSelected(false);
        }
        // refresh re-queries and then re-arms or cancels the interpolate-tail timer to match the
        // new toggle state.
        chart.refresh();
        return null;
      }
    };

    interpolateTailCmd = new ToggleCommand(this, lex.module, "command.interpolateTail")
    {
      final BHistoryChart chart = BHistoryChart.this;

      public final CommandArtifact doInvoke()
      {
        // loadData reads the toggle's selection when building the series, so a refresh redraws
        // with the new setting.
        chart.refresh();
        return null;
      }
    };
  }

////////////////////////////////////////////////////////////////////////
// View Implementation Model
////////////////////////////////////////////////////////////////////////

  /**
   * Load the current value. Tracks the current BHistory and
   * unsubscribes from the previous one when the history changes.
   */
  public void doLoadValue(BObject obj, Context cx)
  {
    // getHistory caches by identity of the value, so reloading the same object returns the same
    // history instance.
    BIHistory newSource = getHistory(obj);
    // it better be a BHistory
    if (newSource instanceof BHistory)
    {
      // a BFoxHistory replaces the current history unless it is the same one
      if( newSource instanceof BFoxHistory)
      {
        // unsubscribe from the old history before switching
        if( newSource != currentHistory )
        {
          try
          {
            // Any exception from unsubscribing is ignored so the switch to the new history still
            // happens.
            currentHistory.unsubscribe(
              mySubscriber,
              HistorySourceSubscriber.makeAsyncContext(cx));
          }
          catch (Exception e)
          {
          }
          currentHistory = (BHistory)newSource;
        }
      }
      else if( currentHistory != null )
      {
        if( currentHistory.getId().equals(newSource.getId() ))
        {
          // Same history id: keeps the already-tracked instance, so its existing subscription and
          // newSource refer to the same object.
          newSource = currentHistory;
        }
        else
        {
          try
          {
            currentHistory.unsubscribe(
              mySubscriber,
              HistorySourceSubscriber.makeAsyncContext(cx));
          }
          catch (Exception e)
          {
          }
          currentHistory = (BHistory)newSource;
        }
      }
      else
      {
        currentHistory = (BHistory)newSource;
      }
    }
    else
    {
      // A source that is not a BHistory cannot be tracked; the old subscription is dropped and
      // currentHistory cleared, which disables live updates below.
      if ( currentHistory != null )
      {
        try
        {
          currentHistory.unsubscribe(
            mySubscriber,
            HistorySourceSubscriber.makeAsyncContext(cx));
        }
        catch (Exception e) {}
      }
      currentHistory = null;
    }

    // tzContext carries the history's time zone to the time-range editor, here and later in
    // restoreState.
    tzContext = new BasicContext(cx, BFacets.make("TimeZone",
      newSource.getConfig().getTimeZone()));

    // enable or disable the delta command based on whether or not the
    // history is numeric or not
    deltaEnabled =
      newSource.getRecordType().getResolvedType().is(
        BNumericTrendRecord.TYPE);
    // Delta is only offered for numeric trend records; deltaEd's default selection further down is
    // gated by the same flag.
    deltaCmd.setEnabled(deltaEnabled);

    boolean subscribable = false;
    // Live updates need a tracked BHistory that reports it can be subscribed in this context.
    if ((currentHistory != null) && currentHistory.canSubscribe(cx))
    {
      subscribable = true;
    }

    // configure live updates
    liveUpdatesCmd.setEnabled(subscribable);
    // getEnableInterpolateTail depends on the live-updates toggle, which at this point still holds
    // its previous selection.
    interpolateTailCmd.setEnabled(getEnableInterpolateTail());

    // Placed after currentHistory and deltaEnabled are settled, since rebuildToolbar reads both to
    // choose its widgets.
    rebuildToolbar();

    // if there is no default time range, then use the start and end time
    BDynamicTimeRange tr = getDefaultTimeRange();
    // With DEFAULT the range runs from the first record to an open end. Above 500 records it
    // narrows to one day: today if the last record is from today, otherwise from midnight of the
    // last record's day. For example, 1200 records whose last one is from yesterday at 14:30 give
    // a range starting yesterday at 00:00. Exactly 500 records keeps the full range.
    if (tr.equals(BDynamicTimeRange.DEFAULT))
    {
      // uses first timestamp to end as default time range
      timeRangeEd.loadValue(
        BDynamicTimeRange.make(newSource.getFirstTimestamp(), BAbsTime.NULL),
        tzContext);

      // if there are many records perform a query for today instead of
      // start to end
      int cnt = newSource.getRecordCount();
      BAbsTime lastTime = newSource.getLastTimestamp();
      if (cnt > 500)
      {
        // dateEquals compares only the date part, so any record from today selects TODAY.
        if (Clock.time().dateEquals(lastTime))
        {
          timeRangeEd.loadValue(BDynamicTimeRange.TODAY, tzContext);
        }
        // otherwise start at the beginning of the day of the last record
        else
        {
          // timeOfDay(0, 0, 0, 0) moves the last timestamp to midnight of the same day;
          // BAbsTime.NULL leaves the end open.
          BDynamicTimeRange defTR = BDynamicTimeRange.make(
            lastTime.timeOfDay(0, 0, 0, 0),
            BAbsTime.NULL);
          timeRangeEd.loadValue(defTR, tzContext);
        }
      }
    }
    else
    {
      // use the default time range property
      timeRangeEd.loadValue(tr, tzContext);
    }

    // set to default delta
    deltaEd.setSelected(deltaEnabled && getDefaultDelta());

    // Live updates start selected only when the history can be subscribed and defaultLiveUpdates
    // is true.
    liveUpdatesToggle.setSelected(subscribable && getDefaultLiveUpdates());

    // Interpolate tail defaults on only when live updates ended up selected.
    interpolateTailToggle.setSelected(liveUpdatesToggle.getSelected() &&
      getDefaultInterpolateTail());

    // restore old state
    restoreState(toKey());

    //
    // If the cx has the facet syncHistoryLoad then check if it is true or false.

    // By default Fox histories load asynchronously, and everything else
    // loads synchronously
    boolean syncLoad = !(newSource instanceof BFoxHistory);

    // A syncHistoryLoad boolean facet overrides the default; for example, a Fox history loaded
    // with syncHistoryLoad=true is queried in this thread.
    if (cx != null)
    {
      BObject facet = cx.getFacet("syncHistoryLoad");
      if (facet instanceof BBoolean)
      {
        syncLoad = ((BBoolean)facet).getBoolean();
      }
    }

    // doQuery() runs here as a user-initiated query with the busy cursor, while query() invokes
    // the action.
    if (syncLoad)
    {
      // perform the history query synchronously
      doQuery();
    }
    else
    {
      // perform the history query asynchronously
      query();
    }

    // schedule a periodic refresh when interpolating the tail
    if (interpolateTailToggle.isSelected())
    {
      // Schedules the refresh action once; doRefresh schedules the next one, which makes the
      // refresh repeat.
      ticket = Clock.schedule(this, INTERPOLATE_TAIL_INTERVAL, refresh, null);
    }
  }

  /**
   * A zoomed chart is left untouched, because loadData resets zoom; only the timer handling below
   * runs then.
   */
  public void doRefresh()
  {
    // Uses the non-user path: no busy cursor, no error dialog, and an incremental fetch when a
    // previous load left lastTimestamp set.
    if(!getChartPane().isZoomed(BAxisDimension.x) &&
      !getChartPane().isZoomed(BAxisDimension.y))
    {
      if (getCurrentValue() != null)
      {
        // this will end up getting a BObject and querying for interpolate
        // tail if it makes sense to do so
        doQuery(false);
      }
      else
      {
        // Without a loaded value there is nothing to query, so only the interpolate-tail toggle
        // state is updated.
        refreshInterpolateTail();
      }
    }
    // now if interpolate tail => schedule one more
    if (ticket != null)
    {
      // Any pending tick is cancelled first, so at most one refresh is ever scheduled.
      ticket.cancel();
      ticket = null;
    }
    if (interpolateTailToggle.isSelected())
    {
      ticket = Clock.schedule(this, INTERPOLATE_TAIL_INTERVAL, refresh, null);
    }
  }

  /**
   * Saving does not change the value; it only drops the live-update subscription and forgets the
   * tracked history.
   */
  protected BObject doSaveValue(BObject obj, Context cx)
  {
    if( currentHistory != null )
    {
      try
      {
        currentHistory.unsubscribe(
          mySubscriber,
          HistorySourceSubscriber.makeAsyncContext(cx));
      }
      catch (Exception e)
      {
      }
      currentHistory = null;
    }
    return obj;
  }

  /**
   * Stopped when view is removed from Workbench
   */
  public void stopped()
    throws Exception
  {
    // cancel timer
    if (ticket != null)
    {
      // Cancelled so no scheduled refresh fires on a view that has been removed.
      ticket.cancel();
      ticket = null;
    }

    if( currentHistory != null )
    {
      try
      {
        // No context is at hand here, so the async context is made from null.
        currentHistory.unsubscribe(
          mySubscriber,
          HistorySourceSubscriber.makeAsyncContext(null));
      }
      catch (Exception e)
      {
      }
      currentHistory = null;
    }

    // Called after local cleanup so the subscription and timer are gone before the base class
    // stops the view.
    super.stopped();
  }

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////

  public void doQuery()
  {
    // User-initiated: shows the busy cursor, reports a bad range in a dialog, and always replaces
    // the data rather than appending.
    doQuery(true);
  }

  /**
   * Disables and clears the toggle whenever interpolate tail is not currently allowed; the null
   * check covers calls before the toggle exists.
   */
  private final void refreshInterpolateTail()
  {
    if (interpolateTailToggle != null)
    {
      interpolateTailToggle.setEnabled(getEnableInterpolateTail());
      if (!getEnableInterpolateTail())
      {
        interpolateTailToggle.setSelected(false);
      }
    }
  }

  /**
   * Holds syncObj, which doLiveUpdate also holds, so a live update and a query never run at the
   * same time.
   */
  public void doQuery(boolean userInitiated)
  {
    synchronized(syncObj)
    {
      // update interpolate tail stuff
      refreshInterpolateTail();

      BWidgetShell shell = getShell();

      // The busy cursor is shown only for user queries, and the finally block below always undoes
      // it.
      if (shell != null && userInitiated)
        shell.enterBusy();

      try
      {
        // The history is looked up from the current value on each query, using getHistory's cache.
        BIHistory history = getHistory(getCurrentValue());

        BITable data = null;
        // When true, the new rows are appended to lastQueryResult instead of replacing it.
        boolean together = false;

        // Determine if auto-refresh data should be appended to current data
        // and what the time range query should be.
        BDynamicTimeRange tr;
        try
        {
          // saveValue throws for an invalid range, which the catch below turns into a dialog and a
          // rethrow.
          tr = (BDynamicTimeRange)timeRangeEd.saveValue();

          // auto-refresh
          if (!userInitiated)
          {
            // Incremental fetching needs a previous load; an empty or first load leaves
            // lastTimestamp NULL and forces a full query.
            if (!BAbsTime.NULL.equals(lastTimestamp))
            {
              // query for data later than last value
              //
              BAbsTime start = lastTimestamp.add(BRelTime.make(1));
              // The dynamic range is evaluated at the current time in the history's time zone.
              BAbsTime now = BAbsTime.make(System.currentTimeMillis(),
                history.getConfig().getTimeZone());

              BAbsTime s = tr.getStartTime(now);
              // only append when the time range starts before the
              // data already loaded
              if (BAbsTime.NULL.equals(s) ||
                  (start.isAfter(s)))
              {
                BAbsTime e = tr.getEndTime(now);

                // query from the last loaded record up to the end
                // of the time range
                if (BAbsTime.NULL.equals(e) ||
                    (start.isBefore(e)))
                {
                  tr = BDynamicTimeRange.make(start, e);

                  together = true;
                }
                else
                {
                  // no newer data can fall within the time range,
                  // nothing to do
                  return;
                }
              }
            }
          }
        }
        catch(Exception e)
        {
          // invalid time range
          if (userInitiated)
          {
            // The dialog is shown only for user queries; auto-refresh failures only propagate.
            BDialog.error(this,
              lex.getText("timerange.error"),
              lex.getText("timerange.checkRange"), e);
          }
            // Rethrown so the query stops; the finally block still marks the chart ready and exits
            // busy.
            throw new BajaRuntimeException(e);
        }

        // The parameters are inserted into the ord text after the history segment. "history:/s/h"
        // becomes "history:/s/h?<range params>;delta=false". In "history:/s/h|x" the part from the
        // first bar after "history:" is kept after the parameters. If there is no such bar, the
        // parameters go at the end.
        BOrd src = history.getOrdInSession();
        BOrd querySrc = null;
        StringBuffer sb = new StringBuffer();
        sb.append("?").append(tr.toOrdParams());

        sb.append(";").append("delta=")
          .append(String.valueOf(deltaCmd.isSelected()));

        String ordTxt = src.toString();
        String after = "";

        int barIdx = ordTxt.indexOf("|", ordTxt.indexOf("history:"));

        // A bar at index 0 or none at all (-1) leaves the text whole and the parameters are simply
        // appended.
        if (barIdx > 0)
        {
          after = ordTxt.substring(barIdx);
          ordTxt = ordTxt.substring(0, barIdx);
        }

        sb.insert(0, ordTxt);
        sb.append(after);

        querySrc = BOrd.make(sb.toString());

        // Resolved relative to the history's absolute ord, and the resulting collection is turned
        // into a table for the chart.
        BOrd fullQuery = BOrd.make(history.getAbsoluteOrd(), querySrc);
        data = ((BICollection)fullQuery.normalize().resolve().get()).toTable();

        // Only results of the same query class can be combined; for example, toggling delta
        // between loads gives mismatched types.
        if (together)
        {
          if ((data != null) && (data.size() > 0))
          {
            if( lastQueryResult instanceof BHistoryTimeQuery &&
              data instanceof BHistoryTimeQuery)
            {
              data = ((BHistoryTimeQuery)lastQueryResult).combine(
                (BHistoryTimeQuery)data);
            }
            else if ( lastQueryResult instanceof BHistoryDeltaQuery &&
              data instanceof BHistoryDeltaQuery )
            {
              data = ((BHistoryDeltaQuery)lastQueryResult).combine(
                (BHistoryDeltaQuery)data);
            }
            else
            {
              // results cannot be combined, do a full query instead
              doQuery(true);
              return;
            }
          }
          else
          {
            // No new rows: the previous result is reloaded so the chart still redraws, for example
            // to move an interpolated tail forward.
            data = lastQueryResult;
          }
        }

        // load the data into the chart
        try
        {
          // loadData throws when the table has no value column or the values are neither numeric
          // nor enum; the dialog reports it.
          loadData(data, history);
        }
        catch (Exception e)
        {
          BDialog.error(this, BDialog.TITLE_ERROR,
            lex.getText("historyChart.noChartableValue"), e);
          return;
        }
      }
      finally
      {
        // Set even when the query fails, so isReady means a query has finished, not that it
        // succeeded.
        chartReady = true;

        if (shell != null && userInitiated)
          shell.exitBusy();
      }
    }
  }


  /**
   * Chooses the chart by the value column's type: numeric values get a line chart on a numeric
   * axis, enums a discrete line chart whose axis range comes from getEnumRange, and any other type
   * throws.
   */
  public void loadData(BITable data, BIHistory history)
  {
    history.getId();

    BChartPane pane = getChartPane();
    // The table must have a column named "value"; together with "timestamp" it feeds the series
    // below.
    Column valueCol = data.getColumns().get("value");

    if (valueCol == null)
    {
      throw new RuntimeException("No value column");
    }

    Type valType = valueCol.getType();

    BAxis yAxis = null;
    BChart chart = null;
    if (valType.is(BINumeric.TYPE))
    {
      yAxis = new BNumericAxis();
      chart = new BLineChart();
    }
    else if (valType.is(BEnum.TYPE))
    {
      BDiscreteAxis discreteAxis = new BDiscreteAxis();
      yAxis = discreteAxis;
      discreteAxis.setRange(getEnumRange(data, valueCol));
      chart = new BDiscreteLineChart();
    }
    else
    {
      throw new RuntimeException("Value has invalid type " + valType);
    }

    SimpleChartModel model = new SimpleChartModel();

    // The header shows the history's full display name.
    pane.getHeader().setTitle(
      history.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));

    TableSeries s =
      new TableSeries(
        null,
        data,
        "timestamp",
        "value");

    // Falls back to the property default when the toggle has not been created.
    boolean interpolateTail;
    if (interpolateTailToggle != null)
    {
      interpolateTail = interpolateTailToggle.getSelected();
    }
    else
    {
      interpolateTail = getDefaultInterpolateTail();
    }

    s.setInterpolateTail(interpolateTail);

    // The x axis uses the history's time zone, so timestamps show in the same zone as the
    // time-range editor.
    ChartSpec spec = new ChartSpec(
      s,
      new BAbsTimeAxis(history.getConfig().getTimeZone()),
      yAxis);

    model.add(spec);
    chart.setModel(model);

    // The chart is stored under the name "chart", so the previous one is removed before its
    // replacement is added.
    if (pane.get("chart") != null)
    {
      pane.remove("chart");
    }

    pane.add("chart", chart);
    // Every load resets zoom, which is why doRefresh and doLiveUpdate hold back while the user is
    // zoomed in.
    pane.noZoom();
    pane.getCanvas().setZoomed(false);

    try
    {
      int size = data.size();
      // remember the last record for incremental refreshes
      if (size > 0)
      {
        // The last row is taken as the newest, and its timestamp becomes the start point for the
        // next incremental query.
        BHistoryRecord rec = (BHistoryRecord)data.get(size-1);
        lastTimestamp = rec.getTimestamp();
        lastQueryResult = data;
      }
      else
      {
        // An empty result clears both fields, so the next auto-refresh does a full query instead
        // of appending.
        lastTimestamp = BAbsTime.NULL;
        lastQueryResult = null;
      }
    }
    catch (Exception r)
    {
      // A failure here only leaves the previous incremental state in place; the chart itself is
      // already loaded.
      r.printStackTrace();
    }

    pane.relayout();
  }

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////

  public void doLiveUpdate()
  {
    // Not forced: queries only if an earlier live update was put off by zoom.
    doLiveUpdate(false);
  }

  private final void doLiveUpdate(boolean force)
  {
    // Nothing happens while live updates are off, even for forced calls from the subscriber.
    if (!liveUpdatesCmd.isSelected()) return;

    BChartPane pane = getChartPane();

    synchronized(syncObj)
    {
      // While zoomed the update is only recorded in shouldUpdate. For example, an event during
      // zoom sets the flag, and the later zoom-out fires liveUpdate, which runs the query.
      if (pane.isZoomed(BAxisDimension.x) ||
        pane.isZoomed(BAxisDimension.y))
      {
        shouldUpdate = true;
      }
      else if ((force || shouldUpdate) )
      {
        shouldUpdate = false;
        // Clears the flag before querying, so one pending update triggers at most one incremental
        // query.
        doQuery(false);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private final Object[] getEnumRange(BITable data, Column valCol)
  {
    // Order of preference: the column's "range" facet if it has ordinals, then the range of the
    // first value if it is an enum, then the distinct values themselves. For an empty table, a
    // concrete frozen enum type supplies its range; otherwise the result is empty.
    Object enumRangeObj = null;
    BFacets facets = valCol.getFacets();
    if (facets != null) enumRangeObj = facets.get("range");
    if ((enumRangeObj != null) &&
      (enumRangeObj instanceof BEnumRange) &&
      ((BEnumRange)enumRangeObj).getOrdinals().length != 0)
    {
      return extractEnumRange((BEnumRange)enumRangeObj, data, valCol);
    }
    else
    {
      if (data.size() != 0)
      {
        BObject firstVal = data.get(0, valCol);
        if (firstVal instanceof BEnum)
          return extractEnumRange(((BEnum)firstVal).getRange(), data, valCol);
        else
          return extractRange(data, valCol);
      }
      else
      {
        Type valType = valCol.getType();
        // Abstract types have no instance to read a range from, so only concrete frozen enum types
        // qualify.
        if (!valType.isAbstract() && valType.is(BFrozenEnum.TYPE))
        {
          return extractEnumRange(
            ((BEnum)valType.getInstance()).getRange(),
            data,
            valCol);
        }
        else
          return new Object[0];
      }
    }
  }

  private final static Object[] extractEnumRange(
    BEnumRange enumRange,
    BITable data,
    Column valCol)
  {
    // Here we just have to seed with the ordinals from the range, then
    // add distinct ordinals from the data, then convert into array,
    // sort, and return.  By using a sparse hash table to do the
    // lookups, we don't have to worry also if the range has some
    // ordinals which are negative.  We start with the size of
    // the range, because the range is defined to be a comprehensive
    // list of all enum values that the property can ever take on.
    int[] ordinals = enumRange.getOrdinals();
    // The capacity is never below 7, even for an empty range.
    IntHashMap table = new IntHashMap(Math.max(7, ordinals.length));
    for (int i=0; i<ordinals.length; ++i)
    {
      table.put(ordinals[i], enumRange.get(ordinals[i]));
    }
    int count = data.size();
    for (int i=0; i<count; ++i)
    {
      BEnum e = (BEnum)data.get(i, valCol);
      // The first entry for each ordinal wins, so range entries take priority over data values
      // with the same ordinal.
      if (table.get(e.getOrdinal()) == null)
      {
        table.put(e.getOrdinal(), e);
      }
    }
    BEnum[] values = new BEnum[table.size()];
    values = (BEnum[])table.toArray(values);

    // Example: a range with ordinals 0 and 1 plus data holding ordinal 5 gives three entries,
    // which SortUtil then sorts.
    SortUtil.sort(values);

    return values;
  }

  /**
   * Collects distinct values in the order first seen, comparing each against the list with equals.
   * The only caller passes a non-empty table, so vals[0] exists.
   */
  private final static Object[] extractRange(BITable data, Column valCol)
  {
    int cnt = data.size();
    ArrayList list = new ArrayList(cnt);
    for (int i=0; i<cnt; ++i)
    {
      BObject val = data.get(i, valCol);
      if (!list.contains(val)) list.add(val);
    }
    Object[] vals = list.toArray();
    // Values are sorted only when the first one is Comparable; otherwise data order is kept.
    if (vals[0] instanceof Comparable)
      SortUtil.sort(vals);
    return vals;
  }

////////////////////////////////////////////////////////////////
// Listeners
////////////////////////////////////////////////////////////////

  public void changed(Property property, Context context)
  {
    // Any show* change rebuilds the toolbar, a defaultInterpolateTail change re-runs refresh, and
    // all other properties are ignored.
    if ((property == showTimeRangeEditor) ||
      (property == showDeltaEditor) ||
      (property == showLiveUpdates) ||
      (property == showInterpolateTail )
      )
    {
      rebuildToolbar();
    }
    else if (property == defaultInterpolateTail)
    {
      refresh();
    }
  }

////////////////////////////////////////////////////////////////
// Components
////////////////////////////////////////////////////////////////

  private final BToolBar getToolbar()
  {
    // Follows the nesting set up in the constructor: edge top, then border pane, then toolbar.
    BEdgePane e = (BEdgePane)getContent();
    BBorderPane p = (BBorderPane)e.getTop();
    return (BToolBar)p.getContent();
  }

  private final void unparent(BComplex comp)
  {
    // Make sure component is removed from old parent if any
    if (comp.getParent() != null)
    {
      // Detached first so it can be added to the rebuilt toolbar even if it was already in it.
      comp.getParent().asComponent().remove(comp);
    }
  }

  /**
   * True only while live updates are selected and the range is not one of the fixed past ranges
   * tested below. For example, TODAY gives true and lastWeek gives false. A range that cannot be
   * saved also gives false.
   */
  private final boolean getEnableInterpolateTail()
  {
    boolean ret = false;
    // only if live updates is enabled
    if( liveUpdatesToggle == null ||
      !liveUpdatesToggle.isSelected() )
    {
      return false;
    }

    try
    {
      BDynamicTimeRange tr;

      tr = (BDynamicTimeRange)timeRangeEd.saveValue();
      // look at the time range and see if it is one that we want to
      // allow
      BDynamicTimeRangeType type = tr.getRangeType();

      if( type == BDynamicTimeRangeType.yesterday ||
        type == BDynamicTimeRangeType.lastWeek ||
        type == BDynamicTimeRangeType.lastMonth ||
        type == BDynamicTimeRangeType.lastYear ||
        type == BDynamicTimeRangeType.last7Days
      )
      {
        ret = false;
      }
      else
      {
        ret = true;
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return ret;
  }

  /**
   * Order is live, delta, interpolate, then time range, with a separator between present groups.
   * For example, with all shown and a numeric, tracked history: live | delta | interpolate | time
   * range. Every widget is detached and re-added each time.
   */
  private final void rebuildToolbar()
  {
    BToolBar toolbar = getToolbar();
    // The live toggle needs a tracked BHistory as well as showLiveUpdates.
    boolean trendEnabled = (currentHistory != null && getShowLiveUpdates());

    // This local deltaEnabled shadows the field and adds the showDeltaEditor property check.
    boolean deltaEnabled = (this.deltaEnabled && getShowDeltaEditor());


    boolean timeEditorEnabled = getShowTimeRangeEditor();
    boolean interpolateEnabled = getShowInterpolateTail();

    toolbar.removeAll();
    unparent(liveUpdatesToggle);
    unparent(deltaEd);
    unparent(timeRangeEd);
    unparent(interpolateTailToggle);
    if (trendEnabled)
    {
      toolbar.add("live", liveUpdatesToggle);
    }
    if (trendEnabled && (deltaEnabled || timeEditorEnabled || interpolateEnabled))
    {
      toolbar.add(null, new BSeparator());
    }
    if (deltaEnabled)
    {
      toolbar.add("delta", deltaEd);
    }
    if( deltaEnabled && interpolateEnabled )
    {
      toolbar.add(null, new BSeparator());
    }
    if( interpolateEnabled )
    {
      toolbar.add("interpolate", interpolateTailToggle);
      // Force a check that it is right
      interpolateTailToggle.setEnabled(getEnableInterpolateTail());
    }
    // Put a separator if either delta or interpolate is set
    if( (deltaEnabled || interpolateEnabled) && timeEditorEnabled )
    {
      toolbar.add(null, new BSeparator());
    }
    if (timeEditorEnabled )
    {
      toolbar.add("timerange", timeRangeEd);
    }

    // update visibility of top widget
    if (getContent() instanceof BEdgePane) {
      BEdgePane pane = (BEdgePane)getContent();
      BWidget top = pane.getTop();
      // Visibility follows the show* properties alone, so the bar can be visible but empty, for
      // example when only live updates are shown and no history is tracked.
      top.setVisible(getShowDeltaEditor() || getShowLiveUpdates() ||
                     getShowTimeRangeEditor()  || getShowInterpolateTail()
      );
    }
  }

////////////////////////////////////////////////////////////////
// History Access
////////////////////////////////////////////////////////////////

  protected BIHistory getHistory(BObject newCached)
  {
    // Recomputes only when the value differs by identity or nothing is cached. A null result is
    // therefore looked up again on every call.
    if (newCached != cachedValue || cachedHistory == null)
    {
      cachedValue = newCached;

      // look for BIHistory, or a BHistoryExt resolving to its history
      if (newCached instanceof BIHistory)
      {
        cachedHistory = (BIHistory)newCached;
      }
      else if (newCached instanceof BHistoryExt)
      {
        BHistoryExt ext = (BHistoryExt)newCached;
        // The extension is leased before its history config is read.
        ext.lease(1);
        BHistoryId id = ext.getHistoryConfig().getId();
        // Resolves "history: " plus the extension's history id relative to the extension's
        // absolute ord.
        cachedHistory = (BIHistory)BOrd.make(
          ext.getAbsoluteOrd(),
          "history: " + id).resolve().get();
      }
      else
      {
        cachedHistory = null;
      }
    }
    return cachedHistory;
  }

  /**
   * The key is the active ord without its view query, so the same target shares saved state across
   * views. With no shell or target the key is null and restoreState does nothing.
   */
  private final String toKey()
  {
    BWbShell wbShell = getWbShell();
    if (wbShell == null)
    {
      return null;
    }
    else
    {
      OrdTarget ot = wbShell.getActiveOrdTarget();
      if (ot == null)
      {
        return null;
      }
      else
      {
        return "" + ot.getOrdWithoutViewQuery();
      }
    }
  }

  public void activated()
  {
    // Brings back the range, delta and live-update selections saved when this target was last
    // deactivated.
    restoreState(toKey());
  }

  public void deactivated()
  {
    // Saves the selections before dropping the subscription, so live updates can be reselected on
    // return.
    saveState(toKey());

    if( currentHistory != null )
    {
      try
      {
        currentHistory.unsubscribe(
          mySubscriber,
          HistorySourceSubscriber.makeAsyncContext(null));

      }
      catch (Exception e)
      {
      }
      currentHistory = null;
    }
  }

  /**
   * Maintain a hashtable of view state by ord.
   */
  private static class State
  {
    /**
     * Holds the selections saveState records and restoreState applies; interpolate tail is not
     * part of it.
     */
    BDynamicTimeRange timeRange;
    boolean deltaState;
    boolean liveUpdatesState;
  }

  /**
   * Save the current state of the view for future retrieval
   */
  private final void saveState(String key)
  {
    try
    {
      State state = new State();

      state.timeRange = (BDynamicTimeRange)timeRangeEd.saveValue();
      state.deltaState = deltaCmd.isSelected();
      state.liveUpdatesState = liveUpdatesCmd.isSelected();

      // Stored in a static map shared by all chart views; HashMap accepts the null key a missing
      // shell produces.
      states.put(key, state);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Restore the state of the view if currently archived.
   */
  private final void restoreState(String key)
  {
    // Nothing is restored without a key or without a stored entry for it.
    if (key == null) return;
    State state = (State)states.get(key);
    if (state == null) return;

    // Uses tzContext from the most recent load.
    timeRangeEd.loadValue(state.timeRange, tzContext);
    deltaCmd.setSelected(state.deltaState);
    liveUpdatesCmd.setSelected(state.liveUpdatesState);
  }

////////////////////////////////////////////////////////////////
// Public Methods
////////////////////////////////////////////////////////////////

  public BChartPane getChartPane()
  {
     // Follows the constructor's nesting: edge center, then border pane, then chart pane.
     BBorderPane border = (BBorderPane)((BEdgePane)getContent()).getCenter();
     return (BChartPane)border.getContent();
  }

  public boolean isReady()
  {
    // Becomes true when the first doQuery finishes, whether or not it succeeded.
    return chartReady;
  }

  public BIHistory getHistory()
  {
    return getHistory(getCurrentValue());
  }

  /**
   * Throws if the editor's current text is not a valid range.
   */
  public BDynamicTimeRange getRange()
    throws Exception
  {
    return (BDynamicTimeRange)timeRangeEd.saveValue();
  }

  public boolean isDelta()
  {
    return deltaCmd.isSelected();
  }

  /**
   * Detaches the chart pane and puts an empty widget in its place in the view; the caller takes
   * the pane.
   */
  public BChartPane popChartPane()
  {
    BChartPane pane = getChartPane();

    BBorderPane border = (BBorderPane)pane.getParentWidget();
    border.setContent(new BNullWidget());

    return pane;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  // GUI components
  private BDynamicTimeRangeFE timeRangeEd;
  private BToggleButton deltaEd;
  /**
   * True when the loaded history stores numeric trend records; gates the delta command and editor.
   */
  private boolean deltaEnabled;
  /**
   * Context carrying the loaded history's time zone facet.
   */
  private Context tzContext;
  private boolean chartReady;
  private ToggleCommand deltaCmd;
  private BLabel liveUpdatesStatus;
  /**
   * Set only once getViewToolBar has run, hence the null checks before use.
   */
  private BAbstractButton toolBarLiveUpdatesButton;
  private BToggleButton liveUpdatesToggle;
  private ToggleCommand liveUpdatesCmd;
  private BToggleButton interpolateTailToggle;
  private ToggleCommand interpolateTailCmd;

  // Subscriber of trend history
  private HistoryChartSubscriber mySubscriber = new HistoryChartSubscriber(this);
  /**
   * The BHistory that live updates subscribe to; cachedHistory may hold a history of another kind.
   */
  private BHistory currentHistory;
  private BIHistory cachedHistory;
  private BObject cachedValue;

  /**
   * Records a live update that was put off while zoomed.
   */
  private boolean shouldUpdate;

  /**
   * Shared lock for doQuery and doLiveUpdate.
   */
  public Object syncObj = new Object();
  /**
   * NULL means there is no base for an incremental query.
   */
  public BAbsTime lastTimestamp = BAbsTime.NULL;
  private BITable lastQueryResult;

  /**
   * Last live-updates selection the command acted on.
   */
  private boolean lastUpdateState;

  // timer used to cancel interpolate tail
  private Clock.Ticket ticket;

  static Lexicon lex = Lexicon.make("history");
  static final BImage PLAY_ICON =
    BImage.make(BIcon.std("mediaPlay.png"));
  static final BImage PAUSE_ICON =
    BImage.make(BIcon.std("mediaPause.png"));

  /**
   * Saved view state keyed by ord text, shared by all instances for the life of the class.
   */
  private static HashMap states = new HashMap();
  private static String NRE_PROP_INTERPOLATE_TAIL =
    "niagara.history.interpolateRefreshInterval";
  /**
   * Interval in milliseconds, from the system property or 10000 (10 seconds) by default. A
   * non-numeric value makes the Long constructor throw NumberFormatException during class
   * initialization.
   */
  private static Long INTERPOLATE_TAIL_MS_INTERVAL =
    new Long(System.getProperty(NRE_PROP_INTERPOLATE_TAIL, "10000"));
  private static BRelTime INTERPOLATE_TAIL_INTERVAL =
    BRelTime.make(INTERPOLATE_TAIL_MS_INTERVAL);


  // History subscriber used to listen for history additions
  static class HistoryChartSubscriber
    extends HistorySourceSubscriber
  {
    public HistoryChartSubscriber(BHistoryChart c)
    {
      this.chart = c;
    }

    protected boolean allowCoalescedEvents()
    {
      // Lets the base class merge events; each event triggers an incremental fetch from
      // lastTimestamp, so one event picks up any number of new records.
      return true;
    }

    public void historySourceEvent(BComponentEvent e)
    {
      try
      {
        // Forced, so it skips the shouldUpdate check, but it is still held back while zoomed.
        chart.doLiveUpdate(true);
      }
      finally
      {
        // Runs even if the query throws, so the status always shows the time of the last event,
        // with seconds.
        BasicContext context = new BasicContext(chart.getCurrentContext(),
          BFacets.make("showSeconds", BBoolean.TRUE));

        chart.liveUpdatesStatus.setText(
          lex.getText("history.liveUpdates.lastUpdate",
          new String[] {BAbsTime.now().toString(context)}));

        chart.liveUpdatesStatus.relayoutSync();
      }
    }

    protected void unsubscribed(BComponent c, Context cx)
    {
      try
      {
        // Looks the history up again by id in the active ord's history space, in case a different
        // instance now serves it.
        BIHistory cached = chart.getHistory(chart.getCurrentValue());
        if (chart.getShell() instanceof BWbShell)
        {
          BWbShell shell = (BWbShell)chart.getShell();

          BOrd historyDirOrd =
            BOrd.make( shell.getActiveOrd(), "history:");

          BHistorySpace histSpace = (BHistorySpace)historyDirOrd.get();

          BIHistory newHistory = histSpace.getHistory(cached.getId());
          if( newHistory != cached )
          {
            // A different instance replaces both cached fields; only a BHistory can become the
            // tracked history.
            chart.cachedHistory = newHistory;
            if( newHistory instanceof BHistory )
            {
              chart.currentHistory = (BHistory)newHistory;
            }
            else
            {
              chart.currentHistory = null;
            }

            // if live updates were selected, toggle them to resubscribe
            if( chart.liveUpdatesCmd.isSelected() )
            {
              // The selection goes off and, when a BHistory is available, back on, so the
              // subscription moves to the new instance.
              chart.liveUpdatesCmd.setSelected(false);
              if( chart.currentHistory != null )
              {
                chart.liveUpdatesCmd.setSelected(true);
              }
            }

            if( chart.currentHistory == null )
            {
              // Without a BHistory, live updates cannot be used until the next load.
              chart.liveUpdatesCmd.setEnabled(false);
            }
          }
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }

    // Fields

    BHistoryChart chart;
  }


////////////////////////////////////////////////////////////////
// BDynamicTimeRangeProperties
////////////////////////////////////////////////////////////////

  /**
   * If true, then put up the Time Range Editor on init
   */
  public static final Property showTimeRangeEditor = newProperty(0, true, null);
  /**
   * Defines what time range will be used as default
   * when an associated history is loaded
   */
  public static final Property defaultTimeRange = newProperty(0,
    BDynamicTimeRange.DEFAULT, null);
  /**
   * If true, then show the delta editor
   */
  public static final Property showDeltaEditor = newProperty(0, true, null);
  /**
   * The default delta setting
   */
  public static final Property defaultDelta = newProperty(0, false, null);
  /**
   * In showLiveUpdates is true, then the Live Updates button will be
   * displayed
   */
  public static final Property showLiveUpdates = newProperty(0, true, null);
  /**
   * If true by default the chart is in live updates mode
   */
  public static final Property defaultLiveUpdates = newProperty(0,false,null);
  /**
   * If true then show the interpolate tail button
   */
  public static final Property showInterpolateTail = newProperty(0, true, null);
  /**
   * If true then the default interpolate tail will be true
   */
  public static final Property defaultInterpolateTail = newProperty(0, false,
    null);

  /**
   * Action to execute an explicit query
   */
  public static final Action query = newAction(16, null);
  /**
   * Action to force live updates
   */
  public static final Action liveUpdate = newAction(16, null);
  /**
   * Action for the refresh
   */
  public static final Action refresh = newAction(16, null);

  //Type
  public static final Type TYPE = Sys.loadType(BHistoryChart.class);
}
