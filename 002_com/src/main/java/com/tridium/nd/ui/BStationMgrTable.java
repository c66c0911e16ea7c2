package com.tridium.nd.ui;

import java.util.HashMap;

import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BMgrTable;

/**
 * BStationMgrTable is the MgrTable implementation
 * for station networks; it also subscribes to the
 * children of rows that the model asks for.
 *
 */
public class BStationMgrTable
  extends BMgrTable
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationMgrTable.class);

  public BStationMgrTable()
  {
  }

  public BStationMgrTable(StationModel model)
  {
    super(model);
    this.model = model;
  }

  public void reload()
  {
    super.reload();

    // get the current subscription that was setup
    BComponent[] ts = getComponentModel().getRows();

    // With no rows there is nothing to subscribe.
    if (ts == null || ts.length < 1) return;

    Array<BComponent> cks = new Array<>(BComponent.class);
    for(int i=0; i<ts.length; ++i) addChildren(ts[i], cks);

    if (cks.size() == 0) return;

    // register now for these children
    BComponent[] ks = cks.trim();
    // Depth 0 subscribes to each child itself and not to its descendants.
    getManager().registerForComponentEvents(ks, 0);
  }

  void addChildren(BComponent t, Array<BComponent> cks)
  {
    // skip components the model says have
    // no children needing subscription
    if (!model.hasChildNeedingSubscribe(t)) return;

    SlotCursor<Property> sc = t.getProperties();
    while(sc.nextComponent())
    {
      BComponent c = (BComponent)sc.get();
      boolean need = model.subscribeToChild(t, c);
      if (need)
      {
        // The map is never cleared, so a child subscribed during an earlier reload is not
        // registered again.
        if (subscription.get(c) == null)
        {
          cks.add(c);
          subscription.put(c, c);
        }
      }
      // The walk goes on into every child, whether or not that child needed a subscription, as
      // long as the model allows it.
      addChildren(c, cks);
    }
  }

  /** Map used to dedup subscriber list */
  HashMap subscription = new HashMap();

  /**
   * Set only by the model constructor; the no-argument constructor leaves it null, and addChildren
   * then fails with a NullPointerException.
   */
  StationModel model;
}
