package com.tridium.web;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.BAbstractPxView;
import javax.baja.naming.OrdTarget;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;

/**
 * PxViewFilter causes PxAgents to be filtered based on if the
 * parent object is operator readonly.
 *
 */
public final class PxViewFilter 
  extends AgentFilter
{
  /**
   * Non-px agents and px views that are not dynamic properties on a component are always included.
   */
  public final boolean include(AgentInfo agentInfo)
  {
    // check for px agent
    if (!(agentInfo instanceof BAbstractPxView)) 
      return true;
    
    // must have parent
    BAbstractPxView view = (BAbstractPxView)agentInfo;
    BComplex       par   = view.getParent();
    Property       prop  = view.getPropertyInParent();
    if (par == null || !(par instanceof BComponent) || prop == null) return true;

    // check if dynamic
    if (!prop.isDynamic()) return true;

    // operator flagged property
    BPermissions perm = target.getPermissionsForTarget();
    // Permission bit 1 for operator-flagged properties and bit 16 otherwise, taken from the
    // target's permissions.
    if (Flags.isOperator(par, prop))
      return perm.has(1);

    // non-operator property
    return perm.has(16);
  }
  
  private OrdTarget target;
  
  public PxViewFilter(OrdTarget t)
  {
    super();
    // The target's permissions are read on every include call, not cached.
    target = t;
  }
}
