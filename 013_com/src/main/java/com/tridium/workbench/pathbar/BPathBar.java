/*
 * Shows the current view tab's ord in the workbench as a row of clickable path buttons, plus a
 * view menu button on the right. update rebuilds everything from the tab's path bar agents. It
 * drops agents outside the profile's nav root, makes each remaining button a hyperlink or a menu,
 * and falls back to an error label when nothing is usable. doLayout blanks leading button captions
 * until the row fits, and paint draws a recessed border and a divider before the view button.
 * Menus are built lazily by controllers that read the shell, the tab and the agents when they are
 * opened.
 */
package com.tridium.workbench.pathbar;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.auth.BCnxHandler;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.shell.BViewTab;

import java.util.ArrayList;

import javax.baja.agent.AgentInfo;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavFileNode;
import javax.baja.nav.BNavRoot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.nav.menu.NavMenuUtil;

public class BPathBar
  extends BEdgePane
{
    
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPathBar.class);
  
  public BPathBar()
  {
    // Only the shell constructor is usable.
    throw new IllegalStateException();
  }
  
  public BPathBar(BNiagaraWbShell shell)
  {
    this.shell = shell;
  }
  
  /**
   * Don't allow navigation outside of nav file nodes.
   */
  public void setRestrictToNavFile(boolean restricted)
  {
    this.restrictToNavFile = restricted;
  }
  
  /**
   * Specify if the view popup should be shown.
   */
  public void setShowViewMenu(boolean showViewMenu)
  {
    this.showViewMenu = showViewMenu;
  }
  
  public void computePreferredSize()
  {
    // Before the first successful update there are no buttons, so a fixed 200x26 size is used.
    if (buttons == null)
      setPreferredSize(200, 26);
    else
      super.computePreferredSize();
  }
  
  /**
   * Restores every caption first, so captions blanked by an earlier, narrower layout come back
   * when there is more room.
   */
  public void doLayout(BWidget[] widgets)
  {
    // reset all button's text
    if (buttons != null)
      for (int i=0; i<buttons.length; ++i)
        buttons[i].reset();
    
    // parent edge layout
    super.doLayout(widgets);
    if (buttons == null) return;
    
    // if we don't have enough room to show all the buttons
    // blank out the text for the first buttons
    BWidget cen = getCenter();
    BWidget right = getRight();
    cen.computePreferredSize();
    right.computePreferredSize();
    // The loop blanks captions left to right until the row fits, never touching the last button.
    // For example, with width 305, max is 300. If cur is 380 and the first button shrinks from 60
    // to 20, cur drops to 340 and the next button is tried.
    double max = getWidth() - 5, 
           cur = cen.getPreferredWidth() + right.getPreferredWidth();
    for (int i=0; cur > max && i < buttons.length-1; ++i)
    {
      buttons[i].computePreferredSize();
      double pf = buttons[i].getPreferredWidth();
      buttons[i].setText("");
      buttons[i].computePreferredSize();
      cur -= pf - buttons[i].getPreferredWidth();
    }

    // The center is laid out again so the shrunken buttons take their new sizes.
    cen.layout();
  }

  public void paint(Graphics g)
  {
    super.paint(g);

    // paint a recessed border
    double w = getWidth()-1, h = getHeight()-1;
    BBrush back   = Theme.pathBar().getControlBackground(this);
    BBrush face   = Theme.pathBar().getControlHighlight(this);
    BBrush shadow = Theme.pathBar().getControlShadow(this);
    BBrush dark   = Theme.pathBar().getControlForeground(this);
      
    // highlight 
    g.setBrush(face);
    g.strokeLine(0,h,w,h);
    g.strokeLine(w,0,w,h);
    
    // shadow
    g.setBrush(shadow);
    g.strokeLine(0,0,w,0);
    g.strokeLine(0,0,0,h);
    
    // dark border
    g.setBrush(dark);
    g.strokeRect(1,1,w-2,h-2);
      
    // show vertical line between main part of path bar and
    // view button widget
    if (showViewMenu && view != null)
    {  
      // darker line separator    
      double sep = w - view.getWidth() - 2.0;
      g.setBrush(dark);
      g.strokeLine(sep, 1, sep, h-1);
      
      // line between main part of path bar and darker border
      sep -= 4;
      g.strokeLine(sep, 1, sep, h-1);
      
      // highlight
      g.setBrush(face);
      g.strokeLine(sep+1, 1, sep+1, h);
      
      // shadow
      g.setBrush(back);
      g.strokeLine(sep+2, 0, sep+2, h);
      
      // 1 bit more shadow
      g.setBrush(shadow);
      g.strokeLine(sep+3,0,sep+3,h);
    }
  }
  
  public String getStyleSelector() { return "path-bar"; }
  
  public void update(BViewTab tab)
  {
    // lazily resolve the nav root
    if (root == null)
    {
      // The nav root is resolved once from the shell profile and cached for later updates.
      BINavNode navRoot = (BINavNode)shell.getProfile().getNavRootOrd().resolve().get();
      root = navRoot;
    }

    this.tab = tab;
    // Clearing buttons first means an error result also sends computePreferredSize and doLayout
    // back to their no-button handling.
    this.buttons = null;
    
    // get tab agents
    BPathBarAgent[] agents = tab.getPathBarAgents();
    BOrd ord = tab.getOrd();
    if ((tab.getTarget() == null) || (agents == null))
    {
      setToError(ord);
      return;
    }
    
    String viewName = "";
    // With no view, the view button shows the error icon and an empty name.
    BImage icon = errIcon;
    if (tab.getView() != null)
    {
      AgentInfo ai = tab.getViewAgent();
      viewName = ai.getDisplayName(null);
      icon = BImage.make(ai.getIcon(null));
    }
    
    BPathBarButton viewButton = new BPathBarButton(shell, icon, viewName);
    viewButton.setMenuController(new ViewController());
    viewButton.setPinArrow(true);
    view = viewButton;
      
    // build buttons for each agent
    ArrayList list = new ArrayList();
    loop: for (int i=0; i<agents.length; ++i)
    {
      // skip any parts of the path which aren't under the root
      if ((root != null) && (root != BNavRoot.INSTANCE))
      {
        try 
        {
          BINavNode nav = agents[i].nav();
          while ((nav != null) && (nav != root))
            nav = nav.getNavParent();
          if (nav == null) continue loop;
        } 
        catch (Exception e) 
        { 
          break loop;
        }
      }
      
      // In restricted mode, session agents are hidden.
      if (restrictToNavFile && (agents[i].nav() instanceof BISession)) continue loop;
      BPathBarButton button = new BPathBarButton(shell, agents[i].getAgentIcon(), agents[i].getAgentText());
      
      // The agent that is the root itself gets a menu but no hyperlink. In restricted mode it is
      // disabled unless it is a file node.
      if ((root != null) && (root != BNavRoot.INSTANCE) && (root == agents[i].nav()) )
      {
        if (!restrictToNavFile || (restrictToNavFile && (agents[i].nav() instanceof BNavFileNode)))
        {
          button.setPinArrow(true);
          button.setMenuController(new AgentController(agents[i]));
        }
        else
        {
          button.setEnabled(false);
        }
      }
      else
      {
        // hyperlink to the agent's ord
        BOrd linkOrd = agents[i].getAgentOrd();
        // A null ord or null-ord value leaves the button without a click action, though it can
        // still have a menu.
        if (linkOrd != null && !linkOrd.isNull())
          button.setCommand(new PathBarHyperlinkCommand(this.shell, null, null, linkOrd));
        
        if (!restrictToNavFile || (restrictToNavFile && (agents[i].nav() instanceof BNavFileNode)))
        {
          // i indexes agents, not buttons, so if agent 0 was skipped no button gets the hosts
          // menu.
          if (i == 0)
          {
            // first element gets the hosts menu
            button.setMenuController(new HostController());
          }
          else
          {
            // use standard agent menu
            button.setMenuController(new AgentController(agents[i]));
          }
        }
        else
        {
          button.setEnabled(false);
        }
      }
      list.add(button);
    }  
      
    if (list.isEmpty())
    {
      setToError(ord);
    }
    else
    {
      // buttons mirrors the grid order, which doLayout relies on when it blanks captions from the
      // left.
      buttons = new BPathBarButton[list.size()];
      BGridPane pane = new BGridPane(list.size());
      pane.setColumnGap(0.0);
      pane.setHalign(BHalign.left);
      for (int i=0; i<list.size(); ++i)
      {
        BPathBarButton button = buttons[i] = (BPathBarButton)list.get(i);
        pane.add(null, button);
      }
      // With the view menu off, an empty widget takes the right slot, so the view button is built
      // but never shown.
      if (showViewMenu)
        setContents(pane, viewButton);
      else
        setContents(pane, new BNullWidget());
    }
  }

  private void setToError(BOrd ord)
  {
    view = null;
    BLabel label = new BLabel(errIcon, String.valueOf(ord));
    label.setForeground(BColor.white.toBrush());
    label.setHalign(BHalign.left);
    // The error state shows the ord text beside the error icon, in white, with nothing in the
    // right slot.
    setContents(new BBorderPane(label, 0, 0, 0, 5), new BNullWidget());
  }
  
  private void setContents(BWidget left, BWidget right)
  {
    // The insets leave a 2-pixel margin inside the painted border.
    setCenter(new BBorderPane(left, 2, 0, 2, 2));
    setRight(new BBorderPane(right, 2, 2, 2, 0));
  }
  
////////////////////////////////////////////////////////////////
// Menus
////////////////////////////////////////////////////////////////
  
  class HostController 
    implements BPathBarButton.MenuController
  {      
    /**
     * Builds one submenu per child of the nav root, listing that host's children as hyperlinks.
     * Its connection commands follow, with a separator only when both groups are present. The
     * find-stations command always ends the menu.
     */
    public BMenu getMenu()
    {
      BMenu menu = new BMenu();

      // build hosts menu
      BINavNode[] hosts = BNavRoot.INSTANCE.getNavChildren();
      for (int i=0; i<hosts.length; ++i)
      {
        BMenu end = new BMenu(hosts[i].getNavDisplayName(null));
        BINavNode[] children = hosts[i].getNavChildren();
        for (int j=0; j<children.length; ++j)
          end.add(null, new PathBarHyperlinkCommand(shell, BImage.make(children[j].getNavIcon()), children[j].getNavDisplayName(null), children[j].getNavOrd() ));
        
        // Every nav root child is cast to BHost, and the cast throws if one is not.
        Command[] cnxCommands = BCnxHandler.getCnxCommands(shell, (BHost)hosts[i]);
        for (int j=0; j<cnxCommands.length; ++j)
        {
          if (j==0 && children.length > 0) end.add(null, new BSeparator());
          end.add(null, cnxCommands[j]);
        }
        BSubMenuItem hostMenuItem = new BSubMenuItem(end);
        hostMenuItem.setImage(BImage.make(hosts[i].getNavIcon()));
        menu.add(null, hostMenuItem);
      }
      
      // add find stations command
      menu.add(null, new BSeparator());
      menu.add(null, shell.commands.findStations);
      
      return menu;
    }
  }
  
  class ViewController
    implements BPathBarButton.MenuController
  {      
    public BMenu getMenu()
    {
      // Reads the tab stored by the latest update when the menu opens.
      return NavMenuUtil.makeViewsMenu(BPathBar.this, tab.getTarget().get(), tab.getOrd());
    }
  }
  
  class AgentController
    implements BPathBarButton.MenuController
  {
    public AgentController(BPathBarAgent agent)
    {
      this.agent = agent;
    }
    
    public BMenu getMenu()
    {
      BINavNode[] children = agent.getChildren();
      Command[] commands = agent.getCommands(shell);
      // Null when the agent has neither children nor commands.
      if (children == null && commands == null) return null;

      BMenu menu = new BMenu();
      if (children != null)
      {       
        // add children
        int init = 0;
        // The first MENU_LIMIT children go straight into the menu. The rest go into chained "More"
        // submenus, each nested in the previous one. For example, 75 children give 30 here, 30 in
        // the first More and 15 in a More inside it.
        for (init=0; init<MENU_LIMIT && (init<children.length); ++init)
          menu.add(null, new PathBarHyperlinkCommand(shell, BImage.make(children[init].getNavIcon()), children[init].getNavDisplayName(null), children[init].getNavOrd() ));
        
        // if more children, create a sub-menu to hold
        // the remaining children
        for (BMenu cur = menu; init<children.length; init+=MENU_LIMIT)
        {
          BMenu more= makeSubMenu(shell, children, init);
          cur.add(null, new BSubMenuItem(more)); 
          cur = more;  
        }
      }
      
      // if we have commands, add to end
      if (commands != null)
      {
        for (int i=0; i<commands.length; ++i)
        {
          // separator
          if (i==0 && children != null) menu.add(null, new BSeparator());

          menu.add(null, commands[i]);
        }
      }
      
      return menu;
    }
    
    private BPathBarAgent agent;
  }
  
  private BMenu makeSubMenu(BWbShell shell, BINavNode[] nodes, int init)
  {
    BMenu end = new BMenu("More");
    // Adds at most MENU_LIMIT nodes starting at init, stopping early at the end of the array.
    for(int j=init; j<init+MENU_LIMIT && j<nodes.length; ++j)
    {
      end.add(null, new PathBarHyperlinkCommand(shell, BImage.make(nodes[j].getNavIcon()), nodes[j].getNavDisplayName(null), nodes[j].getNavOrd() ));
    }
    return end;
 }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  public final BNiagaraWbShell shell;
  /**
   * The resolved profile nav root, which can stay null if the ord resolves to null. While it is
   * null, no filtering is done.
   */
  private BINavNode root;
  /**
   * Null until an update produces buttons, and cleared at the start of every update.
   */
  private BPathBarButton[] buttons;
  private BViewTab tab;
  /**
   * The view button from the latest successful update, or null after an error.
   */
  private BWidget view;
  private boolean restrictToNavFile = false; 
  private boolean showViewMenu = true;

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  private static final BImage errIcon = (BImage)BImage.make("module://icons/x16/error.png");
  private static final BImage editIcon = (BImage)BImage.make("module://icons/x16/edit.png");
  private static final BImage defaultViewIcon = (BImage)BImage.make("module://icons/x16/views/view.png");

  /**
   * The most children shown per menu level.
   */
  private static final int MENU_LIMIT = 30;
  
}
