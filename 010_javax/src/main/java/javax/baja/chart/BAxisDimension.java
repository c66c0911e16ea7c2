/*
 * Frozen enum of the two axis orientations, x horizontal and y vertical, with ordinal constants.
 * The make methods look values up by ordinal or tag through the range shared by both instances.
 */
package javax.baja.chart;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Specifies the axis dimension.
 *
 */
public final class BAxisDimension
  extends BFrozenEnum
{ 
  /**
   * X is a horizontal axis.
   */
  public static final int X  = 0;
  
  /**
   * Y is a vertical axis.
   */
  public static final int Y = 1;
  
  public static final BAxisDimension x
    = new BAxisDimension(X);
  
  public static final BAxisDimension y
    = new BAxisDimension(Y);
  
  @Override
  public final Type getType() { return TYPE; }

  public static final BAxisDimension make(int ordinal)
  {
    // The range reached from x covers every value of this enum, so it serves both lookups.
    return (BAxisDimension)x.getRange().get(ordinal, false);
  }
  
  public static final BAxisDimension make(String tag)
  {
    return (BAxisDimension)x.getRange().get(tag);
  }
  
  private BAxisDimension(int ordinal) { super(ordinal); }     
  public static final Type TYPE = Sys.loadType(BAxisDimension.class);

}
