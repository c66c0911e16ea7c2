/*
 * Holds the state of one view tab in the workbench shell: its ord, resolved target, view, view
 * agents, path bar agents, undo manager, history and an optional fault message. The owning tabbed
 * pane creates tabs with the shell, and a tab pushes itself into the shell's commands, pane and
 * undo buttons through updateShell. Activation and deactivation are forwarded to the current view,
 * and stopView clears the view state when the tab's content is dropped. A static counter gives
 * each tab a distinct id, used in toString.
 */
package com.tridium.workbench.shell;

import com.tridium.workbench.pathbar.BPathBarAgent;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.Command;
import javax.baja.ui.UndoManager;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.workbench.view.BWbView;

/**
 * Internal tab model within the shell.
 */
public class BViewTab
  extends BLabelPane
{
  // Fields

  public static final Type TYPE = Sys.loadType(BViewTab.class);

  public Type getType() { return TYPE; }
  
  /**
   * Shared by all tabs; each construction takes the current value as its id and then increments
   * it.
   */
  private static int masterId = 0;
  public final BNiagaraWbShell shell;
  final WbHistory history;
  final int id = masterId++;
  BOrd ord;
  boolean hasParent;
  OrdTarget target;
  BWbView view;
  AgentInfo agent;
  AgentList agents;
  BPathBarAgent[] pathBarAgents;
  UndoManager undoManager = new UndoManager(this);
 
  // fault variable not null if tab is in fault state
  String fault = null; 

  // Constructor

  /**
   * Default constructor; not supported, always throws
   * an IllegalStateException.
   */
  public BViewTab()
  {
    // A tab needs its owning shell, which is final, so the no-argument constructor cannot make a
    // usable tab.
    throw new IllegalStateException();
  }

  public BViewTab(BNiagaraWbShell shell)
  {
    this.shell = shell;
    this.history = new WbHistory(shell);
  }

  // Access

  public BOrd getOrd() { return ord; }
  public OrdTarget getTarget() { return target; }
  public AgentInfo getViewAgent() { return agent; }
  public AgentList getViewAgents() { return agents; }
  public BWbView getView() { return view; }
  public BPathBarAgent[] getPathBarAgents() { return pathBarAgents; }
  
  public String getDisplayName()
  {
    return getLabel().getText();
  }

  // Property events

  public void changed(Property p, Context c)
  {
    super.changed(p, c);
  }

  // Target management callbacks

  void updateShell()
  {
    // update commands and undo/redo buttons according to active tab
    shell.commands.updateTab(this);
    shell.pane.update(this);
    updateUndoCommands();
  }

  private void updateUndoCommands()
  {
    try
    {
      // Installs this tab's undo manager in the shell, then rebinds each undo or redo button and
      // menu item that exists; missing controls are skipped and any exception is only printed.
      shell.setInstalledUndoManager(undoManager);
      Command u = undoManager.getUndoCommand();
      Command r = undoManager.getRedoCommand();
      if (shell.commands.undoButton != null) shell.commands.undoButton.setCommand(u, false, true);
      if (shell.commands.redoButton != null) shell.commands.redoButton.setCommand(r, false, true);
      if (shell.commands.undoMenu != null) shell.commands.undoMenu.setCommand(u, true, true, true);
      if (shell.commands.redoMenu != null) shell.commands.redoMenu.setCommand(r, true, true, true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // Activation

  void fireActivated()
  {
    try
    {
      // A tab with no view yet has nothing to notify. Any exception from the view is printed, not
      // thrown, so the caller's sequence continues.
      if (view != null)
      {
        // activated event id
        view.fw(401);
        view.activated();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  void fireDeactivated()
  {
    try
    {
      if (view != null)
      {
        // deactivated event id
        view.fw(402);
        view.deactivated();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  void closeTab()
  {
    // The shell can refuse, in which case the tab stays open and its view is not deactivated.
    if (!shell.confirmHyperlink(this)) return;

    fireDeactivated();
    shell.pane.views.removeTab(this);
  }

  // Misc

  void stopView(boolean clearOrd)
  {
    // Deactivates first, while the view is still referenced, then drops target, view, agents and
    // undo history; the ord is kept unless clearOrd is true.
    fireDeactivated();
    if (clearOrd)ord = null;
    target = null;
    view = null;
    agent = null;
    agents = null;
    hasParent = false;
    undoManager.discardAllArtifacts();
  }

  public String toString(Context cx) { return "Tab " + id; }
}
