// Stands in for a part this project does not ship (javax.baja.driver.ui.device).
package javax.baja.driver.ui.device;

import java.util.ArrayList;

import javax.baja.driver.BDevice;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;
import javax.baja.workbench.mgr.folder.FolderModel;

/**
 * DeviceModel is the model of a device manager: the rows are the devices (and
 * device folders) of the network or folder shown; new rows are of the
 * concrete device types of the network.
 */
public class DeviceModel
  extends FolderModel
{
  public DeviceModel(BDeviceManager manager)
  {
    super(manager);
  }

  /** The network or device folder shown, or null. */
  public BIDeviceFolder getDeviceFolder()
  {
    BObject v = getManager().getCurrentValue();
    return v instanceof BIDeviceFolder ? (BIDeviceFolder)v : null;
  }

  public Type getDeviceType()
  {
    BIDeviceFolder f = getDeviceFolder();
    return f == null ? BDevice.TYPE : f.getDeviceType();
  }

  public Type getFolderType()
  {
    BIDeviceFolder f = getDeviceFolder();
    return f == null ? super.getFolderType() : f.getDeviceFolderType();
  }

  public Type[] getIncludeTypes()
  {
    return new Type[] { getDeviceType(), getFolderType() };
  }

  /** The concrete kinds of the device type. */
  public MgrTypeInfo[] getNewTypes()
  {
    return concreteTypes(getDeviceType());
  }

  /** MgrTypeInfos of the concrete types of type (the type itself when concrete). */
  public static MgrTypeInfo[] concreteTypes(Type type)
  {
    ArrayList<MgrTypeInfo> list = new ArrayList<>();
    if (!type.isAbstract()) list.add(MgrTypeInfo.make(type));
    TypeInfo[] t = Sys.getRegistry().getConcreteTypes(type.getTypeInfo());
    for (int i = 0; i < t.length; ++i)
    {
      Type c = t[i].getTypeSpec().getResolvedType();
      if (c != type) list.add(MgrTypeInfo.make(c));
    }
    return list.toArray(new MgrTypeInfo[list.size()]);
  }

  protected MgrColumn[] makeColumns()
  {
    return new MgrColumn[]
    {
      new MgrColumn.Path(MgrColumn.UNSEEN),
      new MgrColumn.Name(),
      new MgrColumn.Type(),
      new MgrColumn.Prop(BDevice.status),
      new MgrColumn.Prop(BDevice.enabled, MgrColumn.EDITABLE),
      new MgrColumn.Prop(BDevice.health),
      new MgrColumn.Prop(BDevice.faultCause),
    };
  }
}
