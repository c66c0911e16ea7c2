/*
 * Lets the user pick a directory ord, starting from the given path when there is one. For a
 * non-null path, openChooser opens a BDirectoryChooser there, limited to the station file space
 * and module space when the inherited getDefaultFileSpace finds one. A null path, or any exception
 * in that attempt, falls back to openNew, which starts at the root of the default file space, or
 * uses the plain static chooser when there is none.
 */
package com.tridium.workbench.ord;

import javax.baja.file.BFileSpace;
import javax.baja.naming.BOrd;
import javax.baja.space.BSpace;
import javax.baja.sys.BModuleSpace;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.file.BDirectoryChooser;

public class BDirectoryOrdChooser
  extends BFileOrdChooser
{
    
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
      
  public Type getType() { return TYPE; }                
  public static final Type TYPE = Sys.loadType(BDirectoryOrdChooser.class);  
   
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  
  public BDirectoryOrdChooser()
  {
  }

////////////////////////////////////////////////////////////////
// Open Chooser
////////////////////////////////////////////////////////////////
  
  public BOrd openChooser(BWidget parent, BObject root, BOrd path, Context context)
  {
    // The if guards only the try statement, so a null path goes straight to the final openNew.
    if (!path.isNull())
    try
    {    
      BDirectoryChooser dc = BDirectoryChooser.make(parent);
      BFileSpace fs = getDefaultFileSpace(parent);
      if (fs != null)
        dc.setSpaces(new BSpace[] { fs, BModuleSpace.INSTANCE });
      dc.setCurrentDirectory(path);
      return dc.show();
    }
    catch(Exception e) 
    {
      return openNew(parent,context);
    }
    return openNew(parent, context);
  }
  
  public BOrd openNew(BWidget parent, Context context)
  {
    BFileSpace fs = getDefaultFileSpace(parent);  
    if (fs == null)
    {
      // No file space was found, so the static show is used with no spaces or start directory set
      // here.
      return BDirectoryChooser.show(parent);
    }
    else
    {
      BDirectoryChooser dc = BDirectoryChooser.make(parent);
      dc.setSpaces(new BSpace[] { fs, BModuleSpace.INSTANCE });
      dc.setCurrentDirectory(fs.getNavOrd());
      return dc.show();
    }  
  }
  
////////////////////////////////////////////////////////////////
// Class loading
////////////////////////////////////////////////////////////////

  static Class classForName(String className)
  {
    try
    {
      // Turns a missing class into a NoClassDefFoundError with the same message.
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
