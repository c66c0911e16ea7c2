package javax.baja.workbench.component.table;

import java.util.ArrayList;

import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.WrapperTableModel;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BComponentTable is a table whose rows are the child components of a
 * container, one column per ComponentTableModel.Column.  Attached to a
 * component view it follows the container's component events.
 */
public class BComponentTable
  extends BTable
  implements BWbComponentView.Attachable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentTable.class);

  public BComponentTable()
  {
    // With no columns given, the model's own defaults are used.
    this(new ComponentTableModel());
  }

  public BComponentTable(ComponentTableModel.Column[] columns)
  {
    this(new ComponentTableModel(columns));
  }

  public BComponentTable(ComponentTableModel model)
  {
    super(model);
    setController(new ComponentTableController());
    setSelection(new ComponentTableSelection());
    setCellRenderer(new ComponentTableCellRenderer());
    setHeaderRenderer(new ComponentTableHeaderRenderer());
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  /**
   * The ComponentTableModel under the table's model (wrapper models such
   * as DynamicTableModel are looked through).
   */
  public ComponentTableModel getComponentModel()
  {
    TableModel m = getModel();
    while (m instanceof WrapperTableModel) m = ((WrapperTableModel)m).getRootModel();
    return (ComponentTableModel)m;
  }

  public BComponent getComponentAt(int row)
  {
    return getComponentModel().getComponentAt(row);
  }

  public BComponent getContainer() { return container; }

  public void setContainer(BComponent container)
  {
    this.container = container;
  }

  /**
   * Load the children of container that are instances of rowClass
   * (all components when null) as the rows.
   */
  /** Show the child components of the container. */
  public void load(BComponent container, Context cx)
  {
    // BComponent as the row class admits every child component.
    load(container, BComponent.class, cx);
  }

  public void load(BComponent container, Class rowClass, Context cx)
  {
    this.rowClass = rowClass;
    this.context = cx;
    setContainer(container);
    // The table registers here only while it is attached to a view and the container is not
    // already registered, so a reload does not register twice.
    if (view != null && container != null && !view.isRegisteredForComponentEvents(container))
      view.registerForComponentEvents(container);
    reload();
  }

  /**
   * Read the rows again from the container.
   */
  public void reload()
  {
    BComponent c = container;
    // With no container the table shows no rows.
    if (c == null) { getComponentModel().setRows(new BComponent[0]); return; }
    ArrayList acc = new ArrayList();
    // nextComponent visits only the properties whose values are components.
    for(SlotCursor cur = c.getProperties(); cur.nextComponent(); )
    {
      Property p = cur.property();
      // Children in hidden properties never become rows.
      if (Flags.isHidden(c, p)) continue;
      BComponent kid = (BComponent)cur.get();
      // A null rowClass admits every child component.
      if (rowClass != null && !rowClass.isInstance(kid)) continue;
      acc.add(kid);
    }
    // The selection is cleared before the rows are replaced, so no selection is carried onto the
    // new rows.
    getSelection().deselectAll();
    getComponentModel().setRows((BComponent[])acc.toArray(new BComponent[acc.size()]));
  }

////////////////////////////////////////////////////////////////
// Attachable
////////////////////////////////////////////////////////////////

  public void attached(BWbComponentView view)
  {
    this.view = view;
    // A container set before the table was attached is registered here; one loaded later is
    // registered by load.
    if (container != null) view.registerForComponentEvents(container);
  }

  public void detached(BWbComponentView view)
  {
    // Only the view the table is attached to can detach it; a detach from any other view is
    // ignored.
    if (this.view == view) this.view = null;
  }

  /**
   * Children added, removed, renamed or reordered under the container
   * reload the rows; other changes repaint.
   */
  public void handleComponentEvent(BComponentEvent e)
  {
    // Only events from the container itself can change the rows; events from any other source just
    // repaint.
    if (e.getSourceComponent() == container)
    {
      switch(e.getId())
      {
        case BComponentEvent.PROPERTY_ADDED:
        case BComponentEvent.PROPERTY_REMOVED:
        case BComponentEvent.PROPERTY_RENAMED:
          BValue v = e.getValue();
          // A child component, or an event without a value, changes the rows. A property that is
          // not a component falls through to a repaint.
          if (v == null || v instanceof BComponent) { reload(); return; }
          break;
        case BComponentEvent.PROPERTIES_REORDERED:
          reload();
          return;
      }
    }
    repaint();
  }

////////////////////////////////////////////////////////////////
// Transfer
////////////////////////////////////////////////////////////////

  public CommandArtifact drop(TransferContext context)
    throws Exception
  {
    // The flag is cleared before the drop is delegated, so it is false even if the drop throws.
    dropActive = false;
    return super.drop(context);
  }

  BComponent container;
  Class rowClass;
  BWbComponentView view;
  public Context context;
  public boolean dropActive;
}
