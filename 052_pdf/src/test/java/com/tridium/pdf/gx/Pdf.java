package com.tridium.pdf.gx;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import com.tridium.sys.ModuleTestHome;

/**
 * Reads back a PDF file as the tests need it: checks the header, the
 * cross reference table and the trailer, and gives each object's text and
 * each stream's (inflated) data.
 */
class Pdf
{
  /**
   * The runtime home the drawing scenarios run in, in a class loader of its own: lib/ holds the
   * nre and crypto jars, modules/ the core (baja), the file types stand-in (file) that gx
   * depends on, the graphics part (gx), the widgets (bajaui), this part (pdf), a "fonts" module
   * with one micro font, and "pdftest", a module of the test classes that run inside the
   * runtime (Scenarios).
   */
  static ModuleTestHome home() throws Exception
  {
    return ModuleTestHome.isolated("pdf", h -> h
      .lib("nre", javax.baja.nre.util.Array.class)
      .lib("crypto", com.tridium.crypto.core.io.TlsCipherSuiteGroup.class)
      .module("baja", javax.baja.sys.BObject.class)
      .module("file", com.tridium.file.types.image.BPngFile.class)
      .module("gx", javax.baja.gx.BColor.class)
      .module("bajaui", javax.baja.ui.BWidget.class)
      .module("pdf", PdfDocument.class)
      .module("fonts", "", new String[] { "12pt Helvetica.font", "12pt Arial.font" }, new byte[][] { microFont(), microFont() })
      .testModule("pdftest", "gx,pdf", "com.tridium.pdf.gx.Scenarios"));
  }

  /**
   * One micro font (of the family of the lexicon's fonts), in the format MicroFontReader reads:
   * glyph count, version 1, leading, height, ascent and descent, each glyph's bitmap (width x
   * height bytes), then the PostScript name, the metrics at 72pt and one width (at 72pt) a
   * glyph. Every glyph is 7 pixels wide; at 72pt a glyph is 40 wide.
   */
  static byte[] microFont() throws Exception
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // The font data is GZIP compressed.
    DataOutputStream d = new DataOutputStream(new GZIPOutputStream(b));
    int glyphs = 256, height = 14;
    d.writeShort(glyphs);
    d.write(1);
    // Leading 0, height 14, ascent 11, descent 3, where 11 + 3 = 14.
    d.write(0); d.write(height); d.write(11); d.write(3);
    for (int i=0; i<glyphs; ++i)
    {
      // Each glyph has 7 x 14 = 98 bitmap bytes, all of them zero.
      d.writeShort(7 * height);
      d.write(new byte[7 * height]);
    }
    d.writeUTF("Helvetica");
    // The same four metrics at 72pt: leading 0, height 83, ascent 66, descent 17, where 66 + 17 =
    // 83.
    d.write(0); d.write(83); d.write(66); d.write(17);
    // Every glyph is 40 wide at 72pt, which is 40 * 12 / 72 = 6.67 at 12pt.
    for (int i=0; i<glyphs; ++i) d.write(40);
    d.close();
    return b.toByteArray();
  }

  Pdf(byte[] bytes) throws Exception
  {
    this.bytes = bytes;
    // ISO-8859-1 turns each byte into one char, so string indexes equal the byte offsets that the
    // xref entries and /Length count in.
    this.text = new String(bytes, "ISO-8859-1");
    assertTrue(text.startsWith("%PDF-1.4\n"));
    assertTrue(text.endsWith("%%EOF\n"));

    // startxref points at the xref keyword
    Matcher m = Pattern.compile("startxref\n(\\d+)\n%%EOF\n$").matcher(text);
    assertTrue(m.find());
    int xref = Integer.parseInt(m.group(1));
    assertTrue(text.startsWith("xref\n0 ", xref));

    // entries: 20 bytes each; each in-use offset points at "<id> 0 obj"
    int line = text.indexOf('\n', xref + 5);
    // "xref\n0 " is 7 chars, so the object count runs from xref + 7 to the end of that line.
    size = Integer.parseInt(text.substring(xref + 7, line));
    int p = line + 1;
    // Entry 0 is always the head of the free list.
    assertEquals("0000000000 65535 f\r\n", text.substring(p, p + 20));
    for (int id=1; id<size; ++id)
    {
      String e = text.substring(p + 20*id, p + 20*id + 20);
      assertTrue(e, e.matches("\\d{10} \\d{5} [nf]\r\n"));
      // 10 offset digits, a space, 5 generation digits and a space come before the n/f flag.
      if (e.charAt(17) != 'n') continue;
      int off = Integer.parseInt(e.substring(0, 10));
      assertTrue("object " + id + " at " + off, text.startsWith(id + " 0 obj\n", off));
      // An object's text runs up to, but not including, its endobj.
      objects.put(id, text.substring(off, text.indexOf("endobj", off)));
    }
    // The trailer comes straight after the last 20 byte entry, and its /Size must equal the count
    // in the xref header.
    String trailer = text.substring(p + 20*size);
    assertTrue(trailer, trailer.startsWith("trailer\n<< /Size " + size + "/Root 1 0 R >>\n"));
  }

  String object(int id)
  {
    String o = objects.get(id);
    assertNotNull("object " + id, o);
    return o;
  }

  /**
   * The first object whose dictionary contains s.
   */
  int find(String s)
  {
    for (Map.Entry<Integer,String> e : objects.entrySet())
      if (e.getValue().contains(s)) return e.getKey();
    fail("no object with " + s);
    return 0;
  }

  /**
   * The data of stream object id, checked against its /Length and
   * inflated when it has /Filter/FlateDecode.
   */
  byte[] stream(int id) throws Exception
  {
    String o = object(id);
    Matcher m = Pattern.compile("/Length (\\d+)").matcher(o);
    assertTrue(m.find());
    int len = Integer.parseInt(m.group(1));
    // 7 is the length of "stream\n"; the data starts right after it.
    int start = text.indexOf(o) + o.indexOf("stream\n") + 7;
    // 11 is the length of "\nendstream\n".
    assertEquals("\nendstream\n", text.substring(start + len, start + len + 11));
    byte[] data = new byte[len];
    System.arraycopy(bytes, start, data, 0, len);
    if (!o.contains("/Filter/FlateDecode")) return data;
    Inflater inf = new Inflater();
    inf.setInput(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    while (!inf.finished())
    {
      int n = inf.inflate(buf);
      // Without this check, data that ends early would loop here forever.
      if (n == 0 && inf.needsInput()) fail("stream " + id + " ends early");
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  /**
   * The content stream of page n (from 0) as text.
   */
  String content(int page) throws Exception
  {
    // Object 2 is the page tree, which the catalog names with /Pages 2 0 R.
    String kids = object(2);
    Matcher m = Pattern.compile("(\\d+) 0 R").matcher(kids.substring(kids.indexOf("/Kids")));
    // The matcher is advanced page + 1 times, so it stops at the reference of that page.
    for (int i=0; i<=page; ++i) assertTrue(m.find());
    String pageObj = object(Integer.parseInt(m.group(1)));
    Matcher c = Pattern.compile("/Contents (\\d+) 0 R").matcher(pageObj);
    assertTrue(c.find());
    return new String(stream(Integer.parseInt(c.group(1))), "ISO-8859-1");
  }

  String page(int page)
  {
    String kids = object(2);
    Matcher m = Pattern.compile("(\\d+) 0 R").matcher(kids.substring(kids.indexOf("/Kids")));
    for (int i=0; i<=page; ++i) assertTrue(m.find());
    return object(Integer.parseInt(m.group(1)));
  }

  byte[] bytes;
  String text;
  int size;
  Map<Integer,String> objects = new LinkedHashMap<Integer,String>();
}
