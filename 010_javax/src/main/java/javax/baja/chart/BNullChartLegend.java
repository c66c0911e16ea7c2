/*
 * A chart legend that reports itself as null and asks for no space.
 */
package javax.baja.chart;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNullChartLegend is a legend that takes up no space.
 */
public class BNullChartLegend
  extends BChartLegend
{

 public boolean isNull() { return true; }

  public void computePreferredSize()
  { 
    // Zero width and height, so layout gives this legend no room.
    setPreferredSize(0, 0);
  }
 
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullChartLegend.class);

}
