/*
 * Holds one loaded font: bitmap metrics and glyphs used at the font's own size, plus PDF metrics
 * and per-glyph widths used when scaling to other sizes.
 */
package com.tridium.gx.micro;

/**
 * MicroFont is used to hold the data at runtime for
 * a particular font instance.
 */
public class MicroFont
{    

  public MicroFont(String name, int style, int size)
  { 
    this.name  = name; 
    this.style = style;
    this.size  = size;
  }

////////////////////////////////////////////////////////////////
// Data
////////////////////////////////////////////////////////////////

  public Glyph[] glyphs;  
  public String name;
  public int style;
  public int size;
  public int leading;    
  public int height;    
  public int ascent;
  public int descent;  
  public int maxAscent;    
  public int maxDescent;

  public String psName;
  public int pdfLeading;    
  public int pdfHeight;    
  public int pdfAscent;
  public int pdfDescent;  
  public byte[] pdfWidths;
            
  /**
   * Width is the glyph buffer length divided by the font height, so buf holds width times height
   * bytes.
   */
  public static class Glyph
  { 
    public int width; 
    public byte[] buf; 
  }
                 
}
