package com.tridium.raster.codec.png;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds PNG files byte by byte for the tests: chunks with their CRC, and
 * scanlines filtered with a chosen filter type per row.
 */
public class Png
{
  static final byte[] SIGNATURE = { (byte)137, 80, 78, 71, 13, 10, 26, 10 };

  ByteArrayOutputStream bytes = new ByteArrayOutputStream();

  Png signature() throws IOException { bytes.write(SIGNATURE); return this; }

  Png chunk(String type, byte[] data) throws IOException
  {
    return chunk(type, data, crc(type, data));
  }

  Png chunk(String type, byte[] data, int crc) throws IOException
  {
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(data.length);
    out.write(type.getBytes("ISO-8859-1"));
    out.write(data);
    out.writeInt(crc);
    return this;
  }

  Png header(int w, int h, int colorType) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeInt(w);
    d.writeInt(h);
    d.write(new byte[] { 8, (byte)colorType, 0, 0, 0 });
    return chunk("IHDR", b.toByteArray());
  }

  Png end() throws IOException { return chunk("IEND", new byte[0]); }

  byte[] toByteArray() { return bytes.toByteArray(); }

  static int crc(String type, byte[] data) throws IOException
  {
    CRC32 crc = new CRC32();
    crc.update(type.getBytes("ISO-8859-1"));
    crc.update(data);
    return (int)crc.getValue();
  }

  static byte[] deflate(byte[] raw)
  {
    Deflater d = new Deflater();
    d.setInput(raw);
    d.finish();
    byte[] buf = new byte[raw.length * 2 + 64];
    int n = d.deflate(buf);
    byte[] r = new byte[n];
    System.arraycopy(buf, 0, r, 0, n);
    return r;
  }

  /**
   * Filtered image data: each row of raw samples (bpp bytes a pixel) with
   * filters[y % filters.length] in front, as the PNG rules define them.
   */
  static byte[] filtered(byte[][] rows, int[] filters, int bpp)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] prev = new byte[rows[0].length];
    for (int y=0; y<rows.length; ++y)
    {
      int ft = filters[y % filters.length];
      byte[] row = rows[y];
      out.write(ft);
      for (int i=0; i<row.length; ++i)
      {
        int a = i >= bpp ? row[i-bpp] & 0xFF : 0;
        int b = prev[i] & 0xFF;
        int c = i >= bpp ? prev[i-bpp] & 0xFF : 0;
        int pred;
        switch (ft)
        {
          case 0: pred = 0; break;
          case 1: pred = a; break;
          case 2: pred = b; break;
          case 3: pred = (a + b) / 2; break;
          default: pred = paeth(a, b, c);
        }
        out.write((row[i] - pred) & 0xFF);
      }
      prev = row;
    }
    return out.toByteArray();
  }

  static int paeth(int a, int b, int c)
  {
    int p = a + b - c;
    int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
    if (pa <= pb && pa <= pc) return a;
    return pb <= pc ? b : c;
  }

  /** RGB rows: red = 4x, green = 5y, blue a checker of 8x8 squares. */
  static byte[][] colourRows(int w, int h)
  {
    byte[][] rows = new byte[h][w*3];
    for (int y=0; y<h; ++y)
      for (int x=0; x<w; ++x)
      {
        rows[y][x*3]   = (byte)(x*4);
        rows[y][x*3+1] = (byte)(y*5);
        rows[y][x*3+2] = (byte)(((x/8 + y/8) % 2) == 1 ? 255 : 40);
      }
    return rows;
  }

  public static int colourAt(int x, int y)
  {
    return ((x*4 & 0xFF) << 16) | ((y*5 & 0xFF) << 8) | (((x/8 + y/8) % 2) == 1 ? 255 : 40);
  }

  /** A colour PNG (colour type 2) whose rows use all five filter types in turn. */
  public static byte[] colour(int w, int h) throws IOException
  {
    return new Png().signature().header(w, h, 2)
      .chunk("IDAT", deflate(filtered(colourRows(w, h), new int[] {0,1,2,3,4}, 3)))
      .end().toByteArray();
  }

  /** A grey PNG: a palette of 256 greys (colour type 3), index = (10x + 5y) & 0xFF. */
  public static byte[] grey(int w, int h) throws IOException
  {
    return grey(w, h, new int[] {0,2});
  }

  /** The grey PNG with its rows filtered by the given filter types in turn. */
  public static byte[] grey(int w, int h, int[] filters) throws IOException
  {
    byte[] plte = new byte[256*3];
    for (int i=0; i<plte.length; ++i) plte[i] = (byte)(i/3);
    byte[][] rows = new byte[h][w];
    for (int y=0; y<h; ++y)
      for (int x=0; x<w; ++x)
        rows[y][x] = (byte)(x*10 + y*5);
    return new Png().signature().header(w, h, 3).chunk("PLTE", plte)
      .chunk("IDAT", deflate(filtered(rows, filters, 1)))
      .end().toByteArray();
  }
}
