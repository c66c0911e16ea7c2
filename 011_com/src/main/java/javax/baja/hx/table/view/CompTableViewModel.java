package javax.baja.hx.table.view;

import java.util.ArrayList;

import javax.baja.hx.HxOp;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

/**
 * CompTableViewModel is a table view model for a standard BComponent
 * parent with child components.  Each child component is a row in the
 * table.
 */
public class CompTableViewModel
  extends TableViewModel
{
  ///////////////////////////////////////////////////////////////
  // Getters
  ///////////////////////////////////////////////////////////////  
  
  /**
   * New types for the root component.  By default
   * this method returns null.  Subclasses can override
   * as they need to support new instantiation.
   */
  public Type[] getNewTypes() { return null; }
  
  /**
   * Include types determines what types should be included
   * in the table view.  By default this returns 
   * <code>BComponent.TYPE</code>.  Derived classes may
   * override this method to include a more limited amount 
   * of types.
   */
  public Type[] getIncludeTypes()
  {
    // By default every component child is a candidate row.
    return new Type[] { BComponent.TYPE };
  }
  
  /**
   * This allow for even finer control over what
   * children are included in the table.  In addition to
   * being in an included type, the child must be accepted
   * by this method to be included in the table.  By default
   * this method returns true.  Derived classes may 
   * override this method to include fewer children.
   */
  public boolean accept(BComponent child) { return true; }
  
  /**
   * Create a new instance of the specificed type.  By
   * default this method returns the default instance
   * as returned by Type.getInstance().  Derived classes 
   * may override this to provide custom instances as 
   * a new row.
   */
  public BComponent newInstance(Type t)
    throws Exception
  {
    return (BComponent)t.getInstance();
  }
  
  /**
   * Return the editable columns that are used by
   * the edit and new commands.
   */
  public CompTableViewCol[] getEditableColumns() { return editable; }

  /**
   * Factory method to make the array of columns.  Subclasses
   * should override this method to make a custom array of
   * columns for their table.  
   */
  public CompTableViewCol[] makeColumns(HxOp op)
  {
    // Default columns are name and type.
    return new CompTableViewCol[] 
    { 
      new CompTableViewCol.Name(), 
      new CompTableViewCol.Type(), 
    };
  }

  /**
   * Factory method make the rows for this model.  By default
   * this returns all the children components of the root that
   * accepted.  If you override to use a custom set of rows,
   * then consider overriding fromRowId().
   */
  public BComponent[] makeRows(HxOp op)
    throws Exception
  {
    // Rows are the root's direct children that match an include type and pass accept().
    BComponent root = op.get().asComponent();
    BComponent[] all = root.getChildComponents();
    Type[] include = getIncludeTypes();

    ArrayList<BComponent> acc = new ArrayList<>();
    for (int i=0; i<all.length; ++i)
    {
      BComponent x = all[i];
      for(int j=0; j<include.length; ++j)
      {
        if (x.getType().is(include[j]) && accept(x))
        {
          try
          {
            // Children the user cannot read are left out without any error.
            op.getUser().checkRead((BComponent)op.get(), x.getPropertyInParent());
            acc.add(all[i]);
          }
          catch (PermissionException e)
          {
            continue;
          }
        }
      }
    }
    return acc.toArray(new BComponent[acc.size()]);
  }
    
  ///////////////////////////////////////////////////////////////
  // TableModel Overrides
  ///////////////////////////////////////////////////////////////  

  public int getColumnCount()
  {
    // Only visible columns are counted. Unseen columns can still be editable.
    return visible.length;
  }

  public String getColumnName(int col, HxOp op)
  {
    return visible[col].getDisplayName(op);
  }

  public int getRowCount(int g) 
  {
    return rows.length; 
  }

  /**
   * The group argument is ignored; rows are indexed directly.
   */
  public Object getValueAt(int g, int r, int c, HxOp op)
  {
    BComponent x = rows[r];
    Object value = visible[c].get(x);
    return visible[c].toDisplayString(x, value, op);
  }

  public Object getRowObject(int group, int row, HxOp op)
  {
    return rows[row];
  }
  
  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////  

  /**
   * Constructor with HxOp.  
   */  
  public CompTableViewModel(HxOp op)
    throws Exception
  {
    // generate columns
    cols = makeColumns(op);
    
    // rows
    rows = makeRows(op);

    // visible
    ArrayList<CompTableViewCol> acc = new ArrayList<>();
    for (int i=0; i<cols.length; ++i)
    {
      CompTableViewCol c = cols[i];
      // Visibility and editability are filtered separately, so one column can be in both lists or
      // only one.
      if (!c.isUnseen()) acc.add(c);
    }
    visible = acc.toArray(new CompTableViewCol[acc.size()]);
    acc.clear();
    
    // editable
    for (int i=0; i<cols.length; ++i)
    {
      CompTableViewCol c = cols[i];
      if (c.isEditable()) acc.add(c);
    }
    editable = acc.toArray(new CompTableViewCol[acc.size()]);
  }
    
  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  protected BComponent[] rows;
  protected CompTableViewCol[] cols;
  protected CompTableViewCol[] editable;
  protected CompTableViewCol[] visible;  
}
