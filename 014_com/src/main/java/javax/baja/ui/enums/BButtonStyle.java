package javax.baja.ui.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BButtonStyle extends BFrozenEnum
{

  /**
   * These ordinals are what make(int) takes, and each instance below is built from one of them.
   */
  public static final int NORMAL = 0;
  public static final int TOOL_BAR = 1;
  public static final int HYPERLINK = 2;
  public static final int NONE = 3;

  public static final BButtonStyle normal = new BButtonStyle(NORMAL);
  public static final BButtonStyle toolBar = new BButtonStyle(TOOL_BAR);
  public static final BButtonStyle hyperlink = new BButtonStyle(HYPERLINK);
  public static final BButtonStyle none = new BButtonStyle(NONE);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BButtonStyle.class);

  public static BButtonStyle make(int ordinal) { return (BButtonStyle)normal.getRange().get(ordinal, false); }

  public static BButtonStyle make(String tag) { return (BButtonStyle)normal.getRange().get(tag); }

  private BButtonStyle(int ordinal) { super(ordinal); }

  /**
   * normal is the style used by default.
   */
  public static final BButtonStyle DEFAULT = normal;
}
