package com.tridium.pdf.gx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/* ----------------------------------------------------------------
 * PdfPage
 * ---------------------------------------------------------------- */

/**
  * PdfPage is one page object of a document: its content stream, and the
  * fonts and images (XObjects) that the content refers to by name.
  */
public class PdfPage
  extends PdfObject
{

  /**
   * Creates a page whose content goes into a stream with object number
   * contentId.
   */
  public PdfPage(PdfDocument parent, int objectId, int genId, int contentId)
  {
    super(parent, objectId, genId);
    // The content stream always has generation 0.
    this.content = new PdfStream(parent, contentId, 0);
  }

  /**
   * The stream that drawing operators go to.
   */
  public PdfStream getContentStream()
  {
    return content;
  }

  /**
   * Register a font resource: "/name" in the content refers to the font
   * object fontId. Registering the same name again keeps the first entry.
   */
  public void addFont(String name, int fontId)
  {
    // An entry is never replaced, so a font drawn twice on one page is listed once, under its
    // first object number.
    if (!fonts.containsKey(name))
      fonts.put(name, new Integer(fontId));
  }

  /**
   * Register an image resource: "/name Do" in the content draws it.
   */
  public void addXObject(String name, PdfImageStream image)
  {
    // A second image under the same name replaces the first. The LinkedHashMap keeps insertion
    // order, so /Im1 is listed before /Im2.
    xobjects.put(name, image);
  }

  /**
   * Names of the fonts used on this page.
   */
  public String[] getFontNames()
  {
    return (String[])fonts.keySet().toArray(new String[fonts.size()]);
  }

  /**
   * Write the content stream, the images and then the page object.
   */
  public void toPdf()
    throws IOException
  {
    PdfDocument pdf = getParent();
    // The content stream and each image (with its mask) are written as objects of their own before
    // the page object.
    content.toPdf();

    ArrayList images = new ArrayList(xobjects.values());
    for (int i=0; i<images.size(); ++i)
      ((PdfImageStream)images.get(i)).toPdf();

    pdf.markOffset(getObjectId());
    pdf.writeln("" + getObjectId() + ' ' + getGenerationNum() + " obj");
    pdf.writeln("<< /Type/Page/Parent " + pdf.getPagesReference());
    pdf.writeln("/MediaBox [0 0 " + num(pdf.getPageSize().width) + ' ' + num(pdf.getPageSize().height) + "]");
    // This dictionary stays open until the " >>" below, which follows the optional /Font and
    // /XObject entries.
    pdf.write("/Resources << /ProcSet [/PDF/Text/ImageC/ImageB]");
    if (fonts.size() > 0)
    {
      pdf.write("/Font <<");
      for (Iterator it = fonts.keySet().iterator(); it.hasNext(); )
      {
        String name = (String)it.next();
        // Fonts are referenced with generation 0.
        pdf.write(" /" + name + ' ' + fonts.get(name) + " 0 R");
      }
      pdf.write(" >>");
    }
    if (xobjects.size() > 0)
    {
      pdf.write("/XObject <<");
      for (Iterator it = xobjects.keySet().iterator(); it.hasNext(); )
      {
        String name = (String)it.next();
        pdf.write(" /" + name + ' ' + ((PdfImageStream)xobjects.get(name)).getReference());
      }
      pdf.write(" >>");
    }
    pdf.writeln(" >>");
    pdf.writeln("/Contents " + content.getReference() + " >>");
    pdf.writeln("endobj");
  }

  static String num(double d)
  {
    // Whole values are written without a fraction, for example 612.0 as "612"; any other value is
    // written as it is, for example 8.5 as "8.5".
    return d == Math.rint(d) ? String.valueOf((long)d) : String.valueOf(d);
  }

  private PdfStream content;
  private LinkedHashMap fonts = new LinkedHashMap();
  private LinkedHashMap xobjects = new LinkedHashMap();
}
