package com.tridium.alarm.ui;

import com.tridium.alarm.BAlarmConsoleChannel;
import com.tridium.alarm.BConsoleRecipient;
import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxSession;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.collection.BICollection;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.UiLexicon;
import javax.baja.user.BUser;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BAlarmConsole is the view of a console recipient: one row per alarm
 * source with its most recent open alarm, kept current as the recipient
 * routes new, acknowledged and cleared alarms to it.  Its commands
 * acknowledge the selected alarms, add notes to them, follow their
 * hyperlink, and show their details or every alarm of a source.
 */
public class BAlarmConsole
  extends BWbComponentView
  implements BIAlarmServiceView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmConsole.class);

  public static final UiLexicon lexicon = new UiLexicon(BAlarmConsole.class);

////////////////////////////////////////////////////////////////
// BWbView
////////////////////////////////////////////////////////////////

  /**
   * Loads the open alarms of the recipient, one row per source, and
   * registers with it for the alarms it routes from now on.
   */
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // Loading a new value first drops the registration with the previous recipient or remote
    // channel, so its alarms stop reaching this view.
    unregister();
    recipient = (BConsoleRecipient)value;
    ctx = cx;
    options = BAlarmConsoleOptions.getDefault();
    // getConsoleColumns returns this field whenever it is set. Without clearing it, a reload would
    // keep the previous columns and miss data columns added to the options since.
    columns = null;  // built again from the options
    columns = getConsoleColumns();
    sourceModel = new SourceTableModel(columns, recipient, cx)
    {
      // a database cursor hands out one record object for all its rows: keep copies
      protected BAlarmRecord updateAlarmRecord(BAlarmRecord rec) { return (BAlarmRecord)rec.newCopy(); }
    };
    sourceModel.options = options;
    sourceModel.init(this, cx);
    sourceModel.setInitialSort(getSortColumn(), getSortDirection());
    sourceTable = new BTable(new DynamicTableModel(sourceModel, getDefaultColumns()), getController());

    // The commands must exist before makeToolBar, which builds its buttons from these fields.
    makeCommands();
    BGridPane buttons = makeToolBar();

    titlePane = BAlarmTitlePane.makePane(getTitle(), sourceTable);
    BEdgePane pane = new BEdgePane();
    pane.setCenter(titlePane);
    pane.setBottom(new BBorderPane(buttons));
    // the instructions of the selected alarm, under the table while the options show them
    instructions = new BLabel();
    BGridPane instructionsPane = new BGridPane(1);
    instructionsPane.add("instructions", instructions);
    if (options.getViewInstructions())
      setContent(new BSplitPane(pane, instructionsPane));
    else
      setContent(pane);

    // The alarms are loaded only once the table and content exist, so the rows have a table to
    // show in.
    loadAlarms(cx);
    loadComplete();
  }

  /**
   * Loads the open alarms of the recipient and registers for those it
   * routes from now on.
   */
  protected void loadAlarms(Context cx)
    throws Exception
  {
    BISession session = recipient.getSession();
    if (session instanceof BFoxSession)
    {
      // a recipient of another station: that station's console channel sends the recipient's
      // alarms over the session, and tells the query of the open alarms to start with
      remote = uiChannel((BFoxSession)session);
      String query = remote.getInitialAlarmQuery(this, recipient);
      sourceModel.load(((BICollection)BOrd.make(session.getNavOrd(), query).get()).cursor());
    }
    else
    {
      // registered first: an alarm routed while the open ones load updates its row afterwards
      handler = new BLocalAlarmConsoleChannel(this);
      recipient.registerAlarmHandler(handler);
      sourceModel.load(recipient.getOpenAlarms(cx));
    }
  }

  /** The row of buttons under the table: acknowledge, hyperlink, notes, details, report. */
  protected BGridPane makeToolBar()
  {
    // There are five columns, one per button, so all five sit in one row. A sixth button would
    // start a second row.
    BGridPane buttons = new BGridPane(5);
    buttons.setColumnAlign(BHalign.fill);
    buttons.setUniformColumnWidth(true);
    buttons.add("ack", new BButton(ackCommand, true, true));
    buttons.add("url", new BButton(hyperlinkCommand, true, true));
    buttons.add("notes", new BButton(notesCommand, true, true));
    buttons.add("details", new BButton(detailsCommand, true, true));
    buttons.add("report", new BButton(reportCommand, true, true));
    return buttons;
  }

  /** Called when the alarms are loaded and the console shows them. */
  protected void loadComplete()
  {
    sourceTable.sizeColumnsToFit();
  }

  /**
   * Nothing in this class registers again until doLoadValue runs.
   */
  public void deactivated()
  {
    super.deactivated();
    unregister();
  }

  private void unregister()
  {
    // Both fields are cleared afterwards, so a second call does nothing. After a load, at most one
    // of handler and remote is set.
    if (handler != null) recipient.unregisterAlarmHandler(handler);
    handler = null;
    if (remote != null)
    {
      remote.unregister(this);
      // A failure here is only printed, so remote is still cleared below.
      try { remote.unregister(recipient); }
      catch (Exception e) { e.printStackTrace(); }
    }
    remote = null;
  }

  /** The console channel of the session's connection, a UI channel in place of any other. */
  protected static BAlarmConsoleUIChannel uiChannel(BFoxSession session)
  {
    BFoxChannelRegistry channels = session.getConnection().getChannels();
    // This is the same mutex as the console channels. Consoles on one connection therefore find or
    // add a single "alarmui" channel rather than each adding its own.
    synchronized (BAlarmConsoleChannel.CHANNEL_MUTEX)
    {
      BValue ch = channels.get("alarmui");
      if (ch instanceof BAlarmConsoleUIChannel) return (BAlarmConsoleUIChannel)ch;
      // Any other channel under the name is replaced by a UI channel.
      if (ch != null) channels.remove("alarmui");
      BAlarmConsoleUIChannel ui = new BAlarmConsoleUIChannel();
      channels.add("alarmui", ui);
      return ui;
    }
  }

  /** The title: the display name of the recipient. */
  public String getTitle()
  {
    // Before a recipient is loaded, the title comes from the lexicon.
    return recipient == null ? lexicon.getText("alarmConsole") : recipient.getDisplayName(ctx);
  }

////////////////////////////////////////////////////////////////
// Alarms
////////////////////////////////////////////////////////////////

  /**
   * An alarm routed to the recipient: an open one is shown (or its row
   * updated), a closed one (normal and acknowledged) leaves the console.
   */
  public void processAlarm(final BAlarmRecord record)
  {
    // The record may arrive on whatever thread routes it. The model changes only on the widget
    // thread.
    BWidget.invokeLater(new Runnable()
    {
      public void run() { doProcessAlarm(record); }
    });
  }

  /** Shows the alarm at once (processAlarm shows it on the widget thread). */
  public void doProcessAlarm(BAlarmRecord record)
  {
    if (record.isOpen()) sourceModel.update(record);
    else sourceModel.remove(record);
  }

  /** A copy of the alarm, ack pending by the user (none: "") as of now. */
  protected static BAlarmRecord ackPending(BAlarmRecord record, BUser user)
  {
    // The caller's record is left as it is. Only the returned copy carries the pending user, time
    // and state.
    BAlarmRecord rec = (BAlarmRecord)record.newCopy();
    rec.setUser(user == null ? "" : user.getUsername());
    rec.setAckTime(BAbsTime.now());
    rec.setAckState(BAckState.ackPending);
    return rec;
  }

  /** Shows an error the station reports for this console. */
  public void showError(String message, Exception e)
  {
    BDialog.error(this, lexicon.getText("alarmConsole"), message, e);
  }

  /**
   * The alarms of the selected rows: every alarm of the source of a row
   * of the source table, the alarm of a row of one source's table.
   */
  public BAlarmRecord[] getSelectedAlarms(BTable table)
  {
    // The source table wraps its model in a DynamicTableModel, so the root model decides how rows
    // map to records.
    TableModel m = table.getModel();
    if (m instanceof DynamicTableModel) m = ((DynamicTableModel)m).getRootModel();
    int[] rows = table.getSelection().getRows();
    ArrayList list = new ArrayList();
    for (int i = 0; i < rows.length; ++i)
    {
      if (m instanceof SourceTableModel)
      {
        SourceTableModel s = (SourceTableModel)m;
        // A source row adds every record of its source. Example: a row whose source has three
        // alarms adds three records.
        for (int j = 0; j < s.getRecordCount(rows[i]); ++j)
          list.add(s.getRecordAt(rows[i], j));
      }
      else
        list.add(((ConsoleTableModel)m).getRecord(rows[i]));
    }
    return (BAlarmRecord[])list.toArray(new BAlarmRecord[list.size()]);
  }

  /**
   * Acknowledges the alarms, first asking for a note when the options
   * require one (no note, no acknowledgement).
   */
  public void acknowledgeAlarms(BAlarmRecord[] records)
  {
    // An empty selection returns before any notes prompt appears.
    if (records.length == 0) return;
    // If the notes dialog is cancelled, none of the records is acknowledged.
    if (options.getNotesRequiredOnAck() && !showNotes(this, records)) return;
    ackAlarms(records);
  }

  /**
   * Marks each alarm that waits for an acknowledgement ack pending by this
   * user, stores it and asks the alarm service to acknowledge it; the
   * service routes the acknowledged alarm back to the recipient.
   */
  protected void ackAlarms(BAlarmRecord[] records)
  {
    // With no context or user, the pending records carry an empty user name.
    BUser user = ctx == null ? null : ctx.getUser();
    if (remote != null)
    {
      // the recipient's station acknowledges them as the session's user
      ArrayList acks = new ArrayList();
      // Already-acknowledged records are left out. The rest go to the remote station in one call.
      for (int i = 0; i < records.length; ++i)
        if (!records[i].isAcknowledged()) acks.add(ackPending(records[i], user));
      try
      {
        remote.ackAlarms(recipient, (BAlarmRecord[])acks.toArray(new BAlarmRecord[acks.size()]));
        // Rows are updated only after the remote call returns. If it throws, no row changes.
        for (int i = 0; i < acks.size(); ++i) sourceModel.update((BAlarmRecord)acks.get(i));
      }
      catch (Exception e)
      {
        showError(lexicon.getText("alarmConsole.cannotAck"), e);
      }
      return;
    }
    BAlarmService service = getAlarmService();
    for (int i = 0; i < records.length; ++i)
    {
      // Records that are already acknowledged are skipped, so acknowledging a mixed selection
      // touches only the rest.
      if (records[i].isAcknowledged()) continue;
      try
      {
        // The user needs operatorWrite on the record's alarm class. A failed check stops the loop,
        // and the records before it stay acknowledged.
        if (user != null) user.check(service.lookupAlarmClass(records[i].getAlarmClass()), BPermissions.operatorWrite);
        BAlarmRecord rec = ackPending(records[i], user);
        BAlarmRecord stored = service.getAlarmDb().getRecord(rec.getUuid());
        // A stored record already ack pending keeps its stored user and time. Otherwise, including
        // when the database has no such record, the pending copy is written.
        if (stored == null || stored.getAckState() != BAckState.ackPending)
          service.getAlarmDb().update(rec);
        // The row shows ack pending before the service is asked to acknowledge.
        sourceModel.update(rec);
        service.ackAlarm((BAlarmRecord)rec.newCopy());
      }
      catch (Exception e)
      {
        showError(lexicon.getText("alarmConsole.cannotAck"), e);
        return;
      }
    }
  }

  /**
   * Opens the notes dialog on the notes of the first alarm, and adds the
   * new note in front of the notes of each alarm.  Returns false when
   * no note was added.
   */
  public boolean showNotes(BWidget owner, BAlarmRecord[] records)
  {
    if (records.length == 0) return false;
    BUser user = ctx == null ? null : ctx.getUser();
    // The dialog shows the notes of the first record only, even when several are selected.
    BNotesDialog dlg = new BNotesDialog(owner, records[0].getAlarmData().gets("notes", ""),
                                        user == null ? "" : user.getUsername(), true);
    dlg.setBoundsCenteredOnOwner();
    dlg.open();
    String notes = dlg.getNewNotes();
    // Null means the dialog was closed without a note.
    if (notes == null) return false;
    BAlarmService service = getAlarmService();
    for (int i = 0; i < records.length; ++i)
    {
      BAlarmRecord rec = records[i];
      // The new note is prepended with no separator added here. Example: existing notes "a" and
      // new note "b" give "ba".
      rec.setAlarmData(BFacets.make(rec.getAlarmData(),
        BFacets.make("notes", BString.make(notes + rec.getAlarmData().gets("notes", "")))));
      try
      {
        // The record passed in is changed before it is stored. If storing fails, the loop stops:
        // earlier records are stored, and this one's row is not refreshed.
        service.getAlarmDb().update(rec);
      }
      catch (Exception e)
      {
        showError(lexicon.getText("alarmConsole.cannotAddNotes"), e);
        return false;
      }
      sourceModel.update(rec);
    }
    return true;
  }

  /**
   * Goes to the alarm's hyperlink: its hyperlinkOrd, else the url that
   * the options map its alarm class to.
   */
  public void hyperlink(BAlarmRecord alarm)
  {
    BOrd ord = BOrd.make(alarm.getAlarmData().gets("hyperlinkOrd", ""));
    if (ord.isNull())
      ord = options.getAlarmClassMapping().getAlarmClassDefFor(alarm.getAlarmClass()).getAlarmUrl();
    // The class mapping may give null or a null ord. Either way the hyperlink does nothing.
    if (ord == null || ord.isNull()) return;
    BWbShell shell = getWbShell();
    // Outside a workbench shell there is no shell, and nothing opens.
    if (shell != null) shell.hyperlink(ord);
  }

  /** Shows the details of the alarm of the row of the table. */
  public void showDetailsDialog(BTable table, int row)
  {
    // The casts require the table to wrap a ConsoleTableModel in a DynamicTableModel.
    ConsoleTableModel m = (ConsoleTableModel)((DynamicTableModel)table.getModel()).getRootModel();
    BAlarmRecord rec = m.getRecord(row);
    if (rec == null) return;
    BAlarmDetailsDialog dlg = new BAlarmDetailsDialog(this, options.getTimeZoneDisplay(), rec, m, ctx);
    dlg.setBoundsCenteredOnOwner();
    dlg.open();
  }

  /** Shows every alarm of the source of the row of the source table. */
  public void showReport(int row)
  {
    // A row with no record opens no report.
    BAlarmRecord rec = sourceModel.getRecord(row);
    if (rec == null) return;
    AlarmTableModel m = sourceModel.getModelForSource(rec.getSource());
    BTable table = new BTable(new DynamicTableModel(m, getDefaultColumns()));
    BAlarmReportDialog dlg = new BAlarmReportDialog(this, getTitle(), table);
    dlg.setBoundsCenteredOnOwner();
    dlg.open();
    m.close();
  }

  /** The video driver module is installed. */
  public static boolean isVideoDriverAvailable()
  {
    return Sys.getRegistry().getModule("videoDriver") != null;
  }

////////////////////////////////////////////////////////////////
// BIAlarmServiceView
////////////////////////////////////////////////////////////////

  /** The columns: the alarm record's properties and the options' alarm data columns. */
  public ConsoleColumns getConsoleColumns()
  {
    // The cached columns are returned while set. doLoadValue clears them so they are rebuilt.
    if (columns != null) return columns;
    ConsoleColumns c = new ConsoleColumns();
    BString[] cols = (BString[])BAlarmConsoleOptions.getDefault().getAlarmDataCols().getChildren(BString.class);
    for (int i = 0; i < cols.length; ++i)
      c.addDataColumn(null, cols[i].toString());
    return c;
  }

  /** The columns listed in the options' displayColumns ("0,2,3"). */
  public int[] getDefaultColumns()
  {
    // Example: "0, 2,7" with five columns gives {0, 2}. Tokens are trimmed, out-of-range indexes
    // are dropped, and ",," yields no empty token. A non-numeric token makes parseInt throw.
    StringTokenizer t = new StringTokenizer(BAlarmConsoleOptions.getDefault().getDisplayColumns(), ",");
    ArrayList list = new ArrayList();
    while (t.hasMoreTokens())
    {
      int col = Integer.parseInt(t.nextToken().trim());
      if (col < getConsoleColumns().getColumnCount()) list.add(new Integer(col));
    }
    int[] cols = new int[list.size()];
    for (int i = 0; i < cols.length; ++i) cols[i] = ((Integer)list.get(i)).intValue();
    return cols;
  }

  public int getSortColumn() { return BAlarmConsoleOptions.getDefault().getSortColumn(); }

  public boolean getSortDirection() { return BAlarmConsoleOptions.getDefault().getSortAscending(); }

  public BTable getTable() { return sourceTable; }

  public BAlarmService getAlarmService(BAlarmRecord rec) { return getAlarmService(); }

  /** The alarm service of the recipient's station. */
  public BAlarmService getAlarmService()
  {
    BISession session = recipient == null ? null : recipient.getSession();
    // The service of a remote station comes through its fox session. A local recipient, or none,
    // uses this VM's service.
    if (session instanceof BFoxSession) return (BAlarmService)((BFoxSession)session).getService(BAlarmService.TYPE);
    return (BAlarmService)Sys.getService(BAlarmService.TYPE);
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  private void makeCommands()
  {
    // Acknowledge and notes act on every selected row. Hyperlink, details and report use only the
    // row that getRow returns.
    ackCommand = new Command(this, lexicon, "commands.acknowledge")
    {
      public CommandArtifact doInvoke() { acknowledgeAlarms(getSelectedAlarms(sourceTable)); return null; }
    };
    hyperlinkCommand = new Command(this, lexicon, "commands.hyperlink")
    {
      public CommandArtifact doInvoke()
      {
        int row = sourceTable.getSelection().getRow();
        if (row >= 0) hyperlink(sourceModel.getRecord(row));
        return null;
      }
    };
    notesCommand = new Command(this, lexicon, "commands.notes")
    {
      public CommandArtifact doInvoke() { showNotes(BAlarmConsole.this, getSelectedAlarms(sourceTable)); return null; }
    };
    detailsCommand = new Command(this, lexicon, "commands.details")
    {
      public CommandArtifact doInvoke()
      {
        int row = sourceTable.getSelection().getRow();
        if (row >= 0) showDetailsDialog(sourceTable, row);
        return null;
      }
    };
    reportCommand = new Command(this, lexicon, "commands.report")
    {
      public CommandArtifact doInvoke()
      {
        int row = sourceTable.getSelection().getRow();
        if (row >= 0) showReport(row);
        return null;
      }
    };
    addColumnCommand = new Command(this, lexicon, "commands.addColumn")
    {
      public CommandArtifact doInvoke()
      {
        BGridPane panel = new BGridPane(2);
        panel.add("lbl", new BLabel("AlarmData."));
        BTextField text = new BTextField("");
        panel.add("tf", text);
        if (BDialog.open(BAlarmConsole.this, lexicon.getText("commands.addColumn.label"), panel, BDialog.OK_CANCEL) != BDialog.OK)
          return null;
        String key = text.getText().trim();
        // A blank key, or a key that already has a column, adds nothing, so no data column is
        // duplicated.
        if (key.length() == 0 || columns.dataColumnIndex(key) >= 0) return null;
        columns.addDataColumn(null, key);
        DynamicTableModel dtm = (DynamicTableModel)sourceTable.getModel();
        // The model is told of the new column before it is shown at the last index.
        dtm.columnsModified();
        dtm.setShowColumn(columns.getColumnCount() - 1, true);
        columns.fireModified();
        // The slot name is the escaped key, and the value keeps the key as typed. Remove looks it
        // up with the same escaping.
        options.getAlarmDataCols().add(SlotPath.escape(key), BString.make(key));
        options.save();
        return null;
      }
    };
    removeColumnCommand = new Command(this, lexicon, "commands.removeColumn")
    {
      public CommandArtifact doInvoke()
      {
        BGridPane panel = new BGridPane(2);
        panel.add("lbl", new BLabel("AlarmData."));
        BTextField text = new BTextField("");
        panel.add("tf", text);
        if (BDialog.open(BAlarmConsole.this, lexicon.getText("commands.removeColumn.label"), panel, BDialog.OK_CANCEL) != BDialog.OK)
          return null;
        String key = text.getText().trim();
        // A key with no column leaves the table and options untouched.
        if (columns.removeDataColumn(key) < 0) return null;
        ((DynamicTableModel)sourceTable.getModel()).columnsModified();
        columns.fireModified();
        // The options may lack the slot, so it is removed only if present. The options are saved
        // either way.
        if (options.getAlarmDataCols().get(SlotPath.escape(key)) != null)
          options.getAlarmDataCols().remove(SlotPath.escape(key));
        options.save();
        return null;
      }
    };
  }

  /** The console's commands as a menu. */
  public BMenu[] getViewMenus()
  {
    BMenu m = new BMenu(lexicon.getText("alarmConsole"));
    m.add("ack", ackCommand);
    m.add("url", hyperlinkCommand);
    m.add("notes", notesCommand);
    m.add("details", detailsCommand);
    m.add("report", reportCommand);
    return new BMenu[] { m };
  }

  /** The controller of the source table: a double click shows the source's alarms. */
  protected TableController getController()
  {
    return new Controller(this);
  }

  /**
   * Releasing a cell shows that row's instructions, and a double click opens the source's report.
   */
  protected static class Controller
    extends TableController
  {
    protected Controller(BAlarmConsole console)
    {
      this.console = console;
    }

    protected void cellReleased(BMouseEvent event, int row, int column)
    {
      super.cellReleased(event, row, column);
      BAlarmRecord rec = console.sourceModel.getRecord(row);
      // A row with no record leaves the label showing the previous instructions.
      if (rec != null) console.instructions.setText(rec.getAlarmData().gets("instructions", ""));
      if (event.getClickCount() == 2) console.showReport(row);
    }

    public BMenu makeOptionsMenu()
    {
      BMenu m = super.makeOptionsMenu();
      m.add("acSep", new BSeparator());
      m.add("addColumn", console.addColumnCommand);
      m.add("removeColumn", console.removeColumnCommand);
      return m;
    }

    private final BAlarmConsole console;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public BConsoleRecipient recipient;
  public BTable sourceTable;
  /**
   * doLoadValue replaces this with the default options again on every load.
   */
  public BAlarmConsoleOptions options = BAlarmConsoleOptions.getDefault();
  public Context ctx;
  public Command addColumnCommand;
  public Command removeColumnCommand;

  protected SourceTableModel sourceModel;
  /** The instructions of the selected alarm. */
  protected BLabel instructions;
  ConsoleColumns columns;
  BAlarmTitlePane titlePane;
  Command ackCommand;
  Command hyperlinkCommand;
  Command notesCommand;
  Command detailsCommand;
  Command reportCommand;
  private BLocalAlarmConsoleChannel handler;
  private BAlarmConsoleUIChannel remote;
}
