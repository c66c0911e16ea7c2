package javax.baja.workbench.mgr;

import javax.baja.agent.BIAgent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMixinMgrAgent customizes the manager views defined by the mixin type.
 */
public abstract class BMixinMgrAgent
  extends BObject
  implements BIAgent
{

////////////////////////////////////////////////////////////////
// Definition
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Agents return columns to be appended to an existing manager view for the mixin type.
   */
  public static final Type TYPE = Sys.loadType(BMixinMgrAgent.class);
  /**
   * Subclasses supply the columns; by default the agent also applies to subtypes of its type, not
   * only an exact match.
   */
  public BMixinMgrAgent() {}

////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////

  /**
   * Get the columns to add to the existing manager's view.
   */
  public abstract MgrColumn[] getColumns();

  /**
   * Return whether the agent applies only to an exact type match; false by default.
   */
  public boolean requireExactTypeMatch() { return false; }
}
