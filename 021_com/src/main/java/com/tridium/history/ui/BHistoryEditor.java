/*
 * Presents a history, or the history behind a history extension, as an editable table of trend
 * records, with a time range editor above it and edit buttons below. Loading a value sets a time
 * zone context, checks whether BQL queries resolve, picks a starting time range and runs the query
 * action. The query action rebuilds an ord from the time range and the active filter set and feeds
 * the resulting table to the table model. Commands for hiding, editing and outlier selection share
 * one set of objects across the toolbar, menus, popup and buttons. A static map keyed by the
 * active ord keeps each history's time range, filters and outlier settings across deactivation and
 * activation.
 */
package com.tridium.history.ui;

import com.tridium.bql.filter.BFilterEntry;
import com.tridium.bql.filter.BFilterSet;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.history.BHistory;
import com.tridium.workbench.bql.filter.BFilterSetDialog;
import com.tridium.workbench.fieldeditors.BDynamicTimeRangeFE;
import com.tridium.workbench.util.CollectionTableModel;

import java.util.HashMap;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.bql.BIBqlFilter;
import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.BTrendRecord;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbView;

/**
 * BHistoryEditor displays a {@link BIHistory} object rendered
 * as a {@link BITable}.
 */
public class BHistoryEditor
  extends BWbView
{
  /**
   * Slot for the showTimeRangeEditor property.
   */
  public static final Property showTimeRangeEditor = newProperty(0, true, null);

  /**
   * Slot for the defaultTimeRange property.
   * The default time range determines the initial
   * time range displayed in the time range editor.
   */
  public static final Property defaultTimeRange = newProperty(0, BDynamicTimeRange.DEFAULT, null);

  /**
   * Slot for the query action.
   */
  public static final Action query = newAction(16, null);

  /**
   * Slot for the updateCommandStates action.
   */
  public static final Action updateCommandStates = newAction(0, null);

  /**
   * Static initializers run in textual order, so this type loads before the static block below
   * assigns the lexicon and the shared state map.
   */
  public static final Type TYPE = Sys.loadType(BHistoryEditor.class);

  /**
   * Get the showTimeRangeEditor property.
   */
  public boolean getShowTimeRangeEditor()
  {
    return getBoolean(showTimeRangeEditor);
  }

  /**
   * Set the showTimeRangeEditor property.
   */
  public void setShowTimeRangeEditor(boolean v)
  {
    setBoolean(showTimeRangeEditor, v,
      null);
  }

  /**
   * Get the defaultTimeRange property.
   */
  public BDynamicTimeRange getDefaultTimeRange()
  {
    return (BDynamicTimeRange) get(defaultTimeRange);
  }

  /**
   * Set the defaultTimeRange property.
   */
  public void setDefaultTimeRange(BDynamicTimeRange v)
  {
    set(defaultTimeRange, v,
      null);
  }

  /**
   * Invoke query for this instance.
   */
  public void query()
  {
    invoke(query, null, null);
  }

  /**
   * Invoke updateCommandStates for this instance.
   */
  public void updateCommandStates()
  {
    invoke(updateCommandStates, null, null);
  }

  public Type getType()
  {
    return TYPE;
  }

  /**
   * Adds the same command instances used by the menus and popup, so enabling or disabling one
   * updates every place it appears.
   */
  public BToolBar getViewToolBar()
  {
    BToolBar tb = new BToolBar();
    tb.add("hide", hideCmd);
    tb.add("unhide", unhideCmd);
    tb.add(null, new BSeparator());
    tb.add("filter", filterCmd);
    tb.add("outliers", outliersCmd);
    return tb;
  }

  /**
   * Unlike the toolbar, this menu also offers selecting outliers.
   */
  public BMenu[] getViewMenus()
  {
    BMenu menu = new BMenu(lex.getText("historyEditor"));
    menu.add("hide", hideCmd);
    menu.add("unhide", unhideCmd);
    menu.add(null, new BSeparator());
    menu.add("filter", filterCmd);
    menu.add("outliers", outliersCmd);
    menu.add("selectOutliers", selectOutliersCmd);
    return new BMenu[]{ menu };
  }

////////////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////////////

  private final void initCommands()
  {

    // Each command is an anonymous subclass whose invocation calls back into the editor and
    // returns no artifact.
    filterCmd = new Command(this, lex.module, "command.filter")
    {
      public final CommandArtifact doInvoke() { configFilters(); return null; }
    };

    outliersCmd = new Command(this, lex.module, "historyEditor.configOutliers")
    {
      public final CommandArtifact doInvoke()
      {
        BHistoryEditor.this.configOutliers(); return null;
      }
    };

    editCmd = new EditCommand();

    selectOutliersCmd = new Command(this, lex.module, "historyEditor.selectOutliers")
    {
      public final CommandArtifact doInvoke() { selectOutliers(); return null; }
    };

    hideCmd = new Command(this, lex.module, "historyEditor.hide")
    {
      public final CommandArtifact doInvoke() { setRecordsHidden(true); return null; }
    };

    unhideCmd = new Command(this, lex.module, "historyEditor.unhide")
    {
      public final CommandArtifact doInvoke() { setRecordsHidden(false); return null; }
    };

    // Edit, hide and unhide start disabled because nothing is selected yet; doUpdateCommandStates
    // turns them on once the table selection is non-empty.
    editCmd.setEnabled(false);
    hideCmd.setEnabled(false);
    unhideCmd.setEnabled(false);
  }

////////////////////////////////////////////////////////////////
// BWbFieldEditor
////////////////////////////////////////////////////////////////

  /**
   * Load the given history.
   */
  public void doLoadValue(BObject obj, Context cx)
    throws Exception
  {
    // The history is cached so editRecords can build a blank record from its config when several
    // rows are edited.
    history = getHistory(obj);
    // Wraps the caller's context with a TimeZone facet from the history config, so the time range
    // and outlier editors show times in the history's zone rather than the workstation's.
    tzContext = new BasicContext(cx,
      BFacets.make("TimeZone", history.getConfig().getTimeZone()));

    tablePane.setTitle(history.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));

    BFacets facets = BFacets.NULL;
    try
    {
      facets = (BFacets) history.getConfig().get("valueFacets");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    BHistorySpace hs = (BHistorySpace) history.getSpace();
    // Probes whether a "bql:" ord resolves against the history space; if resolving throws, doQuery
    // falls back to the plain time-range ord and skips filter predicates.
    useBql = true;
    try
    {
      BOrd bqlOrd = BOrd.make(hs.getAbsoluteOrd(), "bql:");
      bqlOrd.resolve();
    }
    catch (Exception e)
    {
      useBql = false;
    }

    BDynamicTimeRange tr = getDefaultTimeRange();
    // Only the DEFAULT range is replaced by a computed one; any other configured range is loaded
    // as is.
    if (tr == BDynamicTimeRange.DEFAULT)
    {
      // Starts from an open-ended range beginning at the first record, which is kept for histories
      // of 500 records or fewer.
      timeRangeEd.loadValue(
        BDynamicTimeRange.make(history.getFirstTimestamp(), BAbsTime.NULL), tzContext);

      int count = history.getRecordCount();

      history.getFirstTimestamp();
      BAbsTime lastStamp = history.getLastTimestamp();

      // large histories start at the day of the last record
      if (count > 500)
      {
        if (Clock.time().dateEquals(lastStamp))
        {
          timeRangeEd.loadValue(BDynamicTimeRange.TODAY, tzContext);
        }
        else
        {
          // For example, 800 records whose last stamp is yesterday at 14:30 give a range from
          // yesterday's midnight with a null end.
          BAbsTime midnight = lastStamp.timeOfDay(0, 0, 0, 0);
          tr = BDynamicTimeRange.make(midnight, BAbsTime.NULL);
          timeRangeEd.loadValue(tr, tzContext);
        }
      }
    }
    else
    {
      timeRangeEd.loadValue(tr, tzContext);
    }

    BTrendRecord record = (BTrendRecord) history.getConfig().makeRecord();
    // Outlier configuration is offered only when the record's value property holds a numeric type.
    outliersCmd.setEnabled(record.getValueProperty().getType().is(BINumeric.TYPE));

    // Restoring saved state may override the time range, filters and outlier settings chosen above
    // before the first query runs.
    restoreState(toKey());
    query();
  }

  /**
   * Write the modified records back to the history.
   */
  public BObject doSaveValue(BObject obj, Context cx)
    throws Exception
  {
    BIHistory history = (BIHistory) obj;
    HistoryEditorTableModel tm = (HistoryEditorTableModel) table.getModel();

    // Only rows the model reports as modified are written back, then every modified mark is
    // cleared so the next save writes nothing twice.
    int count = tm.getRowCount();
    for (int i = 0; i < count; ++i)
    {
      if (tm.isModified(i))
      {
        BTrendRecord rec = tm.getRecord(i);
        history.update(rec, cx);
      }
    }
    tm.clearModified();

    return obj;
  }

  /**
   * Show or hide the time range editor when its property changes.
   */
  public void changed(Property p, Context cx)
  {
    // Reacts only to the showTimeRangeEditor property; other property changes are ignored here.
    if (p == showTimeRangeEditor)
    {
      timeRangeEd.setVisible(getShowTimeRangeEditor());
    }
  }

////////////////////////////////////////////////////////////////
// Selection
////////////////////////////////////////////////////////////////

  /**
   * Edit the selected records in a dialog.
   */
  private final void editRecords()
  {
    int[] rows = table.getSelection().getRows();
    if (rows.length == 0) return;

    BTrendRecord rec = null;
    String title = null;
    // One selected row is edited with its own values prefilled; several rows start from a fresh
    // record from the history config and the result is applied to all of them.
    if (rows.length == 1)
    {
      HistoryEditorTableModel tm = (HistoryEditorTableModel) table.getModel();
      rec = tm.getRecord(rows[0]);
      title = lex.getText("historyEditor.editRecord");
    }
    else
    {
      rec = (BTrendRecord) history.getConfig().makeRecord();
      title = lex.getText("historyEditor.editRecords");
    }

    BFacets valueFacets = null;
    CollectionTableModel tm = (CollectionTableModel) table.getModel();
    // The value column's facets are passed to the record editor so it can format and range the
    // value.
    Column column = tm.getBITable().getColumns().get("value");
    valueFacets = column.getFacets();

    // Bit 4 of the record's trend flags is read as the hidden state shown in the editor.
    boolean hidden = rec.getTrendFlags().getBit(4);
    BSimple value = (BSimple) rec.get(rec.getValueProperty());
    BTrendRecordEditor editor = new BTrendRecordEditor(hidden, value, valueFacets);

    // options 3 show ok and cancel; 2 is cancel
    if (BDialog.open(this, title, new BBorderPane(editor), 3) == 2) return;

    boolean modified = false;
    try
    {
      HistoryEditorTableModel tm1 = (HistoryEditorTableModel) table.getModel();
      // The model applies the hidden flag and value to every selected row and reports whether
      // anything changed; a failure shows an error and leaves the modified state untouched.
      modified = tm1.modifyRecords(rows, editor.getHidden(), editor.getValue());
    }
    catch (Exception e)
    {
      BDialog.error(this, lex.getText("historyEditor.editError.title"),
        lex.getText("historyEditor.editError.msg"), e);
      return;
    }

    // Marking the view modified lets a later save or query prompt write the changes back.
    if (modified) setModified();
  }

  /**
   * Set the hidden status of the selected records.
   */
  private final void setRecordsHidden(boolean val)
  {
    int[] rows = table.getSelection().getRows();
    if (rows.length == 0) return;

    HistoryEditorTableModel tm = (HistoryEditorTableModel) table.getModel();
    // Passes null in place of a new value, so only the hidden flag is given to the model.
    if (tm.modifyRecords(rows, BBoolean.make(val), null))
    {
      setModified();
    }
  }

  /**
   * The title gets a trailing '*' when any filter is active and the outlier suffix when outlier
   * detection is on, for example "name* " followed by the lexicon text.
   */
  private final void updateTitle()
  {
    BIHistory history = getHistory(getCurrentValue());
    if (history == null)
    {
      tablePane.setTitle("");
      return;
    }

    String title = history.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX);
    if (filterSet != null && filterSet.anyActive())
    {
      title = title + '*';
    }
    if (outlierParams.getEnabled()) title = title + ' ' + lex.getText("historyEditor.withOutliers");
    tablePane.setTitle(title);
  }


////////////////////////////////////////////////////////////////
// Query
////////////////////////////////////////////////////////////////

  public void doQuery()
  {
    // Unsaved edits prompt first: yes saves, no falls through and reloads over them, cancel aborts
    // the query.
    if (isModified())
    {
      // options 14 show yes, no and cancel; 4 is yes, 2 is cancel
      int result =
        BDialog.confirm(this,
          lex.getText("confirmSubmit.title"), lex.getText("confirmSubmit"),
          14);
      if (result == 4)
      {
        try
        {
          // Checked exceptions from saving are wrapped so the action invocation can propagate them
          // unchecked.
          saveValue(null);
        }
        catch (RuntimeException e)
        {
          throw e;
        }
        catch (Exception e)
        {
          throw new BajaRuntimeException(e);
        }
      }
      else if (result == 2)
      {
        return;
      }
    }

    BWidgetShell shell = getShell();
    // Busy is entered here and exited in the finally block, so a bad time range or a failed
    // resolve never leaves the shell busy.
    if (shell != null) shell.enterBusy();
    table.getSelection().deselectAll();
    BIHistory history = getHistory(getCurrentValue());
    BHistorySpace hs = (BHistorySpace) history.getSpace();
    history.getId();
    BOrd ord = null;
    BOrd q = null;
    try
    {
      BDynamicTimeRange dtr = null;
      try
      {
        dtr = (BDynamicTimeRange) timeRangeEd.saveValue();
      }
      catch (Exception e)
      {
        BDialog.error(this, lex.getText("timerange.error"), lex.getText("timerange.checkRange"), e);
        // After showing the error the query aborts; the title and table pane are then not
        // refreshed.
        throw new BajaRuntimeException(e);
      }

      BOrd base = history.getOrdInSession();
      // Builds the history's session ord followed by '?' and the time range's ord parameters.
      StringBuffer sb = new StringBuffer();
      sb.append(base.toString());
      sb.append('?');
      sb.append(dtr.toOrdParams());
      ord = BOrd.make(sb.toString());
      BITable bt = null;
      // With BQL the ord is piped into "bql:select *", plus " where " and the filter set's
      // predicate when that predicate is non-empty.
      if (useBql)
      {
        sb = new StringBuffer(64);
        sb.append(ord.toString()).append('|');
        sb.append("bql:select *");

        StringBuffer filter = new StringBuffer(64);
        if (filterSet != null)
        {
          String fs = filterSet.getPredicate();
          if (fs != null && fs.length() > 0)
          {
            if (filter.length() != 0) filter.append(" and ");
            filter.append(fs);
          }
        }

        if (filter.length() != 0)
        {
          sb.append(" where ").append(filter.toString());
        }

        q = BOrd.make(history.getAbsoluteOrd(), BOrd.make(sb.toString()));

        // The resolved collection is converted to a table and becomes the model's data.
        bt = ((BICollection) q.normalize().resolve().get()).toTable();
      }
      else
      {
        q = BOrd.make(history.getAbsoluteOrd(), ord);
        bt = ((BICollection) q.normalize().resolve().get()).toTable();
      }
      HistoryEditorTableModel tm = (HistoryEditorTableModel) table.getModel();
      tm.setCollection(bt);
      try
      {
        // Saving right after loading new rows and then clearing the modified flag keeps the fresh
        // data from counting as pending edits; save errors here are ignored.
        this.saveValue(null);
      }
      catch (Exception ignore) {}
      this.clearModified();
    }
    finally
    {
      if (shell != null) shell.exitBusy();
    }
    updateTitle();
    tablePane.tableModified();
  }

  /**
   * Configure the outlier detection parameters.
   */
  public void configOutliers()
  {
    // Falls back to the shared defaults if no parameters are set yet.
    if (outlierParams == null) outlierParams = getDefaultParams();

    BOutlierParamsFE ed = new BOutlierParamsFE();
    ed.loadValue(outlierParams, tzContext);

    if (BDialog.open(this, lex.getText("historyEditor.configOutliers.label"), ed, 3) == 2) return;
    // A cancelled dialog or unchanged values leave the parameters and table alone.
    if (!ed.isModified()) return;
    try
    {
      outlierParams = (BOutlierParams) ed.saveValue();
    }
    catch (Exception e)
    {
      BDialog.error(this,
        lex.getText("historyEditor.configOutliers.error.title"),
        lex.getText("historyEditor.configOutliers.error.msg"), e);
      return;
    }

    HistoryEditorTableModel tm = (HistoryEditorTableModel) table.getModel();
    // The model reevaluates outliers with the new parameters; the repaint shows the new marks
    // without re-querying.
    tm.setOutlierParams(outlierParams);
    updateTitle();
    updateCommandStates();
    table.repaint();
  }

  /**
   * Select the rows flagged as outliers.
   */
  public void selectOutliers()
  {
    HistoryEditorTableModel tm = (HistoryEditorTableModel) table.getModel();
    tm.selectOutliers();
  }

  /**
   * Get the default outlier parameter settings.
   */
  public static BOutlierParams getDefaultParams()
  {
    // Loaded once from the options store and cached in a static field, so every editor instance
    // starts from the same object.
    if (options == null) options = (BOutlierParams) BOptions.load(BOutlierParams.TYPE);
    return options;
  }

  /**
   * Resolve the history for a history or a history extension.
   */
  protected BIHistory getHistory(BObject obj)
  {
    if (obj instanceof BIHistory)
    {
      return (BIHistory) obj;
    }
    else if (obj instanceof BHistoryExt)
    {
      BHistoryExt ext = (BHistoryExt) obj;
      // The extension is leased before its history config is read.
      ext.lease(1);
      BHistoryId id = ext.getHistoryConfig().getId();
      // The id is appended to "history: " and resolved relative to the extension's absolute ord.
      BOrd ord = BOrd.make(ext.getAbsoluteOrd(), "history: " + id);
      return (BIHistory) ord.resolve().get();
    }

    // Any other object yields null.
    return null;
  }


////////////////////////////////////////////////////////////////
// Filtering
////////////////////////////////////////////////////////////////

  /**
   * Configure the filter.
   */
  public void configFilters()
  {
    // Filters are built from the current table's columns, so nothing is possible before the table
    // exists.
    if (table == null) return;
    if (filterSet == null)
    {
      CollectionTableModel tm = (CollectionTableModel) table.getModel();
      filterSet = buildFilterSet(tm.getBITable());
    }
    BFilterSetDialog dlg = new BFilterSetDialog(this, filterSet);
    dlg.setBoundsCenteredOnOwner();
    dlg.open();
    // Cancelling or closing without changes keeps the old filter set and skips the re-query.
    if (dlg.isCancelled()) return;
    if (!dlg.isModified()) return;
    this.filterSet = dlg.getResult();
    query();
  }

  /**
   * Build the default filter set for the given table.
   */
  private final BFilterSet buildFilterSet(BITable table)
  {
    ColumnList columns = table.getColumns();
    int n = columns.size();
    BFilterSet set = new BFilterSet();
    for (int i = 0; i < n; ++i)
    {
      // The column's "origType" facet, when present, names the type to filter on; otherwise the
      // column's own type is used.
      Type origType = null;
      BFacets facets = null;
      try
      {
        Column col = columns.get(i);
        facets = col.getFacets();
        if (facets != null)
        {
          String origTypeName = facets.gets("origType", null);
          if (origTypeName != null) origType = BTypeSpec.make(origTypeName).getResolvedType();
        }

        if (origType == null) origType = col.getType();
        BObject obj = origType.getInstance();
        if (obj instanceof BEnum)
        {
          // Enum columns with a "range" facet get a dynamic enum over that range, so the filter
          // offers the column's real tags.
          if (facets != null && facets.getFacet("range") != null)
          {
            obj = BDynamicEnum.make(0, (BEnumRange) (Object) facets.getFacet("range"));
          }
        }
        AgentList al = obj.getAgents();
        al = al.filter(AgentFilter.is(BIBqlFilter.TYPE));
        // Columns whose type has no BQL filter agent get no filter entry.
        if (al.size() == 0) continue;

        // The default agent's filter is created and initialized from a sample instance of the
        // column type.
        BIBqlFilter filter = (BIBqlFilter) al.getDefault().getInstance();
        filter.init(obj);
        BFilterEntry entry =
          new BFilterEntry(false, col.getDisplayName(getCurrentContext()), filter);
        set.add(col.getName(), entry, 0, facets, null);
      }
      catch (Exception e) { e.printStackTrace(); }
    }
    // The timestamp column is dropped from the set; an error removing it is ignored.
    try { set.remove("timestamp"); } catch (Exception ignore) {}
    return set;
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  /**
   * Enable the commands according to the selection and the
   * outlier settings.
   */
  public void doUpdateCommandStates()
  {
    // Edit, hide and unhide need at least one selected row; selecting outliers needs outlier
    // detection enabled.
    boolean hasSelection = !table.getSelection().isEmpty();
    editCmd.setEnabled(hasSelection);
    hideCmd.setEnabled(hasSelection);
    unhideCmd.setEnabled(hasSelection);
    selectOutliersCmd.setEnabled(outlierParams.getEnabled());
  }

////////////////////////////////////////////////////////////////
// Activation
////////////////////////////////////////////////////////////////

  private final String toKey()
  {
    // The key is the active ord without its view query, as a string, or null when there is no
    // workbench shell or active target.
    BWbShell shell = getWbShell();
    if (shell == null) return null;

    OrdTarget ot = shell.getActiveOrdTarget();
    if (ot == null) return null;

    return ot.getOrdWithoutViewQuery() + "";
  }

  /**
   * Restore the state stored for the active ord.
   */
  public void activated()
  {
    // Saved state is keyed per ord, so returning to a history reinstates its time range, filters
    // and outlier settings.
    restoreState(toKey());
  }

  public void deactivated()
  {
    saveState(toKey());
  }

  /**
   * Copies of the filter set and outlier parameters are stored so later edits in this view do not
   * alter the saved state.
   */
  private final void saveState(String key)
  {
    try
    {
      State s = new State();
      s.timeRange = (BDynamicTimeRange) timeRangeEd.saveValue();
      s.filterSet = filterSet == null ? null : (BFilterSet) filterSet.newCopy(true);
      s.outlierParams = outlierParams == null ? null : (BOutlierParams) outlierParams.newCopy(true);

      states.put(key, s);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private final void restoreState(String key)
  {
    // A null key or no saved entry leaves the current settings in place.
    if (key == null) return;

    State s = (State) states.get(key);
    if (s == null) return;

    timeRangeEd.loadValue(s.timeRange, tzContext);
    filterSet = s.filterSet;
    outlierParams = s.outlierParams;

    // The model receives the restored outlier parameters so its outlier marks match them.
    HistoryEditorTableModel tm = (HistoryEditorTableModel) table.getModel();
    tm.setOutlierParams(outlierParams);
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  private class State
  {
    BDynamicTimeRange timeRange;
    BFilterSet filterSet;
    BOutlierParams outlierParams;
  }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

  class Controller
    extends TableController
  {
    /**
     * Right-clicking a cell opens a menu of the shared commands at the mouse position.
     */
    protected void cellPopup(BMouseEvent event, int row, int col)
    {
      BMenu menu = new BMenu();
      menu.add("hide", hideCmd);
      menu.add("unhide", unhideCmd);
      menu.add(null, new BSeparator());
      menu.add("edit", editCmd);
      menu.add("selectOutliers", selectOutliersCmd);
      menu.open(table, event.getX(), event.getY());
    }
    /**
     * Double-clicking a cell and pressing Enter both edit the current selection.
     */
    protected void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      editRecords();
    }
    protected void handleEnter(BKeyEvent event)
    {
      editRecords();
    }
  }

////////////////////////////////////////////////////////////////
// EditCommand
////////////////////////////////////////////////////////////////

  /**
   * Edit the selected record.
   */
  private class EditCommand
    extends Command
  {
    /**
     * Uses the editRecords lexicon key for its label, shared with the multi-row dialog title.
     */
    public EditCommand() { super(BHistoryEditor.this, lex.module, "historyEditor.editRecords"); }
    public CommandArtifact doInvoke() { editRecords(); return null; }
  }

  /**
   * The lexicon and state map are static, so all editor instances share them.
   */
  static
  {
    lex = Lexicon.make("history");
    states = new HashMap();
  }

  private final void initFields()
  {
    lexRecords = lex.getText("records");
    lastRowCount = 0;
    sizedToFit = false;
  }

  /**
   * initFields runs before the panes are built because the table pane's label uses lexRecords.
   */
  public BHistoryEditor()
  {
    initFields();
    initCommands();

    BEdgePane edge = new BEdgePane();
    timeRangeEd = new BDynamicTimeRangeFE();
    // Shows TODAY until doLoadValue chooses a range from the loaded history.
    timeRangeEd.loadValue(BDynamicTimeRange.TODAY);
    timeRangeEd.setVisible(getShowTimeRangeEditor());
    edge.setTop(timeRangeEd);

    table = new BTable();
    // The model starts with no collection; doQuery supplies one.
    table.setModel(new HistoryEditorTableModel(null));
    table.setController(new Controller());
    table.setCellRenderer(new HistoryEditorCellRenderer());
    table.setMultipleSelection(true);
    tablePane = BTitlePane.makePane("", table, lexRecords);
    edge.setCenter(tablePane);

    BGridPane buttons = new BGridPane(2);
    buttons.setUniformColumnWidth(true);
    buttons.setColumnAlign(BHalign.fill);
    buttons.setRowAlign(BValign.fill);
    buttons.add(null, new BButton(editCmd));
    buttons.add(null, new BButton(selectOutliersCmd));
    edge.setBottom(new BBorderPane(buttons, 2, 0.0, 0.0, 0.0));
    setContent(edge);

    // Any change in the time range editor invokes the query action, and any table selection change
    // refreshes command states.
    linkTo("modLink", timeRangeEd, BWbFieldEditor.setModified, query);
    linkTo("tableSelection", table, BTable.selectionModified, updateCommandStates);

    // Starting with the defaults keeps outlierParams non-null when doUpdateCommandStates reads it.
    outlierParams = getDefaultParams();
    HistoryEditorTableModel tm = (HistoryEditorTableModel) table.getModel();
    tm.setOutlierParams(outlierParams);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static BOutlierParams options;

  private static Lexicon lex;
  /**
   * Maps ord keys to State entries for all editor instances.
   */
  private static HashMap states;

  private String lexRecords;

  /**
   * Set by doLoadValue; used when editing several records at once.
   */
  private BIHistory history;
  private Context tzContext;
  /**
   * True when BQL ords resolve against the history space; chosen on each load.
   */
  private boolean useBql;

  private BDynamicTimeRangeFE timeRangeEd;
  private BTitlePane tablePane;
  private BTable table;
  private int lastRowCount;
  private boolean sizedToFit;

  private Command filterCmd;
  private BFilterSet filterSet;
  private Command outliersCmd;
  private BOutlierParams outlierParams;
  private Command editCmd;
  private Command selectOutliersCmd;
  private Command hideCmd;
  private Command unhideCmd;
}
