package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Zoom commands of a camera lens: stop (none), reset, and zooming in or out at three speeds. */
public final class BVideoZoomEnum
  extends BFrozenEnum
{
  /**
   * The private constructor keeps the set of values fixed to the fields declared below.
   */
  private BVideoZoomEnum(int ordinal) { super(ordinal); }
  
  /**
   * NONE and RESET are commands, not movements. Inward speeds are ordinals 2 to 4 and outward
   * speeds are 5 to 7, each ordered fast, medium, slow.
   */
  public static final int NONE = 0;
  public static final int RESET = 1;
  public static final int ZOOM_IN_FAST = 2;
  public static final int ZOOM_IN_MEDIUM = 3;
  public static final int ZOOM_IN_SLOW = 4;
  public static final int ZOOM_OUT_FAST = 5;
  public static final int ZOOM_OUT_MEDIUM = 6;
  public static final int ZOOM_OUT_SLOW = 7;
  
  /**
   * The ordinal constants and these instances must stay paired one to one; each field name is the
   * tag make(String) looks up.
   */
  public static final BVideoZoomEnum none = new BVideoZoomEnum(NONE);
  public static final BVideoZoomEnum reset = new BVideoZoomEnum(RESET);
  public static final BVideoZoomEnum zoomInFast = new BVideoZoomEnum(ZOOM_IN_FAST);
  public static final BVideoZoomEnum zoomInMedium = new BVideoZoomEnum(ZOOM_IN_MEDIUM);
  public static final BVideoZoomEnum zoomInSlow = new BVideoZoomEnum(ZOOM_IN_SLOW);
  public static final BVideoZoomEnum zoomOutFast = new BVideoZoomEnum(ZOOM_OUT_FAST);
  public static final BVideoZoomEnum zoomOutMedium = new BVideoZoomEnum(ZOOM_OUT_MEDIUM);
  public static final BVideoZoomEnum zoomOutSlow = new BVideoZoomEnum(ZOOM_OUT_SLOW);
  
  public static final Type TYPE = Sys.loadType(BVideoZoomEnum.class);
  
  public final Type getType() { return TYPE; }
  
  public static final BVideoZoomEnum make(int ordinal)
  {
    // Any instance's range resolves every ordinal, so none is used only as the access point.
    return (BVideoZoomEnum) none.getRange().get(ordinal, false);
  }
  
  public static final BVideoZoomEnum make(String tag)
  {
    // Tags are the static field names, such as "zoomInFast".
    return (BVideoZoomEnum) none.getRange().get(tag);
  }
}
