// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualGateway;

/**
 * BNiagaraVirtualGateway gives the components of a remote station as virtual components: a
 * virtual component's children are the slots that the comms adapter discovers on the remote
 * component it stands for (child components as virtual components, other properties with
 * their remote values). Only while the station enables virtuals and the licence has the
 * virtual feature; otherwise the virtual components have no children.
 */
public abstract class BNiagaraVirtualGateway
  extends BVirtualGateway
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualGateway.class);

  public void setStationAdapter(INiagaraVirtualStationAdapter adapter) { this.stationAdapter = adapter; }
  public INiagaraVirtualStationAdapter getStationAdapter() { return stationAdapter; }

  public void setCommsAdapter(INiagaraVirtualCommsAdapter adapter) { this.commsAdapter = adapter; }
  public INiagaraVirtualCommsAdapter getCommsAdapter() { return commsAdapter; }

  /** Whether virtual components get their children now. */
  public boolean isVirtualsAvailable()
  {
    if (stationAdapter == null || commsAdapter == null || !stationAdapter.isVirtualsEnabled()) return false;
    BNiagaraVirtualPolicies policies = stationAdapter.getNiagaraVirtualPolicies();
    return policies != null && policies.isLicensed();
  }

  public void loadVirtualSlots(BVirtualComponent parent)
  {
    if (!isVirtualsAvailable()) return;
    BOrd ord = parent instanceof BNiagaraVirtualComponent ?
      ((BNiagaraVirtualComponent)parent).getNiagaraVirtualCompInfo().getSlotOrd() : BOrd.make("slot:/");
    BSlotInfo[] slots;
    try
    {
      slots = commsAdapter.loadSlots(ord, "virtual:" + getName());
    }
    catch (Exception e)
    {
      commsAdapter.error("Cannot load the slots of " + ord, e);
      return;
    }
    for (int i=0; i<slots.length; ++i)
    {
      String name = SlotPath.escape(slots[i].getSlotName());
      if (parent.getProperty(name) != null) continue;
      BValue v;
      if (slots[i].getIsComponent())
      {
        BNiagaraVirtualComponent c = new BNiagaraVirtualComponent();
        c.getNiagaraVirtualCompInfo().setTypeSpec(slots[i].getTypeSpec());
        c.getNiagaraVirtualCompInfo().setSlotOrd(slots[i].getSlotOrd());
        v = c;
      }
      else if (slots[i].getDefaultValue() != null)
        v = slots[i].getDefaultValue();
      else
        continue;
      parent.add(name, v, slots[i].getSlotFlags(), slots[i].getFacets(), Context.commit);
    }
  }

  /** The virtual components loaded so far. */
  public BNiagaraVirtualComponent[] getNiagaraVirtualComponents()
  {
    BComponent[] all = getVirtualSpace().getAllComponents();
    java.util.ArrayList acc = new java.util.ArrayList();
    for (int i=0; i<all.length; ++i) if (all[i] instanceof BNiagaraVirtualComponent) acc.add(all[i]);
    return (BNiagaraVirtualComponent[])acc.toArray(new BNiagaraVirtualComponent[acc.size()]);
  }

  /** Drop the virtual components loaded so far: they load again from the remote station. */
  public void refresh()
  {
    BComponent root = getVirtualSpace().getRootComponent();
    Property[] ps = root.getDynamicPropertiesArray();
    for (int i=0; i<ps.length; ++i) root.remove(ps[i], Context.commit);
  }

  /** The remote station's status changed: the virtual points show its disabled, fault and down. */
  protected void doDeviceStatusChanged()
  {
    if (stationAdapter != null) markPoints(BStatus.DISABLED|BStatus.FAULT|BStatus.DOWN, stationAdapter.getStationStatus().getBits());
  }

  /** The client connection with the remote station closed: the virtual points' values are stale. */
  protected void doClientClosed() { markPoints(BStatus.STALE, BStatus.STALE); }

  /** The status of the out value of each virtual point loaded takes the bits of the mask as given. */
  private void markPoints(int mask, int bits)
  {
    BNiagaraVirtualComponent[] c = getNiagaraVirtualComponents();
    for (int i=0; i<c.length; ++i)
    {
      BValue out = c[i].get("out");
      if (!(out instanceof BStatusValue)) continue;
      int was = ((BStatusValue)out).getStatus().getBits(), now = (was & ~mask) | (bits & mask);
      if (now != was) ((BStatusValue)out).setStatus(now);
    }
  }

  /** A slot of a remote component that a partial discovery found, by its ord. */
  public static class PartialSlotInfo
  {
    public PartialSlotInfo(BOrd ord, BSlotInfo slotInfo)
    {
      this.ord = ord;
      this.slotInfo = slotInfo;
    }

    public BOrd getOrd() { return ord; }
    public BSlotInfo getSlotInfo() { return slotInfo; }

    private final BOrd ord;
    private final BSlotInfo slotInfo;
  }

  private INiagaraVirtualStationAdapter stationAdapter;
  private INiagaraVirtualCommsAdapter commsAdapter;
}
