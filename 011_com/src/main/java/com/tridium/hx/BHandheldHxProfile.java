/*
 * Profile for handheld devices that permits almost every view. Unlike BBasicHxProfile it extends
 * BHxProfile directly and does not consult a parent hasView, so its only filter is the agent-type
 * prefix check. The type is registered once in the static block through classForName.
 */
package com.tridium.hx;

import javax.baja.agent.AgentInfo;
import javax.baja.hx.BHxProfile;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BHandheldHxProfile extends profile to provide user
 *  interaction on handheld devices.
 */
public class BHandheldHxProfile extends BHxProfile
{

/*+ ------------------------------------------------------------
    BEGIN MANUALLY-MAINTAINED CODE...
  ------------------------------------------------------------ */

  public static final BHandheldHxProfile INSTANCE = new BHandheldHxProfile();

  public static final Type TYPE;
  static Class typeClass;
  
  static
  {
    // Loading the array descriptor and taking its component type yields this class, which
    // Sys.loadType registers as TYPE.
    typeClass = classForName("[Lcom.tridium.hx.BHandheldHxProfile;", false);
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
    // The agent type is compared by the prefix of its string form, so any type whose string begins
    // with demoAppliance: is rejected; the value argument plays no part in the decision.
    if (agent.getAgentType().toString().startsWith("demoAppliance:"))
      return false;

    // Every other agent is allowed, whatever the value or the user.
    return true;
  }

/*+ ------------------------------------------------------------
    BEGIN MANUALLY-MAINTAINED CODE...
  ------------------------------------------------------------ */

  
  // ensures only singleton instances of the class can exist.
  protected BHandheldHxProfile() {}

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
      throw new NoClassDefFoundError(msg);
    }
  }
}
