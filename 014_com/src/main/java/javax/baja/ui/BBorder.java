package javax.baja.ui;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBorder describes the edge drawn around a pane: a style (none,
 * solid, inset, outset or groove) and the width of each side.
 * It encodes as "style top right bottom left", or, with colors,
 * as the sides in brackets that make(String) reads.
 */
public final class BBorder
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Styles
////////////////////////////////////////////////////////////////

  public static final String NONE   = "none";
  public static final String SOLID  = "solid";
  public static final String INSET  = "inset";
  public static final String OUTSET = "outset";
  public static final String GROOVE = "groove";

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BBorder make(String style, double top, double right, double bottom, double left)
  {
    if (!style.equals(NONE) && !style.equals(SOLID) && !style.equals(INSET) &&
        !style.equals(OUTSET) && !style.equals(GROOVE))
      throw new IllegalArgumentException("Unknown border style: " + style);
    return new BBorder(style, top, right, bottom, left);
  }

  public static BBorder make(String style, double width)
  {
    return make(style, width, width, width, width);
  }

  /**
   * Parse a border written as words: a width ("2px" or "2"), a
   * style (none, solid, inset, outset, groove) and a color, e.g.
   * "1px solid black"; or sides, each with its color or style in
   * brackets, e.g. "top(black) bottom(solid 1 black)", leaving the other
   * sides out.  Missing parts default to 1 wide, solid, the
   * theme's color.
   */
  public static BBorder make(String s)
  {
    s = s.trim();
    if (s.length() == 0 || s.equals(NONE)) return none;
    if (s.indexOf('(') > 0)
    {
      double[] w = new double[4];
      BBrush[] b = new BBrush[4];
      String style = SOLID;
      String[] sides = { "top", "right", "bottom", "left" };
      int at = 0;
      while (at < s.length())
      {
        int open = s.indexOf('(', at), close = s.indexOf(')', open + 1);
        if (open < 0 || close < 0) throw new IllegalArgumentException("Invalid border: " + s);
        String side = s.substring(at, open).trim();
        int i = java.util.Arrays.asList(sides).indexOf(side);
        if (i < 0) throw new IllegalArgumentException("Invalid border side: " + side);
        w[i] = 1;
        // each side: words for its style, width and color, e.g. "solid 1 black" or "groove"
        for (String word : s.substring(open+1, close).trim().split("\\s+"))
        {
          if (word.length() == 0) continue;
          if (isStyle(word)) style = word;
          else if (word.endsWith("px")) w[i] = Double.parseDouble(word.substring(0, word.length()-2));
          else if (Character.isDigit(word.charAt(0))) w[i] = Double.parseDouble(word);
          else b[i] = BColor.make(word).toBrush();
        }
        at = close + 1;
      }
      BBorder r = new BBorder(style, w[0], w[1], w[2], w[3]);
      r.brushes = b;
      return r;
    }
    double width = 1;
    String style = SOLID;
    BBrush brush = null;
    for (String word : s.split("\\s+"))
    {
      if (isStyle(word)) style = word;
      else if (word.endsWith("px")) width = Double.parseDouble(word.substring(0, word.length()-2));
      else if (Character.isDigit(word.charAt(0))) width = Double.parseDouble(word);
      else brush = BColor.make(word).toBrush();
    }
    if (style.equals(NONE)) return none;
    BBorder r = new BBorder(style, width, width, width, width);
    if (brush != null) r.brushes = new BBrush[] { brush, brush, brush, brush };
    return r;
  }

  private static boolean isStyle(String s)
  {
    return s.equals(NONE) || s.equals(SOLID) || s.equals(INSET) || s.equals(OUTSET) || s.equals(GROOVE);
  }

  /**
   * A grooved border of the given width on every side.
   */
  public static BBorder make(double width)
  {
    return make(GROOVE, width);
  }

  /**
   * A border of the same width, style and brush on every side;
   * a style of 0 draws none, any other style draws it solid.
   */
  public static BBorder make(double width, int style, BBrush brush)
  {
    return make(width, style, brush, width, style, brush, width, style, brush, width, style, brush);
  }

  /**
   * A border with its own width, style and brush on each side
   * (top, right, bottom, left); a side whose style is 0 is not
   * drawn, any other style draws it solid.  A null brush draws
   * with the theme's control foreground.
   */
  public static BBorder make(double top, int topStyle, BBrush topBrush,
                             double right, int rightStyle, BBrush rightBrush,
                             double bottom, int bottomStyle, BBrush bottomBrush,
                             double left, int leftStyle, BBrush leftBrush)
  {
    BBorder b = new BBorder(SOLID,
      topStyle == 0 ? 0 : top, rightStyle == 0 ? 0 : right,
      bottomStyle == 0 ? 0 : bottom, leftStyle == 0 ? 0 : left);
    b.brushes = new BBrush[] { topBrush, rightBrush, bottomBrush, leftBrush };
    return b;
  }

  public static final BBorder none   = new BBorder(NONE, 0, 0, 0, 0);
  public static final BBorder solid  = new BBorder(SOLID, 1, 1, 1, 1);
  public static final BBorder inset  = new BBorder(INSET, 2, 2, 2, 2);
  public static final BBorder outset = new BBorder(OUTSET, 2, 2, 2, 2);
  public static final BBorder groove = new BBorder(GROOVE, 2, 2, 2, 2);
  public static final BBorder DEFAULT = none;

  private BBorder(String style, double top, double right, double bottom, double left)
  {
    this.style = style;
    this.topWidth = top;
    this.rightWidth = right;
    this.bottomWidth = bottom;
    this.leftWidth = left;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String getStyle() { return style; }

  public boolean isNull() { return style.equals(NONE); }

////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////

  public void paint(Graphics g, double x, double y, double w, double h)
  {
    paint(g, x, y, w, h, 0, 0);
  }

  /**
   * Paint the border around the rectangle; the top edge is left
   * open from gapX for gapW, where a label sits on it.
   */
  public void paint(Graphics g, double x, double y, double w, double h, double gapX, double gapW)
  {
    if (isNull()) return;
    double x2 = x + w - 1, y2 = y + h - 1;
    if (style.equals(SOLID) || brushes != null)
    {
      if (brushes == null)
      {
        g.setBrush(Theme.widget().getControlForeground());
        edges(g, x, y, x2, y2, gapX, gapW);
        return;
      }
      // each side on its own, only where it has a width
      if (topWidth > 0)    { g.setBrush(brush(0)); g.strokeLine(x, y, x2, y); }
      if (rightWidth > 0)  { g.setBrush(brush(1)); g.strokeLine(x2, y, x2, y2); }
      if (bottomWidth > 0) { g.setBrush(brush(2)); g.strokeLine(x, y2, x2, y2); }
      if (leftWidth > 0)   { g.setBrush(brush(3)); g.strokeLine(x, y, x, y2); }
      return;
    }
    boolean sunken = style.equals(INSET) || style.equals(GROOVE);
    g.setBrush(sunken ? Theme.widget().getControlShadow() : Theme.widget().getControlHighlight());
    topLeft(g, x, y, x2, y2, gapX, gapW);
    g.setBrush(sunken ? Theme.widget().getControlHighlight() : Theme.widget().getControlShadow());
    bottomRight(g, x, y, x2, y2);
    if (style.equals(GROOVE))
    {
      g.setBrush(Theme.widget().getControlHighlight());
      topLeft(g, x+1, y+1, x2-1, y2-1, gapX, gapW);
      g.setBrush(Theme.widget().getControlShadow());
      bottomRight(g, x+1, y+1, x2-1, y2-1);
    }
  }

  private BBrush brush(int side)
  {
    BBrush b = brushes[side];
    return (b == null || b.isNull()) ? Theme.widget().getControlForeground() : b;
  }

  private void edges(Graphics g, double x, double y, double x2, double y2, double gapX, double gapW)
  {
    topLeft(g, x, y, x2, y2, gapX, gapW);
    bottomRight(g, x, y, x2, y2);
  }

  private void topLeft(Graphics g, double x, double y, double x2, double y2, double gapX, double gapW)
  {
    if (gapW > 0)
    {
      g.strokeLine(x, y, gapX, y);
      g.strokeLine(gapX + gapW, y, x2, y);
    }
    else
    {
      g.strokeLine(x, y, x2, y);
    }
    g.strokeLine(x, y, x, y2);
  }

  private void bottomRight(Graphics g, double x, double y, double x2, double y2)
  {
    g.strokeLine(x2, y, x2, y2);
    g.strokeLine(x, y2, x2, y2);
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    return style.hashCode() ^ (int)(topWidth*1000 + rightWidth*100 + bottomWidth*10 + leftWidth);
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof BBorder)) return false;
    BBorder b = (BBorder)obj;
    return style.equals(b.style) && topWidth == b.topWidth && rightWidth == b.rightWidth &&
           bottomWidth == b.bottomWidth && leftWidth == b.leftWidth &&
           java.util.Arrays.equals(brushes, b.brushes);
  }

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public String encodeToString()
  {
    if (brushes != null)
    {
      // sides with their colors, in the form make(String) reads
      String[] sides = { "top", "right", "bottom", "left" };
      double[] w = { topWidth, rightWidth, bottomWidth, leftWidth };
      StringBuilder s = new StringBuilder();
      for (int i = 0; i < 4; ++i)
      {
        s.append(i == 0 ? "" : " ").append(sides[i]).append('(').append(style).append(' ').append(w[i]);
        if (brushes[i] != null && !brushes[i].isNull() && brushes[i].getPaint() instanceof BBrush.Solid)
          s.append(' ').append(((BBrush.Solid)brushes[i].getPaint()).getColor().encodeToString());
        s.append(')');
      }
      return s.toString();
    }
    return style + " " + topWidth + " " + rightWidth + " " + bottomWidth + " " + leftWidth;
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    String[] parts = s.trim().split("\\s+");
    try
    {
      if (s.indexOf('(') >= 0) return make(s);
      if (parts.length == 1) return parts[0].equals(NONE) ? none : make(parts[0], 1);
      if (parts.length == 2) return make(parts[0], Double.parseDouble(parts[1]));
      if (parts.length == 5)
        return make(parts[0], Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]), Double.parseDouble(parts[4]));
    }
    catch(RuntimeException e)
    {
      throw new IOException("Invalid border: " + s);
    }
    throw new IOException("Invalid border: " + s);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBorder.class);

  private final String style;
  private BBrush[] brushes;
  public final double topWidth;
  public final double rightWidth;
  public final double bottomWidth;
  public final double leftWidth;
}
