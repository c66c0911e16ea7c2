package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255ReadLightingRequest;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;

/**
 * BAk255LightingZones holds the lighting zones read back
 *  from an AK255 device.
 */
public class BAk255LightingZones
  extends BStatusComponent
{
  /**
   * The total number of zones as reported by the device; decodeXElem trims surplus zone children
   * to this count.
   */
  public static final Property zoneCount = newProperty(1, 0, null);

  /**
   * Get the ZoneCount property.
   */
  public int getZoneCount() { return getInt(zoneCount); }

  /**
   * Set the ZoneCount property.
   */
  public void setZoneCount(int v) { setInt(zoneCount, v, null); }

  public static final Action read = newAction(16, null);

  /**
   * Invoke the Read action.
   */
  public void read() { invoke(read, null, null); }

  public Type getType() { return TYPE; }

  static Class lightingZoneClass;

  public static final Type TYPE = Sys.loadType(BAk255LightingZones.class);

  /**
   * Override post to fire off the appropriate message to the device.
   */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    if (action.equals(read))
    {
      // This container is expected to sit directly under the device; the read is queued on the
      // network when one exists, and otherwise falls back to the default post.
      BAk255Device dev = (BAk255Device) this.getParent();

      if (dev != null)
      {
        BAk255Network net = (BAk255Network)dev.getNetwork();

        if (net != null)
          return net.postAsync(new Invocation(this, action, arg, cx));
      }
    }

    return super.post(action, arg, cx);
  }

  /**
   * Attempt a read
   */
  public void doRead()
  {
    // Create a read request.
    final BAk255ReadLightingRequest rq = new BAk255ReadLightingRequest(this);

    // Make sure the device and its network are available
    BAk255Device dev = (BAk255Device) this.getParent();
    if ((dev != null) && dev.getNetwork() != null)
    {
      // Send the read request.
      DdfRequestUtil.communicateSync(dev.getDdfCommunicator(), rq);
    }
  }

  /**
   * This override makes a newly added lighting zone read
   */
  public void added(Property p, Context c)
  {
    super.added(p, c);
    if (!this.isRunning()) return;
    // Zones added while decoding or copying are not read; this also covers zones added by
    // decodeXElem while it runs.
    if (c != null && (c.equals(Context.decoding) || c.equals(Context.copying)) ) return;

    // Only lighting zone children trigger a read of their data.
    BValue v = this.get(p);
    if (v.getType().is(BAk255LightingZone.TYPE)) 
      ((BAk255LightingZone)v).read();    
  }

  /**
   * Get the AK255 device pointer for this zone
   */
  public BAk255Device getDevice()
  {
    return (BAk255Device) getParent();
  }

////////////////////////////////////////////////////////////////
// Decode Lighting Zoning Status data
////////////////////////////////////////////////////////////////
  
  /**
   *  Parse the lighting XElem and bring the zone children
   *  in line with it.
   */
  public void decodeXElem(XElem x)
  {
    XElem[] xs = x.elems();
    BAk255LightingZone zn;

    String zv;
    for (int ii=0; ii< xs.length; ii++)
    {
      // get the total count because the system determines
      //  the number of zones.
      if (xs[ii].name().equals("total"))
        this.setZoneCount(Integer.parseInt(xs[ii].content(0).toString()));

      if (xs[ii].name().equals("device"))
      {
        // Device zone indexes are 1-based; zero, negative or missing values are skipped.
        int z = ParseUtil.getIntElemValue(xs[ii], "index", -1);
        if (z > 0)
        {
          zn = null;

          // Zone slots are named "zone" plus the index, and the lookup and the add below use the
          // same form.
          zv = "zone" + z;
          try { zn = (BAk255LightingZone)get(zv); }
          catch (Exception ex) {;}

          // if no zone slot with this name exists, add one
          if (zn == null)
          {
            System.out.println("adding zone: " + z);
            zn = new BAk255LightingZone(z);
            // A newly created zone does not get its type on this pass; the type is only filled in
            // on a later decode, once the slot exists.
            add("zone" + z, zn);
          }
          else
          {
            // a zone exists already, fill in the details
            zn.setZoneType(ParseUtil.getStringElemValue(xs[ii], "type", ""));
          }
        }
        else System.out.println("invalid zone id: " + z);
      }
    }  

    // Re-get the children so that we don't hit cached out of date data.
    BAk255LightingZone[] zs = (BAk255LightingZone[]) getChildren((lightingZoneClass != null) 
      ? lightingZoneClass : (lightingZoneClass = resolveClass("[Lcom.tridium.ak255.components.BAk255LightingZone;", false)));

    // Surplus zones are dropped by their position among the children, not by zone id, so this
    // relies on the children being in zone order.
    int zc = this.getZoneCount();

    // If more zone children exist than the ZoneCount property.
    if (zs.length > zc)
    {
      // Remove the surplus children.
      for (int ii = zc; ii < zs.length; ii++)
        this.remove(zs[ii]);
    }
  }

////////////////////////////////////////////////////////////////
// Generic zone fetch
////////////////////////////////////////////////////////////////
  
  /**
   * Get a child BAk255LightingZone component by its zone id.
   * @param id zone id.
   * @return Child lightingZone if extant. Null if not.
   */
  public BAk255LightingZone getLightingZone(int id)
  {
    // Re-get the children so that we don't hit cached out of date data.
    BAk255LightingZone[] zs = (BAk255LightingZone[]) getChildren((lightingZoneClass != null) 
      ? lightingZoneClass : (lightingZoneClass = resolveClass("[Lcom.tridium.ak255.components.BAk255LightingZone;", false)));

    for (int i=0; i < zs.length; i++)
      if (zs[i].getZoneId() == id) return zs[i];

    return null;
  }

////////////////////////////////////////////////////////////////
// Class resolution
////////////////////////////////////////////////////////////////

  /**
   * Load a class by name; for an array class name with isArray
   * false, return its component type.
   */
  static Class resolveClass(String clsName, boolean isArray)
  {
    try
    {
      Class cls = Class.forName(clsName);
      if (isArray) 
        return cls;
      else
        return cls.getComponentType();
    }
    catch(ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
