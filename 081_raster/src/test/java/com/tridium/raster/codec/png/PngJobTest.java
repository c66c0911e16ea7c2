package com.tridium.raster.codec.png;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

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
}
