package javax.baja.gx;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.sys.BSimple;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.sys.ModuleTestHome;

/**
 * Colours, fonts, brushes and pens: their string encodings read back to equal values,
 * the forms other code writes are read, and malformed text is refused.
 */
@RunWith(ModuleTestHome.InModule.class)
public class ColorFontEncodingTest
{
  /** The checks, run inside the runtime by ModuleTestHome.InModule. */
  public static class Checks
  {
    /**
     * Checks the string encoding, decoding that string, and a binary encode then decode; each must
     * give an equal value.
     */
    static void assertRoundTrip(BSimple v, String expected) throws Exception
    {
      assertEquals(expected, v.encodeToString());
      assertEquals(v, v.decodeFromString(expected));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      v.encode(new DataOutputStream(bytes));
      assertEquals(v, v.decode(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
    }

    @Test public void colorsEncodeAsHexAndReadBack() throws Exception
    {
      assertRoundTrip(BColor.make(255, 0, 0), "#ff0000");
      // Alpha below 255 is written first as #aarrggbb; opaque colours write six digits.
      assertRoundTrip(BColor.make(0x12, 0x34, 0x56, 0x78), "#78123456");
      assertRoundTrip(BColor.make(0x0a0b0c), "#0a0b0c");
      assertRoundTrip(BColor.transparent, "#00ffffff");
      assertEquals("null", BColor.NULL.encodeToString());
      assertSame(BColor.NULL, BColor.make("null"));
      // NULL is no colour: not equal to transparent black
      assertFalse(BColor.NULL.equals(BColor.make(0, 0, 0, 0)));
      // a colour prints as it encodes, which gradient stops rely on
      assertEquals("stop(50.0% #0000ff)", BBrush.stop(50, BColor.blue).toString());
    }

    @Test public void colorParserReadsShortHexNamesAndFunctions()
    {
      assertEquals(BColor.make(0xee, 0xee, 0xee), BColor.make("#eee"));
      // Eight digits read alpha first, 0x33 here.
      assertEquals(BColor.make(0x66, 0x66, 0x99, 0x33), BColor.make("#33666699"));
      assertEquals(0xf8, BColor.make("#f8e1e171").getAlpha());
      // Four digits are alpha then rgb, each digit doubled: f becomes ff, 1 becomes 11.
      assertEquals(BColor.make(0x11, 0x22, 0x33, 0xff), BColor.make("#f123"));
      assertEquals(BColor.lightGray, BColor.make("lightGray"));
      assertEquals(BColor.lightGray, BColor.make("LIGHTGRAY"));
      assertEquals("lightGray", BColor.make("lightgray").getName());
      assertEquals(BColor.make(255, 0, 0), BColor.make("rgb(255, 0, 0)"));
      // Percentages scale to 0-255, so 100% is 255.
      assertEquals(BColor.make(255, 0, 0), BColor.make("rgb(100%,0%,0%)"));
      // The rgba alpha is a fraction; 0.5 gives 128.
      assertEquals(BColor.make(0, 0, 255, 128), BColor.make("rgba(0,0,255,0.5)"));
      // getRGB packs alpha into the top byte, 0xff for an opaque colour.
      assertEquals(0xff102030, BColor.make("#102030").getRGB());
      // toHtmlString drops the alpha, 0x80 here.
      assertEquals("#102030", BColor.make(0x80102030, true).toHtmlString());
    }

    @Test public void colorParserRefusesMalformedText()
    {
      // Five digits, non-hex digits, a component over 255, alpha over 1, an unclosed call, an
      // unknown name, trailing text and empty text.
      String[] bad = { "#12345", "#ggg", "rgb(300,0,0)", "rgba(0,0,0,2)", "rgb(1,2", "noSuchColor", "#ff0000 extra", "" };
      for (String s : bad)
      {
        try { BColor.make(s); fail(s); }
        catch (IllegalArgumentException e) {}
      }
      // Decoding reports bad text as IOException, not IllegalArgumentException.
      try { BColor.DEFAULT.decodeFromString("#12"); fail(); }
      catch (IOException e) {}
    }

    @Test public void fontsEncodeStyleSizeAndNameAndReadBack() throws Exception
    {
      BFont f = BFont.make("bold italic 12pt Courier New");
      assertEquals("Courier New", f.getName());
      assertEquals(12, f.getSize(), 0);
      assertTrue(f.isBold());
      assertTrue(f.isItalic());
      assertFalse(f.isUnderline());
      assertEquals(BFont.BOLD | BFont.ITALIC, f.getStyle());
      assertRoundTrip(f, "bold italic 12pt Courier New");
      assertRoundTrip(BFont.make("Arial Unicode MS", 11.5, BFont.UNDERLINE), "underline 11.5pt Arial Unicode MS");
      assertRoundTrip(BFont.make("SansSerif", 14, BFont.NO_ANTI_ALIAS), "noAntiAlias 14pt SansSerif");
      assertFalse(BFont.make("noAntiAlias 14pt SansSerif").isAntiAliased());
      // the name alone takes the default size; style words are read in any case
      assertEquals(BFont.make("Tahoma", 12, 0), BFont.make("Tahoma"));
      assertEquals(BFont.make("Arial", 20, BFont.BOLD), BFont.make("Bold 20pt Arial"));
      // Style 3 equals bold italic here.
      assertEquals(BFont.make("Times New Roman", 18, 3), BFont.make("bold italic 18pt Times New Roman"));
      assertSame(BFont.NULL, BFont.make("null"));
    }

    @Test public void fontParserRefusesMissingNameOrSize()
    {
      // Text without a name or a size is refused, and so are sizes of zero or below. Style bits of
      // 64 also fail.
      String[] bad = { "", "bold 12pt", "0pt Arial", "-3pt Arial" };
      for (String s : bad)
      {
        try { BFont.make(s); fail(s); }
        catch (IllegalArgumentException e) {}
      }
      try { BFont.make("Arial", 12, 64); fail(); }
      catch (IllegalArgumentException e) {}
    }

    @Test public void brushesEncodePaintsAndReadBack() throws Exception
    {
      // A solid brush encodes as its bare colour.
      assertRoundTrip(BBrush.makeSolid(BColor.make("#336699")), "#336699");
      // makeSolid hands back the same instance that toBrush does.
      assertSame(BColor.red.toBrush(), BBrush.makeSolid(BColor.red));
      assertRoundTrip(BBrush.makeInverse(BColor.white), "inverse(#ffffff)");
      BBrush.Stop[] stops = { BBrush.stop(0, BColor.red), BBrush.stop(100, BColor.make(0, 0, 255, 128)) };
      assertRoundTrip(BBrush.makeLinearGradient(stops, BBrush.REFLECT, 45),
        "linearGradient( reflect angle(45.0) stop(0.0% #ff0000) stop(100.0% #800000ff) )");
      // Centre, radius and focus are written as percentages.
      assertRoundTrip(BBrush.makeRadialGradient(stops, BBrush.PAD, BPoint.make(25, 75), 30, BPoint.make(10, 10)),
        "radialGradient( c(25.0% 75.0%) r(30.0%) f(10.0% 10.0%) stop(0.0% #ff0000) stop(100.0% #800000ff) )");

      // the gradient that the chart code writes
      BBrush chart = BBrush.make("linearGradient(angle(-90) stop(0% #808080) stop(0% #a0a0a0) stop(100% #606060))");
      // Two stops share 0% and both are kept, giving 3 stops.
      BBrush.LinearGradient g = (BBrush.LinearGradient)chart.getPaint();
      assertEquals(-90, g.getAngle(), 0);
      assertEquals(3, g.getStops().length);
      assertEquals(BColor.make(0x60, 0x60, 0x60), g.getStops()[2].getColor());

      BBrush img = BBrush.make("image( source(module://icons/x16/a.png) tile(x) valign(bottom) )");
      BBrush.Image ip = (BBrush.Image)img.getPaint();
      assertEquals("module://icons/x16/a.png", ip.getImage().encodeToString());
      assertEquals(BBrush.TILE_X, ip.getTile());
      assertEquals(BBrush.BOTTOM, ip.getValign());
      // An image paint with tile and valign must parse back equal from its own encoding.
      assertEquals(img, BBrush.make(img.encodeToString()));
    }

    @Test public void pensEncodeWidthCapJoinAndDash() throws Exception
    {
      BPen p = BPen.make("2 capRound joinBevel dash(1,2)");
      assertEquals(2, p.getWidth(), 0);
      assertEquals(BPen.CAP_ROUND, p.getCap());
      assertEquals(BPen.JOIN_BEVEL, p.getJoin());
      assertArrayEquals(new double[] { 1, 2 }, p.getDash(), 0);
      // Width and dash are re-encoded as doubles, so "2" comes back as "2.0".
      assertRoundTrip(p, "2.0 capRound joinBevel dash(1.0,2.0)");
      assertRoundTrip(BPen.make(1), "1.0");
      // A negative width, an unknown keyword, an unclosed dash and empty text.
      String[] bad = { "-1", "1 capWide", "1 dash(1,2", "" };
      for (String s : bad)
      {
        try { BPen.make(s); fail(s); }
        catch (IllegalArgumentException e) {}
      }
    }
  }
}
