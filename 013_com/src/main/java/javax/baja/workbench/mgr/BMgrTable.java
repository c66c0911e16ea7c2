/*
 * Shows a manager's components as table rows. On reload, rows come from the manager's target in
 * one of two ways: its visible direct child components of an included type, or, when a folder
 * model is set to all descendants, every included-type component found by a BQL query. Only rows
 * the MgrModel accepts are kept. Before the rows are set, the target and each row's parent are
 * registered for component events, and those events schedule a later reload and a repaint. The
 * inner model, selection, controller and renderer each hold a back reference to the table and
 * route sorting, command updates, clicks, menus and cell drawing to the MgrModel's columns and the
 * manager's controller.
 */
package javax.baja.workbench.mgr;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.util.WbViewEventWorker;

import java.util.HashMap;

import javax.baja.collection.BITable;
import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.workbench.component.table.BComponentTable;
import javax.baja.workbench.component.table.ComponentTableCellRenderer;
import javax.baja.workbench.component.table.ComponentTableController;
import javax.baja.workbench.component.table.ComponentTableModel;
import javax.baja.workbench.component.table.ComponentTableSelection;
import javax.baja.workbench.component.table.ComponentTableSubject;
import javax.baja.workbench.mgr.folder.FolderModel;

/**
 * BMgrTable is a ComponentTable specialized for manager views.
 */
public class BMgrTable
    extends BComponentTable
{

////////////////////////////////////////////////////////////////
// Definition
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMgrTable.class);
  public BMgrTable() {}

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BMgrTable(MgrModel model)
  {
    // The component model and the dynamic model must exist before setModel and columnsModified,
    // which fill and install them; folderModel is non-null only when the MgrModel is itself a
    // FolderModel, which enables deep resolution and folder row shading.
    manager         = model.getManager();
    this.model      = model;
    componentModel  = new Model(this);
    dynamicModel    = new DynamicTableModel(componentModel);
    folderModel     = model instanceof FolderModel ? (FolderModel)model : null;
    setModel(dynamicModel);
    setController(new Controller(this));
    setSelection(new Selection(this));
    setCellRenderer(new CellRenderer(this));
    columnsModified();
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the manager which owns this table.
   */
  public BAbstractManager getManager() { return manager; }

  /**
   * The components of the selected rows.
   */
  public BComponent[] getSelectedComponents()
  {
    int[] sel = getSelection().getRows();
    // With no selection the result is an empty array, so getSelectedComponent returns null rather
    // than failing.
    BComponent[] r = new BComponent[sel.length];
    for(int i=0; i<sel.length; ++i) r[i] = componentModel.getComponentAt(sel[i]);
    return r;
  }

  /**
   * The component of the first selected row, or null.
   */
  public BComponent getSelectedComponent()
  {
    BComponent[] sel = getSelectedComponents();
    return sel.length == 0 ? null : sel[0];
  }

  /**
   * Get the MgrColumn for the specified dynamic column table index.
   */
  public MgrColumn columnIndexToMgrColumn(int dynamicIndex)
  {
    // The dynamic model can hide columns, so a visible index is mapped back to a root index before
    // indexing model.cols; for instance, with root column 1 hidden, dynamic index 1 maps to root
    // index 2.
    int rootIndex = dynamicModel.toRootColumnIndex(dynamicIndex);
    return model.cols[rootIndex];
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  /**
   * Re-load the table from the manager.
   */
  public void reload()
  {
    // set this table's container
    setContainer(manager.target);

    // cache our include types
    includes = model.getIncludeTypes();

    // resolve the target
    BComponent[] resolved = resolve();

    // setup component event subscriptions
    subscribe(resolved);

    // pass through model to get final components
    Array array = new Array(BComponent.class, resolved.length);
    // A component can pass the include-type filter yet be rejected by accept; only accepted ones
    // become rows, in resolve order.
    for(int i=0; i<resolved.length; ++i)
      if (model.accept(resolved[i])) array.add(resolved[i]);
    BComponent[] rows = (BComponent[]) array.trim();

    // setup rows
    getSelection().deselectAll();
    // Selection was cleared first so that no old row index ends up pointing at a different
    // component in the new rows.
    componentModel.setRows(rows);
  }

  private BComponent[] resolve()
  {
    // Deep resolution applies only for a FolderModel whose all-descendants option is on; otherwise
    // only direct children are listed.
    if (folderModel != null && folderModel.isAllDescendants())
      return resolveDeep();
    else
      return resolveFlat();
  }

  private BComponent[] resolveFlat()
  {
    BComponent target = manager.target;
    Array array = new Array(BComponent.class);
    // The cursor advances with nextComponent, so each value is cast to BComponent; hidden slots
    // and types outside includes are skipped.
    for(SlotCursor c = target.getProperties(); c.nextComponent(); )
    {
      Property p = c.property();
      BComponent dir = (BComponent)c.get();
      if (Flags.isHidden(target, p)) continue;
      if (!include(dir)) continue;
      array.add(dir);
    }
    return (BComponent[])array.trim();
  }

  private BComponent[] resolveDeep()
  {
    BComponent target = manager.target;

    // Builds one BQL select of slotPath over all include types, comma separated; with includes A
    // and B the query reads "bql:select slotPath from A, B". This relies on includes having been
    // cached by reload.
    String bq = "bql:select slotPath from ";
    for(int i=0; i<includes.length; ++i)
    {
      if (i > 0) bq += ", ";
      bq += includes[i];
    }
    // The query is resolved relative to the target, and the first column of the result holds each
    // slot path as text.
    BITable t = (BITable)BOrd.make(bq).get(target);
    BOrd[] ords = new BOrd[t.size()];
    javax.baja.collection.Column col = t.getColumns().get(0);
    for(int i=0; i<ords.length; ++i)
      ords[i] = BOrd.make(t.get(i, col).toString());
    // All slot paths are resolved in one batch against the target rather than one by one.
    return new BatchResolve(ords).resolve(target).getTargetComponents();
  }

  private void subscribe(BComponent[] rows)
  {
    // subscription records every component already registered, so repeated reloads register only
    // targets or parents not seen before; the null checks skip a missing target and a row without
    // a parent.
    BAbstractManager manager = this.manager;

    Array array = new Array(BComponent.class);
    BComponent c = manager.target;
    if (subscription.get(c) == null && c != null)
    { array.add(c); subscription.put(c, c); }

    for(int i=0; i<rows.length; ++i)
    {
      BComponent p = (BComponent)rows[i].getParent();
      if (subscription.get(p) == null && p != null)
      { array.add(p); subscription.put(p, p); }
    }

    // When nothing new needs watching, the manager is not called at all.
    if (array.size() == 0) return;
    BComponent[] toRegister = (BComponent[])array.trim();
    // The depth comes from the MgrModel, so descendants of each registered component are covered
    // as far down as the model asks.
    int depth = model.getSubscribeDepth();
    manager.registerForComponentEvents(toRegister, depth);
  }

  protected final boolean include(BComponent dir)
  {
    // A type matches when it is, or extends, any include type; an empty includes array excludes
    // everything.
    for(int i=0; i<includes.length; ++i)
      if (dir.getType().is(includes[i]))
        return true;
    return false;
  }

////////////////////////////////////////////////////////////////
// Models
////////////////////////////////////////////////////////////////

  /**
   * Rebuild the column models from the MgrModel's columns.
   */
  public void columnsModified()
  {
    // setup column model
    MgrColumnWrapper[] a = new MgrColumnWrapper[model.cols.length];
    // One wrapper per MgrModel column, in the same order, so root column i of the component model
    // always corresponds to model.cols[i].
    for(int i=0; i<a.length; ++i)
      a[i] = new MgrColumnWrapper(model.cols[i]);
    componentModel.setColumns(a);

    // resize columns
    for(int i=0; i<a.length; ++i)
      dynamicModel.setShowColumn(i, !model.cols[i].isUnseen());
    // The dynamic model is told only after all visibility flags are set, then widths are
    // recomputed.
    dynamicModel.columnsModified();
    sizeColumnsToFit();
  }

////////////////////////////////////////////////////////////////
// subscription
////////////////////////////////////////////////////////////////

  public void handleComponentEvent(BComponentEvent e)
  {
    // Only events whose value is a component, plus every event with id 4, request a reload, and id
    // 1 can also widen the subscriptions. The reload is handed to the worker instead of running
    // inline, while repaint happens for every event.
    boolean reloadDelay = false;

    switch(e.getId())
    {
      case 0:
        reloadDelay = e.getValue() != null && e.getValue() instanceof BComponent;
        break;
      case 2:
        reloadDelay = e.getValue() != null && e.getValue() instanceof BComponent;
        break;
      case 4:
        reloadDelay = true;
        break;
      case 1:
        BValue v = e.getValue();
        if (v != null && v instanceof BComponent)
        {
          reloadDelay = true;
          // ignore components added by a running learn job
          if (manager.getLearn() != null &&
              manager.getLearn().getJob() != null &&
              !manager.getLearn().jobComplete &&
              manager.getLearn().getJob() == e.getSourceComponent())
            reloadDelay = false;
          else
          {
            // The new component's subtree is registered one level shallower than the model depth,
            // and this is deferred through the worker.
            int depth = model.getSubscribeDepth() - 1;
            WbViewEventWorker.getInstance().registerForComponentEventsLater(manager, v.asComponent(), depth);
          }
        }
        break;
    }
    if (reloadDelay)
      WbViewEventWorker.getInstance().reloadLater(this);

    repaint();
  }

////////////////////////////////////////////////////////////////
// Drag+Drop
////////////////////////////////////////////////////////////////

  public CommandArtifact drop(TransferContext context)
    throws Exception
  {
      dropActive = false;
    // Dropping is handed to the manager's controller together with this table, so the controller
    // decides the result.
    return getManager().getController().drop(this, context);
  }

  /**
   * Gives package access to the inherited BComponentTable drop, which is otherwise shadowed by the
   * override above.
   */
  CommandArtifact superDrop(TransferContext context)
    throws Exception
  {
    return super.drop(context);
  }

////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////

  /**
   * Internal component model sorting rows by MgrColumn sort keys.
   */
  static class Model
    extends ComponentTableModel
  {
    Model(BMgrTable view)
    {
      this.mgrTable = view;
    }

    /**
     * Computes one key per row with the column's toSortKey, and a key that throws stays null.
     * SortUtil reorders keys and rows together, then setRows installs the new order.
     */
    public synchronized void sortByColumn(int column, boolean ascending)
    {
      MgrColumn col = mgrTable.model.cols[column];

      BComponent[] rows = getRows();
      Object[] keys = new Object[rows.length];
      for(int i=0; i<keys.length; ++i)
        try
        {
          keys[i] = col.toSortKey(rows[i]);
        }
        catch(Exception e) {}
      SortUtil.sort(keys, rows, ascending);
      setRows(rows);
    }

    private final BMgrTable mgrTable;
  }

  /**
   * Internal MgrColumn wrapper
   */
  static class MgrColumnWrapper
    implements ComponentTableModel.Column
  {
    MgrColumnWrapper(MgrColumn col) { this.mgrCol = col; }
    public String getName() { return mgrCol.getDisplayName(); }
    public Object getValue(BComponent row)
    {
      // A failing column read yields an empty string instead of propagating.
      try { return mgrCol.get(row); }
      catch(Exception e) { return ""; }
    }
    MgrColumn mgrCol;
  }

  static class Selection
    extends ComponentTableSelection
  {
    Selection(BMgrTable table) { this.mgrTable = table; }

    public void updateTable()
    {
      // After the base update, the manager's controller re-evaluates its commands so their state
      // follows the selected rows.
      super.updateTable();
      mgrTable.manager.controller.updateCommands();
    }

    private final BMgrTable mgrTable;
  }

  /**
   * Internal ComponentTableController which delegates double
   * clicks and menus to the manager's controller.
   */
  static class Controller
    extends ComponentTableController
  {
    Controller(BMgrTable table)
    {
      this.mgrTable = table;
    }

    public void cellDoubleClicked(BMouseEvent e, int row, int col)
    {
      mgrTable.getManager().getController().cellDoubleClicked(mgrTable, e, row, col);
    }

    public BMenu makePopup(ComponentTableSubject subject)
    {
      // The base popup is built first and passed to the manager's controller, whose return value
      // is the menu actually shown.
      BMenu popup = super.makePopup(subject);
      return mgrTable.getManager().getController().makePopup(mgrTable, subject, popup);
    }

    public BMenu makeOptionsMenu()
    {
      BMenu options = super.makeOptionsMenu();
      return mgrTable.getManager().getController().makeOptionsMenu(mgrTable, options);
    }

    private final BMgrTable mgrTable;
  }

  /**
   * Render dynamic column values using the MgrColumn's renderer
   * if it has one.  In addition render the background of rows
   * of the folder type with the grid brush.
   */
  public static class CellRenderer
    extends ComponentTableCellRenderer
  {
    public CellRenderer(BMgrTable mgrTable)
    {
      this.mgrTable = mgrTable;
    }

    public BBrush getBackground(Cell cell)
    {
      // Rows whose component is, or extends, the folder type get the theme grid brush; all other
      // rows use the base background.
      if (mgrTable.folderModel != null &&
          mgrTable.getComponentAt(cell.row).getType().is(mgrTable.folderModel.getFolderType()))
        return Theme.table().getGridBrush();
      else
        return super.getBackground(cell);
    }

    public double getPreferredCellWidth(Cell cell)
    {
      // A column may supply its own renderer; when it returns null, the inherited rendering is
      // used.
      TableCellRenderer r = mgrTable.columnIndexToMgrColumn(cell.column).getCellRenderer();
      if (r != null) return r.getPreferredCellWidth(cell);
      return super.getPreferredCellWidth(cell);
    }

    public void paintCell(Graphics g, Cell cell)
    {
      TableCellRenderer r = mgrTable.columnIndexToMgrColumn(cell.column).getCellRenderer();
      if (r != null)
        r.paintCell(g, cell);
      else
        super.paintCell(g, cell);
    }

    public String getCellText(Cell cell)
    {
      try {
        BComponent row = getComponentTable().getComponentModel().getComponentAt(cell.row);
        // Text comes from the MgrColumn using the manager's current context; any exception,
        // including a bad row index, yields an empty string.
        return mgrTable.columnIndexToMgrColumn(cell.column).toDisplayString(row, cell.value, mgrTable.manager.getCurrentContext());
      }
      catch(Exception e) {}
      return "";
    }

    private final BMgrTable mgrTable;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BAbstractManager manager;
  MgrModel model;
  FolderModel folderModel;
  ComponentTableModel componentModel;
  DynamicTableModel dynamicModel;
  /**
   * Cached by reload and null before the first reload, so include and resolveDeep need reload to
   * have run.
   */
  Type[] includes;
  /**
   * Keys and values are the same component, so a lookup alone shows whether it is already
   * registered.
   */
  HashMap subscription = new HashMap();

}
