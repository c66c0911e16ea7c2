package javax.baja.workbench.nav.menu;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;

/**
 * BNavMenuAgent makes the popup menu of a nav node.  Agents register
 * on the types they make menus for; makeFor finds the one for an
 * object, falling back to a menu of the object's views (and actions).
 */
public abstract class BNavMenuAgent
  extends BObject
  implements BIAgent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavMenuAgent.class);

  /**
   * Find the menu agent registered for the object's type (the nearest
   * one first), or the default agent.
   */
  public static BNavMenuAgent makeFor(BObject obj)
  {
    if (obj != null)
    {
      // Only agents of the menu agent type are kept, and the first in list order whose instance
      // really is a BNavMenuAgent is used.
      AgentList agents = obj.getAgents(null).filter(AgentFilter.is(TYPE));
      for(int i=0; i<agents.size(); ++i)
      {
        BObject agent = agents.get(i).getInstance();
        if (agent instanceof BNavMenuAgent) return (BNavMenuAgent)agent;
      }
    }
    // A null object, or one with no usable menu agent, gets the default agent.
    return DEFAULT;
  }

  /**
   * Make the menu for the object; commands use owner for their shell
   * and for confirmation.
   */
  public final BMenu makeMenu(BWidget owner, BObject obj)
  {
    return makeMenu(owner, obj, null);
  }

  public final BMenu makeMenu(BWidget owner, BObject obj, Context cx)
  {
    return doMakeMenu(owner, obj, cx);
  }

  protected abstract BMenu doMakeMenu(BWidget owner, BObject obj, Context cx);

  /**
   * The default menu lists the object's views, plus its actions when the object is a component.
   */
  static final BNavMenuAgent DEFAULT = new BNavMenuAgent()
  {
    protected BMenu doMakeMenu(BWidget owner, BObject obj, Context cx)
    {
      BMenu menu = new BMenu();
      NavMenuUtil.addViews(menu, owner, obj, null);
      if (obj instanceof BComponent)
        NavMenuUtil.addActions(menu, owner, (BComponent)obj);
      return menu;
    }
  };
}
