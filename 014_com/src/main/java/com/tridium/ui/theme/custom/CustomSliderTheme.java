/*
 * Paints a slider as a sunken track rectangle and a five-point thumb that points down on a
 * horizontal slider and right on a vertical one. The track and thumb backgrounds come from the
 * slider's own brushes when set, otherwise from theme values. Bevel and outline colors come from
 * the control colors or from select with "thumb" keys. The fixed and thumb widths start at 17 and
 * 11 and are then registered from "track width" and "thumb width".
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.SliderTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.gx.PolygonGeom;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BSlider;
import javax.baja.ui.enums.BOrientation;

/**
 * Slider theme.
 */
public class CustomSliderTheme
  extends CustomWidgetTheme
  implements SliderTheme
{
  String getNSSSelector()
  {
    return "slider";
  }

  /**
   * Get fixed width or height for this slider.
   */
  public double getFixedWidth(BSlider slider) { return getFixedWidth(); }

  /**
   * Get fixed width or height for slider's thumb.
   */
  public double getThumbWidth(BSlider slider) { return getThumbWidth(); }

////////////////////////////////////////////////////////////////
// Dimensions
////////////////////////////////////////////////////////////////

  /**
   * Get the fixedWidth.
   */
  public double getFixedWidth() { return fixedWidth; }

  /**
   * Set the fixedWidth property.
   */
  public void setFixedWidth(double fixedWidth) { this.fixedWidth = fixedWidth; }

  /**
   * Get the thumb width.
   */
  public double getThumbWidth() { return thumbWidth; }

  /**
   * Set the thumb width property.
   */
  public void setThumbWidth(double thumbWidth) { this.thumbWidth = thumbWidth; }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Paint the slider track.
   *
   * @param g Graphics to paint into.
   * @param slider BSlider to paint.
   * @param bounds Rectangular bounds to paint into.
   */
  public void paintTrack(Graphics g, BSlider slider, RectGeom bounds)
  {
    BBrush b = slider.getTrackBrush();
    // A null track brush on the slider falls back to the theme's control background.
    if (b.isNull())
    {
      b = getControlBackground(slider);
    }
    g.setBrush(b);
    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    
    g.setBrush(getControlForeground(slider));
    g.strokeRect(bounds.x, bounds.y, bounds.width, bounds.height);

    // Shadow along the top and left just inside the outline and highlight along the bottom and
    // right make the track look recessed.
    g.setBrush(getControlShadow(slider));
    g.strokeLine(bounds.x+1, bounds.y+1,
                 bounds.x+bounds.width-1, bounds.y+1);
    g.strokeLine(bounds.x+1, bounds.y+1,
                 bounds.x+1, bounds.y+bounds.height-1);

    g.setBrush(getControlHighlight(slider));
    g.strokeLine(bounds.x+2,               bounds.y+bounds.height-1,
                 bounds.x+bounds.width-1,  bounds.y+bounds.height-1);
    g.strokeLine(bounds.x+bounds.width-1,  bounds.y+bounds.height-1,
                 bounds.x+bounds.width-1,  bounds.y+2);
  }

  /**
   * Paint the slider thumb.
   *
   * @param g Graphics to paint into.
   * @param slider BSlider to paint.
   * @param bounds Rectangular bounds to paint into.
   */
  public void paintThumb(Graphics g, BSlider slider, RectGeom bounds)
  {
    // Any orientation other than horizontal takes the vertical path.
    if (slider.getOrientation() == BOrientation.horizontal)
      paintThumbHoriz(g, slider, bounds);
    else
      paintThumbVert(g, slider, bounds);
  }

  private final void paintThumbHoriz(Graphics g, BSlider slider, RectGeom bounds)
  {
    double x = bounds.x;
    double y = bounds.y;
    double w = bounds.width;
    double h = bounds.height;
  
    double[] hx = new double[5];
    double[] hy = new double[5];
    hx[0] = x;       hy[0] = y;
    hx[1] = x;       hy[1] = y+h-6;
    // Pentagon with its point at the bottom center: for bounds 0,0,11,17 the points are (0,0),
    // (0,11), (5,16), (10,11), (10,0).
    hx[2] = x+(w-1)/2; hy[2] = y+h-1;
    hx[3] = x+w-1;   hy[3] = y+h-6;
    hx[4] = x+w-1;   hy[4] = y;
    PolygonGeom hexa = new PolygonGeom(hx, hy, 5);
    
    BBrush b = slider.getThumbBrush();
    // The slider's thumb brush wins; only a null brush falls back to "thumb background-color".
    if (b.isNull())
    {
      b = (BBrush)select(slider, "thumb background-color");
    }

    // background    
    g.setBrush(b);
    // Fill comes first and the outline after it, so the fill does not cover the stroke.
    g.fill(hexa);

    // outline
    g.setBrush((BBrush)select(slider, "thumb outline"));
    g.stroke(hexa);

    // top + left edges
    g.setBrush((BBrush)select(slider, "thumb highlight"));
    // Highlight goes on the top and left edges, shadow on the right edge and the lower-right
    // slope; the lower-left slope gets only the outline.
    g.strokeLine(bounds.x+1, bounds.y+1, bounds.x+bounds.width-3, bounds.y+1);
    g.strokeLine(bounds.x+1, bounds.y+1, bounds.x+1, bounds.y+bounds.height-6);

    // bottom + right edges
    g.setBrush((BBrush)select(slider, "thumb shadow"));
    g.strokeLine(x+w-2,          y+1,
                 x+w-2,          y+h-6);
    g.strokeLine(x+(w-1)/2,      y+h-2,
                 x+w-2,          y+h-6);

    // pebbles
    double px = x+4;
    // Two small marks, four pixels apart vertically, near the top-left: each is a 3-pixel shadow
    // line with a highlight line one pixel below it.
    double py = y+4;

    g.setBrush((BBrush)select(slider, "thumb highlight"));
    g.strokeLine(px,   py+1,  px+2,  py+1);
    g.strokeLine(px,   py+5,  px+2,  py+5);
    g.setBrush((BBrush)select(slider, "thumb shadow"));
    g.strokeLine(px,   py,    px,    py+1);
    g.strokeLine(px,   py+4,  px,    py+5);

    g.strokeLine(px,   py,    px+2,  py);
    g.strokeLine(px,   py+4,  px+2,  py+4);
  }

  private final void paintThumbVert(Graphics g, BSlider slider, RectGeom bounds)
  {
    double x = bounds.x;
    double y = bounds.y;
    double w = bounds.width;
    double h = bounds.height;

    double[] hx = new double[5];
    double[] hy = new double[5];
    hx[0] = x;         hy[0] = y;
    hx[1] = x+w-6;     hy[1] = y;
    // The same shape turned to point right: for bounds 0,0,17,11 the points are (0,0), (11,0),
    // (16,5), (11,10), (0,10).
    hx[2] = x+w-1;     hy[2] = y+(h-1)/2;
    hx[3] = x+w-6;     hy[3] = y+h-1;
    hx[4] = x;         hy[4] = y+h-1;
    PolygonGeom hexa = new PolygonGeom(hx, hy, 5);
    
    BBrush b = slider.getThumbBrush();
    if (b.isNull())
    {
      b = (BBrush)select(slider, "thumb background-color");
    }

    // background    
    g.setBrush(b);
    g.fill(hexa);

    // outline
    g.setBrush((BBrush)select(slider, "thumb outline"));
    g.stroke(hexa);

    // top + left edges
    g.setBrush((BBrush)select(slider, "thumb highlight"));
    g.strokeLine(x+1, y+1, x+w-6, y+1);
    g.strokeLine(x+1, y+1, x+1, y+h-3);

    // bottom + right edges
    g.setBrush((BBrush)select(slider, "thumb shadow"));
    g.strokeLine(x+1,    y+h-2,    x+w-6,  y+h-2);
    // Shadow on the bottom edge and the lower-right slope; the upper-right slope keeps only the
    // outline.
    g.strokeLine(x+w-2,  y+(h-1)/2, x+w-6,  y+h-2);

    // pebbles
    double px = x+4;
    // The marks here are vertical and four pixels apart horizontally, mirroring the horizontal
    // thumb.
    double py = y+4;

    g.setBrush((BBrush)select(slider, "thumb highlight"));
    g.strokeLine(px+1,  py,    px+1,  py+2);
    g.strokeLine(px+5,  py,    px+5,  py+2);
    g.setBrush((BBrush)select(slider, "thumb shadow"));
    g.strokeLine(px,  py,    px+1,  py);
    g.strokeLine(px+4,  py,    px+5,  py);

    g.strokeLine(px,    py,    px,    py+2);
    g.strokeLine(px+4,  py,    px+4,  py+2);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  private final void initDefaults()
  {
    this.fixedWidth = 17;
    this.thumbWidth = 11;
  }

  private double fixedWidth;
  private double thumbWidth;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public CustomSliderTheme()
  {
    // initDefaults runs first, so fixedWidth and thumbWidth hold 17 and 11 before reg binds them
    // to "track width" and "thumb width"; reg is given no fallback string.
    initDefaults();
    NSS nss = getNSS().selectNode("slider");
    reg(nss, "fixedWidth", "track width");
    reg(nss, "thumbWidth", "thumb width");
  }

}
