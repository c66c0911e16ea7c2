// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.virtual.VirtualPath;

/**
 * NiagaraVirtualUtil maps between the ords of remote components and the virtual paths that name
 * them at the client.
 */
public final class NiagaraVirtualUtil
{
  /** Whether the slot name has a character a virtual path cannot hold (/ | : $). */
  public static boolean hasIllegalVirtualPathChars(String name)
  {
    String n = SlotPath.unescape(name);
    return n.indexOf('/') >= 0 || n.indexOf('|') >= 0 || n.indexOf(':') >= 0 || n.indexOf('$') >= 0;
  }

  /** The slot ord of the named slot of the component (the component itself for ""). */
  public static BOrd toSlotOrd(BOrd base, BComponent comp, String slotName)
  {
    String path = comp.getSlotPath() == null ? "/" : comp.getSlotPath().getBody();
    if (slotName.length() > 0) path = path.endsWith("/") ? path + slotName : path + "/" + slotName;
    BOrd ord = BOrd.make("slot:" + path);
    return base == null || base.isNull() ? ord : BOrd.make(base, ord);
  }

  /**
   * The station's ord of the component that the client's virtual path names under the root
   * (whose station ord is rootOrd): the root's slot path with the path's names, each a slot.
   */
  public static BOrd fromClientVirtualToServerOrd(BOrd rootOrd, BComponent rootComponent, VirtualPath path)
  {
    StringBuilder s = new StringBuilder(rootComponent.getSlotPath() == null ? "" : rootComponent.getSlotPath().getBody());
    for (int i=0; i<path.depth(); ++i)
      s.append('/').append(SlotPath.escape(VirtualPath.unescape(path.nameAt(i))));
    return s.length() == 0 ? BOrd.NULL : BOrd.make("slot:" + s);
  }

  /**
   * The client's virtual ord of the component that the target resolved to in the station: its
   * slot path as a virtual path (names unescaped).
   */
  public static BOrd convertOrdTargetToClientVirtual(OrdTarget target)
  {
    return BOrd.make(VirtualPath.convertFromSlotPath(target.getComponent().getSlotPath()));
  }

  private NiagaraVirtualUtil() {}
}
