/*
 * Module-file variant for synthetic modules: it keeps module-file behavior but shows a badged icon
 * and uses its absolute ord as its nav ord.
 */
package com.tridium.sys.module;

import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSyntheticModuleFile extends BModuleFile
{
  public Type getType() { return TYPE; }
  public BIcon getIcon() { return icon; }
  public BOrd getNavOrd() { return getAbsoluteOrd(); }
  
  public static final Type TYPE = Sys.loadType( BSyntheticModuleFile.class );
  
  /**
   * Composite icon built once: the synthetic module image with a beaker badge laid over it.
   */
  private static final BIcon icon = BIcon.make(  
     BIcon.std( "syntheticModule.png" ), BIcon.std("badges/beaker.png"));
  

}
