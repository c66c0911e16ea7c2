// Stands in for a part this project does not ship (javax.baja.driver.ui.point).
package javax.baja.driver.ui.point;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.folder.BFolderManager;

/**
 * BPointManager is the view of a device's point extension (or point folder)
 * that lists, adds, edits, discovers and matches its proxy points.
 */
public class BPointManager
  extends BFolderManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointManager.class);

  protected MgrModel makeModel() { return new PointModel(this); }

  protected MgrController makeController() { return new PointController(this); }

  protected MgrState makeState() { return new PointState(); }

  /** True when the manager discovers points (has a learn). */
  public boolean isLearnable() { return getLearn() != null; }
}
