/*
 * Holds the bajadoc viewer's user options: two booleans that make the viewer hide plain Java
 * members and flatten inherited members. One lazily loaded instance is shared by every caller of
 * make.
 */
package com.tridium.help.bajadoc.ui;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BUserOptions;

/**
 * BBajadocOptions stores runtime options 
 * for the bajadoc viewer
 */
public class BBajadocOptions extends BUserOptions
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  public boolean getShowBajaOnly() { return getBoolean(showBajaOnly); }
  public void setShowBajaOnly(boolean v) { setBoolean(showBajaOnly, v, null); }
  /**
   * Defaults to false; when set, class pages keep only properties, actions and topics, and module
   * pages drop the package list.
   */
  public static final Property showBajaOnly = newProperty(0, false);

  public boolean getFlattenInheritance() { return getBoolean(flattenInheritance); }
  public void setFlattenInheritance(boolean v) { setBoolean(flattenInheritance, v, null); }
  /**
   * Defaults to false; when set, a class doc is passed through Flattener before its panes are
   * built.
   */
  public static final Property flattenInheritance = newProperty(0, false);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBajadocOptions.class);

////////////////////////////////////////////////////////////////
// Singleton
////////////////////////////////////////////////////////////////
  
  private static BBajadocOptions options;
  
  public static BBajadocOptions make()
  {
    // Loads the stored options on the first call and caches them, so all callers read and edit the
    // same instance.
    if (options == null) options = (BBajadocOptions)load(TYPE);
    return options;
  }

}
