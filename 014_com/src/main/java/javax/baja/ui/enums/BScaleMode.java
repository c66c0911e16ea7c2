package javax.baja.ui.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BScaleMode extends BFrozenEnum
{

  /**
   * These ordinals are what make(int) takes, and each instance below is built from one of them.
   */
  public static final int NONE = 0;
  public static final int FIT = 1;
  public static final int FIT_RATIO = 2;
  public static final int ZOOM = 3;

  public static final BScaleMode none = new BScaleMode(NONE);
  public static final BScaleMode fit = new BScaleMode(FIT);
  public static final BScaleMode fitRatio = new BScaleMode(FIT_RATIO);
  public static final BScaleMode zoom = new BScaleMode(ZOOM);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScaleMode.class);

  public static BScaleMode make(int ordinal) { return (BScaleMode)none.getRange().get(ordinal, false); }

  public static BScaleMode make(String tag) { return (BScaleMode)none.getRange().get(tag); }

  private BScaleMode(int ordinal) { super(ordinal); }

  /**
   * none, so content is not scaled by default.
   */
  public static final BScaleMode DEFAULT = none;
}
