// Stands in for a part this project does not ship (javax.baja.driver.ui.device).
package javax.baja.driver.ui.device;

import javax.baja.workbench.mgr.folder.FolderState;

/**
 * DeviceState keeps a device manager's settings for the next one of its type.
 */
public class DeviceState
  extends FolderState
{
}
