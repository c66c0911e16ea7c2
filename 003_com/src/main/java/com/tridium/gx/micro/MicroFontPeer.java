/*
 * Adapts a MicroFont to FontPeer, reporting metrics and widths either straight from the bitmap
 * data or scaled from the PDF data.
 */
package com.tridium.gx.micro;

import com.tridium.gx.FontPeer;

public class MicroFontPeer    
  implements FontPeer
{ 

  public MicroFontPeer(MicroFont font, double targetSize)
  {            
    this.font       = font;
    this.targetSize = targetSize;
    // Zero marks an exact size match; otherwise PDF values are multiplied by targetSize / 72, so
    // for targetSize 9 and pdfAscent 64, getAscent returns 64 * 0.125 = 8.
    this.factor     = font.size == targetSize ? 0 : targetSize / 72.0;
  }

  public double getLeading() { return factor == 0 ? font.leading : font.pdfLeading * factor; }
  public double getAscent() { return factor == 0 ? font.ascent : font.pdfAscent * factor; }
  public double getDescent() { return factor == 0 ? font.descent : font.pdfDescent * factor; }
  public double getHeight() { return factor == 0 ? font.height : font.pdfHeight * factor; }
  public double getMaxAscent() { return getAscent(); }
  public double getMaxDescent() { return getDescent(); }

  public double width(int glyph) 
  { 
    // Codes outside the glyph table are measured as 'W'.
    if (glyph < 0 || glyph >= font.glyphs.length) glyph = 'W';
    return factor == 0 ? font.glyphs[glyph].width : (int)font.pdfWidths[glyph] * factor; 
  }

  public double width(String str) { return width(str.toCharArray(), 0, str.length()); }

  public double width(char[] buf, int offset, int len)
  {
    double w = 0;                       
    // Sums each char's width, so "AB" costs width('A') + width('B'); no kerning is applied.
    for (int i=0; i<len; ++i) w += width(buf[i + offset]);
    return w;
  }

  public String getName() { return font.name; }          
  public String getPostScriptName() { return font.psName; }
  /**
   * Reports the requested size when scaling, else the font's own size.
   */
  public double getSize() { return factor == 0 ? font.size : targetSize; }

  public int getPdfLeading() { return font.pdfLeading; }
  public int getPdfHeight() { return font.pdfHeight; }
  public int getPdfAscent() { return font.pdfAscent; }
  public int getPdfDescent() { return font.pdfDescent; }
  public byte[] getPdfWidths() { return font.pdfWidths; }

  public MicroFont font;
  double targetSize;
  double factor;

}
