package javax.baja.workbench.mgr.folder;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * FolderController adds the folder commands to the manager: New Folder
 * (a folder of the model's folder type) and All Descendants (rows from
 * the whole tree); double clicking a folder row goes into it.
 */
public class FolderController
  extends MgrController
{
  public FolderController(BAbstractManager manager)
  {
    super(manager);
    // The manager widget owns both commands.
    BWidget owner = manager;
    newFolder = new NewFolderCommand(owner);
    allDescendants = new AllDescendantsCommand(owner);
  }

  protected IMgrCommand[] makeCommands()
  {
    IMgrCommand[] base = super.makeCommands();
    // Two more slots than the base commands: New Folder goes first and All Descendants last. With
    // 3 base commands, r has 5 entries, base at 1..3 and allDescendants at 4.
    IMgrCommand[] r = new IMgrCommand[base.length+2];
    r[0] = newFolder;
    System.arraycopy(base, 0, r, 1, base.length);
    r[base.length+1] = allDescendants;
    return r;
  }

  FolderModel folderModel()
  {
    // Throws ClassCastException when the manager's model is not a FolderModel.
    return (FolderModel)getManager().getModel();
  }

  /**
   * Make a new folder (edited first, added when accepted).
   */
  public CommandArtifact doNewFolder(Context cx)
    throws Exception
  {
    // Going through MgrTypeInfo.make refuses a folder type that is not a component type.
    MgrTypeInfo type = MgrTypeInfo.make(folderModel().getFolderType());
    MgrEdit edit = new MgrEdit(getManager(), newFolder.getLabel());
    // The new folder belongs only to the edit here, and the edit offers the folder type as the
    // only choice.
    edit.addRow(type.newInstance(), new MgrTypeInfo[] { type });
    return edit.invoke(cx);
  }

  /**
   * The rows show all descendants of the folder, or only its children:
   * the table is loaded again.
   */
  public void doAllDescendants(boolean descendants)
  {
    // Without a target there are no rows to reload. The model reads the toggle itself through
    // isAllDescendants.
    if (getManager().getTarget() != null) getManager().getModel().getTable().reload();
  }

  /**
   * A folder row opens the folder; other rows are edited.
   */
  public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
  {
    BComponent c = table.getComponentAt(row);
    // The test uses is, so subtypes of the folder type also count as folders.
    if (c.getType().is(folderModel().getFolderType()))
    {
      BWbShell shell = getManager().getWbShell();
      // With no shell or no nav ord, a folder row is edited like any other row.
      if (shell != null && c.getNavOrd() != null) { shell.hyperlink(c.getNavOrd()); return; }
    }
    super.cellDoubleClicked(table, event, row, col);
  }

  /**
   * The components of the selected rows that are not folders of the model's folder type.
   */
  public BComponent[] getSelectedComponentsWithoutFolders()
  {
    java.util.ArrayList<BComponent> r = new java.util.ArrayList<>();
    BComponent[] sel = getSelectedComponents();
    for (int i=0; i<sel.length; ++i)
      if (!sel[i].getType().is(folderModel().getFolderType())) r.add(sel[i]);
    return r.toArray(new BComponent[r.size()]);
  }

  class NewFolderCommand extends MgrCommand
  {
    NewFolderCommand(BWidget owner) { super(owner, "New Folder"); }
    public CommandArtifact doInvoke() throws Exception { return doNewFolder(null); }
  }

  class AllDescendantsCommand extends MgrToggleCommand
  {
    AllDescendantsCommand(BWidget owner) { super(owner, "All Descendants"); }

    /** The rows follow the toggle, whether it is clicked or a manager sets it as it loads. */
    public void setSelected(boolean on)
    {
      // The change is noted before super.setSelected, because after that call isSelected already
      // returns the new value. Setting the same value does not reload.
      boolean change = on != isSelected();
      super.setSelected(on);
      if (change) doAllDescendants(on);
    }

    public CommandArtifact doInvoke() throws Exception
    {
      // The reload happens in setSelected, so invoking has nothing more to do.
      return null;
    }
  }

  public final MgrCommand newFolder;
  public final MgrToggleCommand allDescendants;
}
