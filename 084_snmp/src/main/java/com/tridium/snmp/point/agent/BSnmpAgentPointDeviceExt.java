/*
 * Serves as the point container under an SNMP agent device, pairing the agent device,
 * proxy-extension and folder types, and keeping the agent's SNMP network registry in step with the
 * control points below it. When descendants start, every existing point whose proxy extension is
 * an SNMP agent proxy extension is registered with the network. Points added or removed later are
 * registered or unregistered through the parent and unparent callbacks. Two actions ask the
 * network's inputs or outputs table for the next index from a given start value. A
 * NullPointerException during any registration step is caught and ignored, so a missing device or
 * network just skips the hookup.
 */
package com.tridium.snmp.point.agent;

import com.tridium.snmp.BSnmpAgent;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSnmpAgentPointDeviceExt
  extends BPointDeviceExt
{

  /*
  This is a point device extension used for SNMP agents.
  */

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  public static final Action findNextInputIndex = newAction(6, BInteger.make(1), null);

  /**
   * Invoking the action runs doFindNextInputIndex with the given index; the action's default
   * argument is 1.
   */
  public BInteger findNextInputIndex(BInteger index) { return (BInteger)invoke(findNextInputIndex, index, null); }

  /**
   * Same shape as the input action, but answered from the outputs table by doFindNextOutputIndex.
   */
  public static final Action findNextOutputIndex = newAction(6, BInteger.make(1), null);

  public BInteger findNextOutputIndex(BInteger index) { return (BInteger)invoke(findNextOutputIndex, index, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BSnmpAgentPointDeviceExt.class);

  /**
   * These three report the agent device type, the abstract SNMP agent proxy extension type and the
   * SNMP agent folder type as the types this extension pairs with.
   */
  public Type getDeviceType() { return BSnmpAgent.TYPE; }
  public Type getProxyExtType() { return BSnmpAgentProxyExt.TYPE; }
  public Type getPointFolderType() { return BSnmpAgentPointFolder.TYPE; }

////////////////////////////////////////////////////////////////
// Class Methods and Variables
////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent p) { return p instanceof BSnmpAgent; }

  public void descendantsStarted() throws Exception
  {
    // The framework's own start handling runs before any point is registered with the network.
    super.descendantsStarted();

    try
    {
      // Registration is skipped while the agent has no network; a null device instead raises a
      // NullPointerException, caught below.
      if(((BSnmpAgent)getDevice()).snmpNet() != null)
      {
        BControlPoint[] points = getPoints();
        for(int i=0; i < points.length; i++)
        {
          // Points with any other kind of proxy extension are left out of the network tables.
          if((points[i].getProxyExt() instanceof BSnmpAgentProxyExt))
            ((BSnmpAgent)getDevice()).snmpNet().registerIoObject((BSnmpAgentProxyExt)points[i].getProxyExt());
        }
      }
    }
    catch(NullPointerException ignored)
    {
    }
  }

  // When a proxy point is added at runtime we need to hook it into the SNMP
  // networking non INDEX tables.
  public void childParented(Property p, BValue comp, Context context)
  {
    // Parenting is finished by the superclass before the new point is hooked up.
    super.childParented(p, comp, context);

    try
    {
      if(comp instanceof BControlPoint)
      {
        // Registration needs both an SNMP agent proxy extension and an existing network.
        if((((BControlPoint)comp).getProxyExt() instanceof BSnmpAgentProxyExt))
          if(((BSnmpAgent)getDevice()).snmpNet() != null)
            ((BSnmpAgent)getDevice()).snmpNet().registerIoObject((BSnmpAgentProxyExt)((BControlPoint)comp).getProxyExt());
      }
    }
    catch(NullPointerException ignored)
    {
    }
  }

  // When a proxy point is removed at runtime we need to unhook it from SNMP
  // networking non INDEX tables.
  public void childUnparented(Property p, BValue comp, Context context)
  {
    super.childUnparented(p, comp, context);

    try
    {
      if(comp instanceof BControlPoint)
      {
        // Mirrors childParented, removing the extension from the network instead of adding it.
        if((((BControlPoint)comp).getProxyExt() instanceof BSnmpAgentProxyExt))
          if(((BSnmpAgent)getDevice()).snmpNet() != null)
            ((BSnmpAgent)getDevice()).snmpNet().unregisterIoObject((BSnmpAgentProxyExt)((BControlPoint)comp).getProxyExt());
      }
    }
    catch(NullPointerException ignored)
    {
    }
  }

  /**
   * The result is whatever the inputs table reports as the next index from the argument, so an
   * argument of 1 yields getNextIndex(1).
   */
  public BInteger doFindNextInputIndex(BInteger val)
  {
    int startVal = val.getInt();
    return BInteger.make(((BSnmpAgent)getDevice()).snmpNet().inputs().getNextIndex(startVal));
  }

  public BInteger doFindNextOutputIndex(BInteger val)
  {
    int startVal = val.getInt();
    // Same lookup as for inputs, but against the outputs table.
    return BInteger.make(((BSnmpAgent)getDevice()).snmpNet().outputs().getNextIndex(startVal));
  }

}
