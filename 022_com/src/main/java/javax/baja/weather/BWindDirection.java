package javax.baja.weather;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The direction the wind blows from, to the nearest of the eight compass points, or variable.
 */
public final class BWindDirection extends BFrozenEnum
{

  /**
   * Ordinals run from 0 to 8. The eight points go clockwise from north, so adjacent ordinals are
   * 45 degrees apart, and VARIABLE comes after them.
   */
  public static final int NORTH = 0;

  public static final int NORTHEAST = 1;

  public static final int EAST = 2;

  public static final int SOUTHEAST = 3;

  public static final int SOUTH = 4;

  public static final int SOUTHWEST = 5;

  public static final int WEST = 6;

  public static final int NORTHWEST = 7;

  public static final int VARIABLE = 8;

  public static final BWindDirection north = new BWindDirection(NORTH);

  public static final BWindDirection northeast = new BWindDirection(NORTHEAST);

  public static final BWindDirection east = new BWindDirection(EAST);

  public static final BWindDirection southeast = new BWindDirection(SOUTHEAST);

  public static final BWindDirection south = new BWindDirection(SOUTH);

  public static final BWindDirection southwest = new BWindDirection(SOUTHWEST);

  public static final BWindDirection west = new BWindDirection(WEST);

  public static final BWindDirection northwest = new BWindDirection(NORTHWEST);

  public static final BWindDirection variable = new BWindDirection(VARIABLE);

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWindDirection.class);

  /**
   * Both make methods look up the range of one constant. Any ordinal from 0 to 8 or a tag of that
   * range gives its constant.
   */
  public static final BWindDirection make(int ordinal) { return (BWindDirection)north.getRange().get(ordinal, false); }

  public static final BWindDirection make(String tag) { return (BWindDirection)north.getRange().get(tag); }

  /**
   * North, ordinal 0.
   */
  public static final BWindDirection DEFAULT = north;

  private BWindDirection(int ordinal) { super(ordinal); }

}
