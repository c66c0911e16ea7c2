package javax.baja.workbench.nav.menu;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.Subject;
import javax.baja.workbench.BWbShell;

/**
 * NavMenuUtil builds the menus that nav nodes show: the menu of one
 * object (through its BNavMenuAgent), the menu of its views, and the
 * menu of its actions.
 */
public class NavMenuUtil
{
  /**
   * Menu for a selection: the menu of the active item (else the first);
   * null for an empty selection.
   */
  public static BMenu makeMenu(BWidget owner, Subject subject)
  {
    if (subject == null || subject.size() == 0) return null;
    Object active = subject.getActive();
    // When the selection has no active item, its first item is used.
    if (active == null) active = subject.get(0);
    return makeMenu(owner, active);
  }

  /**
   * Menu for one object, made by its menu agent; null when it is not a
   * BObject.
   */
  public static BMenu makeMenu(BWidget owner, Object obj)
  {
    // Objects that are not BObjects have no agents, so there is no menu for them.
    if (!(obj instanceof BObject)) return null;
    BObject o = (BObject)obj;
    return BNavMenuAgent.makeFor(o).makeMenu(owner, o);
  }

  public static BMenu makeViewsMenu(BWidget owner, BObject obj)
  {
    return makeViewsMenu(owner, obj, null);
  }

  /**
   * Menu with one item per view registered on the object; each opens
   * ord (the object's nav ord when null) in that view.
   */
  public static BMenu makeViewsMenu(BWidget owner, BObject obj, BOrd ord)
  {
    BMenu menu = new BMenu(lexViews);
    addViews(menu, owner, obj, ord);
    return menu;
  }

  static void addViews(BMenu menu, BWidget owner, BObject obj, BOrd ord)
  {
    if (obj == null) return;
    // The nav node's own ord is used when none is given. An object with no ord gets no view items,
    // since each item must open an ord.
    if (ord == null && obj instanceof BINavNode) ord = ((BINavNode)obj).getNavOrd();
    if (ord == null) return;
    AgentList views = obj.getAgents(null).filter(AgentFilter.is(VIEW_TYPE));
    for(int i=0; i<views.size(); ++i)
    {
      AgentInfo info = views.get(i);
      // Items are named by position (view0, view1, ...), so the names stay unique even when views
      // share a display name.
      menu.add("view" + i, new ViewCommand(owner, info, ord));
    }
  }

  /**
   * Menu with one item per action of the component that is not hidden;
   * each invokes the action with its default parameter.
   */
  public static BMenu makeActionsMenu(BWidget owner, BComponent comp)
  {
    BMenu menu = new BMenu(lexActions);
    addActions(menu, owner, comp);
    return menu;
  }

  static void addActions(BMenu menu, BWidget owner, BComponent comp)
  {
    Action[] actions = comp.getActionsArray();
    for(int i=0; i<actions.length; ++i)
    {
      // Hidden actions stay out of the menu.
      if (Flags.isHidden(comp, actions[i])) continue;
      menu.add(actions[i].getName(), new ActionCommand(owner, comp, actions[i]));
    }
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  static class ViewCommand
    extends Command
  {
    ViewCommand(BWidget owner, AgentInfo info, BOrd ord)
    {
      super(owner, info.getDisplayName(null));
      BIcon icon = info.getIcon(null);
      if (icon != null) setIcon(BImage.make(icon));
      // The view is chosen by adding a "view:" part, holding the agent id, onto the ord.
      this.ord = BOrd.make(ord, "view:" + info.getAgentId());
    }

    public CommandArtifact doInvoke()
    {
      BWbShell shell = BWbShell.getWbShell(getOwner());
      // With no shell around the owner, invoking does nothing.
      if (shell != null) shell.hyperlink(ord);
      return null;
    }

    final BOrd ord;
  }

  static class ActionCommand
    extends Command
  {
    ActionCommand(BWidget owner, BComponent comp, Action action)
    {
      super(owner, comp.getDisplayName(action, null));
      this.comp = comp;
      this.action = action;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      BValue arg = action.getParameterDefault();
      // A null default is passed as null; otherwise newCopy of the default is passed rather than
      // the default instance.
      comp.invoke(action, arg == null ? null : arg.newCopy(), null);
      return null;
    }

    final BComponent comp;
    final Action action;
  }

  static final String VIEW_TYPE = "workbench:WbView";
  static final String lexViews = "Views";
  static final String lexActions = "Actions";
}
