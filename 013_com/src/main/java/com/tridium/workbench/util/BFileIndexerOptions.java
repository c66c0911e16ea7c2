/*
 * Persists the file indexer's starting folders as BOrd children of a shared options object. make()
 * loads it once and keeps that instance, so every dialog reads and saves the same one.
 */
package com.tridium.workbench.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BOptions;

/**
 * Remember these settings for future use.
 */
public class BFileIndexerOptions extends BOptions
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileIndexerOptions.class);
  
/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////
  private static BFileIndexerOptions options;

  
/////////////////////////////////////////////////////////////////
// Factory
/////////////////////////////////////////////////////////////////

  public static BFileIndexerOptions make( )
  {
    if (options == null) options = (BFileIndexerOptions)BFileIndexerOptions.load(TYPE);
    return options;
  }
}
