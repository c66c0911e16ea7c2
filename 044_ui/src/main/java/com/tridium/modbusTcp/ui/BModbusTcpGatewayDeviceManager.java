/*
 * Provides the Workbench manager view for Modbus TCP gateway devices on top of the generic Modbus
 * device manager. makeModel returns an inner model that offers BModbusTcpGatewayDevice as its only
 * new type and creates instances of it. The model extends the column list with poll frequency,
 * ping address and ping address data type. It then calls addCustomModbusTcpColumns, an empty hook
 * that BModbusTcpDeviceManager's model overrides to append connection columns. TYPE is resolved
 * once, when the class is initialized, through loadClass.
 */
package com.tridium.modbusTcp.ui;

import com.tridium.modbusCore.BModbusDevice;
import com.tridium.modbusCore.ui.BModbusDeviceManager;
import com.tridium.modbusTcp.BModbusTcpGatewayDevice;

import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class BModbusTcpGatewayDeviceManager extends BModbusDeviceManager
{

  public Type getType()
  {
    return TYPE;
  }

  protected MgrModel makeModel()
  {
    return new ModbusTcpGatewayModel(this);
  }

  public static final Type TYPE;
  static Class typeClass;

  static
  {
    Class tmpCls;
    if((tmpCls = typeClass) == null)
      tmpCls = typeClass = loadClass("[Lcom.tridium.modbusTcp.ui.BModbusTcpGatewayDeviceManager;", false);
    TYPE = Sys.loadType(tmpCls);
  }

  public class ModbusTcpGatewayModel extends BModbusDeviceManager.ModbusModel
  {
    public MgrTypeInfo[] getNewTypes()
    {
      return new MgrTypeInfo[] {
        MgrTypeInfo.make(BModbusTcpGatewayDevice.TYPE)
      };
    }

    public void addCustomModbusColumns(List list)
    {
      list.add(new MgrColumn.Prop(BModbusTcpGatewayDevice.pollFrequency, 3));
      list.add(new MgrColumn.Prop(BModbusTcpGatewayDevice.pingAddress, 3));
      list.add(new MgrColumn.Prop(BModbusTcpGatewayDevice.pingAddressDataType, 3));
      // The hook is called last, so any subclass columns appear after the three gateway columns.
      addCustomModbusTcpColumns(list);
    }

    // Hook for subclasses to add their own columns.
    protected void addCustomModbusTcpColumns(List list)
    {
    }

    protected BModbusDevice getModbusDeviceInstance()
    {
      return new BModbusTcpGatewayDevice();
    }

    final BModbusTcpGatewayDeviceManager owner;


    ModbusTcpGatewayModel(BModbusTcpGatewayDeviceManager manager)
    {
      super(manager);
      // owner is taken from the enclosing instance rather than the manager parameter; makeModel
      // passes that same instance.
      owner = BModbusTcpGatewayDeviceManager.this;
    }
  }

  // Loads the named class; returns its component type unless keepArray is set.
  static Class loadClass(String name, boolean keepArray)
  {
    try
    {
      Class cls = Class.forName(name);
      // With keepArray false, "[L...BModbusTcpGatewayDeviceManager;" names an array class, and
      // getComponentType returns the element class itself.
      return keepArray ? cls : cls.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      String message = e.getMessage();
      throw new NoClassDefFoundError(message);
    }
  }

  public BModbusTcpGatewayDeviceManager()
  {
  }
}
