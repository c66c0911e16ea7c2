package com.tridium.obix.server;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixVirtualGatewayAgent points hrefs into the virtual space.
 */
public class BObixVirtualGatewayAgent
  extends BObixAgent
{
/*+ ------------ BEGIN GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /*n
   * BObixVirtualGatewayAgent class TYPE
   * nn*/
  public static final Type TYPE = Sys.loadType(BObixVirtualGatewayAgent.class);
/*+ ------------ END GENERATED CODE ------------ +*/  
  
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BObixAgent Overrides
////////////////////////////////////////////////////////////////  
  
  public String processAttr(String name, String value)
  {
    // Every href gets the virtual scheme appended, e.g. "/x" becomes "/x|virtual:", so children
    // resolve into the virtual space.
    if (name.equals("href")) 
      return value + "|virtual:";
    return value;
  }  
}
