/*
 * Converts between a BColor's red, green and blue channels and hue/saturation/brightness triples.
 * toHsb scales each 0-255 channel to the 0-1 range and derives hue from whichever channel is
 * largest. toRgb picks one of six 60-degree hue sectors and builds the channels from brightness
 * and two values interpolated across the sector. It then scales them back to 0-255 by truncation;
 * only the red, green and blue channels are read or produced.
 */
package com.tridium.gx.util;

import javax.baja.gx.BColor;

/**
 * ColorUtil is used to perform under-the-hood color manipulation.
 *
 */
public class ColorUtil
{
      /**
       * Converts a BColor to HSB (hue, saturation, brightness) values.
       *
       * @param c The color to be converted.
       * @return A three-element array containing the HSB values for the color, in the
       *         order hue, saturation, brightness. Hue is in degrees (0-360), saturation
       *         and brightness are in the range 0-1.
       */
      public static
      double[] toHsb
            (
                  BColor  c
            )
      {
            double[]          hsb;
            double            r, g, b, max,
                              min, delta;

            // 255.F is a float literal; each quotient is widened to double.
            r = c.getRed()   / 255.F;
            g = c.getGreen() / 255.F;
            b = c.getBlue()  / 255.F;

            max = Math.max(r, Math.max(g, b));
            min = Math.min(r, Math.min(g, b));

            double h = 0.f, s, v = max;

            // Saturation is the spread divided by the maximum; black (max 0) gets saturation 0,
            // which avoids dividing by zero.
            s =  max != 0 ? (max - min) / max : 0;

            // Grays have no hue, so hue is reported as 0.
            if (s == 0)
            {
                  h = 0;
            }
            else
            {
                  delta = max - min;
                  // Hue is measured from the dominant channel. For orange (255,128,0): r=1,
                  // g≈0.502, b=0 and delta=1, so h=0.502, which becomes about 30.1 degrees after
                  // the *60.
                  if (r == max)
                        h = (g - b) / delta;
                  else
                  if (g == max)
                        h = 2 + (b - r) / delta;
                  else
                  if (b == max)
                        h = 4 + (r - g) / delta;
                  h *= 60;
                  // Red-dominant colors with b > g give a negative hue: (255,0,128) gives about
                  // -30.1, which becomes 329.9.
                  if (h < 0)
                        h += 360;
            }
            hsb = new double[3];
            hsb[0] = h;
            hsb[1] = s;
            hsb[2] = v;

            return hsb;
      }

      /**
       * Converts hue, saturation, and brightness factors to an RGB color.
       *
       * @param hsb An array of color factors
       * (hue, saturation, brightness).
       * @return A BColor equivalent of the color factors.
       */
      public static BColor toRgb
            (
                  double[]    hsb
            )
      {
            BColor      color;
            double            R = 0, G = 0, B = 0;
            int               r, g, b;

            double h = hsb[0];
            double s = hsb[1];
            double v = hsb[2];

            double hTemp, m, n, k, N;
            int hue;

            // With zero saturation all three channels equal the brightness and hue is ignored.
            if (s == 0.f)
            {
                  R = v;
                  G = v;
                  B = v;
            }
            else
            {
                  // 360 is the same hue as 0 and is mapped to it so that floor(h/60) stays in
                  // 0..5. Any other hue outside [0, 360) reaches the default case and throws
                  // IllegalStateException.
                  if (h == 360)
                  {
                        h = 0;
                  }

                  hTemp = h / 60;
                  hue = (int)Math.floor(hTemp);
                  // N is the position within the 60-degree sector; m is the lowest channel, n
                  // falls and k rises across the sector.
                  N = hTemp - hue;

                  m = v * (1.F - s);
                  n = v * (1.F - (s * N));
                  k = v * (1.F - (s * (1.F - N)));

                  // Each sector fixes which channel is at full brightness. For h=90, s=1, v=1:
                  // hTemp=1.5, so hue=1 and N=0.5, giving m=0 and n=0.5, so R=0.5, G=1, B=0.
                  switch (hue)
                  {
                        case (0)  :
                        {
                              R = v;
                              G = k;
                              B = m;
                              break;
                        }

                        case (1)  :
                        {
                              R = n;
                              G = v;
                              B = m;
                              break;
                        }

                        case (2)  :
                        {
                              R = m;
                              G = v;
                              B = k;
                              break;
                        }

                        case (3)  :
                        {
                              R = m;
                              G = n;
                              B = v;
                              break;
                        }

                        case (4)  :
                        {
                              R = k;
                              G = m;
                              B = v;
                              break;
                        }

                        case (5)  :
                        {
                              R = v;
                              G = m;
                              B = n;
                              break;
                        }

                        default   :
                        {
                              throw new IllegalStateException("Invalid value: " + hue);
                        }
                  }
            }

            // Channels are truncated, not rounded, so 0.5*255 gives 127; a round trip through
            // toHsb and toRgb can lose one step per channel.
            r = (int)(R * 255.F);
            g = (int)(G * 255.F);
            b = (int)(B * 255.F);

            color = BColor.make(r, g, b);
            return color;
      }
}
