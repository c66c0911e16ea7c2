/*
 * Backs a BFont with an AWT Font built from a family name, the BFont's bold and italic flags and
 * its size truncated to int, and answers metric and width queries through AWT FontMetrics. The
 * metrics object is fetched from the default toolkit on first use and then reused, so every getter
 * and width call goes through fm().
 */
package com.tridium.gx.awt;

import com.tridium.gx.FontPeer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

import javax.baja.gx.BFont;

/**
 * AwtFontPeer implements FontPeer
 * for leveraging into the AWT toolkit.
 */
public class AwtFontPeer
  implements FontPeer
{

  public double getLeading() { return fm().getLeading(); }
  public double getAscent() { return fm().getAscent(); }
  public double getDescent() { return fm().getDescent(); }
  public double getHeight() { return fm().getHeight(); }
  public double getMaxAscent() { return fm().getMaxAscent(); }
  public double getMaxDescent() { return fm().getMaxDescent(); }

  public double width(int ch) { return fm().charWidth(ch); }
  public double width(String s) { return fm().stringWidth(s); }
  public double width(char[] data, int off, int len)
  {
    return fm().charsWidth(data, off, len);
  }

  public FontMetrics fm()
  {
    if (fm ==  null)
    {
      fm = Toolkit.getDefaultToolkit().getFontMetrics(awtFont);  // JAVASE
    }

    return fm;
  }

  public AwtFontPeer(BFont font)
  {
    this(font, font.getName());                  
  }

  /**
   * Lets the caller supply a resolved family name, while style and size still come from the BFont.
   */
  AwtFontPeer(BFont font, String name)
  {
    int bold = font.isBold() ? Font.BOLD : Font.PLAIN;
    int italic = font.isItalic() ? Font.ITALIC : Font.PLAIN;
    this.font = font;
    // The style flags are ORed, so a bold italic font gets BOLD|ITALIC; a size of 11.7 becomes 11
    // points.
    this.awtFont = new Font(name, bold | italic, (int)font.getSize());  // JAVASE
  }

  public final BFont font;

  public final Font awtFont;  // JAVASE

  private FontMetrics fm;


}
