// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv;

import com.tridium.nv.point.BVirtualAction;
import com.tridium.nv.point.IProxyActionParent;

import javax.baja.naming.BOrd;
import javax.baja.sys.BValue;

/**
 * INiagaraVirtualCommsAdapter talks to the remote station for a virtual gateway: discovers the
 * slots of remote components, writes their properties and invokes their actions, each under an
 * interest named for the caller.
 */
public interface INiagaraVirtualCommsAdapter
{
  public BSlotInfo[] loadSlots(BOrd componentOrd, String interestName) throws Exception;
  public BNiagaraVirtualGateway.PartialSlotInfo[] loadPartial(BOrd componentOrd, BOrd[] propOrds, String interestName) throws Exception;
  public void write(BOrd componentOrd, String propName, BValue value, String interestName) throws Exception;
  public BValue getActionDefault(IProxyActionParent parent, BVirtualAction action, String interestName) throws Exception;
  public BVirtualAction[] loadActions(IProxyActionParent parent, String interestName) throws Exception;
  public BValue invokeAction(IProxyActionParent parent, BVirtualAction action, BValue arg, String interestName) throws Exception;
  public boolean isTraceOn();
  public void trace(String s);
  public void message(String s);
  public void error(String s, Exception e);
}
