// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv.point;

import javax.baja.sys.BValue;

/**
 * IProxyActionParent holds the virtual actions of a remote component: it names the remote
 * component (its point id) and invokes its actions there.
 */
public interface IProxyActionParent
{
  /** The ord of the remote component at its station. */
  public String getPointId();

  /** Invoke the remote action; its result, or null. */
  public BValue invokeAction(BVirtualAction action, BValue arg)
    throws Exception;
}
