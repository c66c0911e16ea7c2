package javax.baja.hx.mgr;

import javax.baja.sys.Context;

////////////////////////////////////////////////////////////////
/**
 * Command defines an operation which users can invoke via
 * the manager.
 *
 **/
public abstract class HxMgrCommand
{  
  //////////////////////////////////////////////////////////////////////////
  // Common Commands
  //////////////////////////////////////////////////////////////////////////

  public static class New extends HxMgrCommand 
  {
    /**
     * New alone needs no selection, since it adds rows instead of acting on existing ones.
     */
    public String getDisplayName(Context cx) { return "New"; }
    public String getFunctionName() { return "new"; }
    public boolean getRequireSelection() { return false; }
    /**
     * invoke writes the form. save runs when that form is submitted, and makes the change.
     */
    public void invoke(MgrOp op) throws Exception { HxMgrNew.invoke(op); }
    public void save(MgrOp op) throws Exception { HxMgrNew.save(op); }
  }
  
  /**
   * Delete has no save step: invoke removes the rows at once, without writing a form.
   */
  public static class Delete extends HxMgrCommand 
  {
    public String getDisplayName(Context cx) { return "Delete"; }
    public String getFunctionName() { return "delete"; }
    public void invoke(MgrOp op) throws Exception { HxMgrDelete.invoke(op); }
  }

  public static class Edit extends HxMgrCommand 
  {
    public String getDisplayName(Context cx) { return "Edit"; }
    public String getFunctionName() { return "edit"; }
    public void invoke(MgrOp op) throws Exception { HxMgrEdit.invoke(op); }
    public void save(MgrOp op) throws Exception { HxMgrEdit.save(op); }
    /**
     * Only Edit forwards process, so field editors on the edit form can answer their own
     * callbacks.
     */
    public boolean process(MgrOp op) throws Exception { return HxMgrEdit.process(op); }
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Command
  //////////////////////////////////////////////////////////////////////////

  /** Get the human readable display name for the command */
  public abstract String getDisplayName(Context cx);    

  /** Get the JavaScript function name for the command */
  public abstract String getFunctionName(); 

  /** Does the command require a selection to invoke?  Default is true */
  public boolean getRequireSelection() { return true; }

  /**
   * Invoke the command.  This method writes the HTML back to the
   * user in order to show the command.  By default does nothing.
   */
  public void invoke(MgrOp op) throws Exception {}

  /**
   * Save the command.  The operation was initiated from a submit
   * button in the HTML that was written via invoke().  This is
   * where the command actually makes its change.  By default 
   * does nothing.
   */
  public void save(MgrOp op) throws Exception {}  
  
  /**
   * Process an operation.  By default returns false.
   */
  public boolean process(MgrOp op) throws Exception { return false; }
}
