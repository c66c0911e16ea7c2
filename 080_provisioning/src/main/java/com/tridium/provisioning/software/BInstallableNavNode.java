/*
 * Presents one installable version, held as a BInstallableSpec, as a leaf node in the navigation
 * tree. The nav name is the spec's name and the display name is its version text. Every ord
 * variant is built by appending "/" and that name to the matching ord of the spec's parent
 * component. Host, session, space and mount state all come from that parent as well, so each of
 * these calls needs the spec to report a parent. The node has no children and ignores pending-move
 * requests.
 */
package com.tridium.provisioning.software;

import com.tridium.install.installable.BInstallableSpec;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * {@code BInstallableNavNode} is used to represent a single version of an installable as a nav node.
 */
public class BInstallableNavNode
  extends BObject
  implements BISpaceNode
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  //region Type

  @Override
  @SuppressWarnings("all")
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallableNavNode.class);

  //endregion Type

//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BInstallableNavNode(BInstallableSpec s)
  {
    // The spec reference is stored as given, and every nav method reads it on each call, so a null
    // spec fails only on first use.
    this.spec = s;
  }

  public BInstallableSpec getInstallableSpec()
  {
    return spec;
  }

  @Override
  public String getNavName()
  {
    return spec.getName();
  }

  @Override
  public String getNavDisplayName(Context cx)
  {
    // Sibling nodes under one summary share a name and differ by version, so the version text is
    // what the tree shows.
    return spec.getVersion().toString(cx);
  }

  @Override
  public String getNavDescription(Context cx)
  {
    return null;
  }

  @Override
  public BINavNode getNavParent()
  {
    // Returning the spec's holding component lets tree navigation climb back to the group of
    // versions.
    return spec.getParentComponent();
  }

  @Override
  public boolean hasNavChildren()
  {
    return false;
  }

  @Override
  public BINavNode getNavChild(String name)
  {
    return null;
  }

  @Override
  public BINavNode resolveNavChild(String name)
  {
    // Resolving any name throws because this is a leaf, whereas getNavChild returns null for the
    // same request.
    throw new UnresolvedException();
  }

  @Override
  public BINavNode[] getNavChildren()
  {
    return new BINavNode[]{};
  }

  @Override
  public BOrd getNavOrd()
  {
    // A parent nav ord P and spec name N give P/N; the absolute, host, session and space ords
    // below repeat this with their own parent ord.
    return BOrd.make(spec.getParentComponent().getNavOrd() + "/" + spec.getName());
  }

  @Override
  public BIcon getNavIcon()
  {
    // The icon comes from the type info of the installable type the spec records, looked up with a
    // null context.
    return spec.getInstallableType().getTypeInfo().getIcon(null);
  }

  @Override
  public BHost getHost()
  {
    return spec.getParentComponent().getHost();
  }

  @Override
  public BISession getSession()
  {
    return spec.getParentComponent().getSession();
  }

  @Override
  public BSpace getSpace()
  {
    return spec.getParentComponent().getSpace();
  }

  @Override
  public boolean isMounted()
  {
    return spec.getParentComponent().isMounted();
  }

  @Override
  public BOrd getAbsoluteOrd()
  {
    return BOrd.make(spec.getParentComponent().getAbsoluteOrd() + "/" + spec.getName());
  }

  @Override
  public BOrd getOrdInHost()
  {
    return BOrd.make(spec.getParentComponent().getOrdInHost() + "/" + spec.getName());
  }

  @Override
  public BOrd getOrdInSession()
  {
    return BOrd.make(spec.getParentComponent().getOrdInSession() + "/" + spec.getName());
  }

  @Override
  public BOrd getOrdInSpace()
  {
    return BOrd.make(spec.getParentComponent().getOrdInSpace() + "/" + spec.getName());
  }

  @Override
  public String toPathString()
  {
    return spec.toPathString();
  }

  public boolean isPendingMove()
  {
    // Always false; the setter below discards its argument, so no move state is ever kept.
    return false;
  }

  @Override
  public void setPendingMove(boolean pending)
  {
  }

///////////////////////////////////////////////////////////////
// Object
///////////////////////////////////////////////////////////////

  private BInstallableSpec spec;
}
