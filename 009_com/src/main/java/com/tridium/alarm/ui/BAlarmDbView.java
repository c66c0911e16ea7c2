/*
 * Shows alarm records from an alarm database in a workbench table, narrowed by a time range editor
 * and an editable BQL filter set. doLoadValue resolves the alarm service and database pair, builds
 * the table model, the commands and the layout, links the time range editor to the query action,
 * and then runs a first query. doQuery builds a select statement, runs it against the database (or
 * resolves it as an ord if that fails), refills the model and sorts it. Column layout, sort and
 * time zone display live in the console options held by model.options, which are saved after
 * column or time zone edits and when the view stops. Notes and details dialogs act on a single
 * record and send changes through the session's alarmdb channel.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.fox.BAlarmDbChannel;
import com.tridium.bql.filter.BAbsTimeFilter;
import com.tridium.bql.filter.BFilterEntry;
import com.tridium.bql.filter.BFilterSet;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.workbench.bql.filter.BFilterSetEditor;
import com.tridium.workbench.fieldeditors.BDynamicTimeRangeFE;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.bql.BIBqlFilter;
import javax.baja.bql.BqlQuery;
import javax.baja.collection.BICollection;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableController;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

public class BAlarmDbView
    extends BWbComponentView implements BIAlarmServiceView
{


////////////////////////////////////////////////////////////////
// Property, Action, and Type Definitions
////////////////////////////////////////////////////////////////
  
  /**
   * Property defaultTimeRange
   */
  public final static Property defaultTimeRange = newProperty(0, BDynamicTimeRange.DEFAULT, null);

  /**
   * Get the default query timeRange.
   */
  public BDynamicTimeRange getDefaultTimeRange() { return (BDynamicTimeRange)get(defaultTimeRange); }

  /**
   * Set the default query timeRange.
   */
  public void setDefaultTimeRange(BDynamicTimeRange v) { set(defaultTimeRange, v, null); }


  /**
   * Property timeZoneDisplay
   */
  public final static Property timeZoneDisplay = newProperty(0, BTimeZoneDisplay.console, null);

  /**
   * Get the default time zone display.
   */
  public BTimeZoneDisplay getTimeZoneDisplay() { return (BTimeZoneDisplay)get(timeZoneDisplay); }

  /**
   * Set the time zone display.
   */
  public void setTimeZoneDisplay(BTimeZoneDisplay v) { set(timeZoneDisplay, v, null); }


  /**
   * Action query
   */
  public final static Action query = newAction(16, null);

  /**
   * Force a query.
   */
  public void query() { invoke(query, null, null); }


  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BAlarmDbView.class);


////////////////////////////////////////////////////////////////
// BIAlarmServiceView API
////////////////////////////////////////////////////////////////

  public ConsoleColumns getConsoleColumns()
  {
    // Once a model exists, its live columns are returned, so columns added or removed by the
    // commands show up here; on a second load the previous model's columns are reused.
    if(model != null)
      return model.getColumns();

    ConsoleColumns rc = new ConsoleColumns();

    // Before any model exists, each saved AlarmData column name becomes a data column, in saved
    // order.
    BString[] cols = (BString[])BAlarmConsoleOptions.getDefault().getAlarmDataCols().getChildren(BString.class);
    for (int i = 0; i < cols.length; i++)
    {
      rc.addDataColumn(null, cols[i].toString());
    }

    return rc;
  }

  /**
   * Parses the saved comma list of visible column indices, for example "0,2,5," into {0,2,5};
   * StringTokenizer skips empty tokens, so the trailing comma written by stopped() does no harm,
   * an empty string gives an empty array, and a non-numeric token throws NumberFormatException.
   */
  public int[] getDefaultColumns()
  {
    String dispCols = BAlarmConsoleOptions.getDefault().getDisplayColumns();

    StringTokenizer tz = new StringTokenizer(dispCols, ",");
    Array columns = new Array(Integer.class);

    while(tz.hasMoreTokens())
    {
      String tmp = tz.nextToken();
      columns.add(new Integer(tmp));
    }

    int[] ret = new int[columns.size()];
    for(int i = 0; i < columns.size(); i++)
    {
      ret[i] = ((Integer)columns.get(i)).intValue();
    }

    return ret;
  }

  public int getSortColumn()
  {
    return BAlarmConsoleOptions.getDefault().getSortColumn();
  }

  public boolean getSortDirection()
  {
    return BAlarmConsoleOptions.getDefault().getSortAscending();
  }


  public BTable getTable()
  {
    return table;
  }

  /**
   * The record is ignored; every record maps to the single service held by this view.
   */
  public BAlarmService getAlarmService(BAlarmRecord rec)
  {
    return alarmService;
  }


////////////////////////////////////////////////////////////////
// BView API
////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject value, Context cx)
  {
    // Built first because doQuery reads filterSet and the first query runs at the end of this
    // method.
    this.filterSet = buildFilterSet();
    if (value instanceof BAlarmService)
    {
      alarmService = (BAlarmService)value;
      // The database is reached by appending an "alarm:" ord to the service's absolute ord.
      alarmDatabase = (BAlarmDatabase)BOrd.make(((BAlarmService)value).getAbsoluteOrd(), BOrd.make("alarm:")).get();
    }
    else if (value instanceof BAlarmDatabase)
    {
      alarmDatabase = (BAlarmDatabase)value;
      // When loaded on the database itself, the service is looked up from the shell's active ord.
      alarmService = this.getAlarmService();
    }
    this.context = cx;
    this.model = new AlarmDbTableModel(getConsoleColumns());
    model.init(this, cx);
    // The dynamic wrapper decides which model columns are visible, starting from the saved default
    // indices.
    this.table = new BTable(new DynamicTableModel(model, getDefaultColumns()), new Controller(this));
    table.setMultipleSelection(false);

    model.options.setTimeZoneDisplay(getTimeZoneDisplay());

    // The query is rerun after the filter dialog whether it was confirmed or cancelled.
    this.filterCmd = new Command(this, lex.module, "commands.filter")
    {
      public CommandArtifact doInvoke()
      {
        configFilters();
        BAlarmDbView.this.query();
        return null;
      }
    };
    this.notesCmd = new Command(this, lex.module, "commands.notes")
    {
      public CommandArtifact doInvoke()
      {
        // Returns -1 with no selection; single selection is set above, so at most one record is
        // used.
        int row = table.getSelection().getRow();
        if (row != -1)
        {
          BAlarmRecord rec = model.getRecord(row);
          showNotes(rec);
        }
        return null;
      }
    };

    this.tzCmd = new Command(this, lex.module, "commands.timeZoneDisplay")
    {
      public CommandArtifact doInvoke()
      {
        BFrozenEnumFE picker = new BFrozenEnumFE();
        picker.loadValue(getTimeZoneDisplay());

        if (BDialog.open(BAlarmDbView.this,
                         lex.getText("commands.timeZoneDisplay.label"),
                         picker, BDialog.OK_CANCEL) == BDialog.CANCEL) return null;

        try
        {
          // saveValue can throw on bad input; the error is shown in a dialog and nothing is saved.
          BTimeZoneDisplay tz = (BTimeZoneDisplay)picker.saveValue();
          setTimeZoneDisplay(tz);
          model.options.setTimeZoneDisplay(tz);
          model.options.save();
          BAlarmDbView.this.repaint();
        }
        catch(Exception e)
        {
          BDialog.error(BAlarmDbView.this, "Cannot Save", e.getMessage(), e);
        }

        return null;
      }
    };

    this.addColumnCommand = new Command(this, lex.module, "commands.addColumn")
    {
      public CommandArtifact doInvoke()
      {
        BGridPane panel = new BGridPane(2);
        panel.add("lbl", new BLabel("AlarmData."));

        BTextField text = new BTextField("");
        panel.add("tf", text);

        if (BDialog.open(BAlarmDbView.this,
                         lex.getText("commands.addColumn.label"),
                         panel, BDialog.OK_CANCEL, (BImage)null) == BDialog.OK)
        {
          try
          {
            // The new data column is appended, so its index is getColumnCount() - 1, which the
            // next lines mark showable and shown.
            getConsoleColumns().addDataColumn(null, text.getText());

            for (int i = 0; i < 2; i++)
            {
              DynamicTableModel dtm = (DynamicTableModel)table.getModel();
              dtm.setColumnShowable(getConsoleColumns().getColumnCount() - 1, true);
              dtm.setShowColumn(getConsoleColumns().getColumnCount() - 1, true);
              dtm.updateTable();
            }

            // Stored under the slot-escaped name with the raw text as value, so a later load
            // rebuilds the column with the text as typed; any failure is only printed.
            model.options.getAlarmDataCols().add(SlotPath.escape(text.getText()), BString.make(text.getText()));

            model.options.save();
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }

        return null;
      }
    };

    this.removeColumnCommand = new Command(this, lex.module, "commands.removeColumn")
    {
      public CommandArtifact doInvoke()
      {
        BGridPane panel = new BGridPane(2);
        panel.add("lbl", new BLabel("AlarmData."));

        ArrayList cols = new ArrayList();
        // The drop-down offers the data column names saved in the options.
        BString[] bs = (BString[])model.options.getAlarmDataCols().getChildren(BString.class);
        for (int i = 0; i < bs.length; i++)
        {
          cols.add(bs[i].toString());
        }

        BTextDropDown dd = new BTextDropDown((String[])cols.toArray(new String[cols.size()]), 20, false);

        panel.add("tf", dd);

        if (BDialog.open(BAlarmDbView.this,
                         lex.getText("commands.removeColumn.label"),
                         panel, BDialog.OK_CANCEL, (BImage)null) == BDialog.OK)
        {
          //       First, figure out the current index
          String colNameToRemove = dd.getText();
          int colIdxToRemove = getConsoleColumns().dataColumnIndex(colNameToRemove);
          // A name that is not a current data column changes nothing.
          if (colIdxToRemove == -1) return null;

          for (int k = 0; k < 2; k++)
          {
            // we need to rebuild the showColumn array
            DynamicTableModel dtm = ((DynamicTableModel)table.getModel());
            // Sized by the column count before removal, which is why the column itself is removed
            // only after this block; each pass shifts the show flags left from the removed index
            // and clears the last, for example [t,f,f,t,t] with index 1 removed becomes
            // [t,f,t,t,f].
            boolean[] newCols = new boolean[getConsoleColumns().getColumnCount()];
            for (int i = 0; i < newCols.length; i++)
            {
              newCols[i] = dtm.showColumn(i);
            }
            for (int i = colIdxToRemove; i < newCols.length - 1; i++)
            {
              newCols[i] = newCols[i + 1];
            }
            newCols[newCols.length - 1] = false;

            for (int i = 0; i < newCols.length; i++)
            {
              dtm.setShowColumn(i, newCols[i]);
            }
          }

          // LAST: remove the column from getConsoleColumns.
          getConsoleColumns().removeDataColumn(colNameToRemove);

          // Now: reflect our changes to the backing options.
          model.options.getAlarmDataCols().remove(SlotPath.escape(dd.getText()));
          model.options.save();

          model.updateTable();
        }
        return null;
      }
    };

    BGridPane grid = new BGridPane(3);
    grid.setHalign(BHalign.left);

    // The editor always starts at TODAY and is only overwritten when a non-DEFAULT default range
    // is configured.
    timeRangeEd = new BDynamicTimeRangeFE();
    timeRangeEd.loadValue(BDynamicTimeRange.TODAY);
    grid.add("timeRangeQuery", timeRangeEd);
    BDynamicTimeRange tr = getDefaultTimeRange();
    if(!tr.equals(BDynamicTimeRange.DEFAULT))
    {
      timeRangeEd.loadValue(tr, cx);
    }
    // Every edit of the time range fires setModified, which invokes the query action and reruns
    // the search.
    linkTo("rangeLink", timeRangeEd, BWbFieldEditor.setModified, query);


    BEdgePane pane = new BEdgePane();
    pane.setTop(new BBorderPane(grid));
    pane.setCenter(BTitlePane.makePane(
      lex.getText("alarm.alarmHistory"),
      table,
      lex.getText("alarm.alarms")
    ));
    setContent(pane);
    this.query();
  }

////////////////////////////////////////////////////////////////
// View Commands/Menu
////////////////////////////////////////////////////////////////

  public BToolBar getViewToolBar()
  {
    BToolBar toolBar = new BToolBar();
    toolBar.add("filter", filterCmd);
    toolBar.add("notes", notesCmd);
    toolBar.add("timezone", tzCmd);
    return toolBar;
  }

////////////////////////////////////////////////////////////////
// BWidget functionality
////////////////////////////////////////////////////////////////

  public void stopped() throws Exception
  {
    // Visible column indices are written as a comma list with a trailing comma, for example
    // "0,2,5,", and only when the table has columns, so an empty layout is never saved; the sort
    // comes from the model's last sort.
    super.stopped();

    // Save the last column selection
    DynamicTableModel dm = (DynamicTableModel)table.getModel();
    StringBuffer newListing = new StringBuffer();
    for (int i = 0; i < dm.getRootColumnCount(); i++)
    {
      if (dm.showColumn(i))
      {
        newListing.append(i + ",");
      }
    }
    if (dm.getRootColumnCount() > 0)
    {
      model.options.setDisplayColumns(newListing.toString());
    }

    // And the sort
    model.options.setSortColumn(model.getLastSortColumn());
    model.options.setSortAscending(model.getLastSortAscending());

    if (model != null)
    {
      model.options.save();
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BTable table;
  AlarmDbTableModel model;
  BAlarmService alarmService;
  Context context;
  private BAlarmDatabase alarmDatabase;
  private BFilterSet filterSet;

  /**
   * Build the query, executes it, and resorts the results.
   */
  public void doQuery()
  {
    // Busy state is entered here and always left in the finally block below.
    this.enterBusy();
    try
    {
      StringBuffer query = new StringBuffer();
      query.append("select * ");

      // Without a filter set the statement stays "select * " with no where clause.
      if(filterSet != null)
      {
        StringBuffer whereClause = new StringBuffer(64);
        // The filter set predicate and the time predicate are joined with " and ", giving for
        // example "select *  where <filters> and <time>".
        String predicate = filterSet.getPredicate();
        if (predicate != null && predicate.length() > 0)
        {
          if (whereClause.length() != 0) whereClause.append(" and ");
          whereClause.append(predicate);
        }

        BDynamicTimeRange timeRange = (BDynamicTimeRange)timeRangeEd.saveValue();
        // DEFAULT means no time predicate; any other range becomes an absolute time filter on the
        // record's timestamp property.
        if (!timeRange.equals(BDynamicTimeRange.DEFAULT))
        {
          BAbsTimeFilter filter = new BAbsTimeFilter();
          filter.initFromDynamicTimeRange(timeRange);
          predicate = filter.getPredicate(BAlarmRecord.timestamp.getName());
          if (whereClause.length() != 0) whereClause.append(" and ");
          whereClause.append(predicate.toString());
        }

        if(whereClause.length() != 0) query.append(" where ").append(whereClause.toString());
      }

      // Resolved lazily when the view was loaded on the service without a database.
      if(null == alarmDatabase)
      {
        alarmDatabase = (BAlarmDatabase)BOrd.make(alarmService.getAbsoluteOrd(), BOrd.make("alarm:")).get();
      }
      Cursor cursor;
      try
      {
        cursor = alarmDatabase.doBqlQuery(BqlQuery.make(query.toString()));
      }
      catch(Exception ex)
      {
        // if that didn't work, try something else.
        BOrd o = BOrd.make(((BWbShell)getShell()).getActiveOrd(), BOrd.make("alarm:|bql:" + query.toString()));
        BObject obj = o.resolve(getCurrentValue()).get();
        cursor = ((BICollection)obj).cursor();
      }
      model.clear();
      while(cursor.next())
      {
        BAlarmRecord rec = (BAlarmRecord)cursor.get();
        // Records are checked again in memory with the filter set, and each accepted one is added
        // via newCopy.
        if (filterSet.accept(rec)) model.add((BAlarmRecord)rec.newCopy());
      }
      // Sorts by the saved options, not by the last sort the user chose in the table.
      model.sortByColumn(getSortColumn(), getSortDirection());
    }
    catch(Exception e)
    {
      // A failed query is only printed; the model keeps whatever rows were added before the
      // failure.
      e.printStackTrace();
    }
    finally
    {
      this.exitBusy();
      // Runs even when the query fails, so busy state is cleared and columns are resized.
      this.table.sizeColumnsToFit();
    }
    this.table.fireTableModified(null);
  }

  /**
   * Cached after the first success; resolves "service:alarm:AlarmService" under the shell's active
   * ord, and on failure prints the error and returns null.
   */
  public BAlarmService getAlarmService()
  {
    if(alarmService == null)
    {
      BOrd ord = ((BWbShell)getShell()).getActiveOrd();
      try
      {
        BOrd serviceOrd = BOrd.make(ord, "service:alarm:AlarmService");
        alarmService = (BAlarmService)serviceOrd.resolve().get();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    return alarmService;
  }

////////////////////////////////////////////////////////////////
// Dialogs
////////////////////////////////////////////////////////////////

  public void configFilters()
  {
    BFilterSetEditor fe = new BFilterSetEditor();
    fe.loadValue(filterSet);

    // Cancel, or an unmodified editor, keeps the current filter set; a failed save is printed and
    // also keeps it.
    if(BDialog.open(this, "Filters", new BBorderPane(fe), BDialog.OK_CANCEL) == BDialog.CANCEL) return;

    try
    {
      if(fe.isModified()) filterSet = (BFilterSet)fe.saveValue();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return;
    }
  }

  /**
   * Build a filter set with one entry for each alarm record property
   * (except the timestamp) that has a BQL filter agent.
   */
  private BFilterSet buildFilterSet()
  {
    BAlarmRecord rec = new BAlarmRecord();
    BFilterSet set = new BFilterSet();
    Property[] props = rec.getPropertiesArray();
    for (int i = 0; i < props.length; i++)
    {
      // The timestamp is left to the time range editor, which doQuery turns into its own
      // predicate.
      if (((Object)props[i]).equals(BAlarmRecord.timestamp)) continue;

      BObject value = rec.get(props[i]);
      AgentList agents = value.getAgents().filter(AgentFilter.is(BIBqlFilter.TYPE));
      if (agents.size() != 0)
      {
        // The property's default BQL filter agent is instantiated and initialised from the sample
        // record's value.
        BIBqlFilter filter = (BIBqlFilter)agents.getDefault().getInstance();
        filter.init(value);
        BFilterEntry entry = new BFilterEntry(false, props[i].getDefaultDisplayName(getCurrentContext()), filter);
        // Entries are keyed by property name and carry the property's slot facets.
        set.add(props[i].getName(), entry, 0, rec.getSlotFacets(props[i]), null);
      }
    }
    return set;
  }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////
  static class Controller
      extends TableController
  {
    /**
     * Keeps the view so mouse and menu handling can reach its model, dialogs and column commands.
     */
    Controller(BAlarmDbView view)
    {
      this.view = view;
    }

    protected void cellReleased(BMouseEvent ev, int row, int column)
    {
      super.cellReleased(ev, row, column);
      // A double click opens the details dialog for the released row.
      if (ev.getClickCount() == 2)
      {
        BAlarmRecord rec = view.model.getRecord(row);
        view.showDetailsDialog(rec);
      }
    }

    public BMenu makeOptionsMenu()
    {
      // The add and remove column commands are appended after a separator to the standard table
      // options menu.
      BMenu m = super.makeOptionsMenu();
      m.add("acSep", new BSeparator());
      m.add("addColumn", view.addColumnCommand);
      m.add("removeColumn", view.removeColumnCommand);
      return m;
    }

    private final BAlarmDbView view;
  }

////////////////////////////////////////////////////////////////
// Details
////////////////////////////////////////////////////////////////

  public void showDetailsDialog(BAlarmRecord rec)
  {
    // The dialog gets the root console table model beneath the dynamic column wrapper, plus the
    // alarmdb channel for updates.
    BAlarmDetailsDialog dlg = new BAlarmDetailsDialog(alarmService, getTimeZoneDisplay(), rec,
                                                      (ConsoleTableModel)((DynamicTableModel)table.getModel()).getRootModel(),
                                                      context, getAlarmDbChannel());
    dlg.setBoundsCenteredOnOwner();
    dlg.open();
  }

////////////////////////////////////////////////////////////////
// Notes
////////////////////////////////////////////////////////////////

  public void showNotes(BAlarmRecord rec)
  {
    String sofar = "";
    try
    {
      // A record with no notes facet throws here, leaving sofar empty.
      sofar = ((BString)rec.getAlarmData().getFacet("notes")).getString();
    }
    catch(Exception ex){} // facet doesn't exist yet

    BNotesDialog dlg = new BNotesDialog(this, sofar, getUsername(rec), true);
    dlg.setBoundsCenteredOnOwner();
    dlg.open();

    String newNotes = dlg.getNewNotes();
    if(newNotes != null)
    {
      // New text is placed before the existing notes, for example "b" added to "a" gives "ba".
      newNotes += sofar;

      BFacets facets = rec.getAlarmData();
      // The facets are rebuilt with every key except notes copied and notes set to the combined
      // text.
      HashMap hm = new HashMap();
      String[] keys = facets.list();
      for(int i = 0; i < keys.length; i++)
      {
        if(!keys[i].equals("notes"))
        {
          BObject obj = facets.get(keys[i]);
          hm.put(keys[i], obj);
        }
      }
      hm.put("notes", BString.make(newNotes));

      // The record is changed locally first; a failed channel update is only printed and the local
      // change stays.
      rec.setAlarmData(BFacets.make(hm));
      try
      {
        getAlarmDbChannel().update(rec);
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Get the current login username.
   */
  protected String getUsername(BAlarmRecord rec)
  {
    // The record is ignored; the name comes from the fox session connection of the current value.
    return ((BFoxSession)getCurrentValueSession()).getConnection().getUsername();
  }

  protected BAlarmDbChannel getAlarmDbChannel()
  {
    // The channel is looked up by the name "alarmdb" on the current fox session connection.
    return (BAlarmDbChannel)(((BFoxSession)getCurrentValueSession()).getConnection().getChannels().get("alarmdb", BAlarmDbChannel.TYPE));
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BDynamicTimeRangeFE timeRangeEd;
  private Command filterCmd;
  private Command notesCmd;
  private Command tzCmd;

  /**
   * Supplies the command definitions and the titles and labels used in this view.
   */
  static UiLexicon lex = new UiLexicon(BAlarmDbView.class);

  private Command addColumnCommand;
  private Command removeColumnCommand;
  
  public final static BFacets TIME_FACETS = BFacets.make("showSeconds", true);
}
