/*
 * Device folder for Niagara stations. It asks the enclosing network to rebuild its station map
 * when the folder is renamed, or when a station or nested station folder is added to it or removed
 * from it. It also filters its agent list through the network.
 */
package com.tridium.nd;

import javax.baja.agent.AgentList;
import javax.baja.driver.BDeviceFolder;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraStationFolder groups Niagara stations and keeps
 * the network's station map up to date.
 */
public class BNiagaraStationFolder
  extends BDeviceFolder
{
  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////
  // Station map
  ////////////////////////////////////////////////////////////////

  public void renamed(Property oldProperty, String oldName, Context cx)
  {
    super.renamed(oldProperty, oldName, cx);
    rebuildStationMap();
  }

  public void childParented(Property property, BValue value, Context context)
  {
    super.childParented(property, value, context);
    // Other child types do not trigger a rebuild.
    if (value instanceof BNiagaraStation || value instanceof BNiagaraStationFolder)
      rebuildStationMap();
  }

  public void childUnparented(Property property, BValue value, Context context)
  {
    super.childUnparented(property, value, context);
    if (value instanceof BNiagaraStation || value instanceof BNiagaraStationFolder)
      rebuildStationMap();
  }

  void rebuildStationMap()
  {
    // Any exception is ignored, including a ClassCastException when the folder's network is not a
    // BNiagaraNetwork. A folder outside such a network still accepts edits.
    try
    {
      ((BNiagaraNetwork)getNetwork()).rebuildStationMap();
    }
    catch(Exception ignore)
    {
    }
  }

  ////////////////////////////////////////////////////////////////
  // BComponent
  ////////////////////////////////////////////////////////////////

  public AgentList getAgents(Context cx)
  {
    return BNiagaraNetwork.filterProvAgentList(this, super.getAgents(cx));
  }

  ////////////////////////////////////////////////////////////////
  // Class support
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BNiagaraStationFolder.class);

}
