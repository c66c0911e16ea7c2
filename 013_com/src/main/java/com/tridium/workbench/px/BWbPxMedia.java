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
   * The type is registered with Sys once, when the class loads.
   */
  public static final Type TYPE = Sys.loadType( BWbPxMedia.class);
  
  public Type getType() { return TYPE; }
    
//
// Constructor
//

  private BWbPxMedia()
  {
    super();
  }

}
