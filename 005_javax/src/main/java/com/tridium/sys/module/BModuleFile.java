/*
 * Zip-file node type for module archives: it reports its own registered Type and a fixed module
 * icon in place of the zip-file defaults.
 */
package com.tridium.sys.module;

import javax.baja.file.zip.BZipFile;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Zip archive containing the module's contents
 */
public class BModuleFile
  extends BZipFile
{
  public Type getType() { return TYPE; }

  public BIcon getIcon() { return icon; }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  /** The type instance */
  public static final Type TYPE = Sys.loadType( BModuleFile.class );
  
  /**
   * Created once when the class loads and shared by every module file instance.
   */
  private static final BIcon icon = BIcon.std( "module.png" );

}
