/*
 * Wraps selected rows of a component table as a table subject whose items are read back as
 * BComponent by casting the base class's get and getActive results.
 */
package javax.baja.workbench.component.table;

import javax.baja.sys.BComponent;
import javax.baja.ui.table.TableSubject;

public class ComponentTableSubject extends TableSubject
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public ComponentTableSubject(BComponentTable table, int[] rows)
  {
    // Uses column -1 when no column is given.
    this(table, rows, -1);
  }

  public ComponentTableSubject(BComponentTable table, int[] rows, int col)
  {
    super(table, rows, col);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Shortcut for 
   * <pre>
   * (BComponent[])get(new BComponent[size()])
   * </pre>
   */  
  public BComponent[] getComponents()
  {
    return (BComponent[])get(new BComponent[size()]);
  }
  
  /**
   * Shortcut for <code>(BComponent)get(index)</code>.
   */
  public BComponent getComponent(int index)
  {
    return (BComponent)get(index);
  }
  
    /** 
     * Shortcut for <code>(BComponent)getActive()</code>.
     */
    public BComponent getActiveComponent()
    {
      // A null active item stays null through the cast, and the controller's popup code checks for
      // that case.
      return (BComponent)getActive();
    }

}
