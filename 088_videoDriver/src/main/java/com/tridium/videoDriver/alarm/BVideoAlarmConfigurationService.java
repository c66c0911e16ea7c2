/*
 * Registers as a station service that reports only its own type. When it starts, it enables two
 * mix-in types in its component space: the video alarm console options and the console recipient
 * monitor. started runs the base service startup first and then the two enable steps in turn. Both
 * steps go through one shared helper, which asks the component space to turn on the given mix-in
 * type. The service shows a fixed icon from the video driver module.
 */
package com.tridium.videoDriver.alarm;

import com.tridium.videoDriver.ui.alarm.BVideoAlarmConsoleOptions;
import com.tridium.videoDriver.ui.alarm.monitoring.BConsoleRecipientMonitor;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVideoAlarmConfigurationService
    extends BAbstractService
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public static final Type TYPE = Sys.loadType(BVideoAlarmConfigurationService.class);

public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BAbstractService Sys contract.
////////////////////////////////////////////////////////////////

public Type[] getServiceTypes()
{
  return new Type[]{ TYPE };
}

////////////////////////////////////////////////////////////////
// BAbstractService contract.
////////////////////////////////////////////////////////////////

  public void started()
    throws Exception
  {
    super.started();
    enableVideoAlarmConsoleOptionsMixIn();
    enableVideoAlarmMonitoringMixIn();
  }

  private final void enableVideoAlarmConsoleOptionsMixIn()
  {
    enable(BVideoAlarmConsoleOptions.TYPE);
  }

  private final void enableVideoAlarmMonitoringMixIn()
  {
    enable(BConsoleRecipientMonitor.TYPE);
  }

  private final void enable(Type type)
  {
    // The component space is the one this service lives in, so the mix-ins are enabled only there.
    getComponentSpace().enableMixIn(type);
  }
  
////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  /**
   * @return the icon for this service.
   */
  public BIcon getIcon()
  {
    return icon;
  }

  private static final BIcon icon = BIcon.make("module://videoDriver/icons/alarmExtParmeters.png");

}
