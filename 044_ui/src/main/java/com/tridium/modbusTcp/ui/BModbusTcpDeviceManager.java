/*
 * Provides the Workbench manager view for Modbus TCP devices by reusing the gateway device manager
 * and swapping in its own model. makeModel builds that model bound to this manager. The model
 * offers only BModbusTcpDevice as a new type and creates instances of it. It also fills the
 * gateway's empty column hook with IP address, port and socket status, so these columns follow the
 * gateway's poll and ping columns.
 */
package com.tridium.modbusTcp.ui;

import com.tridium.modbusCore.BModbusDevice;
import com.tridium.modbusTcp.BModbusTcpDevice;

import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class BModbusTcpDeviceManager extends BModbusTcpGatewayDeviceManager
{

  public Type getType()
  {
    return TYPE;
  }

  protected MgrModel makeModel()
  {
    return new ModbusTcpModel(this);
  }

  public static final Type TYPE;
  static Class typeClass;

  static
  {
    Class tmpCls;
    // typeClass is checked first so the lookup runs only once; loadClass resolves the array name
    // and returns its component type, which is this class.
    if((tmpCls = typeClass) == null)
      tmpCls = typeClass = loadClass("[Lcom.tridium.modbusTcp.ui.BModbusTcpDeviceManager;", false);
    TYPE = Sys.loadType(tmpCls);
  }

  public class ModbusTcpModel extends BModbusTcpGatewayDeviceManager.ModbusTcpGatewayModel
  {
    public MgrTypeInfo[] getNewTypes()
    {
      return MgrTypeInfo.makeArray(BModbusTcpDevice.TYPE);
    }

    protected void addCustomModbusTcpColumns(List list)
    {
      list.add(new MgrColumn.Prop(BModbusTcpDevice.ipAddress, 1));
      list.add(new MgrColumn.Prop(BModbusTcpDevice.port, 1));
      list.add(new MgrColumn.Prop(BModbusTcpDevice.socketStatus, 4));
    }

    protected BModbusDevice getModbusDeviceInstance()
    {
      return new BModbusTcpDevice();
    }

    final BModbusTcpDeviceManager owner;


    ModbusTcpModel(BModbusTcpDeviceManager manager)
    {
      super(manager);
      // owner comes from the enclosing instance, not the manager argument; through makeModel both
      // are the same object.
      owner = BModbusTcpDeviceManager.this;
    }
  }

  // Loads the named class; returns its component type unless keepArray is set.
  static Class loadClass(String name, boolean keepArray)
  {
    try
    {
      Class cls = Class.forName(name);
      // For example, forName("[Lcom.tridium.modbusTcp.ui.BModbusTcpDeviceManager;") yields the
      // array class, and getComponentType yields BModbusTcpDeviceManager.
      return keepArray ? cls : cls.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      // A missing class surfaces as an unchecked NoClassDefFoundError, so the static initializer
      // needs no throws clause.
      String message = e.getMessage();
      throw new NoClassDefFoundError(message);
    }
  }

  public BModbusTcpDeviceManager()
  {
  }
}
