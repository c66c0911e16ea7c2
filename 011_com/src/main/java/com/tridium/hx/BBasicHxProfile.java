/*
 * Narrows the default Hx profile so that a user sees fewer views and a plainer path bar. hasView
 * first defers to the parent profile, then admits field-editor, Px widget and Px binding agents,
 * and otherwise rejects agents that NAgentInfo counts as admin. makePathBarOp gives the path bar a
 * child op whose facets hide the view menu and confine navigation to the nav file. The type is
 * registered once, in the static block, through classForName.
 */
package com.tridium.hx;

import com.tridium.sys.registry.NAgentInfo;

import javax.baja.agent.AgentInfo;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.hx.px.binding.BHxPxBinding;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 *  BBasicHxProfile extends profile to provide basic user
 *  interaction.
 */
public class BBasicHxProfile extends BDefaultHxProfile
{

/*+ ------------------------------------------------------------
    BEGIN MANUALLY-MAINTAINED CODE...
  ------------------------------------------------------------ */

  public static final BBasicHxProfile INSTANCE = new BBasicHxProfile();

  public static final Type TYPE;
  static Class typeClass;

  static
  {
    // The array descriptor is loaded and, with isArray false, its component type is returned,
    // which is this class itself; Sys.loadType then registers that class as TYPE.
    typeClass = classForName("[Lcom.tridium.hx.BBasicHxProfile;", false);
    TYPE = Sys.loadType(typeClass);
  }
  
  @Override
  public Type getType() { return TYPE; }

/*+ ------------------------------------------------------------
    END MANUALLY-MAINTAINED CODE
  ------------------------------------------------------------ */

////////////////////////////////////////////////////////////////
// BHxProfile
////////////////////////////////////////////////////////////////

  /**
   *  Check if agent has a view.
   */
  @Override
  public boolean hasView(BObject value, AgentInfo agent)
  {
    // A view the parent profile refuses stays refused; the checks below can only narrow the
    // parent's answer, never widen it.
    if (!super.hasView(value, agent)) return false;

    TypeInfo agentType = agent.getAgentType();
    // These four agent kinds are admitted before the admin check, so they pass whether or not
    // NAgentInfo counts them as admin.
    if (
      agentType.is(BHxFieldEditor.TYPE) ||
      agentType.is(BWbFieldEditor.TYPE) ||
      agentType.is(BHxPxWidget.TYPE) ||
      agentType.is(BHxPxBinding.TYPE)
    ) return true;

    // allow only non-admin views
    return !NAgentInfo.isAdmin(agent);
  }

  @Override
  protected HxOp makePathBarOp(HxOp pathbarOp)
  {
    // The facets merged below are set on this new child op named pathbar, not on pathbarOp itself.
    HxOp op = pathbarOp.make("pathbar", pathbarOp);
    // don't show the menu
    op.mergeFacets(BFacets.make("showViewMenu", false));
    // restrict the path bar to the nav file
    op.mergeFacets(BFacets.make("restrictToNavFile", true));
    return op;
  }

/*+ ------------------------------------------------------------
    BEGIN MANUALLY-MAINTAINED CODE...
  ------------------------------------------------------------ */

  
  // ensures only singleton instances of the class can exist.
  protected BBasicHxProfile() {}

/*+ ------------------------------------------------------------
    END MANUALLY-MAINTAINED CODE
  ------------------------------------------------------------ */

  static Class classForName(String clsName, boolean isArray)
  {
    try
    {
      Class cls = Class.forName(clsName);
      return isArray ? cls : cls.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      // An unknown class name is rethrown as NoClassDefFoundError carrying the same message, so a
      // failed lookup stops class initialisation.
      throw new NoClassDefFoundError(msg);
    }
  }
}
