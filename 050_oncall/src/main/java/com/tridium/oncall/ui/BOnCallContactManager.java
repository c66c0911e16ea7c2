/*
 * Workbench manager view that lists the on-call contacts under an on-call list. The Model limits
 * rows and new items to BOnCallContact and returns the column array built in the constructor. The
 * Controller adds a rotate command that rotates the whole list being viewed. It also opens a
 * contact on double-click and creates new contacts through a one-row edit. The user and
 * alarm-recipient columns show the display name of the component each ord points to, not the raw
 * ord.
 */
package com.tridium.oncall.ui;

import com.tridium.oncall.BOnCallContact;
import com.tridium.oncall.BOnCallList;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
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
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Manager for OnCallContacts.
 *
 */

public final class BOnCallContactManager extends BAbstractManager
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BOnCallContactManager.class);

  /**
   * The lexicon is made for BOnCallListManager's class, so the rotate command's label key is
   * looked up in that lexicon.
   */
  private static final Lexicon lex = Lexicon.make(BOnCallListManager.class);

  /**
   * Get the type.
   */
  public final Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////    

  public BOnCallContactManager()
  {
    // Columns are built here because the model's makeColumns hands back the cols array.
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
    colName = new MgrColumn.Name(5);
    colStatus = new MgrColumn.Prop(BOnCallContact.status, 4);
    colEnabled = new MgrColumn.Prop(BOnCallContact.enabled, 1);
    colPriority = new MgrColumn.Prop(BOnCallContact.priority, 1); 
    colEmployee = new OrdDisplayNameProp(BOnCallContact.user, 1); 
    colUserAlarmReceipient = new OrdDisplayNameProp(BOnCallContact.userAlarmRecipient, 1); 
    colRotationMarked = new MgrColumn.Prop(BOnCallContact.rotationMarker, 6); 
    
    // Array order is the table's column order, from path through rotation marker.
    cols = new MgrColumn[]
    {
      colPath, 
      colName,
      colStatus,
      colEnabled, 
      colPriority, 
      colEmployee, 
      colUserAlarmReceipient,
      colRotationMarked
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
   * Status column.
   */
  private MgrColumn colStatus;
  /**
   * Enabled column.
   */
  private MgrColumn colEnabled;
  /**
   * Priority column.
   */
  private MgrColumn colPriority;
  /**
   * User column, shown by display name.
   */
  private MgrColumn colEmployee;
  /**
   * User alarm recipient column, shown by display name.
   */
  private MgrColumn colUserAlarmReceipient;
  /**
   * Rotation marker column.
   */
  private MgrColumn colRotationMarked;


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
    Model(BOnCallContactManager manager) { super(manager); }
    /**
     * Returns the manager's own array, so the model and the manager share the same column objects.
     */
    protected MgrColumn[] makeColumns() { return owner.cols; }
    
    /**
     * Only BOnCallContact components are listed as rows.
     */
    public Type[] getIncludeTypes() { return new Type[] { BOnCallContact.TYPE }; }
    
    public MgrTypeInfo[] getNewTypes() { return MgrTypeInfo.makeArray(BOnCallContact.TYPE); }
    
    private final BOnCallContactManager owner = BOnCallContactManager.this;
  }
  

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

  /**
   * Controller
   */
  class Controller extends MgrController
  {

    Controller(BOnCallContactManager manager)
    {
      super(manager);
      // initialize only clears rotateCmd; the command itself is created on the next line.
      initialize();
      rotateCmd = new RotateCmd(manager);
      rotateCmd.setFlags(7);
    }

    public CommandArtifact doNew(Context cx)
      throws Exception
    {
      // The edit reuses the New command's label as its title.
      String label = newCommand.getLabel();
      MgrTypeInfo[] infos = owner.getModel().getNewTypes();
      MgrEdit edit = makeEdit(label);
      // getNewTypes returns a single entry, so infos[0] is BOnCallContact. The new instance is
      // built from it, and the full type array goes to the row as well.
      edit.addRow(new MgrEditRow(owner.getModel().newInstance(infos[0]), null, infos));
      return edit.invoke(null);
    }
    
    protected MgrController.IMgrCommand[] makeCommands()
    {
      // Rotate is placed after the inherited manager commands.
      return append(super.makeCommands(), new MgrController.IMgrCommand[] {
        rotateCmd});
    }

    public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
    {
    	// Double-click sends the shell to the row's component. Nothing happens when the row has no
    	// component or the manager is not in a shell.
    	BComponent c = table.getComponentAt(row);
    	BWbShell  shell = owner.getWbShell();
    	
    	if (c == null || shell == null)
    		return;

    	shell.hyperlink(c.getNavOrd());
    }
    
    private void initialize()
    {
      rotateCmd = null;
    }
    
    private RotateCmd rotateCmd;

    
    private final BOnCallContactManager owner = BOnCallContactManager.this;
  }

  
  private class RotateCmd extends MgrController.MgrCommand
  {
    public RotateCmd(BWidget owner)
    {
      super(owner, lex, "commands.rotate");
      this.owner = BOnCallContactManager.this;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // Rotates the list the manager is viewing, whatever rows are selected. The cast throws
      // ClassCastException if the current value is not a BOnCallList.
      BOnCallList list = (BOnCallList)owner.getCurrentValue();
      
      list.rotate();
      
      // Returns no CommandArtifact for the rotation.
      return null;
    }
    
    
    private final BOnCallContactManager owner;
  }

private static class OrdDisplayNameProp
  extends MgrColumn.Prop
{
  public OrdDisplayNameProp(Property prop, int colType)
  {
    super(prop, colType);
  }
  
  /**
   * A cell holding a BOrd is shown by its target's name. A null ord reads "null", and a manager
   * outside a shell reads "no shell". Otherwise the ord is joined to the shell's active ord,
   * normalized and resolved each time the cell is drawn. Any other cell value uses the standard
   * property display.
   */
  public String toDisplayString(Object row, Object cell, Context cx)
  {
    String display;
    if (cell instanceof BOrd)
    {
      if (((BOrd)cell).isNull())
      {
        display = "null";
      }
      else
      {
        BWbShell shell = BWbShell.getWbShell(getManager());
        if (shell == null)
        {
          display = "no shell";
        }
        else
        {
          BComponent comp =
            (BComponent)BOrd.make(shell.getActiveOrd(), (BOrd)cell).normalize().get();
          // Uses the resolved component's display name in the caller's context.
          display = comp.getDisplayName(cx);
        }
      }
    }
    else
    {
      display = super.toDisplayString(row, cell, cx);
    }
    return display;
  }
}



}
