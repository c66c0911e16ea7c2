package javax.baja.workbench.component.table;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.UiLexicon;

/**
 * Row list access is guarded by the model's monitor because rows can be read while they are being
 * changed.
 */
public class ComponentTableModel extends TableModel
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public ComponentTableModel(Column[] columns)
  {
    this.columns = columns;
  }

  public ComponentTableModel()
  {
    this.columns = new Column[] { new DisplayNameColumn() };
  }

////////////////////////////////////////////////////////////////
// Interface
////////////////////////////////////////////////////////////////

  /**
   * Get component at specified row.
   */
  public BComponent getComponentAt(int index)
  {
    synchronized(this)
    {
      Row row = (Row)rows.get(index);
      return row.component;
    }
  }

  /**
   * Get the components.
   */
  public BComponent[] getRows()
  {
    // The size is read outside the lock, so a concurrent removal can make getComponentAt throw.
    int len = rows.size();
    BComponent[] temp = new BComponent[len];
    for( int i = 0; i < len; i++ )
    {
      temp[i] = getComponentAt(i);
    }
    return temp;
  }

  /**
   * Return first row index match for given name.  Return -1 if
   * match not found.
   */
  public int getRowByName(String name)
  {
    int[] found = getRowsByName(new String[]{ name } );
    return found.length == 0 ? -1 : found[0];
  }

  /**
   * Return the indexes of the rows whose component name matches
   * one of the given names.  The array is empty if nothing matches.
   */
  public int[] getRowsByName(String[] names)
  {
    // Sized for the worst case where every row matches; only the first count entries are returned.
    int[] temp = new int[rows.size()];
    for( int i = 0; i < temp.length; i++ ) temp[i] = -1;

    int count = 0;
    synchronized(this)
    {
      for (int r=0; r<rows.size(); ++r)
      {
        BComponent row = ((Row)rows.get(r)).component;
        for(int n=0; n<names.length; ++n)
        {
          // Each row is counted at most once even if several names match it, and results stay in
          // row order.
          if (row.getName().equals(names[n]))
          {
            temp[count++] = r;
            break;
          }
        }
      }
    }
    int[] found = new int[count];
    System.arraycopy(temp, 0, found, 0, count);
    return found;
  }

  /**
   * Append a component to the table model.
   */
  public void addRow(BComponent component)
  {
    // Adding to an empty model lets updateTable reapply sorting, since there was no existing order
    // to keep.
    boolean changeSort = rows.size() == 0;
    synchronized (this)
    {
      rows.add(new Row(component));
    }
    updateTable(changeSort);
  }

  /**
   * Append multiple components to the table model.
   */
  public void addRows(BComponent[] comps)
  {
    boolean changeSort = rows.size() == 0;
    synchronized (this)
    {
      for(int i=0; i<comps.length; i++)
        rows.add(new Row(comps[i]));
    }
    updateTable(changeSort);
  }

  /**
   * Remove a component from the table model by its name.
   * If more than one row contains a component with the given
   * name then this method only removes the first occurrence.
   */
  public boolean removeRow(String existingName)
  {
    boolean found = false;
    synchronized (this)
    {
      for(int i=0; i<rows.size(); ++i)
        if (((Row)rows.get(i)).name.equals(existingName))
        { 
          rows.remove(i); 
          found = true;
          break;
        }
    }

    if (found)
    {
      updateTable();
    }
    return found;
  }

  /**
   * Remove a component from the table model.
   */
  public boolean removeRow(BComponent comp)
  {
    boolean found = false;
    synchronized (this)
    {
      for(int i=0; i<rows.size(); ++i)
        if (((Row)rows.get(i)).component == comp)
        { 
          rows.remove(i); 
          found = true;
          break;
        }
    }

    if (found)
    {
      updateTable();
    }

    return found;
  }
  
  /**
   * Remove all rows from this model.
   */
  public void removeAllRows()
  {
    synchronized (this)
    {    
      // A new list replaces the old one rather than clearing it, so a copy taken by a reader is
      // not altered underneath it.
      this.rows = new ArrayList();
    }
    updateTable();
  }
///////////////////////////////////////////////////////////////////////////
// Set Rows
///////////////////////////////////////////////////////////////////////////

  /**
   * Set the components.
   */
  public void setRows(BComponent[] comps)
  {
    synchronized(this)
    {
      // Capacity leaves room for growth; with 3 components it is 10, with 20 it is 40.
      this.rows = new ArrayList(Math.max(comps.length*2, 10));
      for(int i=0; i<comps.length; ++i)
        this.rows.add(new Row(comps[i]));
    }
    
    updateTable(true);
  }

  /**
   * Rename a row.
   * @return true when the row was able to be changed, otherwise
   * false was returned - ie. the row to change was not found.
   */
  public synchronized boolean renameRow(String oldName, String newName)
  {
    int start = 0;
    for(int n=0; n<rows.size(); ++n)
    {
      Row row = (Row)rows.get(n);
      if (row.name.equals(oldName))
      {
        row.name = newName;
        return true;
      }
    }
    return false;
  }

  /**
   * Set the columns displayed by the table.
   */
  public void setColumns(Column[] columns)
  {
    synchronized(this) { this.columns = columns; }
    updateTable();
  }  
  
  /**
   * Reorder the subjects managed by this model as specified
   * by the order indexes specified.
   */
  public void reorderRows(int[] order)
  {
    // order[i] is the old index of the row placed at position i; e.g. {2,0,1} on rows A,B,C gives
    // C,A,B. Duplicate indexes copy a row and drop another.
    ArrayList temp = new ArrayList();
    ArrayList old = this.rows;
    if (order.length != old.size())
      throw new IllegalArgumentException("invalid length");
    for(int i=0; i<order.length; ++i)
      temp.add(old.get(order[i]));
    this.rows = temp;
    updateTable();
  }

////////////////////////////////////////////////////////////////
// TableModel
////////////////////////////////////////////////////////////////

  public synchronized int getRowCount()
  {
    return rows.size();
  }

  public synchronized int getColumnCount()
  {
    // A null column array counts as zero columns.
    try { return columns.length; }
    catch(NullPointerException e) { return 0; }
  }

  public synchronized String getColumnName(int col)
  {
    return columns[col].getName();
  }

  public synchronized BImage getRowIcon(int row)
  {
    return ((Row)rows.get(row)).getIcon();
  }

  public Object getSubject(int row)
  {
    return getComponentAt(row);
  }

  public Object getValueAt(int row, int col)
  {
    BComponent comp = null;
    // Only the row lookup is locked; the column value is read outside the lock.
    synchronized(this) { comp = ((Row)rows.get(row)).component; }
    Column column = columns[col];

    return column.getValue(comp) ;
  }

////////////////////////////////////////////////////////////////
// TableModel for Sorting
////////////////////////////////////////////////////////////////

 /**
  * Return true.
  */
  public boolean isColumnSortable(int col)
  {
    return true;
  }

 /**
  * Sort the what the specified column displays as <i>ascending</i>, if
  * <code>ascending</code> is <code>true</code>; otherwise sort as <i>descending</i>.
  */
  public synchronized void sortByColumn(int column, boolean ascending)
  {
    // Get the array of column values to sort
    Object[] sortValues = getColumnValues(column);

    // Get the array of rows
    Row[] sortRows = (Row[])rows.toArray(new Row[rows.size()]);

    // Sort the rows based on the column values
    SortUtil.sort(sortValues, sortRows, ascending);

    // Re-populate the rows collection
    rows = new ArrayList();
    for (int i=0; i<sortRows.length; i++)
      rows.add(sortRows[i]);
  }

////////////////////////////////////////////////////////////////
// Column
////////////////////////////////////////////////////////////////
  public interface Column
  {
    public String getName();
    public Object getValue(BComponent comp);
  }

  public static class DisplayNameColumn implements Column
  {
    public String getName()
    {
      return name;
    }

    public Object getValue(BComponent comp)
    {
      return comp.getDisplayName(null);
    }

    /**
     * Resolved once per column instance from the UI lexicon.
     */
    String name = UiLexicon.bajaui().getText("name");
  }


  public static class PropertyColumn implements Column
  {

    public PropertyColumn(Property prop)
    {
      // Uses the property's default display name as the header.
      this(prop.getDefaultDisplayName(null), prop);
    }

    public PropertyColumn(String name, Property prop)
    {
      this.name = name;
      this.prop = prop;
    }

    public String getName()
    {
      return name;
    }
    public Object getValue(BComponent comp)
    {
      return comp.get(prop);
    }
    protected String name;
    protected Property prop;

  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////
  
  static class Row
  {
    Row(BComponent comp)
    {
      this.component = comp;
      this.name = comp.getName();
      // The icon is built once; later icon changes on the component are not reflected.
      this.icon = BImage.make(comp.getIcon());
    }
       
    BImage getIcon()
    {
      // Rows pending a move (cut) show a disabled icon, matching the greyed text in the cell
      // renderer.
      if (component.isPendingMove())
        return icon.getDisabledImage();
      else
        return icon;
    }

    String name;
    BImage icon;
    BComponent component;
  }

  ArrayList rows = new ArrayList();
  Column[] columns = new Column[0];
}
