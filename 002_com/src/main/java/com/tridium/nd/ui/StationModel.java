/*
 * Device model that chooses which children of station rows get subscribed. Only BNiagaraStation
 * components count as having such children. A child is subscribed if it is a BFoxConnection, or a
 * mix-in with at least one concrete BMixinMgrAgent. Rows appear in a BStationMgrTable.
 */
package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxConnection;
import com.tridium.nd.BNiagaraStation;

import javax.baja.agent.AgentFilter;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.Sys;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.BMixinMgrAgent;

public class StationModel extends DeviceModel
{
  public StationModel(BDeviceManager t)
  {
    super(t);
  }

  protected boolean hasChildNeedingSubscribe(BComponent c)
  {
    return c instanceof BNiagaraStation;
  }

  protected boolean subscribeToChild(BComponent parent, BComponent child)
  {
    if (child instanceof BFoxConnection) return true;
    // A mix-in that fails the registry agent check falls through to false, as does any other child
    // type.
    if (child instanceof BIMixIn)
    {
      // subscribe to mixins that have a concrete mixin manager agent
      if (Sys.getRegistry().isAgent(child.getType().getTypeInfo(), parent.getType().getTypeInfo()))
      {
        return child.getAgents().filter(AgentFilter.is(BMixinMgrAgent.TYPE))
            .filter(new NonAbstractAgentFilter(this)).size() > 0;
      }
    }
    
    return false;
  }

  protected BMgrTable makeTable()
  {
    return new BStationMgrTable(this);
  }
}
