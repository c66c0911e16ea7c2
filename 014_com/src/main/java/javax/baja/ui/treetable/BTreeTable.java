/*
 * Shows hierarchical TreeTableModel data as a table by giving the base BTable tree-aware
 * controller, selection, header and cell renderer objects. setModel hands the given model to the
 * base table, then peels off any wrapper layers and keeps the innermost TreeTableModel in a
 * package field. The cell renderer and selection classes read that field directly to map rows to
 * nodes. Background painting is delegated to the tree-table theme.
 */
package javax.baja.ui.treetable;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.WrapperTableModel;

/**
 * BTreeTable is a baja UI widget which is used to graphically represent 
 * a hierarchical table model.
 *
 */
public class BTreeTable
  extends BTable
{
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BTreeTable()
  {
    // The default constructor installs an EmptyModel with no roots and no columns, so the widget
    // can exist before setModel supplies real data.
    super(new EmptyModel(),
          new TreeTableController(),
          new TreeTableSelection(),
          new TreeTableHeaderRenderer(),
          new TreeTableCellRenderer());
  }

  public BTreeTable(TreeTableModel model)
  {
    super(model,
          new TreeTableController(),
          new TreeTableSelection(),
          new TreeTableHeaderRenderer(),
          new TreeTableCellRenderer());
  }

  /**
   * Use this form to supply a custom controller while keeping the standard selection and
   * renderers.
   */
  public BTreeTable(TreeTableModel model, TreeTableController c)
  {
    super(model,
          c,
          new TreeTableSelection(),
          new TreeTableHeaderRenderer(),
          new TreeTableCellRenderer());
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  public void setModel(TableModel model)
  {
    super.setModel(model);

    // unwrap this into the original model
    while( model instanceof WrapperTreeTableModel || model instanceof WrapperTableModel )
    {
      if( model instanceof WrapperTreeTableModel )
        model = ((WrapperTreeTableModel)model).getRootModel();
      if( model instanceof WrapperTableModel )
        model = ((WrapperTableModel)model).getRootModel();
    }

    // The innermost model must be a TreeTableModel or this cast throws ClassCastException after
    // the base table has already accepted the model.
    this.model = (TreeTableModel)model;
  }

  public final TreeTableModel getTreeTableModel() { return model; }

////////////////////////////////////////////////////////////////
// BWidget
////////////////////////////////////////////////////////////////

  protected boolean paintVerticalGrid()
  {
    // Vertical dividers are drawn per cell by TreeTableCellRenderer.paintVerticalLine instead,
    // which skips group title rows.
    return false;
  }

  protected void paintBackground(Graphics g)
  {
    Theme.treeTable().paintBackground(g, this);
  }

  public String getStyleSelector()
  {
    return "table tree-table";
  }

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

  /**
   * @return the type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTreeTable.class);
  
////////////////////////////////////////////////////////////////
// Field
////////////////////////////////////////////////////////////////

  TreeTableModel model;

////////////////////////////////////////////////////////////////
// EmptyModel - stub model for default ctor
////////////////////////////////////////////////////////////////

  static class EmptyModel extends TreeTableModel
  {
    /**
     * Reports zero roots and zero columns, so the table shows nothing.
     */
    public int getRootCount() { return 0; }
    public TreeTableNode getRoot(int index) { return null; }
    public int getColumnCount() { return 0; }
    public String getColumnName(int col) { return ""; }
  }

}
