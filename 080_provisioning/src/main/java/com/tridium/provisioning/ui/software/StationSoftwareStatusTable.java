/*
 * Builds and runs a dialog listing, for one installable's part, the software status on each
 * enabled SoftwareStationExt that a BQL query finds in the provisioning service's space. show
 * first opens a progress dialog with a Cancel button while it creates one StationStatusRow per
 * enabled extension. Each row subscribes to its extension and refreshes the shared
 * StationStatusModel on any component event. The model backs a command-bound table whose renderer
 * colours the status column. The commands can select rows with status 8 or 16, take fresh platform
 * snapshots on a background thread, or close with result 1, which hyperlinks to a provisioning job
 * builder for the selected stations. Rows hold subscriptions, so show unsubscribes them when
 * building is abandoned and again after the dialog returns.
 */
package com.tridium.provisioning.ui.software;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.part.BPart;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BCommandBoundTable;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.platform.ui.util.SortableTableUtil;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.software.BInstallBySpecStep;
import com.tridium.provisioning.software.BSoftwareStationExt;
import com.tridium.provisioning.ui.job.ViewQueryParameter;
import com.tridium.ui.theme.Theme;

import java.util.Comparator;

import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.naming.ViewQuery;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Subscriber;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.UiLexicon;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;
import javax.baja.nre.util.TextUtil;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

/// Shows a dialog with the software status of an installable on the provisioned stations.
///
/// @see BProvisioningService
public class StationSoftwareStatusTable
{
  /**
   * Lexicon of the provisioning module; most captions, column names and messages in this class are
   * looked up here by key.
   */
  public static final Lexicon lex = Lexicon.make("provisioning");

  /**
   * Negative sentinel statuses that StationStatusRow.getStatus returns before it asks
   * SoftwareTableRow: one for an unoperational extension, one for an extension with no last-update
   * date.
   */
  private static final int STATUS_NO_SNAPSHOT   = -1;
  private static final int STATUS_UNOPERATIONAL = -2;

  /**
   * Column indexes shared by the model, the renderer and the row comparator; getColumnCount
   * returns 4 to match them.
   */
  private static final int COL_STATION = 0;
  private static final int COL_DATE    = 1;
  private static final int COL_VERSION = 2;
  private static final int COL_STATUS  = 3;

  /**
   * Cached Class for StationStatusRow, filled through class$ the first time show creates its typed
   * row Array.
   */
  static Class class$com$tridium$provisioning$ui$software$StationSoftwareStatusTable$StationStatusRow;

  // Present the UI.
  public static void show(BWbView   view,
                          BProvisioningService vf,
                          BInstallable installable,
                          DaemonSessionTaskListener listener)
    throws Exception
  {
    // The BQL query and each slot-path ord below are resolved against the space that holds the
    // provisioning service.
    BSpace station = BOrd.toSpace(vf);
    // Without an installable or its part there is nothing to check, so show returns before opening
    // any dialog.
    BPart p = (installable != null) ? installable.getPart() : null;
    if (p == null) return;
    String partName = p.getPartName();

    // Compute the item list.
    BOrd stationQueryOrd = BOrd.make("bql:select slotPath from provisioning:SoftwareStationExt");
    // One result row per SoftwareStationExt; its first column holds the slot path used below to
    // resolve each extension.
    BIDataTable vsTable = (BIDataTable)stationQueryOrd.get(station);
    Column slotPathColumn = vsTable.getColumns().get(0);
    // Typed Array of rows; the Class is resolved once and then reused from the static field.
    Array items = new Array(class$com$tridium$provisioning$ui$software$StationSoftwareStatusTable$StationStatusRow != null ? class$com$tridium$provisioning$ui$software$StationSoftwareStatusTable$StationStatusRow : (class$com$tridium$provisioning$ui$software$StationSoftwareStatusTable$StationStatusRow = class$("com.tridium.provisioning.ui.software.StationSoftwareStatusTable$StationStatusRow")));
    BLabel messageLabel = new BLabel(lex.getText("SoftwareContainerTree.checking.dlgTitle"));
    messageLabel.setHalign(BHalign.left);
    messageLabel.setValign(BValign.center);
    Cancel cancel = new Cancel(view);
    BEdgePane checkingPane = new BEdgePane(null, new BBox(200, 0), null, null, messageLabel);
    // Progress dialog whose only command is Cancel; the loop below runs after open() returns and
    // polls cancel.isCanceled between stations.
    BCommandDialog checkingDialog =
      BCommandDialog.make(view,
        lex.getText("SoftwareContainerTree.checking.dlgTitle"),
        false, checkingPane, new DialogCommand[]{cancel},
        BImage.make("module://icons/x32/clock.png"));
    checkingDialog.setBoundsCenteredOnOwner();
    checkingDialog.open();
    // built stays false if the loop returns on cancel or throws, and the finally block then
    // unsubscribes every row already created.
    boolean built = false;
    try
    {
      TableCursor c = (TableCursor)vsTable.cursor();
      while(c.next())
      {
        // Cancel is checked once per station, so the station being resolved finishes first;
        // returning here still closes the progress dialog in finally and shows nothing else.
        if (cancel.isCanceled) return; // abort
        String stationName = c.getString(slotPathColumn);
        BOrd ord = BOrd.make(stationName);
        BSoftwareStationExt se = (BSoftwareStationExt)ord.get(station);
        messageLabel.setText(lex.getText("SoftwareContainerTree.checking.dlgMessage",
          new Object[]{
            se.getNiagaraStation().getStationName()
          }));
        // Disabled extensions get no row at all.
        if (se.getEnabled())
        {
          // The row subscribes to its extension in its constructor; that subscription is what
          // cleanup later releases.
          items.add(new StationStatusRow(se, installable));
        }
      }
      built = true;
    }
    finally
    {
      checkingDialog.close();
      if (!built)
        for (int i = 0; i < items.size(); i++)
          ((StationStatusRow)items.get(i)).cleanup();
    }

    // Create and show the dialog.
    CommandBindings cb = new CommandBindings();
    // The model's constructor links each row back to it and sorts once by the default status
    // column.
    final StationStatusModel tableModel = new StationStatusModel(items);
    // CommandSupport adds a per-selection veto on top of the enable policies registered below.
    cb.setSupport(new CommandSupport(tableModel));
    BCommandBoundTable table =
      new BCommandBoundTable(tableModel,new CommandBindings.TableController(cb));

    // Buttons and commands for dialog.
    DialogCommand closeCommand = new Close(view);
    // Close doubles as the OK button; it was built with code 1, the result that triggers the job
    // hyperlink below.
    DialogCommand okCommand = closeCommand;
    // Close and Snapshot are enabled only while at least one row is selected. Select-out-of-date
    // is not bound, so it stays usable with no selection.
    cb.addCommand(closeCommand, BCommandEnablePolicy.anySelection);
    DialogCommand selectOutOfDateCommand = new SelectOutOfDateCommand(view, tableModel);
    DialogCommand snapshotCommand = new SnapshotCommand(view, tableModel, listener);
    cb.addCommand(snapshotCommand, BCommandEnablePolicy.anySelection);

    // Bind commands to table.
    table.setSelection(new CommandBindings.TableSelection(cb));
    StationStatusCellRenderer renderer = new StationStatusCellRenderer(tableModel);
    table.setCellRenderer(renderer);

    // Compute a background color to work with table.
    BBrush tableBg = Theme.scrollPane().getControlBackground();

    // Lay out and show dialog.
    String title = installable.toString();

    BScrollPane scroller = new BScrollPane(table);
    scroller.setViewportBackground(tableBg);
    scroller.setBorderPolicy(BScrollBarPolicy.asNeeded);
    BWidget statusPane = new BBorderPane(scroller, BBorder.inset, BInsets.DEFAULT);
    statusPane = new BBorderPane(statusPane, 10, 0, 4, 0);

    BWidget dialogPane = new BBorderPane(
      new BEdgePane(null, new BBox(550, 0), new BBox(0, 250), null, statusPane), 4, 10, 4, 10);

    // Buttons appear in this order.
    DialogCommand[] commands = new DialogCommand[] {
      selectOutOfDateCommand,
      snapshotCommand,
      okCommand,
      DialogCommand.makeCancel(view)
    };

    // Blocks until a command ends the dialog and returns that command's code; only Close uses 1.
    int result = BCommandDialog.open(view, title, dialogPane, commands);

    if (1 == result)
    {
      // Create a table view query from selection.
      int[] rows = table.getSelection().getRows();
      // Builds a view query listing the selected stations and one install step. For example,
      // selecting rows for stations east and west gives
      // "provisioning:ProvisioningJobBuilder?stations=east,west;steps=" followed by the encoded
      // step.
      StringBuffer vqString = new StringBuffer(
        "provisioning:ProvisioningJobBuilder?stations=");
      for (int i=0; i<rows.length; i++)
      {
        if (i>0) vqString.append(',');
        // Selection indexes are looked up in the model, whose rows Array is kept in displayed
        // (sorted) order.
        vqString.append(tableModel.getRow(rows[i]).getStationName());
      }
      vqString.append(";steps=");
      vqString.append(ViewQueryParameter.encode(
        new BInstallBySpecStep(BInstallableSpec.make(installable))));
      // The query is attached to the service's nav ord, so the job builder opens on the
      // provisioning service.
      BOrd ord = BOrd.make(vf.getNavOrd(), new ViewQuery(vqString.toString()));
      BWbShell shell = BWbShell.getWbShell(view);
      shell.hyperlink(ord);
    }

    // Unsubscribes every row once the dialog has returned, whichever button closed it.
    tableModel.cleanup();
  }

  /**
   * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError, so the
   * static field initialisers need no checked-exception handling.
   */
  static  Class class$(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Takes fresh platform snapshots of the selected stations off the UI thread and reports progress
   * through the supplied task listener.
   */
  private static class SnapshotCommand extends DialogCommand
    implements Runnable
  {
    public SnapshotCommand(BWidget owner, StationStatusModel model, DaemonSessionTaskListener listener)
    {
      super(owner, -1,
        lex.getText("SoftwareContainerTree.stationStatus.snapshot"),
        null, null, null);
      this.model = model;
      this.listener = listener;
    }

    public StationStatusModel model;
    public DaemonSessionTaskListener listener;

    /**
     * Returns at once and leaves the work to run() on a new thread, so the dialog stays responsive
     * while the snapshots are taken.
     */
    public CommandArtifact doInvoke()
      throws Exception
    {
      (new Thread(this)).start();
      return null;
    }

    public void run()
    {
      // Disabled while running so a second run cannot start concurrently; the outer finally
      // re-enables it even after a failure.
      setEnabled(false);
      try
      {
        // The selection is read once, so later selection changes do not alter which stations are
        // snapshotted.
        int[] selectedRows = model.getSelection().getRows();
        DaemonSessionTask task = new DaemonSessionTask(
          lex, "SoftwareContainerTree.stationStatus.snapshot.taskTitle", "");
        listener.taskStarted(task);
        try
        {
          for(int i = 0; i < selectedRows.length; i++)
          {
            task.setMessage(
              lex.getText("SoftwareContainerTree.stationStatus.snapshot.taskMessage", new Object[] {
                model.getRow(selectedRows[i]).getStation().getStationName()
            }));
            listener.taskUpdated(task);
            // Each snapshot blocks until done, one station at a time. An exception stops the loop
            // and skips updateTable. taskFinished still runs, and CommandUtil.error then reports
            // the exception.
            model.getRow(selectedRows[i]).updateSnapshot();
          }
          // One extra refresh after all stations; each row also refreshes after its own snapshot.
          model.updateTable();
        }
        finally
        {
          listener.taskFinished(task);
        }
      }
      catch(Exception e)
      {
        CommandUtil.error(this, e);
      }
      finally
      {
        setEnabled(true);
      }
    }
  }

  /**
   * Replaces the selection with every row whose status is 8 or 16, the same codes the renderer
   * draws in red.
   */
  private static class SelectOutOfDateCommand extends DialogCommand
  {
    public SelectOutOfDateCommand(BWidget owner, StationStatusModel model)
    {
      super(owner, -1,
        lex.getText("SoftwareContainerTree.stationStatus.selectOod"),
        null, null, null);
      this.model = model;
    }

    public StationStatusModel model;

    public CommandArtifact doInvoke()
      throws Exception
    {
      // Clearing first means rows selected earlier but not matching are dropped.
      model.getSelection().deselectAll();
      int rows = model.getRowCount();
      for (int i = 0; i < rows; ++i)
        if (model.getStatusAt(i) == 8 ||
            model.getStatusAt(i) == 16)
        {
          model.getSelection().select(i);
        }
      return null;
    }
  }

  /**
   * Table model over an Array of StationStatusRow, sortable through SortableTableUtil. The sort
   * state starts at the status column, ascending.
   */
  private static class StationStatusModel
    extends TableModel
    implements SortableTableUtil.Model
  {
    public StationStatusModel(Array rows)
    {
      this.rows = rows;
      for (int i = 0; i < rows.size(); i++)
        getRow(i).setModel(this);
      // Initial sort, passing the original-order comparator to RowComparator along with this
      // model.
      sortValues(new SortableTableUtil.OriginalOrderComparator(this));
    }

    public void cleanup()
    {
      for (int i = 0; i < rows.size(); i++)
        getRow(i).cleanup();
    }

    public int getRowCount()
    {
      return rows.size();
    }

    public int getColumnCount()
    {
      return 4;
    }

    public String getColumnName(int col)
    {
      switch(col)
      {
        case COL_STATION: return lex.getText("SoftwareContainerTree.stationStatus.station");
        case COL_DATE   : return lex.getText("SoftwareContainerTree.stationStatus.date");
        case COL_VERSION: return lex.getText("SoftwareContainerTree.stationStatus.version");
        case COL_STATUS : return lex.getText("SoftwareContainerTree.stationStatus.status");
        // Any column outside 0–3 throws, and getValueAt does the same.
        default: throw new ArrayIndexOutOfBoundsException();
      }
    }

    public Object getValueAt(int row, int col)
    {
      switch(col)
      {
        case COL_STATION: return getRow(row).getStation().getStationName();
        case COL_DATE   : return getRow(row).getExtension().getLastUpdate();
        case COL_VERSION: return getRow(row).getCurrentVersion();
        case COL_STATUS : return getRow(row).getComment();
        default: throw new ArrayIndexOutOfBoundsException();
      }
    }

    public int getStatusAt(int row)
    {
      return getRow(row).getStatus();
    }

    public SortableTableUtil.SortableRow getSortableRow(int row)
    {
      return getRow(row);
    }

    public StationStatusRow getRow(int i)
    {
      return (StationStatusRow)rows.get(i);
    }

    public boolean isColumnSortable(int col)
    {
      return true;
    }

    public void sortByColumn(int col, boolean ascending)
    {
      // Re-sorts only when the column or direction changes, or when needsSort is set; otherwise
      // the call does nothing.
      if (needsSort || col != sortColumn || ascending != sortAscending)
      {
        sortColumn = col;
        sortAscending = ascending;
        sortValues(null);
      }
    }
    protected void sortValues(Comparator comp)
    {
      needsSort = false;
      // Rebuilds the Array from its trimmed contents, then sorts that copy in place.
      rows = new Array(rows.trim());
      rows.sort(new SortableTableUtil.RowComparator(this, comp));
      // During construction the model has no table yet, so the first sort only reorders rows.
      // Later sorts clear the selection, because selected indexes would point at moved rows, and
      // then refresh the table.
      if (getTable() != null)
      {
        // only run on properly constructed model
        getTable().getSelection().deselectAll();
        updateTable(true);
      }
    }

    public boolean isSortAscending()
    {
      return sortAscending;
    }

    public int getSortColumn()
    {
      return sortColumn;
    }

    private Array rows;
    private int sortColumn = COL_STATUS;
    private boolean sortAscending = true;
    private boolean needsSort = false;
  }

  /**
   * Draws cells as single-line text and colours the status column by each row's status code.
   */
  private static class StationStatusCellRenderer
    extends TableCellRenderer
  {
    public StationStatusCellRenderer(StationStatusModel model)
    {
      this.model = model;
    }
    private StationStatusModel model;

    public BBrush getForeground(Cell cell)
    {
      int status = model.getStatusAt(cell.row);
      if (cell.column == COL_STATUS)
        switch(status)
        {
          // These codes, including STATUS_UNOPERATIONAL, are red. The next group, including
          // STATUS_NO_SNAPSHOT, is blue, and any other status uses the default foreground.
          case STATUS_UNOPERATIONAL:
          case 8:
          case 16:
          case 24:
          case 32:
          case 34:
            return BColor.red.toBrush();
          case STATUS_NO_SNAPSHOT:
          case 20:
          case 511:
          case 767:
          case 1279:
            return BColor.blue.toBrush();
        }
      return super.getForeground(cell);
    }

    public BBrush getSelectionForeground(Cell cell)
    {
      int status = model.getStatusAt(cell.row);
      if (cell.column == COL_STATUS)
        switch(status)
        {
          // Only the red codes keep their colour when selected; blue statuses fall back to the
          // default selection foreground.
          case STATUS_UNOPERATIONAL:
          case 8:
          case 16:
          case 24:
          case 32:
          case 34:
            return BColor.red.toBrush();
        }
      return super.getSelectionForeground(cell);
    }

    public double getPreferredCellWidth(Cell cell)
    {
      String text = getCellText(cell);
      BFont font = Theme.table().getCellFont();
      // Measured text width plus 12 for padding.
      return font.width(text) + 12;
    }

    public void paintCell(Graphics g, Cell cell)
    {
      paintCellBackground(g, cell);
      double textX = 2;
      double textY = (cell.height - 16) / 2;
      String text = getCellText(cell);
      BFont font = Theme.table().getCellFont();
      // Text starts 2 in from the left unless the column is centred or right-aligned. For a cell
      // 100 wide and text 40 wide, centre gives textX 30 and right gives 58, keeping a 2 margin.
      switch(model.getColumnAlignment(cell.column).getOrdinal())
      {
        case BHalign.CENTER: // center
          textX = (cell.width - font.width(text)) / 2;
          break;
        case BHalign.RIGHT: // right
          textX = cell.width - 2 - font.width(text);
      }
      g.setFont(font);
      // The baseline sits 2 below the cell top plus the font ascent, so text is drawn top-aligned.
      g.drawString(text, textX, 2 + font.getAscent());
    }
  }

  /**
   * One table row per station. It subscribes to its SoftwareStationExt and caches that extension's
   * platform snapshot, from which it derives version, status and comment.
   */
  private static class StationStatusRow
    extends Subscriber
    implements SortableTableUtil.SortableRow
  {
    private BSoftwareStationExt softwareExt;
    private BInstallable installable;
    private TableModel model = null;
    private BDaemonPlatform snapshot = null;

    public StationStatusRow(BSoftwareStationExt softwareExt, BInstallable installable)
    {
      this.softwareExt = softwareExt;
      this.installable = installable;
      // The largest depth is used so that changes anywhere below the extension raise event().
      subscribe(softwareExt, Integer.MAX_VALUE);
      // A snapshot is read only when a last-update date exists; otherwise it stays null and
      // getCurrentPart returns null.
      if (!softwareExt.getLastUpdate().isNull())
        snapshot = softwareExt.getPlatformSnapshot();
    }

    public void cleanup()
    {
      unsubscribeAll();
    }

    /**
     * Any event refreshes the whole table, but only after setModel has linked a model.
     */
    public void event(BComponentEvent event)
    {
      if (model != null)
        model.updateTable();
    }

    public String getStationName()
    {
      return getStation().getStationName();
    }

    public BNiagaraStation getStation()
    {
      return softwareExt.getNiagaraStation();
    }

    public BSoftwareStationExt getExtension()
    {
      return softwareExt;
    }

    public String getCurrentVersion()
    {
      BPart curPart = getCurrentPart();
      // Shows the "none" text when there is no snapshot or the snapshot lacks this part.
      return curPart == null ?
        lex.getText("SoftwareContainerTree.stationStatus.none") :
        curPart.getVersion().toString();
    }

    public String getComment()
    {
      int status = getStatus();
      if (status == STATUS_UNOPERATIONAL)
        return lex.getText("SoftwareContainerTree.stationStatus.unoperational",
          new Object[] {
            getExtension().getStatus()
          });
      else if (status == STATUS_NO_SNAPSHOT)
        return lex.getText("SoftwareContainerTree.stationStatus.unknown");
      else
        return SoftwareTableRow.statusToComment(status);
    }

    /**
     * Rows are identified by station name.
     */
    public Object getRowId()
    {
      return getStationName();
    }

    public int compareToRowForColumn(SortableTableUtil.SortableRow row, int col)
    {
      StationStatusRow other = (StationStatusRow)row;
      switch (col)
      {
        case COL_STATION:
          return TextUtil.toLowerCase(getStationName()).compareTo(TextUtil.toLowerCase(other.getStationName()));
        case COL_DATE:
          return getExtension().getLastUpdate().compareTo(other.getExtension().getLastUpdate());
        case COL_VERSION:
          // A missing part sorts before any version, and two missing parts compare equal.
          if (getCurrentPart() == null)
            return other.getCurrentPart() == null ? 0 : -1;
          else if (other.getCurrentPart() == null)
            return 1;
          else
            return getCurrentPart().getVersion().compareTo(other.getCurrentPart().getVersion());
        case COL_STATUS:
          return compareComment(other);
      }
      // An unknown column throws.
      throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * The order matters: an unoperational extension wins even if it has a snapshot, then a missing
     * date, and only then a status computed from the installable and the snapshot part.
     */
    public int getStatus()
    {
      if (getExtension().isUnoperational())
        return STATUS_UNOPERATIONAL;
      if (getExtension().getLastUpdate().isNull())
        return STATUS_NO_SNAPSHOT;
      return SoftwareTableRow.getStatus(installable, getCurrentPart());
    }

    public void updateSnapshot()
      throws Exception
    {
      // takeSnapshotSync runs before the snapshot is re-read, so the row sees the new platform
      // state.
      softwareExt.takeSnapshotSync();
      snapshot = getExtension().getPlatformSnapshot();
      if (model != null)
        model.updateTable();
    }

    public BPart getCurrentPart()
    {
      // Looks up, within the cached snapshot, the part matching this installable's part.
      return snapshot == null ? null : snapshot.getPart(installable.getPart());
    }

    /**
     * Sorts first by status rank; rows of equal rank are ordered by comment, ignoring case.
     */
    public int compareComment(StationStatusRow other)
    {
      // Compare by status rank first.
      int rank1 = SoftwareTableRow.getStatusRank(getStatus());
      int rank2 = SoftwareTableRow.getStatusRank(other.getStatus());
      if (rank1 < rank2)
        return -1;
      else if (rank1 > rank2)
        return 1;
      // We only get this far if the two rows have equal status ranks;
      // in that case compare by comment string.
      return TextUtil.toLowerCase(getComment()).compareTo(TextUtil.toLowerCase(other.getComment()));
    }

    /**
     * Set by the StationStatusModel constructor for every row.
     */
    public void setModel(TableModel model)
    {
      this.model = model;
    }
  }

  /**
   * Cancel button of the progress dialog; show's loop polls isCanceled between stations.
   */
  private static class Cancel
    extends DialogCommand
  {
    public boolean isCanceled = false;
    public Cancel(BWidget owner)
    {
      super(owner, 2, UiLexicon.bajaui.getText("dialog.cancel"), null, null, null);
    }
    public CommandArtifact doInvoke()
    {
      isCanceled = true;
      return null;
    }
  }

  /**
   * Has no doInvoke override; its caption comes from the buildJob key, and code 1 is what show
   * tests for.
   */
  private static class Close
    extends DialogCommand
  {
    public Close(BWidget widget)
    {
      super(widget, 1, lex.getText("SoftwareContainerTree.stationStatus.buildJob"), null, null, null);
    }
  }

  /**
   * Applies the enable policies' decisions, but can veto enabling.
   */
  private static class CommandSupport
    implements CommandBindings.Support
  {
    public CommandSupport(StationStatusModel model)
    {
      this.model = model;
    }
    private StationStatusModel model;

    public void setBoundCommandEnabled(Command command, boolean enabled)
    {
      // Snapshot and build job commands are disabled when any selected station is unoperational.
      if (enabled &&
          (command instanceof SnapshotCommand || command instanceof Close))
      {
        int rows[] = model.getSelection().getRows();
        for (int i = 0; i < rows.length; i++)
        {
          StationStatusRow row = model.getRow(rows[i]);
          if (row.getStatus() == STATUS_UNOPERATIONAL)
          {
            command.setEnabled(false);
            return;
          }
        }
      }
      command.setEnabled(enabled);
    }
  }
}
