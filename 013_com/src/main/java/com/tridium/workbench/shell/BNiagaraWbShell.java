package com.tridium.workbench.shell;

import com.tridium.ui.ShellManager;
import com.tridium.ui.ShellPeer;
import com.tridium.ui.awt.PanelPeer;
import com.tridium.workbench.auth.AuthUtil;
import com.tridium.workbench.console.BConsole;
import com.tridium.workbench.pathbar.BNavFilePA;
import com.tridium.workbench.pathbar.BPathBarAgent;

import java.util.ArrayList;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetApplication;
import javax.baja.ui.Command;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.UndoManager;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.file.BFileChooser;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

/**
 * BNiagaraWbShell is the workbench shell: menu bar, tool bar, locator
 * (path) bar, side bars, view tabs, console and status bar laid out by
 * its BWbPane, the commands of WbCommands, and the hyperlinking which
 * resolves an ord, picks the view for its target and shows it in the
 * current tab.
 */
public class BNiagaraWbShell
  extends BWbShell
  implements ShellManager.ShellPeerFactory, UndoManager.Scope
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraWbShell.class);

  /** The shell-wide list of recently visited ords. */
  public static final WbHistory history = WbHistory.recent;

  static final Log log = Log.getLog("workbench.shell");

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BNiagaraWbShell()
  {
    this(null);
  }

  public BNiagaraWbShell(Type profileType)
  {
    // A null profile type falls back to WbMain.defaultProfileType.
    this.profileType = profileType == null ? WbMain.defaultProfileType : profileType;
  }

  /** A panel peer; frames make a frame peer. */
  public ShellPeer newShellPeer()
  {
    return new PanelPeer();
  }

  /**
   * Make the profile, commands and panes (once).
   */
  public void initShell()
  {
    // A non-null pane marks that initialization has run, so later calls do nothing.
    if (pane != null) return;
    profile = BWbProfile.make(this, profileType);
    commands = new WbCommands(this);
    pane = new BWbPane(this);
    setContent(pane);
  }

  /** The workbench application. */
  public BWbApplication app()
  {
    BWidgetApplication a = BWidget.getApplication();
    // This is null outside a BWbApplication, and isApplet and isWebStart then read false.
    return a instanceof BWbApplication ? (BWbApplication)a : null;
  }

  public boolean isApplet() { BWbApplication a = app(); return a != null && a.isApplet(); }

  public boolean isWebStart() { BWbApplication a = app(); return a != null && a.isWebStart(); }

  /**
   * Called when the shell goes away: deactivate the views.
   */
  public void shutdownShell()
  {
    // A shell that was never initialized has no views to deactivate.
    if (pane == null) return;
    BViewTab[] tabs = pane.views.getTabs();
    for(int i=0; i<tabs.length; ++i) tabs[i].fireDeactivated();
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public BWbProfile getProfile() { return profile; }

  /** The selected view tab. */
  public BViewTab tab() { return pane.views.tab(); }

  public BOrd getActiveOrd()
  {
    if (pane == null) return null;
    BViewTab t = tab();
    return t == null ? null : t.ord;
  }

  public OrdTarget getActiveOrdTarget()
  {
    if (pane == null) return null;
    BViewTab t = tab();
    return t == null ? null : t.target;
  }

  public BWbView getActiveView()
  {
    if (pane == null) return null;
    BViewTab t = tab();
    return t == null ? null : t.view;
  }

  /**
   * Needs a selected tab.
   */
  public WbHistory getHistory() { return tab().history; }

  public Command getBackCommand() { return commands.back; }
  public Command getForwardCommand() { return commands.forward; }
  public Command getRefreshCommand() { return commands.refresh; }
  public Command getSaveCommand() { return commands.save; }

  public BWidget getMenuBar() { return pane == null ? null : pane.getMenuBar(); }

  public void setInstalledUndoManager(UndoManager undoManager) { this.undoManager = undoManager; }

  public UndoManager getInstalledUndoManager() { return undoManager; }

  /** The text selected in the active view, or null. */
  public String getSelectedText()
  {
    BWbView v = getActiveView();
    if (v == null) return null;
    try
    {
      // A view with no public getSelectedText, one whose method throws, or one returning a
      // non-String gives null.
      return (String)v.getClass().getMethod("getSelectedText").invoke(v);
    }
    catch(Exception e)
    {
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Console / status
////////////////////////////////////////////////////////////////

  /** The console (made on first use). */
  public BConsole getConsole() { return pane.getConsole(); }

  /** Show the console and return it. */
  public BConsole openConsole()
  {
    // Keeps the console command's check state in step with the pane.
    commands.console.setSelected(true);
    pane.setConsoleVisible(true);
    return pane.getConsole();
  }

  public void showStatus(String msg)
  {
    doShowStatus(msg);
  }

  void doShowStatus(String msg)
  {
    if (pane != null) pane.showStatus(msg);
  }

  /** Select the active ord in the nav side bar. */
  public void syncTree() { syncTree(false); }

  public void syncTree(boolean silent)
  {
    if (pane != null && pane.sideBar != null) pane.sideBar.syncTree(silent);
  }

////////////////////////////////////////////////////////////////
// Hyperlink
////////////////////////////////////////////////////////////////

  public void hyperlink(HyperlinkInfo info)
  {
    doHyperlink(info);
  }

  /**
   * Ask before leaving the tab's view when it has unsaved changes:
   * false if the user cancels.
   */
  public boolean confirmHyperlink(BViewTab tab)
  {
    // Nothing to confirm when there is no tab, no view, or no unsaved change.
    if (tab == null || tab.view == null || !tab.view.isModified()) return true;
    int r = BDialog.open(this, "Save", "Save changes to " + tab.getDisplayName() + "?", BDialog.YES_NO | BDialog.CANCEL);
    if (r == BDialog.CANCEL) return false;
    if (r == BDialog.YES)
    {
      // A save that leaves the view modified counts as a cancel, so unsaved edits are not dropped.
      try { save(tab.view); if (tab.view.isModified()) return false; }
      catch(Exception e) { BDialog.error(this, "Save", "Cannot save", e); return false; }
    }
    return true;
  }

  /**
   * Resolve the ord (relative to the active one), pick the view
   * for its target and show it in the current tab.  An ord that does
   * not parse or resolve shows the profile's error display in the tab.
   * The credentials of an NHyperlinkInfo log in the session of the ord,
   * and its syncTree selects the target in the nav tree.
   */
  public void doHyperlink(HyperlinkInfo info)
  {
    // A hyperlink may arrive before the shell was initialized.
    initShell();
    BViewTab tab = tab();
    if (!confirmHyperlink(tab)) return;
    BOrd ord = info.getOrd();
    if (ord == null || ord.isNull()) return;
    NHyperlinkInfo n = info instanceof NHyperlinkInfo ? (NHyperlinkInfo)info : null;
    go(tab, toAbsolute(ord), true, n == null ? null : n.getCredentials());
    // The tree is synced only when the tab has a target.
    if (n != null && n.isSyncTree() && tab.target != null) syncTree(true);
  }

  /**
   * The ord made absolute against the active ord.
   */
  public BOrd toAbsolute(BOrd ord)
  {
    BOrd active = getActiveOrd();
    try
    {
      OrdQuery[] q = ord.parse();
      // An ord that starts with a host or session query is already absolute. It, and any ord when
      // nothing is active, is only normalized.
      if (active == null || active.isNull() || (q.length > 0 && (q[0].isHost() || q[0].isSession())))
        return ord.normalize();
      return BOrd.make(active, ord).normalize();
    }
    catch(Exception e)
    {
      // An ord that does not parse is returned unchanged, and go then shows its error display.
      return ord;
    }
  }

  /**
   * Show the ord in the tab; record the visit in the tab's history
   * when asked.  The credentials (if any) log in the ord's session when
   * it is not connected; a refused login asks with the login dialog and
   * tries again until the user cancels.
   */
  void go(BViewTab tab, BOrd ord, boolean record, BICredentials credentials)
  {
    // tab.ord is set before resolving, so a failed ord is still the tab's ord and refresh retries
    // it.
    tab.stopView(false);
    tab.ord = ord;
    tab.fault = null;
    OrdTarget target;
    BWbView view;
    try
    {
      // Retry while the cause chain holds an AuthenticationException and the login challenge is
      // accepted. The next try uses the realm's credentials. Any other failure, or a cancelled
      // challenge, is rethrown.
      while (true)
      {
        try { target = resolve(ord, credentials); break; }
        catch (Exception e)
        {
          Throwable t = e;
          while (t != null && !(t instanceof AuthenticationException)) t = t.getCause();
          if (t == null || !AuthUtil.challenge(this, (AuthenticationException)t)) throw e;
          credentials = ((AuthenticationException)t).getAuthenticationRealm().getCredentials();
        }
      }
      BObject obj = target.get();
      AgentList agents = viewAgents(obj);
      AgentInfo agent = pickAgent(ord, agents);
      if (agent == null)
        throw new IllegalStateException("No view for " + obj.getType());
      view = (BWbView)agent.getInstance();
      view = profile.customizeView(view);
      tab.target = target;
      tab.agent = agent;
      tab.agents = agents;
      tab.pathBarAgents = makePathBarAgents(ord, target);
      tab.view = view;
      tab.setContent(view);
      // the view finds the tab's undo manager through the shell while it loads
      setInstalledUndoManager(tab.undoManager);
      view.loadValue(obj, target);
    }
    catch(Throwable e)
    {
      error(tab, ord, null, e, record);
      return;
    }
    tab.getLabel().setText(BViewTabbedPane.toTabName(ord, target));
    // back, forward and refresh pass false, so they add no history entries.
    if (record) tab.history.visit(ord, WbHistory.toName(ord), null);
    tab.updateShell();
    tab.fireActivated();
    view.prime();
    showStatus(ord.toString());
  }

  /**
   * Show the error display in the tab for an ord which failed.
   */
  public void error(BViewTab tab, BOrd ord, String title, Throwable err, boolean record)
  {
    log.trace("Cannot show " + ord + ": " + err);
    tab.stopView(false);
    tab.ord = ord;
    // Uses the message, or the throwable's text when the message is null.
    tab.fault = String.valueOf(err.getMessage() == null ? err.toString() : err.getMessage());
    if (title == null) title = "Cannot display " + ord;
    tab.setContent(profile.makeErrorDisplay(this, title, ord, err));
    tab.getLabel().setText(BViewTabbedPane.toTabName(ord, null));
    // Failed ords are recorded too, so back can return to them. Null ords are not recorded.
    if (record && ord != null && !ord.isNull()) tab.history.visit(ord, WbHistory.toName(ord), null);
    tab.updateShell();
    showStatus(title + ": " + tab.fault);
  }

  /** Go back in the tab's history. */
  public void back()
  {
    BViewTab tab = tab();
    if (!confirmHyperlink(tab)) return;
    BOrd ord = tab.history.back();
    if (ord != null) go(tab, ord, false, null);
  }

  /** Go forward in the tab's history. */
  public void forward()
  {
    BViewTab tab = tab();
    if (!confirmHyperlink(tab)) return;
    BOrd ord = tab.history.forward();
    if (ord != null) go(tab, ord, false, null);
  }

  /** Reload the tab's ord. */
  public void refresh()
  {
    BViewTab tab = tab();
    // A tab that has never had an ord is not refreshed.
    if (tab.ord != null && confirmHyperlink(tab)) go(tab, tab.ord, false, null);
  }

  /** Save the view's changes. */
  public void save(BWbView view)
  {
    if (view == null || !view.isModified()) return;
    // a failed save is shown to the user; the view stays modified
    try
    {
      view.saveValue();
    }
    catch (Exception e)
    {
      javax.baja.ui.BDialog.error(this, "Save", String.valueOf(e.getMessage()), e);
    }
  }

////////////////////////////////////////////////////////////////
// View selection
////////////////////////////////////////////////////////////////

  /**
   * The profile's agents on the object which are views.
   */
  public AgentList viewAgents(BObject obj)
  {
    AgentList all = profile.getAgents(obj);
    AgentList views = (AgentList)all.clone();
    // Walks from the end, so removing index i does not shift the entries still to be checked.
    for(int i=views.size()-1; i>=0; --i)
    {
      AgentInfo a = views.get(i);
      boolean isView;
      try
      {
        isView = Sys.getType(a.getAgentType().getTypeSpec().toString()).is(BWbView.TYPE)
          && profile.hasView(obj, a);
      }
      catch(Exception e) { isView = false; }
      if (!isView) views.remove(i);
    }
    return views;
  }

  /**
   * The agent the ord's view query names (by agent id or type), else
   * the default (first) one.
   */
  static AgentInfo pickAgent(BOrd ord, AgentList agents)
  {
    if (agents.size() == 0) return null;
    OrdQuery[] q = ord.parse();
    // Only the last view query in the ord decides; earlier ones are ignored.
    for(int i=q.length-1; i>=0; --i)
    {
      if (!(q[i] instanceof ViewQuery)) continue;
      String id = ((ViewQuery)q[i]).getViewId();
      // A view query without an id takes the default view.
      if (id == null || id.length() == 0) break;
      for(int j=0; j<agents.size(); ++j)
      {
        AgentInfo a = agents.get(j);
        // Matches the agent id or the type spec text; the first match in list order wins.
        if (a.getAgentId().equals(id) || a.getAgentType().getTypeSpec().toString().equals(id))
          return a;
      }
      // An id that no agent matches falls back to the default instead of failing.
      break;
    }
    return agents.getDefault() != null ? agents.getDefault() : agents.get(0);
  }

  /**
   * One path bar agent per ord query (a file or slot path exploded into
   * its names): the path bar agent registered on the query's ord scheme
   * type, else a plain one; queries that do not resolve end the list.
   */
  static BPathBarAgent[] makePathBarAgents(BOrd ord, OrdTarget target)
  {
    ArrayList list = new ArrayList();
    OrdQuery[] q = ord.parse();
    BOrd base = BOrd.NULL;
    for(int i=0; i<q.length; ++i)
    {
      // A view query ends the path, so it and any queries after it add no agents.
      if (q[i] instanceof ViewQuery) break;
      try
      {
        BPathBarAgent a = BNavFilePA.makeAgentFor(q[i]);
        if (a == null) a = new BPathBarAgent();
        a = BPathBarAgent.make(a, base, q[i]);
        BPathBarAgent[] x = a.explode();
        for(int j=0; j<x.length; ++j) list.add(x[j]);
      }
      catch(Exception e)
      {
        // A query that fails ends the list; agents made for earlier queries are kept.
        break;
      }
      // base holds the queries before i. For queries a, b, c, the agent for c gets the base a|b.
      base = base.isNull() ? BOrd.make(q[i]) : BOrd.make(base, q[i]);
    }
    return (BPathBarAgent[])list.toArray(new BPathBarAgent[list.size()]);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  final Type profileType;
  public BWbProfile profile;
  public WbCommands commands;
  /** The query builder dialog opened from this shell, while open. */
  com.tridium.workbench.bql.builder.BBqlQueryBuilder bqlBuilder;
  public BWbPane pane;
  public BFileChooser fileChooser;
  public BDirectoryChooser dirChooser;
  UndoManager undoManager;
}
