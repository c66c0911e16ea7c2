package com.tridium.history.ui;

import com.tridium.bql.filter.BFilterEntry;
import com.tridium.bql.filter.BFilterSet;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.history.BHistory;
import com.tridium.history.BHistoryDeltaQuery;
import com.tridium.history.BHistoryTimeQuery;
import com.tridium.history.collection.BRecordTable;
import com.tridium.history.fox.BFoxHistory;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.bql.filter.BFilterSetDialog;
import com.tridium.workbench.fieldeditors.BDynamicTimeRangeFE;
import com.tridium.workbench.file.BExportDialog;
import com.tridium.workbench.util.CollectionTableModel;

import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.bql.BIBqlFilter;
import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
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
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuItem;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbView;

/**
 * Displays data in a table format based on the specified history expression.
 */
public class BHistoryTable
  extends BWbView
{


  /**
   * Whether to show the from/to editor in the toolbar
   */
  public static final Property showTimeRangeEditor   = newProperty( 0, true, null );

  /**
   * Get whether to show the from/to editor in the toolbar.
   */
  public boolean getShowTimeRangeEditor() { return getBoolean( showTimeRangeEditor ); }

  /**
   * Set whether to show the from/to editor in the toolbar.
   * @param b the new value to set.
   */
  public void setShowTimeRangeEditor( boolean b ) { setBoolean( showTimeRangeEditor, b, null ); }


  /**
   * Default from/to time range
   */
  public static final Property defaultTimeRange      = newProperty( 0, BDynamicTimeRange.DEFAULT, null );

  /**
   * Get the default from/to time range.
   */
  public BDynamicTimeRange getDefaultTimeRange() { return (BDynamicTimeRange)get( defaultTimeRange ); }

  /**
   * Set the default from/to time range.
   * @param range the new value to set.
   */
  public void setDefaultTimeRange( BDynamicTimeRange range ) { set( defaultTimeRange, range, null ); }


  /**
   * Whether to show the delta editor in the toolbar
   */
  public static final Property showDeltaEditor    = newProperty( 0, true, null );

  /**
   * Get whether to show the delta editor in the toolbar.
   */
  public boolean getShowDeltaEditor() { return getBoolean( showDeltaEditor ); }

  /**
   * Set whether to show the delta editor in the toolbar.
   * @param b the new value to set.
   */
  public void setShowDeltaEditor( boolean b ) { setBoolean( showDeltaEditor, b, null ); }


  /**
   * Default value for the delta checkbox
   */
  public static final Property defaultDelta         = newProperty( 0, false, null );

  /**
   * Get the default value for the delta checkbox.
   */
  public boolean getDefaultDelta() { return getBoolean( defaultDelta ); }

  /**
   * Set the default value for the delta checkbox.
   * @param b the new value to set.
   */
  public void setDefaultDelta( boolean b ) { setBoolean( defaultDelta, b, null ); }


  /**
   * Whether to show the live updates editor in the toolbar
   */
  public static final Property showLiveUpdates = newProperty( 0, true, null );

  /**
   * Get whether to show the live updates editor in the toolbar.
   */
  public boolean getShowLiveUpdates() { return getBoolean( showLiveUpdates ); }

  /**
   * Set whether to show the live updates editor in the toolbar.
   * @param b the new value to set.
   */
  public void setShowLiveUpdates( boolean b ) { setBoolean( showLiveUpdates, b, null ); }


  /**
   * Default value for the live updates mode.
   */
  public static final Property defaultLiveUpdates = newProperty( 0, false, null );

  /**
   * Get the default value for the live updates mode.
   */
  public boolean getDefaultLiveUpdates() { return getBoolean( defaultLiveUpdates ); }

  /**
   * Set the default value for the live updates mode.
   * @param b the new value to set.
   */
  public void setDefaultLiveUpdates( boolean b ) { setBoolean( defaultLiveUpdates, b, null ); }


  /**
   * Invoke the query for the table.
   */
  public static final Action query = newAction( 16, null );

  /**
   * Invoke the query for the table.
   */
  public void query() { invoke( query, null, null ); }


////////////////////////////////////////////////////////////////
// BWbView interface overrides
////////////////////////////////////////////////////////////////

  /**
   * Get the type for this object.
   */
  public Type getType() { return TYPE; }


  /**
   * Get the toolbar for this view.
   */
  public BToolBar getViewToolBar()
  {
    BToolBar tb = new BToolBar();
    tb.add( "filter", filterCmd );

    // The returned button is kept so the live updates command can swap its play and pause image.
    toolBarLiveUpdatesButton = tb.add( "liveUpdates", liveUpdatesCmd );;


    tb.add( "delta",         deltaCmd );

    return tb;
  }

  /**
   * Get the table for the "Export" command
   */
  public BTable getExportTable() { return table; }


  public BWidget getViewStatusBarSupplement() { return liveUpdatesStatus; }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  /**
   * Create commands.
   */
  private void initCommands()
  {
    filterCmd = new Command( this, lex.module, "command.filter" )
    {
      public final CommandArtifact doInvoke()
      {
        configFilters();

        return null;
      }
    };

    deltaCmd = new ToggleCommand( this, lex.module, "command.delta" )
    {
      public final CommandArtifact doInvoke()
      {
        query();

        return null;
      }
    };


    liveUpdatesCmd = new ToggleCommand( this, lex.module, "command.liveUpdates" )
    {
      public final  CommandArtifact doInvoke()
      {

        // lastUpdateState makes an invocation that repeats the last applied state do nothing, so a
        // history is never subscribed or unsubscribed twice in a row.
        if ( !isEnabled() ) return null;

        boolean liveUpdatesState = isSelected();

        // If a command invocation indicates no change, then do nothing.
        if ( liveUpdatesState == lastUpdateState ) return null;
        lastUpdateState = liveUpdatesState;

        if ( currentHistory != null )
        {
          // Call Generic Subscriber Async Here
          if ( liveUpdatesState )
          {
            liveUpdatesStatus.setVisible( true );
            liveUpdatesStatus.relayoutSync();
            // The status label is shown before subscribing, so the first event already has a
            // visible place to report to.
            currentHistory.subscribe( mySubscriber, HistorySourceSubscriber.makeAsyncContext( getCurrentContext() ) );
          }
          else
          {
            currentHistory.unsubscribe( mySubscriber, HistorySourceSubscriber.makeAsyncContext( getCurrentContext() ) );
          }
        }

        if ( liveUpdatesState )
        {
          icon = BHistoryChart.PAUSE_ICON;

          // The toolbar button exists only once getViewToolBar has run, so it may still be null
          // here.
          if ( toolBarLiveUpdatesButton != null )
          { toolBarLiveUpdatesButton.setImage( BHistoryChart.PAUSE_ICON ); }
          liveUpdatesToggle.setImage( BHistoryChart.PAUSE_ICON );
        }
        else // unsubscribing, hide last update label
        {
          liveUpdatesStatus.setVisible( false );
          liveUpdatesStatus.relayoutSync();

          icon = BHistoryChart.PLAY_ICON;

          if ( toolBarLiveUpdatesButton != null )
          { toolBarLiveUpdatesButton.setImage( BHistoryChart.PLAY_ICON    ); }
          liveUpdatesToggle.setImage( BHistoryChart.PLAY_ICON    );
        }

        return null;
      }
    };
  }

////////////////////////////////////////////////////////////////
// Load overrides
////////////////////////////////////////////////////////////////

  /**
   * Create the view content.
   */
  public void doLoadValue( BObject obj, Context cx )
  {
    BIHistory h = getHistory( obj );

    // Subscription bookkeeping. For a fox history, a different instance replaces the current one
    // after the old one is unsubscribed. For any other history, one with the same id keeps the
    // existing instance, so its live subscription stays in place.
    if ( h instanceof BHistory )
    {
      if ( h instanceof BFoxHistory )
      {
        if ( h != currentHistory )
        {
          // Unsubscribe failures are ignored, so a stale subscription never stops the load.
          try
          { currentHistory.unsubscribe( mySubscriber, HistorySourceSubscriber.makeAsyncContext( cx ) ); }
          catch ( Exception e ) {}
          currentHistory = (BHistory) h;
        }
      }
      else // not a fox history
      {
        if ( currentHistory != null )
        {
          if ( currentHistory.getId().equals( h.getId() ) )
          {
            h = currentHistory;
          }
          else
          {
            try
            { currentHistory.unsubscribe( mySubscriber, HistorySourceSubscriber.makeAsyncContext( cx ) ); }
            catch ( Exception e ) {}
            currentHistory = (BHistory) h;
          }
        }
        else // currentHistory is null
        {
          currentHistory = (BHistory) h;
        }
      } // else
    }
    else // isn't a BHistory
    {
      if ( currentHistory != null )
      { try
        { currentHistory.unsubscribe( mySubscriber, HistorySourceSubscriber.makeAsyncContext( cx ) ); }
        catch ( Exception e ) {}
      }
      currentHistory = null;
    }


    tzContext = new BasicContext( cx, BFacets.make( "TimeZone", h.getConfig().getTimeZone() ) );

    tablePane.setTitle( h.getNavDisplayName( BHistory.FULL_DISPLAY_NAME_CX ) );

    // Delta is offered only for histories whose records are numeric trend records.
    deltaEnabled = h.getRecordType().getResolvedType().is( BNumericTrendRecord.TYPE );
    deltaCmd.setEnabled( deltaEnabled );

    boolean liveUpdatesEnabled = false;

    // Live updates need a BHistory that reports it can subscribe in this context.
    if ( currentHistory != null && currentHistory.canSubscribe( cx ) )
      liveUpdatesEnabled = true;

    liveUpdatesCmd.setEnabled( liveUpdatesEnabled  );

    rebuildToolbar();

    ////////////////////////////////////////////////////////////////////////////
    // support BQL
    ////////////////////////////////////////////////////////////////////////////

    BHistorySpace space = (BHistorySpace)h.getSpace();

    // BQL is used only if a "bql:" ord resolves against this history space. Any failure makes
    // queries use the plain history ord.
    useBql = true;

    try
    { BOrd.make( space.getAbsoluteOrd(), "bql:" ).resolve(); }
    catch ( Exception e )
    { useBql = false; }

    // Load the default time range.
    final BDynamicTimeRange dr = getDefaultTimeRange();

    // If it is DEFAULT, show all data, or only the last day of data
    // when there are many records.
    if ( dr.equals( BDynamicTimeRange.DEFAULT ) )
    {
      // set to first of history to NOW

      timeRangeEd.loadValue(
        BDynamicTimeRange.make( h.getFirstTimestamp(), BAbsTime.NULL ),
        tzContext
      );

      // For the default range, small histories show everything from the first record. Above 500
      // records the view narrows to one day: today if the last record is from today, or otherwise
      // from 00:00 of the last record's day with no end.
      final int cnt  = h.getRecordCount();
      final BAbsTime to = h.getLastTimestamp();

      if ( cnt > 500 )
      {
        if ( Clock.time().dateEquals( to )  )
        {
          // set range to Today
          timeRangeEd.loadValue( BDynamicTimeRange.TODAY, tzContext );
        }
        else
        {
          // set range from midnight of the last record's day onward
          BDynamicTimeRange dynamicTimeRange =
          BDynamicTimeRange.make( to.timeOfDay( 0, 0, 0, 0 ), BAbsTime.NULL );

          timeRangeEd.loadValue( dynamicTimeRange, tzContext );
        }

      }
    }
    else // set to whatever was saved in dr
    {
      timeRangeEd.loadValue( dr, tzContext );
    }

    // These defaults apply only where the feature is available. restoreState then overrides them
    // with any state saved for this ord.
    deltaEd.setSelected( deltaEnabled && getDefaultDelta() );
    liveUpdatesToggle.setSelected( liveUpdatesEnabled && getDefaultLiveUpdates() );

    // restore from view state table if it exists, if not, the UI will be using
    // default values
    restoreState( toKey() );

    // By default, loading queries right away on this thread. Fox histories go through the query
    // action instead. A BBoolean "syncHistoryLoad" facet in the context overrides both choices.
    boolean syncLoad = true;

    if ( h instanceof BFoxHistory ) syncLoad = false;

    if ( cx != null )
    {
      Object o = cx.getFacet( "syncHistoryLoad" );

      if ( o instanceof BBoolean ) syncLoad = ( (BBoolean)o ).getBoolean();
    }

    if ( syncLoad )
      doQuery();
    else
      query();
  }


  /**
   * Rebuild the toolbar when one of the editor visibility properties changes.
   */
  public void changed( Property prop, Context context )
  {
    if ( prop == showTimeRangeEditor ||
         prop == showDeltaEditor     ||
         prop == showLiveUpdates )
    {
      rebuildToolbar();
    }
  }

  /**
   * Rebuild the toolbar based on the properties.
   */
  private final void rebuildToolbar()
  {
    boolean showLiveUpdates = currentHistory != null && getShowLiveUpdates();
    boolean showDelta     = deltaEnabled && getShowDeltaEditor();
    boolean showTimeRange = getShowTimeRangeEditor();

    toolbar.removeAll();

    if ( showLiveUpdates ) toolbar.add( null, liveUpdatesToggle );

    if ( showLiveUpdates && ( showDelta || showTimeRange ) )
    { toolbar.add( null,  new BSeparator() ); }


    if ( showDelta ) toolbar.add( null, deltaEd );

    if ( showDelta && showTimeRange )
    { toolbar.add( null,  new BSeparator() ); }


    if ( showTimeRange ) toolbar.add( null, timeRangeEd );

    // Set the top widget of the toolbar to be hidden if nothing shows up
    if ( getContent() instanceof BEdgePane )
    {
      BEdgePane pane = (BEdgePane)getContent();
      // Visibility here depends only on the three show properties, not on whether delta or live
      // updates are available.
      pane.getTop().setVisible( getShowDeltaEditor() ||
                                getShowLiveUpdates() ||
                                getShowTimeRangeEditor() );
    }

  }

  /**
   * Unsubscribe from the current history when the value is saved.
   */
  protected BObject doSaveValue( BObject obj, Context cx )
  {
    // Saving does not change the value. It only drops the live subscription.
    if ( currentHistory != null )
    {
      try
      { currentHistory.unsubscribe( mySubscriber, HistorySourceSubscriber.makeAsyncContext( cx ) ); }
      catch ( Exception e ) {}

      currentHistory = null; // no longer subscribed,
    }

    return obj;
  }

////////////////////////////////////////////////////////////////
// Query
////////////////////////////////////////////////////////////////

  /**
   * Load the table with data.
   */
  public void doQuery() { doQuery( false ); }

  /**
   * Load the table with data.
   */
  private final void doQuery( boolean isAsync )
  {
    // syncObj serializes queries from the UI and from the subscriber thread. The subscriber thread
    // reaches this method through doQuery(true).
    synchronized ( syncObj )
    {
      BWidgetShell sh = getShell();

      // The shell is marked busy only for synchronous queries. Live updates run without a busy
      // cursor.
      if ( sh != null && !isAsync ) sh.enterBusy();

      try
      {

        BIHistory h = getHistory( getCurrentValue() );

        BOrd from = null;
        BOrd full = null;

        boolean isUpdate = false;

        // Get the from/to range.
        BDynamicTimeRange range;
        try
        {
          range = (BDynamicTimeRange)timeRangeEd.saveValue();

          // A live update only fetches what came after the last row shown. Example: if the last
          // record is at 10:15:00.000, the new range starts at 10:15:00.001. This applies only
          // when the selected range starts before that point or has no start. If the range starts
          // later, the whole range is queried again as usual.
          if ( isAsync && !BAbsTime.NULL.equals( lastTimestamp ) )
          {
            BAbsTime oneMilli = lastTimestamp.add( BRelTime.make( 1L ) );

            BAbsTime now = BAbsTime.make( System.currentTimeMillis(), h.getConfig().getTimeZone() );
            BAbsTime fromTS = range.getStartTime( now );

            if ( BAbsTime.NULL.equals( fromTS ) || oneMilli.isAfter( fromTS ) )
            {
              BAbsTime toTS = range.getEndTime( now );

              // The range's end must still lie after the new start, or be open. Otherwise nothing
              // new can fall in the window, so the method returns and leaves the table as it is.
              if ( BAbsTime.NULL.equals( toTS ) || oneMilli.isBefore( toTS ) )
              {
                range = BDynamicTimeRange.make( oneMilli, toTS );
                isUpdate = true;
              }
              else
              {
                return;
              }
            }
          }
        }
        catch ( Exception e )
        {
          // The error dialog appears only for user-driven queries. Both paths rethrow, and the
          // finally block still runs.
          if ( !isAsync )
          {
            BDialog.error( this,
              lex.getText( "timerange.error" ),
              lex.getText( "timerange.checkRange" ),
              e );
          }
          throw new BajaRuntimeException( e );
        }

        // Build the ord.
        from = h.getOrdInSession();
        String params = "?" + range.toOrdParams() +
                        ";delta=" + String.valueOf( deltaCmd.isSelected() );

        // Put the query parameters ahead of any later ord parts, like |view:|

        String fullOrd = from.toString();
        String pluginPart = "";

        // The query parameters must join the history part of the ord, not a trailing part.
        // Example: "…history:/a/b|view:x" becomes "…history:/a/b?<range>;delta=false|view:x".
        // Without a "|" after "history:", the parameters go at the end.
        int plugin = fullOrd.indexOf( "|", fullOrd.indexOf( "history:" ) );

        if ( plugin > 0 )
        {
          pluginPart = fullOrd.substring( plugin );
          fullOrd = fullOrd.substring( 0, plugin );
        }

        full = BOrd.make( fullOrd + params + pluginPart );

        ////////////////////////////////////////////////////////////////////////
        // BQL SUPPORT
        ////////////////////////////////////////////////////////////////////////

        BITable newTable;

        if ( useBql )
        {
          StringBuffer bqlOrd = new StringBuffer( 64 );
          bqlOrd.append( full.toString() ).append( '|' );
          bqlOrd.append( "bql:select *" );

          StringBuffer sb = new StringBuffer( 64 );

          if ( filterSet != null )
          {
            String s = filterSet.getPredicate();

            // A where clause is added only when the filter set yields a non-empty predicate.
            // Otherwise the query is "select *".
            if ( s != null && s.length() > 0 )
            {
              if ( sb.length() != 0 ) sb.append( " and " );
              sb.append( s );
            }
          }

          // now put the whole thing together
          if ( sb.length() != 0 ) bqlOrd.append( " where " ).append( sb.toString() );

          // Get the data.
          BICollection c = (BICollection)BOrd.make( h.getAbsoluteOrd(), BOrd.make( bqlOrd.toString() ) )
                                             .normalize()
                                             .resolve()
                                             .get();
          newTable = c.toTable();
        }
        else // no BQL
        {
          BICollection c = (BICollection)BOrd.make( h.getAbsoluteOrd(), full )
                                             .normalize().resolve().get();
          newTable = c.toTable();
        }

        // If it is an update, the columns should match, so we can just combine the two
        // tables into lastQueryResult.
        if ( isUpdate )
        {
          if ( newTable != null && newTable.size() > 0 )
          {
            if ( lastQueryResult instanceof BRecordTable &&
                 newTable instanceof BRecordTable )
            {
              // move everything from newTable into last
              final BRecordTable last = (BRecordTable)lastQueryResult;
              final BRecordTable recs = (BRecordTable)newTable;

              final int cnt = newTable.size();

              // Each pass takes row 0 of the new result, so rows keep their time order. Afterwards
              // the new table is empty and every row is in the previous result.
              for ( int i = 0; i < cnt; ++i ) last.add( recs.remove( 0 ) );

              // last is now lastQueryResult with all the new entries
              newTable = last;
            }
            else if ( lastQueryResult instanceof BHistoryTimeQuery &&
                      newTable       instanceof BHistoryTimeQuery )
            {
              newTable = ( (BHistoryTimeQuery)lastQueryResult ).combine( (BHistoryTimeQuery)newTable );
            }
            else if ( lastQueryResult instanceof BHistoryDeltaQuery &&
                      newTable       instanceof BHistoryDeltaQuery )
            {
              newTable = ( (BHistoryDeltaQuery)lastQueryResult ).combine( (BHistoryDeltaQuery)newTable );
            }
            else
            {
              doQuery( false );
              return;
            }
          }
          else // table is null or size is zero
          {
            // An update with no new rows keeps the previous result, so the table is reloaded
            // unchanged.
            newTable = lastQueryResult;
          }
        }

        // If this is not the first time through, pull the current sort column.
        int sortColumn = table.getSortColumn();

        boolean rebuildTableModel = true;

        // Live updates keep the existing model and only swap in the data, so column layout stays
        // as the user left it. The sort is reapplied afterwards.
        if ( isAsync )
        {
          TableModel tm = table.getModel();
          TableModel rm = null;

          if ( tm instanceof DynamicTableModel )
          { rm = ( (DynamicTableModel)tm ).getRootModel(); }

          // reuse the existing model and only swap in the new data
          if ( rm instanceof CollectionTableModel )
          {
            ( (CollectionTableModel)rm ).setCollection( newTable );
            rebuildTableModel = false;
          }

          if ( sortColumn != -1 )
          {
            tm.sortByColumn( sortColumn, table.isSortAscending() );
          }
        }

        // Load the data.
        try
        {
          loadData( newTable, rebuildTableModel, h );
        }
        catch ( Exception e )
        {
          BDialog.error( this,
                         BDialog.TITLE_ERROR,
                         lex.getText( "historyChart.noChartableValue" ),
                         e );
          return;
        }


        try
        {
          // Set the last time stamp if it makes sense.
          int cnt = newTable.size();
          if ( cnt > 0 )
          {
            lastTimestamp = ( (BHistoryRecord)newTable.get( cnt - 1 ) ).getTimestamp();
            lastQueryResult = newTable;
          }
          else
          {
            lastTimestamp = BAbsTime.NULL;
            lastQueryResult = null;
          }
        } catch ( Exception ignore ) { ignore.printStackTrace(); }
      }
      finally // mark ready and exit busy
      {
        // The table counts as ready even after a failed or abandoned query.
        tableReady = true;

        if ( sh != null && !isAsync ) sh.exitBusy();
      }

    }
  }

  /**
   * Load the given data into the table.
   */
  public void loadData( BITable t, boolean rebuildTableModel, BIHistory h )
  {
    // If this is not the first time through, pull the current sort column.
    int sortColumn = table.getSortColumn();

    if ( rebuildTableModel )
    {
      // Load it up.
      CollectionTableModel tm = new CollectionTableModel( t, getCurrentContext() );
      TableModel htm = null;

      // We need to re-map the column indexes
      int map[] = null;

      // The column order of the old view is mapped to root column indexes and reused, but only
      // when the new data has as many columns as the old root model.
      if ( table.getModel() instanceof DynamicTableModel &&
           ( (DynamicTableModel)table.getModel() ).getRootModel().getColumnCount() == tm.getColumnCount() )
      {
        DynamicTableModel dtm = (DynamicTableModel)table.getModel();

        map = new int[ dtm.getColumnCount() ];

        for ( int i = 0; i < dtm.getColumnCount(); ++i )
        {
          map[ i ] = dtm.toRootColumnIndex( i );
        }
      }

      if ( map != null )
      {
        htm = new DynamicTableModel( tm, map );
      }
      else
      {
        htm = new DynamicTableModel( tm );
      }

      if ( sortColumn != -1 && sortColumn < htm.getColumnCount() ) htm.sortByColumn( sortColumn, table.isSortAscending() );

      table.setModel( htm );
      table.relayout();

      // Columns are sized to fit only once, the first time the table receives rows.
      if ( !sizedToFit && lastRowCount == 0 && t.size() != 0 )
      {
        sizedToFit = true;
        table.sizeColumnsToFit();
      }

      updateTitle();
    }

    // let the title pane know the table was modified
    tablePane.tableModified();
  }

  public boolean isReady() { return tableReady; }

  private final void updateTitle()
  {
    BIHistory h = getHistory( getCurrentValue() );

    if ( h == null ) { tablePane.setTitle( "" ); return; }

    String title = h.getNavDisplayName( BHistory.FULL_DISPLAY_NAME_CX );

    if ( filterSet != null && filterSet.anyActive() ) title = title + '*';

    tablePane.setTitle( title );
  }

  public void stopped() throws Exception
  {
    // Stopping the view drops the live subscription, and any failure is ignored.
    if ( currentHistory != null )
    { try
      { currentHistory.unsubscribe( mySubscriber, HistorySourceSubscriber.makeAsyncContext( null ) ); }
      catch ( Exception e ) {}

      currentHistory = null;
    }

    super.stopped();
  }

  public void configFilters()
  {
    if ( table == null ) return;

    // The filter set is built once, from the columns of the loaded table. The casts assume the
    // model chain that loadData builds.
    if ( filterSet == null )
    { filterSet = buildFilterSet( ( (CollectionTableModel)( (DynamicTableModel)table.getModel() ).getRootModel() )
                                  .getBITable() );
    }

    BFilterSetDialog fsd = new BFilterSetDialog( this, filterSet );
    fsd.setBoundsCenteredOnOwner();
    fsd.open();

    // A cancelled or unchanged dialog leaves the filters alone and does not run a query.
    if ( fsd.isCancelled() ) return;

    if ( !fsd.isModified() ) return;


    filterSet = fsd.getResult();

    query();
  }

  private final BFilterSet buildFilterSet( BITable t )
  {
    ColumnList cols = t.getColumns();
    int colCount = cols.size();

    BFilterSet fs = new BFilterSet();

    for ( int i = 0; i < colCount; ++i )
    {
      Type colType = null;
      BObject colInstance = null;

      try
      {
        Column col = cols.get( i );

        BFacets colFacets = col.getFacets();

        if ( colFacets != null )
        {
          // An "origType" facet names the type the column had before conversion. When present, it
          // decides which filter is offered.
          String origColType = colFacets.gets( "origType", null );

          if ( origColType != null )
          { colType = BTypeSpec.make( origColType ).getResolvedType(); }
        }

        if ( colType == null ) colType = col.getType();

        colInstance = colType.getInstance();

        // check for enum range facet
        if ( colInstance instanceof BEnum && colFacets != null && colFacets.getFacet( "range" ) != null )
        {
          // An enum column with a "range" facet is filtered as a dynamic enum over that range, so
          // the choices match the column's values.
          colInstance = BDynamicEnum.make( 0, (BEnumRange)colFacets.getFacet( "range" ) );
        }

        AgentList al = colInstance.getAgents().filter( AgentFilter.is( BIBqlFilter.TYPE ) );

        // Columns whose type has no BQL filter agent get no filter entry.
        if ( al.size() == 0 ) continue; // no agent, don't add the filter type

        BIBqlFilter filter = (BIBqlFilter)al.getDefault().getInstance();

        filter.init( colInstance );
        BFilterEntry fe = new BFilterEntry( false, col.getDisplayName( getCurrentContext() ), filter );

        fs.add( col.getName(), fe, 0, colFacets, null );
      }
      catch ( Exception e )
      {
        // A failure on one column skips only that column.
        e.printStackTrace();
      }
    }

    // remove the timestamp filter
    try
    { fs.remove( "timestamp" ); } catch ( Exception e ) {}

    return fs;
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Return the IHistory
   */
  protected BIHistory getHistory( BObject cur )
  {
    // The cache is keyed by identity of the current value. A null result is never cached, so it is
    // resolved again on the next call.
    if ( cur == cachedValue && cachedHistory != null ) return cachedHistory;

    cachedValue = cur;

    if ( cur instanceof BIHistory )
    {
      cachedHistory = (BIHistory)cur;
    }
    else if ( cur instanceof BHistoryExt )
    {
      BHistoryExt ext = (BHistoryExt)cur;

      ext.lease( 1 );

      BHistoryId id = ( (BHistoryExt)cur ).getHistoryConfig().getId();
      // An extension is resolved to its history through its history config id, relative to the
      // extension's own ord.
      cachedHistory = (BIHistory)BOrd.make( ext.getAbsoluteOrd(), "history: " + id ).resolve().get();
    }
    else
    {
      cachedHistory = null;
    }

    return cachedHistory;
  }

  /**
   * Get the state key
   */
  private final String toKey()
  {
    BWbShell sh = getWbShell();
    if ( sh == null ) return null;

    OrdTarget tgt = sh.getActiveOrdTarget();
    if ( tgt == null ) return null;

    // State is keyed by the active ord without its view query, so any view of the same history
    // shares one saved state.
    return tgt.getOrdWithoutViewQuery() + "";
  }

  /**
   * When we activate, restore the state.
   */
  public void activated()
  {
    restoreState( toKey() );
  }

  /**
   * When we deactivate, save the state.
   */
  public void deactivated()
  {
    // Deactivating saves the UI state and drops the live subscription. currentHistory stays null
    // until the next doLoadValue.
    saveState( toKey() );

    if ( currentHistory != null )
    {
      try
      { currentHistory.unsubscribe( mySubscriber, HistorySourceSubscriber.makeAsyncContext( null ) ); }
      catch ( Exception e ) {}

      currentHistory = null; // no longer subscribed,
      lastUpdateState = false;
    }
  }

  /**
   * Save the state of the history table.
   */
  private final void saveState( String key )
  {
    try
    {
      State s = new State();
      s.timeRange          = (BDynamicTimeRange)timeRangeEd.saveValue();
      // The copy keeps the saved state separate from the filter set the view keeps using.
      s.filterSet          = ( filterSet == null ) ? null : (BFilterSet)filterSet.newCopy( true );
      s.deltaState         = deltaCmd.isSelected();
      s.liveUpdatesState   = liveUpdatesCmd.isSelected();

      // Hashtable rejects a null key. Without an active ord nothing is saved, and the exception is
      // printed.
      states.put( key, s );
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
  }

  /**
   * Restore the state of the history table.
   */
  private final void restoreState( String key )
  {
    // Without a key or a saved entry, the values already loaded stay in effect.
    if ( key == null ) return;

    State s = (State)states.get( key );
    if ( s == null ) return;

    timeRangeEd.loadValue( s.timeRange, tzContext );
    filterSet = s.filterSet;
    deltaCmd.setSelected( s.deltaState );
    liveUpdatesCmd.setSelected( s.liveUpdatesState );
  }

  /**
   * Gui state.
   */
  private static class State
  {
    BDynamicTimeRange timeRange;
    BFilterSet        filterSet;
    boolean           deltaState;
    boolean           liveUpdatesState;
  }

  /**
   * Get the history.
   */
  public BIHistory getHistory() { return getHistory( getCurrentValue() ); }

  /**
   * Get the current time range.
   */
  public BDynamicTimeRange getRange() throws Exception
  { return (BDynamicTimeRange)timeRangeEd.saveValue(); }

  /**
   * Get the delta state.
   */
  public boolean isDelta() { return deltaCmd.isSelected(); }

  /**
   * Get the table model.
   */
  public TableModel getTableModel() { return table.getModel(); }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Static fields.
   */
  public static final Type TYPE =
    Sys.loadType( BHistoryTable.class );

  /**
   * Static lexicon for use by subscriber.
   */
  private static Lexicon lex = Lexicon.make( "history" );

  /**
   * States.
   */
  private static Map states = new Hashtable<String, State>();

  /**
   * Lexicon text.
   */
  private static final String lexRecords = lex.getText( "records" );

  /**
   * Table controller.
   */
  class HistoryTableController
    extends TableController
  {
    /**
     * Override to export.
     */
    public BMenu makeOptionsMenu()
    {
      BTable table                 = getTable();
      BMenu menu          = super.makeOptionsMenu();
      BMenuItem exportItem =
      (BMenuItem)menu.get( "export" );

      // Replaces the command of an existing export item, or adds an item if the menu has none.
      if ( exportItem != null )
      { exportItem.setCommand( new ExportCommand( table.getParentWidget() ) ); }
      else
      { menu.add( "export", new ExportCommand( table.getParentWidget() ) ); }

      return menu;
    }

    /**
     * ExportCommand.
     */
    protected class ExportCommand
      extends Command
    {
      /**
       * Invoke the export command.
       */
      public CommandArtifact doInvoke()
      {
        // Export failures are silently ignored.
        try
        { BExportDialog.invoke( BHistoryTable.this.getWbShell(), false ); }
        catch ( Exception e ) {}

        return null;
      }

      /**
       * Constructor.
       */
      public ExportCommand( BWidget parent )
      { super( parent, UiLexicon.bajaui, "commands.export" ); }
    }

    protected void cellReleased ( BMouseEvent event, int row, int col )
    {
      super.cellReleased( event, row, col );

      BIHistory h = BHistoryTable.this.getHistory( BHistoryTable.this.getCurrentValue() );

      if ( event.getClickCount() == 2 )
      {
        // The casts assume the root model wraps a BRecordTable. The row index is used directly
        // against that table.
        BHistoryRecord r = (BHistoryRecord)((BRecordTable)((CollectionTableModel)((DynamicTableModel)getTable().getModel()).getRootModel()).getBITable() ).get( row );

        Property[] ps = r.loadSlots().getPropertiesArray();

        int len = ps.length;

        BLabel slotName = null;

        BGridPane gp = new BGridPane( 2 );
        gp.setColorRows( true );
        gp.setColumnGap( 9.0 );

        for ( int i = 0; i < len; ++i )
        {
          // add the slot name
          slotName = new BLabel( r.getDisplayName( ps[ i ], null ), BHalign.left );
          slotName.setFont( Theme.label().getBoldText() );
          gp.add( null, slotName, null );

          // now based on the type below, add the proper value
          // if facets, make a grid, each a label and string value
          if ( ps[ i ].getType() == BFacets.TYPE )
          {
            BLabel facetLabel = null;
            BGridPane slotPane = new BGridPane( 2 );

            BFacets slotFacets = (BFacets)r.get( ps[ i ] );

            String[] names = slotFacets.list();

            for ( int j = 0; j < names.length; ++j )
            {
              facetLabel = new BLabel( names[ j ], BHalign.left );
              facetLabel.setFont( Theme.label().getBoldText() );

              slotPane.add( null, facetLabel, null );
              slotPane.add( null, new BLabel( slotFacets.getFacet( names[ j ] ).toString(), BHalign.left ), null );
            }
            gp.add( null, slotPane, null );
          }
          else if ( ps[ i ].getType() == BOrdList.TYPE )
          {
            try {
              BOrdList ordList = (BOrdList)r.get( ps[ i ] );

              StringTokenizer tokenizer = new StringTokenizer( ordList.encodeToString(), "|" );
              StringBuffer firstPart = new StringBuffer();

              // one row per ord, in list order
              BGridPane slotPane = new BGridPane( 1 );

              // The loop walks the list backwards and inserts each name at the front, so the final
              // text is in list order, one name per line. The tokenizer is never advanced, so a
              // newline goes before every name.
              for ( int j = ordList.size() -1 ; j >= 0; --j )
              {
                String curName = SlotPath.unescape( ordList.get( j ).encodeToString() ).toString();
                firstPart.insert( 0, curName );

                if ( tokenizer.hasMoreTokens() )
                { firstPart.insert( 0, "\n" ); }
              }

              // Splitting on whitespace gives one row per name. Every row after the first is
              // prefixed "-> ". Example: a list a, b shows "a" and "-> b". A name containing a
              // space is split across rows.
              StringTokenizer slots = new StringTokenizer( firstPart.toString() );

              boolean first = true;

              while ( slots.hasMoreTokens() )
              {
                String line;

                if ( first )
                  line = slots.nextToken();
                else
                  line = "-> " + slots.nextToken();

                first = false;

                slotPane.add( null, new BLabel( line ) );
              }

              new BLabel( "source", BHalign.left ).setFont( Theme.label().getBoldText() );
              gp.add( null, slotPane, null );
            } catch ( Exception e ) {
              // Any failure reading the ord list shows "unknown" in place of the value.
              gp.add( null, new BLabel( "unknown" ), null );
            }
          }
          else
          {
            BFacets f = null;

            try
            {
              // They are stored as <slot>Facets
              f = (BFacets)h.getConfig().get( ps[ i ].getName() + "Facets" );
            }
            catch ( Exception e ) {}

            String rowValue = r.get( ps[ i ] ).toString( f );
            // Values are unescaped from slot path form before they are shown.
            rowValue = SlotPath.unescape( rowValue ).toString();
            // add the slot value


            gp.add( null, new BLabel( rowValue, BHalign.left ), null );
          }
        }
        BDialog.open( BHistoryTable.this, "History Record", gp, 1 );
      }
    }
  }

  /**
   * Initialize the member fields.
   */
  private final void initialize()
  {
    useBql            = true;
    sizedToFit        = false;
    lastRowCount      = 0;
    mySubscriber      = new HistoryTableSubscriber( this );
    currentHistory    = null;
    cachedHistory     = null;
    cachedValue       = null;
    syncObj           = new Object();
    lastTimestamp     = BAbsTime.NULL;
    lastQueryResult   = null;
    lastUpdateState   = false;
    tableReady        = false;
  }

  public BHistoryTable()
  {
    // init all the member fields
    initialize();

    // Set up our commands.
    initCommands();

    // The content pane is an edge pane and
    // the main table is in a title pane.
    BEdgePane cp = new BEdgePane();

    // Create the time range editor and toolbar.
    timeRangeEd             = new BDynamicTimeRangeFE();
    // This initial range is replaced in doLoadValue, once the history's time zone is known.
    timeRangeEd.loadValue( BDynamicTimeRange.TODAY );
    timeRangeEd.setVisible( getShowTimeRangeEditor() );

    // Create the delta editor.
    deltaEd = new BToggleButton( deltaCmd, false, true );
    deltaEd.setSelected( false );
    deltaEd.setVisible( getShowDeltaEditor() );

    // Create the liveUpdates editor.
    liveUpdatesToggle = new BToggleButton( liveUpdatesCmd, false, true );
    liveUpdatesToggle.setSelected( false );
    liveUpdatesToggle.setVisible( getShowLiveUpdates() );

    liveUpdatesStatus = new BLabel( lex.getText( "history.liveUpdates.inProgress" ), BHalign.right );
    liveUpdatesStatus.setVisible( false );

    toolbar                 = new BToolBar();
    // The content is not set yet, so rebuildToolbar cannot hide the top. The next statement does
    // that instead.
    rebuildToolbar();

    cp.setTop( new BBorderPane( toolbar, 0.0, 0.0, 5, 0.0 ) );
    cp.getTop().setVisible( getShowDeltaEditor() ||
                            getShowLiveUpdates() ||
                            getShowTimeRangeEditor() );

    // Create the table.
    table = new BTable();
    table.setController( new HistoryTableController() );
    tablePane               = BTitlePane.makePane( "", table, lexRecords );
    cp.setCenter( tablePane );

    // set the content here
    setContent( cp );

    // Any edits to the time range re-run the query.
    linkTo( "rangeLink", timeRangeEd, BWbFieldEditor.setModified, query );
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private boolean             useBql;
  private BTitlePane          tablePane;
  private BToolBar            toolbar;
  private BDynamicTimeRangeFE timeRangeEd;
  private BToggleButton       deltaEd;
  private BTable              table;
  private int                 lastRowCount;
  private boolean             sizedToFit;
  private boolean             deltaEnabled;

  private Command filterCmd;
  private ToggleCommand       deltaCmd;

  private BFilterSet          filterSet;

  private Context tzContext;

  private BLabel liveUpdatesStatus;

  private BAbstractButton toolBarLiveUpdatesButton;

  private BToggleButton liveUpdatesToggle;
  private ToggleCommand liveUpdatesCmd;

  private HistoryTableSubscriber mySubscriber;
  private BHistory               currentHistory;

  private BIHistory          cachedHistory;
  private BObject                cachedValue;

  public Object      syncObj;
  public BAbsTime    lastTimestamp;

  private BITable lastQueryResult;

  private boolean lastUpdateState;

  private boolean tableReady;






  ////////////////////////////////////////////////////////////////
  // HistoryTableSubscriber
  ////////////////////////////////////////////////////////////////

  /**
   * HistoryTableSubscriber.
   */
  static class HistoryTableSubscriber
    extends HistorySourceSubscriber
  {
    /**
     * This can be re-loading a lot of data, so...
     */
    protected boolean allowCoalescedEvents() { return true; }

    /**
     * Re-query the table on a history change and show the update time.
     */
    public void historySourceEvent( BComponentEvent event )
    {
      try
      {
        // An asynchronous query runs here. It may fetch only rows newer than the last one shown.
        table.doQuery( true );
      }
      finally // update timestamp
      {
        // The last update time is refreshed even when the query throws or returns early.
        Context  context  = new BasicContext( table.getCurrentContext(), BFacets.make( "showSeconds", BBoolean.TRUE ) );

        table.liveUpdatesStatus.setText
          ( lex.getText( "history.liveUpdates.lastUpdate", new String[] { BAbsTime.now().toString( context ) } ) );
        table.liveUpdatesStatus.relayoutSync();
      }
    }

    /**
     * Look the history up again through the active ord of the shell.
     */
    protected void unsubscribed( BComponent c, Context cx )
    {

      try
      {
        BIHistory myHist = table.getHistory( table.getCurrentValue() );

        if ( table.getShell() instanceof BWbShell )
        {
          BWbShell sh = (BWbShell)table.getShell();

          // The history is looked up again through the shell's active ord and found by id in that
          // history space.
          BOrd update = BOrd.make( sh.getActiveOrd(), "history:" );

          BHistorySpace hs = (BHistorySpace)update.get();

          BIHistory theHistory = hs.getHistory( myHist.getId() );

          // only do the rest if the instance has changed
          if ( theHistory != myHist )
          {
            table.cachedHistory = theHistory;

            if ( theHistory instanceof BHistory )
              table.currentHistory = (BHistory)theHistory;
            else
              table.currentHistory = null;

            // Turning live updates off and back on resubscribes to the new instance. Without a
            // BHistory they stay off and are disabled.
            if ( table.liveUpdatesCmd.isSelected() == true )
            {
              table.liveUpdatesCmd.setSelected( false );

              // see if we now have a history to subscribe to live updates again
              if ( table.currentHistory != null ) table.liveUpdatesCmd.setSelected( true );
            }
            if ( table.currentHistory == null ) table.liveUpdatesCmd.setEnabled( false );
          }
        }
      } catch ( Exception e ) { e.printStackTrace(); }
    }

    private final void initialize()
    {
      table = null;
    }

    /**
     * initialize clears the table field, then the constructor argument sets it.
     */
    public HistoryTableSubscriber( BHistoryTable table ) { super();initialize(); this.table = table; }

    BHistoryTable table;
  }
  

}
