/*
 * A playback multistream that lives under a video display and offers that display every camera of
 * the device system that owns it. Its type is resolved lazily: the array class named in begin$TYPE
 * is loaded once, reduced to its element class and cached in multistreamClass. doGetAllCameras
 * climbs from the parent display to its display device ext, then to that ext's parent system, and
 * reads the camera ext from there.
 */
package com.tridium.videoDriver.ui.display;

import com.tridium.videoDriver.BIVideoDeviceSystem;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.camera.BVideoPlaybackMultistream;
import com.tridium.videoDriver.display.BIVideoDisplay;
import com.tridium.videoDriver.display.BIVideoDisplayDeviceExt;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class is the multistream for each video display.
 */
public class BVideoDisplayMultistream
  extends BVideoPlaybackMultistream
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /** Generated code - do not modify */

  // Currently there are no slots or actions on this interface

  public static final Type TYPE = begin$TYPE();

  private static Type begin$TYPE()
  {
    Class cls = multistreamClass;
    if (cls == null)
    {
      // With component set to false, classForName returns the element class of the named array
      // class, not the array class itself.
      cls = classForName("[Lcom.tridium.videoDriver.ui.display.BVideoDisplayMultistream;", false);
      multistreamClass = cls;
    }
    return Sys.loadType(cls);
  }

  @Override
  public javax.baja.sys.Type getType() { return TYPE; }

  public BOrdList doGetAllCameras()
  {
    // The parent must be a BIVideoDisplay, and the display ext's parent must be a
    // BIVideoDeviceSystem; otherwise these casts throw ClassCastException.
    BIVideoDisplay display = (BIVideoDisplay) this.getParent();
    BIVideoDisplayDeviceExt dispDevExt = display.getDisplayDeviceExt();
    BComplex dispDevExt_complex = dispDevExt.asObject().asComplex();

    BIVideoDeviceSystem system = (BIVideoDeviceSystem) dispDevExt_complex.getParent();    
    BIVideoCamera[] allCameras = system.getCameraExt().getAllCameras();    
    
    Array a = new Array(BOrd.class);
    for(int i=0; i<allCameras.length; i++)
      a.add( allCameras[i].asObject().asComponent().getSlotPathOrd() );
    
    // The Array was built for BOrd, so trim yields a BOrd[] sized to the number of cameras; no
    // cameras gives an empty list.
    return BOrdList.make( (BOrd[]) a.trim() );
  }
 
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  static Class classForName(String className, boolean component)
  {
    try
    {
      Class c = Class.forName(className);
      if (!component) c = c.getComponentType();
      return c;
    }
    catch (ClassNotFoundException e)
    {
      String s = e.getMessage();
      throw new NoClassDefFoundError(s);
    }
  }

  /**
   * Holds the element class after the first type lookup, so the class is loaded only once.
   */
  static Class multistreamClass;

}
