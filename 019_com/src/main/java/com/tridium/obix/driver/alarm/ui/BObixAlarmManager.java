package com.tridium.obix.driver.alarm.ui;

import com.tridium.obix.driver.alarm.BObixAlarmDeviceExt;

import javax.baja.obix.driver.BObixClient;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;

/**
 * BObixAlarmManager is the ui manager which allows a user to do focused
 * discovery of BObixAlarmImports on obix devices.
 *
 */
public class BObixAlarmManager
  extends BAbstractManager
{

  /**
   * Overriden to save a copy of the value
   */
  public void doLoadValue(BObject value, Context cx)
  {
    try
    {
      // The cached extension is set before the super call so it is available while the manager
      // builds its parts; a value of another type fails the cast and is only printed.
      deviceExt = (BObixAlarmDeviceExt) value;
      super.doLoadValue(value, cx);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Get the current value as the alarm device extension.
   */
  public BObixAlarmDeviceExt getDeviceExt()
  {
    // Falls back to the current value when doLoadValue has not cached one yet.
    if (deviceExt != null) return deviceExt;
    deviceExt = (BObixAlarmDeviceExt) getCurrentValue();
    return deviceExt;
  }

  /**
   * Get the current value as the BObixClient.
   */
  public BObixClient getDevice()
  {
    // The device of the extension must be a BObixClient or this cast fails.
    return (BObixClient) getDeviceExt().getDevice();
  }

  /**
   * Create an ObixAlarmController instance.
   */
  protected final MgrController makeController()
  {
    return new ObixAlarmController(this);
  }

  /**
   * Create an ObixAlarmModel instance.
   */
  protected final MgrModel makeModel()
  {
    return new ObixAlarmModel(this);
  }

  /**
   * Create an ObixAlarmLearn instance.
   */
  protected MgrLearn makeLearn()
  {
    return new ObixAlarmLearn(this);
  }

  /**
   * Create an ObixAlarmState instance.
   */
  protected final MgrState makeState()
  {
    return new ObixAlarmState();
  }

  private BObixAlarmDeviceExt deviceExt;

////////////////////////////////////////////////////////////////
// Fox
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixAlarmManager.class);
}
