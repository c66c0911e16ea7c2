/*
 * Removes from the manager's component each row named by the command arguments after the first,
 * resolving each value to a row index through the model.
 */
package javax.baja.hx.mgr;

import javax.baja.sys.BComponent;

class HxMgrDelete
{
  public static void invoke(MgrOp op) throws Exception
  {
    BComponent parent = (BComponent)op.get().asComponent();
    BComponent[] rows = op.getModel().getRows();
    String[] args = op.getCmdArgs();
    
    for(int i=1; i<args.length; ++i)
    {
      BComponent row = rows[op.getModel().valueToIndex(args[i])];
      parent.remove(row.getPropertyInParent());
    }
  }
}
