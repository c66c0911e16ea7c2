/*
 * Draws time labels beside a BDaySlider, one per entry in the slider's unitLines, each placed at
 * the y the slider maps that time to. Each label is right-aligned against a right margin.
 * Preferred width is the widest label plus the left and right padding; preferred height is the
 * slider's own, computed first. Font and text brush come from the static font and theme on
 * BDaySlider.
 */
package com.tridium.schedule.ui;

import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BSliderLabels draws the tick labels that correspond
 * to the ticks of a BDaySlider.
 */
public class BSliderLabels
  extends BWidget
{

  /**
   * left and right are padding in pixels; right is also the gap between each label's end and this
   * widget's right edge.
   */
  public BSliderLabels(BDaySlider slider, double left, double right)
  {
    init();

    this.slider = slider;
    this.left   = left;
    this.right  = right;
  }

  private final void init()
  {
    left  = 0;
    right = 0;
  }

  ///////////////////////////////////////////////////////////////////////////
  // BWidget
  ///////////////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public void computePreferredSize()
  {
    double w = 0;
    String s;
    int[] lines = slider.unitLines;

    int count = lines.length;
    int time;
    while(0 <= --count)
    {
      time = lines[count];
      s = slider.getUnitLabel(time);
      // For example, a 30-pixel label with left 4 and right 6 asks for a width of 40.
      w = Math.max(w, BDaySlider.font.width(s)+left+right);
    }

    // we need the slider to compute pref size first
    slider.computePreferredSize();

    setPreferredSize(w, slider.getPreferredHeight());
  }


  public void paint(Graphics g)
  {
    int[] lines = slider.unitLines;

    g.setBrush(BDaySlider.widgetTheme.getTextBrush());
    g.setFont(BDaySlider.font);

    // With no unit lines only the brush and font are set and nothing is drawn.
    if(lines != null)
    {
      double w    = getWidth();
      double h    = getHeight();

      // sliderLabelsHt is how much taller this widget is than the slider, e.g. 200 minus 190 gives
      // 10.
      double sliderLabelsHt = h-slider.getHeight();

      double dx   = w-right;
      double dy   = h-sliderLabelsHt;
      // Baseline offset below each tick: the font's max descent plus half of the extra height, so
      // 10 extra pixels add 5.
      double dh   = BDaySlider.font.getMaxDescent()+sliderLabelsHt/2;

      int count = lines.length;

      int time;
      double y;
      String s;
      while(0 <= --count)
      {
        time  = lines[count];
        y     = slider.unitToY(time);

        // right-align each label
        s     = slider.getUnitLabel(time);
        // The label's right edge lands at width minus right, e.g. width 50, right 6 and a 30-pixel
        // label start at x 14.
        g.drawString(s, dx-BDaySlider.font.width(s), y+dh);
      }
    }
  }

  /////////////////////////////////////////////////////////////////
  // fields
  /////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSliderLabels.class);

  // for positioning purposes
  private double left;
  private double right;

  private BDaySlider slider;
}
