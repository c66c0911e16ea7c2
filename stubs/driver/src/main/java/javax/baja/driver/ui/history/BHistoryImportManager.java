// Stands in for a part this project does not ship (javax.baja.driver.ui.history).
package javax.baja.driver.ui.history;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.folder.BFolderManager;

/**
 * BHistoryImportManager is the view of a device's history extension (or an
 * archive folder) that lists, adds, discovers and executes its imports.
 */
public class BHistoryImportManager
  extends BFolderManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryImportManager.class);

  protected MgrModel makeModel() { return makeImportModel(); }

  protected ImportModel makeImportModel() { return new ImportModel(this); }

  protected MgrController makeController() { return new ArchiveManagerController(this); }
}
