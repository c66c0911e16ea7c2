/*
 * Turns a brush with a solid paint into a vertical linear gradient running from a slightly lighter
 * to a slightly darker shade of its colour, and returns any other brush unchanged.
 */
package com.tridium.chart;

import com.tridium.gx.util.ColorUtil;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;

public class ChartUtil
{
  
  
  public static BBrush makeGradient( BBrush original )
  {
    if( original.getPaint() instanceof BBrush.Solid )
    {
      final BColor orgColor = ((BBrush.Solid)original.getPaint()).getColor();
      final double[] hsb = ColorUtil.toHsb( orgColor );
      final double brightness = hsb[2];
      // Brightness is shifted 0.1 each way and clamped to 0..1, so brightness 0.95 gives 1.0
      // lightened and 0.85 darkened.
      hsb[2] = brightness + 0.1;
      if( hsb[2] > 1.0 ) hsb[2] = 1.0;
      final BColor lightened = ColorUtil.toRgb( hsb );
      hsb[2] = brightness - 0.1;
      if( hsb[2] < 0.0 ) hsb[2] = 0.0;
      final BColor darkened = ColorUtil.toRgb( hsb );
      final StringBuffer buf = new StringBuffer();
      buf.append("linearGradient(angle(-90)");
      buf.append(" stop(0% ").append(orgColor).append(")");
      buf.append(" stop(0% ").append(lightened).append(")");
      buf.append(" stop(100% ").append(darkened).append(")");
      buf.append(")");
      return BBrush.make( buf.toString() );
    }
    return original;
  }
}
