/*
 * Workbench manager view that lists on-call lists with path, name, active and status columns. The
 * Model limits rows and new items to BOnCallList and returns the manager's column array. The
 * Controller adds a rotate command that rotates every selected list, and updateCommands keeps it
 * enabled only while the table has a selection. Double-clicking a row sends the shell to that
 * list.
 */
package com.tridium.oncall.ui;

import com.tridium.oncall.BOnCallList;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Manager for OnCallLists.
 *
 */

public final class BOnCallListManager extends BAbstractManager
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BOnCallListManager.class);

  private static final Lexicon lex = Lexicon.make(BOnCallListManager.class);

  /**
   * Get the type.
   */
  public final Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////    

  public BOnCallListManager()
  {
    // Columns are built in the constructor because the model's makeColumns returns this array.
    initColumns();
  }

   protected final MgrModel makeModel() { return new Model(this); }
  
  protected final MgrController makeController() { return new Controller(this); }


////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////

  private final void initColumns()
  {
    colPath = new MgrColumn.Path(2);
    colName = new MgrColumn.Name();
    colActive = new MgrColumn.Prop(BOnCallList.active, 4);
    colStatus = new MgrColumn.Prop(BOnCallList.status, 4);
    
    cols = new MgrColumn[]
    {
      colPath, 
      colName,
      colActive,
      colStatus
    };
  }
  /**
   * Path column.
   */
  private MgrColumn colPath;
  /**
   * Name column.
   */
  private MgrColumn colName;
  /**
   * Active column.
   */
  private MgrColumn colActive;
  /**
   * Status column.
   */
  private MgrColumn colStatus;

  /**
   * Column configurations.
   */
  private MgrColumn[] cols;

////////////////////////////////////////////////////////////////
// Model   
////////////////////////////////////////////////////////////////

  /**
   * Model
   */
  class Model extends MgrModel
  {
    Model(BOnCallListManager manager) { super(manager); }
    protected MgrColumn[] makeColumns() { return owner.cols; }
    
    /**
     * Only BOnCallList components are listed as rows; the rotate command's cast relies on this.
     */
    public Type[] getIncludeTypes() { return new Type[] { BOnCallList.TYPE }; }
    
    public MgrTypeInfo[] getNewTypes() { return MgrTypeInfo.makeArray(BOnCallList.TYPE); }
    
    private final BOnCallListManager owner = BOnCallListManager.this;
  }
  

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

  /**
   * Controller
   */
  class Controller extends MgrController
  {

    Controller(BOnCallListManager manager)
    {
      super(manager);

      rotateCmd = new RotateCmd(manager);
      rotateCmd.setFlags(7);
    }


    protected MgrController.IMgrCommand[] makeCommands()
    {
      // Rotate is placed after the inherited manager commands.
      return append(super.makeCommands(), new MgrController.IMgrCommand[] {
        rotateCmd});
    }

    public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
    {
    	// Double-click sends the shell to the row's component, and returns early when the row has
    	// no component or there is no shell.
    	BComponent c = table.getComponentAt(row);
    	BWbShell  shell = owner.getWbShell();
    	
    	if (c == null || shell == null)
    		return;

    	shell.hyperlink(c.getNavOrd());
    }
    
    /**
     * Rotate is only enabled while lists are selected.
     */
    public void updateCommands()
    {
      // Base command states are updated first, then rotate's. For example, no table yet or an
      // empty selection disables rotate, while one or more selected rows enable it.
      super.updateCommands();
      BMgrTable t = getManager().getModel().getTable();
      boolean enable = t != null && !t.getSelection().isEmpty();
      rotateCmd.setEnabled(enable);
      
    }
    
    private RotateCmd rotateCmd;

    
    private final BOnCallListManager owner = BOnCallListManager.this;
  }

  
  private class RotateCmd extends MgrController.MgrCommand
  {
    public RotateCmd(BWidget owner)
    {
      super(owner, lex, "commands.rotate");
      this.owner = BOnCallListManager.this;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      BMgrTable t = owner.getModel().getTable();
      // Each selected list gets one rotate call, in selection order, and nothing happens when the
      // selection is empty.
      BComponent[] lists = t.getSelectedComponents();
      for (int i = 0; i < lists.length; i++)
        ((BOnCallList)lists[i]).rotate();
      // Returns no CommandArtifact for the rotation.
      return null;
      
    }
    
    
    private final BOnCallListManager owner;
  }


}
