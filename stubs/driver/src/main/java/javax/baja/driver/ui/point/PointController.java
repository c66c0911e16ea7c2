// Stands in for a part this project does not ship (javax.baja.driver.ui.point).
package javax.baja.driver.ui.point;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.folder.FolderController;

/**
 * PointController adds Quick Add and Quick Match to the folder commands: the
 * discovered points selected are added (or matched) as they are, without the
 * edit dialog.
 */
public class PointController
  extends FolderController
{
  public PointController(BPointManager manager)
  {
    super(manager);
    BWidget owner = manager;
    quickAdd = new MgrCommand(owner, "Quick Add") { public CommandArtifact doInvoke() throws Exception { return doQuickAdd(null); } };
    quickMatch = new MgrCommand(owner, "Quick Match") { public CommandArtifact doInvoke() throws Exception { return doQuickMatch(null); } };
  }

  protected IMgrCommand[] makeCommands()
  {
    IMgrCommand[] base = super.makeCommands();
    if (getManager().getLearn() == null) return base;
    return append(base, new IMgrCommand[] { quickAdd, quickMatch });
  }

  public void updateCommands()
  {
    super.updateCommands();
    quickAdd.setEnabled(add.isEnabled());
    quickMatch.setEnabled(match.isEnabled());
  }

  public BMgrTable getTable() { return getManager().getModel().getTable(); }

  public BLearnTable getLearnTable()
  {
    MgrLearn l = getManager().getLearn();
    return l == null ? null : l.getTable();
  }

  /** Add the selected discoveries without editing them first. */
  public CommandArtifact doQuickAdd(Context cx)
    throws Exception
  {
    MgrLearn learn = getManager().getLearn();
    Object[] found = learn == null ? new Object[0] : learn.getTable().getSelectedObjects();
    if (found.length == 0) return null;
    return learn.makeAddEdit(quickAdd.getLabel(), found).commit(cx);
  }

  /** Match the selected discovery to the selected point without editing. */
  public CommandArtifact doQuickMatch(Context cx)
    throws Exception
  {
    MgrLearn learn = getManager().getLearn();
    Object found = learn == null ? null : learn.getTable().getSelectedObject();
    BComponent[] sel = getSelectedComponents();
    if (found == null || sel.length != 1) return null;
    return learn.makeMatchEdit(quickMatch.getLabel(), found, sel[0]).commit(cx);
  }

  public final MgrCommand quickAdd;
  public final MgrCommand quickMatch;
}
