package com.tridium.obix.driver.alarm;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A "r2" device extension for obix alarms.  It discovers the remote
 * alarm service and holds BR2AlarmImports.
 */
public class BR2AlarmDeviceExt
  extends BObixAlarmDeviceExt
{

  /**
   * Take action to submit a BObixAlarmDiscoveryJob against the
   * servicePath Uri of:
   * <br>   /{obixlobby}/config/services
   */
  public BOrd doSubmitAlarmDiscoveryJob(Context cx)
  {
    // The client's "lobby" property must hold a BString; any other value fails the cast. A lobby
    // of "/obix" gives "/obix/config/services".
    String servicePath = ((BString) getObixClient().get("lobby")).getString() + "/config/services";
    return new BObixAlarmDiscoveryJob(this, BString.make(servicePath)).submit(cx);
  }

  /**
   * Return true for all BR2AlarmImports.
   */
  public boolean isChildLegal(BComponent kid)
  {
    // Only R2 imports may be children, so the generic manager cannot add other import kinds here.
    return kid instanceof BR2AlarmImport;
  }

  /**
   * Return BR2AlarmImport.TYPE.
   */
  public Type getAlarmImportType()
  {
    return BR2AlarmImport.TYPE;
  }

////////////////////////////////////////////////////////////////
// Fox
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BR2AlarmDeviceExt.class);

}
