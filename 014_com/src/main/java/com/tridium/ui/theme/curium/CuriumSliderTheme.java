/*
 * Paints a slider in the Curium look and gives the fixed sizes the slider layout uses. paintTrack
 * draws the track as a filled rectangle with an outline and a one-pixel inner bevel. paintThumb
 * picks a horizontal or vertical thumb shape from the slider's orientation. Each thumb is a
 * five-point polygon: a rectangle ending in a point, filled, outlined, bevelled and marked with
 * two small grip marks. The thumb and track brushes set on the slider are used when they are not
 * null; otherwise the theme's control colours are used, and enabled state picks darker or lighter
 * edge colours.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.SliderTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.gx.PolygonGeom;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BSlider;
import javax.baja.ui.enums.BOrientation;

public class CuriumSliderTheme
    extends CuriumWidgetTheme
    implements SliderTheme
{

  @Override
  public double getFixedWidth(BSlider slider)
  {
    // Constant for every slider, whatever its orientation or state; the thumb width below is 11 of
    // these 17.
    return 17;
  }

  @Override
  public double getThumbWidth(BSlider slider)
  {
    return 11;
  }

  @Override
  public void paintTrack(Graphics g, BSlider s, RectGeom tr)
  {
    // trackBrush property
    BBrush b = s.getTrackBrush();
    // A null track brush on the slider falls back to the theme's auxiliary control colour, so an
    // unset property still gives a filled track.
    g.setBrush(b.isNull() ? getControlAuxiliary() : b);
    g.fillRect(tr.x, tr.y, tr.width, tr.height);

    // The outline is drawn after the fill so it sits on top of the fill's edge; a disabled slider
    // gets the softer shadow colour instead of the foreground colour.
    if (s.getEnabled())
      g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());
    g.strokeRect(tr.x, tr.y, tr.width, tr.height);

    // - left/top inside
    if (s.getEnabled())
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlAuxiliary());
    // These lines sit one pixel inside the top and left edges, giving the track a recessed look
    // against the lighter bottom and right lines below.
    g.strokeLine(tr.x + 1, tr.y + 1, tr.x + tr.width - 1, tr.y + 1);
    g.strokeLine(tr.x + 1, tr.y + 1, tr.x + 1, tr.y + tr.height - 1);

    // - right/bot outside
    g.setBrush(getControlBackground());
    // The bottom line starts at x + 2 and the right line stops at y + 2, so neither reaches the
    // corner where the inner top and left lines meet.
    g.strokeLine(tr.x + 2, tr.y + tr.height - 1, tr.x + tr.width - 1, tr.y + tr.height - 1);
    g.strokeLine(tr.x + tr.width - 1, tr.y + tr.height - 1, tr.x + tr.width - 1, tr.y + 2);
  }

  @Override
  public void paintThumb(Graphics g, BSlider s, RectGeom tr)
  {
    // Any orientation other than horizontal is painted with the vertical thumb.
    if (s.getOrientation() == BOrientation.horizontal)
      paintThumbHoriz(g, s, tr);
    else paintThumbVert(g, s, tr);

  }

  private final void paintThumbHoriz(Graphics g, BSlider s, RectGeom tr)
  {
    double x = tr.x;
    double y = tr.y;
    double w = tr.width;
    double h = tr.height;

    // draw rectangle with a triangle at its base
    double[] xpoints = new double[5];
    double[] ypoints = new double[5];
    // Example with tr at (0, 0), width 11 and height 17: the points are (0,0), (0,11), (5,16),
    // (10,11), (10,0), a rectangle whose bottom 5 pixels taper to a point at the centre.
    xpoints[0] = x;
    ypoints[0] = y;
    xpoints[1] = x;
    ypoints[1] = y + h - 6;
    xpoints[2] = x + ((w - 1) / 2);
    ypoints[2] = y + h - 1;
    xpoints[3] = x + w - 1;
    ypoints[3] = y + h - 6;
    xpoints[4] = x + w - 1;
    ypoints[4] = y;
    PolygonGeom pgon = new PolygonGeom(xpoints, ypoints, 5);

    // thumbBrush property
    BBrush b = s.getThumbBrush();
    // Falls back to the control background colour when the slider's thumb brush is null.
    g.setBrush(b.isNull() ? getControlBackground() : b);
    g.fill(pgon);

    if (s.getEnabled())
      g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());
    g.stroke(pgon);

    // left,top inside
    g.setBrush(getControlHighlight());
    // The highlight stops at width - 3 and height - 6 so it stays inside the outline and ends
    // before the taper begins.
    g.strokeLine(tr.x + 1, tr.y + 1, tr.x + tr.width - 3, tr.y + 1);
    g.strokeLine(tr.x + 1, tr.y + 1, tr.x + 1, tr.y + tr.height - 6);

    // right,bot inside
    if (s.getEnabled())
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlAuxiliary());
    g.strokeLine(x + w - 2, y + 1, x + w - 2, y + h - 6);
    // The second shadow line follows the right half of the taper, from the tip at the bottom
    // centre up to where the right side ends.
    g.strokeLine(x + ((w - 1) / 2), y + h - 2, x + w - 2, y + h - 6);

    // grip marks
    x = x + 4;
    y = y + 4;
    double wd = 1;
    double dia = 2;
    g.setBrush(getControlHighlight());
    g.strokeLine(x, y + wd, x + dia, y + wd);
    g.strokeLine(x, y + wd * 5, x + dia, y + wd * 5);
    g.setBrush(getControlShadow());
    g.strokeLine(x, y, x, y + wd);
    g.strokeLine(x, y + wd * 4, x, y + wd * 5);
    g.strokeLine(x, y, x + dia, y);
    g.strokeLine(x, y + wd * 4, x + dia, y + wd * 4);
  }

  private final void paintThumbVert(Graphics g, BSlider s, RectGeom tr)
  {
    double x = tr.x;
    double y = tr.y;
    double w = tr.width;
    double h = tr.height;

    // draw rectangle with a triangle at its right side
    double[] xpoints = new double[5];
    double[] ypoints = new double[5];
    xpoints[0] = x;
    ypoints[0] = y;
    // Mirrors the horizontal shape: with width 17 and height 11 at (0, 0) the points are (0,0),
    // (11,0), (16,5), (11,10), (0,10), tapering to the right.
    xpoints[1] = x + w - 6;
    ypoints[1] = y;
    xpoints[2] = x + w - 1;
    ypoints[2] = y + ((h - 1) / 2);
    xpoints[3] = x + w - 6;
    ypoints[3] = y + h - 1;
    xpoints[4] = x;
    ypoints[4] = y + h - 1;
    PolygonGeom pgon = new PolygonGeom(xpoints, ypoints, 5);

    BBrush b = s.getThumbBrush();
    g.setBrush(b.isNull() ? getControlBackground() : b);
    g.fill(pgon);

    if (s.getEnabled())
      g.setBrush(getControlForeground());
    else
      g.setBrush(getControlShadow());
    g.stroke(pgon);

    // left, top
    g.setBrush(getControlHighlight());
    g.strokeLine(x + 1, y + 1, x + w - 6, y + 1);
    g.strokeLine(x + 1, y + 1, x + 1, y + h - 3);

    // right, bot
    if (s.getEnabled())
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlAuxiliary());
    g.strokeLine(x + 1, y + h - 2, x + w - 6, y + h - 2);
    // This diagonal shadow follows the lower half of the taper, from the right-hand tip down to
    // where the bottom edge ends.
    g.strokeLine(x + w - 2, y + ((h - 1) / 2), x + w - 6, y + h - 2);

    // grip marks
    x = x + 4;
    y = y + 4;
    double wd = 1;
    double dia = 2;
    g.setBrush(getControlHighlight());
    // The grip marks are the horizontal ones turned on their side: each is 2 tall with a shadow
    // left edge and top end and a highlight right edge, the two starting at x + 4 and x + 8.
    g.strokeLine(x + wd, y, x + wd, y + dia);
    g.strokeLine(x + wd * 5, y, x + wd * 5, y + dia);
    g.setBrush(getControlShadow());
    g.strokeLine(x, y, x + wd, y);
    g.strokeLine(x + wd * 4, y, x + wd * 5, y);
    g.strokeLine(x, y, x, y + dia);
    g.strokeLine(x + wd * 4, y, x + wd * 4, y + dia);

  }

}
