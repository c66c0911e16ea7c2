// Stands in for a part this project does not ship (com.tridium.bacnet.ui.device).
package com.tridium.bacnet.ui.device;

import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;

/**
 * BacnetDeviceController: the device commands of a BACnet device manager, followed by its
 * BACnet commands, which need devices selected.
 */
public class BacnetDeviceController
  extends DeviceController
{
  public BacnetDeviceController(BBacnetDeviceManager manager) { super(manager); }

  protected IMgrCommand[] makeCommands() { return append(super.makeCommands(), makeBacnetCommands()); }

  /** The commands of BACnet devices (this base has none beyond the device commands). */
  protected IMgrCommand[] makeBacnetCommands() { return new IMgrCommand[0]; }

  public void updateCommands()
  {
    super.updateCommands();
    setBacnetCommandsEnable(getSelectedComponentsWithoutFolders().length > 0);
  }

  /** Enables the BACnet commands for a selection of devices (b) or not. */
  protected void setBacnetCommandsEnable(boolean b) {}

  /** The selected components other than device folders. */
  public BComponent[] getSelectedComponentsWithoutFolders()
  {
    BComponent[] sel = getSelectedComponents();
    Array<BComponent> r = new Array<BComponent>(BComponent.class);
    for (int i = 0; i < sel.length; ++i) if (!(sel[i] instanceof BDeviceFolder)) r.add(sel[i]);
    return r.trim();
  }

  /** Follows the job at the ord; the learn is told when it completes. */
  public void setJob(BOrd jobOrd)
  {
    if (jobOrd != null) getManager().getLearn().setJob(jobOrd);
  }
}
