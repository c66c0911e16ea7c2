package com.tridium.eas.ui.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * So we don't rely on the jvm to supply us with an SWT-like
 * checkbox.  We can also customize the background and foreground colors
 * for these icons.
 */
public class CheckMarkIcon implements Icon
{
  /**
   * The check mark is drawn in columns 0 to 13 and rows 0 to 11, matching this 14 by 12 size.
   */
  private static final int WIDTH = 14;
  private static final int HEIGHT = 12;

  private boolean enabled;
  private Color foreground, background;


  /**
   * Constructs an enabled check mark icon painted in the
   * component's foreground color.
   */
  public CheckMarkIcon()
  {
    this(null, true);
  }


  /**
   * Constructs a check mark icon with specified
   * foreground color (if provided) and enabled state.
   */
  public CheckMarkIcon(Color foreground, boolean enabled)
  {
    this.foreground = foreground;
    this.enabled = enabled;
  }


  public boolean isEnabled()
  {
    return enabled;
  }


  /**
   * Set to true to paint checkmark.
   * Set to false to paint nothing at all.
   */
  public void setEnabled(boolean b)
  {
    enabled = b;
  }


  /**
   * Get the foreground color used to paint the check mark.
   * If the foreground color hasn't been set, null is returned.
   */
  public Color getForeground()
  {
    return foreground;
  }


  /**
   * Set the foreground color to paint the check mark.
   * If set to null, the component's foreground color
   * is used when you call paintIcon.
   */
  public void setForeground(Color foreground)
  {
    this.foreground = foreground;
  }


  /**
   * Get the background color used to paint the check mark.
   * If the background color hasn't been set, null is returned.
   */
  public Color getBackground()
  {
    return background;
  }


  /**
   * Set the background color to paint behind the check mark.
   * If set to null, no background is painted. By default this is null.
   */
  public void setBackground(Color background)
  {
    this.background = background;
  }


  /**
   * Get the Icon's defined width.  This supercedes the default JDK
   * rendering.
   * @return Number of pixels wide this Icon is
   */
  public int getIconWidth() { return WIDTH; }


  /**
   * Get the Icon's defined height.  This supercedes the default JDK
   * rendering.
   * @return Number of pixels high this Icon is
   */
  public int getIconHeight() { return HEIGHT; }


  /**
   * Paint an edge-based checkmark with customized colors from what
   * the JDK renders.
   */
  public void paintIcon(Component comp, Graphics g, int x, int y)
  {
    // A disabled icon still reports its full size, so rows keep their spacing while showing
    // nothing.
    if (!enabled) return;

    if (background != null)
    {
      g.setColor(background);
      g.fillRect(x, y, WIDTH, HEIGHT);
    }

    // Without a set foreground, the color comes from the component being painted, so comp must not
    // be null then.
    if (foreground != null)
      g.setColor(foreground);
    else
      g.setColor(comp.getForeground());

    // Main check mark, one column at a time
    g.drawLine(x + 0, y + 7, x + 0, y + 7);
    g.drawLine(x + 1, y + 6, x + 1, y + 8);
    g.drawLine(x + 2, y + 7, x + 2, y + 9);
    g.drawLine(x + 3, y + 8, x + 3, y + 10);
    g.drawLine(x + 4, y + 9, x + 4, y + 11);
    g.drawLine(x + 5, y + 8, x + 5, y + 10);
    g.drawLine(x + 6, y + 7, x + 6, y + 8);
    g.drawLine(x + 7, y + 6, x + 7, y + 7);
    g.drawLine(x + 8, y + 5, x + 8, y + 5);
    g.drawLine(x + 9, y + 4, x + 9, y + 4);
    g.drawLine(x + 10, y + 3, x + 10, y + 3);
    g.drawLine(x + 11, y + 2, x + 11, y + 2);
    g.drawLine(x + 12, y + 1, x + 12, y + 1);
    g.drawLine(x + 13, y + 0, x + 13, y + 0);

    // outline lighter grey:
    g.setColor(java.awt.Color.lightGray);
    g.drawLine(x + 2, y + 6, x + 2, y + 6);
    g.drawLine(x + 3, y + 7, x + 3, y + 7);
    g.drawLine(x + 4, y + 8, x + 4, y + 8);
    g.drawLine(x + 5, y + 11, x + 5, y + 11);
    g.drawLine(x + 6, y + 9, x + 6, y + 10);
    g.drawLine(x + 7, y + 8, x + 7, y + 8);
    g.drawLine(x + 8, y + 6, x + 8, y + 7);
    g.drawLine(x + 9, y + 5, x + 9, y + 5);
    g.drawLine(x + 10, y + 4, x + 10, y + 4);
    g.drawLine(x + 11, y + 3, x + 11, y + 3);
    g.drawLine(x + 12, y + 2, x + 12, y + 2);
    g.drawLine(x + 13, y + 1, x + 13, y + 1);
  }
}
