package javax.baja.ui.table;

import javax.baja.ui.Subject;

/**
 * TableSubject is used to represent a set (multiple selection)
 * of table rows as a Baja ui.Subject.
 */
public class TableSubject
  extends Subject
{

  /**
   * Construct a TableSubject for the specified table
   * and set of rows.
   */
  public TableSubject(BTable table, int[] rows)
  {
    this(table, rows, -1);
  }

  /**
   * Construct a TableSubject for the specified table,
   * set of rows, and specified active row.  An active
   * row of -1 means there is no active subject.
   */
  public TableSubject(BTable table, int[] rows, int activeRow)
  {
    // Rows are mapped to model subjects up front, so the Subject holds the objects as they were at
    // construction time.
    super(map(table, rows), map(table, activeRow));
    this.table     = table;
    // The caller's array is kept as is; later changes to it show through getRow but not through
    // the mapped subjects.
    this.rows      = rows;
    this.activeRow = activeRow;
  }

////////////////////////////////////////////////////////////////
// Map
////////////////////////////////////////////////////////////////

  static Object[] map(BTable table, int[] rows)
  {
    Object[] subjects = new Object[rows.length];
    for(int i=0; i<subjects.length; ++i)
      subjects[i] = map(table, rows[i]);
    return subjects;
  }

  static Object map(BTable table, int row)
  {
    // A negative row, such as the -1 meaning no active row, maps to a null subject instead of
    // querying the model.
    if (row < 0) return null;
    return table.getModel().getSubject(row);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  /**
   * Return the table view which this subject came from.
   */
  public BTable getTable()
  {
    return table;
  }

  /**
   * Return an array of the rows which are a member of
   * this subject.  If the subject is empty, return an
   * array of zero length.
   */
  public int[] getRows()
  {
    // A copy is returned so callers cannot change the stored rows.
    return rows.clone();
  }
  
  /**
   * Get a row by index.
   *
   * @throws ArrayIndexOutOfBoundsException
   */
  public int getRow(int index)
  {
    return rows[index];
  }

  /**
   * Get the active row which may be used as the default row
   * for certain operations involving the table subject, or
   * -1 if there is no single active row.
   */
  public int getActiveRow()
  {
    return activeRow;
  }
  
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  private BTable table;     // table view
  private int[] rows;       // set of rows
  private int activeRow;    // active row or -1 to indicate none
  
}
