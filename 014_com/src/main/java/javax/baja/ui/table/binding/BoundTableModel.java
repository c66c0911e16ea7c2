package javax.baja.ui.table.binding;

import java.util.ArrayList;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;
import javax.baja.ui.table.TableModel;

/**
 * BoundTableModel makes one column of each BTableBinding on its table.
 * A column's rows are the property values of the object its binding is
 * bound to, in slot order.
 */
public class BoundTableModel
  extends TableModel
{
  /**
   * Read the bindings of the table again.
   */
  public void rebind()
  {
    // Only BTableBinding bindings become columns, in the order the table lists its bindings.
    ArrayList bs = new ArrayList();
    BWidget table = getTable();
    if (table != null)
    {
      BBinding[] all = table.getBindings();
      for (int i=0; i<all.length; ++i)
        if (all[i] instanceof BTableBinding) bs.add(all[i]);
    }
    // The array is replaced whole, so a model without a table ends up with zero columns.
    bindings = (BTableBinding[])bs.toArray(new BTableBinding[bs.size()]);
    updateTable();
  }

  public int getColumnCount() { return bindings.length; }

  public String getColumnName(int column)
  {
    return bindings[column].getName();
  }

  public int getRowCount()
  {
    int n = 0;
    // The row count is the length of the longest column. Shorter columns give null below their
    // last property.
    for (int i=0; i<bindings.length; ++i) n = Math.max(n, rows(i).length);
    return n;
  }

  public Object getValueAt(int row, int column)
  {
    Property[] props = rows(column);
    if (row >= props.length) return null;
    // Reached only when rows(column) is non-empty, which means the binding is bound to a BComplex,
    // so the cast holds.
    BComplex target = (BComplex)bindings[column].get();
    return target.get(props[row]);
  }

  /**
   * Get the property names of the row, from the first column that has one.
   */
  public Object getSubject(int row)
  {
    for (int c=0; c<bindings.length; ++c)
    {
      Property[] props = rows(c);
      // Returns the property value, not its name, from the first column long enough to have this
      // row.
      if (row < props.length) return ((BComplex)bindings[c].get()).get(props[row]);
    }
    return null;
  }

  private Property[] rows(int column)
  {
    BTableBinding b = bindings[column];
    // An unbound binding or a target that is not a BComplex gives an empty column instead of an
    // error.
    if (!b.isBound()) return new Property[0];
    BObject target = b.get();
    if (!(target instanceof BComplex)) return new Property[0];
    return ((BComplex)target).getPropertiesArray();
  }

  private BTableBinding[] bindings = new BTableBinding[0];
}
