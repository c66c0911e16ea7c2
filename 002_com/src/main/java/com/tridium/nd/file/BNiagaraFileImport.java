/*
 * Descriptor that copies files from the remote station into the local file system. For each entry
 * in the files map, the value is read as the source ORD in the remote space and the key as the
 * destination ORD locally. createAllFiles then copies files and directories recursively and
 * applies the overwrite policy to existing ones.
 */
package com.tridium.nd.file;

import com.tridium.nd.util.BSimpleMap;

import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraFileImport specifies files to be imported onto
 * the Niagara Framework
 */
public final class BNiagaraFileImport
        extends BNiagaraFileDescriptor
{
  public BNiagaraFileImport() {}

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  /**
   * Get the type for this class.
   */
  public Type getType() { return TYPE; }
  /**
   * The type for this class.
   */
  public static final Type TYPE;

/////////////////////////////////////////////////////////////////
// Component
/////////////////////////////////////////////////////////////////

  /**
   * Get the icon.
   */
  public BIcon getIcon() { return icon; }

  /**
   * The standard file icon with an import badge laid over it.
   */
  private static final BIcon icon = BIcon.make(BIcon.std("file.png"), BIcon.std("badges/import.png"));


//////////////////////////////////////////////////////////////////////////
//// BNiagaraFileDescriptor Implementation
//////////////////////////////////////////////////////////////////////////

  protected void doFileExecute(BFileSpace s) throws Exception
  {
    BSimpleMap files = getFiles();
    // Entries are processed in the order list returns them. The first entry that throws stops the
    // loop, so later entries are not copied and doExecute counts the run as failed.
    BSimple[] names = files.list();

    //Iterate through files to use as src
    for (int i = 0; i < names.length; i++)
    {
      // s is the remote BFoxFileSpace built in doExecute. The destination is always the local
      // BFileSystem.
      createAllFiles(s, (BOrd)files.get(names[i]), BFileSystem.INSTANCE, (BOrd)names[i]);
    }
  }

/////////////////////////////////////////////////////////////////
// Framework
/////////////////////////////////////////////////////////////////

  static Class typeClass;
  static
  {
    Class c = typeClass;
    if (c == null)
      typeClass = c = loadClass("[Lcom.tridium.nd.file.BNiagaraFileImport;", false);
    TYPE = Sys.loadType(c);
  }
  static Class loadClass(String className, boolean asArray)
  {
    try {
      Class c = Class.forName(className);
      if (asArray) return c;
      else return c.getComponentType();
    }
    catch (ClassNotFoundException cnfe) { throw new NoClassDefFoundError(cnfe.getMessage()); }
  }
}
