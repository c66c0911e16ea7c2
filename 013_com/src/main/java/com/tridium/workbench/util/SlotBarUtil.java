/*
 * Builds and caches gradient-filled bar images for slots, picking a color scheme by slot kind
 * (action, then topic, else property) and a normal or highlighted variant. Each getter reads a
 * static per-variant array indexed by width in units, and on a miss calls makeBar once and stores
 * the result. Bars are wixels times wixel pixels wide and a fixed two wixels tall.
 */
package com.tridium.workbench.util;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.sys.Slot;
import javax.baja.ui.BWidget;

public class SlotBarUtil
{
  /**
   * Pixel size of one width unit; makeBar multiplies it by the unit count for width and doubles it
   * for height, so bars are 24 pixels tall.
   */
  public static final int wixel = 12;

  public static final BColor propertyBg1 = BColor.make(167,167,213);
  public static final BColor propertyBg2 = BColor.make(210,210,234);
  public static final BColor actionBg1   = BColor.make(30,211,30);
  public static final BColor actionBg2   = BColor.make(210,254,210);
  public static final BColor topicBg1    = BColor.make(181,182,59);
  public static final BColor topicBg2    = BColor.make(227,227,193);

  /**
   * Normal gradients run from the lighter shade at the first stop to the darker one at the last;
   * the highlight brushes below run from white to the lighter shade.
   */
  public static final BBrush propertyGradient         = makeGradient(propertyBg2, propertyBg1);
  public static final BBrush actionGradient           = makeGradient(actionBg2, actionBg1);
  public static final BBrush topicGradient            = makeGradient(topicBg2, topicBg1);
  public static final BBrush propertyHighlightGradient= makeGradient(BColor.white, propertyBg2);
  public static final BBrush actionHighlightGradient  = makeGradient(BColor.white, actionBg2);
  public static final BBrush topicHighlightGradient   = makeGradient(BColor.white, topicBg2);

  private static BBrush makeGradient(BColor c1, BColor c2)
  {
    // Two-stop linear gradient with c1 at the first stop and c2 at the last.
    return BBrush.makeLinearGradient(new BBrush.Stop[] { BBrush.stop(0.0,c1), BBrush.stop(100.0, c2) });
  }

  /**
   * Indexed directly by width in units, so wixels must be 0 to 255; any other value throws
   * ArrayIndexOutOfBoundsException.
   */
  private static BImage[] propertyBars   = new BImage[256];
  private static BImage[] actionBars     = new BImage[256];
  private static BImage[] topicBars      = new BImage[256];

  private static BImage[] highlightPropertyBars   = new BImage[256];
  private static BImage[] highlightActionBars     = new BImage[256];
  private static BImage[] highlightTopicBars      = new BImage[256];

  public static BImage getSlotBar(BWidget target, Slot slot, int wixels)
  {
    // Action is checked before topic, and any slot that is neither gets the property bar.
    if (slot.isAction())
      return getActionBar(target, wixels);
    if (slot.isTopic())
      return getTopicBar(target, wixels);
    return getPropertyBar(target, wixels);
  }

  public static BImage getHighlightSlotBar(BWidget target, Slot slot, int wixels)
  {
    if (slot.isAction())
      return getHighlightActionBar(target, wixels);
    if (slot.isTopic())
      return getHighlightTopicBar(target, wixels);
    return getHighlightPropertyBar(target, wixels);
  }

  public static BImage getPropertyBar(BWidget target, int wixels)
  {
    // The first call for a width builds and stores the bar; later calls for that width return the
    // same image whatever target is passed.
    BImage bar = propertyBars[wixels];
    if (bar == null)
      bar = propertyBars[wixels] = makeBar(target,wixels,propertyGradient);
    return bar;
  }

  public static BImage getActionBar(BWidget target, int wixels)
  {
    BImage bar = actionBars[wixels];
    if (bar == null)
      bar = actionBars[wixels] = makeBar(target,wixels,actionGradient);
    return bar;
  }

  public static BImage getTopicBar(BWidget target, int wixels)
  {
    BImage bar = topicBars[wixels];
    if (bar == null)
      bar = topicBars[wixels] = makeBar(target,wixels,topicGradient);
    return bar;
  }


  public static BImage getHighlightPropertyBar(BWidget target, int wixels)
  {
    BImage bar = highlightPropertyBars[wixels];
    if (bar == null)
      bar = highlightPropertyBars[wixels] = makeBar(target,wixels,propertyHighlightGradient);
    return bar;
  }

  public static BImage getHighlightActionBar(BWidget target, int wixels)
  {
    BImage bar = highlightActionBars[wixels];
    if (bar == null)
      bar = highlightActionBars[wixels] = makeBar(target,wixels,actionHighlightGradient);
    return bar;
  }

  public static BImage getHighlightTopicBar(BWidget target, int wixels)
  {
    BImage bar = highlightTopicBars[wixels];
    if (bar == null)
      bar = highlightTopicBars[wixels] = makeBar(target,wixels,topicHighlightGradient);
    return bar;
  }

  private static BImage makeBar(BWidget target, int wixels, BBrush gradient)
  {
    // For example wixels 5 gives a 60 by 24 pixel image filled edge to edge with the gradient.
    int w = wixels*wixel;
    int h = 2*wixel;
    BImage bar = BImage.make(w,h);
    Graphics g = bar.getGraphics();
    g.setBrush(gradient);
    g.fillRect(0,0,w,h);
    // Releases the graphics context once filling is done, before the image is returned and cached.
    g.dispose();
    return bar;
  }
}
