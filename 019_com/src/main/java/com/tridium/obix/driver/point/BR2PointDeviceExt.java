package com.tridium.obix.driver.point;

import javax.baja.naming.BOrd;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import obix.Obj;
import obix.Op;
import obix.Uri;

/**
 * Point device ext for R2 oBIX servers, adding discovery filters and R2-aware resolution of the
 * node to force and of op hrefs.
 */
public class BR2PointDeviceExt extends BObixPointDeviceExt
{

////////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////////

  /**
   * Controls the discovery of items which the oBIX
   * implementation in R2 has specified as being "UI nodes".
   */
  public static final Property includeUiNodes = newProperty(0, false, null);
  public boolean getIncludeUiNodes() { return getBoolean(includeUiNodes); }
  public void setIncludeUiNodes(boolean v) { setBoolean(includeUiNodes, v, null); }

  /**
   * Controls the discovery of items which the oBIX
   * implementation in R2 has specified as being internal properties.
   */
  public static final Property includeInternalProps = newProperty(0, false, null);
  public boolean getIncludeInternalProps() { return getBoolean(includeInternalProps); }
  public void setIncludeInternalProps(boolean v) { setBoolean(includeInternalProps, v, null); }

////////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BR2PointDeviceExt.class);


////////////////////////////////////////////////////////////////////
// Point Discovery
////////////////////////////////////////////////////////////////////

  /**
   * Start point discovery
   */
  public BOrd doSubmitPointDiscoveryJob(Context context)
  {
    // Discovery always starts from the server lobby, not from a folder href.
    BValue lobby = getObixClient().get("lobby");
    return new BR2PointDiscoveryJob(this, lobby).submit(context);
  }

  /**
   * Get obj node to force: walks up the href until an R2 node is found.
   */
  protected Obj getForceObj(Obj obj)
  {
    Obj force = obj;
    Uri curHref = force.getHref();

    // Loop ends when the read obj carries the R2 node contract, or when obixRead returns null,
    // which then becomes the result.
    while (force != null && !force.is(R2_NODE_CONTRACT))
    {
      curHref = curHref.parent();
      // Reaching the root without an R2 node falls back to the original obj, so the caller still
      // has something to force.
      if (curHref == null) return obj;

      // if the last path segment starts with '.', then we need to go one more up
      String path = curHref.getPath();
      // Search starts before the last character so a trailing '/' on a directory href is skipped;
      // for "/obix/a/.b/" slash lands on the '/' before ".b".
      int slash = path.lastIndexOf('/', path.length()-2);
      if (slash < 0) {
        // With no slash left there is no further parent to try, so the last obj read is returned
        // even though it is not an R2 node.
        return force; // give up
      }
      // Segments starting with '.' are not nodes in their own right, so one more parent step is
      // taken before reading.
      if (path.charAt(slash+1) == '.') {
        curHref = curHref.parent();
      }

      // Each step costs a server read; the walk is bounded by the depth of the href.
      force = getObixClient().obixRead(curHref);
    }
    return force;
  }

  /**
   * The href of the obj is prepended to the href of the op,
   * unless the op href already starts with it.
   */
  protected Uri getFullNormalizedHref(Op op, Obj obj)
  {
    if (op == null || op.getHref() == null) return null;

    // If the op href already includes the obj href, or there is nothing to prepend, the base
    // behaviour applies unchanged.
    if (obj == null || obj.getHref() == null || op.getHref().get().startsWith(obj.getHref().get()))
      return super.getFullNormalizedHref(op, obj);

    // Plain string join: obj "/a/b/" and op "set/" give "/a/b/set/", so the obj href must end in
    // '/' for a valid path.
    Uri hrefUri = new Uri(obj.getHref().get() + op.getHref().get());
    // Normalized against the root href so the result is absolute.
    hrefUri.normalize(op.getRoot().getHref());
    return hrefUri;
  }

  private static final Uri R2_NODE_CONTRACT = new Uri("/obix/def/tridium.foundation.node.Node");

}
