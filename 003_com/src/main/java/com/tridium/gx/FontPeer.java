package com.tridium.gx;

/**
 * FontPeer is the environment's measuring side of a BFont:
 * its metrics and the widths of glyphs and strings.
 */
public interface FontPeer
{
  public double getLeading();
  public double getAscent();
  public double getDescent();
  public double getHeight();
  public double getMaxAscent();
  public double getMaxDescent();

  /**
   * Width of one character given by its int value.
   */
  public double width(int ch);
  public double width(String s);
  /**
   * Width of the len characters of data starting at index off.
   */
  public double width(char[] data, int off, int len);
}
