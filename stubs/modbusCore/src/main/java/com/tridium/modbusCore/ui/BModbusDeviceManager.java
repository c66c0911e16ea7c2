// Stands in for a part this project does not ship (com.tridium.modbusCore.ui).
package com.tridium.modbusCore.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.tridium.modbusCore.BModbusDevice;

import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BModbusDeviceManager is the device manager of a Modbus network: its model
 * shows the device columns followed by those its driver adds
 * (addCustomModbusColumns), and makes new devices of the driver's kind
 * (getModbusDeviceInstance). Each Modbus driver makes its own model.
 */
public abstract class BModbusDeviceManager
  extends BDeviceManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusDeviceManager.class);

  public abstract class ModbusModel
    extends DeviceModel
  {
    public ModbusModel(BModbusDeviceManager manager)
    {
      super(manager);
    }

    protected MgrColumn[] makeColumns()
    {
      List cols = new ArrayList(Arrays.asList(super.makeColumns()));
      addCustomModbusColumns(cols);
      return (MgrColumn[])cols.toArray(new MgrColumn[cols.size()]);
    }

    /** Add the columns of the driver's own device properties. */
    public void addCustomModbusColumns(List cols)
    {
    }

    /** A new device of the driver's kind. */
    protected abstract BModbusDevice getModbusDeviceInstance();

    /** A new device of the type: the driver's own instance when it is of that type. */
    public BComponent newInstance(MgrTypeInfo type)
      throws Exception
    {
      BModbusDevice d = getModbusDeviceInstance();
      return d.getType() == type.getType() ? d : super.newInstance(type);
    }
  }
}
