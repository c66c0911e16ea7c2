/*
 * Paints sliders as a sunken rectangular track plus a five-sided pointer thumb with small grip
 * ridges. The track and the thumb use the slider's own brushes when set, and fall back to theme
 * control brushes when those brushes are null. paintThumb picks a shape by orientation: horizontal
 * thumbs point down and vertical thumbs point right. On a disabled slider, the outline and the
 * dark edges use softer brushes.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.SliderTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.gx.PolygonGeom;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BSlider;
import javax.baja.ui.enums.BOrientation;

public class PalladiumSliderTheme
    extends PalladiumWidgetTheme
    implements SliderTheme
{
  /**
   * The slider's thickness is fixed at 17 and its thumb's length at 11, the same for every slider.
   */
  public double getFixedWidth(BSlider w) { return 17; }
  
  public double getThumbWidth(BSlider w)
  {
    return 11;
  }

  public void paintTrack(Graphics g,BSlider w,RectGeom track)
  {
    BBrush trackBrush = w.getTrackBrush();
    // A null track brush falls back to the theme's auxiliary brush.
    g.setBrush(trackBrush.isNull() ? getControlAuxiliary() : trackBrush);
    g.fillRect(track.x,track.y,track.width,track.height);

    if( w.getEnabled() )
      g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());
    g.strokeRect(track.x,track.y,track.width,track.height);

    // The shadow goes on the inner top and left and the background brush on the inner bottom and
    // right, so the track looks recessed inside its outline.
    if( w.getEnabled() )
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlAuxiliary());

    g.strokeLine(track.x+1, track.y+1, 
                    track.x+track.width-1, track.y+1);
    g.strokeLine(track.x+1, track.y+1, track.x+1, 
                    track.y+track.height-1);

    g.setBrush(getControlBackground());

    g.strokeLine(track.x+2, track.y+track.height-1, 
                    track.x+track.width-1, track.y+track.height-1);
    g.strokeLine(track.x+track.width-1, 
                    track.y+track.height-1, track.x+track.width-1, track.y+2);
  }

  public void paintThumb(Graphics g,BSlider w,RectGeom thumb)
  {
    if( w.getOrientation() == BOrientation.horizontal )
      paintThumbHoriz(g,w,thumb);
    else
      paintThumbVert(g,w,thumb);
  }

  /**
   * Builds a downward-pointing pentagon: a left side that stops 5 short of the bottom, a tip at
   * the bottom center, and the matching right side. For a thumb 11 wide and 17 high at the origin,
   * the points are (0,0), (0,11), (5,16), (10,11) and (10,0).
   */
  private final void paintThumbHoriz(Graphics g,BSlider w,RectGeom thumb)
  {
    double tx = thumb.x;
    double ty = thumb.y;
    double twidth = thumb.width;
    double theight = thumb.height;
    
    double[] xPoints = new double[5];
    double[] yPoints = new double[5];

    xPoints[0] = tx;
    yPoints[0] = ty;
    xPoints[1] = tx;
    yPoints[1] = ty + theight-6;
    xPoints[2] = tx + (twidth-1)/2;
    yPoints[2] = ty + theight-1;
    xPoints[3] = tx + twidth-1;
    yPoints[3] = ty + theight-6;
    xPoints[4] = tx + twidth-1;
    yPoints[4] = ty;
    
    PolygonGeom poly = new PolygonGeom(xPoints, yPoints,5);
    
    BBrush thumbBrush = w.getThumbBrush();
    // The fill comes before the stroke so it can't cover the outline.
    g.setBrush(thumbBrush.isNull() ? getControlBackground() : thumbBrush);
    g.fill(poly);
    
    if( w.getEnabled() )
      g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());     
    g.stroke(poly);

    // The highlight edges stop at width-3 and height-6, which keeps them inside the outline and
    // above the sloped tip.
    g.setBrush(getControlHighlight());
    g.strokeLine(thumb.x+1, thumb.y+1, thumb.x+thumb.width-3, 
                    thumb.y+1);
    g.strokeLine(thumb.x+1, thumb.y+1, thumb.x+1, 
                    thumb.y+thumb.height-6);

    if( w.getEnabled() )
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlAuxiliary());
    // The shadow runs down the inner right edge and then along the lower right slope toward the
    // tip.
    g.strokeLine(tx+twidth-2, ty+1, tx+twidth-2, 
                    ty+theight-6);
    g.strokeLine(tx+(twidth-1)/2, ty+theight-2, 
                    tx+twidth-2,ty+theight-6);

    // Two grip ridges start 4 in from the corner, each 3 wide and 4 apart. Each ridge has shadow
    // on its top row and left end, with a highlight row just below.
    tx += 4;
    ty += 4;
    g.setBrush(getControlHighlight());
    g.strokeLine(tx,ty+1,tx+2,ty+1);
    g.strokeLine(tx,ty+5,tx+2,ty+5);
    g.setBrush(getControlShadow());
    g.strokeLine(tx,ty,tx,ty+1);
    g.strokeLine(tx,ty+4,tx,ty+5);
    g.strokeLine(tx,ty,tx+2,ty);
    g.strokeLine(tx,ty+4,tx+2,ty+4);
  }

  /**
   * Builds a right-pointing pentagon: a top edge that stops 5 short of the right side, a tip at
   * the right middle, and the matching bottom edge. For a thumb 17 wide and 11 high at the origin,
   * the points are (0,0), (11,0), (16,5), (11,10) and (0,10).
   */
  private final void paintThumbVert(Graphics g,BSlider w,RectGeom thumb)
  {
    double tx = thumb.x;
    double ty = thumb.y;
    double twidth = thumb.width;
    double theight = thumb.height;
    
    double[] xPoints = new double[5];
    double[] yPoints = new double[5];
    
    xPoints[0] = tx;
    yPoints[0] = ty;
    xPoints[1] = tx + twidth-6;
    yPoints[1] = ty;
    xPoints[2] = tx + twidth-1;
    yPoints[2] = ty + (theight-1)/2;
    xPoints[3] = tx + twidth-6;
    yPoints[3] = ty + theight-1;
    xPoints[4] = tx;
    yPoints[4] = ty + theight-1;
    
    PolygonGeom poly = new PolygonGeom(xPoints, yPoints,5);
    
    BBrush thumbBrush = w.getThumbBrush();
    g.setBrush(thumbBrush.isNull() ? getControlBackground() : thumbBrush);
    g.fill(poly);
    
    if( w.getEnabled() )
      g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());     
    g.stroke(poly);

    g.setBrush(getControlHighlight());
    g.strokeLine(tx+1, ty+1, tx+twidth-6, ty+1);
    g.strokeLine(tx+1, ty+1, tx+1, 
                    ty+theight-3);

    if( w.getEnabled() )
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlAuxiliary());
    // The shadow runs along the inner bottom edge and then up the lower right slope toward the
    // tip.
    g.strokeLine(tx+1, ty+theight-2, tx+twidth-6,ty+theight-2);
    g.strokeLine(tx+twidth-2, ty+(theight-1)/2, 
                    tx+twidth-6, ty+theight-2);

    // These are the horizontal thumb's grip ridges turned on their side: shadow on columns tx and
    // tx+4, with highlight columns just to their right.
    tx += 4;
    ty += 4;
    g.setBrush(getControlHighlight());
    g.strokeLine(tx+1, ty, tx+1, ty+2);
    g.strokeLine(tx+5, ty, tx+5, ty+2);
    g.setBrush(getControlShadow());
    g.strokeLine(tx, ty, tx+1, ty);
    g.strokeLine(tx+4, ty, tx+5, ty);
    g.strokeLine(tx, ty, tx, ty+2);
    g.strokeLine(tx+4, ty, tx+4, ty+2);
  }
}
