// Stands in for a part this project does not ship (javax.baja.driver.ui.point).
package javax.baja.driver.ui.point;

import javax.baja.workbench.mgr.folder.FolderController;

/**
 * PointController adds Quick Add and Quick Match to the folder commands: the
 * discovered points selected are added (or matched) as they are, without the
 * edit dialog (MgrController's doQuickAdd, doQuickMatch).
 */
public class PointController
  extends FolderController
{
  public PointController(BPointManager manager)
  {
    super(manager);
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
}
