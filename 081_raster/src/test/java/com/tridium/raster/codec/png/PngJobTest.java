package com.tridium.raster.codec.png;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * The raster job: PNG files of two sizes, one colour and one grey, decode
 * to their pixels; a file that is no PNG is refused.
 */
public class PngJobTest
{
  static BufferedImage decode(byte[] png) throws Exception
  {
    return new PNGImageDecoder(new ByteArrayInputStream(png)).decode();
  }

  @Test public void decodesAColourAndAGreyPngAndRefusesText() throws Exception
  {
    BufferedImage colour = decode(Png.colour(64, 48));
    assertEquals(64, colour.getWidth());
    assertEquals(48, colour.getHeight());
    for (int y=0; y<48; ++y)
      for (int x=0; x<64; ++x)
        assertEquals("colour at " + x + "," + y, Png.colourAt(x, y), colour.getRGB(x, y) & 0xFFFFFF);

    BufferedImage grey = decode(Png.grey(20, 12));
    assertEquals(20, grey.getWidth());
    assertEquals(12, grey.getHeight());
    for (int y=0; y<12; ++y)
      for (int x=0; x<20; ++x)
      {
        int g = (x*10 + y*5) & 0xFF;
        assertEquals("grey at " + x + "," + y, (g << 16) | (g << 8) | g, grey.getRGB(x, y) & 0xFFFFFF);
      }

    try
    {
      decode("this is a text file, not a PNG\n".getBytes("US-ASCII"));
      fail("text decoded as PNG");
    }
    catch (ImageFormatException e)
    {
      assertEquals("Invalid signature", e.getMessage());
    }
  }

  @Test public void decodesAPalettePngWhoseRowsUseSubAverageAndPaeth() throws Exception
  {
    BufferedImage grey = decode(Png.grey(20, 12, new int[] {1,3,4}));
    for (int y=0; y<12; ++y)
      for (int x=0; x<20; ++x)
        assertEquals("index at " + x + "," + y, (x*10 + y*5) & 0xFF, grey.getRaster().getSample(x, y, 0));
  }

  @Test public void decodesImageDataSplitOverTwoIdatChunks() throws Exception
  {
    byte[] z = Png.deflate(Png.filtered(Png.colourRows(8, 6), new int[] {0}, 3));
    byte[] png = new Png().signature().header(8, 6, 2).chunk("IDAT", Arrays.copyOf(z, z.length/2))
      .chunk("IDAT", Arrays.copyOfRange(z, z.length/2, z.length)).end().toByteArray();
    BufferedImage img = decode(png);
    for (int y=0; y<6; ++y)
      assertEquals(Png.colourAt(7, y), img.getRGB(7, y) & 0xFFFFFF);
  }
}
