/*
 * A standalone tool, run through main, that writes one gzipped .font file for each font in two
 * fixed lists. For each font, generateFontFiles opens the stream through makeFontInfo and then has
 * to call header, glyphs and pdf in that order, because the file is those three sections back to
 * back with no offsets. Latin fonts cover 256 character codes. Asian fonts cover as many codes as
 * the font reports glyphs, and that same count is used in the header, the glyph section and the
 * width table. A failure on one font is printed and the loop moves on to the next.
 */
package com.tridium.gx.micro.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.baja.sys.Sys;

/**
 * MicroFontWriter converts a font into a custom gzipped binary format
 * of header, glyph bitmaps and pdf metrics.
 */
public class MicroFontWriter
{
  /**
   * -v prints the header and metric values, and -vv also draws each glyph as # and . text. Only
   * the first argument is checked.
   */
  public static void main(String[] args)
  {
    Sys.getRegistry().getModules();

    MicroFontWriter w = new MicroFontWriter();

    if (args.length > 0)
    {
      if (args[0].equals("-v")) w.verbose = true;
      if (args[0].equals("-vv"))
      {
        w.verbose = true;
        w.moreVerbose = true;
      }
    }

    w.run();
  }

  
  public void run()
  {
    System.out.println("------------------------");
    System.out.println("  MicroFontWriter 3000  ");
    System.out.println("------------------------");
     
    // Latin fonts first, then Asian fonts, which switch the glyph count to the font's own.
    generateFontFiles(defaultFonts, false);
    generateFontFiles(asianFonts, true);
  }

  private void generateFontFiles(Font[] fonts, boolean isAsian)
  {
    for (int k = 0; k < fonts.length; ++k)
    {
      try
      {
        System.out.println("[" + toStr(fonts[k]) + "]");
        System.out.println(" family: " + fonts[k].getFamily());
        
        FontInfo fi = makeFontInfo(fonts[k]);

        header(fi, isAsian);
        glyphs(fi, isAsian);
        pdf(fi, isAsian);

        // Closing the GZIPOutputStream writes the gzip trailer; without the close the file would
        // be left incomplete.
        fi.out.flush();
        fi.out.close();
      }
      catch(Exception e)
      {
        System.out.println(" ### FAILED: " + toStr(fonts[k])  + " ####");
        e.printStackTrace();
      }
    }
  }

  private FontInfo makeFontInfo(Font font) throws Exception
  {
    FontInfo fi = new FontInfo();
    fi.name = toStr(font);
    fi.font = font;
    fi.fm = Toolkit.getDefaultToolkit().getFontMetrics(fi.font);
    // Files go to the current directory (the original's fixed Windows source folder is not here).
    String fileName = fi.name+".font";
    // The name comes from toStr, so bold Arial at 16 gives "bold 16pt Arial.font". An existing
    // file of that name is overwritten.
    OutputStream o = new FileOutputStream(fileName);
    o = new GZIPOutputStream(o);
    fi.out = new OutStream(this, o);
    
    return fi;
  }
  
  /*-
   *  header -- this is the first part of a font file
   *
   *  u2 glyphs           number of glyphs in this font
   *  u1 version          version of the microfont format
   * 
   *  u1 leading          leading
   *  u1 height           font height
   *  u1 ascent           ascent
   *  u1 descent          descent
   */

  private void header(FontInfo fi, boolean isAsian) throws Exception
  {
    // 256 codes for Latin fonts, or the font's glyph count for Asian ones. It is written with u2,
    // which keeps only the low 16 bits.
    int glyphs   = 256; //glyphs in font
    if (isAsian)
      glyphs = fi.font.getNumGlyphs();
    int ver      = 1;   //format version

    // These metrics are for the font at its own size, while pdf uses a 72pt copy. u1 keeps only
    // the low byte, so a value above 255 or below 0 is written modulo 256.
    int leading  = fi.fm.getLeading();
    int height   = fi.fm.getHeight();
    int ascent   = fi.fm.getAscent();
    int descent  = fi.fm.getDescent();

    if (verbose)
    {
      System.out.println("  - glyphs:  " + glyphs);
      System.out.println("  - ver:     " + ver);

      System.out.println("  - leading: " + leading);
      System.out.println("  - height:  " + height);
      System.out.println("  - ascent:  " + ascent);
      System.out.println("  - descent: " + descent);
    }
    
    fi.out.u2(glyphs);
    fi.out.u1(ver);

    fi.out.u1(leading);
    fi.out.u1(height);
    fi.out.u1(ascent);
    fi.out.u1(descent);
  }

  /*-
   *  glyphs -- list of images that are the glyphs (1-per-char)
   * 
   *      u2 len
   *
   *      then width*height u1 values follow row by row
   *      (0 = background, 1 = set)
   */

  private void glyphs(FontInfo fi, boolean isAsian) throws Exception
  {
    //each glyph is drawn into a 100x100 scratch image
    BufferedImage bimg = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);

    Graphics g = bimg.getGraphics();
    
    try
    {
      int glyphs = 256;
      if (isAsian)
        glyphs = fi.font.getNumGlyphs();
      // The char counter draws each code from 0 up as a one-character string until the glyph count
      // is reached.
      for(char i=0; i<glyphs; ++i) 
      {
        String str = ""+i;
        // The cell width is the character's advance width and the height is the font's full line
        // height, so every glyph in a font has the same height.
        int width  = fi.fm.stringWidth(str);
        int height = fi.fm.getHeight();
  
        // The scratch image is cleared to opaque black and the glyph drawn in white at the ascent,
        // so the baseline sits at y = ascent and row 0 is the top of the line.
        g.setColor(Color.BLACK);
        g.fillRect(0,0, 100,100);
        g.setColor(Color.WHITE);
        g.setFont(fi.font);
        g.drawString(str, 0, fi.fm.getAscent());
  
        // A negative advance width is made positive so that the pixel array size stays valid.
        if (width < 0)
          width = width*-1;
        
        // Grabs the top-left width x height block of the scratch image as ARGB ints, row by row.
        int[] data = getPixels(bimg, width, height);
        int   len  = data.length;
  
        // len is written as u2, so a cell of more than 65535 pixels cannot be recorded. A 300 x
        // 220 cell gives 66000 and stops this font with an exception.
        if (len > 65535)
        {
          System.out.println("glyph buf len too big: " + len + "; w,h=" + width +"," + height);
          throw new RuntimeException("glyph buf len too big: " + len + "; w,h=" + width +"," + height);
        }
  
        fi.out.u2(len);
  
        for(int y=0; y<height; ++y)
        {
          for(int x=0; x<width; ++x)
          {
            int index = y*width + x;
            // Any pixel that is not exactly opaque black counts as set, so anti-aliased grey edges
            // also become 1.
            int val = (data[index] == 0xFF000000) ? 0 : 1;
            
            if (moreVerbose)
              System.out.print((val == 1) ? "#" : ".");
  
            // One byte per pixel in row order, so len bytes follow the u2 length: a 9 x 19 cell
            // writes 171 bytes.
            fi.out.u1(val);
          }
          
          if (moreVerbose)
            System.out.print("\n");
        }
  
        if (moreVerbose)
          System.out.print("\n");
      }
    }
    finally
    {
      g.dispose();
    }
  }
  
  /**
   * The grabber copies the region using width as the scan size, so pixel (x, y) lands at y*width +
   * x, the same index that glyphs reads.
   */
  private int[] getPixels(Image image, int width, int height)
    throws Exception
  {
    int[] pixels = new int[width*height];
    // An empty glyph (such as a control character) has no pixels; the JDK's grabber fails on an empty area.
    if (pixels.length == 0) return pixels;

    PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
    grabber.grabPixels();
    
    return pixels;
  }

  /*-
   *  pdf -- font information that the PDF generator cares about
   * 
   *    utf psName
   *
   *    u1  leading
   *    u1  height
   *    u1  ascent
   *    u1  descent
   *
   *    u1[] charWidths (one per glyph)
   */

  private void pdf(FontInfo fi, boolean isAsian) throws Exception
  {
    // metrics are taken from the font scaled to 72pt
    Font sized = new Font(fi.font.getName(), fi.font.getStyle(), 72);
    FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(sized);
        
    // The PostScript name of the 72pt font. writeUTF writes it as a two-byte length followed by
    // modified UTF-8.
    String psName = sized.getPSName();
    
    int leading = fm.getLeading();
    int height  = fm.getHeight();
    int ascent  = fm.getAscent();
    int descent = fm.getDescent();
    
    if (verbose)
    {
      System.out.println("  - pdf.psName:  " + psName);
  
      System.out.println("  - pdf.leading: " + leading);
      System.out.println("  - pdf.height:  " + height);
      System.out.println("  - pdf.ascent:  " + ascent);
      System.out.println("  - pdf.descent: " + descent);
    }
    
    fi.out.utf(psName);
    
    fi.out.u1(leading);
    fi.out.u1(height);
    fi.out.u1(ascent);
    fi.out.u1(descent);

    int len = 256;
    if (isAsian)
      len = fi.font.getNumGlyphs();
    
    // One u1 advance width per code at 72pt, using the same count as the header. A width over 255
    // keeps only its low byte, so 300 is written as 44.
    for(int i=0; i<len; ++i)
    {
      fi.out.u1(fm.charWidth((char)i));
    }
  }

  private String toStr(Font font)
  {
    // Style words, then the size and the name: Courier New bold at 12 gives "bold 12pt Courier
    // New".
    return ""+getStyle(font)+font.getSize()+"pt "+font.getName();
  }

  private String getStyle(Font font)
  {    
    // Font.BOLD is 1 and Font.ITALIC is 2, so the combined value 3 is tested first; testing italic
    // first would label bold italic as italic only.
    int t = font.getStyle();
    
    if ( (t & 3) == 3) return "bold italic ";
    if ( (t & 2) == 2) return "italic ";
    if ( (t & 1) == 1) return "bold ";
    
    return "";
  }

  boolean verbose = false;
  boolean moreVerbose = false;

  /**
   * Each entry produces one file, and getStyle gives the four styles of each family distinct
   * names.
   */
  Font[] defaultFonts =
  {
    new Font("Arial",           Font.PLAIN,       16),
    new Font("Arial",           Font.BOLD,        16),
    new Font("Arial",           Font.ITALIC,      16),
    new Font("Arial",           Font.BOLD+
                                Font.ITALIC,      16),
    new Font("Courier New",     Font.PLAIN,       12),
    new Font("Courier New",     Font.BOLD,        12),
    new Font("Courier New",     Font.ITALIC,      12),
    new Font("Courier New",     Font.BOLD+
                                Font.ITALIC,      12),
    new Font("Tahoma",          Font.PLAIN,       11),
    new Font("Tahoma",          Font.BOLD,        11),
    new Font("Tahoma",          Font.ITALIC,      11),    
    new Font("Tahoma",          Font.BOLD+
                                Font.ITALIC,      11)
  };

  Font[] asianFonts =
  {
    new Font("Arial Unicode MS",Font.PLAIN,       12),
    new Font("NSimSun",         Font.PLAIN,       12),
    new Font("MS Mincho",       Font.PLAIN,       12),
    new Font("GulimChe",        Font.PLAIN,       12),
    new Font("Gulim",           Font.PLAIN,       12)
  };
  
  String[] asianPdfFontNames =
  {
    "STSong-Light",
    "STSong-Light",
    "KozMinPro-Regular",
    "HYGoThic-Medium",
    "HYGoThic-Medium"
  };
  
  /**
   * Per-font state passed through header, glyphs and pdf: the display name, the font, its metrics
   * at the font's own size, and the open output stream.
   */
  class FontInfo
  {
    public String  name;
    public Font   font;
    public FontMetrics fm;
    public OutStream out;
  }
  
  /**
   * Writes big-endian fixed-width fields. u1 and u2 mask off the high bits rather than checking
   * the range, so u2(70000) writes 0x11 0x70.
   */
  static class OutStream extends DataOutputStream
  {
    public OutStream(MicroFontWriter outer, OutputStream out)
    {
      super(out);
      this.outer = outer;
    }

    public void u1(int i) throws IOException
    {
      write((0xFF & i));
    }
    
    public void u2(int i) throws IOException
    {
      write((0xFF & (i >> 8)));
      write((0xFF & (i)));
    }

    public void utf(String s) throws IOException
    {
      writeUTF(s);
    }

    private final MicroFontWriter outer;
  }
}
