/*
 * Builds the right-click menu that the workbench nav tree shows for a node. Every node gets a
 * views submenu; history nodes also get copy, export and, when permitted, a command to set the
 * display-name format. That command prompts for a pattern and wraps the change in an undoable
 * artifact. Redo and undo both write the format and fire a nav "renamed" event, so open trees
 * refresh the label. The display-name command is offered only for fox sessions whose remote
 * version passes the check against DISPLAY_NAME_VERSION_START.
 */
package com.tridium.history.nav;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.history.BHistory;
import com.tridium.history.ui.BHistoryNameDialog;
import com.tridium.workbench.file.BExportDialog;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.security.BPermissions;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.CopyCommand;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.util.Version;
import javax.baja.workbench.nav.menu.BNavMenuAgent;
import javax.baja.workbench.nav.menu.NavMenuUtil;

/**
 * BHistoryMenuAgent
 *
 */
public class BHistoryMenuAgent
        extends BNavMenuAgent
{

  public static final BHistoryMenuAgent INSTANCE = new BHistoryMenuAgent();

  public static final Type TYPE = Sys.loadType(BHistoryMenuAgent.class);

  public Type getType() { return TYPE; }
  
  /**
   * The history items are added only when navNode is a BIHistory; any other node gets a menu
   * holding just the views submenu.
   */
  protected BMenu doMakeMenu(BWidget navTreeWidget, BObject navNode, Context cx)
  { 
    BMenu rootMenu = new BMenu();

    BMenu viewMenu = NavMenuUtil.makeViewsMenu(navTreeWidget, navNode);
    rootMenu.add(null, new BSubMenuItem(viewMenu));
    
    // add additional items that only apply to histories
    if (navNode instanceof BIHistory) 
    {
      // Add a separator
      rootMenu.add(null, new BSeparator());      
      // The cast requires the tree widget to be a BTransferWidget; any other widget type fails
      // here with a ClassCastException.
      rootMenu.add(null, new CopyCommand((BTransferWidget)navTreeWidget));

      // history setDisplayName command
      BIHistory hist = (BIHistory)navNode;
      BPermissions f = hist.getPermissions(cx);

      // Both gates must pass: admin-write permission on the history for this context, and a remote
      // station recent enough to accept the display-name change.
      if (f.hasAdminWrite() && displayNameVersionCheck(hist))
        rootMenu.add(null, new DisplayNameCommand(navTreeWidget, hist, cx));

      // Add the export menu item.
      rootMenu.add(null, new BSeparator());
      rootMenu.add(null, new ExportCommand(navTreeWidget, hist));
    }
    
    return rootMenu;     
  }

  
  
  ////////////////////////////////////////////////////////////////////
  //  set display name commands
  ///////////////////////////////////////////////////////////////////
  
  /**
   * Setting a display name is only offered for histories in a fox
   * session whose remote version is at least DISPLAY_NAME_VERSION_START.
   */
  static boolean displayNameVersionCheck(BIHistory history)
  {
    BISession session = history.getSession();
    // Histories from non-fox sessions never qualify, so the command is not offered for them.
    if (session instanceof BFoxSession)
    {
      // Any Throwable from reading the connection or its remote version yields false, so menu
      // building never fails here.
      try
      {
        boolean result = false;
        // For example, a remote version of 3.8 compares above 3.6 and qualifies, 3.6 itself
        // compares equal and qualifies, and 3.5 does not.
        if (((BFoxSession)session).getConnection().getRemoteVersion().compareTo(BHistoryMenuAgent.DISPLAY_NAME_VERSION_START) >= 0)
        {
          result = true;
        }
        
        return result;
      }
      catch (Throwable e)
      {
        return false;
      }
    }    
    return false;
  }   

  
  final static Version DISPLAY_NAME_VERSION_START = new Version("3.6");

  //////////////////////////////////////////////////////////////////
  // Commands
  //////////////////////////////////////////////////////////////////
  public class DisplayNameCommand extends Command
  {
    public DisplayNameCommand(BWidget owner, BIHistory history, Context cx)
    {
      super(owner, UiLexicon.bajaui.module, "commands.setDisplayName");
      this.history = history;
      this.cx = cx;
    }
  
    public CommandArtifact doInvoke()
    {
      // The current format may be null; the prompt then starts empty, and the artifact keeps null
      // as the old value, so undo restores it unchanged.
      BFormat current  = BHistory.getHistoryDisplayNameFormat(history);
      String currentStr = "";
      if (current != null) currentStr = current.getFormat();
      
      // The prompt returns null on cancel; an empty entry is not null and is applied as an empty
      // pattern.
      String displayNamePattern = BDialog.prompt(
          getOwner(), 
          getLabel(), 
          currentStr,
          20);
      
      // If cancel, just return without doing anything 
      if (displayNamePattern == null)
        return null;

      // apply the new display name format and return artifact to undo
      DisplayNameArtifact artifact = new DisplayNameArtifact(history, current, BFormat.make(displayNamePattern), cx);
      // Invoking and redoing share one code path; the returned artifact lets the framework undo
      // the change later.
      artifact.redo();
      return artifact;
    }
    
    BIHistory history;
    Context   cx;
  }
  
  /** 
   * History display name CommandArtifact.
   */
  class DisplayNameArtifact implements CommandArtifact
  { 
    public DisplayNameArtifact(BIHistory history, BFormat oldValue, BFormat newValue, Context cx) 
    {
      this.history = history; 
      this.oldValue = oldValue;
      this.newValue = newValue;
      this.cx = cx;
    }
    
    public void redo() 
    { 
      BHistory.setHistoryDisplayNameFormat(history, newValue, cx);
      BHistorySpace hs = (BHistorySpace)history.getSpace();
      BHistoryDevice hdevice = hs.getDevice(history.getId().getDeviceName());
      String historyName = history.getId().getHistoryName();
      // The event names the history's device as parent and passes the same name as old and new, so
      // the tree refreshes the shown label while the history id stays the same.
      BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRenamed(hdevice, historyName, historyName, cx));
    }
    
    public void undo()
    { 
      // Undo writes back the saved old format, including null, and fires the same refresh event as
      // redo.
      BHistory.setHistoryDisplayNameFormat(history, oldValue, cx);
      BHistorySpace hs = (BHistorySpace)history.getSpace();
      BHistoryDevice hdevice = hs.getDevice(history.getId().getDeviceName());
      String historyName = history.getId().getHistoryName();
      BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRenamed(hdevice, historyName, historyName, cx));
    }
    
    private BIHistory history;
    private BFormat oldValue;
    private BFormat newValue;
    private Context cx;
  }   
  
////////////////////////////////////////////////////////////////
//  BHistory menu support
////////////////////////////////////////////////////////////////
  
  public class RenameCommand extends Command
  {         
    public RenameCommand(BWidget owner, BIHistory history)
    {
      super(owner, UiLexicon.bajaui.module, "commands.rename");
      this.history = history;      
    }
    
    public CommandArtifact doInvoke()
    {
      BHistoryId id = history.getId();
      // The dialog is prefilled with the current history name and its device name; a cancelled
      // dialog changes nothing.
      BHistoryNameDialog d = new BHistoryNameDialog(getShell(), id.getHistoryName(), id.getDeviceName());
      d.setBoundsCenteredOnOwner();
      d.open();
      
      // if cancelled just return without doing anything
      if (d.isCancelled()) return null;
      
      BHistorySpace space = (BHistorySpace)history.getSpace();
      // The rename goes straight to the history space, and returning no artifact means it cannot
      // be undone.
      space.renameHistory(id, d.getHistoryName());
      
      // no undo artifact
      return null;
    }
    
    BIHistory history;
  }   

  /** 
   * Opens the export dialog for the history; failures are ignored.
   */
  public class ExportCommand extends Command
  {
    public ExportCommand(BWidget owner, BIHistory history)
    {
      super(owner, UiLexicon.bajaui, "commands.export");
      this.history = history;
    }
  
    public CommandArtifact doInvoke()
    {
      BOrd ord = history.getAbsoluteOrd();

      // Any exception from the export dialog is swallowed, so a failed export leaves no message
      // and no artifact.
      try
      {
        BExportDialog.invoke(getOwner(), ord, false);        
      }
      catch(Exception e)
      { 
      }
      
      return null;
    }

    BIHistory history;
  } 

}
