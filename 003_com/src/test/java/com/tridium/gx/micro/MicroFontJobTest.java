package com.tridium.gx.micro;

import static org.junit.Assert.*;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tridium.sys.ModuleTestHome;

/**
 * The job: MicroFontWriter run from the command line writes micro font files into its
 * working directory, which MicroFontReader, run from the command line on a home holding
 * them as the module "fonts", reads back.  A file of an unknown format version is refused.
 */
public class MicroFontJobTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void writerWritesFontsThatTheReaderReadsBack() throws Exception
  {
    File home = ModuleTestHome.make(tmp.newFolder("home"));
    File written = tmp.newFolder("written");

    // Runs with "written" as its working directory, so the font files land there.
    String w = ModuleTestHome.launch(home, written, new String[0], "gx:com.tridium.gx.micro.awt.MicroFontWriter", "-v");
    assertTrue(w, w.contains("MicroFontWriter 3000"));
    assertFalse(w, w.contains("FAILED"));

    // the chosen font: 12pt Courier New; its header and glyphs match AWT's measure of it
    File courier = new File(written, "12pt Courier New.font");
    assertTrue(w, courier.isFile());
    FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(new Font("Courier New", Font.PLAIN, 12));
    try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(courier))))
    {
      assertEquals(256, in.readUnsignedShort());
      // The format version, byte 2 of the unzipped file; the Arial copy below is broken by
      // changing this byte.
      assertEquals(1, in.readUnsignedByte());
      assertEquals(fm.getLeading(), in.readUnsignedByte());
      int height = in.readUnsignedByte();
      assertEquals(fm.getHeight(), height);
      assertEquals(fm.getAscent(), in.readUnsignedByte());
      assertEquals(fm.getDescent(), in.readUnsignedByte());
      for (int c = 0; c < 256; ++c)
      {
        // Each glyph is length-prefixed and holds one byte per pixel, width by font height. For
        // example, 7 wide and 14 high gives 98 bytes.
        byte[] glyph = new byte[in.readUnsignedShort()];
        in.readFully(glyph);
        assertEquals("glyph " + c, Math.abs(fm.stringWidth(String.valueOf((char)c))) * height, glyph.length);
        int set = 0;
        for (byte b : glyph) set += b;
        if (c == ' ') assertEquals("a space sets no pixel", 0, set);
        if (c == 'W') assertTrue("W sets pixels", set > 10);
      }
      assertTrue(in.readUTF().length() > 0);   // PostScript name of the PDF metrics
    }

    // the written files as the module "fonts", and 16pt Arial replaced by a file of version 2
    File mod = tmp.newFolder("fontsmod");
    new File(mod, "META-INF").mkdirs();
    // A minimal descriptor, so the jar loads as the module "fonts" depending only on baja.
    Files.write(new File(mod, "META-INF/module.xml").toPath(), ("<module name=\"fonts\" preferredSymbol=\"fonts\" bajaVersion=\"3.8\""
      + " vendor=\"bas.runtime\" vendorVersion=\"3.8.0\" description=\"micro fonts\">"
      + "<dependencies><dependency name=\"baja\"/></dependencies></module>").getBytes("UTF-8"));
    for (File f : written.listFiles()) Files.copy(f.toPath(), new File(mod, f.getName()).toPath());
    // Arial stays in the module but its version byte becomes 2, so the reader must report it and
    // still read the other fonts.
    byte[] arial = gunzip(new File(mod, "16pt Arial.font"));
    arial[2] = 2;
    try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(mod, "16pt Arial.font"))))
    {
      out.write(arial);
    }
    ModuleTestHome.jar(mod, new File(home, "modules/fonts.jar"));

    // This time the working directory is the home itself.
    String r = ModuleTestHome.launch(home, home, new String[0], "gx:com.tridium.gx.micro.MicroFontReader", "-v");
    assertTrue(r, r.contains("Reading [12pt Courier New.font]"));
    assertTrue(r, r.contains("Adding to cache: 12pt Courier New"));
    assertTrue(r, r.contains("Adding to cache: 11pt Tahoma"));
    int at = r.indexOf("Reading [12pt Courier New.font]");
    // Searches only after Courier's "Reading" line, so the height matched is Courier's and not an
    // earlier font's.
    assertTrue(r, r.substring(at).contains("  - height:  " + fm.getHeight()));
    assertTrue(r, r.contains("Failed to read 16pt Arial"));
    assertTrue(r, r.contains("MicroFont version not supported: 2"));
    assertFalse(r, r.contains("Adding to cache: 16pt Arial"));
  }

  static byte[] gunzip(File f) throws Exception
  {
    java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
    try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(f)))
    {
      byte[] b = new byte[8192];
      // read returns -1 at end of stream, which ends the loop.
      for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
    }
    return buf.toByteArray();
  }
}
