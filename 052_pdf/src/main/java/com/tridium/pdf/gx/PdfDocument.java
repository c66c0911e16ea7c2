package com.tridium.pdf.gx;

import com.tridium.gx.micro.MicroFontPeer;
import com.tridium.pdf.PdfCidFontInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.gx.Insets;
import javax.baja.gx.Size;
import javax.baja.sys.BajaRuntimeException;

/* ----------------------------------------------------------------
 * PdfDocument
 * ---------------------------------------------------------------- */

/**
  * PdfDocument writes a PDF 1.4 file to an output stream: start() writes
  * the header, each addNewPage() starts a page that getGraphics() draws on,
  * and end() writes the fonts, the page tree, the catalog, the cross
  * reference table and the trailer.
  * <p>
  * Objects 1 and 2 are the catalog and the page tree; all others are
  * numbered in the order they are made. The page size is in points
  * (1/72 inch), with margins of half an inch on each side.
  */
public class PdfDocument
{

  /**
   * Creates a document of pages width x height points, written to out.
   */
  public PdfDocument(OutputStream out, int width, int height)
  {
    this.out = out;
    this.pageSize = new Size(width, height);
    // All four margins start at MARGIN. setMargins replaces them.
    this.margins = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);
  }

////////////////////////////////////////////////////////////////
// Document
////////////////////////////////////////////////////////////////

  /**
   * Write the file header.
   */
  public void start()
  {
    // Repeated calls do nothing, so addNewPage can call this every time.
    if (started) return;
    started = true;
    try
    {
      writeln("%PDF-1.4");
      // a comment with bytes above 127 marks the file as binary
      write(new byte[] { '%', (byte)0xE2, (byte)0xE3, (byte)0xCF, (byte)0xD3, '\n' });
    }
    catch (IOException e)
    {
      // I/O errors are rethrown unchecked, as in every public writer here.
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Finish the current page, if any, and start a new one.
   */
  public void addNewPage()
  {
    start();
    try
    {
      // The previous page is written out when the next one begins, so only one page is held
      // unfinished.
      finishPage();
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
    // The page object and its content stream take two consecutive object numbers.
    int pageId = nextId();
    int contentId = nextId();
    page = new PdfPage(this, pageId, 0, contentId);
    pages.add(page);
    graphics = new PdfGraphics();
    graphics.setPage(page);
  }

  /**
   * The graphics that draw on the current page, in points from the top
   * left corner of the page; null before the first addNewPage().
   */
  public PdfGraphics getGraphics()
  {
    return graphics;
  }

  /**
   * The page being drawn on; null before the first addNewPage().
   */
  public PdfPage getPage()
  {
    return page;
  }

  /**
   * Number of pages so far.
   */
  public int getPageCount()
  {
    return pages.size();
  }

  /**
   * Finish the last page and write the rest of the file. A document without
   * pages gets one blank page. The output stream is flushed, not closed.
   */
  public void end()
  {
    if (ended) return;
    if (pages.size() == 0) addNewPage();
    ended = true;
    try
    {
      // Fonts are written after all pages because they are collected while drawing. A font first
      // used on the last page must still be in the file.
      finishPage();

      // fonts
      for (int i=0; i<fontObjects.size(); ++i)
        ((PdfObject)fontObjects.get(i)).toPdf();

      // page tree
      markOffset(PAGES_ID);
      writeln(PAGES_ID + " 0 obj");
      write("<< /Type/Pages/Kids [");
      for (int i=0; i<pages.size(); ++i)
        write((i == 0 ? "" : " ") + ((PdfPage)pages.get(i)).getReference());
      writeln("]/Count " + pages.size() + " >>");
      writeln("endobj");

      // catalog
      markOffset(CATALOG_ID);
      writeln(CATALOG_ID + " 0 obj");
      writeln("<< /Type/Catalog/Pages " + getPagesReference() + " >>");
      writeln("endobj");

      // cross reference table: one 20 byte entry per object number
      long xref = offset;
      // Object numbers run from 0 to lastId, since every number comes from nextId.
      int size = lastId + 1;
      writeln("xref");
      writeln("0 " + size);
      // Object 0 heads the free list with generation 65535.
      write("0000000000 65535 f\r\n");
      for (int i=1; i<size; ++i)
      {
        Long off = (Long)offsets.get(new Integer(i));
        // A number that was handed out but never marked is listed as free, so every number up to
        // lastId still has an entry.
        if (off == null)
          write("0000000000 00000 f\r\n");
        else
          write(pad10(off.longValue()) + " 00000 n\r\n");
      }
      writeln("trailer");
      writeln("<< /Size " + size + "/Root " + CATALOG_ID + " 0 R >>");
      writeln("startxref");
      writeln("" + xref);
      writeln("%%EOF");
      out.flush();
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Page size in points.
   */
  public Size getPageSize()
  {
    return pageSize;
  }

  /**
   * Margins of the printable area in points.
   */
  public Insets getMargins()
  {
    return margins;
  }

  public void setMargins(Insets margins)
  {
    this.margins = margins;
  }

////////////////////////////////////////////////////////////////
// Resources
////////////////////////////////////////////////////////////////

  /**
   * Make an image XObject (with its mask object) of this document.
   */
  public PdfImageStream createImageStream()
  {
    int id = nextId();
    int maskId = nextId();
    return new PdfImageStream(this, id, 0, maskId);
  }

  /**
   * The object number of the simple (Type1) font for a micro font,
   * one object per PostScript name, made on first use.
   */
  public int getFontId(MicroFontPeer peer)
  {
    String name = peer.getPostScriptName();
    // Keyed by PostScript name, so peers with the same name share one font object.
    Integer id = (Integer)fontIds.get(name);
    if (id == null)
    {
      SimpleFont f = new SimpleFont(this, nextId(), peer);
      // The standard fonts are only named, so they take no number for a descriptor.
      if (!f.isStandard()) f.descriptorId = nextId();
      fontObjects.add(f);
      id = new Integer(f.getObjectId());
      fontIds.put(name, id);
    }
    return id.intValue();
  }

  /**
   * The object number of the composite (Type0) font for a CJK font type
   * of PdfCidFontInfo, made on first use.
   */
  public int getReferenceFontId(String fontName, int cjkType)
  {
    // The type is part of the key, so one font name used for two types gives two fonts, for
    // example "HeiseiMin-W3/1".
    String key = fontName + '/' + cjkType;
    Integer id = (Integer)fontIds.get(key);
    if (id == null)
    {
      CidFont f = new CidFont(this, nextId(), fontName, cjkType);
      // The descendant and descriptor numbers are taken now, because toPdf refers to them when it
      // writes the font.
      f.descendantId = nextId();
      f.descriptorId = nextId();
      fontObjects.add(f);
      id = new Integer(f.getObjectId());
      fontIds.put(key, id);
    }
    return id.intValue();
  }

////////////////////////////////////////////////////////////////
// Output
////////////////////////////////////////////////////////////////

  /**
   * Record that object objectId starts at the current byte offset.
   */
  public void markOffset(int objectId)
  {
    // This must be called just before "N 0 obj" is written, or the cross reference entry points to
    // the wrong byte.
    offsets.put(new Integer(objectId), new Long(offset));
  }

  /**
   * Write a string as ISO-8859-1 bytes.
   */
  public void write(String s)
    throws IOException
  {
    // ISO-8859-1 gives one byte per character, so offset counts bytes correctly. String.getBytes
    // replaces characters above 255 with '?'.
    write(s.getBytes("ISO-8859-1"));
  }

  /**
   * Write a string and a line feed.
   */
  public void writeln(String s)
    throws IOException
  {
    write(s + '\n');
  }

  public void write(byte[] b)
    throws IOException
  {
    out.write(b);
    // All output must pass through here so offset stays exact for the cross reference table.
    offset += b.length;
  }

  /**
   * Current byte offset in the file.
   */
  public long getOffset()
  {
    return offset;
  }

  /**
   * The indirect reference to the page tree.
   */
  public String getPagesReference()
  {
    return PAGES_ID + " 0 R";
  }

  private void finishPage()
    throws IOException
  {
    if (page == null) return;
    page.toPdf();
    page = null;
  }

  private int nextId()
  {
    // lastId starts at PAGES_ID, so the first number handed out is 3.
    return ++lastId;
  }

  /**
   * Example: 1234 gives "0000001234". Longer numbers are left as they are.
   */
  static String pad10(long n)
  {
    String s = String.valueOf(n);
    while (s.length() < 10) s = "0" + s;
    return s;
  }

////////////////////////////////////////////////////////////////
// Fonts
////////////////////////////////////////////////////////////////

  /**
   * A simple font by PostScript name. The 14 standard fonts are named only;
   * any other gets the widths of its micro font (measured at 72pt, so
   * scaled by 1000/72 to glyph space) and a font descriptor, so that a
   * viewer spaces a substitute font like the original.
   */
  static class SimpleFont
    extends PdfObject
  {
    SimpleFont(PdfDocument doc, int id, MicroFontPeer peer)
    {
      super(doc, id, 0);
      this.peer = peer;
    }

    boolean isStandard()
    {
      String n = peer.getPostScriptName();
      for (int i=0; i<STANDARD.length; ++i)
        if (STANDARD[i].equals(n)) return true;
      return false;
    }

    public void toPdf()
      throws IOException
    {
      PdfDocument pdf = getParent();
      String name = peer.getPostScriptName();
      pdf.markOffset(getObjectId());
      pdf.writeln(getObjectId() + " 0 obj");
      pdf.write("<< /Type/Font/Subtype/Type1/BaseFont/" + name + "/Encoding/WinAnsiEncoding");
      if (isStandard())
      {
        pdf.writeln(" >>");
        pdf.writeln("endobj");
        return;
      }

      byte[] w = peer.getPdfWidths();
      // Only the first 256 widths are used, one per single byte code. With no widths, LastChar is
      // -1.
      int n = Math.min(w.length, 256);
      int max = 0;
      StringBuffer s = new StringBuffer();
      for (int i=0; i<n; ++i)
      {
        // The widths are unsigned bytes at 72pt, so 36 scales to 500 glyph units.
        int gw = scale(w[i] & 0xFF);
        // The widest glyph sets the width of the font box.
        if (gw > max) max = gw;
        s.append(i == 0 ? "" : " ").append(gw);
      }
      pdf.writeln("/FirstChar 0/LastChar " + (n-1));
      pdf.writeln("/Widths [" + s + "]");
      pdf.writeln("/FontDescriptor " + descriptorId + " 0 R >>");
      pdf.writeln("endobj");

      int ascent = scale(peer.getPdfAscent());
      int descent = scale(peer.getPdfDescent());
      pdf.markOffset(descriptorId);
      pdf.writeln(descriptorId + " 0 obj");
      pdf.writeln("<< /Type/FontDescriptor/FontName/" + name + "/Flags 32");
      // The descent is written negated, so a positive descent from the peer lies below the
      // baseline.
      pdf.writeln("/FontBBox [0 " + (-descent) + ' ' + max + ' ' + ascent + "]");
      pdf.writeln("/ItalicAngle 0/Ascent " + ascent + "/Descent " + (-descent) +
        "/CapHeight " + ascent + "/StemV 80 >>");
      pdf.writeln("endobj");
    }

    static int scale(int at72)
    {
      // Example: 72 scales to 1000 and 36 to 500.
      return (int)Math.round(at72 * 1000.0 / 72.0);
    }

    MicroFontPeer peer;
    int descriptorId;
  }

  /**
   * A composite font over a CID font that the viewer supplies.
   */
  static class CidFont
    extends PdfObject
  {
    CidFont(PdfDocument doc, int id, String name, int type)
    {
      super(doc, id, 0);
      this.name = name;
      this.type = type;
    }

    public void toPdf()
      throws IOException
    {
      PdfDocument pdf = getParent();
      String cmap = PdfCidFontInfo.getCMapForType(type);

      pdf.markOffset(getObjectId());
      pdf.writeln(getObjectId() + " 0 obj");
      // The BaseFont of the Type0 font is the CID font name joined to the CMap name, for example
      // "HeiseiMin-W3-UniJIS-UCS2-H".
      pdf.writeln("<< /Type/Font/Subtype/Type0/BaseFont/" + name + '-' + cmap +
        "/Encoding/" + cmap + "/DescendantFonts [" + descendantId + " 0 R] >>");
      pdf.writeln("endobj");

      pdf.markOffset(descendantId);
      pdf.writeln(descendantId + " 0 obj");
      pdf.writeln("<< /Type/Font/Subtype/CIDFontType0/BaseFont/" + name +
        "/CIDSystemInfo << /Registry (Adobe)/Ordering (" + PdfCidFontInfo.getOrderingForType(type) +
        ")/Supplement " + PdfCidFontInfo.getSupplementForType(type) + " >>" +
        "/FontDescriptor " + descriptorId + " 0 R/DW 1000 >>");
      pdf.writeln("endobj");

      pdf.markOffset(descriptorId);
      pdf.writeln(descriptorId + " 0 obj");
      pdf.writeln("<< /Type/FontDescriptor/FontName/" + name + "/Flags 4" +
        "/FontBBox [0 -143 1000 857]/ItalicAngle 0/Ascent 857/Descent -143/CapHeight 857/StemV 80 >>");
      pdf.writeln("endobj");
    }

    String name;
    int type;
    int descendantId;
    int descriptorId;
  }

  static final String[] STANDARD =
  {
    "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique",
    "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic",
    "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique",
    "Symbol", "ZapfDingbats",
  };

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** Half an inch. */
  static final double MARGIN = 36;
  static final int CATALOG_ID = 1;
  static final int PAGES_ID = 2;

  private OutputStream out;
  private long offset;
  /**
   * Starting at PAGES_ID keeps 1 and 2 for the catalog and the page tree.
   */
  private int lastId = PAGES_ID;
  private HashMap offsets = new HashMap();
  private Size pageSize;
  private Insets margins;
  private boolean started;
  private boolean ended;
  private ArrayList pages = new ArrayList();
  private PdfPage page;
  private PdfGraphics graphics;
  private HashMap fontIds = new HashMap();
  private ArrayList fontObjects = new ArrayList();
}
