package javax.baja.workbench.bql.table;

import lombok.SneakyThrows;

import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.ui.table.TableSubject;

/**
 * BqlTableSubject is responsible for holding the rows
 * of the selection along with the potentially last
 * selected row.  This also resolves the nav ords of
 * the selected rows into working objects.
 *
 */
public class BqlTableSubject
  extends TableSubject
{      

  /**
   * Constructor.  This constructor sets no anchor.
   */
  public BqlTableSubject(BBqlTable table, int[] rows)
  {
    // An anchor of -1 means no anchor row.
    this(table, rows ,-1);
  }

  /**
   * Full constructor.
   */
  public BqlTableSubject(BBqlTable table, int[] rows, int anchor)
  {
    super(table, rows, anchor);
  }

/////////////////////////////////////////////////////////////////
// Resolved
////////////////////////////////////////////////////////////////
  
  /**
   * Return the objects selected from the query.
   */
  public Object[] get() { return resolve(); }
  
  /**
   * Return the object at the given index of this subject.
   */
  public Object get(int i) { return resolve(i); }
  
  
  /**
   * Resolve the objects referenced by the nav column
   * in the table model.  If no nav column exists in the
   * table model, then null is returned.
   */ 
  @SneakyThrows
  public BObject[] resolve()
  {
    // Resolved once and cached; later model reloads are not seen by an existing subject.
    if (resolved == null)
    {
      BqlTableModel model = ((BBqlTable)getTable()).getBqlModel();
      BqlTableColumn.Nav navColumn = model.getNavColumn();
      
      // no nav column - just return null
      if (navColumn == null)
        return null;
      
      // resolve the ords
      BOrd[] ords = new BOrd[size()];
      // Each selected row's nav ord text becomes one ord, keeping selection order.
      for(int i=ords.length; --i>= 0;)
      {
        int rowIndex = getRow(i);
        String n = ((BString)navColumn.getValueAt(rowIndex)).getString();
        ords[i] = BOrd.make(n);
      }
      
      // batch resolve the ords against the model's base
      resolved = new BatchResolve(ords).resolve(model.getBase()).getTargetObjects();
    }
    
    // clone and return resolved
    return resolved.clone();
  }
  
  /**
   * Return the resolved object at the given index.
   * @param rowIndex index into the selection
   * @return the object, or null if none
   */
  public BObject resolve(int rowIndex)
  {
    BObject[] b = resolve();
    // Out-of-range indices give null instead of an exception.
    if (b == null) return null;
    else if (rowIndex < 0 || rowIndex >= b.length) return null;
    else return b[rowIndex];
  }

  // cache resolved objects since subject may get asked more than once
  private BObject[] resolved;
}
