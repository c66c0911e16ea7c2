/*
 * Shows a job's log in a workbench view as a four-column table with one row per log item.
 * doLoadValue reads the job's log, decodes it, and hands it to the JobLogModel. The model caches
 * the items and the first line of each message and detail, and serves those cached strings to the
 * table. The JobLogController opens a dialog with the full text of an item when a cell is
 * double-clicked. The static methods map job-state ordinals and log-item ids to the shared icon
 * constants.
 */
package com.tridium.driverUpgrade.wizard;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.job.JobLogItem;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BJobLogView is a workbench view implementation for
 * inspecting the log of a job instance.
 */
public class BJobLogView
  extends BWbComponentView
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Public constructor.
   */
  public BJobLogView()
  {
    // The model is stored in the field as it is built, so doLoadValue can reload it later without
    // going through the table.
    BTable table = new BTable(model = new JobLogModel(), new JobLogController());
    setContent(table);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return This instance's object type.
   */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BComponentView
////////////////////////////////////////////////////////////////

  /**
   * Load a component in the view.
   */
  public void doLoadValue(BObject val, Context cx)
    throws Exception
  {
    BJob job = (BJob)val;
    // Any value that is not a BJob fails the cast. Each load replaces the previous log completely,
    // so nothing accumulates between loads.
    model.load(JobLog.decode(job.readLog().toString()));
  }

////////////////////////////////////////////////////////////////
// JobLogModel
////////////////////////////////////////////////////////////////

  /** Model implementation for job log items. */
  public class JobLogModel extends TableModel
  {
    /**
     * The items array is null until load runs, so the row methods below depend on a prior load
     * call.
     */
    public void load(JobLog log)
    {
      this.log = log;

      this.items = log.getItems();
      this.messages = new String[items.length];
      this.details  = new String[items.length];
      for(int i=0; i<items.length; ++i)
      {
        messages[i] = str(items[i].getMessage());
        details[i] = str(items[i].getDetails());
      }

      // The table is refreshed only after every array has been filled, so it never reads a
      // half-built row.
      updateTable();
    }

    /**
     * Cuts text to its first line so each table cell stays one line high: "abc\ndef" gives "abc",
     * "abc" is returned unchanged, and null gives "".
     */
    public String str(String s)
    {
      if (s == null) return "";
      int newline = s.indexOf('\n');
      if (newline < 0) return s;
      return s.substring(0, newline);
    }

    public int getRowCount()    { return items.length; }
    /**
     * The count matches the four cases in getColumnName, getValueAt and export.
     */
    public int getColumnCount() { return 4; }
    public String getColumnName(int row)
    {
      switch(row)
      {
        case 0: return lexStatus;
        case 1: return lexTimestamp;
        case 2: return lexMessage;
        case 3: return lexDetails;
      }
      // A column index outside 0 to 3 shows "???" rather than throwing.
      return "???";
    }

    public Object getValueAt(int row, int col)
    {
      switch(col)
      {
        // This column holds the item's id string, while the row icon comes from its numeric id
        // through itemToIcon.
        case 0: return items[row].getIdString();
        case 1: return items[row].getTimestamp();
        case 2: return messages[row];
        case 3: return details[row];
      }
      return "???";
    }

    public Object getSubject(int row) { return items[row]; }
    /**
     * Unlike getValueAt, this returns the full, untruncated message and details. The timestamp is
     * returned as it is.
     */
    public BObject export(int row, int col)
    {
      switch(col)
      {
        case 0: return export(items[row].getIdString());
        case 1: return items[row].getTimestamp();
        case 2: return export(items[row].getMessage());
        case 3: return export(items[row].getDetails());
      }
      return BString.DEFAULT;
    }
    /**
     * Null text becomes BString.DEFAULT, so export never returns null for a string column.
     */
    public BString export(String str) { return str == null ? BString.DEFAULT : BString.make(str); }
    public BImage getRowIcon(int row) { return itemToIcon(items[row]); }

    public int count;
    public JobLog log;
    public JobLogItem[] items;
    public String[] messages;
    public String[] details;
  }

////////////////////////////////////////////////////////////////////////
// JobLogController
////////////////////////////////////////////////////////////////////////

  /** Controller which shows the full log item in a dialog on double click. */
  public class JobLogController extends TableController
  {
    public void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      JobLogModel model = (JobLogModel)getModel();
      // Looks the item up through the decoded log rather than the cached items array. The dialog
      // then shows item.toString(), which includes the lines that str() cut from the table.
      JobLogItem item = model.log.getItem(row);
      BTextEditor editor = new BTextEditor(item.toString(), false);
      BTextEditorPane scroll = new BTextEditorPane(editor, 40, 80);
      // The dialog is opened over the table and titled with the log-details lexicon text.
      BDialog.open(getTable(), lexLogDetails, scroll, 1);
    }
  }

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  public static BImage stateToIcon(BJobState state)
  {
    // Ordinals 2 and 3 both give canceledIcon, and any ordinal outside 1 to 5 gives unknownIcon.
    switch(state.getOrdinal())
    {
      case 1: return runningIcon;
      case 2: return canceledIcon;
      case 3: return canceledIcon;
      case 4: return successIcon;
      case 5: return failedIcon;
    }
    return unknownIcon;
  }

  public static BImage itemToIcon(JobLogItem item)
  {
    // Ids 1 to 4 pick a job icon, and any other id falls back to messageIcon.
    switch(item.getId())
    {
      case 1: return runningIcon;
      case 2: return canceledIcon;
      case 3: return successIcon;
      case 4: return failedIcon;
    }
    return messageIcon;
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  private JobLogModel model;

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  public static final BImage messageIcon  = BImage.make("module://icons/x16/info.png");
  /**
   * These icons are built once when the class loads and are shared by stateToIcon, itemToIcon and
   * every view instance.
   */
  public static final BImage unknownIcon  = BImage.make("module://icons/x16/job/unknown.png");
  public static final BImage runningIcon  = BImage.make("module://icons/x16/job/running.png");
  public static final BImage canceledIcon = BImage.make("module://icons/x16/job/failed.png");
  public static final BImage successIcon  = BImage.make("module://icons/x16/job/success.png");
  public static final BImage failedIcon   = BImage.make("module://icons/x16/job/failed.png");

  /**
   * Lexicon text is looked up once when the class loads, so it does not follow a later change of
   * language.
   */
  public static final String lexStatus     = UiLexicon.bajaui.getText("status");
  public static final String lexTimestamp  = UiLexicon.bajaui.getText("timestamp");
  public static final String lexMessage    = UiLexicon.bajaui.getText("message");
  public static final String lexDetails    = UiLexicon.bajaui.getText("details");
  public static final String lexCancel     = UiLexicon.bajaui.getText("cancel");
  public static final String lexDispose    = UiLexicon.bajaui.getText("dispose");
  public static final String lexLog        = UiLexicon.bajaui.getText("log");
  public static final String lexJobLog     = UiLexicon.bajaui.getText("job.log");
  public static final String lexLogDetails = UiLexicon.bajaui.getText("log.details");

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BJobLogView.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
