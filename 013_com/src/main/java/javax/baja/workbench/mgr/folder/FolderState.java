/*
 * Adds the folder controller's all-descendants toggle to the per-type settings, handled after the
 * base columns and learn mode; both hooks cast the controller, so they fit only managers whose
 * controller is a FolderController.
 */
package javax.baja.workbench.mgr.folder;

import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrState;

public class FolderState
  extends MgrState
{
  protected void restoreForType(BAbstractManager m)
  { 
    super.restoreForType(m);
    FolderController controller = (FolderController)m.getController();
    controller.allDescendants.setSelected(isAllDescendants);
  }

  protected void saveForType(BAbstractManager m)
  { 
    super.saveForType(m);
    FolderController controller = (FolderController)m.getController();
    isAllDescendants = controller.allDescendants.isSelected();
  }

  boolean isAllDescendants;

}
