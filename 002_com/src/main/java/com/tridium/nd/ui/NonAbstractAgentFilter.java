/*
 * Agent filter that rejects agents whose agent type is an interface or abstract, so only concrete
 * agent types remain.
 */
package com.tridium.nd.ui;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;

class NonAbstractAgentFilter
    extends AgentFilter
{
  NonAbstractAgentFilter(StationModel model)
  {
   this.owner = model;
  }

  public boolean include(AgentInfo agentInfo)
  {
    return !(agentInfo.getAgentType().isInterface() || agentInfo.getAgentType().isAbstract());
  }

  private final StationModel owner;
}
