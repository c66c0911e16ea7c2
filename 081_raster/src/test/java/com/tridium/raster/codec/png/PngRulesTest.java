package com.tridium.raster.codec.png;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;

/**
 * The rules that PNG decoding rests on: chunks and their CRC, the five
 * scanline filters, refused input, and the encoder's output read back.
 */
public class PngRulesTest
{
  static BufferedImage decode(byte[] png) throws Exception
  {
    return new PNGImageDecoder(new ByteArrayInputStream(png)).decode();
  }

  static String refusal(byte[] png) throws Exception
  {
    try
    {
      decode(png);
      fail("decoded");
      return null;
    }
    catch (ImageFormatException e)
    {
      return e.getMessage();
    }
  }

  static byte[] idat(int w, int h)
  {
    return Png.deflate(Png.filtered(Png.colourRows(w, h), new int[] {0}, 3));
  }

////////////////////////////////////////////////////////////////
// Chunks and CRC
////////////////////////////////////////////////////////////////

  @Test public void chunksAreCheckedByCrcAndCriticalChunksMustBeKnown() throws Exception
  {
    // ancillary chunks (lower case first letter) are skipped
    byte[] withText = new Png().signature().header(4, 3, 2)
      .chunk("tEXt", "Comment\0hello".getBytes("ISO-8859-1"))
      .chunk("IDAT", idat(4, 3)).chunk("zzZz", new byte[] { 1, 2 }).end().toByteArray();
    BufferedImage img = decode(withText);
    assertEquals(Png.colourAt(3, 2), img.getRGB(3, 2) & 0xFFFFFF);

    // a CRC that does not match type and data
    byte[] data = idat(4, 3);
    byte[] badCrc = new Png().signature().header(4, 3, 2)
      .chunk("IDAT", data, Png.crc("IDAT", data) ^ 1).end().toByteArray();
    assertEquals("CRC corruption in: ChunkType: " + 0x49444154, refusal(badCrc));

    // an unknown chunk with an upper case first letter is critical
    byte[] unknown = new Png().signature().header(4, 3, 2)
      .chunk("ABCD", new byte[0]).chunk("IDAT", idat(4, 3)).end().toByteArray();
    assertEquals("Unknown critical chunk", refusal(unknown));

    // the first chunk must be IHDR
    byte[] noHeader = new Png().signature().chunk("IDAT", idat(4, 3)).end().toByteArray();
    assertEquals("No IHDR chunk", refusal(noHeader));

    assertTrue(new Chunk(0, 0x49484452, new byte[0], 0).isCritical());   // IHDR
    assertTrue(new Chunk(0, 0x49454E44, new byte[0], 0).isCritical());   // IEND
    assertFalse(new Chunk(0, 0x74524E53, new byte[0], 0).isCritical());  // tRNS
    assertFalse(new Chunk(0, 0x74455874, new byte[0], 0).isCritical());  // tEXt
    assertEquals("IDAT", new Chunk(0, 0x49444154, null, 0).getTypeName());
  }

  @Test public void utilReadsAndWritesBigEndianInts()
  {
    byte[] b = new byte[6];
    Util.IntToByte(b, 0x89ABCDEF, 1);
    assertArrayEquals(new byte[] { 0, (byte)0x89, (byte)0xAB, (byte)0xCD, (byte)0xEF, 0 }, b);
    assertEquals(0x89ABCDEF, Util.BytesToInt(1, b));
    assertEquals(0x49484452, Util.BytesToInt(0, "IHDR".getBytes()));
  }

////////////////////////////////////////////////////////////////
// Filters
////////////////////////////////////////////////////////////////

  @Test public void eachFilterIsUndoneByItsReverse()
  {
    Random r = new Random(7);
    for (int n=0; n<50; ++n)
    {
      byte[] row = new byte[3 * (1 + r.nextInt(20))];
      byte[] prev = new byte[row.length];
      r.nextBytes(row);
      r.nextBytes(prev);
      assertArrayEquals(row, FilterType0.reverseFilter(FilterType0.filter(row, prev), prev));
      assertArrayEquals(row, FilterType1.reverseFilter(FilterType1.filter(row, prev, 3), prev, 3));
      assertArrayEquals(row, FilterType2.reverseFilter(FilterType2.filter(row, prev), prev));
      assertArrayEquals(row, FilterType3.reverseFilter(FilterType3.filter(row, prev, 3), prev, 3));
      assertArrayEquals(row, FilterType4.reverseFilter(FilterType4.filter(row, prev, 3), prev, 3));
    }
  }

  @Test public void filtersPredictFromLeftAboveAndUpperLeft()
  {
    byte[] prev = { 10, 20, 30, (byte)200, (byte)210, (byte)220 };
    byte[] row  = { 15, 25, 35, (byte)250, 5, 100 };

    // the type byte goes in front
    assertEquals(0, FilterType0.filter(row, prev)[0]);
    assertEquals(4, FilterType4.filter(row, prev, 3)[0]);

    // Sub: minus the byte one pixel (3 bytes) to the left
    byte[] sub = FilterType1.filter(row, prev, 3);
    assertEquals(15, sub[1]);
    assertEquals((byte)(250 - 15), sub[4]);

    // Up: minus the byte above
    assertEquals((byte)(5 - 210), FilterType2.filter(row, prev)[5]);

    // Average: minus the floor of the mean of left and above, unsigned
    byte[] avg = FilterType3.filter(row, prev, 3);
    assertEquals((byte)(15 - 10/2), avg[1]);
    assertEquals((byte)(250 - (15 + 200)/2), avg[4]);

    // Paeth: minus whichever of left (a), above (b), upper left (c) is nearest to a+b-c
    byte[] paeth = FilterType4.filter(row, prev, 3);
    assertEquals((byte)(15 - 10), paeth[1]);                     // a=c=0: above wins
    assertEquals((byte)(250 - Png.paeth(15, 200, 10)), paeth[4]); // p=205: above (200) is nearest
    assertEquals(200, Png.paeth(15, 200, 10));
  }

////////////////////////////////////////////////////////////////
// Refused input
////////////////////////////////////////////////////////////////

  @Test public void malformedImagesAreRefused() throws Exception
  {
    assertEquals("Invalid signature", refusal(new byte[] { (byte)137, 'P', 'N', 'G', 13, 10, 26, 0, 0, 0 }));

    assertEquals("Invalid image dimensions: 0x3",
      refusal(new Png().signature().header(0, 3, 2).end().toByteArray()));

    assertEquals("Invalid IHDR length: 12",
      refusal(new Png().signature().chunk("IHDR", new byte[12]).end().toByteArray()));

    // a scanline whose filter type byte is not 0..4
    byte[] raw = Png.filtered(Png.colourRows(4, 2), new int[] {0}, 3);
    raw[13] = 5;
    assertEquals("Unknown filter type: 5",
      refusal(new Png().signature().header(4, 2, 2).chunk("IDAT", Png.deflate(raw)).end().toByteArray()));

    // image data that is not zlib
    assertTrue(refusal(new Png().signature().header(4, 2, 2).chunk("IDAT", new byte[] { 1, 2, 3, 4 }).end().toByteArray())
      .startsWith("Corrupt image data"));

    // a chunk that ends before its length
    byte[] whole = new Png().signature().header(4, 2, 2).chunk("IDAT", idat(4, 2)).toByteArray();
    byte[] cut = new byte[whole.length - 10];
    System.arraycopy(whole, 0, cut, 0, cut.length);
    assertEquals("Unexpected end of chunk data", refusal(cut));

    // a length with the top bit set
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(Png.SIGNATURE);
    b.write(new byte[] { (byte)0x80, 0, 0, 0, 'I', 'H', 'D', 'R' });
    assertEquals("Invalid chunk length: " + 0x80000000, refusal(b.toByteArray()));
  }

  @Test public void formatsTheDecoderCannotReadAreRefused() throws Exception
  {
    // {bit depth, colour type, interlace}: colour with alpha, grey, grey with alpha,
    // 16 bit colour, 4 bit palette, interlaced colour
    int[][] formats = { {8,6,0}, {8,0,0}, {8,4,0}, {16,2,0}, {4,3,0}, {8,2,1} };
    for (int i=0; i<formats.length; ++i)
    {
      int[] f = formats[i];
      byte[] ihdr = { 0, 0, 0, 4, 0, 0, 0, 3, (byte)f[0], (byte)f[1], 0, 0, (byte)f[2] };
      byte[] png = new Png().signature().chunk("IHDR", ihdr).chunk("PLTE", new byte[48])
        .chunk("IDAT", idat(4, 3)).end().toByteArray();
      assertEquals("Unsupported image format: bit depth " + f[0] + ", color type " + f[1] + ", interlace " + f[2],
        refusal(png));
    }
  }

////////////////////////////////////////////////////////////////
// Encoder and decoder
////////////////////////////////////////////////////////////////

  @Test public void whatTheEncoderWritesDecodesToTheSamePixels() throws Exception
  {
    // true colour, the encoder picking a filter for each row
    BufferedImage rgb = new BufferedImage(33, 17, BufferedImage.TYPE_INT_RGB);
    for (int y=0; y<17; ++y)
      for (int x=0; x<33; ++x)
        rgb.setRGB(x, y, Png.colourAt(x, y));
    BufferedImage back = decode(encode(rgb));
    assertEquals(33, back.getWidth());
    assertEquals(17, back.getHeight());
    for (int y=0; y<17; ++y)
      for (int x=0; x<33; ++x)
        assertEquals(rgb.getRGB(x, y), back.getRGB(x, y));

    // a palette image keeps its palette and indices
    byte[] r = new byte[4], g = new byte[4], bl = new byte[4];
    int[] colours = { 0x000000, 0xFF0000, 0x00FF00, 0x336699 };
    for (int i=0; i<4; ++i)
    {
      r[i] = (byte)(colours[i] >> 16); g[i] = (byte)(colours[i] >> 8); bl[i] = (byte)colours[i];
    }
    BufferedImage idx = new BufferedImage(10, 6, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 4, r, g, bl));
    for (int y=0; y<6; ++y)
      for (int x=0; x<10; ++x)
        idx.getRaster().setSample(x, y, 0, (x + y) % 4);
    BufferedImage back2 = decode(encode(idx));
    assertEquals(BufferedImage.TYPE_BYTE_INDEXED, back2.getType());
    for (int y=0; y<6; ++y)
      for (int x=0; x<10; ++x)
        assertEquals(colours[(x + y) % 4], back2.getRGB(x, y) & 0xFFFFFF);
  }

  @Test public void anImageWithAlphaIsWrittenWithItsAlpha() throws Exception
  {
    BufferedImage argb = new BufferedImage(5, 4, BufferedImage.TYPE_INT_ARGB);
    argb.setRGB(3, 2, 0x80336699);
    BufferedImage back = javax.imageio.ImageIO.read(new ByteArrayInputStream(encode(argb)));
    assertEquals(0x80336699, back.getRGB(3, 2));
  }

  @Test public void greyAndNarrowImagesAreWrittenSoTheyReadBack() throws Exception
  {
    // a grey ramp across each row, stepping down the rows, which the encoder filters by Sub
    BufferedImage grey = new BufferedImage(16, 4, BufferedImage.TYPE_BYTE_GRAY);
    for (int y=0; y<4; ++y)
      for (int x=0; x<16; ++x)
        grey.getRaster().setSample(x, y, 0, x*2 + y*60);
    BufferedImage back = javax.imageio.ImageIO.read(new ByteArrayInputStream(encode(grey)));
    for (int y=0; y<4; ++y)
      for (int x=0; x<16; ++x)
        assertEquals("grey at " + x + "," + y, x*2 + y*60, back.getRaster().getSample(x, y, 0));

    // a palette image one pixel wide
    BufferedImage idx = new BufferedImage(1, 2, BufferedImage.TYPE_BYTE_INDEXED);
    idx.getRaster().setSample(0, 1, 0, 5);
    assertEquals(5, decode(encode(idx)).getRaster().getSample(0, 1, 0));
  }

  static byte[] encode(BufferedImage img) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new PNGImageEncoder(out).encode(img);
    return out.toByteArray();
  }
}
