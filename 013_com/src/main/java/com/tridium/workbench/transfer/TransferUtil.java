package com.tridium.workbench.transfer;

import com.tridium.file.types.bog.BBogFile;
import com.tridium.sys.transfer.CompToComp;
import com.tridium.sys.transfer.DeleteOp;
import com.tridium.sys.transfer.FileToFile;
import com.tridium.sys.transfer.TransferStrategy;
import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.shell.BGeneralOptions;

import java.util.HashMap;
import java.util.HashSet;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BBrush;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.space.Mark;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListRenderer;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.transfer.TransferConst;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Version;
import javax.baja.workbench.commands.ComponentRenameCommand;
import javax.baja.workbench.commands.FileRenameCommand;

/**
 * TransferUtil is a collection of static methods for use by 
 * transfer clients.
 *
 */
public class TransferUtil
  implements TransferConst
{
  /** Template property which can disable the name prompt on insert */
  public static final String PARAM_PROMPT_FOR_NAME = "promptForName";

  /**
   * Get a TransferEnvelope for the specified object.
   */
  public static TransferEnvelope getTransferData(BObject obj)
  {
    if (obj == null) return null;
    return TransferEnvelope.make(new Mark(obj));
  }

  /**
   * Is all the values in the mark complex?
   */
  public static boolean isComplex(Mark mark)
  {
    BObject[] values = mark.getValues();
    for (int i=0; i<values.length; ++i)
      if (!(values[i] instanceof BComplex)) return false;
    return true;
  }

  /**
   * Is all the values in the mark components?
   */
  public static boolean isComponent(Mark mark)
  {
    BObject[] values = mark.getValues();
    for (int i=0; i<values.length; ++i)
      if (!(values[i] instanceof BComponent)) return false;
    return true;
  }

  /**
   * Is all the values in the mark files?
   */
  public static boolean isFile(Mark mark)
  {
    BObject[] values = mark.getValues();
    for (int i=0; i<values.length; ++i)
      if (!(values[i] instanceof BIFile)) return false;
    return true;
  }

//////////////////////////////////////////////////////////////////////////
// Insert
//////////////////////////////////////////////////////////////////////////

  /**
   * Insert a CommandArtifact which is the default handler for
   * clients supporting TransferContext.  The transfer action is
   * specified by the TransferContext passed in.
   */
  public static CommandArtifact insert(
    BWidget owner, TransferContext cx,
    BObject target, BComponent template)
    throws Exception
  {
    TransferEnvelope source = cx.getEnvelope();
    Mark mark = (Mark)source.getData(TransferFormat.mark);
    return insert(owner, cx.getAction(), mark, target, template, cx);
  }

  /**
   * Insert a CommandArtifact which is the default handler for
   * clients supporting TransferContext.  The transfer action is
   * specified by the action argument.
   */
  public static CommandArtifact insert(
    BWidget owner,
    int action, Mark source, BObject target, BComponent template, Context cx)
    throws Exception
  {
    // stop if we can't resolve the modules
    if (!checkForMissingModules(owner, source, target))
      return null;

    // if target is a component and paste and source has one object, then
    //  prompt for the destination name
    source = promptForName(owner, action, source, target, template);
    // A null mark here means the user cancelled the name prompt.
    if (source == null) return null;

    // if we are doing a file to file replace - check source/dest
    if (!checkFileReplace(owner, source, target))
      return null;

    // create the artifact and execute it
    TransferArtifact artifact = new TransferArtifact(owner, action, source, target, template, cx);
    artifact.redo();

    // Check if we got a result back
    if (artifact.getResult() == null)
      return null;

    return artifact;
  }

  /**
   * For INSERT, prompt for a name if only one object and enabled in config.
   */
  static Mark promptForName(BWidget owner, int action, Mark source, BObject target, BComponent template)
  {
    // only for the copy action (16)
    if (action != 16)
      return source;

    // only for a single object
    if (source.size() != 1)
      return source;

    // check if the user has this feature turned on (or file)
    if (!(BGeneralOptions.make().getPromptForNameOnInsert() || isFile(source)))
      return source;

    // if we can check the "skip name prompt" property
    if (template != null && template.get(PARAM_PROMPT_FOR_NAME) == BBoolean.FALSE)
      return source;

    // get unique name
    String name = source.getNames()[0];
    BObject obj = source.getValues()[0];
    BObject target2 = TransferStrategy.toActualTarget(target);
    if (target2 instanceof BComponent)
    {
      BComponent targetc = (BComponent)target2;
      BComponentSpace compspace = targetc.getComponentSpace();
      if (compspace != null)
        name = (String)compspace.fw(111, name, new CompToComp.TargetNameContainer(targetc, new HashMap()), null, null);
      else
        name = CompToComp.getUniqueName(targetc, name);
    }
    else if (target2 instanceof BDirectory)
    {
      if (!(obj instanceof BIFile)) return source;
      // The name is only made unique when copying into the file's own folder; other file targets
      // return the mark unchanged with no prompt.
      if (!isChild((BDirectory)target2, (BIFile)obj)) return source;
      name = FileToFile.getUniqueFilename((BDirectory)target2, name);
    }

    // prompt the user
    if (target2 instanceof BDirectory)
    {
      name = BOptionDialog.promptFileName(owner, lex().getText("name"), name);
    }
    else
    {
      // Slot names are shown unescaped for editing and escaped again on the way back, so the user
      // never types escape sequences.
      name = BDialog.prompt(owner, lex().getText("name"), SlotPath.unescape(name), 30);
      // Cancel returns null before escape is reached.
      if (name == null) return null;
      name = SlotPath.escape(name);
    }

    // if the user clicked cancel return null
    if (name == null) return null;

    // map to new mark with specified name
    return new Mark(obj, name);
  }

  /**
   * Check if there are missing modules that need to get resolved 
   * when doing an insert into a component space.  If the module of
   * a top level object does not resolve in the target space an error
   * is shown; if only modules of nested objects are missing the user
   * is asked whether to continue.
   * 
   * @return false if the caller should stop the insert, true otherwise.
   */
  static boolean checkForMissingModules(BWidget owner, Mark source, BObject target)
    throws Exception
  {
    try
    {
      BObject targetActual = TransferStrategy.toActualTarget(target);
      if (!(targetActual instanceof BComponent)) return true;
      BComponentSpace targetSpace = targetActual.asComponent().getComponentSpace();
      if (targetSpace == null) return true;
  
      // gather dependencies
      BObject[] targets = source.getValues();
      
      // don't check for missing if we are just moving within the same space
      if (!(targets.length > 0 && targets[0] instanceof BComponent && targetSpace == ((BComponent)targets[0]).getComponentSpace()))
      {
        // Despite the local names, accumulateDependencies takes (obj, deep, shallow, top), so
        // "shallow" here receives the nested modules and "deep" receives the modules of the top
        // level objects.
        HashSet deep  = new HashSet();
        HashSet shallow  = new HashSet();
        for (int i=0; i< targets.length; ++i) 
          accumulateDependencies(targets[i], shallow, deep, true);
    
        // first any of missing modules are in the source set, then error
        // since we don't have an automied way in offline to download modules
        String missing = "";
        // Because of the swapped argument order, this set holds top level modules, so a miss here
        // is a hard error with no option to continue.
        missing = getMissingRemoteModules(deep.toArray(), targetActual);
        if (missing.length() > 0)
        {
          BDialog.error(owner, lex().getText("missingModules.error.prompt", new Object[] {missing}));
          return false;
        }
  
        // check if any are missing - if so (remote only) then prompt to cancel
        missing = getMissingRemoteModules(shallow.toArray(), targetActual);
        if (missing.length() > 0)
        {
          BLabel msg = new BLabel(lex().getText("missingModules.warning.prompt", new Object[] {missing}), BHalign.left);
          // options 3 = ok|cancel; 2 = cancel
          int response = BDialog.open(owner, lex().bajaui().getText("missingModules.warning.title"), msg, 3, BDialog.QUESTION_ICON);
          // Any response other than cancel (2), including closing the dialog some other way, lets
          // the insert go ahead.
          if (response != 2)
            return true;
          else
            return false;
        }
      }
  
      // no problems
      return true;
    }
    catch(Exception e)
    { e.printStackTrace(); }

    // Any exception during the check is printed and treated as "no missing modules", so a failed
    // lookup never blocks the insert.
    return true;
  }
 
  /**
   * Given an array of moudle names, return a comma separated 
   * string of module names which cannot be resolved in the 
   * target space (i.e. those not loaded in remote system).
   */
  static String getMissingRemoteModules(Object[] modules, BObject target)
  {
    String missing = "";
    
    for (int i=0; i<modules.length; ++i)
    {
      // A null result means the version could not be determined and the module is not reported;
      // only an explicit Version.NULL counts as missing.
      Version  ver  = (Version) target.fw(404, modules[i].toString(), null, null, null);    
      if (ver != null && ver.equals(Version.NULL)) 
      {
        if (missing.length() > 0)
          missing = missing + ", ";
        missing = missing + modules[i];
      }
    }
    
    return missing;
  }
  
  /**
   * Recursively lookup dependencies of a complex. When top is 
   * true we also make sure to assing it to the top set even
   * if already in the missing set;
   */
  static void accumulateDependencies(BObject obj, HashSet deep, HashSet shallow, boolean top)
    throws Exception
  {
    // A module first recorded as top level is never added to the nested set, but a module already
    // in the nested set is still added to the top set when met at top level.
    String module = obj.getType().getTypeInfo().getModuleName();
    if (top)
      shallow.add(module);
    else if (!shallow.contains(module))
      deep.add(module);
    
    // recursive
    if (obj instanceof BComplex)
    {
      BComplex c = obj.asComplex();
      for (SlotCursor<Property> it = c.getProperties(); it.next();)  
        accumulateDependencies(c.get(it.property()), deep, shallow, false);
    }
    
    // Bog files are opened and their components walked with the same top flag, so their contents
    // count as top level when the file itself is; an unreadable bog stops the walk for that file
    // without failing.
    if ((obj instanceof BBogFile))
    {
      Mark source2 = null;
      try
      { source2 = ((BBogFile)obj).readComponents(); }
      catch(Exception e)
      { return; }
      BObject[] targets2 = source2.getValues();
      for (int j=0; j<targets2.length; ++j)
        accumulateDependencies(targets2[j], deep, shallow, top);
    }
  }
  
  /**
   * If the target is a directory and the source mark is
   * a set of files, then look for conflict with files in
   * target directory.  If any conflicts are found, then
   * prompt the user with a dialog box to determine if
   * they want to replace the files.  If the user confirms,
   * the conflicting files are deleted (moved to the trash).
   * If the user cancels then false is returned and the
   * caller should stop execution.
   */
  static boolean checkFileReplace(BWidget owner, Mark source, BObject target)
    throws Exception
  {
    // only do check when file to file
    if (!isFile(source)) return true;
    // This check is covered by the BDirectory check that follows; only directory targets reach the
    // conflict check.
    if (!(target instanceof BIFile)) return true;
    if (!(target instanceof BDirectory)) return true;

    // if target is trash, we always allow replace
    if (((BIFile)target).getFilePath().getBody().equals(TRASH_FILE_PATH))
      return true;

    // build a map of all the files in the target dir
    BDirectory targetDir = (BDirectory)target;
    String[] names       = source.getNames();
    BIFile[] files       = (BIFile[])source.getValues(new BIFile[source.size()]);
    HashMap targetFiles  = new HashMap();
    BIFile[] list        = targetDir.listFiles();
    for (int i=0; i<list.length; ++i)
      targetFiles.put(list[i].getFileName(), list[i]);

    // accumulate a list of colliding file names
    Array conflicts = new Array(BIFile.class);
    for (int i=0; i<names.length; ++i)
    {
      BIFile child = (BIFile)targetFiles.get(names[i]);
      if (child != null) conflicts.add(child);
    }
    // Only names that already exist in the target directory are collected; an empty source mark
    // yields no conflicts and no prompt.
    BIFile[] collision = (BIFile[])conflicts.trim();

    // if no conflicts, then don't need prompt
    if (collision.length == 0)
      return true;

    // first check if the target is same file or descendent
    // since that is something we cannot do anything about
    for (int i=0; i<collision.length; ++i)
    {
      // Replacing a file with itself or with a folder holding the source would delete the source
      // before the copy, so this is refused outright.
      for (int j=0; j<files.length; ++j)
      {
        BIFile tFile = collision[i], sFile = files[j];
        if (tFile.equals(sFile) || isDescendent(tFile, sFile))
        {
          BDialog.error(owner, lex().getText("file.replace.same", new Object[] {collision[i].getFileName()}));
          return false;
        }
      }
    }

    // prompt the user with replace dialog
    BWidget msg = null;
    if (collision.length == 1)
    {
      String text = lex().getText("file.replace.one", new Object[] {collision[0].getFileName()});
      msg = new BLabel(text, BHalign.left);
    }
    else
    {
      // list collisions
      BList collisionList = new BList();
      // Selection colours match the normal colours so the list reads as plain text instead of a
      // selectable control.
      collisionList.setRenderer(new ListRenderer() {
        public BBrush getSelectionForeground(Item item) { return getForeground(item); }
        public BBrush getSelectionBackground(Item item) { return getBackground(item); }
      });
      for (int i=0; i<collision.length; ++i)
        collisionList.addItem(collision[i].getFileName());

      // make content of dialog box
      BEdgePane pane = new BEdgePane();
      String text = lex().getText("file.replace.multiple");
      pane.setTop(new BLabel(text, BHalign.left));
      pane.setCenter(collisionList);
      msg = pane;
    }

    // prompt the user to determine how to handle collision
    // options 3 = ok|cancel; 2 = cancel
    String title = lex().getText("file.replace.title");
    javax.baja.gx.BImage button = BDialog.QUESTION_ICON;
    int res = BDialog.open(owner, title, msg, 3, button);
    // The conflicting files go through delete, so outside the trash they are moved to the trash
    // rather than removed for good.
    if (res == 2) return false;

    // create delete mark
    Array clobber = new Array(BObject.class);
    clobber.addAll(collision);
    Mark del = new Mark((BObject[])clobber.trim());

    // do the delete
    delete(owner, del);
    return true;
  }
  
  /**
   * Return true if the path of the source file's parent
   * starts with the path of the target.
   */
  static boolean isDescendent(BIFile target, BIFile source)
  {
    String tbody = target.getFilePath().getBody();
    String sbody = source.getFilePath().getParent().getBody();
    // Plain prefix test on the path body, so a sibling whose name starts with the target's name
    // also matches; for example the parent body "a/bc" starts with "a/b".
    return sbody.startsWith(tbody);
  }
  
  /**
   * Return true if the source file's parent is the target.
   */
  static boolean isChild(BIFile target, BIFile source)
  {
    String tbody = target.getFilePath().getBody();
    String sbody = source.getFilePath().getParent().getBody();
    return sbody.equals(tbody);
  }

//////////////////////////////////////////////////////////////////////////
// Duplicate
//////////////////////////////////////////////////////////////////////////

  /**
   * Handler for Copy|Duplicate.
   */
  public static CommandArtifact duplicate(BWidget owner, BObject source)
    throws Exception
  {
    if (source instanceof BComponent)
    {
      // The copy goes into the source's own parent, so the name prompt makes a unique sibling
      // name.
      BComponent sourceCompt = (BComponent)source.asComponent();
      BComponent targetParent = (BComponent)sourceCompt.getParent();
      return insert(owner, 16, new Mark(source), targetParent, null, null);
    }
    else if (source instanceof BIFile)
    {
      BIFile sourceFile = (BIFile)source;
      BDirectory targetParent = (BDirectory)sourceFile.getNavParent();
      return insert(owner, 16, new Mark((BObject)sourceFile, sourceFile.getFileName()), targetParent, null, null);
    }

    // otherwise don't know what to do
    throw new UnsupportedOperationException("Don't know how to duplicate: " + source.getType());
  }

//////////////////////////////////////////////////////////////////////////
// Delete
//////////////////////////////////////////////////////////////////////////

  /**
   * Delete the objects in the mark.
   */
  public static CommandArtifact delete(BWidget owner, Mark source)
    throws Exception
  {
    // Complex values are sent to deleteComponent, which checks each value with isComponent before
    // picking a space.
    if (isComplex(source))    return deleteComponent(owner, source);
    else if (isFile(source))  return deleteFile(owner, source);
    else throw new UnsupportedOperationException("Don't know how to delete");
  }

  /**
   * Delete mark of components.
   */
  static CommandArtifact deleteComponent(BWidget owner, Mark mark)
    throws Exception
  {
    DeleteOp op = null;
    for (int i=0; i<mark.size(); ++i)
    {
      // The first component found decides the space whose delete operation handles the whole mark;
      // if none is found, a generic DeleteOp is built.
      if (mark.getValue(i).isComponent())
      {
        BComponentSpace space = (BComponentSpace)mark.getValue(i).asComponent().getSpace();
        op = (DeleteOp)space.fw(112, mark, null, null, null);
        break;
      }
    }
    if (op == null)
      op = DeleteOp.make(mark, null);
    DeleteOpArtifact artifact = new DeleteOpArtifact(op);
    artifact.redo();
    return artifact;
  }

  /**
   * Delete mark of files.  If all of the files are already in
   * the trash, handle an explicit deletion.
   */
  static CommandArtifact deleteFile(BWidget owner, Mark mark)
    throws Exception
  {
    // see if all files are in !trash
    boolean allTrash = true;
    // A path counts as trashed only when its body lies under the trash root.
    BIFile[] list = (BIFile[])mark.getValues(new BIFile[mark.size()]);
    for (int i=0; i<list.length; ++i)
      if (!list[i].getFilePath().getBody().startsWith(TRASH_FILE_PATH + "/"))
        { allTrash = false; break; }

    // if everything already in trash, we do a physical delete
    if (allTrash)
    {
      // confirm (8 = no)
      if (BDialog.confirm(owner, lex().getText("deleteTrash.confirm")) == 8)
        return null;

      // do the deed
      for (int i=0; i<list.length; ++i) list[i].delete();
      return null;
    }
    
    // this is non-trash mark, so we simply cut/paste to trash (action 32)
    return insert(owner, 32, mark, getTrash(), null, null);
  }

  /** Return the reserved trash file path */
  static final String TRASH_FILE_PATH = "!trash";
  
  /** Return $home/!trash as a BDirectory */
  public static BDirectory getTrash()
    throws Exception
  {
    FilePath fp = new FilePath(TRASH_FILE_PATH);
    // makeDir is called on each use, so the trash directory is created if it does not exist yet.
    return BFileSystem.INSTANCE.makeDir(fp);
  }

//////////////////////////////////////////////////////////////////////////
// Rename
//////////////////////////////////////////////////////////////////////////

  /**
   * Handler for Rename.
   */
  public static CommandArtifact rename(BWidget owner, Mark mark)
    throws Exception
  {
    if (isComponent(mark))        return renameComponent(owner, mark);
    else if (isFile(mark))        return renameFile(owner, mark);
    else throw new UnsupportedOperationException("Don't know how to rename");
  }

  /**
   * Rename components.
   */
  static CommandArtifact renameComponent(BWidget owner, Mark mark)
    throws Exception
  {
    // lazy man's method...
    int size = mark.size();
    // Parents and property slots are gathered so the rename command can rename each child in place
    // under its parent.
    BComponent[] comps = (BComponent[])mark.getValues(new BComponent[size]);
    BComponent[] parents = new BComponent[size];
    Property[] slots = new Property[size];
    for (int i=0; i<size; ++i)
    {
      parents[i] = (BComponent)comps[i].getParent();
      slots[i]  = comps[i].getPropertyInParent();
    }

    // use ComponentRenameCommand
    Command c = new ComponentRenameCommand(owner, parents, slots, null);
    return c.doInvoke();
  }

  /**
   * Rename files.
   */
  static CommandArtifact renameFile(BWidget owner, Mark mark)
    throws Exception
  {
    // lazy man's method...
    BIFile[] files = (BIFile[])mark.getValues(new BIFile[mark.size()]);
    Command c = new FileRenameCommand(owner, files);
    return c.doInvoke();
  }

//////////////////////////////////////////////////////////////////////////
// Default CommandArtifact Implementation
//////////////////////////////////////////////////////////////////////////

  /**
   * CommandArtifact implementation for a DeleteOp.
   */
  static class DeleteOpArtifact implements CommandArtifact
  {
    DeleteOpArtifact(DeleteOp op) { this.op = op; }
    /**
     * Each call swaps in the operation returned, so redo and undo must alternate on the latest
     * state.
     */
    public void redo() { this.op = op.delete(); }
    public void undo() { this.op = op.undelete(); }
    DeleteOp op;
  }

//////////////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////////////
  
  /** Get the UiLexicon */
  static UiLexicon lex() { return UiLexicon.bajaui(); }
}
