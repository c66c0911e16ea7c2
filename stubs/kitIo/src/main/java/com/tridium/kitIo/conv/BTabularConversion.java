// Stands in for a part this project does not ship (com.tridium.kitIo.conv).
package com.tridium.kitIo.conv;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.nre.util.Array;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTabularConversion is a conversion given by a table: a description and
 * the (source, result) points of the table, in the order of their sources.
 * Encoded as "description;x,y;x,y...".
 */
public final class BTabularConversion
  extends BSimple
{
  /** One point of the table; points order by their source. */
  public static class XYPoint
    implements Comparable
  {
    public XYPoint(double x, double y) { this.x = x; this.y = y; }
    public double x() { return x; }
    public double y() { return y; }
    public int compareTo(Object o) { return Double.compare(x, ((XYPoint)o).x); }
    private final double x, y;
  }

  public static BTabularConversion make(String description, Array points)
  {
    XYPoint[] p = new XYPoint[points.size()];
    for (int i = 0; i < p.length; ++i) p[i] = (XYPoint)points.get(i);
    java.util.Arrays.sort(p);
    return new BTabularConversion(description, p);
  }

  public static final BTabularConversion DEFAULT = new BTabularConversion("", new XYPoint[0]);

  private BTabularConversion(String description, XYPoint[] points)
  {
    this.description = description;
    this.points = points;
  }

  public String getDescription() { return description; }

  /** The points, a copy. */
  public Array getPoints() { return new Array(points.clone()); }

  public int hashCode() { return encodeToString().hashCode(); }

  public boolean equals(Object o) { return o instanceof BTabularConversion && encodeToString().equals(((BTabularConversion)o).encodeToString()); }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder(description.replace(";", ""));
    for (int i = 0; i < points.length; ++i) s.append(';').append(points[i].x).append(',').append(points[i].y);
    return s.toString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      String[] parts = s.split(";", -1);
      XYPoint[] p = new XYPoint[parts.length - 1];
      for (int i = 1; i < parts.length; ++i)
      {
        String[] xy = parts[i].split(",");
        p[i - 1] = new XYPoint(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
      }
      return new BTabularConversion(parts[0], p);
    }
    catch (RuntimeException e)
    {
      throw new IOException("Invalid tabular conversion: " + s);
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTabularConversion.class);

  private final String description;
  private final XYPoint[] points;
}
