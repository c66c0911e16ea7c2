package com.tridium.obix.server;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixVirtualSpaceAgent points hrefs into the virtual space.
 */
public class BObixVirtualSpaceAgent
  extends BObixAgent
{
/*+ ------------ BEGIN GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /*n
   * BObixVirtualSpaceAgent class TYPE
   * nn*/
  public static final Type TYPE = Sys.loadType(BObixVirtualSpaceAgent.class);
/*+ ------------ END GENERATED CODE ------------ +*/  
  
  public Type getType() { return TYPE; }

  /**
   * Adds nothing to the base behavior; the call is passed straight to the superclass.
   */
  public void encodeFinishing()
    throws Exception
  {
    super.encodeFinishing();
  }

////////////////////////////////////////////////////////////////
// BObixAgent Overrides
////////////////////////////////////////////////////////////////  
  
  public String processAttr(String name, String value)
  {
    // Same rewrite as the gateway agent: "a" becomes "a|virtual:". A null value would become
    // "null|virtual:".
    if (name.equals("href")) 
      return value + "|virtual:";
    return value;
  }  
}
