/*
 * Opens a file open or save dialog and returns the chosen ord, with the start directory, spaces
 * and filters taken from the caller and the context facets. openChooser starts at the given path;
 * a null path or any exception falls back to openNew, which starts at the root of the default file
 * space. The default file space is found by walking from the parent widget to a workbench shell,
 * through the owners of nested dialogs if needed, then to the active ord target's session and its
 * "file" nav child. Facets choose save mode, a default file name and which spaces are offered, and
 * every added filter goes to each dialog.
 */
package com.tridium.workbench.ord;

import java.util.ArrayList;

import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.IFileFilter;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.Array;
import javax.baja.space.BSpace;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BModuleSpace;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.file.BFileChooser;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.ord.BIOrdChooser;

/**
 * FileOrdChooser is a BIOrdChooser which opens a BFileChooser
 * dialog for user file selection.  If a last selection is
 * given, the dialog starts in it; otherwise the dialog is
 * opened at the default file space.
 *
 */
public class BFileOrdChooser extends BObject implements BIOrdChooser
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
     
  public Type getType() { return TYPE; }                
  public static final Type TYPE = Sys.loadType(BFileOrdChooser.class);              

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private ArrayList filters = new ArrayList();
  
////////////////////////////////////////////////////////////////
// Open Chooser
////////////////////////////////////////////////////////////////
  
  public BOrd openChooser(BWidget parent, BObject root, BOrd path, Context context)
  {
    if (!path.isNull())
    try
    {    
      BFileChooser fc;
      // The save facet selects a save dialog, and only then is the defaultFileName facet applied.
      if (facet(context, "save", false))
      {
        fc = BFileChooser.makeSave(parent);
        String name = facet(context, "defaultFileName", null);
        if (name != null) fc.setDefaultFileName(name);
      }
      else fc = BFileChooser.makeOpen(parent);

      BFileSpace fs = getDefaultFileSpace(parent);
      // Spaces are restricted only when a default file space was found.
      if (fs != null)
        fc.setSpaces(makeSpaces(fs, context));
      fc.setCurrentDirectory(path);
      
      // add the filters	  
      for (int i=0;i<filters.size();i++)
          fc.addFilter((IFileFilter)filters.get(i));
	      
      return fc.show();
    }
    catch(Exception e) {}
    
    // Reached when the path is null or anything above threw, including a facet cast to the wrong
    // type.
    return openNew(parent, context);
  }

////////////////////////////////////////////////////////////////
// FileFilter
////////////////////////////////////////////////////////////////

  /**
   * Add a file filter to the file chooser.
   */
  public void addFilter(IFileFilter filter)
  {
    // Filters keep their order and each dialog opened afterwards gets all of them.
    filters.add(filter);
  }

////////////////////////////////////////////////////////////////
// Open new
////////////////////////////////////////////////////////////////
  
  public BOrd openNew(BWidget parent, Context context)
  {
    BFileSpace fs = getDefaultFileSpace(parent);   
    
    // without a default file space, open the chooser
    // without restricting its spaces
    if (fs == null)
    {
      BFileChooser fc;
      if (facet(context, "save", false))
        fc = BFileChooser.makeSave(parent);
      else fc = BFileChooser.makeOpen(parent);
      
      // add the filters	  
      for (int i=0;i<filters.size();i++)
          fc.addFilter((IFileFilter)filters.get(i));
      
      return fc.show();
    }
    else
    {    
      BFileChooser fc;
      if (facet(context, "save", false))
        fc = BFileChooser.makeSave(parent);
      else fc = BFileChooser.makeOpen(parent);
      
      fc.setSpaces(makeSpaces(fs, context));
      fc.setCurrentDirectory(fs.getNavOrd());        
      // add the filters	  
      for (int i=0;i<filters.size();i++)
        fc.addFilter((IFileFilter)filters.get(i));
      
      return fc.show();
    }  
  }
  
////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////
  
  /**
   * Attempt to get the default file space from the workbench
   * active ord target.
   */
  protected BFileSpace getDefaultFileSpace(BWidget parent)
  {
    // Each step returns null when its link is missing: no workbench shell, no active ord target,
    // or no session for the target object.
    BWbShell shell = getWbShell(parent);
    if (shell == null) return null;
    
    OrdTarget li = shell.getActiveOrdTarget();
    if (li == null) return null;
    
    BISession s = BOrd.toSession(li.get());
    if (s == null) return null;

    // The cast requires the session's "file" nav child to be a BFileSpace.
    return (BFileSpace)s.getNavChild("file");
  }

  /**
   * Return the widget's shell if it is a BWbShell, otherwise
   * search the owners of any BDialogs we encounter.
   */
  protected BWbShell getWbShell(BWidget parent)
  {
    BWidgetShell shell = parent.getShell();
    if (shell instanceof BWbShell) 
      return (BWbShell)shell;
      
    // A dialog's owner is followed to its own shell, so a dialog opened from another dialog still
    // reaches the workbench shell; an ownerless dialog or any other shell type ends the search
    // with null.
    while(shell instanceof BDialog)
    {
      BWidget owner = ((BDialog)shell).getOwner();
      if (owner != null)
      {
        shell = owner.getShell();
        if (shell instanceof BWbShell)
          return (BWbShell)shell;
      }
      else break;
    }
    
    return null;
  }

  protected boolean facet(Context context, String name, boolean def)
  { 
    // A null context or a missing facet gives def; a facet that is not a BBoolean makes the cast
    // throw ClassCastException.
    if (context == null) return def;
    BBoolean val = (BBoolean)context.getFacet(name);
    if (val != null) return val.getBoolean();
    return def;
  }
  
  protected String facet(Context context, String name, String def)
  { 
    // Same rules as the boolean version, but the facet must be a BString.
    if (context == null) return def;
    BString val = (BString)context.getFacet(name);
    if (val != null) return val.toString();
    return def;
  }
  
  protected BSpace[] makeSpaces(BSpace defaultSpace, Context context)
  {
    // Spaces are added in the order local, default, module. With a null context the result is the
    // default space then module space, and allowLocalAccess=true puts the local file system first.
    Array spaces = new Array(BSpace.class);
    
    if (facet(context, "allowLocalAccess", false))
      spaces.add(BFileSystem.INSTANCE);
    
    if (facet(context, "allowDefaultAccess", true))
      spaces.add(defaultSpace);
      
    if (facet(context, "allowModuleAccess", true))
      spaces.add(BModuleSpace.INSTANCE);      
    
    return (BSpace[])spaces.trim();
  }
  
////////////////////////////////////////////////////////////////
// Class Loading
////////////////////////////////////////////////////////////////
  
  static Class classForName(String className)
  { 
    try
    { 
      // Turns a missing class into a NoClassDefFoundError with the same message.
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
