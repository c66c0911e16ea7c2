// Stands in for a part this project does not ship (javax.baja.driver.ui.history).
package javax.baja.driver.ui.history;

import javax.baja.driver.util.BDescriptor;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.folder.FolderController;

/**
 * ArchiveManagerController adds Archive (execute the selected imports or
 * exports now) to the folder commands; Discover fills the learn table from
 * a HistoryLearn or ExportLearn.
 */
public class ArchiveManagerController
  extends FolderController
{
  public ArchiveManagerController(BAbstractManager manager)
  {
    super(manager);
    BWidget owner = manager;
    archive = new MgrCommand(owner, "Archive") { public CommandArtifact doInvoke() throws Exception { return doArchive(null); } };
  }

  protected IMgrCommand[] makeCommands()
  {
    return append(super.makeCommands(), new IMgrCommand[] { archive });
  }

  /** Execute the selected descriptors. */
  public CommandArtifact doArchive(Context cx)
  {
    BComponent[] sel = getSelectedComponents();
    for (int i = 0; i < sel.length; ++i)
      if (sel[i] instanceof BDescriptor) ((BDescriptor)sel[i]).execute();
    return null;
  }

  public CommandArtifact doDiscover(Context cx)
    throws Exception
  {
    super.doDiscover(cx);
    MgrLearn learn = getManager().getLearn();
    BComponent target = getManager().getTarget();
    if (learn instanceof HistoryLearn) learn.updateRoots(((HistoryLearn)learn).getDiscovery(target));
    else if (learn instanceof ExportLearn) learn.updateRoots(((ExportLearn)learn).getDiscovery(target));
    return null;
  }

  public final MgrCommand archive;
}
