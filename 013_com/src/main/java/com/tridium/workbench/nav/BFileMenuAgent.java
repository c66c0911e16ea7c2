/*
 * Builds the right-click menu for files and directories in the navigation tree: a views submenu, a
 * New submenu for directories, the edit commands, and Find Files for directories on a local store.
 * A file space is first resolved to its root file, so the rest treats both kinds of value the same
 * way. addEditCommands computes a small bit mask of read-only and root flags once, and each add
 * method checks it, together with the owner's own enable checks, to decide whether to grey out its
 * command. The static disable switch, read from a system property, controls all of that greying.
 * The New submenu's commands use promptName to get a name that is not already taken in the target
 * directory.
 */
package com.tridium.workbench.nav;

import com.tridium.sys.transfer.FileToFile;
import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.util.BFileSearch;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.file.FileUtil;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.CopyCommand;
import javax.baja.ui.commands.CutCommand;
import javax.baja.ui.commands.DeleteCommand;
import javax.baja.ui.commands.DuplicateCommand;
import javax.baja.ui.commands.PasteCommand;
import javax.baja.ui.commands.RenameCommand;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.commands.FileRenameCommand;
import javax.baja.workbench.nav.menu.BNavMenuAgent;
import javax.baja.workbench.nav.menu.NavMenuUtil;

/**
 * The BFileMenuAgent is the component which
 * implements the local file pop up menu.
 */
public class BFileMenuAgent
  extends BNavMenuAgent
{
  
  public Type getType() { return TYPE; }

  protected BMenu doMakeMenu(BWidget owner, BObject value, Context cx)
  {
         
    // A file space stands for its own root, so the "^" path is resolved to a file; any other value
    // is cast to BIFile, and a value of some other type fails that cast.
    BIFile f = null;
    if (value instanceof BFileSpace)
      f = ((BFileSpace)value).resolveFile(new FilePath("^"));
    else
      f = (BIFile)value;
    
    BMenu menu = new BMenu();

    BMenu views = NavMenuUtil.makeViewsMenu(owner, (BObject)f);
    menu.add("views", new BSubMenuItem(views));

    if (f.isDirectory())
    {
      // With disable on, a read-only directory gets no New submenu at all rather than a greyed
      // one; with disable off it gets one whether read-only or not.
      if (f.isReadonly() && disable) {}
      else
      {      
          BMenu newMenu = makeNewMenu(owner, (BDirectory)f);
          // makeNewMenu returns null when building failed, and the submenu is then left out.
          if (newMenu != null)
            menu.add(null, new BSubMenuItem(newMenu));
      }
    }

    menu.add(null, new BSeparator());
    addEditCommands(menu, owner, f);

    // Find Files is offered only for directories whose store is a local file store.
    if (f.isDirectory() && (f.getStore() instanceof BLocalFileStore))
    {
      menu.add(null, new BSeparator());
      menu.add(null, new FindFilesCommand(owner, f));
    }
    
    return menu;
  }
  
////////////////////////////////////////////////////////////////
// Local File Commands
////////////////////////////////////////////////////////////////

  public static void addEditCommands(BMenu menu, BWidget owner, BIFile f)
  {
    FilePath fp = f.getFilePath();
    // flags packs the READONLY and ROOT bits: a path of depth zero is the root, and a one-level
    // path whose name is two characters ending in a colon, such as "C:", is also treated as a
    // root.
    int flags = 0;
    if (f.isReadonly()) flags |= READONLY;
    if (fp.depth() == 0) flags |= ROOT;
    if (fp.depth() == 1)
    {
      String s = fp.nameAt(0);
      if (s.length() == 2 && s.charAt(1) == ':') flags |= ROOT;
    }

    // Cut, copy, paste, duplicate and delete act through a transfer widget, so owners of any other
    // kind get only rename.
    if (owner instanceof BTransferWidget)
    {
      BTransferWidget trans = (BTransferWidget)owner;
      addCut(menu, trans, f, flags);
      addCopy(menu, trans, f, flags);
      addPaste(menu, trans, f, flags);
      addDuplicate(menu, trans, f, flags);
      addDelete(menu, trans, f, flags);
    }
    
    addRename(menu, owner, f, flags);
  }

  public static void addCut(BMenu menu, BTransferWidget owner, BIFile f, int flags)
  {
    Command cmd = new CutCommand(owner);
    // Cut is greyed for read-only or root files, or when the owner reports cut unavailable, but
    // only while disable is true.
    if (isReadonlyOrRoot(flags) || !owner.isCutEnabled())
      if (disable) cmd.setEnabled(false);
    menu.add("cut", cmd);        
  }
  
  public static void addCopy(BMenu menu, BTransferWidget owner, BIFile f, int flags)
  {
    Command cmd = new CopyCommand(owner);
    // Copy ignores the flags because it leaves the source unchanged; only the owner's own check
    // applies.
    if (!owner.isCopyEnabled())
      if (disable) cmd.setEnabled(false);
    menu.add("copy", cmd);        
  }

  public static void addPaste(BMenu menu, BTransferWidget owner, BIFile f, int flags)
  {    
    Command cmd = new PasteCommand(owner);
    // Paste checks only the read-only bit, so pasting into a writable root is allowed.
    if (isReadonly(flags) || !owner.isPasteEnabled())
      if (disable) cmd.setEnabled(false);
    menu.add("paste", cmd);        
  }
  
  public static void addDuplicate(BMenu menu, BTransferWidget owner, BIFile f, int flags)
  {    
    Command cmd = new DuplicateCommand(owner);
    if (isReadonlyOrRoot(flags) || !owner.isDuplicateEnabled())
      if (disable) cmd.setEnabled(false);
    menu.add("duplicate", cmd);        
  }

  public static void addDelete(BMenu menu, BTransferWidget owner, BIFile f, int flags)
  {    
    Command cmd = new DeleteCommand(owner);
    if (isReadonlyOrRoot(flags) || !owner.isDeleteEnabled())
      if (disable) cmd.setEnabled(false);
    menu.add("delete", cmd);        
  }
  
  public static void addRename(BMenu menu, BWidget owner, BIFile f, int flags)
  {
    Command cmd;
    
    // A transfer widget renames through its own selection; any other owner gets a command bound
    // directly to this file.
    if (owner instanceof BTransferWidget)
      cmd = new RenameCommand((BTransferWidget)owner);
    else
      cmd = new FileRenameCommand(owner, f);
      
    if (isReadonlyOrRoot(flags))
      if (disable) cmd.setEnabled(false);
    menu.add("rename", cmd);        
  }
  
////////////////////////////////////////////////////////////////
// New
////////////////////////////////////////////////////////////////
  
  public static BMenu makeNewMenu(BWidget owner, BDirectory current)
  {
    try
    {
      BMenu menu = new BMenu(UiLexicon.bajaui().getText("menu.new.label"));
      menu.add("xdir", new NewDirCommand(owner, current));
             
      // Templates for new files are the entries of the workbench newfiles directory; if that ord
      // cannot be resolved or is not a directory, the exception is caught and the whole New menu
      // is dropped.
      BDirectory dir = (BDirectory)BOrd.make("file:!workbench/newfiles").get();
      
        
      BIFile[] newFiles = dir.listFiles();
      // A null listing counts as no templates, and the separator comes only before the first
      // template, so an empty directory yields just the folder command; templates are keyed x0, x1
      // and so on by index.
      for (int i=0; newFiles != null && i<newFiles.length; ++i)
      {
        if (i == 0) menu.add(null, new BSeparator());
        menu.add("x"+i, new NewFileCommand(owner, current, newFiles[i]));
      }
      return menu;
    }
    catch (Exception e)
    {
      System.out.println("WARNING:  Cannot make new menu: " + e);
      return null;
    }
  }
  
  
  public static class NewDirCommand extends Command
  {        
    public NewDirCommand(BWidget owner, BDirectory target)
    {         
      super(owner, UiLexicon.bajaui().module, "commands.newDir");
      this.target = target;
    }
         
    BDirectory target;

    public CommandArtifact doInvoke() throws Exception
    {
      String prompt = UiLexicon.bajaui().getText("newDir.prompt");
      String name = promptName(getOwner(), prompt, target, "Folder");
      // A null name means the user cancelled the prompt, so nothing is created.
      if (name == null) return null;
    
      // An invalid name throws here, before anything is written to the file space.
      FilePath.verifyValidName(name);
      target.getFileSpace().makeDir(target.getFilePath().merge(name));
      return null;  
    }
  }


  public static class NewFileCommand extends Command
  {        
    public NewFileCommand(BWidget owner, BDirectory target, BIFile source)
    {         
      super(owner, source.getFileName());
      this.target = target;
      this.source = source;  
      // Label and icon come from the template file, so each template shows under its own name.
      this.icon = BImage.make(source.getNavIcon());
    }
         
    BDirectory target;
    BIFile source;
    
    public CommandArtifact doInvoke() throws Exception
    {
      String prompt = UiLexicon.bajaui().getText("newFile.prompt");
      String name = promptName(getOwner(), prompt, target, source.getFileName());
      if (name == null) return null;
      FilePath.verifyValidName(name);
      
      // The new file is created at the merged path, then the template's contents are piped into
      // it.
      BIFile dest = target.getFileSpace().makeFile(target.getFilePath().merge(name));
      FileUtil.pipe(source, dest);
      return null;
    }
  }   
  
  /**
   * Loops until the user cancels, which returns null, or enters a name not already present in dir.
   * The first suggestion is a unique variant of defName from FileToFile; after a clash an error is
   * shown and the dialog reopens with the clashing name so the user can edit it.
   */
  public static String promptName(BWidget owner, String prompt, BDirectory dir, String defName)
  {
    String init = FileToFile.getUniqueFilename(dir, defName);
    while (true)
    {
      String s = BOptionDialog.promptFileName(owner, prompt, init);
      if (s == null) return null;
      if (FileToFile.isUniqueFilename(dir, s)) return s;
      // re-prompt starting from the name just entered
      init = s;
      BDialog.error(owner, UiLexicon.bajaui().getText("newFile.duplicateName", new Object[]{s}));
    }
  }

////////////////////////////////////////////////////////////////
// Find Files
////////////////////////////////////////////////////////////////

  public static class FindFilesCommand
    extends Command
  {
    BIFile dir;
    
    public FindFilesCommand(BWidget owner, BIFile dir)
    {
      super(owner, UiLexicon.bajaui().module, "commands.findFiles");
      this.dir = dir;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      BWidgetShell shell = getOwner().getShell();
      // Searching needs the workbench shell; in any other shell the command does nothing.
      if (shell instanceof BNiagaraWbShell)
        BFileSearch.findFiles((BNiagaraWbShell)shell, dir.getFilePath().toString());
      return null;
    }
  }
  
////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////
  
  final static int READONLY = 1;
  final static int ROOT = 2;
  
  /**
   * Flag tests used by the add methods; for example, flags 2 (root only) makes isReadonlyOrRoot
   * true while isReadonly is false.
   */
  static boolean isReadonly(int flags) { return (flags & READONLY) != 0; }
  static boolean isRoot(int flags) { return (flags & ROOT) != 0; }
  static boolean isReadonlyOrRoot(int flags) { return isReadonly(flags) || isRoot(flags); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
      
  public static boolean disable = System.getProperty("workbench.disableIfNoPermission", "true").equals("true");
      
  public static final BFileMenuAgent INSTANCE = new BFileMenuAgent();

  public static final Type TYPE = Sys.loadType(BFileMenuAgent.class);
}
