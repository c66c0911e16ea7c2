// Stands in for a part this project does not ship (javax.baja.driver.ui.point).
package javax.baja.driver.ui.point;

import javax.baja.workbench.mgr.folder.FolderState;

/**
 * PointState keeps a point manager's settings for the next one of its type.
 */
public class PointState
  extends FolderState
{
}
