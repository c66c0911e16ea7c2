package com.tridium.workbench.px;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.px.BPxMedia;

public class BWbPxMedia extends BPxMedia
{ 

//
// Static
//

  public static final BWbPxMedia INSTANCE = new BWbPxMedia();
  
  /**
   * The class is loaded once and cached in typeClass before registering the type with Sys.
   */
  public static final Type TYPE = Sys.loadType( (BWbPxMedia.typeClass == null) ? (typeClass = loadClass("com.tridium.workbench.px.BWbPxMedia")) : BWbPxMedia.typeClass);
  
  static Class typeClass;
  
  public Type getType() { return TYPE; }
    
//
// Constructor
//

  private BWbPxMedia()
  {
    super();
  }

//////////////////////////////////////////////////////////////////////
// Helper methods
//////////////////////////////////////////////////////////////////////

  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      // A missing class is rethrown as an error so type registration fails during class
      // initialization.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
