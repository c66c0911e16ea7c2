package com.tridium.pdf.gx;

import java.io.ByteArrayOutputStream;

import javax.baja.gx.BColor;
import javax.baja.gx.BEllipseGeom;
import javax.baja.gx.BFont;
import javax.baja.gx.BLineGeom;
import javax.baja.gx.BPathGeom;
import javax.baja.gx.BPen;
import javax.baja.gx.BPolygonGeom;
import javax.baja.gx.BRectGeom;
import javax.baja.gx.BTransform;

/**
 * Drawing done inside the booted runtime (module pdftest, see Pdf.home);
 * each returns the bytes of the PDF file it wrote.
 */
public class Scenarios
{
  /**
   * The job: shapes and text on a Letter page.
   */
  public static byte[] shapesAndText() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // US Letter in points.
    PdfDocument doc = new PdfDocument(out, 612, 792);
    doc.start();
    doc.addNewPage();
    PdfGraphics g = doc.getGraphics();
    // This comes from the "fonts" module set up in Pdf.home.
    g.setFont(BFont.make("12pt Helvetica"));
    g.setBrush(BColor.black);
    // y is the baseline, measured from the top of the page.
    g.drawString("Boiler room", 40, 60);
    g.setBrush(BColor.make(255, 0, 0));
    g.fillRect(40, 100, 200, 50);
    g.setPen(BPen.make(2));
    g.stroke(BLineGeom.make(40, 200, 240, 200));
    // The ellipse is given by the x, y, width and height of its bounds.
    g.stroke(BEllipseGeom.make(300, 100, 100, 60));
    // The x values and the y values come in separate arrays.
    g.fill(BPolygonGeom.make(new double[] { 40, 140, 90 }, new double[] { 300, 300, 220 }));
    g.stroke(BPathGeom.make("M 300 300 L 400 300 Q 450 250 400 200 Z"));
    doc.end();
    return out.toByteArray();
  }

  /**
   * Rectangles and lines on a 200 x 100 page, then under a translation and
   * a scale, then a clip.
   */
  public static byte[] coordinates() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PdfDocument doc = new PdfDocument(out, 200, 100);
    doc.addNewPage();
    PdfGraphics g = doc.getGraphics();
    g.fillRect(10, 20, 30, 40);
    g.strokeLine(0, 0, 200, 100);
    // A NaN coordinate makes the line draw nothing.
    g.strokeLine(Double.NaN, 0, 1, 1);
    g.transform(BTransform.makeTranslate(5, 7));
    g.transform(BTransform.makeScale(2, 3));
    g.transform(BTransform.makeRotate(90));
    g.clip(BRectGeom.make(1, 2, 3, 4));
    g.push();
    // This pop matches the push above; the next one has nothing to restore and writes nothing.
    g.pop();
    g.pop();
    doc.end();
    return out.toByteArray();
  }

  /**
   * One stroked path on a 100 x 100 page.
   */
  public static byte[] path(String svg) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PdfDocument doc = new PdfDocument(out, 100, 100);
    doc.addNewPage();
    doc.getGraphics().stroke(BPathGeom.make(svg));
    doc.end();
    return out.toByteArray();
  }

  /**
   * A 3 x 2 ARGB image with one fully transparent pixel, drawn twice.
   */
  public static byte[] image() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PdfDocument doc = new PdfDocument(out, 100, 100);
    doc.addNewPage();
    // The second pixel has alpha 0 and is masked. The fifth has alpha 0x80 and is drawn.
    int[] px = { 0xffff0000, 0x00000000, 0xff00ff00,
                 0xff0000ff, 0x80ffffff, 0xff102030 };
    doc.getGraphics().drawImage(px, 3, 2, 10, 20);
    // The same pixels drawn again give a second image object and a second mask object.
    doc.getGraphics().drawImage(px, 3, 2, 50, 20);
    doc.end();
    return out.toByteArray();
  }

  /**
   * Text with the PDF string delimiters and the same font twice, on two
   * pages, and an underlined string.
   */
  public static byte[] text() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PdfDocument doc = new PdfDocument(out, 300, 200);
    doc.start();
    doc.addNewPage();
    PdfGraphics g = doc.getGraphics();
    g.setFont(BFont.make("12pt Helvetica"));
    // As a Java literal this is f(x) = \y, which holds all three characters that a PDF string
    // escapes.
    g.drawString("f(x) = \\y", 10, 30);
    doc.addNewPage();
    g = doc.getGraphics();
    g.setFont(BFont.make("12pt Helvetica"));
    g.drawString("caf\u00e9", 10, 30);
    // Only this string is underlined; the underline is drawn as a line under it.
    g.setFont(BFont.make("Helvetica", 12, BFont.UNDERLINE));
    g.drawString("under", 10, 60);
    doc.end();
    return out.toByteArray();
  }

  /**
   * A page that uses a CJK font (type 1, Japanese) twice and a simple font.
   */
  public static byte[] cidFont() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PdfDocument doc = new PdfDocument(out, 100, 100);
    doc.addNewPage();
    String name = com.tridium.pdf.PdfCidFontInfo.getFontNameForType(1);
    int id = doc.getReferenceFontId(name, 1);
    // The same name and type must give back the same object number, so that the font is written
    // only once.
    if (doc.getReferenceFontId(name, 1) != id) throw new IllegalStateException("second id");
    doc.getPage().addFont(name, id);
    // The text is a hex string of one two-byte code, which is the form the UCS-2 CMap reads.
    doc.getPage().getContentStream().println("BT /" + name + " 10 Tf 0 0 Td <65E5> Tj ET");
    doc.end();
    return out.toByteArray();
  }

  /**
   * A flow pane of labels "row 1" .. "row n" exported as a widget:
   * BWidgetToPdf splits it into page-high pieces, lays each out in the
   * margins of a page and paints it.
   */
  public static byte[] widget(int n) throws Exception
  {
    com.tridium.pdf.BPdfFlowPane flow = new com.tridium.pdf.BPdfFlowPane();
    BFont font = BFont.make("12pt Helvetica");
    for (int i=1; i<=n; ++i)
    {
      javax.baja.ui.BLabel label = new javax.baja.ui.BLabel("row " + i);
      label.setFont(font);
      flow.add(null, label);
    }
    flow.setupPane();

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The whole flow pane is the export's target, on Letter pages.
    javax.baja.pdf.PdfOp op = new javax.baja.pdf.PdfOp(javax.baja.naming.OrdTarget.makeRoot(flow), out, 612, 792);
    new com.tridium.pdf.BWidgetToPdf().export(op);
    return out.toByteArray();
  }

  /**
   * A tabbed pane exported as a widget: its PDF form (BPdfTabbedPane, its
   * agent) shows every tab under a header with the tab's title. The first
   * tab holds a label, which has no PDF form; the second a tabbed pane,
   * which has one.
   */
  public static byte[] tabs() throws Exception
  {
    javax.baja.ui.pane.BTabbedPane inner = new javax.baja.ui.pane.BTabbedPane();
    inner.add(null, new javax.baja.ui.pane.BLabelPane(new javax.baja.ui.BLabel("Zone 1"), new javax.baja.ui.BLabel("-")));
    javax.baja.ui.pane.BTabbedPane tabs = new javax.baja.ui.pane.BTabbedPane();
    tabs.add(null, new javax.baja.ui.pane.BLabelPane(new javax.baja.ui.BLabel("Alarms"), new javax.baja.ui.BLabel("-")));
    // The second tab holds a tabbed pane of its own, whose tab title must also appear.
    tabs.add(null, new javax.baja.ui.pane.BLabelPane(new javax.baja.ui.BLabel("Trends"), inner));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    javax.baja.pdf.PdfOp op = new javax.baja.pdf.PdfOp(javax.baja.naming.OrdTarget.makeRoot(tabs), out, 612, 792);
    new com.tridium.pdf.BWidgetToPdf().export(op);
    return out.toByteArray();
  }

  /**
   * A document ended without any page.
   */
  public static byte[] empty() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PdfDocument doc = new PdfDocument(out, 612, 792);
    // No page is added; end still writes one blank page.
    doc.start();
    doc.end();
    return out.toByteArray();
  }
}
