package com.tridium.pdf.gx;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The pdf job: shapes and text drawn through PdfGraphics into a PDF file
 * that reads back as a valid document.
 */
public class PdfJobTest
{
  @Test public void drawsShapesAndTextIntoAPdfFile() throws Exception
  {
    Pdf pdf = new Pdf((byte[])Pdf.home().call("pdftest", "com.tridium.pdf.gx.Scenarios", "shapesAndText"));

    assertTrue(pdf.object(1).contains("/Type/Catalog/Pages 2 0 R"));
    assertTrue(pdf.object(2).contains("/Kids [3 0 R]/Count 1"));
    // Whole page sizes are written without a fraction.
    assertTrue(pdf.page(0).contains("/MediaBox [0 0 612 792]"));
    assertTrue(pdf.page(0).contains("/Font << /Helvetica 5 0 R >>"));
    assertTrue(pdf.object(5).contains("/Type/Font/Subtype/Type1/BaseFont/Helvetica"));

    String c = pdf.content(0);
    // text at (40,60) from the top: baseline 792 - 60 = 732
    assertTrue(c, c.contains("0.0 0.0 0.0 rg\n0.0 0.0 0.0 RG\nBT /Helvetica 12.0 Tf 40.0 732.0 Td (Boiler room) Tj ET\n"));
    // red rectangle: lower left corner at 792 - 100 - 50
    assertTrue(c, c.contains("1.0 0.0 0.0 rg\n1.0 0.0 0.0 RG\n40.0 642.0 200.0 50.0 re\nB\n"));
    assertTrue(c, c.contains("2.0 w\n"));
    // The line at y 200 from the top lands at 792 - 200 = 592.
    assertTrue(c, c.contains("40.0 592.0 m\n240.0 592.0 l\nS\n"));
    // The ellipse at (300, 100), 100 x 60, starts at its left end, at the page height of its
    // centre: 792 - 130 = 662.
    assertTrue(c, c.contains("300.0 662.0 m\n325.0 692.0 375.0 692.0 400.0 662.0 c\n"));
    // the ellipse comes without a rectangle round its bounds
    assertFalse(c, c.contains("300.0 632.0 100.0 60.0 re"));
    // The triangle's y values 300, 300 and 220 become 492, 492 and 572; the path is closed and
    // filled.
    assertTrue(c, c.contains("40.0 492.0 m\n140.0 492.0 l\n90.0 572.0 l\nh f\n"));
    assertTrue(c, c.contains("300.0 492.0 m\n400.0 492.0 l\n"));
  }
}
