package com.tridium.workbench.bql.filter;

import javax.baja.agent.AgentFilter;
import javax.baja.bql.BIBqlFilter;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BFilterFE is a base class for the plug-in filter editors
 */
public class BFilterFE extends BWbFieldEditor
{
  ////////////////////////////////////////////////////////////
  // Class
  ////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BFilterFE.class);

  //region Type

  @Override
  public Type getType() { return TYPE; }

  //endregion

  //region Factory

  /**
   * Factory for this plug-in type to make the correct type
   * of editor for the specified object.
   */
  public static BFilterFE makeFor(BIBqlFilter obj)
  {
    // Picks the default agent of the filter object that is a BFilterFE; throws
    // NoSuchAgentException when none matches, which BFilterEntryFE.doLoadValue relies on.
    return (BFilterFE)((BObject)obj).getAgents().filter(agentFilter).getDefault().getInstance();
  }

  //endregion

  //region Identity

  static AgentFilter agentFilter = AgentFilter.is(BFilterFE.TYPE);

  //endregion

}
