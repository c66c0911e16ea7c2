/*
 * Runs a workbench view that lists remote alarm console records in a table and shows their alarms
 * in a portal console pane beside it. doLoadValue takes the tool, builds the option toggle
 * commands, fills the table from the tool's saved console list and starts a LoadThread that loads
 * the console and connects. Rows are matched to live recipients in the tool's recipient map by a
 * key built from host ord, a fox or foxs scheme, port and console ord, and the renderer,
 * controller, model and threads each rebuild that same key. The model's status column checks mount
 * state on every read, stamps connect and disconnect times on changes, and starts a ConnectThread
 * that subscribes the recipient and pulls alarms since the last connect time.
 */
package com.tridium.alarm.ui.portal;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.BICollection;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DefaultTableModel;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizard;
import javax.baja.workbench.view.BWbView;

/**
 * Monitors the status of multiple remote host alarm consoles.
 *
 */
public class BAlarmPortal
  extends BWbView
{

  ///////////////////////////////////////////////////////////////
  // Framework
  ///////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmPortal.class);

  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  private ConsoleRecipientSubscriber subscriber;

  BGridPane controlPane;

  /**
   * The option toggles and addCommand are created in doLoadValue, so they are null until a value
   * is loaded; getViewMenus and the popups read them.
   */
  ToggleCommand trayIconEnabled;
  ToggleCommand alarmPopupEnabled;
  ToggleCommand alarmPopupAlwaysOnTop;
  ToggleCommand alarmPopupUncloseable;
  Command addCommand;

  BButton startButton;
  BButton stopButton;
  BCheckBox autoStart;

  public static final UiLexicon lexicon = new UiLexicon(BAlarmPortal.class);

  public static final Log log = Log.getLog("alarm");

  /**
   * Set by doLoadValue; the view and every inner class reach the options and the recipient map
   * through it, so they assume a value has been loaded first.
   */
  BAlarmPortalTool tool;

  /**
   * Assigned in the constructor; the renderer and deleteConsoleRecipient still check or use it for
   * alarm counts.
   */
  BPortalAlarmConsole console;

  /**
   * Its columns are fixed by MonitorModel; other code reads cells by index and casts them, so the
   * column order must not change.
   */
  BTable acMonitor = new BTable();

  ///////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////

  public BAlarmPortal()
    throws Exception
  {
    // Controller, model and renderer each keep a back reference to this portal, through which they
    // reach tool and console.
    acMonitor.setController(new MonitorController(this));
    acMonitor.setModel(new MonitorModel(this));
    acMonitor.setCellRenderer(new MonitorCellRenderer(this));
    // Collapses every selection call to a single row and always discards the old one: a single
    // select keeps that row, a range keeps only the end row, and an array keeps only its first
    // entry.
    acMonitor.setSelection(new TableSelection() {
      public void select(int row, boolean discardOld) { super.select(row, true); }
      public void select(int startRow, int endRow, boolean discardOld) { super.select(endRow, true); }
      public void select(int[] rows) { super.select(rows[0], true); }
    });

    BSplitPane splitPane = new BSplitPane(BOrientation.vertical, 20);
    // The monitor table is wrapped in a titled pane and the console pane is the split's second
    // widget.
    splitPane.setWidget1(BTitlePane.makePane(lexicon.getText("portal.alarmConsoleMonitor"), acMonitor, "Consoles"));
    splitPane.setWidget2((console = new BPortalAlarmConsole()));

    BEdgePane content = new BEdgePane();
    content.setCenter(splitPane);

    setContent(content);
  }

  ///////////////////////////////////////////////////////////////
  // Load/Save Value
  ///////////////////////////////////////////////////////////////

  public void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // The value must be a BAlarmPortalTool or this cast throws before any command is built.
    tool = (BAlarmPortalTool)value;

    // Toggling writes the option and refreshes the tray icon at once from the console's current
    // acked, unacked and source counts.
    trayIconEnabled      = new ToggleCommand(getWbShell(), lexicon.module, "commands.trayIconEnabled") { public CommandArtifact doInvoke() {tool.options.setTrayIconEnabled(isSelected()); tool.updateTrayIcon(console.getAckedAlarmCount(), console.getUnackedAlarmCount(), console.sourcesInAlarm()); return null;}};
    trayIconEnabled.setSelected(tool.options.getTrayIconEnabled());

    // Enabling popups also gates the two popup sub-options; their fields are assigned below, which
    // works because doInvoke runs only on a later user action.
    alarmPopupEnabled    = new ToggleCommand(getWbShell(), lexicon.module, "commands.alarmPopupEnabled") { public CommandArtifact doInvoke() {tool.options.setAlarmPopupEnabled(isSelected()); alarmPopupAlwaysOnTop.setEnabled(isSelected()); alarmPopupUncloseable.setEnabled(isSelected()); return null;}};
    alarmPopupEnabled.setSelected(tool.options.getAlarmPopupEnabled());

    alarmPopupAlwaysOnTop  = new ToggleCommand(getWbShell(), lexicon.module, "commands.alarmPopupAlwaysOnTop") { public CommandArtifact doInvoke() {tool.options.setAlarmPopupAlwaysOnTop(isSelected()); return null;}};
    // The sub-options start enabled only if the saved popup option is on, matching what the toggle
    // does at runtime.
    alarmPopupAlwaysOnTop.setEnabled(alarmPopupEnabled.isSelected());
    alarmPopupAlwaysOnTop.setSelected(tool.options.getAlarmPopupAlwaysOnTop());

    alarmPopupUncloseable  = new ToggleCommand(getWbShell(), lexicon.module, "commands.alarmPopupUncloseable") { public CommandArtifact doInvoke() {tool.options.setAlarmPopupUncloseable(isSelected()); return null;}};
    alarmPopupUncloseable.setEnabled(alarmPopupEnabled.isSelected());
    alarmPopupUncloseable.setSelected(tool.options.getAlarmPopupUncloseable());

    addCommand = new Command(getWbShell(), lexicon.module, "commands.add") { public CommandArtifact doInvoke(){addConsoleRecipient(); return null;}};

    // Each saved record becomes one row in list order, so at load row i shows record i and the
    // model's entries list holds the same record.
    BConsoleRecordList crl = tool.options.getConsoleList();
    for(int i=0; i<crl.size(); i++)
    {
      BConsoleRecord rec = crl.get(i);
      ((MonitorModel)acMonitor.getModel()).addConsoleRecord(rec);
    }

    // Paired with viewDeactivated in deactivated.
    tool.viewActivated();

    // Loading and connecting run on a separate thread so doLoadValue returns without waiting on
    // the network.
    LoadThread loadThread = new LoadThread(this);
    loadThread.start();
  }

  public void deactivated()
  {
    // The tool is told first, then the base view, then every subscription held by the subscriber
    // is dropped; the subscriber stays null if no ConnectThread has run.
    tool.viewDeactivated();
    super.deactivated();

    // Shutdown monitoring
    if (subscriber != null)
    {
      subscriber.unsubscribeAll();
    }
  }

  ///////////////////////////////////////////////////////////////
  // Commands
  ///////////////////////////////////////////////////////////////

  public BMenu[] getViewMenus()
  {
    // Extends the console's first view menu in place, so the console must return at least one
    // menu.
    BMenu[] m = console.getViewMenus();
    m[0].add("portalSep", new BSeparator());
    m[0].add("addConsole", addCommand);
    m[0].add("portalSep2", new BSeparator());
    m[0].add("trayIconEnabled", trayIconEnabled);
    m[0].add("alarmPopupEnabled", alarmPopupEnabled);
    m[0].add("alarmPopupAlwaysOnTop", alarmPopupAlwaysOnTop);
    m[0].add("alarmPopupUncloseable", alarmPopupUncloseable);
    return m;
  }

  public BToolBar getViewToolBar()
  {
    BToolBar tb = new BToolBar();
    tb.add("addConsole", addCommand);
    return tb;
  }

  /**
   * The wizard receives the current list and its result is compared by length; only records
   * appended past the old length are treated as new.
   */
  final void addConsoleRecipient()
  {
    BConsoleRecordList crl = tool.options.getConsoleList();
    int currLen = crl.size();
    AddConsoleWizard wiz = new AddConsoleWizard(crl);
    
    BWizard.open(getWbShell(), wiz);
    BConsoleRecordList modCrl = wiz.getConsoleRecordList();
    // For example, 3 records before and 5 after gives newLen 2: x=2 takes index 3 and x=1 takes
    // index 4, each is added as a row and connected using its list index as the row.
    int newLen = modCrl.size() - currLen;
    // If the wizard returns no extra records, nothing is saved and the table is left unchanged.
    if (newLen > 0)
    {
      // The new list is saved before any connection starts, so the records persist even if
      // connecting fails.
      tool.options.setConsoleList(modCrl);
      tool.options.save();
      int x=newLen;
      BConsoleRecord rec = null;
      while(x > 0)
      {
        rec = modCrl.get(modCrl.size() - x);
        ((MonitorModel)acMonitor.getModel()).addConsoleRecord(rec);
        connect(rec, modCrl.size() - x);

        x--;
      }

      acMonitor.sizeColumnsToFit();
      acMonitor.getModel().updateTable();
    }

  }

  /**
   * Reads the row's last connect time from column 5 and passes it as the alarm query's lower
   * bound; for a new row it is BAbsTime.NULL, so the thread fetches without a time filter.
   */
  void connect(BConsoleRecord rec, int currentRow)
  {
    BAbsTime timestamp = ((BAbsTime)((MonitorModel)acMonitor.getModel()).getValueAt(currentRow, 5));
    ConnectThread connectThread = new ConnectThread(this, rec, currentRow, timestamp);

    connectThread.start();
  }

  ///////////////////////////////////////////////////////////////
  // Inner Classes
  ///////////////////////////////////////////////////////////////

  static class MonitorCellRenderer
    extends TableCellRenderer
  {
    MonitorCellRenderer(BAlarmPortal portal)
    {
      this.portal = portal;
      lastRow = -1;
    }

    /**
     * Rebuilds the recipient key from columns 0 to 3, for example host H, port 1911, fox gives H +
     * "|fox:1911|station:|" + console ord, and looks it up in the tool's map.
     */
    public BBrush getBackground(Cell cell)
    {
      // check to see if it is a down row
      BOrd hostOrd = (BOrd)(getTable().getModel().getValueAt(cell.row, 0)); 
      Integer port = (Integer)(getTable().getModel().getValueAt(cell.row, 1)); 
      BBoolean useFoxs = (BBoolean)(getTable().getModel().getValueAt(cell.row, 2)); 
      BOrd consoleOrd = (BOrd)(getTable().getModel().getValueAt(cell.row, 3)); 

      BConsoleRecipient crec = null;
      if (useFoxs.getBoolean())
      {
        crec = (BConsoleRecipient)(portal.tool.recipients.get(hostOrd+"|foxs:" + port + "|station:|" + consoleOrd));
      }
      else
      {
        crec = (BConsoleRecipient)(portal.tool.recipients.get(hostOrd+"|fox:" + port + "|station:|" + consoleOrd));
      }

      // A row counts as connected only if a recipient exists for its key and is mounted.
      boolean connected = crec != null && crec.isMounted();

      // update the alarm dialog and alarm tray icon
      if (!connected)
      {
        // For a down row this runs on every background request for its cells, refreshing the tray
        // icon and alarm dialog each time.
        if (portal.console != null && portal.tool != null)
        {
          portal.tool.updateTrayIcon(portal.console.getAckedAlarmCount(), portal.console.getUnackedAlarmCount(), portal.console.sourcesInAlarm());
          portal.tool.showAlarmDialog(portal.console.getAckedAlarmCount(), portal.console.getUnackedAlarmCount(), portal.console.sourcesInAlarm(), null);
        }

        // Down rows get the status down background; returning null leaves connected rows with the
        // default background.
        return BBrush.makeSolid((BColor)(Object)BStatus.downBg);
      }

      return null;
    }

    int lastRow;
    private final BAlarmPortal portal;
  }

  static class MonitorController
    extends TableController
  {
    MonitorController(BAlarmPortal portal)
    {
      this.portal = portal;
    }

    /**
     * popup on this table
     */
    public void cellPopup(BMouseEvent event, int row, int column)
    {
      // Acts on the selected row rather than the row argument; the selection override keeps
      // exactly one row selected.
      Command con = new Command(portal.getWbShell(), lexicon.module, "commands.connect"){
          public CommandArtifact doInvoke()
          {
            // info about the connection we're trying to connect to (clicked row)
            BOrd hostOrd = (BOrd)(getTable().getModel().getValueAt(getTable().getSelection().getRow(), 0)); 
            int port = ((Integer)(getTable().getModel().getValueAt(getTable().getSelection().getRow(), 1))).intValue();
            boolean useFoxs = ((BBoolean)(getTable().getModel().getValueAt(getTable().getSelection().getRow(), 2))).getBoolean();
            BOrd consoleOrd = (BOrd)(getTable().getModel().getValueAt(getTable().getSelection().getRow(), 3)); 
            
            BConsoleRecord crec = null;
            if (useFoxs)
            {
              // The two branches differ only in the foxs flag passed to find.
              crec = (BConsoleRecord)portal.tool.options.getConsoleList().find(hostOrd, port, true, consoleOrd);
            }
            else
            {
              crec = (BConsoleRecord)portal.tool.options.getConsoleList().find(hostOrd, port, false, consoleOrd);
            }

            BConsoleRecipient crecipient = null;
            if (useFoxs)
              crecipient = (BConsoleRecipient)portal.tool.recipients.get(hostOrd+"|foxs:" + port + "|station:|" + consoleOrd);
            else
              crecipient = (BConsoleRecipient)portal.tool.recipients.get(hostOrd+"|fox:" + port + "|station:|" + consoleOrd);

            // check to make sure we are not connected
            if (crecipient != null && crecipient.isMounted())
            {
              BDialog.error(portal.getWbShell(), lexicon.getText("portal.messageSevere"), lexicon.getText("portal.mustDisconnect"));
              return null;
            }

            // Clears the record's disconnect time and writes its connect time into column 5 so the
            // thread's query starts from it.
            crec.setDisconnectTime(BAbsTime.NULL);
            ((MonitorModel)portal.acMonitor.getModel()).set(getTable().getSelection().getRow(), 5, crec.getConnectTime());
            ((MonitorModel)portal.acMonitor.getModel()).set(getTable().getSelection().getRow(), 6, BAbsTime.NULL);
            
            // replace the record in the console list
            portal.tool.options.getConsoleList().removeAt(portal.tool.options.getConsoleList().indexOf(crec));
            portal.tool.options.getConsoleList().add(crec);
            // The table row moves to the end as well, so rows keep the console list order.
            MonitorModel model = (MonitorModel)portal.acMonitor.getModel();
            int oldRow = getTable().getSelection().getRow();
            model.removeConsoleRecordAt(oldRow);
            model.addConsoleRecord(crec);
            // The moved row is now last, so the selection and the thread use that index.
            int newRow = model.getRowCount() - 1;
            model.set(newRow, 5, crec.getConnectTime());
            getTable().getSelection().select(newRow, true);
            
            // The record's connect time becomes the thread's lower bound, so alarms raised since
            // that connect are fetched.
            ConnectThread connectThread = new ConnectThread(portal, crec, newRow, crec.getConnectTime());
            connectThread.start();

            ((MonitorModel)portal.acMonitor.getModel()).updateTable();

            return null;
          }
        };

      Command discon = new Command(portal.getWbShell(), lexicon.module, "commands.disconnect"){
          public CommandArtifact doInvoke()
          {
            // info about the connection to disconnect (clicked row)
            BOrd hostOrd = (BOrd)(getTable().getModel().getValueAt(getTable().getSelection().getRow(), 0)); 
            int port = ((Integer)(getTable().getModel().getValueAt(getTable().getSelection().getRow(), 1))).intValue();
            boolean useFoxs =  ((BBoolean)(getTable().getModel().getValueAt(getTable().getSelection().getRow(), 2))).getBoolean();
            BOrd consoleOrd = (BOrd)(getTable().getModel().getValueAt(getTable().getSelection().getRow(), 3)); 


            BConsoleRecipient crec = null;
            if (useFoxs)
              crec = (BConsoleRecipient)portal.tool.recipients.get(hostOrd+"|foxs:" + port + "|station:|" + consoleOrd);
            else
              crec = (BConsoleRecipient)portal.tool.recipients.get(hostOrd+"|fox:" + port + "|station:|" + consoleOrd);

            // Disconnecting needs a recipient with a session; otherwise an error dialog is shown
            // and nothing changes.
            if (crec == null || crec.getSession() == null)
            {
              BDialog.error(portal.getWbShell(), lexicon.getText("portal.messageSevere"), lexicon.getText("portal.notConnected"));
              return null;
            }
            
            // disconnect
            ((BFoxSession)crec.getSession()).disconnect();

            return null;
          }

        };
      Command edit = new Command(portal.getWbShell(), lexicon.module, "commands.edit"){public CommandArtifact doInvoke(){editConsoleRecipient(); return null;}};
      Command remove = new Command(portal.getWbShell(), lexicon.module, "commands.remove"){public CommandArtifact doInvoke(){deleteConsoleRecipient(); return null;}};

      Command con1 = null;
      // Picks connect or disconnect from the status text, which getValueAt computes live from the
      // mount state.
      if (getTable().getModel().getValueAt(row, 4).toString().equals(lexicon.getText("portal.connected")))
        con1 = discon;
      else
        con1 = con;
      
      BMenu popup = new BMenu();
      popup.add("connect", con1);
      popup.add("sep", new BSeparator());
      popup.add("edit", edit);
      popup.add("remove", remove);

      popup.open(this.getTable(), event.getX(), event.getY());
    }

    /**
     * A click outside any row offers only the shared add command.
     */
    protected void backgroundPopup(BMouseEvent event)
    {
      BMenu popup = new BMenu();

      popup.add("add", portal.addCommand);

      popup.open(getTable(), event.getX(), event.getY());
    }

    /**
     * The wizard is seeded with the row's fields; if it returns a longer list the new records are
     * appended to the table without connecting, and if the table then grew, deleteConsoleRecipient
     * removes the selected rows.
     */
    final void editConsoleRecipient()
    {
      int row = this.getTable().getSelection().getRow();
      BOrd hostOrd = (BOrd)(getTable().getModel().getValueAt(row, 0)); 
      int port = ((Integer)(getTable().getModel().getValueAt(row, 1))).intValue();
      boolean useFoxs = ((BBoolean)(getTable().getModel().getValueAt(row, 2))).getBoolean();
      BOrd consoleOrd = (BOrd)(getTable().getModel().getValueAt(row, 3));

      // For example, with 4 rows, editing row 1 and a wizard returning 5 records appends row 4; 5
      // is more than 4, so row 1 is deleted and the edited record ends up last.
      int tableSize = portal.acMonitor.getModel().getRowCount();
      BConsoleRecordList crl = portal.tool.options.getConsoleList();
      int currLen = crl.size();
      AddConsoleWizard wiz = new AddConsoleWizard(crl, hostOrd, port, useFoxs, consoleOrd);

      BWizard.open(portal.getWbShell(), wiz);
      BConsoleRecordList modCrl = wiz.getConsoleRecordList();
      int newLen = modCrl.size() - currLen;
      if (newLen > 0)
      {
        portal.tool.options.setConsoleList(modCrl);
        portal.tool.options.save();
        int x=newLen;
        BConsoleRecord rec = null;
        while(x > 0)
        {
          rec = modCrl.get(modCrl.size() - x);
          ((MonitorModel)portal.acMonitor.getModel()).addConsoleRecord(rec);
          x--;
        }

        portal.acMonitor.sizeColumnsToFit();
        portal.acMonitor.getModel().updateTable();
      }

      // if an edited record was added, delete the old console recipient
      if (portal.acMonitor.getModel().getRowCount() > tableSize)
      {
        deleteConsoleRecipient();
      }
    }

    /**
     * Works in two passes, both from the highest selected row down, so removing a row never shifts
     * the index of a row still to be handled.
     */
    final void deleteConsoleRecipient()
    {
      // keep track of the removed entries - need them later to find the recipients
      int[] rows = sort(getTable().getSelection().getRows());
      BConsoleRecord[] recs = new BConsoleRecord[rows.length];

      // disconnect and clear alarms before removing from the list
      for(int i=rows.length-1; i >=0; i--)
      {
        // Records are captured before any removal, while row indices still match the model's
        // entries.
        recs[i] =((MonitorModel)getTable().getModel()).getConsoleEntry(rows[i]);

        BConsoleRecipient crec = null;
        if (recs[i].getUseFoxs())
        {
          crec = (BConsoleRecipient)portal.tool.recipients.get(recs[i].getHostOrd()+"|foxs:"+recs[i].getPort()+"|station:|"+recs[i].getConsoleOrd());
        }
        else
        {
          crec = (BConsoleRecipient)portal.tool.recipients.get(recs[i].getHostOrd()+"|fox:"+recs[i].getPort()+"|station:|"+recs[i].getConsoleOrd());
        }

        // Only recipients with a session are disconnected; rows with no recipient still have their
        // alarms cleared.
        if (crec != null && crec.getSession() != null)
        {
          ((BFoxSession)crec.getSession()).disconnect();
        }

        // remove any alarms from the banner
        portal.console.removeAlarmsFrom(recs[i]);
      }

      BConsoleRecordList vector = portal.tool.options.getConsoleList();

      // remove the entries
      for(int i=rows.length-1; i >=0; i--)
      {
        // The list is reassigned from each remove call and the table row at the same index goes
        // with it, keeping both in step.
        vector = BConsoleRecordList.remove(vector, rows[i]);
        ((MonitorModel)getTable().getModel()).removeConsoleRecordAt(rows[i]);
      }

      // The shrunken list is saved, then the table refreshes and the dialog reflects the remaining
      // alarms.
      portal.tool.options.setConsoleList(vector);
      portal.tool.options.save();
      ((MonitorModel)getTable().getModel()).updateTable();
      getTable().sizeColumnsToFit();

      // update the alarm dialog and alarm tray icon
      portal.tool.showAlarmDialog(portal.console.getAckedAlarmCount(), portal.console.getUnackedAlarmCount(), portal.console.sourcesInAlarm(), null);
    }

    /**
     * Bubble sorts the array in place into ascending order and returns the same array; {3, 1, 2}
     * becomes {1, 2, 3}.
     */
    private int[] sort(int[] values)
    {
      for (int i = values.length-1; i >=0; i--) 
      {
        for (int j = 1; j <= i; j++) 
        {
          if ((values[j-1]) > (values[j])) 
          {
            int temp = (values[j-1]);
            values[j-1] = values[j];
            values[j] = temp;
          }
        }
      }

      return values;
    }

    final BAlarmPortal portal;
  }

  static class MonitorModel
    extends DefaultTableModel
  {

    public MonitorModel(BAlarmPortal portal)
    {
      // Columns are 0 host ord, 1 port as Integer, 2 foxs as BBoolean, 3 console ord, 4 status
      // text, 5 last connect time, 6 last disconnect time.
      super(new String[] {lexicon.getText("portal.station"), 
                          lexicon.getText("portal.port"), 
                          lexicon.getText("auth.foxs"),
                          lexicon.getText("portal.consoleOrd"),
                          lexicon.getText("portal.status"),
                          lexicon.getText("portal.lastConnectTime"),
                          lexicon.getText("portal.lastDisconnectTime")});
      
      this.portal = portal;
      // Maps each recipient object to the mount state seen on the previous status read.
      this.wasConnectedList = new Hashtable();
      // Holds the record for each table row at the same index; add and remove keep it parallel to
      // the rows.
      this.entries = new ArrayList();
    }

    public void addConsoleRecord(BConsoleRecord rec)
    {
      entries.add(rec);
      // The stored status text is never returned, because getValueAt computes column 4 itself.
      addRow (null, new Object[]{rec.getHostOrd(), new Integer(rec.getPort()), BBoolean.make( rec.getUseFoxs()), rec.getConsoleOrd(), lexicon.getText("portal.notConnected"), BAbsTime.NULL, BAbsTime.NULL });
    }

    public void removeConsoleRecordAt(int row)
    {
      // The row and its entry are removed at the same index, then the record's recipient, if
      // found, is unsubscribed.
      removeRow(row);
      // remove the recipient
      BConsoleRecord rec = (BConsoleRecord)entries.remove(row);
      if (rec != null)
      {
        BConsoleRecipient crec = null;
        String mountType = rec.getUseFoxs() ? "|foxs:" : "|fox:";
        crec = (BConsoleRecipient)portal.tool.recipients.get(rec.getHostOrd() + mountType + rec.getPort() + "|station:|" + rec.getConsoleOrd());
        if (crec != null)
        {
          if (portal.subscriber != null)
            portal.subscriber.unsubscribe(crec);
        }
      }
    }

    /**
     * Show the time in the row's column, 5 (last connect) or 6 (last disconnect), which the row's
     * console record keeps too.
     */
    public void set(int row, int col, BAbsTime time)
    {
      // Any column other than 5 is treated as the disconnect time.
      if (col == 5) getConsoleEntry(row).setConnectTime(time);
      else getConsoleEntry(row).setDisconnectTime(time);
      setValueAt(row, col, time);
    }

    public BConsoleRecord getConsoleEntry(int row)
    {
      return (BConsoleRecord)entries.get(row);
    }

    public Object getValueAt(int row, int col)
    {
      // Reading column 4 compares the current mount state with the stored one and acts on the
      // change, so rendering the table drives connect and disconnect handling.
      if (col == 4)
      {
        // is it connected or not?
        BOrd hostOrd = (BOrd)(getTable().getModel().getValueAt(row, 0)); 
        Integer port = (Integer)(getTable().getModel().getValueAt(row, 1));
        boolean useFoxs =  ((BBoolean)(getTable().getModel().getValueAt(row, 2))).getBoolean();
        BOrd consoleOrd = (BOrd)(getTable().getModel().getValueAt(row, 3)); 

        BConsoleRecipient rec = null;
        String mountType = useFoxs ? "|foxs:" : "|fox:";
        rec = (BConsoleRecipient)portal.tool.recipients.get(hostOrd + mountType + port + "|station:|" + consoleOrd);
        boolean wasConnected = false;
        boolean connected = false;

        Boolean isConnected = new Boolean(wasConnected);
        // With no recipient the row reads not connected and no state is recorded.
        if (rec == null)
          return lexicon.getText("portal.notConnected");

        isConnected = (Boolean)wasConnectedList.get(rec);
        if (isConnected != null)
          wasConnected = isConnected.booleanValue();

        if (rec != null && rec.isMounted())
          connected = true;

        // check for changes in connection
        if (wasConnected && !connected)
        {
          // we got disconnected!
          set(row, 6, BAbsTime.now());
        }
        else if (!wasConnected && connected)
        {
          // we got connected!
          BConsoleRecord crec = ((MonitorModel)getTable().getModel()).getConsoleEntry(row);
          // connect reads column 5 before the next line overwrites it, so the new thread's query
          // starts at the previous connect time.
          portal.connect(crec, row);
          set(row, 5, BAbsTime.now());
        }

        isConnected = new Boolean(connected);
        // Storing the state means each change is acted on only once, on the first read after it
        // happens.
        wasConnectedList.put(rec, isConnected);

        return ((isConnected!=null&&isConnected.booleanValue())?lexicon.getText("portal.connected"):lexicon.getText("portal.notConnected"));
      }

      return super.getValueAt(row, col);
    }

    Hashtable wasConnectedList;

    ArrayList entries;

    private final BAlarmPortal portal;
  }

  /**
   * ConsoleRecipientSubscriber
   */
  private static class ConsoleRecipientSubscriber extends Subscriber
  {
    /**
     * Created by ConnectThread the first time a connection succeeds far enough to subscribe;
     * deactivated later unsubscribes everything it holds.
     */
    private ConsoleRecipientSubscriber(BAlarmPortal portal)
    {
      this.portal = portal;
    }

    public void event(BComponentEvent event)
    {

    }

    private final BAlarmPortal portal;
  }

  // Nested Classes ////////////////////////////////////////////////////////////////////

  static class LoadThread extends Thread
  {
    LoadThread(BAlarmPortal portal)
    {
      this.portal = portal;
    }

    /**
     * Loads the console from the tool before the tool connects, then refreshes the shell tab and
     * shows the alarm dialog.
     */
    public void run()
    {
      portal.console.loadValue(portal.tool);
      portal.tool.connect(portal);
      // A failure while refreshing the tab is ignored so the dialog update below still runs.
      try
      {
        ((BNiagaraWbShell)portal.getWbShell()).pane.update(((BNiagaraWbShell)portal.getWbShell()).tab());
      }catch(Exception e){}
      // update the alarm dialog and alarm tray icon
      int numAcked = portal.console.getAckedAlarmCount();
      int numUnacked = portal.console.getUnackedAlarmCount();
      portal.tool.showAlarmDialog(numAcked, numUnacked, portal.console.sourcesInAlarm(), null);
    }

    private final BAlarmPortal portal;
  }

  static class ConnectThread extends Thread
  {
    ConnectThread(BAlarmPortal portal, BConsoleRecord crec, int currentRow, BAbsTime timestamp)
    {
      super("alarm: Portal Reconnect");
      this.portal = portal;
      rec = crec;
      this.currentRow = currentRow;
      sinceTime = timestamp;
    }

    /**
     * Connects the record's server, subscribes its recipient, then fetches the console channel's
     * initial alarm query and feeds each result to the console.
     */
    public void run()
    {
      try
      {
        portal.tool.connectToServer(portal, rec);
        BConsoleRecipient crec = portal.tool.getRecipientForRecord(rec);

        // The shared subscriber is created lazily on the first successful connect.
        if (portal.subscriber == null)
        {
          portal.subscriber = new ConsoleRecipientSubscriber(portal);
        } 
        portal.subscriber.subscribe(crec);

        BOrd ord       = null;
        BOrd initQuery = null;
        String mountType = rec.getUseFoxs() ? "|foxs:" : "|fox:";
        ord = BOrd.make(rec.getHostOrd()+mountType+rec.getPort()+"|station:|"+rec.getConsoleOrd());
        String query  = portal.console.channel(crec).getInitialAlarmQuery(portal.console, crec, ord).toString();

        // With a since time the query gains a filter, for example Q becomes Q and timestamp >=
        // AbsTime plus the encoded time in quotes.
        if (sinceTime.isNull())
        {
          initQuery = BOrd.make(query);
        }
        else 
        {
          query += " and timestamp >= AbsTime \'" + sinceTime.encodeToString() +"\'";
          initQuery = BOrd.make(query);
        }

        // Resolving the query against the recipient yields the alarm collection to walk.
        BICollection col = (BICollection)initQuery.get(crec);

        // set the lastConnect time
        ((MonitorModel)portal.acMonitor.getModel()).set(currentRow, 5, BAbsTime.now());

        Cursor cursor = col.cursor();
        // The raw cursor is wrapped together with the station ord before alarms are read from it.
        BPortalAlarmConsole.SourceModCursor sourceModCursor = new BPortalAlarmConsole.SourceModCursor(ord, cursor);

        int x=0;

        while (sourceModCursor.next())
        {
          BAlarmRecord rec = (BAlarmRecord)sourceModCursor.get();
          this.portal.console.doProcessAlarm(rec);
          x++;
        }

        // set this state so the alarm banner knows we are all loaded
        this.rec.setInitialLoadComplete(true);
        portal.console.init();
      }
      catch(Exception e)
      {
        // Any failure in connecting, querying or processing is logged with the recipient key and
        // the thread ends without retrying.
        String mountType = rec.getUseFoxs() ? "|foxs:" : "|fox:";
        log.error("Cannot connect to: " + rec.getHostOrd()+mountType+rec.getPort() + "|station:|"+rec.getConsoleOrd() + " : ", e);
      }
    }

    BConsoleRecord rec;

    /**
     * The table row whose last connect time is stamped after the query resolves.
     */
    int currentRow;

    /**
     * Lower bound for the alarm query; BAbsTime.NULL means no time filter.
     */
    BAbsTime sinceTime;

    private final BAlarmPortal portal;
  }
}
