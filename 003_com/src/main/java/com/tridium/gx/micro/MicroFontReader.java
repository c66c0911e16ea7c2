/*
 * Loads bitmap fonts from gzipped .font files in the fonts module and caches them by BFont. read
 * builds a file name from the font's style, size and name, then parses the header, glyph bitmaps
 * and PDF metrics and stores the result; failures return null and are not cached, so they are
 * retried on the next call. findRelative picks a substitute BFont from the module's file list when
 * no exact file exists.
 */
package com.tridium.gx.micro;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.baja.file.zip.BZipSpace;
import javax.baja.file.BIFile;
import javax.baja.gx.BFont;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Sys;

/**
 * MicroFontReader handles loading fonts from the fonts
 * directory and caching them.
 */
public class MicroFontReader
{             

  public static MicroFont read(BFont fontDef)
  {  
    MicroFont font = (MicroFont)cache.get(fontDef);       
    if (font != null) 
    {            
      if (verbose) System.out.println("Get from cache: " + fontDef);
      return font;
    }
                 
    InStream in = null;
    try
    {
      // guess resource based on font name/style/size
      String name = (int)fontDef.getSize() + "pt " + fontDef.getName();
      int size  = (int)fontDef.getSize();
      int style = fontDef.getStyle();   
      
      font = new MicroFont(fontDef.getName(), style, size);
      if (fontDef.isItalic()) name = "italic " + name;
      if (fontDef.isBold())   name = "bold "   + name;
                        
      if (verbose) System.out.println("Reading [" + name + ".font]");
      BOrd ord = BOrd.make("module://fonts/" + name + ".font");
      if (verbose) System.out.println("  - ord: " + ord);
      
      BIFile file = (BIFile)ord.resolve().get();
      in = new InStream(new BufferedInputStream(new GZIPInputStream(file.getInputStream())));
      
      // Header: two-byte glyph count, one-byte version that must be 1, then leading, height,
      // ascent and descent as single bytes.
      int glyphs = in.u2();
      int version = in.u1();
      if (version != 1) 
        throw new Exception("MicroFont version not supported: " + version);
                      
      font.leading = in.u1();
      font.height  = in.u1();
      font.ascent  = in.u1();
      font.descent = in.u1();
      if (verbose)
      {
        System.out.println("  - glyphs:  " + glyphs);
        System.out.println("  - version: " + version);
        System.out.println("  - leading: " + font.leading);
        System.out.println("  - height:  " + font.height);
        System.out.println("  - ascent:  " + font.ascent);
        System.out.println("  - descent: " + font.descent);
      }
                                                      
      font.glyphs = new MicroFont.Glyph[glyphs];  
      for (int i=0; i<glyphs; ++i)
      {
        int len = in.u2();
        byte[] buf = new byte[len];
        int bytes = in.read(buf);
        // A short read means a truncated file; throwing sends it to the general catch, which
        // returns null.
        if (bytes != len) throw new IllegalStateException("Not enough bytes read: " + bytes + '/' + len);
        font.glyphs[i] = new MicroFont.Glyph();
        // For example a 70-byte glyph in a font of height 14 is 5 pixels wide.
        font.glyphs[i].width = len / font.height;
        font.glyphs[i].buf   = buf;
      }

      // After the glyphs come the PostScript name, four PDF metrics and one PDF width byte per
      // glyph, in the same order as the glyph table.
      font.psName      = in.utf();        
      font.pdfLeading  = in.u1();
      font.pdfHeight   = in.u1();
      font.pdfAscent   = in.u1();
      font.pdfDescent  = in.u1();
      if (verbose)
      {
        System.out.println("  - PDF name: " + font.psName);
        System.out.println("  - PDF leading: " + font.pdfLeading);
        System.out.println("  - PDF height:  " + font.pdfHeight);
        System.out.println("  - PDF ascent:  " + font.pdfAscent);
        System.out.println("  - PDF descent: " + font.pdfDescent);
      }

      font.pdfWidths = new byte[glyphs];
      for (int i=0; i<glyphs; ++i)
        font.pdfWidths[i] = (byte)in.u1();              

      if (verbose) System.out.println("Adding to cache: " + fontDef);
      cache.put(fontDef, font);
      return font;
    }
    catch (UnresolvedException e)
    {
      // no font file for this name, style and size
      return null;
    }
    catch (Exception e)
    {            
      System.out.println("Failed to read " + fontDef);
      e.printStackTrace();       
      return null;
    }
    finally
    {                
      // Closing is best effort; any exception, including the one from a null stream when resolving
      // failed, is swallowed.
      try { in.close(); } catch (Exception e) {}
    }  
  }       

  /**
   * "monospaced" and "Courier" are renamed to Courier New and searched again. Otherwise the first
   * module file whose name contains the font name and whose bold and italic flags match is
   * returned as a BFont built from the file name without ".font". With no match, a plain font
   * retries as Arial and a styled font retries with style 0.
   */
  public static BFont findRelative(BFont fontDef) 
  {
    // "monospaced" and "Courier" map to Courier New
    if (!fontDef.getName().equals("monospaced") && !fontDef.getName().equals("Courier"))
    {    
      // lazily list the font files of the fonts module
      if (files == null)
        files = ((BZipSpace)BOrd.make("module://fonts/").resolve().get()).listFiles();

      // look for a file with the same name and the same bold/italic style
      for (int i=0; i<files.length; ++i)
      {
        String fileName = files[i].getFileName();
        if (fileName.indexOf(fontDef.getName()) != -1)
        {
          boolean bold = fileName.indexOf("bold") != -1;
          boolean italic = fileName.indexOf("italic") != -1;
          if (fontDef.isBold() == bold && fontDef.isItalic() == italic)
            return BFont.make(fileName.substring(0, fileName.length() - ".font".length()));
        }
      }

      // plain fonts fall back to Arial, styled fonts drop their style
      if (!fontDef.isBold() && !fontDef.isItalic())
        return findRelative(BFont.make("Arial", fontDef.getSize(), fontDef.getStyle()));
      return findRelative(BFont.make(fontDef.getName(), fontDef.getSize(), 0));
    }
    else 
    {
      String courierName = "Courier New";
      return findRelative(BFont.make(courierName, fontDef.getSize(), fontDef.getStyle()));
    }
  }
  
  public static void main(String[] args) 
  {                                    
    // The module registry is loaded before any font ords are resolved.
    Sys.getRegistry().getModules();

    BFont[] fontDefs = new BFont[] {
      BFont.make("Arial", 16, 0),
      BFont.make("Courier New", 12, 0),
      BFont.make("Tahoma", 11, 0),
      BFont.make("Arial Unicode MS", 12, 0),
      BFont.make("NSimSun", 12, 0), 
      BFont.make("MS Mincho", 12, 0),   
      BFont.make("GulimChe", 12, 0),   
      BFont.make("Gulim", 12, 0),   
    };
                 
    // Any command-line argument turns on verbose tracing of each read.
    if (args.length > 0) verbose = true;
    for (int i=0; i<fontDefs.length; ++i) read(fontDefs[i]);
  }
                         
  static class InStream extends DataInputStream
  {
    public InStream(InputStream in) { super(in); }
    /**
     * Masks to 0..255, so end of stream reads as 255 rather than -1.
     */
    public int u1() throws IOException { return 0xff & read(); }
    /**
     * Big-endian: bytes 0x01 0x02 give 258.
     */
    public int u2() throws IOException { return ((0xff & read())<<8) | (0xff & read()); }
    public String utf() throws IOException { return readUTF(); }
  }
           

  static boolean verbose;
  /**
   * Maps BFont to MicroFont; only successful reads are stored.
   */
  static HashMap cache = new HashMap();
    
  /**
   * Listed once on first use of findRelative and reused afterwards.
   */
  private static BIFile[] files;

}
