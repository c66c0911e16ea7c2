// Stands in for a part this project does not ship (com.tridium.bacnet.ui.device).
package com.tridium.bacnet.ui.device;

import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * BacnetDeviceLearn follows the jobs of a BACnet device manager (see jobComplete).
 */
public class BacnetDeviceLearn
  extends MgrLearn
{
  public BacnetDeviceLearn(BBacnetDeviceManager manager) { super(manager); }

  protected MgrColumn[] makeColumns() { return new MgrColumn[0]; }
}
