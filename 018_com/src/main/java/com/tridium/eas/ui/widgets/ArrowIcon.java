/*
 * Paints a small triangular arrow pointing in one of four directions, with a bevelled look.
 * paintIcon fills an optional background and draws the same triangle twice, one pixel apart, in a
 * highlight colour and then a shadow colour. It then draws a triangle one pixel smaller, shifted
 * down and right, in the foreground colour. Colours left unset are taken from the UIManager
 * look-and-feel defaults the first time they are read, and cached in their fields.
 */
package com.tridium.eas.ui.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class ArrowIcon implements Icon, SwingConstants {

  //////////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////////

  public ArrowIcon(int orientation) {
    // Defaults to an icon 11 by 11 pixels.
    this(orientation, 11, 11);
  }

  public ArrowIcon(int orientation, int width, int height) {
    setOrientation(orientation);
    this.width = width; this.height = height;
    // Null colours mean "unset", so each getter resolves a default on first use.
    foreground = null; background = null;
  }

  public int getOrientation() { return orientation; }

  public void setOrientation(int orientation) {
    // Only NORTH, SOUTH, LEFT and RIGHT are accepted. EAST and WEST have different SwingConstants
    // values and are rejected like any other value.
    switch (orientation) {
      case NORTH :
      case SOUTH :
      case LEFT  :
      case RIGHT :
        this.orientation = orientation;
        break;
      default: throw new IllegalArgumentException("Invalid orientation");
    }
  }

  public int getWidth() { return width; }

  public void setWidth(int width) {
		this.width = width;
	}

  public int getHeight() {
		return height;
	}

  public void setHeight(int height) {
		this.height = height;
	}

  public Color getForeground() {
    // With no explicit foreground, the arrow takes the background colour, which may itself come
    // from the look-and-feel.
    if (foreground == null) foreground = getBackground();
    return foreground;
  }

  public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

  public Color getBackground() {
    if (background == null) background = UIManager.getColor("Panel.background");
    return background;
  }

  public void setBackground(Color background) {
		this.background = background;
	}

  public Color getHighlight() {
    if (highlight == null) highlight = UIManager.getColor("controlLtHighlight");
    return highlight;
  }

  public void setHighlight(Color highlight) {
		this.highlight = highlight;
	}

  public Color getShadow() {
    if (shadow == null) shadow = UIManager.getColor("controlDkShadow");
    return shadow;
  }

  public void setShadow(Color shadow) {
		this.shadow = shadow;
	}

  //////////////////////////////////////////////////////////////////////////
  // Icon
  //////////////////////////////////////////////////////////////////////////

  public int getIconWidth() { return width; }

  public int getIconHeight() { return height; }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    Graphics2D g2 = (Graphics2D) g;

    // This reads the field rather than getBackground(), so the rectangle is filled only once a
    // background has been set or already resolved by an earlier getter call.
    if (background != null) {
      g.setColor(background);
      g.fillRect(x, y, width, height);
    }

    int[] xp1 = new int[3];
    int[] yp1 = new int[3];
    int[] xp2 = new int[3];
    int[] yp2 = new int[3];

    // The local width and height are the last pixel offsets inside the icon, and width2/height2
    // give the inner triangle one pixel less. For an 11x11 icon the outer triangle spans offsets
    // 0..10 and the inner one 0..9.
    int width = this.width - 1;
    int height = this.height - 1;
    int width2 = width - 1;
    int height2 = height - 1;

    switch (orientation) {
      case NORTH :
        // Point 0 is the tip and points 1 and 2 form the base. For NORTH on an 11x11 icon, the
        // outer tip is (x+5, y) and the base runs from (x, y+10) to (x+10, y+10).
        xp1[0] = x + width / 2; xp1[1] = x;         xp1[2] = x + width;
        yp1[0] = y;             yp1[1] = yp1[2] = y + height;
        xp2[0] = x + width2 / 2; xp2[1] = x;         xp2[2] = x + width2;
        yp2[0] = y;             yp2[1] = yp2[2] = y + height2;
        break;
      case RIGHT :
        xp1[0] = x + width;     xp1[2] = x;         xp1[1] = x;
        yp1[0] = y + height / 2; yp1[1] = y;         yp1[2] = y + height;
        xp2[0] = x + width2;    xp2[2] = x;         xp2[1] = x;
        yp2[0] = y + height2 / 2; yp2[1] = y;         yp2[2] = y + height2;
        break;
      case SOUTH :
        xp1[0] = x + width / 2; xp1[1] = x;         xp1[2] = x + width;
        yp1[0] = y + height;    yp1[2] = y;         yp1[1] = y;
        xp2[0] = x + width2 / 2; xp2[1] = x;         xp2[2] = x + width2;
        yp2[0] = y + height2;    yp2[2] = y;         yp2[1] = y;
        break;
      case LEFT :
        xp1[0] = x;             xp1[1] = xp1[2] = x + width;
        yp1[0] = y + height / 2; yp1[1] = y;         yp1[2] = y + height;
        xp2[0] = x;             xp2[1] = xp2[2] = x + width2;
        yp2[0] = y + height2 / 2; yp2[1] = y;         yp2[2] = y + height2;
        break;
    }

    Polygon p1 = new Polygon(xp1, yp1, 3);
    Polygon p2 = new Polygon(xp2, yp2, 3);

    // The highlight triangle at +1,+1 is mostly covered by the shadow triangle at the origin,
    // leaving a one-pixel highlight rim down and to the right. The smaller foreground triangle at
    // +1,+1 then fills the interior. The last translate restores the caller's origin.
    g2.translate(1,1);
    g2.setColor(getHighlight());
    g2.fillPolygon(p1);
    g2.translate(-1,-1);
    g2.setColor(getShadow());
    g2.fillPolygon(p1);
    g2.translate(1,1);
    g2.setColor(getForeground());
    g2.fillPolygon(p2);
    g2.translate(-1,-1);
  }

  private int orientation;
  private int width;
  private int height;
  private Color foreground;
  private Color background;
  private Color highlight;
  private Color shadow;
}
