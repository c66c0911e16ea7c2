package com.tridium.pdf.gx;

import static org.junit.Assert.*;

import com.tridium.pdf.PdfCidFontInfo;

import org.junit.Test;

/**
 * The rules that drawing into PDF rests on: the file's objects, cross
 * reference table and streams, the flip of the y axis and the transforms,
 * paths, images with their masks, text strings and fonts.
 */
public class PdfRulesTest
{
  static Pdf run(String scenario) throws Exception
  {
    return new Pdf((byte[])Pdf.home().call("pdftest", "com.tridium.pdf.gx.Scenarios", scenario));
  }

  static String path(String svg) throws Exception
  {
    Pdf pdf = new Pdf((byte[])Pdf.home().call("pdftest", "com.tridium.pdf.gx.Scenarios", "path", svg));
    String c = pdf.content(0);
    // Cut off the graphics state prologue, which ends in "[] 0 d\n" (7 chars).
    return c.substring(c.indexOf("[] 0 d\n") + 7);
  }

  static void assertNumbers(double[] expect, String op)
  {
    String[] n = op.split(" ");
    // The op ends in its operator, so there is one more token than numbers.
    assertEquals(op, expect.length + 1, n.length);
    for (int i=0; i<expect.length; ++i)
      assertEquals(op, expect[i], Double.parseDouble(n[i]), 1e-9);
  }

////////////////////////////////////////////////////////////////
// Objects, pages and streams
////////////////////////////////////////////////////////////////

  @Test public void pagesShareFontsAndEveryObjectIsListed() throws Exception
  {
    // Pdf checks the header, that each xref entry points at its object, the trailer and startxref
    Pdf pdf = run("text");
    // The size counts entry 0: catalog 1, page tree 2, page 3 with content 4, font 5, and page 6
    // with content 7.
    assertEquals(8, pdf.size);
    assertTrue(pdf.object(2).contains("/Kids [3 0 R 6 0 R]/Count 2"));
    assertTrue(pdf.page(0).contains("/Contents 4 0 R"));
    assertTrue(pdf.page(1).contains("/Contents 7 0 R"));
    // one font object, named in both pages' resources
    assertTrue(pdf.page(0).contains("/Font << /Helvetica 5 0 R >>"));
    assertTrue(pdf.page(1).contains("/Font << /Helvetica 5 0 R >>"));
    assertEquals(5, pdf.find("/BaseFont/Helvetica"));

    // a document ended without pages still has one, blank
    Pdf empty = run("empty");
    assertTrue(empty.object(2).contains("/Count 1"));
    // The blank page's content is only the prologue: line width 1, cap 2, join 0 and no dash.
    assertEquals("1.0 w\n2 J\n0 j\n[] 0 d\n", empty.content(0));
  }

  @Test public void streamsAreDeflatedWithTheirCompressedLength() throws Exception
  {
    Pdf pdf = run("coordinates");
    String dict = pdf.object(4);
    assertTrue(dict, dict.startsWith("4 0 obj\n<< /Length "));
    assertTrue(dict, dict.contains("/Filter/FlateDecode >>stream\n"));
    // Pdf.stream checks that /Length bytes are followed by "\nendstream" and inflates them
    String c = new String(pdf.stream(4), "ISO-8859-1");
    assertTrue(c.startsWith("1.0 w\n2 J\n0 j\n[] 0 d\n"));
  }

////////////////////////////////////////////////////////////////
// Coordinates and transforms
////////////////////////////////////////////////////////////////

  @Test public void yIsFlippedAgainstThePageAndTransformsBecomeMatrices() throws Exception
  {
    String c = run("coordinates").content(0);
    String[] lines = c.split("\n");
    // Skip the four prologue lines.
    int i = 4;
    // fillRect(10,20,30,40) on a 100 high page: lower left at 100-20-40
    assertEquals("10.0 40.0 30.0 40.0 re", lines[i++]);
    assertEquals("B", lines[i++]);
    // The line from (0, 0) to (200, 100) on a page 100 high runs from page y 100 to page y 0.
    assertEquals("0.0 100.0 m", lines[i++]);
    assertEquals("200.0 0.0 l", lines[i++]);
    assertEquals("S", lines[i++]);
    // the line with a NaN end is left out
    assertEquals("1 0 0 1 5.0 -7.0 cm", lines[i++]);        // translate, y negated
    assertEquals("2.0 0 0 3.0 0 0 cm", lines[i++]);         // scale
    assertEquals("0.0 -1.0 1.0 0.0 0 0 cm", lines[i++]);    // rotate 90 clockwise
    // after the scale, y is flipped through the inverse scale: 100/3 - 2 - 4
    assertEquals("1.0 27.33333333333333 3.0 4.0 re", lines[i++]);
    assertEquals("W n", lines[i++]);
    // push and pop pair up; the second pop has nothing to restore
    assertEquals("q", lines[i++]);
    assertEquals("Q", lines[i++]);
    // The second pop writes nothing, so the content ends here.
    assertEquals(i, lines.length);
  }

////////////////////////////////////////////////////////////////
// Paths
////////////////////////////////////////////////////////////////

  @Test public void pathSegmentsBecomeMovesLinesAndCubicCurves() throws Exception
  {
    // absolute and relative lines, horizontal and vertical ones
    assertEquals("10.0 90.0 m\n30.0 90.0 l\n30.0 70.0 l\n10.0 70.0 l\n10.0 90.0 l\nh\nh S\n",
      path("M 10 10 h 20 v 20 H 10 V 10 Z"));

    // a quadratic curve is raised to a cubic one: controls 2/3 of the way to its control point
    assertEquals("0.0 100.0 m\n20.0 40.0 40.0 40.0 60.0 100.0 c\nh S\n",
      path("M 0 0 Q 30 90 60 0"));

    // smooth curves reflect the previous control point through the current point
    assertEquals("0.0 100.0 m\n0.0 90.0 10.0 90.0 10.0 100.0 c\n10.0 110.0 20.0 110.0 20.0 100.0 c\nh S\n",
      path("M 0 0 C 0 10 10 10 10 0 S 20 -10 20 0"));
    // T reflects the control point (10, 10) through (20, 0) to (30, -10).
    String[] t = path("M 0 0 Q 10 10 20 0 T 40 0").split("\n");
    // One move, two curves, and the closing "h S".
    assertEquals(4, t.length);
    // The control points lie 2/3 of the way from each end to (10, 10): (20/3, 20/3) and (40/3,
    // 20/3), so their page y is 100 - 20/3.
    assertNumbers(new double[] { 20/3.0, 100-20/3.0, 40/3.0, 100-20/3.0, 20, 100 }, t[1]);
    // From (20, 0) towards (30, -10): 20 + 20/3 = 80/3 and 40 - 20/3 = 100/3, at page y 100 +
    // 20/3.
    assertNumbers(new double[] { 80/3.0, 100+20/3.0, 100/3.0, 100+20/3.0, 40, 100 }, t[2]);

    // a half circle of radius 10 becomes two quarter turns, ending exactly at the end point
    String arc = path("M 0 50 A 10 10 0 0 1 20 50");
    String[] l = arc.split("\n");
    assertEquals("0.0 50.0 m", l[0]);
    // One move, two quarter curves, and the closing "h S".
    assertEquals(4, l.length);
    assertTrue(l[1], l[1].endsWith(" c"));
    String[] q = l[1].split(" ");
    // first quarter ends at the top of the circle: (10, 40) in the path, 60 on the page
    assertEquals(10.0, Double.parseDouble(q[4]), 1e-9);
    assertEquals(60.0, Double.parseDouble(q[5]), 1e-9);
    // its control points sit 4/3 tan(pi/8) r = 5.52 along the tangents
    assertEquals(0.0, Double.parseDouble(q[0]), 1e-9);
    assertEquals(50 + 5.5228475, Double.parseDouble(q[1]), 1e-6);
    assertTrue(l[2], l[2].endsWith(" 20.0 50.0 c"));
  }

////////////////////////////////////////////////////////////////
// Images
////////////////////////////////////////////////////////////////

  @Test public void imagesAreRgbSamplesWithAStencilMaskOfTransparentPixels() throws Exception
  {
    Pdf pdf = run("image");
    // Each drawImage call makes an image and its mask, so the objects run 5/6 and 7/8.
    assertTrue(pdf.page(0).contains("/XObject << /Im1 5 0 R /Im2 7 0 R >>"));
    String im = pdf.object(5);
    assertTrue(im, im.contains("/Type/XObject/Subtype/Image/Width 3/Height 2/ColorSpace/DeviceRGB/BitsPerComponent 8/Mask 6 0 R"));
    byte[] rgb = pdf.stream(5);
    // Alpha is dropped from the samples. The transparent pixel is written as black, and the half
    // transparent white one stays white.
    byte[] expect = { (byte)0xff, 0, 0,  0, 0, 0,  0, (byte)0xff, 0,
                      0, 0, (byte)0xff,  (byte)0xff, (byte)0xff, (byte)0xff,  0x10, 0x20, 0x30, '\n' };
    assertArrayEquals(expect, rgb);

    // one bit a pixel, each row padded to a byte; only alpha 0 is masked
    assertTrue(pdf.object(6).contains("/Width 3/Height 2/ImageMask true"));
    // In row 1 only the middle pixel has alpha 0; it takes the second bit from the top, giving
    // 0x40. Alpha 0x80 in row 2 is not masked, giving 0x00.
    assertArrayEquals(new byte[] { 0x40, 0x00 }, pdf.stream(6));

    // the unit square is scaled to 3 x 2 at the lower left corner (10, 100-20-2)
    String c = pdf.content(0);
    // Each draw sits inside q/Q, so its two cm matrices do not carry over into the next draw.
    assertTrue(c, c.contains("q\n1 0 0 1 10.0 78.0 cm\n3 0 0 2 0 0 cm\n/Im1 Do\nQ\n"));
    assertTrue(c, c.contains("q\n1 0 0 1 50.0 78.0 cm\n3 0 0 2 0 0 cm\n/Im2 Do\nQ\n"));
  }

////////////////////////////////////////////////////////////////
// Widgets
////////////////////////////////////////////////////////////////

  @Test public void widgetsAreLaidOutInTheMarginsAndSplitIntoPages() throws Exception
  {
    // 60 labels of 15 points: 48 fill the 720 point high printable area, 12 go to page 2
    Pdf pdf = new Pdf((byte[])Pdf.home().call("pdftest", "com.tridium.pdf.gx.Scenarios", "widget", 60));
    assertTrue(pdf.object(2).contains("/Count 2"));
    String p1 = pdf.content(0);
    String p2 = pdf.content(1);
    // the page body starts at the half inch margins
    assertTrue(p1, p1.startsWith("1.0 w\n2 J\n0 j\n[] 0 d\n1 0 0 1 36.0 -36.0 cm\n"));
    // 720 / 15 = 48 rows fit on page 1, and the body is 612 - 2 * 36 = 540 wide.
    assertTrue(p1, p1.contains("(row 1) Tj") && p1.contains("(row 48) Tj") && !p1.contains("(row 49) Tj"));
    assertTrue(p2, p2.contains("(row 49) Tj") && p2.contains("(row 60) Tj") && !p2.contains("(row 48) Tj"));
    // each label is clipped to its own 15 point row: the 48th ends at the bottom margin (792-36-720)
    assertTrue(p1, p1.contains("0.0 72.0 540.0 15.0 re\nW n\n1 0 0 1 0.0 -705.0 cm\n"));
  }

  @Test public void aTabbedPaneShowsEveryTabUnderItsTitle() throws Exception
  {
    String c = run("tabs").content(0);
    int alarms = c.indexOf("(Alarms) Tj"), trends = c.indexOf("(Trends) Tj"), zone = c.indexOf("(Zone 1) Tj");
    // the titles in the lexicon's font (bold 12pt Arial, read from the family's file), in tab order,
    // the inner tabbed pane's own tab inside the second; a label has no PDF form and shows nothing
    assertTrue(c, alarms > 0 && trends > alarms && zone > trends);
    assertFalse(c, c.contains("(-) Tj"));
    // each header: the label (15) with 15 above and 10 below, left aligned at the margin
    assertTrue(c, c.contains("q\n0.0 752.0 540.0 40.0 re\nW n\n"));
    // The title is written at the left margin, which is x 0 after the 36 point shift.
    assertTrue(c, c.contains("BT /Helvetica 12.0 Tf 0.0 780.0 Td (Alarms) Tj ET"));
  }

////////////////////////////////////////////////////////////////
// Text and fonts
////////////////////////////////////////////////////////////////

  @Test public void textIsEscapedLatinOneAndUnderlined() throws Exception
  {
    Pdf pdf = run("text");
    // The baseline is at 200 - 30 = 170. In the string, "(", ")" and "\" are each preceded by a
    // backslash.
    assertTrue(pdf.content(0), pdf.content(0).contains("BT /Helvetica 12.0 Tf 10.0 170.0 Td (f\\(x\\) = \\\\y) Tj ET\n"));
    String c2 = pdf.content(1);
    // The é is written as its single Latin-1 byte.
    assertTrue(c2, c2.contains("(caf\u00e9) Tj ET\n"));
    // underline: a line 2 below the baseline, as long as the text (5 glyphs of the 12pt font)
    assertTrue(c2, c2.contains("BT /Helvetica 12.0 Tf 10.0 140.0 Td (under) Tj ET\n10.0 138.0 m\n"));
  }

  @Test public void cjkFontsAreCompositeFontsOverViewerCidFonts() throws Exception
  {
    // 0 means the font is not a CJK font.
    assertEquals(0, PdfCidFontInfo.cjkFontType("12pt Arial"));
    assertEquals(PdfCidFontInfo.JAPANESE, PdfCidFontInfo.cjkFontType("12pt MS Mincho"));
    assertEquals(PdfCidFontInfo.KOREAN, PdfCidFontInfo.cjkFontType("12pt GulimChe"));
    assertEquals(PdfCidFontInfo.CHINESE_SIMPLIFIED, PdfCidFontInfo.cjkFontType("bold 12pt NSimSun"));
    assertEquals(PdfCidFontInfo.CHINESE_TRADITIONAL, PdfCidFontInfo.cjkFontType("12pt PMingLiU"));
    assertEquals("UniJIS-UCS2-H", PdfCidFontInfo.getCMapForType(1));
    assertEquals("UTF-16BE", PdfCidFontInfo.getFontEncodingForType(3));
    // Type 0 has no CID font name.
    try { PdfCidFontInfo.getFontNameForType(0); fail(); } catch (IllegalArgumentException e) {}

    Pdf pdf = run("cidFont");
    // Two getReferenceFontId calls for the same font still give one entry and one font.
    assertTrue(pdf.page(0).contains("/Font << /HeiseiMin-W3 5 0 R >>"));
    // A composite font takes three objects: the Type0 font 5, its descendant 6, and the descriptor
    // 7.
    assertTrue(pdf.object(5).contains("/Subtype/Type0/BaseFont/HeiseiMin-W3-UniJIS-UCS2-H/Encoding/UniJIS-UCS2-H/DescendantFonts [6 0 R]"));
    assertTrue(pdf.object(6).contains("/Subtype/CIDFontType0/BaseFont/HeiseiMin-W3/CIDSystemInfo << /Registry (Adobe)/Ordering (Japan1)/Supplement 2 >>/FontDescriptor 7 0 R"));
    assertTrue(pdf.object(7).contains("/Type/FontDescriptor/FontName/HeiseiMin-W3"));
  }
}
