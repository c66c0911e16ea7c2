/*
 * A path bar agent whose explode returns one shared zero-length array, so it adds no segments to
 * the path.
 */
package com.tridium.workbench.pathbar;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEmptyPA
  extends BPathBarAgent
{
    
  @Override
  public Type getType() { return TYPE; }
  /**
   * TYPE is registered once, at class initialisation.
   */
  public static final Type TYPE = Sys.loadType(BEmptyPA.class);
  
  @Override
  public BPathBarAgent[] explode() { return empty; }

  /**
   * Shared because a zero-length array cannot be changed, so every call can return the same
   * instance.
   */
  private final static BPathBarAgent[] empty = new BPathBarAgent[0];

}
