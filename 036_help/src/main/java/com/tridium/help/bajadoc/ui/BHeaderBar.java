/*
 * Draws a one-line title on a filled header band with a black rule along its bottom.
 * computePreferredSize sizes the bar from the bold theme font and the owning viewer's content
 * width, and also stores the text origin that paint later uses. It has no children, so layout does
 * nothing.
 */
package com.tridium.help.bajadoc.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BHeaderBar is just a simple bar which draws some text.
 */
public class BHeaderBar
  extends BWidget
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHeaderBar.class);
  @Override
  public Type getType() { return TYPE; }

  public BHeaderBar(BBajadocViewer viewer, String title)
  {
    this.viewer = viewer;
    this.title = title;
  }

  @Override
  public void computePreferredSize()
  {
    BFont font = Theme.widget().getBoldText();

    double y = font.getHeight();
    // The width is at least the viewer's content width, so headers keep the same width as the
    // content even when the title is short.
    double x = Math.max(font.width(title) + 10.0,
                        viewer.getContentWidth());

    setPreferredSize(x, y + 10.0);

    tx = 10.0;
    // Centers the text vertically; with a font height of 14 and ascent of 11 the bar is 24 tall
    // and the baseline sits at 5 + 11 = 16.
    ty = ((y + 10.0) - font.getHeight())/2.0 + font.getAscent();
  }

  @Override
  public void doLayout(BWidget[] kids) {}

////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////

  @Override
  public void paint(Graphics g)
  {
    double x = getWidth();
    double y = getHeight();
    g.setBrush(BBajadocViewer.HEADER_BACKGROUND);
    // Starts at x = 2, leaving a two-pixel strip at the left unpainted.
    g.fillRect(2, 0, x - 2, y);
    g.setBrush(BColor.black);
    g.strokeLine(2, y - 1, x, y - 1);
    g.setBrush(BBajadocViewer.HEADER_TEXT);
    g.setFont(Theme.widget().getBoldText());
    g.drawString(title, tx, ty);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BBajadocViewer viewer;
  String title;
  /**
   * Text origin; it stays at 0,0 until computePreferredSize has run.
   */
  double tx = 0, ty = 0;

}
