package javax.baja.workbench.mgr.folder;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrState;

/**
 * BFolderManager is a manager whose rows may be grouped in folders; its
 * model is a FolderModel and its controller a FolderController.
 */
public abstract class BFolderManager
  extends BAbstractManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFolderManager.class);

  /**
   * A folder-aware controller, so the New Folder and All Descendants commands are present.
   */
  protected MgrController makeController() { return new FolderController(this); }

  /**
   * The state is folder-aware as well, to go with the folder controller.
   */
  protected MgrState makeState() { return new FolderState(); }
}
