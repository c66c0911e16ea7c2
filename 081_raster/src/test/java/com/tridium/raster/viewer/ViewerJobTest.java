package com.tridium.raster.viewer;

import static org.junit.Assert.*;

import com.tridium.raster.codec.png.Png;
import com.tridium.sys.ModuleTestHome;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The raster job as the picture viewer does it: PNG files of two sizes,
 * one colour and one grey, are read by their file type through the PNG
 * decoder into the viewer's image; a .png file that is no PNG gives no image.
 */
public class ViewerJobTest
{
  @Test public void theViewerShowsAColourAndAGreyPngAndNoImageForText() throws Exception
  {
    // a runtime home in a class loader of its own: lib/ holds the nre and crypto jars, modules/
    // the core (baja), the graphics part (gx), the widgets (bajaui), the stand-ins for the JPEG
    // codec (jpeg) and the file types (file), the desktop shell that the thumbnail views are
    // built on (workbench, with fox, query, bql, pdf, nsh, web, net, script), this part (raster), and "rastertest", a module of
    // the test classes that run inside the runtime (Scenarios)
    ModuleTestHome home = ModuleTestHome.isolated("raster", h -> h
      .lib("nre", javax.baja.nre.util.Array.class)
      .lib("crypto", com.tridium.crypto.core.io.TlsCipherSuiteGroup.class)
      .module("baja", javax.baja.sys.BObject.class)
      .module("gx", javax.baja.gx.BColor.class)
      .module("bajaui", javax.baja.ui.BWidget.class)
      .module("jpeg", com.sun.image.codec.jpeg.JPEGCodec.class)
      .module("file", com.tridium.file.types.image.BPngFile.class)
      .module("fox", com.tridium.fox.session.FoxSession.class)
      .module("query", javax.baja.query.BExpression.class)
      .module("bql", javax.baja.bql.BqlQuery.class)
      .module("pdf", javax.baja.pdf.BPdfExporter.class)
      .module("nsh", com.tridium.nsh.Main.class)
      .module("workbench", javax.baja.workbench.BWbShell.class)
      .module("web", javax.baja.web.BWebService.class)
      .module("net", com.tridium.net.HttpUtil.class)
      .module("script", com.tridium.script.ScriptUtil.class)
      .module("raster", ImageUtil.class)
      .testModule("rastertest", "gx,bajaui,file,raster", "com.tridium.raster.viewer.Scenarios"));
    File dir = new File(home.dir(), "pictures");
    dir.mkdirs();
    File colour = new File(dir, "colour.png");
    File grey = new File(dir, "grey.png");
    // This file has a .png name but text contents, so the viewer tries to read it as a PNG.
    File text = new File(dir, "notes.png");
    Files.write(colour.toPath(), Png.colour(64, 48));
    Files.write(grey.toPath(), Png.grey(20, 12));
    Files.write(text.toPath(), "this is a text file, not a PNG\n".getBytes("US-ASCII"));

    // The call runs in the runtime's own class loader. Only the Object[] and the JDK values in it
    // can be cast here.
    Object[] c = (Object[])home.call("rastertest", "com.tridium.raster.viewer.Scenarios", "show", colour.getPath());
    assertEquals("file:PngFile", c[0]);
    // The Integer returned is compared with a boxed int, so the value must be an Integer, not a
    // Long or Double.
    assertEquals(64, c[1]);
    assertEquals(48, c[2]);
    // Pixels are row by row: (x, y) is at y*width + x.
    int[] px = (int[])c[3];
    for (int y=0; y<48; ++y)
      for (int x=0; x<64; ++x)
        assertEquals(0xFF000000 | Png.colourAt(x, y), px[y*64 + x]);

    Object[] g = (Object[])home.call("rastertest", "com.tridium.raster.viewer.Scenarios", "show", grey.getPath());
    assertEquals(20, g[1]);
    assertEquals(12, g[2]);
    px = (int[])g[3];
    // This is the grey of the last pixel (19, 11), at index 11*20 + 19 = 239. Its level is 190 +
    // 55 = 245 (0xF5), so the expected pixel is 0xFFF5F5F5.
    int level = (19*10 + 11*5) & 0xFF;
    assertEquals(0xFF000000 | level << 16 | level << 8 | level, px[11*20 + 19]);

    try
    {
      // If this returns normally, the text file was taken for an image and the test fails on the
      // next line.
      home.call("rastertest", "com.tridium.raster.viewer.Scenarios", "show", text.getPath());
      fail("text shown as an image");
    }
    catch (IllegalArgumentException e)
    {
      // the PNG decoder refuses it, and the toolkit decoder that the viewer falls back to finds no image
      assertTrue(e.getMessage(), e.getMessage().contains("Width (-1) and height (-1)"));
    }
  }
}
