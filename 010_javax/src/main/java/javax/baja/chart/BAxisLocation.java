/*
 * Frozen enum of the four chart sides, top, bottom, left and right, holding ordinals 0 to 3. The
 * make methods resolve an ordinal or a tag through the range shared by all four instances.
 */
package javax.baja.chart;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Specifies the side of the chart an axis is placed on.
 *
 */
public final class BAxisLocation
  extends BFrozenEnum
{
  public static final int TOP  = 0;
  public static final int BOTTOM = 1;
  public static final int LEFT = 2;
  public static final int RIGHT = 3;
 
  public static final BAxisLocation top
    = new BAxisLocation(TOP);

  public static final BAxisLocation bottom
    = new BAxisLocation(BOTTOM);

  public static final BAxisLocation left
    = new BAxisLocation(LEFT);

  public static final BAxisLocation right
    = new BAxisLocation(RIGHT);

  public final Type getType() { return TYPE; }

  public static final BAxisLocation make(int ordinal)
  {
    // The range reached from top covers every location, so either lookup works from any instance.
    return (BAxisLocation)top.getRange().get(ordinal, false);
  }

  public static final BAxisLocation make(String tag)
  {
    return (BAxisLocation)top.getRange().get(tag);
  }

  private BAxisLocation(int ordinal) { super(ordinal); } 
  public static final Type TYPE = Sys.loadType(BAxisLocation.class);

}
