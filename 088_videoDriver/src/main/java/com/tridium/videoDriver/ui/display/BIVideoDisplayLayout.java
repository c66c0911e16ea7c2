package com.tridium.videoDriver.ui.display;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Marks a display layout enum so a video display view can push the layout to the display device;
 * getNumberOfSegments bounds how many cameras a layout can hold.
 */
public interface BIVideoDisplayLayout extends BInterface
{
  /**
   * The number of slots or cells available in the layout
   */
  public int getNumberOfSegments();
  
  /**
   * In order to use multiple display layout classes in one multistream viewer widget,
   * this method provides access to the simplest single segment version
   */
  public BIVideoDisplayLayout getSingleSegmentLayout();

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /** Generated code - do not modify */

  // Currently there are no slots or actions on this interface

  public static final Type TYPE = begin$TYPE();

  static Type begin$TYPE()
  {
    Class cls = VideoDisplayLayoutClassLoader.layoutClass;
    if (cls == null)
    {
      // The array form of the name is loaded and then reduced to its component type, so the
      // interface itself comes back.
      cls = VideoDisplayLayoutClassLoader.classForName("[Lcom.tridium.videoDriver.ui.display.BIVideoDisplayLayout;", false);
      // The result is cached in a shared static, so later lookups skip Class.forName.
      VideoDisplayLayoutClassLoader.layoutClass = cls;
    }
    return Sys.loadType(cls);
  }

//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


}
