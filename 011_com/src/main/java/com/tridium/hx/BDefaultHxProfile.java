package com.tridium.hx;

import javax.baja.agent.AgentInfo;
import javax.baja.hx.BHxProfile;
import javax.baja.hx.HxOp;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDefaultHxProfile is the hx profile a user gets when none is
 * configured: every hx view of a target is offered, and a path bar op
 * is that of the page.
 */
public class BDefaultHxProfile
  extends BHxProfile
{
  /**
   * The one shared instance; the protected constructor still lets subclasses make their own.
   */
  public static final BDefaultHxProfile INSTANCE = new BDefaultHxProfile();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDefaultHxProfile.class);

  public boolean hasView(BObject value, AgentInfo agent)
  {
    // Defers entirely to the base profile, so every hx view it allows is offered.
    return super.hasView(value, agent);
  }

  /**
   * The path bar of a user's page (the user's nav, views and logout),
   * drawn with the op of makePathBarOp.
   */
  protected void writePathBar(HxOp op)
    throws Exception
  {
    // A page with no user gets no path bar.
    if (op.getUser() != null) BHxPathBar.INSTANCE.write(makePathBarOp(op));
  }

  /**
   * The op the path bar of a page is drawn with; subclasses narrow it.
   */
  protected HxOp makePathBarOp(HxOp pathbarOp)
  {
    // The path bar is drawn with a child op named "pathbar" of the page's op.
    return pathbarOp.make("pathbar", pathbarOp);
  }

  protected BDefaultHxProfile() {}
}
