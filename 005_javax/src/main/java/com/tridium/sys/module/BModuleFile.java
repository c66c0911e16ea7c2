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

  static Class cachedClass;
  /** The type instance */
  public static final Type TYPE = Sys.loadType( (cachedClass == null) ? (cachedClass = classForName( "[Lcom.tridium.sys.module.BModuleFile;", false )) : cachedClass );
  
  /**
   * Every module file shares one icon instance.
   */
  private static final BIcon icon = BIcon.std( "module.png" );

  /**
   * Same array-signature lookup as the other types here; false returns the element class.
   */
  static Class classForName( String sig, boolean array ) { 
    try { 
      Class type = Class.forName( sig ); 
      if ( !array ) type = type.getComponentType(); 
      return type; 
    } 
    catch( ClassNotFoundException e ) { 
      // this is impossible 
      String msg = e.getMessage(); 
      throw new NoClassDefFoundError( msg ); 
    } 
  } 

}
