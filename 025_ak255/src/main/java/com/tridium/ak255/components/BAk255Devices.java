/*
 * Holds the sub devices of an AK255 device as child components. The read action goes through the
 * network's postAsync, and doRead sends a read-devices request built around this component.
 * decodeXElem turns a devices XML element into BAk255SubDevice or BAk255RackOnly children keyed by
 * escaped name, adding only names not yet present whose node type is supported. Adding a sub
 * device while the station runs triggers added, which polls the new child at once, so discovery
 * and the first poll happen together.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255ReadDevicesRequest;
import com.tridium.ak255.enums.BNodeTypeEnum;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.naming.SlotPath;
import javax.baja.sys.Action;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;

/**
 * Ak255 Devices component directly under an AK255 Device.
 *
 * It contains all the sub devices on the parent.
 *
 */

public class BAk255Devices
  extends BStatusComponent
{
  public void read()
  { invoke(read, null, null); 
  }

  /**
   * Takes no argument; ASYNC so that post can route it to the network.
   */
  public static final Action read = newAction(Flags.ASYNC, null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255Devices.class);

  @Override
  public IFuture post(Action action, BValue value, Context cx)
  {
    // Routed through postAsync only when the parent device and its network exist. The parent is
    // cast to BAk255Device, so this component must sit directly under one.
    if (action.equals(read))
    {
      BAk255Device ak255 = (BAk255Device)getParent();
      if (ak255 != null)
      {
        BAk255Network network = (BAk255Network)ak255.getNetwork();
        if (network != null)
        {
          return network.postAsync(new Invocation(this, action, value, cx));
        }
      }
    }
    return super.post(action, value, cx);
  }

  public void doRead()
  {
    BAk255ReadDevicesRequest readRequest = new BAk255ReadDevicesRequest(this);

    BAk255Device ak255 = (BAk255Device)getParent();
    if (ak255 != null)
    {
      BAk255Network network = (BAk255Network)ak255.getNetwork();
      if (network != null)
      {

        // Blocks until the request completes. If the parent or the network is null, nothing is
        // sent.
        DdfRequestUtil.communicateSync(ak255.getDdfCommunicator(),
          readRequest);

      }
    }
  }

  @Override
  public void added(Property property, Context context)
  {
    super.added(property, context);
    // Returning early when not running, or during decoding or copying, avoids polling children
    // restored from a saved station or pasted in. Only live additions such as those from
    // decodeXElem are polled.
    if (!isRunning() ||
      context == Context.decoding ||
      context == Context.copying)
    {
      return;
    }
    final BValue value = get(property);
    // Only sub device children are polled; any other added property is ignored.
    if (value.getType().is(BAk255SubDevice.TYPE))
    {
      BAk255SubDevice subDevice = (BAk255SubDevice)value;
      subDevice.poll();
    }
  }

  public BAk255Device getDevice()
  {
    return (BAk255Device)getParent();
  }

  public void decodeXElem(XElem devices)
  {
    String deviceName;
    boolean hasCondenser;
    XElem[] deviceElements = devices.elems();
    for (int i=0; i<deviceElements.length; i++)
    {
      // Only elements named "device" are decoded; any other child is skipped.
      if (!deviceElements[i].name().equals("device"))
      {
        continue;
      }
      String addr = deviceElements[i].get("addr", "?");
      if (addr.equals(""))
      {
        addr = Integer.toString(i);
      }
      if (addr.equals(""))
      {
        continue;
      }
      // Missing numeric attributes default to -1, which setHideIntSlot turns into hidden slots.
      // condenser counts as true only when it is exactly 1.
      int nodeType     = deviceElements[i].geti("nodetype", -1);
      BNodeTypeEnum nodeTypeEnum = BNodeTypeEnum.make(nodeType);

      int deviceNode   = deviceElements[i].geti("node", -1);
      int deviceModule = deviceElements[i].geti("mod", -1);
      int devicePoint  = deviceElements[i].geti("point", -1);
      int deviceMulti   = deviceElements[i].geti("multi", -1);
      int deviceSection = deviceElements[i].geti("sect", -1);
      String deviceAddr = deviceElements[i].get("addr", "");
      hasCondenser     = deviceElements[i].geti("condenser", 0) == 1;
      int rackId = -1;
      int numSuction = -1;

      deviceName       = "";
      String deviceType = "";
      // After discovery, get the device name and type

      XElem [] deviceSubElements = deviceElements[i].elems();
      for (int j = 0; j < deviceSubElements.length; j++)
      {
        String str = "";
        // A sub-element with no content throws from content(0) and is skipped, so its field keeps
        // its default of -1 or "".
        try { str = deviceSubElements[j].content(0).toString(); }
        catch (Exception e) { continue; }
        if (deviceSubElements[j].name().equals("rack_id"))
        {
          // rack_id text must be an integer, otherwise NumberFormatException leaves decodeXElem.
          // num_suction is read from the same element's attribute.
          rackId = Integer.parseInt(str);
          numSuction = deviceSubElements[j].geti("num_suction", -1);
        }
        else if (deviceSubElements[j].name().equals("name"))
        {
          deviceName = str;
        }
        else if (deviceSubElements[j].name().equals("type"))
        {
          deviceType = str;
        }
      }

      BAk255SubDevice subDevice = null;
      // A type text of "RACK_ONLY" selects BAk255RackOnly; any other text builds a plain
      // BAk255SubDevice.
      if (deviceType.equals("RACK_ONLY"))
      {
        subDevice = new BAk255RackOnly();
      }
      else
      {
        subDevice = new BAk255SubDevice();
      }

      subDevice.setNodeType(nodeType);
      subDevice.setNodeTypeEnum(nodeTypeEnum);
      setHideIntSlot(subDevice, BAk255SubDevice.deviceNode, deviceNode);
      setHideIntSlot(subDevice, BAk255SubDevice.deviceModule, deviceModule);
      setHideIntSlot(subDevice, BAk255SubDevice.devicePoint, devicePoint);
      setHideIntSlot(subDevice, BAk255SubDevice.deviceMulti, deviceMulti);
      setHideIntSlot(subDevice, BAk255SubDevice.deviceSection, deviceSection);

      subDevice.setDeviceAddr(deviceAddr);
      subDevice.setHasCondenser(hasCondenser);
      subDevice.setRackId(rackId);
      subDevice.setNumSuctionGroups(numSuction);
      subDevice.setDeviceName(deviceName);
      subDevice.setDeviceType(deviceType);

      // Now that we know the subDevice type.  Add it to this component.
      deviceName = SlotPath.escape(deviceName);
      BAk255SubDevice found = null;
      try
      {
        // Any exception from the lookup is treated as not found.
        found = (BAk255SubDevice)get(deviceName);
      }
      catch (Exception e)
      { }
      // An existing child with this name is left unchanged and the newly built subDevice is
      // dropped. Repeated reads therefore neither overwrite nor duplicate children, and of two
      // devices sharing a name in one element only the first is added.
      if (found == null) // We could be parsing some XML we already have. We can skip if found
      {

        // Now let's add subDevice to this component
        if (subDevice.getDeviceType().equals("RACK_ONLY"))
        {
          add(deviceName, subDevice);
        }
        else if (nodeType == 0 ||
                 nodeType == 2 ||
                 nodeType == 16)
        {
          add(deviceName, subDevice);
        }
        else
        {
          System.out.println("AK255 nodeType not supported: " + nodeType);
          continue;
        }
      }
    }
  }

  /**
   * Stores the value as a BInteger and shows the slot unless the value is -1. For example, a
   * missing node attribute hides deviceNode, while node="3" stores 3 and clears HIDDEN.
   */
  public void setHideIntSlot(BAk255SubDevice subDevice, Property prop, int value)
  {
    subDevice.set(prop,  BInteger.make(value));
    int flags = subDevice.getFlags(prop);
    if (value == -1)
    {
      subDevice.setFlags(prop, flags | Flags.HIDDEN);
    }
    else
    {
      subDevice.setFlags(prop, flags & ~Flags.HIDDEN);
    }
  }

  static Class classOf(String classname, boolean isArrayWrapper){
    try{
      Class clazz=Class.forName(classname);
      if(isArrayWrapper)
        return clazz;
      else
        return clazz.getComponentType();
    }catch(ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
