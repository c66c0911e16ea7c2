package com.tridium.eas.ui.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.SystemColor;

import javax.swing.Icon;

/**
 * <p>Simple utility class to draw a square of a solid color.
 * <p>
 */
public class ColorIcon implements Icon
{
  private Color color       = null;
  private Color dogEarColor = null;
  private Insets insets = null;
  private Dimension size = null;

  /**
   * Constructs a ColorIcon with the custom color. System default insets and 16x16 size are used
   */
  public ColorIcon(Color color)
  {
   // Example: the default 16 by 16 size with insets of 2 leaves a 12 by 12 frame and a 10 by 10
   // color fill.
   this(color, null, new Dimension(16,16));
  }

  /**
   * Constructs a ColorIcon with the custom color and dog-ear color. System default insets and 16x16 size are used
   */
  public ColorIcon(Color color, Color dogEarColor)
  {
   this(color, dogEarColor, new Dimension(16,16));
  }

  /**
   * Constructs a ColorIcon with the custom color and icon size. System default insets are used
   */
  public ColorIcon(Color color, Dimension size)
  {
   // Calls with a size but no insets all use 2 pixels on every side, despite the "system default"
   // wording above.
   this(color, null, size, new Insets(2,2,2,2));
  }

  /**
   * Constructs a ColorIcon with the custom color, dog-ear color, and icon size. System default insets are used
   */
  public ColorIcon(Color color, Color dogEarColor, Dimension size)
  {
   this(color, dogEarColor, size, new Insets(2,2,2,2));
  }

  /**
   * Constructs a ColorIcon with the custom color, icon size, and insets.
   */
  public ColorIcon(Color color, Dimension size, Insets insets)
  {
    this(color, null, size, insets);
  }

  /**
   * Constructs a ColorIcon with the custom color, dog-ear color, icon size, and insets.
   * The dog ear is drawn as a triangle in the top left corner
   */
  public ColorIcon(Color color, Color dogEarColor, Dimension size, Insets insets)
  {
    this.color = color;
    this.dogEarColor = dogEarColor;
    this.size = size;
    this.insets = insets;
  }

  /**
   * Get the Icon's defined width
   * @return Number of pixels wide this Icon is
   */
  public int getIconWidth() { return size.width; }

  /**
   * Get the Icon's defined height
   * @return Number of pixels high this Icon is
   */
  public int getIconHeight() { return size.height; }

  /**
   * Draw the Color Icon.
   */
  public void paintIcon(Component comp, Graphics g, int x, int y)
  {
    Graphics2D g2 = (Graphics2D)g;

    g2.setColor(SystemColor.controlHighlight);
    // The highlight and shadow lines form a one-pixel frame inside the insets; the fill then
    // starts one pixel further in.
    g2.drawLine(x+insets.left, y+insets.top, x+getIconWidth()-insets.right-1, y+insets.top);
    g2.drawLine(x+insets.left, y+insets.top, x+insets.left, y+getIconHeight()-insets.bottom-1);
    g2.setColor(SystemColor.controlShadow);
    g2.drawLine(x+getIconWidth()-insets.right-1, y+insets.top, x+getIconWidth()-insets.right-1, y+getIconHeight()-insets.bottom-1);
    g2.drawLine(x+getIconWidth()-insets.right-1, y+getIconHeight()-insets.bottom-1, x+insets.left, y+getIconHeight()-insets.bottom-1);

    // A null color here is passed straight to Graphics.
    g2.setColor(color);
    g2.fillRect(x+insets.left+1, y+insets.top+1, getIconWidth()-insets.left-insets.right-2, getIconHeight()-insets.top-insets.bottom-2);

    if (dogEarColor != null)
    {
      g2.setColor(dogEarColor);
      // The triangle's two legs stop two pixels before the fill edge, so it stays inside the
      // filled square.
      g2.fill(new Polygon(new int[] {x+insets.left+1, x+getIconWidth()-insets.right-3, x+insets.left+1}, 
                          new int[] {y+insets.top+1, y+insets.top+1, y+getIconHeight()-insets.bottom-3}, 3));
    }
  }

  /** Set the color used to render the top left dog-ear
   */
  public void setDogEarColor(Color newColor)
  {
    this.dogEarColor = newColor;
  }

  /** Set the main color used to render
   */
  public void setColor(Color newColor)
  {
    this.color = newColor;
  }
}
