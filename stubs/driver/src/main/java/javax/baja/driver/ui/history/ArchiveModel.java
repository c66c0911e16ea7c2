// Stands in for a part this project does not ship (javax.baja.driver.ui.history).
package javax.baja.driver.ui.history;

import java.util.ArrayList;

import javax.baja.driver.history.BArchiveDescriptor;
import javax.baja.driver.history.BHistoryDeviceExt;
import javax.baja.driver.history.BIArchiveFolder;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.driver.util.BDescriptor;
import javax.baja.sys.BObject;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;
import javax.baja.workbench.mgr.folder.FolderModel;

/**
 * ArchiveModel is the model of a history import or export manager: the rows
 * are the descriptors (of getDescriptorType) and archive folders of the
 * history extension or folder shown; idCol is the history id column.
 */
public abstract class ArchiveModel
  extends FolderModel
{
  public ArchiveModel(BAbstractManager manager)
  {
    super(manager);
  }

  /** The kind of descriptor listed (the extension's import or export type). */
  protected abstract Type getDescriptorType(BHistoryDeviceExt ext);

  /** The history extension of the folder shown, or null. */
  public BHistoryDeviceExt getDeviceExt()
  {
    BObject v = getManager().getCurrentValue();
    return v instanceof BIArchiveFolder ? ((BIArchiveFolder)v).getDeviceExt() : null;
  }

  public Type getFolderType()
  {
    BObject v = getManager().getCurrentValue();
    return v instanceof BIArchiveFolder ? ((BIArchiveFolder)v).getArchiveFolderType() : super.getFolderType();
  }

  Type descriptorType()
  {
    BHistoryDeviceExt ext = getDeviceExt();
    Type t = ext == null ? null : getDescriptorType(ext);
    return t == null ? BArchiveDescriptor.TYPE : t;
  }

  public Type[] getIncludeTypes()
  {
    return new Type[] { descriptorType(), getFolderType() };
  }

  public MgrTypeInfo[] getNewTypes()
  {
    Type t = descriptorType();
    return t.isAbstract() ? DeviceModel.concreteTypes(t) : MgrTypeInfo.makeArray(t);
  }

  protected MgrColumn[] makeColumns()
  {
    idCol = new MgrColumn.Prop(BArchiveDescriptor.historyId, MgrColumn.EDITABLE);
    ArrayList<MgrColumn> cols = new ArrayList<>();
    cols.add(new MgrColumn.Name());
    cols.add(idCol);
    cols.add(new MgrColumn.Prop(BDescriptor.status));
    cols.add(new MgrColumn.Prop(BDescriptor.state));
    cols.add(new MgrColumn.Prop(BDescriptor.enabled, MgrColumn.EDITABLE));
    cols.add(new MgrColumn.Prop(BDescriptor.lastSuccess));
    cols.add(new MgrColumn.Prop(BDescriptor.lastFailure, MgrColumn.UNSEEN));
    cols.add(new MgrColumn.Prop(BDescriptor.faultCause));
    return cols.toArray(new MgrColumn[cols.size()]);
  }

  /** The column of the descriptors' history id. */
  public MgrColumn idCol;
}
