// Stands in for a part this project does not ship (javax.baja.driver.ui.history).
package javax.baja.driver.ui.history;

import javax.baja.driver.history.BHistoryDeviceExt;
import javax.baja.sys.Type;

/**
 * ExportModel is the model of a history export manager: its rows are the
 * extension's exports.
 */
public class ExportModel
  extends ArchiveModel
{
  public ExportModel(BHistoryExportManager manager)
  {
    super(manager);
  }

  protected Type getDescriptorType(BHistoryDeviceExt ext) { return ext.getExportDescriptorType(); }
}
