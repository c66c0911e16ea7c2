package com.tridium.space;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BGateway is an intermediate class used by components which 
 * need a gateway into their own space.
 *
 */
public abstract class BGateway
  extends BComponent
{

  /**
   * Get the gateway space.  This is the space
   * created in makeGatewaySpace.  Space ops
   * are directed into this space.  Return null
   * if not currently bound.
   */
  public final BSpace getGatewaySpace()
  {
    return space;
  }

  /**
   * Get the gateway scheme Ord for this
   * gateway.  This is used to indicate
   * where gateway schemes are mounted
   * into the NavContainer tree.
   */
  public final BOrd getGatewaySchemeOrd()
  {
    // The scheme ord is the scheme id followed by a colon.
    return BOrd.make(getGatewaySchemeId() + ":");
  }

  /**
   * Get the gateway scheme id for this gateway.
   */
  public abstract String getGatewaySchemeId();

  /**
   * Make a new space for this gateway.  This
   * method is called when the gateway object
   * is started.
   */
  protected abstract BSpace makeGatewaySpace();

  /**
   * Start the gateway space initiated
   * by makeGatewaySpace().
   */
  protected void startGatewaySpace()
  {
  }

  /**
   * Stop the gateway space initiated
   * by makeGatewaySpace().
   */
  protected void stopGatewaySpace()
  {
  }

  ////////////////////////////////////////////////////////////////
  // NavNode
  ////////////////////////////////////////////////////////////////

  public BOrd getNavOrd()
  {
    // Appends the gateway scheme ord to this component's own nav ord; a null ord stays null.
    BOrd px = super.getNavOrd();
    if (px != null) px = BOrd.make(px, getGatewaySchemeOrd());
    return px;
  }

  public boolean hasNavChildren()
  {
    // Always reports children, even before the space is bound and getNavChildren falls back to
    // super.
    return true;
  }

  public BINavNode getNavChild(String n)
  {
    // Only the scheme id maps to the space, and only while it is bound; other names go to super.
    if (space != null && n.equals(getGatewaySchemeId())) return space;
    return super.getNavChild(n);
  }

  public BINavNode resolveNavChild(String n)
  {
    if (space != null && n.equals(getGatewaySchemeId())) return space;
    return super.resolveNavChild(n);
  }

  public BINavNode[] getNavChildren()
  {
    // While the space is bound it is the only nav child and hides the children from super.
    if (space == null) return super.getNavChildren();
    return new BINavNode[] { space };
  }

  ////////////////////////////////////////////////////////////////
  // Framework Callbacks
  ////////////////////////////////////////////////////////////////

  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // Ids 11, 12 and 108 are handled here and still passed on to super.
    switch(id)
    {
      case 11:                fwStarted();                     break;
      case 12:                fwStopped();                     break;
      case 108:               fwSetSpace((BSpace)a);           break;
      
    }
    return super.fw(id, a, b, c, d);
  }

  private final void fwStarted()
  {
    BSpace s = makeGatewaySpace();
    // The space must implement BIGatewaySpace; otherwise start fails and no space is bound.
    if (!(s instanceof BIGatewaySpace)) 
      throw new IllegalStateException("makeGatewaySpace() must return a BIGatewaySpace");
    // The space is bound before startGatewaySpace runs, so the subclass sees it through
    // getGatewaySpace.
    fwSetSpace(s);
    startGatewaySpace();
  }

  private final void fwStopped()
  {
    // The space is cleared in finally, so it is unbound even if stopGatewaySpace throws.
    if (space != null)
    try
    {
      stopGatewaySpace();
    }
    finally { space = null; }
  }

  private final void fwSetSpace(BSpace s)
  {
    space = s;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BSpace space;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BGateway.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
