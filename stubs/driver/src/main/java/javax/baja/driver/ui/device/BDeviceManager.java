// Stands in for a part this project does not ship (javax.baja.driver.ui.device).
package javax.baja.driver.ui.device;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.folder.BFolderManager;

/**
 * BDeviceManager is the view of a device network (or device folder) that
 * lists, adds, edits and pings its devices.
 */
public class BDeviceManager
  extends BFolderManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceManager.class);

  protected MgrModel makeModel() { return new DeviceModel(this); }

  protected MgrController makeController() { return new DeviceController(this); }

  protected MgrState makeState() { return new DeviceState(); }
}
