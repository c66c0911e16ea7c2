package com.tridium.snmp.point.agent;

import com.tridium.snmp.BSnmpAgent;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Point folder for SNMP agents. It keeps the network registry current when points are added to or
 * removed from nested folders.
 */
public class BSnmpAgentPointFolder
  extends BPointFolder
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BSnmpAgentPointFolder.class);

////////////////////////////////////////////////////////////////
// Class Methods and Variables
////////////////////////////////////////////////////////////////

  // When a new point gets added it will need to be hooked up to the SNMP
  // networking non INDEX dependent tables at runtime.
  public void childParented(Property p, BValue comp, Context context)
  {
    // getDevice resolves from the folder up to the agent, so points in subfolders register with
    // the same network.
    super.childParented(p, comp, context);

    try
    {
      if(comp instanceof BControlPoint)
      {
        // Only agent proxies are registered; when there is no network or device, the point is
        // added without registration.
        if((((BControlPoint)comp).getProxyExt() instanceof BSnmpAgentProxyExt))
          if(((BSnmpAgent)getDevice()).snmpNet() != null)
            ((BSnmpAgent)getDevice()).snmpNet().registerIoObject((BSnmpAgentProxyExt)((BControlPoint)comp).getProxyExt());
      }
    }
    catch(NullPointerException ignored)
    {
    }
  }

  // When the point gets removed we must unhook it from the SNMP networking
  // non INDEX dependent tables.
  public void childUnparented(Property p, BValue comp, Context context)
  {
    // Unregisters only agent proxies, and only while a network exists; a NullPointerException is
    // dropped so the removal still completes.
    super.childUnparented(p, comp, context);

    try
    {
      if(comp instanceof BControlPoint)
      {
        if((((BControlPoint)comp).getProxyExt() instanceof BSnmpAgentProxyExt))
          if(((BSnmpAgent)getDevice()).snmpNet() != null)
            ((BSnmpAgent)getDevice()).snmpNet().unregisterIoObject((BSnmpAgentProxyExt)((BControlPoint)comp).getProxyExt());
      }
    }
    catch(NullPointerException ignored)
    {
    }
  }

}
