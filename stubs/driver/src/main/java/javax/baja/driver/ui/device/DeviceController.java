// Stands in for a part this project does not ship (javax.baja.driver.ui.device).
package javax.baja.driver.ui.device;

import javax.baja.driver.BDevice;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.folder.FolderController;

/**
 * DeviceController adds Ping (the selected devices) to the folder commands;
 * a double click on the extensions column goes to that extension.
 */
public class DeviceController
  extends FolderController
{
  public DeviceController(BDeviceManager manager)
  {
    super(manager);
    BWidget owner = manager;
    ping = new MgrCommand(owner, "Ping") { public CommandArtifact doInvoke() throws Exception { return doPing(null); } };
  }

  protected IMgrCommand[] makeCommands()
  {
    return append(super.makeCommands(), new IMgrCommand[] { ping });
  }

  /** Ping the selected devices. */
  public CommandArtifact doPing(Context cx)
  {
    BComponent[] sel = getSelectedComponents();
    for (int i = 0; i < sel.length; ++i)
      if (sel[i] instanceof BDevice) ((BDevice)sel[i]).ping();
    return null;
  }

  public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
  {
    MgrColumn c = table.columnIndexToMgrColumn(col);
    if (c instanceof DeviceExtsColumn) ((DeviceExtsColumn)c).cellDoubleClicked(table, event, row, col);
    else super.cellDoubleClicked(table, event, row, col);
  }

  public final MgrCommand ping;
}
