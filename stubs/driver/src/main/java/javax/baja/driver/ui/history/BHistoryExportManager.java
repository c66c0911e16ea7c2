// Stands in for a part this project does not ship (javax.baja.driver.ui.history).
package javax.baja.driver.ui.history;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.folder.BFolderManager;

/**
 * BHistoryExportManager is the view of a device's history extension (or an
 * archive folder) that lists, adds, discovers and executes its exports.
 */
public class BHistoryExportManager
  extends BFolderManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryExportManager.class);

  protected MgrModel makeModel() { return makeExportModel(); }

  protected ExportModel makeExportModel() { return new ExportModel(this); }

  protected MgrController makeController() { return new ArchiveManagerController(this); }
}
