package com.tridium.nvideo.display;

import com.tridium.nvideo.BVideoNetwork;
import com.tridium.videoDriver.display.VideoDisplayController;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A display that does nothing: it has no controller, so layout and camera calls on it have no
 * effect.
 */
public class BNullVideoDisplay
  extends BVideoDisplay
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////   

  public Type getType() { return TYPE; }
  /**
   * Loaded once per class; getType must return this same instance.
   */
  public static final Type TYPE = Sys.loadType(BNullVideoDisplay.class);

  /**
   * Ties this display to BVideoNetwork as its network type.
   */
  public Type getNetworkType() { return BVideoNetwork.TYPE; }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
////////////////////////////////////////////////////////////////
// Constructor 
////////////////////////////////////////////////////////////////   
   
  public BNullVideoDisplay()
  {
  }
  
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////   
   
  /** Null implementation, always return true */
  public boolean isPanTiltEnabled() { return true; }
  
  /** null override, do nothing */
  public void doPing()
  {
    //Do nothing
  }

////////////////////////////////////////////////////////////////
// BVideoDisplay overrides
////////////////////////////////////////////////////////////////   

  /** null override */
  public VideoDisplayController getVideoDisplayController() { return null; }

}
