/*
 * Path bar agent for virtual paths, splitting them into one agent per prefix; it extends BSlotPA
 * and so inherits the Find command.
 */
package com.tridium.workbench.pathbar;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.virtual.VirtualPath;

/**
 * BVirtualPA is used to decorate a virtual path.
 *
 */
public class BVirtualPA
  extends BSlotPA
{

  public Type getType() { return TYPE; }

  /**
   * @return exploded virtual path query into it's parts
   */
  public BPathBarAgent[] explode()
  {
    // Each prefix always gets a leading slash, with no relative case as in BSlotPA. Example: names
    // [x, y] give /x and /x/y, and each new agent is resolved as it is made.
    BOrd base = base();
    VirtualPath query = (VirtualPath)query();
    String[] names = query.getNames();
    BPathBarAgent[] r = new BPathBarAgent[names.length];
    String buf = "";
    for(int i=0; i<names.length; i++)
    {
      buf += "/" + names[i];
      r[i] = make(new BVirtualPA(), base, new VirtualPath(buf));
    }
    return r;
  }

////////////////////////////////////////////////////////////////
// StaticClass
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BVirtualPA.class);

}
