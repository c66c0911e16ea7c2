/*
 * Adapts the generic Modbus device manager to asynchronous Modbus devices by supplying its own
 * model. That model offers only the async device type when adding, shows the async device's poll
 * and ping settings as columns, and builds async device instances for the base model.
 */
package com.tridium.modbusAsync.ui;

import com.tridium.modbusAsync.BModbusAsyncDevice;
import com.tridium.modbusCore.BModbusDevice;
import com.tridium.modbusCore.ui.BModbusDeviceManager;

import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * This manager allows users to add devices.
 */
public class BModbusAsyncDeviceManager
    extends BModbusDeviceManager
{
    public Type getType() {return TYPE;}

    /**
     * Type registration for this manager, returned by getType.
     */
    public static final Type TYPE = Sys.loadType(BModbusAsyncDeviceManager.class);

    protected MgrModel makeModel()
    {
        return new ModbusAsyncModel(this);
    }

    public class ModbusAsyncModel
        extends BModbusDeviceManager.ModbusModel
    {
        ModbusAsyncModel(BModbusAsyncDeviceManager mgr)
        {
            super(mgr);
        }

        public MgrTypeInfo[] getNewTypes()
        {
            // Only the async device type is offered, so users cannot add other Modbus device kinds
            // here.
            return MgrTypeInfo.makeArray(BModbusAsyncDevice.TYPE);
        }

        public void addCustomModbusColumns(List cols)
        {
            // Appends the async-only poll frequency and ping properties as columns.
            cols.add(new MgrColumn.Prop(BModbusAsyncDevice.pollFrequency, 3));
            cols.add(new MgrColumn.Prop(BModbusAsyncDevice.pingAddress, 3));
            cols.add(new MgrColumn.Prop(BModbusAsyncDevice.pingAddressDataType, 3));
        }

        protected BModbusDevice getModbusDeviceInstance()
        {
            // Returns a new async device each call, so devices the base model builds through this
            // hook are async ones.
            return new BModbusAsyncDevice();
        }
    }
}
